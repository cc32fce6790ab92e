package calreza.pieces;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

import calreza.Board;
import calreza.Move;
import calreza.MoveOutcome;
import calreza.Side;
import calreza.SquareColour;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for all chess pieces. The constructor keeps x and y in 0..7, but setX and setY do not
 * re-check the range.
 */
public abstract class Piece implements Cloneable, Serializable {

	private static final long serialVersionUID = -4676395078659363299L;
	
	private static final Logger log = LoggerFactory.getLogger(Piece.class);

    /** true iff the piece has already been moved during the game */
    private boolean hasMoved = false;
    
    /** White or black */
    public final Side side;
    
    protected Board board;
    
    protected int x, y;

	/**
	 * Creates a new chess piece object
	 * 
	 * @param side
	 * @param board
	 * @param x
	 * @param y
	 * @throws IllegalArgumentException
	 */
	public Piece(Side side, Board board, int x, int y) throws IllegalArgumentException {
		this.side = side;
		this.board = board;
		
        if (x < 0 || x > 7)
            throw new IllegalArgumentException(x + " is not a valid column!");
        if (y < 0 || y > 7)
            throw new IllegalArgumentException(y + " is not a valid row!");

        this.x = x;
        this.y = y;
	}
    
    /** Returns the class of the piece described by the given char
     * 
     * @param pieceChar Char describing the piece
     * @return Class for the piece, i.e. Rook.class 
     */
    public static Class getClass(char pieceChar) throws IllegalArgumentException {
    	switch (pieceChar) {
    	case 'K':
    		return King.class;
    	case 'Q':
    		return Queen.class;
    	case 'N':
    		return Knight.class;
    	case 'B':
    		return Bishop.class;
    	case 'R':
    		return Rook.class;
    	case 'P':
    		return Pawn.class;
    	default:
    		throw new IllegalArgumentException("Invalid char: '" + pieceChar + "'");
    	}
    }

    /**
     * Answers whether this piece's side is in check on the current board.
     */
    public boolean areWeInCheck()
    {
    	if (side == Side.WHITE)
    		return board.isWhiteInCheck();
    	else
    		return board.isBlackInCheck();
    }

    /**
     * Checks only the bounds and who holds the target square, not how the piece moves. "Own side"
     * means this piece's side.
     */
    public MoveOutcome canMoveTo(int x, int y) {
    	if (x < 0 || x >= 8 || y < 0 || y >= 8)
    		return MoveOutcome.CANNOT_MOVE;
    	
    	Piece piece = board.getPieceAt(x, y);
    	
   		if (piece != null) {
   			if (piece.side != side)
    			return MoveOutcome.CAN_MOVE_WITH_CAPTURE;
    		else
       			return MoveOutcome.CANNOT_MOVE;
    	}		
    	else
    		return MoveOutcome.CAN_MOVE_NO_CAPTURE;
    }

    /**
     * Answers whether this piece threatens to take the opposing king by moving in a line of
     * one square at a time in a direction determined by deltaX and deltaY. This will stop at
     * any sign of a piece in the line, be it friend or foe. The piece only threatens to take
     * the king if the first opposing piece in its line of sight is the king.
     */
    public boolean canTakeKing(int deltaX, int deltaY) {
    	// Works on copies of the coordinates so the piece's own x and y stay put.
    	int x = this.x;
    	int y = this.y;
    	
    	// The loop always ends, because each step moves further out and leaves the 0..7 board
    	// within seven steps.
    	while (true) {
    		x += deltaX;
    		y += deltaY;
    	
    		MoveOutcome moveResult = canMoveTo(x, y);
    	
    		switch (moveResult) {
	    		case CAN_MOVE_NO_CAPTURE:
	    			break;
	    		case CAN_MOVE_WITH_CAPTURE:
	    			// The first opposing piece blocks the line, so only a king there counts.
	    			return (board.getPieceAt(x, y) instanceof King);
	    		case CANNOT_MOVE:
	    		default:
	    			return false;
    		}
    	}    
    }
    
    /**
     * Answers whether this piece threatens to take the opposing king by moving to the relative
     * position determined by deltaX and deltaY.
     */
    public boolean canTakeKingWithMoveToRelativePosition(int deltaX, int deltaY) {
    	// Off-board targets give CANNOT_MOVE, so knight-style offsets need no bounds check by the
    	// caller.
    	int x = this.x + deltaX;
    	int y = this.y + deltaY;
    	
    	MoveOutcome moveResult = canMoveTo(x, y);
    	
	    return ((moveResult == MoveOutcome.CAN_MOVE_WITH_CAPTURE) && (board.getPieceAt(x, y) instanceof King));
    }
    
