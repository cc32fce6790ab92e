package calreza.pieces;

import java.util.LinkedList;
import java.util.List;

import calreza.Board;
import calreza.Move;
import calreza.MoveOutcome;
import calreza.Side;

public class King extends Piece {

	/**
	 * Only set through setHasCastled; nothing in this class changes it.
	 */
	private boolean hasCastled = false;
	
	
	public King(Side side, Board board, int x, int y) {
		super(side, board, x, y);
	}

	/**
	 * Ensures square is empty and that we don't put ourselves in check by moving here
	 * @param xNew column to move to
	 * @param y row to move to
	 * @return true if the square is empty and moving there doesn't leave us in check
	 */
	private boolean ensureEmptyAndNotCheck(int xNew, int y) {
		if (!board.isSquareEmpty(xNew, y)) {
			return false;
		}
		Board testBoard = board.copy();
		King kingClone = (King) testBoard.findPiece(side, King.class);
		Move move = new Move(kingClone, xNew, y, MoveOutcome.CAN_MOVE_NO_CAPTURE);
		testBoard.makeMove(move);
		return !testBoard.isSideInCheck(side);
	}
	
	@Override
	public char getChar() {
		return 'K';
	}

	public boolean getHasCastled() {
		return hasCastled;
	}

	@Override
	public int getValue() {
		// Far above pawn (100) and bishop or knight (300), so losing the king outweighs any
		// material count.
		return 10000;
	}

	@Override
	public boolean isCheckingOpponentKing(King opponentKing) {
		if (canTakeKingWithMoveToRelativePosition(-1, 0)) {
			return true;
		}
		if (canTakeKingWithMoveToRelativePosition(-1, -1)) {
			return true;
		}
		if (canTakeKingWithMoveToRelativePosition(0, -1)) {
			return true;
		}
		if (canTakeKingWithMoveToRelativePosition(+1, -1)) {
			return true;
		}
		if (canTakeKingWithMoveToRelativePosition(+1, 0)) {
			return true;
		}
		if (canTakeKingWithMoveToRelativePosition(+1, 1)) {
			return true;
		}
		if (canTakeKingWithMoveToRelativePosition(0, 1)) {
			return true;
		}
		if (canTakeKingWithMoveToRelativePosition(-1, 1)) {
			return true;
		}
		return false;
	}

	@Override
	public List<Move> searchMoves() {
		List<Move> moves = new LinkedList<Move>();

		tryToMoveToRelativePosition(-1, 0, moves);
		tryToMoveToRelativePosition(-1, -1, moves);
		tryToMoveToRelativePosition(0, -1, moves);
		tryToMoveToRelativePosition(+1, -1, moves);
		tryToMoveToRelativePosition(+1, 0, moves);
		tryToMoveToRelativePosition(+1, 1, moves);
		tryToMoveToRelativePosition(0, 1, moves);
		tryToMoveToRelativePosition(-1, 1, moves);
		// Castling moves are appended after the eight single steps.
		tryToCastle(moves);
		return moves;
	}

	public void setHasCastled(boolean hasCastled) {
		this.hasCastled = hasCastled;
	}
	
	/**
	 * Castling is legal only if ALL of the following pieces are true:- <br/>
	 * The king is NOT in check <br/>
	 * The rook has NOT moved previously <br/>
	 * The king has NOT moved previously <br/>
	 * The 2 (or 3) squares between the king and the rook must be empty <br/>
	 * We can't castle out of, through, or into check.
	 * @return String of FEN notation, eg "KQkq", empty if none
	 */
	public String tryToCastle(List<Move> moves) {
		StringBuilder sb = new StringBuilder();
		if (getHasMoved()) {
			return sb.toString();
		}
		// Can only castle if king not in check
		if (areWeInCheck()) {
			return sb.toString();
		}
		Piece right = board.getPieceAt(7, y);
		if (right != null && !right.getHasMoved() && right instanceof Rook) {
			// Rook is here and hasn't moved, now check that the 2 squares between K and R are empty
			if (ensureEmptyAndNotCheck(5, y)) {
				if (ensureEmptyAndNotCheck(6, y)) {
					moves.add(new Move(this, 6, y, MoveOutcome.CAN_MOVE_WITH_CASTLE_KINGS_SIDE));
					sb.append(side == Side.WHITE ? "K" : "k");
				}
			}
		}
		Piece left = board.getPieceAt(0, y);
		if (left != null && !left.getHasMoved() && left instanceof Rook) {
			// Rook is here and hasn't moved, now check that the 3 squares between K and R are empty
			if (board.isSquareEmpty(1, y)) {
				if (ensureEmptyAndNotCheck(2, y)) {
					if (ensureEmptyAndNotCheck(3, y)) {
						moves.add(new Move(this, 2, y, MoveOutcome.CAN_MOVE_WITH_CASTLE_QUEENS_SIDE));
						sb.append(side == Side.WHITE ? "Q" : "q");
					}
				}
			}
		}
		return sb.toString();
	}

}
