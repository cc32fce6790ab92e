/*
 * Builds a PGN record by replaying the moves on a freshly initialised board. Replaying lets it
 * look for other pieces that could also reach the target before each move, and test for check
 * after each move. The output is the White, Black and Date tag lines followed by numbered move
 * text, so the move list must start from the standard initial position.
 */
package calreza;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import calreza.pieces.Pawn;
import calreza.pieces.Piece;

public class PgnGenerator {

    /**
     * yyyy.MM.dd is the form the PGN Date tag expects.
     */
    public static String getCurrentDate() {
        final Date today = new Date();
        return (new SimpleDateFormat("yyyy.MM.dd")).format(today);
    }

    public String getPGN(String whitePlayer, String blackPlayer, List<Move> moves) {
        final Board board = new Board();
        board.initialise();

        final StringBuilder tags = new StringBuilder();
        tags.append("[White \"" + whitePlayer + "\"]\n");
        tags.append("[Black \"" + blackPlayer + "\"]\n");
        tags.append("[Date \"" + getCurrentDate() + "\"]\n");

        final StringBuilder moveText = new StringBuilder();
        int turn = 0;
        for (int i = 0; i < moves.size(); i++) {
            // Even indices are white moves and start a new move number, e.g. four pawn moves give
            // 1. e4 e5 2. d4 d5 after the final trim.
            if (i % 2 == 0) {
                turn++;
                moveText.append(" " + turn + ".");
            }
            moveText.append(" ");
            final Move move = moves.get(i);
            if (MoveOutcome.CAN_MOVE_WITH_CASTLE_KINGS_SIDE == move.getMoveOutcome()) {
                moveText.append("O-O");
            } else if (MoveOutcome.CAN_MOVE_WITH_CASTLE_QUEENS_SIDE == move.getMoveOutcome()) {
                moveText.append("O-O-O");
            } else {
                final Piece piece = move.getPiece();
                final boolean isPawnMove = piece instanceof Pawn;
                moveText.append(isPawnMove ? "" : String.valueOf(piece.getChar()));
                // Pieces of the mover's side and class, read from the board before this move is
                // made.
                final List<? extends Piece> pieces = board.getPieces(piece.getSide(), piece
                        .getClass());
                boolean ambiguous = false;
                boolean ambiguousOnCol = false;
                // another piece of the same type that can reach the same square needs disambiguation
                for (final Piece other : pieces) {
                    // Skips the moving piece itself, which it identifies by its origin square.
                    if ((other.getX() != move.getFromX()) || (other.getY() != move.getFromY())) {
                        for (final Move otherMove : other.getPossibleMoves()) {
                            if (otherMove.getToX() == move.getToX() && otherMove.getToY() == move.getToY()) {
                                ambiguous = true;
                                // A rival on the same file needs the rank as well, e.g. two pieces
                                // on a1 and a5 that can both reach a3 write the move from a1 with
                                // a and 1 before a3.
                                if (otherMove.getFromX() == move.getFromX()) {
                                    ambiguousOnCol = true;
                                }
                                break;
                            }
                        }
                    }
                }
                // Pawn captures always name their origin file, as in exd5.
                if (ambiguous || (isPawnMove && move.isCapture())) {
                    moveText.append(Move.getColName(move.getFromX()).toLowerCase());
                }
                if (ambiguousOnCol) {
                    moveText.append(Move.getRowName(move.getFromY()).toLowerCase());
                }
                if (move.isCapture()) {
                    moveText.append("x");
                }
                moveText.append(Move.getColName(move.getToX()).toLowerCase());

                moveText.append(Move.getRowName(move.getToY()).toLowerCase());
            }
            // The move is made before the check test so isSideInCheck sees the position after it,
            // and later moves are compared against the right board.
            board.makeMove(move);
            final Side oppositeSide = Side.getOtherSide(move.getPiece().getSide());
            if (board.isSideInCheck(oppositeSide)) {
                moveText.append("+");
            }
        }

        // trim drops the space added before the first move number.
        return tags.toString() + moveText.toString().trim();
    }
}
