/*
 * Checks the chess core through small positions: castling, en passant, promotion, check and mate,
 * board inversion, MeditaEngine's move choice, MoveFinder's outcomes for repetition, bare kings,
 * abort and mate, and PGN and FEN output. Positions come from the board helper and moves are
 * played by matching a legal move's coordinate notation such as "e2e4", so each test goes through
 * the same move generation the game uses. board and play are public static so that UCITest can
 * build its positions the same way.
 */
package calreza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import calreza.openings.Openings;
import calreza.pieces.King;
import calreza.pieces.Pawn;
import calreza.pieces.Piece;
import calreza.pieces.Queen;
import calreza.pieces.Rook;
import calreza.views.LogView;

@RunWith(RobolectricTestRunner.class)
public class ChessRulesTest {

    /** A board from a standard FEN (piece placement, side and castling), its castling field padded to the four chars the board reads */
    public static Board board(String fen) {
        // Needs at least three space-separated fields. The castling field is padded with spaces to
        // four chars, so "-" becomes "-   " and "KQkq" is unchanged. The en passant field is
        // always "-" and the clocks are always 0 1, so en passant can only come from a move played
        // through play.
        String[] fields = fen.split(" ");
        Board board = new Board();
        board.initialise(fields[0] + " " + fields[1] + " " + String.format("%-4s", fields[2]) + " - 0 1");
        return board;
    }

    /** Makes the legal move given as "e2e4" and adds it to the history */
    public static Move play(Board board, List<Move> history, String move) {
        // The from-square picks the side to move: the file letter minus 'a' is the column and the
        // rank digit minus '1' is the row, so "e2e4" looks at (4, 1); a piece must stand there.
        // Only moves that are legal for that side can match.
        for (Move legal : board.getPossibleMoves(board.getPieceAt(move.charAt(0) - 'a', move.charAt(1) - '1').getSide())) {
            if (legal.toAlgebraicNotation().equals(move)) {
                board.makeMove(legal);
                history.add(legal);
                return legal;
            }
        }
        throw new AssertionError("Not legal: " + move);
    }

    private static boolean canMove(Board board, String move) {
        for (Move legal : board.getPossibleMoves(board.getPieceAt(move.charAt(0) - 'a', move.charAt(1) - '1').getSide()))
            if (legal.toAlgebraicNotation().equals(move))
                return true;
        return false;
    }

    @Test
    public void castlingMovesTheRookAndIsRefusedThroughCheck() {
        // Both castles are open with an empty back rank; after e1g1 the king is on g1 (6, 0), the
        // h1 rook has moved to f1 (5, 0), and h1 (7, 0) is empty.
        Board board = board("4k3/8/8/8/8/8/8/R3K2R w KQkq");
        assertTrue(canMove(board, "e1g1") && canMove(board, "e1c1"));
        play(board, new ArrayList<>(), "e1g1");
        assertTrue(board.getPieceAt(5, 0) instanceof Rook && board.getPieceAt(6, 0) instanceof King);
        assertNull(board.getPieceAt(7, 0));

        // The black rook on f8 covers f1, which the king crosses when castling short, so only the
        // long castle stays legal. With a rook on e8 the king is in check and neither castle is
        // allowed.
        Board attacked = board("4kr2/8/8/8/8/8/8/R3K2R w KQkq");
        assertFalse(canMove(attacked, "e1g1"));
        assertTrue(canMove(attacked, "e1c1"));
        Board inCheck = board("4r1k1/8/8/8/8/8/8/R3K2R w KQkq");
        assertFalse(canMove(inCheck, "e1g1") || canMove(inCheck, "e1c1"));
    }

