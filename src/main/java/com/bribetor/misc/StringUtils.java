package com.bribetor.misc;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Only removeQuotes checks for null; the other methods use their arguments directly.
 */
public class StringUtils {

	public static String getStackTraceAsString(Throwable t) {
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();

		// Auto-flush is on, and printStackTrace writes each line through println, so every line is
		// in the byte buffer before toString reads it.
		t.printStackTrace(new PrintWriter(baos, true));

		// Bytes are decoded with the platform default charset, the same one the PrintWriter used
		// to encode them.
		return baos.toString();
	}

	/**
	 * Pad left side of the string with the char;
	 *
	 * @param in
	 *            String to padded
	 * @param c
	 *            char to pad with
	 * @param length
	 *            final length of string
	 * @return padded string
	 */
	public static String lpad(String in, char c, int length) {
		// Input already at or past length is returned unchanged, never cut. Example: lpad("7",
		// '0', 3) gives "007".
		StringBuilder builder = new StringBuilder(in);

		while (builder.length() < length)
			builder.insert(0, c);

		return builder.toString();
	}

	/**
	 * Pad right side of the string with the char;
	 *
	 * @param in
	 *            String to padded
	 * @param c
	 *            char to pad with
	 * @param length
	 *            final length of string
	 * @return padded string
	 */
	public static String rpad(String in, char c, int length) {
		// Same rule as lpad, on the right: rpad("ab", ' ', 4) gives "ab  ", and longer input is
		// kept whole.
		StringBuilder builder = new StringBuilder(in);

		while (builder.length() < length)
			builder.append(c);

		return builder.toString();
	}

	/**
	 * Replace a simple string with another.
	 *
	 * @param source
	 *            string to be replaced in
	 * @param stringToReplace
	 *            string to be replaced
	 * @param toBeReplaced
	 *            to be replace with
	 */
	public static String replaceString(String source, String stringToReplace, String toBeReplaced) {
		StringBuilder builder = new StringBuilder();

		int pos = 0;
		int nextPos = 0;

		// Search through the source string replacing stringToReplace with toBeReplaced
		while ((nextPos = source.indexOf(stringToReplace, pos)) > -1) {
			builder.append(source.substring(pos, nextPos));
			builder.append(toBeReplaced);
			// Matches do not overlap because the search resumes after the replaced text. Example:
			// replacing "aa" in "aaa" with "b" gives "ba".
			pos = nextPos + stringToReplace.length();
		}

		// Append the rest of the string
		builder.append(source.substring(pos, source.length()));

		return builder.toString();
	}

	/**
	 * Replace all occurrences of stringToReplace with toBeReplaced ignoring case.
	 *
	 *
	 * @param source
	 *            string to be replaced in
	 * @param stringToReplace
	 *            string to be replaced
	 * @param toBeReplaced
	 *            string to be replaced with
	 * @return string after replacement
	 */
	public static String replaceIgnoreCase(String source, String stringToReplace, String toBeReplaced) {
		StringBuilder builder = new StringBuilder();

		int tagLen = stringToReplace.length();
		int startPos = 0;
		int endPos = indexOfIgnoreCase(source, stringToReplace, 0);

		while (endPos >= 0) {
			// Append the text from the startPos to the endPos
			builder.append(source.substring(startPos, endPos));

			// Append the replace text
			builder.append(toBeReplaced);

			// Setup to start looking again directly after the end of the replaced text
			startPos = endPos + tagLen;

			// The search continues in the unmodified source, so text from toBeReplaced is never
			// matched again.
			endPos = indexOfIgnoreCase(source, stringToReplace, startPos);

		}

		builder.append(source.substring(startPos));

		return builder.toString();
	}

