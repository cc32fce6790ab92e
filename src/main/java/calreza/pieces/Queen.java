package calreza.pieces;

import java.util.LinkedList;
import java.util.List;

import calreza.Board;
import calreza.Move;
import calreza.Side;

public class Queen extends Piece {

    /** Number of moves found by the last search */
    private int numOfPossibleMoves;

	/**
	 * Creates a new Queen
	 * 
	 * @param side
	 * @param board
	 * @param x
	 * @param y
	 */
	public Queen(Side side, Board board, int x, int y) {
		super(side, board, x, y);
	}

    /** Get the character for the piece */
    @Override
    public char getChar() {
        return 'Q';
    }

    public int getNumOfPossibleMoves() {
        // Runs a fresh search so the count matches the current position; the list itself is
        // dropped. The count is taken before moves that leave the king in check are removed.
        searchMoves();
        return numOfPossibleMoves;
    }

    /** Gets the value of the piece */
    @Override
    public int getValue() {
        return 900;
    }

    /** Answers whether this piece is checking the given king. */
	@Override
	public boolean isCheckingOpponentKing(King king) {
        // Lines that cannot reach the king are skipped before stepping.
        if (y == king.y) {
        	if (canTakeKing(1, 0)) return true;   // Right
        	if (canTakeKing(-1, 0)) return true;  // Left
        }

        if (x == king.x) {
        	if (canTakeKing(0, 1)) return true;   // Up
        	if (canTakeKing(0, -1)) return true;  // Down
        }

        // A diagonal never changes square colour, so a king on the other colour cannot be hit
        // diagonally. This early return must stay after the straight-line checks.
        if (!getSquareColor().equals(king.getSquareColor()))
            return false;

        // Sharing a row or column rules out a diagonal.
        if (x != king.x && y != king.y) {
        	if (canTakeKing(1, 1)) return true;   // Top right
        	if (canTakeKing(1, -1)) return true;  // Bottom right
        	if (canTakeKing(-1, 1)) return true;  // Top left
        	if (canTakeKing(-1, -1)) return true; // Bottom left
        }

        return false;
    }
	
    /**
     * Generates all the legal moves for the queen, but kings moving into check will not be taken into
     * account
     */
    @Override
    public List<Move> searchMoves() {
        LinkedList<Move> list = new LinkedList<Move>();
        // The count is reset on every search, so it always reflects the latest call.
        this.numOfPossibleMoves = 0;
        
        this.numOfPossibleMoves += tryMoving(1, 0, list);
        this.numOfPossibleMoves += tryMoving(-1, 0, list);
        this.numOfPossibleMoves += tryMoving(0, 1, list);
        this.numOfPossibleMoves += tryMoving(0, -1, list);
        
        this.numOfPossibleMoves += tryMoving(1, 1, list);
        this.numOfPossibleMoves += tryMoving(1, -1, list);
        this.numOfPossibleMoves += tryMoving(-1, 1, list);
        this.numOfPossibleMoves += tryMoving(-1, -1, list);

        return list;
    }
}
