package calreza.pieces;

import java.util.LinkedList;
import java.util.List;

import calreza.Board;
import calreza.Move;
import calreza.Side;

public class Rook extends Piece {

    /** Number of moves found by the last search */
    private int numOfPossibleMoves;

	/**
	 * Creates a new Rook
	 * 
	 * @param side
	 * @param board
	 * @param x
	 * @param y
	 */
	public Rook(Side side, Board board, int x, int y) {
		super(side, board, x, y);
	}

    /** Get the character for the piece */
    @Override
    public char getChar() {
        return 'R';
    }

    public int getNumOfPossibleMoves() {
        // Runs a fresh search so the count matches the current position. The count includes moves
        // that would leave the king in check.
        searchMoves();
        return numOfPossibleMoves;
    }

    /** Gets the value of the piece */
    @Override
    public int getValue() {
        return 500;
    }

    /** Answers whether this piece is checking the given king. */
    @Override
    public boolean isCheckingOpponentKing(King king) {
        // The straight lines are stepped only when the king shares that row or column.
        if (y == king.y) {
        	if (canTakeKing(1, 0)) return true;   // Right
        	if (canTakeKing(-1, 0)) return true;  // Left
        }

        if (x == king.x) {
        	if (canTakeKing(0, 1)) return true;   // Up
        	if (canTakeKing(0, -1)) return true;  // Down
        }

        return false;
    }

    /**
     * Generates all the legal moves for the rook, but kings moving into check will not be taken into
     * account
     */
    @Override
    public List<Move> searchMoves() {
        LinkedList<Move> list = new LinkedList<Move>();
        this.numOfPossibleMoves = 0;

        this.numOfPossibleMoves += tryMoving(1, 0, list);
        this.numOfPossibleMoves += tryMoving(-1, 0, list);
        this.numOfPossibleMoves += tryMoving(0, 1, list);
        this.numOfPossibleMoves += tryMoving(0, -1, list);

        return list;
    }
}