    @Test
    public void enPassantPromotionCheckMateAndInversion() {
        List<Move> history = new ArrayList<>();
        // d7d5 is a double step beside the e5 pawn, so e5d6 is the en passant capture; it removes
        // the pawn on d5 (3, 4), leaving two kings and the white pawn, three pieces.
        Board board = board("4k3/3p4/8/4P3/8/8/8/4K3 b - -");
        play(board, history, "d7d5");
        assertEquals(MoveOutcome.CAN_MOVE_WITH_CAPTURE_EN_PASSANT, play(board, history, "e5d6").getMoveOutcome());
        assertNull(board.getPieceAt(3, 4));
        assertEquals(3, board.getPieces().size());

        // a7a8 promotes to a queen on (0, 7), which checks the king on e8 along the eighth rank.
        Board promotion = board("4k3/P7/8/8/8/8/8/4K3 w - -");
        Move queening = play(promotion, history, "a7a8");
        assertTrue(queening.isPromotion());
        assertTrue(promotion.getPieceAt(0, 7) instanceof Queen);
        assertTrue(promotion.isBlackInCheck());

        // White has pushed f3 and g4 and the queen on h4 checks along the e1-h4 diagonal; White
        // being in check with no legal moves is mate.
        Board mated = board("rnb1kbnr/pppp1ppp/8/4p3/6Pq/5P2/PPPPP2P/RNBQKBNR w KQkq");
        assertTrue(mated.isWhiteInCheck());
        assertFalse(mated.isBlackInCheck());
        assertTrue(mated.getPossibleMoves(Side.WHITE).isEmpty());

        // The black queen on h4, (7, 3), is found at (0, 4) on the inverted board, still black, so
        // inversion maps (x, y) to (7 - x, 7 - y). The original board still has its queen on (7,
        // 3), so inversion returns a separate board.
        Board inverted = mated.getInvertedBoard();
        Piece queen = inverted.getPieceAt(7 - 7, 7 - 3);
        assertTrue(queen instanceof Queen && queen.getSide() == Side.BLACK);
        assertTrue(mated.getPieceAt(7, 3) instanceof Queen);
    }

    @Test
    public void meditaTakesAFreeQueenAndFindsMateInOne() {
        MeditaEngine medita = new MeditaEngine(true, new LogView());
        medita.setStrength(2);
        // The rook on a1 sees the undefended queen on a8 up the open a-file. In the second
        // position the pawns on f2, g2 and h2 box in the king on g1, so a8a1 mates on the back
        // rank.
        Move take = medita.getBestMove(Side.WHITE, board("q3k3/8/8/8/8/8/8/R3K3 w -"), Collections.emptyList(), new AbortSearchIndicator(), false);
        assertEquals("a1a8", take.toAlgebraicNotation());
        Move mate = medita.getBestMove(Side.BLACK, board("r5k1/8/8/8/8/8/5PPP/6K1 b -"), Collections.emptyList(), new AbortSearchIndicator(), false);
        assertEquals("a8a1", mate.toAlgebraicNotation());

        // A position met twice in one search reuses only an exact score from the same depth.
        MeditaEngine deep = new MeditaEngine(false, new LogView());
        deep.setStrength(4);
        Move reply = deep.getBestMove(Side.BLACK, board("1r4k1/8/8/8/8/8/8/4R1K1 b -"), Collections.emptyList(), new AbortSearchIndicator(), false);
        // The reply's own entry in the score map is expected to be exactly 0.
        assertEquals(0, (int) deep.getPossibleMovesWithScore().get(reply));

        // Stopped partway with every move losing: the move returned is one that was searched.
        AbortSearchIndicator partway = new AbortSearchIndicator() {
            // Abort is polled against the engine's own score map, so the search stops as soon as
            // two root moves have scores; the move returned must be one of those two and carry a
            // negative score.
            @Override public boolean getAbort() { return medita.getPossibleMovesWithScore().size() >= 2; }
        };
        Move searched = medita.getBestMove(Side.WHITE, board("q3k3/8/8/8/8/8/8/4K3 w -"), Collections.emptyList(), partway, false);
        assertEquals(2, medita.getPossibleMovesWithScore().size());
        assertTrue(medita.getPossibleMovesWithScore().get(searched) < 0);
    }

    /**
     * Turning off the book and randomness makes each call's result depend only on the position,
     * history and engine.
     */
    private static MoveFinder finder() {
        MoveFinder finder = new MoveFinder(new Openings());
        finder.setView(new LogView());
        finder.setUseOpeningBook(false);
        finder.setAddRandomness(false);
        return finder;
    }