	/**
	 * indexOf that ignores case one char at a time, so the position found is the source's own even
	 * where a case-changed copy would differ in length ("ß" upper-cases to "SS").
	 */
	private static int indexOfIgnoreCase(String source, String text, int fromIndex) {
		Matcher matcher = Pattern.compile(Pattern.quote(text), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(source);
		return matcher.find(Math.max(fromIndex, 0)) ? matcher.start() : -1;
	}

	/**
	 * Remove any HTML tags from a string. Attempts to remove any JavaScript and any
	 * rubbish left-over from messy HTML tags. Converts some common symbols from
	 * HTML into ASCII equivalents.
	 *
	 *
	 * @param source
	 *            String to remove tags from
	 * @return String after tags removed
	 */
	public static final String removeHTML(String source) {
		String input = source;
		long startTime = System.currentTimeMillis();

		// if there is a > before any < (or a > but no <) then stick a < in front
		// so that no html tags are lost to on this situation 1
		int posLeft = input.indexOf("<");
		int posRight = input.indexOf(">");

		// A '>' before the first '<', or a '>' with no '<', gets a '<' put at the start so the
		// leading fragment is stripped as a tag. Example: "b>hi" becomes "<b>hi".
		if ((posRight > -1) && ((posRight < posLeft) || (posLeft == -1))) {
			input = "<" + input;
		}

		// if there is a < but no > then stick a > on the end
		// so that no html tags are lost to on this situation 2
		posLeft = input.indexOf("<");
		posRight = input.indexOf(">");

		// An unmatched '<' gets a closing '>' so the tag loop below can remove it.
		if ((posLeft > -1) && (posRight == -1)) {
			input = input + ">";
		}

		input = replaceIgnoreCase(input, "<BR>", " ");
		input = replaceIgnoreCase(input, "<P>", " ");
		input = replaceIgnoreCase(input, "\n", " ");
		input = replaceIgnoreCase(input, "\r", " ");
		input = replaceIgnoreCase(input, "\t", " ");

		// Remove JavaScript
		while (System.currentTimeMillis() - startTime < (1000 * 120)) {
			int posTagStart = indexOfIgnoreCase(input, "<script", 0);
			int posTagEnd = indexOfIgnoreCase(input, "/script>", posTagStart);

			// A block is removed only when "/script>" follows "<script". 8 is the length of
			// "/script>", so the closing tag goes too.
			if ((posTagStart > -1) && (posTagEnd > posTagStart))
				input = input.substring(0, posTagStart) + " " + input.substring(posTagEnd + 8);
			else
				break;
		}

		// remove inline stylesheets
		while (System.currentTimeMillis() - startTime < (1000 * 120)) {
			int posTagStart = indexOfIgnoreCase(input, "<style", 0);
			int posTagEnd = indexOfIgnoreCase(input, "/style>", posTagStart);

			// 7 is the length of "/style>".
			if ((posTagStart > -1) && (posTagEnd > posTagStart))
				input = input.substring(0, posTagStart) + " " + input.substring(posTagEnd + 7);
			else
				break;
		}

		// remove any HTML tags (<any characters>)
		while (System.currentTimeMillis() - startTime < (1000 * 120)) {
			// Each tag becomes one space so the words on either side stay apart. A '<' with no
			// later '>' cuts off the rest of the input.
			int posTagStart = input.indexOf("<");
			int posTagEnd = input.indexOf(">", posTagStart);

			if (posTagStart == -1 && posTagEnd == -1)
				break;

			if (posTagEnd == -1) {
				input = input.substring(0, posTagStart);
				break;
			} else if ((posTagStart > -1) && (posTagEnd > posTagStart))
				input = input.substring(0, posTagStart) + " " + input.substring(posTagEnd + 1);
			else
				break;
		}

		// decode numeric character references (decimal and hex)
		int searchFrom = 0;
		while (System.currentTimeMillis() - startTime < (1000 * 120)) {
			// This runs after tag stripping, so a decoded '<' cannot start a tag. Example: "&#65;"
			// and "&#x41;" both give 'A'.
			int posTagStart = input.indexOf("&#", searchFrom);
			int posTagEnd = input.indexOf(";", posTagStart);

			if ((posTagStart > -1) && (posTagEnd > posTagStart)) {
				String code = input.substring(posTagStart + 2, posTagEnd);
				char theChar;

				// A code that is no number, such as "&#;" or "&# and;", stays as text and the
				// search goes on after it.
				try {
					if (code.startsWith("x") || code.startsWith("X"))
						theChar = (char) Integer.parseInt(input.substring(posTagStart + 3, posTagEnd), 16);
					else
						theChar = (char) Integer.parseInt(code);
				} catch (NumberFormatException e) {
					searchFrom = posTagStart + 2;
					continue;
				}

				// The char cast keeps only the low 16 bits of the parsed value.
				input = input.substring(0, posTagStart) + theChar + input.substring(posTagEnd + 1);
			} else
				break;
		}

		// Remove any instances of &*; replacing them with their corresponding
		// ascii code
		input = replaceIgnoreCase(input, "&lt;", "<"); // &lt; ascii 60
		input = replaceIgnoreCase(input, "&gt;", ">"); // &gt; ascii 62

		// non breaking space char
		input = replaceIgnoreCase(input, "&nbsp;", " ");

		input = replaceIgnoreCase(input, "&quot;", "\"");
		input = replaceIgnoreCase(input, "&ldquo;", "\"");
		input = replaceIgnoreCase(input, "&rdquo;", "\"");
		input = replaceIgnoreCase(input, "&lsquo;", "'");
		input = replaceIgnoreCase(input, "&rsquo;", "'");

		input = replaceIgnoreCase(input, "&raquo;", ">>");
		input = replaceIgnoreCase(input, "&laquo;", "<<");
		// &amp; is decoded after &lt;, &gt;, &nbsp; and the quote entities, so "&amp;lt;" stays
		// "&lt;". Later lines still see its output: "&amp;copy;" becomes "(c)".
		input = replaceIgnoreCase(input, "&amp;", "&");
		input = replaceIgnoreCase(input, "&copy;", "(c)");
		input = replaceIgnoreCase(input, "&mdash;", "---");
		input = replaceIgnoreCase(input, "&ndash;", "--");
		input = replaceIgnoreCase(input, "&euro;", "EURO");

		input = replaceIgnoreCase(input, "&pound;", "?");
		input = replaceIgnoreCase(input, "&apos;", "'");

		return input;
	}

	/**
	 * remove any character which isnt alphabetic and replace it with a space
	 *
	 * @param source
	 *            String that needs cleaning
	 * @return String after cleaning
	 */
	public static final String removeNonAlphabetic(String source) {
		StringBuilder builder = new StringBuilder();

		for (int i = 0; i < source.length(); i++) {
			char c = source.charAt(i);

			// Every char outside ASCII 'A'–'Z' and 'a'–'z', accented letters included, becomes one
			// space, so the output length equals the input length.
			if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')) {
				builder.append(c);
			} else {
				builder.append(" ");
			}
		}

		return builder.toString();
	}

