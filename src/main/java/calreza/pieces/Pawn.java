package calreza.pieces;

import java.util.LinkedList;
import java.util.List;

import calreza.Board;
import calreza.Move;
import calreza.MoveOutcome;
import calreza.Side;

public class Pawn extends Piece {

	public Pawn(Side side, Board board, int x, int y) {
		super(side, board, x, y);
	}

	@Override
	public char getChar() {
		return 'P';
	}

	@Override
	public int getValue() {
		return 100;
	}
	
	/**
	 * Determine if we're attacking the given king (which is on the 'other' side)
	 */
	@Override
	public boolean isCheckingOpponentKing(King opponentKing) {
		// Black advances toward row 0 and white toward row 7; a pawn attacks only the two forward
		// diagonals. The x guards keep those offsets on the board.
		if (side == Side.BLACK) {
			if (y <= 0) {
				return false;
			}
			if (x > 0 && canTakeKingWithMoveToRelativePosition(-1, -1)) {
				return true;
			}
			if (x < 7 && canTakeKingWithMoveToRelativePosition(+1, -1)) {
				return true;
			}
		} else if (side == Side.WHITE) {
			if (y >= 7) {
				return false;
			}
			if (x > 0 && canTakeKingWithMoveToRelativePosition(-1, +1)) {
				return true;
			}
			if (x < 7 && canTakeKingWithMoveToRelativePosition(+1, +1)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Move or capture
	 */
	@Override
	public List<Move> searchMoves() {
		List<Move> moves = new LinkedList<Move>();
		
		if (side == Side.BLACK) {
			if (y <= 0) {
				// Cannot move any more
				return moves;
			}
			// We can move forward if the forward square is empty, otherwise we must attack an enemy
			tryToMoveToEmptySquare(x, y - 1, moves);
			if (x > 0) {
				tryToTakePiece(x - 1, y - 1, moves);
			}
			if (x < 7) {
				tryToTakePiece(x + 1, y - 1, moves);
			}
			// The double step only happens from the start row with both squares ahead empty. The
			// single step above is added separately.
			if (y == 6 && board.getPieceAt(x, 5) == null && board.getPieceAt(x, 4) == null) {
				// On pawn's first move it can move forward 2 squares
				// (But only if it isn't blocked)
				tryToMoveToEmptySquare(x, 4, moves);
			} else if (y == 3) {
				Move last = board.getLastMove();
				if (last != null && last.getPiece() instanceof Pawn && last.getFromY() == 1 && last.getToY() == 3) {
					// determine if we can take it enPassant
					if (x > 0 && last.getFromX() == x-1 && last.getToX() == x-1) {
						moves.add(new Move(this, x-1, y-1, MoveOutcome.CAN_MOVE_WITH_CAPTURE_EN_PASSANT));
					} else if (x < 7 && last.getFromX() == x+1 && last.getToX() == x+1) {
						moves.add(new Move(this, x+1, y-1, MoveOutcome.CAN_MOVE_WITH_CAPTURE_EN_PASSANT));
					}
				}
			}
		} else if (side == Side.WHITE) {
			if (y >= 7) {
				// Cannot move any more - just return empty list
				return moves;
			}
			tryToMoveToEmptySquare(x, y + 1, moves);
			if (x > 0) {
				tryToTakePiece(x - 1, y + 1, moves);
			}
			if (x < 7) {
				tryToTakePiece(x + 1, y + 1, moves);
			}
			if (y == 1 && board.getPieceAt(x, 2) == null && board.getPieceAt(x, 3) == null) {
				// On pawn's first move it can move forward 2 squares
				// (But only if it isn't blocked)
				tryToMoveToEmptySquare(x, 3, moves);
			} else if (y == 4) {
				Move last = board.getLastMove();
				if (last != null && last.getPiece() instanceof Pawn && last.getFromY() == 6 && last.getToY() == 4) {
					// determine if we can take it enPassant
					if (x > 0 && last.getFromX() == x-1 && last.getToX() == x-1) {
						moves.add(new Move(this, x-1, y+1, MoveOutcome.CAN_MOVE_WITH_CAPTURE_EN_PASSANT));
					} else if (x < 7 && last.getFromX() == x+1 && last.getToX() == x+1) {
						moves.add(new Move(this, x+1, y+1, MoveOutcome.CAN_MOVE_WITH_CAPTURE_EN_PASSANT));
					}
				}
			}
		}
		return moves;
	}
}
