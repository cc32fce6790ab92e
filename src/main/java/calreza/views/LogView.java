/*
 * A text-only chessboard view that logs the board as a grid through SLF4J and prints status and
 * error messages to standard output and standard error. Rendering reads only the board, and the
 * control callbacks do nothing.
 */
package calreza.views;

import calreza.Board;
import calreza.ChessboardView;
import calreza.Controller;
import calreza.Move;
import calreza.Outcome;
import calreza.Side;
import calreza.pieces.Piece;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogView implements ChessboardView {

    private static final Logger log = LoggerFactory.getLogger(LogView.class);

    private Controller controller;

    @Override
    public void setController(Controller controller) {
        this.controller = controller;
    }

    public Controller getController() {
        return controller;
    }


    @Override
    public void renderBoard(Board board,
                            Side side,
                            Outcome outcome,
                            boolean showCompMove) {
        final StringBuilder builder = new StringBuilder();
        // Ranks count down from 7 so the top row is rank 8. Each row starts with its 1-based rank
        // number, then has one character per file, with a space for an empty square.
        for (int rank = 7; rank >= 0; rank--) {
            builder.append("\n" + indent() + (rank + 1));
            for (int file = 0; file < 8; file++) {
                Piece piece = board.getPieceAt(file, rank);
                if (piece != null) {
                    builder.append(piece.getChar());
                } else {
                    builder.append(" ");
                }
            }
        }
        // The extra leading space lines the file letters up under the squares, past the one-digit
        // rank label.
        builder.append("\n " + indent() + "ABCDEFGH\n");
        log.info(builder.toString());
    }

    public int depth;

    /**
     * Each unit of depth adds three spaces, so depth 2 gives six.
     */
    String indent() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < depth * 3; i++) {
            b.append(" ");
        }
        return b.toString();
    }

    @Override
    public void updateControls() {

    }

    @Override
    public void newGameStarting() {

    }

    @Override
    public Move getHumanMove(int moveNum) {
        return null;
    }

    @Override
    public void onError(String error, Exception e) {
        System.err.println(error);
        e.printStackTrace();
    }

    @Override
    public void onStatus(String status) {
        System.out.println(status);
    }
}