	/**
	 * remove any character which isnt alphabetic, numeric or whitespace
	 *
	 * @param source
	 *            String that needs cleaning
	 * @return String after cleaning
	 */
	public static final String removeNonAlphanumeric(String source) {

		// Unlike removeNonAlphabetic, rejected chars are deleted rather than turned into spaces,
		// and whitespace is kept.
		return source.replaceAll("[^a-zA-Z0-9\\s]", "");
	}

	/**
	 * Remove any recurrences of more than one space character with a single space
	 *
	 * @param source
	 *            String that needs cleaning
	 * @return String after cleaning
	 */
	public static final String removeExcessSpaces(String source) {
		// \s also matches tabs and newlines, so any run of two or more becomes one space. A single
		// tab or newline is left as it is.
		return source.trim().replaceAll("\\s{2,}", " ");
	}

	/**
	 * Remove any duplicate entries from the list
	 *
	 * @param list
	 *            list to be cleaned in place
	 * @param preserveOrder
	 *            whether to keep the original order of the entries
	 */
	public static void removeDuplicatesFromList(List<String> list, boolean preserveOrder) {
		Set<String> set;

		// Check to see whether to preserve the order in which we deal with the list
		if (preserveOrder)
			set = new LinkedHashSet<>();
		else
			set = new HashSet<>();

		// The list must be mutable. With preserveOrder, the first occurrence of each entry keeps
		// its place; HashSet order is unspecified.
		set.addAll(list);
		list.clear();
		list.addAll(set);
	}

	/**
	 * Remove the specified characters from the string.
	 *
	 * @param source
	 *            string to be processed
	 * @param charsToRemove
	 *            chars that should be removed
	 * @return string with required chars removed
	 */
	public static String removeChars(String source, String charsToRemove) {
		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < source.length(); ++i) {
			// Each char of charsToRemove is removed on its own, not as a substring:
			// removeChars("a-b_c", "-_") gives "abc".
			if (charsToRemove.indexOf(source.charAt(i)) == -1) {
				sb.append(source.charAt(i));
			}
		}

		return sb.toString();
	}

	/**
	 * Remove all double quotes from the string.
	 *
	 * <p>
	 * Allows emptying of the string.
	 * </p>
	 *
	 * @param source
	 *            string to have quotes removed from
	 * @return string without quotes (empty if given null)
	 */
	public static String removeQuotes(String source) {
		if (source == null)
			return "";

		final StringBuilder sb = new StringBuilder();

		for (int i = 0; i < source.length(); ++i) {
			if (source.charAt(i) != '"')
				sb.append(source.charAt(i));
		}

		return sb.toString();
	}

}