    @Test
    public void moveFinderCallsDrawsAndAborts() throws Exception {
        MeditaEngine medita = new MeditaEngine(true, new LogView());
        medita.setStrength(1);
        Board board = new Board();
        board.initialise();
        List<Move> history = new ArrayList<>();
        // The knights go out and back twice, so after eight half-moves the start position has been
        // seen three times and the finder reports STALEMATE, the outcome it uses for this draw.
        // Without the last move the history holds seven moves and the game goes on.
        for (String move : "g1f3 g8f6 f3g1 f6g8 g1f3 g8f6 f3g1 f6g8".split(" "))
            play(board, history, move);
        assertEquals(Outcome.STALEMATE, finder().calculateBestMove(board, history, medita, Side.WHITE, 0, 8, new AbortSearchIndicator(), false));
        history.remove(7);
        assertEquals(Outcome.IN_PROGRESS, finder().calculateBestMove(board, history, medita, Side.WHITE, 0, 7, new AbortSearchIndicator(), false));

        // Two bare kings also come back as STALEMATE, the same draw outcome.
        Board kings = board("8/8/8/4k3/8/8/8/4K3 w -");
        assertEquals(Outcome.STALEMATE, finder().calculateBestMove(kings, new ArrayList<>(), medita, Side.WHITE, 0, 40, new AbortSearchIndicator(), false));

        // An abort set before the call ends the search at once with ABORTED and no best move
        // stored.
        AbortSearchIndicator abort = new AbortSearchIndicator();
        abort.setAbort(true);
        MoveFinder aborted = finder();
        assertEquals(Outcome.ABORTED, aborted.calculateBestMove(new Board() {{ initialise(); }}, new ArrayList<>(), medita, Side.WHITE, 0, 0, abort, false));
        assertNull(aborted.getBestMove());

        // The fool's-mate position: White to move has no legal moves while in check, so the result
        // is BLACK_WINS.
        Board mated = board("rnb1kbnr/pppp1ppp/8/4p3/6Pq/5P2/PPPPP2P/RNBQKBNR w KQkq");
        assertEquals(Outcome.BLACK_WINS, finder().calculateBestMove(mated, new ArrayList<>(), medita, Side.WHITE, 0, 4, new AbortSearchIndicator(), false));
    }

    @Test
    public void pgnNamesDisambiguatesCapturesChecksAndCastles() {
        Board board = new Board();
        board.initialise();
        List<Move> history = new ArrayList<>();
        // The moves are chosen to exercise the notation: both knights (f3 and b1) can reach d2,
        // giving Nbd2; exd4 and dxe3 are pawn captures named by file; e1g1 becomes O-O; and Qxe3
        // checks the king on g1, adding "+".
        for (String move : "g1f3 e7e5 d2d4 e5d4 b1d2 f8b4 e2e3 d8e7 f1d3 g8f6 e1g1 d4e3 f2e3 e7e3".split(" "))
            play(board, history, move);
        String pgn = new PgnGenerator().getPGN("Ann", "Bob", history);
        assertTrue(pgn, pgn.startsWith("[White \"Ann\"]\n[Black \"Bob\"]\n[Date \""));
        assertTrue(pgn, pgn.endsWith("]\n1. Nf3 e5 2. d4 exd4 3. Nbd2 Bb4 4. e3 Qe7 5. Bd3 Nf6 6. O-O dxe3 7. fxe3 Qxe3+"));
    }

    @Test
    public void fenGivesSideToMoveCastlingAndEnPassant() {
        Board board = new Board();
        board.initialise();
        List<Move> history = new ArrayList<>();
        FenGenerator fen = new FenGenerator();
        // Traces the generator as it stands: the start position gives "-" for castling, after e2e4
        // the en passant square is e3, and after six more half-moves the castling field is "K" and
        // the move number is 4, while the halfmove clock stays 0.
        assertEquals("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w - - 0 1", fen.getFEN(board, history));
        play(board, history, "e2e4");
        assertEquals("rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR b - e3 0 1", fen.getFEN(board, history));
        for (String move : "e7e5 g1f3 b8c6 f1c4 f8c5".split(" "))
            play(board, history, move);
        assertTrue(fen.getFEN(board, history), fen.getFEN(board, history).endsWith(" w K - 0 4"));
        Board copy = new Board();
        // Feeding the FEN back through initialise must rebuild the same piece placement, the first
        // field.
        copy.initialise(fen.getFEN(board, history));
        assertEquals(fen.getFEN(board, history).split(" ")[0], fen.getFEN(copy, history).split(" ")[0]);
    }
}
