/*
 * Knight piece that finds its moves and tests whether it attacks the opposing king by trying the
 * eight L-shaped offsets with helpers inherited from Piece. searchMoves and isCheckingOpponentKing
 * sweep the same offsets in the same circular order, so a change to one list must be copied to the
 * other.
 */
package calreza.pieces;

import java.util.LinkedList;
import java.util.List;

import calreza.Board;
import calreza.Move;
import calreza.Side;

public class Knight extends Piece {

	public Knight(Side side, Board board, int x, int y) {
		super(side, board, x, y);
	}

	@Override
	public char getChar() {
		return 'N';
	}

	@Override
	public int getValue() {
		// Same 300 as Bishop, so the two minor pieces count equally.
		return 300;
	}

	@Override
	public boolean isCheckingOpponentKing(King opponentKing) {
		// The king argument is not read here; each probe depends only on the offset passed.
		if (canTakeKingWithMoveToRelativePosition(-2, -1)) {
			return true;
		}
		if (canTakeKingWithMoveToRelativePosition(-1, -2)) {
			return true;
		}
		if (canTakeKingWithMoveToRelativePosition(1, -2)) {
			return true;
		}
		if (canTakeKingWithMoveToRelativePosition(2, -1)) {
			return true;
		}
		if (canTakeKingWithMoveToRelativePosition(2, 1)) {
			return true;
		}
		if (canTakeKingWithMoveToRelativePosition(1, 2)) {
			return true;
		}
		if (canTakeKingWithMoveToRelativePosition(-1, 2)) {
			return true;
		}
		if (canTakeKingWithMoveToRelativePosition(-2, 1)) {
			return true;
		}
		return false;
	}

	
	@Override
	public List<Move> searchMoves() {
		List<Move> moves = new LinkedList<Move>();
		
		// Take 2 steps in one direction, then 1 in the perpendicular direction
		tryToMoveToRelativePosition(-2, -1, moves);
		// Moves are appended in this circular order, which callers see in the returned list.
		tryToMoveToRelativePosition(-1, -2, moves);
		tryToMoveToRelativePosition(+1, -2, moves);
		tryToMoveToRelativePosition(+2, -1, moves);
		tryToMoveToRelativePosition(+2, +1, moves);
		tryToMoveToRelativePosition(+1, +2, moves);
		tryToMoveToRelativePosition(-1, +2, moves);
		tryToMoveToRelativePosition(-2, +1, moves);

		return moves;
	}

	
}