    @Override
    public Object clone() {
    	try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			log.error("Error cloning piece", e);
			return null;
		}
    }

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Piece other = (Piece) obj;
		if (hasMoved != other.hasMoved)
			return false;
		if (side != other.side)
			return false;
		if (x != other.x)
			return false;
		if (y != other.y)
			return false;
		return true;
	}
    
    /** Get the board the piece is on. */
    public Board getBoard() {
    	return board;
    }

    /** Get the character for the piece */
    public abstract char getChar();

    public boolean getHasMoved() {
        return hasMoved;
    }

    /**
     * Filters the pseudo-legal moves from searchMoves down to those that leave this side out of
     * check.
     */
    public List<Move> getPossibleMoves() {
    	List<Move> moves = searchMoves();
    	    	
		// Remove the moves that make us in check
    	Iterator<Move> it = moves.iterator();
    	
    	while (it.hasNext()) {
    		Move move = it.next();

    		// Search moves need a real move to be done to find out where the pieces would be after
        	Board clonedBoard = board.copy();
        	
        	clonedBoard.makeMove(move);
        	      	
        	if (clonedBoard.isSideInCheck(side)) {
        		// We would be in check here!
        		it.remove();
        	}
    	}
        
        return moves;
    }

    public Side getSide() {
		return side;
	}

    /** Get the square colour the piece is on. */
    public SquareColour getSquareColor() {
        return Board.getSquareColor(x, y);
    }

    /** Gets the value of the piece */
    public abstract int getValue();
    
	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// These are the values Boolean.hashCode gives for true and false.
		result = prime * result + (hasMoved ? 1231 : 1237);
		result = prime * result + ((side == null) ? 0 : side.hashCode());
		result = prime * result + x;
		result = prime * result + y;
		return result;
	}

	/** Invert the position of the piece */
	public void invert() {
		// Mirrors the piece through the board centre, for example (2, 0) becomes (5, 7).
		setX(7 - getX());
		setY(7 - getY());
	}

    /** Answers whether this piece is checking the given king. */
    public abstract boolean isCheckingOpponentKing(King king);

    /**
     * Generates all the legal moves for the piece, but kings moving into check will not be taken into
     * account.
     */
    public abstract List<Move> searchMoves();

    public void setBoard(Board board) {
		this.board = board;
	}

    /** Set the status of the piece, as it has been moved from its initial position or not */
    public void setHasMoved(boolean hasMoved) {
        this.hasMoved = hasMoved;
    }

	public void setX(int x) {
		this.x = x;
	}

	public void setY(int y) {
		this.y = y;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " " + Move.getColName(x) + Move.getRowName(y);
	}

	/**
     * Adds moves to the list of possible moves, stepping in the given direction until an
     * obstacle is met. A capture ends the line.
     * @return The number of moves added.
     */     
    public int tryMoving(int deltaX, int deltaY, List<Move> moves) {
    	int numberOfAddedMoves = 0;    	
    	int column = x;
    	int row = y;
    	
    	while (true) {
    		column += deltaX;
    		row += deltaY;
    		MoveOutcome moveResult = canMoveTo(column, row);
    	
	    	switch (moveResult) {
	    		case CAN_MOVE_NO_CAPTURE:
	    			moves.add(new Move(this, column, row, moveResult));
	    			++numberOfAddedMoves;
	    			break;
	    		case CAN_MOVE_WITH_CAPTURE:
	    			moves.add(new Move(this, column, row, moveResult));
	    			++numberOfAddedMoves;
	    			return numberOfAddedMoves;
	    		case CANNOT_MOVE:
	    		default:
	    			return numberOfAddedMoves;
	    	}
    	}    
    }
    
    /**
     * Adds a move to the list of possible moves. But this only happens if there is no 
     * piece on given coordinates.
     */ 
    public void tryToMoveToEmptySquare(int x, int y, List<Move> moves) {
    	// Quiet moves only; a square holding any piece adds nothing.
    	if (board.isSquareEmpty(x, y)) {
    		moves.add(new Move(this, x, y, MoveOutcome.CAN_MOVE_NO_CAPTURE));    		
    	}
    }
    
    /**
     * Adds the move whether or not it captures, and skips squares that are off the board or hold
     * our own piece.
     */
    public void tryToMoveToRelativePosition(int deltaX, int deltaY, List<Move> moves) {
    	int x = this.x + deltaX;
    	int y = this.y + deltaY;
    	
    	MoveOutcome moveResult = canMoveTo(x, y);
    	
    	if (moveResult != MoveOutcome.CANNOT_MOVE)
    		moves.add(new Move(this, x, y, moveResult));
    }
    
    /**
     * Adds a capture only. An empty square adds nothing, which suits pawn diagonals.
     */
    public void tryToTakePiece(int x, int y, List<Move> moves) {
    	Piece p = board.getPieceAt(x, y);
    	
    	if (p != null && p.side != side)
    		moves.add(new Move(this, x, y, MoveOutcome.CAN_MOVE_WITH_CAPTURE));
    }
}
