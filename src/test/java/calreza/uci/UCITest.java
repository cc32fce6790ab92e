/*
 * Feeds UCI's bestmove parsing from ScriptedEngine, a ProcessManager whose output is a fixed
 * script and whose input captures every command UCI writes. Each answer call builds a new UCI at
 * strength 2, starts it and asks for a move, so the test sees how each bestmove line becomes a
 * Move and what UCI sent. Positions are built with ChessRulesTest's helpers.
 */
package calreza.uci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import calreza.AbortSearchIndicator;
import calreza.Board;
import calreza.ChessRulesTest;
import calreza.Move;
import calreza.MoveOutcome;
import calreza.Side;

/** UCI's reading of an engine's answers, with the engine's output given. */
@RunWith(RobolectricTestRunner.class)
public class UCITest {

    private static class ScriptedEngine implements ProcessManager {
        /**
         * Collects everything UCI writes, for checking the commands sent.
         */
        final ByteArrayOutputStream commands = new ByteArrayOutputStream();
        final String bestMove;

        ScriptedEngine(String bestMove) {
            this.bestMove = bestMove;
        }

        @Override public void destroyProcess() { }
        @Override public InputStream getInputStream() {
            // Each call returns a new stream replaying the whole script: three "readyok" lines, an
            // info line, then the bestmove line given to the constructor.
            return new ByteArrayInputStream(("readyok\nreadyok\nreadyok\ninfo depth 1\n" + bestMove + "\n").getBytes());
        }
        /**
         * Reports a strength range of 1 to 20, so the strength of 2 set in answer lies inside it.
         */
        @Override public int getMaxStrength() { return 20; }
        @Override public int getMinStrength() { return 1; }
        @Override public String getName() { return "Scripted"; }
        @Override public OutputStream getOutputStream() { return commands; }
        @Override public void startProcess() { }
    }

    private static Move answer(Board board, Side side, List<Move> history, ScriptedEngine engine) throws Exception {
        UCI uci = new UCI(engine);
        uci.setStrength(2);
        uci.startProcess();
        return uci.getBestMove(side, board, history, new AbortSearchIndicator(), false);
    }

    @Test
    public void bestMoveIsReadForCastlingEnPassantCapturesAndNoMove() throws Exception {
        // The engine answers e1g1 with a ponder move; the Move built from it is a king's-side
        // castle whose details keep the raw "e1g1".
        ScriptedEngine castle = new ScriptedEngine("bestmove e1g1 ponder e8g8");
        Board board = ChessRulesTest.board("4k3/8/8/8/8/8/8/R3K2R w KQkq");
        Move castling = answer(board, Side.WHITE, new ArrayList<>(), castle);
        assertEquals(MoveOutcome.CAN_MOVE_WITH_CASTLE_KINGS_SIDE, castling.getMoveOutcome());
        assertEquals("e1g1", castling.getDetails());
        String sent = castle.commands.toString();
        assertTrue(sent, sent.contains("position fen 4k3/"));
        // The strength is sent as the Skill Level option value, and the search is requested with a
        // fixed movetime of 2000.
        assertTrue(sent, sent.contains("setoption name Skill Level value 2\n") && sent.contains("go movetime 2000\n"));

        List<Move> history = new ArrayList<>();
        Board passant = ChessRulesTest.board("4k3/3p4/8/4P3/8/8/8/4K3 b - -");
        // The double step is played first so that the history carries it; only then does e5d6 read
        // as an en passant capture.
        ChessRulesTest.play(passant, history, "d7d5");
        Move enPassant = answer(passant, Side.WHITE, history, new ScriptedEngine("bestmove e5d6"));
        assertEquals(MoveOutcome.CAN_MOVE_WITH_CAPTURE_EN_PASSANT, enPassant.getMoveOutcome());
        // Making the returned move removes the black pawn on d5, (3, 4), confirming the move's
        // outcome is applied on the board.
        passant.makeMove(enPassant);
        assertNull(passant.getPieceAt(3, 4));

        Board capture = ChessRulesTest.board("q3k3/8/8/8/8/8/8/R3K3 w -");
        assertEquals(MoveOutcome.CAN_MOVE_WITH_CAPTURE, answer(capture, Side.WHITE, new ArrayList<>(), new ScriptedEngine("bestmove a1a8")).getMoveOutcome());

        // Both "(none)" and "0000" mean the engine has no move, and UCI returns null for each.
        assertNull(answer(capture, Side.WHITE, new ArrayList<>(), new ScriptedEngine("bestmove (none)")));
        assertNull(answer(capture, Side.WHITE, new ArrayList<>(), new ScriptedEngine("bestmove 0000")));
    }
}
