package calreza.pieces;

import java.util.LinkedList;
import java.util.List;

import calreza.Board;
import calreza.Move;
import calreza.Side;

public class Bishop extends Piece {

    private int numOfPossibleMoves;
	
	public Bishop(Side side, Board board, int x, int y) {
		super(side, board, x, y);
	}

	@Override
	public char getChar() {
		return 'B';
	}
	
	/**
	 * Reruns searchMoves on every call so the count reflects the current board; the move list it
	 * builds is discarded.
	 */
	public int getNumOfPossibleMoves() {
		searchMoves();
		return numOfPossibleMoves;
	}

	@Override
	public int getValue() {
		return 300;
	}

	@Override
	public boolean isCheckingOpponentKing(King opponentKing) {
		if (!getSquareColor().equals(opponentKing.getSquareColor())) {
			// A bishop only ever reaches squares of its own colour,
			// so it can't attack a king standing on the other colour
			return false;
		}
        if (x == opponentKing.x || y == opponentKing.y) {
            // Bishop can never take king in this circumstance, so don't bother trying
            return false;
        }
		// All four diagonals are tried and any one of them is enough, so their order does not
		// change the result.
		if (canTakeKing(1, 1)) {
            return true;
        } 
		if (canTakeKing(1, -1)) {
            return true;
        } 
		if (canTakeKing(-1, 1)) {
            return true;
        } 
		if (canTakeKing(-1, -1)) {
            return true;
        }
		return false;
	}

	@Override
	public List<Move> searchMoves() {
		List<Move> moves = new LinkedList<Move>();
		numOfPossibleMoves = 0;
		numOfPossibleMoves += tryMoving(1, 1, moves);
		numOfPossibleMoves += tryMoving(1, -1, moves);
		numOfPossibleMoves += tryMoving(-1, 1, moves);
		numOfPossibleMoves += tryMoving(-1, -1, moves);
		return moves;
	}

}
