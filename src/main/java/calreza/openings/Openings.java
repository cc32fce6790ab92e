package calreza.openings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import calreza.Side;
import calreza.Util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The opening book: every opening by name, built from the book resource or read back from a cache
 * file. Lines take the form ECO:Name:moves; an empty ECO field gives a non-ECO opening.
 */
public class Openings {

	private static final Logger log = LoggerFactory.getLogger(Openings.class);
	/** Book resource beside this class, one ECO:Name:moves line per opening */
	private static final String BOOK = "openings.txt";
	private static final Pattern TAG = Pattern.compile("^\\s*\\[(\\w+)\\s+\"(.*)\"\\s*\\]\\s*$");
	/** ECO:Name:moves, the name running to the last colon so that it may hold colons of its own */
	private static final Pattern LINE = Pattern.compile("([^:]*):(.*):(.*)", Pattern.DOTALL);

	private final Map<String, Opening> allOpenings = Collections.synchronizedMap(new LinkedHashMap<String, Opening>());
	private File cacheFile;

	public Map<String, Opening> getAllopenings() {
		return allOpenings;
	}

	public Map<String, Opening> getOpeningsFor(Side side) {
		Map<String, Opening> result = new LinkedHashMap<String, Opening>();
		for (Opening opening : openings()) {
			if (opening.isGoodFor(side))
				result.put(opening.getName(), opening);
		}
		return result;
	}

	public Map<String, Opening> getOpeningsForWhite() {
		return getOpeningsFor(Side.WHITE);
	}

	public Map<String, Opening> getOpeningInMap(String name) {
		Map<String, Opening> result = new LinkedHashMap<String, Opening>();
		Opening opening = allOpenings.get(name);
		if (opening != null)
			result.put(name, opening);
		return result;
	}

	/** The most moves in any one opening */
	public int getLongestOpening() {
		int longest = 0;
		for (Opening opening : openings())
			longest = Math.max(longest, opening.getMoves().size());
		return longest;
	}

	/** Opening names in alphabetical order */
	public List<String> getOpeningNames() {
		List<String> names;
		synchronized (allOpenings) {
			names = new ArrayList<String>(allOpenings.keySet());
		}
		Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
		return names;
	}

	public boolean isEcoOpening(String name) {
		Opening opening = allOpenings.get(name);
		return opening != null && opening.isEcoOpening();
	}

	/**
	 * Adds one opening from a line ECO:Name:moves, e.g. "C42:Petrov's Defence:1. e4 e5 2. Nf3 Nf6".
	 * With an ECO code the name begins with it, "C42 Petrov's Defence".
	 */
	public Opening addOpening(String line) throws OpeningException {
		Opening opening = parseOpening(line);
		saveCache();
		return opening;
	}

	private Opening parseOpening(String line) throws OpeningException {
		Matcher fields = LINE.matcher(line);
		if (!fields.matches() || fields.group(2).trim().length() == 0)
			throw new OpeningException("Opening line must be ECO:Name:moves, not '" + line + "'");
		return add(fields.group(1).trim(), fields.group(2).trim(), fields.group(3));
	}

	/**
	 * Adds one opening from a PGN with its tags. The name is the Opening tag, behind the ECO code when
	 * there is one, else "White v Black".
	 */
	public Opening addOpeningFromReader(Reader reader) throws OpeningException, IOException {
		Map<String, String> tags = new LinkedHashMap<String, String>();
		StringBuilder moves = new StringBuilder();
		BufferedReader in = new BufferedReader(reader);
		String line;
		while ((line = in.readLine()) != null) {
			Matcher tag = TAG.matcher(line);
			if (tag.matches())
				tags.put(tag.group(1).toUpperCase(), tag.group(2).trim());
			else
				moves.append(line).append('\n');
		}
		Opening opening;
		if (tags.containsKey("OPENING"))
			opening = add(tags.containsKey("ECO") ? tags.get("ECO") : "", tags.get("OPENING"), moves.toString());
		else
			opening = add("", tags.get("WHITE") + " v " + tags.get("BLACK"), moves.toString());
		saveCache();
		return opening;
	}

	public void setCacheFile(File cacheFile) {
		this.cacheFile = cacheFile;
	}

	/** @return true when the openings were read back from the cache file */
	@SuppressWarnings("unchecked")
	public boolean loadOpeningsFromCache() {
		if (cacheFile == null || !cacheFile.exists())
			return false;
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(cacheFile))) {
			Map<String, Opening> cached = (Map<String, Opening>) in.readObject();
			allOpenings.putAll(cached);
			log.info("Loaded " + cached.size() + " openings from " + cacheFile);
			return !cached.isEmpty();
		} catch (Exception e) {
			log.warn("Can't read openings cache " + cacheFile, e);
			return false;
		}
	}

	/** Builds the openings of the book, then writes them to the cache file when one is set */
	public void createOpenings() {
		try (BufferedReader book = new BufferedReader(new InputStreamReader(
				Openings.class.getResourceAsStream(BOOK), StandardCharsets.UTF_8))) {
			String line;
			while ((line = book.readLine()) != null) {
				if (line.trim().length() > 0)
					parseOpening(line);
			}
		} catch (IOException | OpeningException e) {
			log.error("Can't read opening book", e);
		}
		log.info("Created " + allOpenings.size() + " openings");
		saveCache();
	}

	/**
	 * Plays the moves from the start, White first. Move numbers, comments and results are dropped.
	 * With an ECO code the opening is an ECO opening and its name begins with the code.
	 */
	private Opening add(String eco, String description, String moveText) throws OpeningException {
		String name = eco.length() > 0 ? eco + " " + description : description;
		Opening opening = new Opening(name, EnumSet.allOf(Side.class));
		opening.setEcoOpening(eco.length() > 0);
		String text = Util.cleanNotation(moveText.replaceAll("\\{[^}]*\\}", " ").replaceAll(";[^\\n]*", " "));
		Side side = Side.WHITE;
		for (String token : text.trim().split(" ")) {
			String move = token.replaceFirst("^\\d+\\.+", "");
			if (move.length() == 0 || move.matches("1-0|0-1|1/2-1/2|\\*"))
				continue;
			try {
				opening.addMoveAlgebraic(move, side);
			} catch (OpeningException | RuntimeException e) {
				throw new OpeningException("Opening '" + name + "' - can't play move '" + move + "': " + e.getMessage(), e);
			}
			side = Side.getOtherSide(side);
		}
		if (opening.getMoves().isEmpty())
			throw new OpeningException("Opening '" + name + "' has no moves");
		opening.validate();
		allOpenings.put(name, opening);
		return opening;
	}

	private List<Opening> openings() {
		synchronized (allOpenings) {
			return new ArrayList<Opening>(allOpenings.values());
		}
	}

	private void saveCache() {
		if (cacheFile == null)
			return;
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(cacheFile))) {
			synchronized (allOpenings) {
				out.writeObject(new LinkedHashMap<String, Opening>(allOpenings));
			}
		} catch (IOException e) {
			log.warn("Can't write openings cache " + cacheFile, e);
		}
	}
}
