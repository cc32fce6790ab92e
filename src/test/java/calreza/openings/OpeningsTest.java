/*
 * Covers the opening book through Openings and Opening: notation forms read from an ECO:Name:moves
 * line, names and ECO status, PGN tags turned into names, refusal of moves that cannot be played,
 * and the serialized cache written by createOpenings and addOpening and read back by
 * loadOpeningsFromCache. Moves are compared in coordinate notation, joined by spaces, so each
 * check shows the squares that were actually played.
 */
package calreza.openings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.io.StringReader;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import calreza.Move;
import calreza.MoveOutcome;
import calreza.Side;

@RunWith(RobolectricTestRunner.class)
public class OpeningsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static String moves(Opening opening) {
        StringBuilder sb = new StringBuilder();
        for (Move move : opening.getMoves())
            sb.append(move.toAlgebraicNotation()).append(' ');
        return sb.toString().trim();
    }

    @Test
    public void notationFormsArePlayedFromTheStart() throws Exception {
        Openings openings = new Openings();
        // Mixes notation forms: no space after move numbers, castling written with zeros, and a
        // CRLF line break before move 7; all thirteen half-moves are played from the start
        // position.
        Opening ruy = openings.addOpening("C68:Exchange:1.e4 e5 2.Nf3 Nc6 3.Bb5 a6 4.Bxc6 dxc6 5.0-0 Nf6 6.d3 Bd6\r\n7.Nbd2");
        assertEquals("C68 Exchange", ruy.getName());
        assertTrue(openings.isEcoOpening("C68 Exchange"));
        assertEquals("e2e4 e7e5 g1f3 b8c6 f1b5 a7a6 b5c6 d7c6 e1g1 g8f6 d2d3 f8d6 b1d2", moves(ruy));
        // Index 6 is the seventh half-move, 4. Bxc6, a capture; index 8 is 5. 0-0, recorded as a
        // king's-side castle.
        assertEquals(MoveOutcome.CAN_MOVE_WITH_CAPTURE, ruy.getMoves().get(6).getMoveOutcome());
        assertEquals(MoveOutcome.CAN_MOVE_WITH_CASTLE_KINGS_SIDE, ruy.getMoves().get(8).getMoveOutcome());

        // An empty ECO field leaves the name bare. The "??" and "#" marks and the "1-0" result are
        // stripped, so index 6 is Qxf7, h5f7. The Exchange line's thirteen half-moves remain the
        // longest.
        Opening mate = openings.addOpening(":Scholar's mate:1. e4 e5 2. Bc4 Nc6 3. Qh5 Nf6?? 4. Qxf7# 1-0");
        assertEquals("Scholar's mate", mate.getName());
        assertFalse(openings.isEcoOpening("Scholar's mate"));
        assertEquals("h5f7", mate.getMoves().get(6).toAlgebraicNotation());
        assertTrue(mate.isGoodFor(Side.WHITE) && mate.isGoodFor(Side.BLACK));
        assertEquals(13, openings.getLongestOpening());

        // As EnterPgn builds it: the name runs to the moves, colons included.
        Opening hedgehog = openings.addOpening(":English Hedgehog: main line:1. c4 c5 2. Nf3 Nf6 3. g3 b6");
        assertEquals("English Hedgehog: main line", hedgehog.getName());
        assertEquals("c2c4 c7c5 g1f3 g8f6 g2g3 b7b6", moves(hedgehog));

        // Given by squares alone, a move captures only when its target square is taken.
        Opening squares = new Opening("Squares", Set.of(Side.WHITE));
        squares.addMove("e2", "e4");
        squares.addMove("d7", "d5");
        squares.addMove("e4", "d5");
        assertEquals(MoveOutcome.CAN_MOVE_NO_CAPTURE, squares.getMoves().get(0).getMoveOutcome());
        assertEquals(MoveOutcome.CAN_MOVE_WITH_CAPTURE, squares.getMoves().get(2).getMoveOutcome());
    }

    @Test
    public void pgnTagsNameTheOpening() throws Exception {
        Openings openings = new Openings();
        Opening eco = openings.addOpeningFromReader(new StringReader(
                "[Event \"x\"]\n[ECO \"B01\"]\n[Opening \"Scandinavian\"]\n[White \"A\"]\n[Black \"B\"]\n1. e4 d5 {main} 2. exd5 Qxd5 *"));
        assertEquals("B01 Scandinavian", eco.getName());
        assertTrue(eco.isEcoOpening());
        assertEquals("e2e4 d7d5 e4d5 d8d5", moves(eco));
        Opening players = openings.addOpeningFromReader(new StringReader("[White \"Ann\"]\n[Black \"Bob\"]\n1. c4 ; English\n1... e5 0-1"));
        assertEquals("Ann v Bob", players.getName());
        assertFalse(players.isEcoOpening());
        assertEquals("c2c4 e7e5", moves(players));
    }

    @Test
    public void aMoveThatCannotBePlayedIsRefusedByName() {
        Openings openings = new Openings();
        // Nf5 has no knight able to reach f5 and Zz9 is not a move, so both messages quote the
        // move. The long castle is refused with a message naming the king's move.
        String[][] refused = {{":Nowhere:1. e4 Nf5", "'Nf5'"}, {":Garbage:1. e4 Zz9", "'Zz9'"},
                {":Blocked:1. e4 e5 2. Bb5 Ke7 3. O-O-O", "King E1-C1"}};
        for (String[] line : refused) {
            try {
                openings.addOpening(line[0]);
                fail(line[0]);
            } catch (OpeningException e) {
                assertTrue(e.getMessage(), e.getMessage().contains(line[1]));
            }
        }
        // A line that fails adds nothing, because add throws before storing the opening.
        assertTrue(openings.getAllopenings().isEmpty());
    }

    @Test
    public void theBookIsCachedAndReadBack() throws Exception {
        // No cache file exists yet, so loading reports false. createOpenings then builds the book,
        // 42 openings here, and writes the cache.
        File cache = new File(folder.getRoot(), "openings.cache");
        Openings built = new Openings();
        built.setCacheFile(cache);
        assertFalse(built.loadOpeningsFromCache());
        built.createOpenings();
        assertEquals(42, built.getAllopenings().size());
        Set<String> firstMoves = new HashSet<>();
        for (Opening opening : built.getOpeningsForWhite().values())
            firstMoves.add(opening.getMoves().get(0).toAlgebraicNotation());
        assertTrue(firstMoves.containsAll(List.of("e2e4", "d2d4", "c2c4", "g1f3")));
        // addOpening rewrites the cache, so the opening added later is also present when the cache
        // is read back.
        built.addOpening(":Added later:1. b3");

        Openings read = new Openings();
        read.setCacheFile(cache);
        assertTrue(read.loadOpeningsFromCache());
        assertEquals(built.getOpeningNames(), read.getOpeningNames());
        assertEquals("b2b3", read.getOpeningInMap("Added later").get("Added later").getMoves().get(0).toAlgebraicNotation());

        // A file that does not hold a serialized map makes loading fail inside its catch and
        // return false, with no exception reaching the caller.
        try (FileWriter out = new FileWriter(cache)) {
            out.write("not a cache");
        }
        assertFalse(new Openings() {{ setCacheFile(cache); }}.loadOpeningsFromCache());
    }
}
