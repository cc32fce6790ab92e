/*
 * Holds a chess position as a list of pieces, each tied to this board, together with the last
 * move, and applies moves to it. Square lookups go through an 8x8 grid that is rebuilt lazily from
 * the list and dropped by invalidateBoard whenever pieces are added, removed or moved. The
 * in-check answers for each side are cached the same way and are cleared only by makeMove. A
 * position comes from initialise (the start position), from initialise(String) (a FEN string), or
 * from setup and copy, which clone another board's pieces onto this one. getInvertedBoard returns
 * a copy in which every piece and the last move are inverted.
 */
package calreza;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import calreza.pieces.Bishop;
import calreza.pieces.King;
import calreza.pieces.Knight;
import calreza.pieces.Pawn;
import calreza.pieces.Piece;
import calreza.pieces.Queen;
import calreza.pieces.Rook;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Represents the state of the board.
 * 
 *
 */
public class Board implements Serializable {


	private static final long serialVersionUID = -2205682374842330181L;
	
	/**
	 * Colour of each square, indexed [x][y]; (0,0) is black and colours alternate, so a square is
	 * black exactly when x + y is even, e.g. (1,0) and (0,1) are white.
	 */
	private static final SquareColour[][] squareColours;

    static {
        squareColours = new SquareColour[8][8];
        SquareColour colour = SquareColour.BLACK;

        for (int y = 0 ; y < 8 ; ++y) {
            for (int x = 0 ; x < 8 ; ++x) {
                squareColours[x][y] = colour;

                if (colour == SquareColour.WHITE)
                    colour = SquareColour.BLACK;
                else
                    colour = SquareColour.WHITE;
            }

            // A rank has an even number of squares, so after its last square the colour is back to
            // its first; flipping once more makes each rank start opposite to the one before.
            if (colour == SquareColour.WHITE)
                colour = SquareColour.BLACK;
            else
                colour = SquareColour.WHITE;
        }
    }

	
    private transient Logger log = LoggerFactory.getLogger(Board.class);
    
    private final List<Piece> pieces = new LinkedList<Piece>();
    
    private Move lastMove;

    /**
     * Grid of pieces by [x][y], null until getPieceAt builds it; any change to the pieces list
     * must be followed by invalidateBoard or lookups see the old squares.
     */
    private Piece[][] squares;
    
    /**
     * UNKNOWN until isWhiteInCheck or isBlackInCheck computes it, and set back to UNKNOWN after
     * each makeMove.
     */
    private Possibility isWhiteInCheck = Possibility.UNKNOWN; 
    
    private Possibility isBlackInCheck = Possibility.UNKNOWN; 
    
    /**
     * True when any opposing piece reports that it checks this side's king, which is the first
     * King of that side in list order.
     */
    private boolean calculateIsSideInCheck(final Side side) {
    	List<Piece> otherSidePieces = getPieces(Side.getOtherSide(side));
    	King friendlyKing = (King) findPiece(side, King.class);
    	
    	for (Piece p : otherSidePieces)
    		if (p.isCheckingOpponentKing(friendlyKing))
    			return true;
    	
    	return false;
    }


	public static SquareColour getSquareColor(int x, int y) {
        return squareColours[x][y];
	}

    /**
     * Changes this board in place, which is why getInvertedBoard calls it on a copy; the grid is
     * dropped because every piece's coordinates may have changed.
     */
    private void invert() {
        for(Piece piece : pieces)
            piece.invert();
        
        invalidateBoard();
        if (lastMove != null)
            lastMove = lastMove.invert();
    }
    
    private void resetIsInCheck() {
    	isWhiteInCheck = Possibility.UNKNOWN; 
        
        isBlackInCheck = Possibility.UNKNOWN; 
    }
    
	public void addPiece(final Piece p) {
		pieces.add(p);
		
		invalidateBoard();
	}

	/**
	 * Copies this board object.
	 * 
	 * @return	Copy will be equal to this board object in every respect 
	 * except that the same object is not referenced
	 */
	public Board copy() {
		// setup clones every piece and points each clone at the new board, so moves on the copy
		// leave this board's pieces alone; the last move reference and cached check states are
		// carried over as they are.
		Board board = new Board();
		
		board.setup(pieces);
		
		board.lastMove = getLastMove();
		
		board.isBlackInCheck = isBlackInCheck;
		
		board.isWhiteInCheck = isWhiteInCheck;
		
		board.log = log;
		
		return board;
	}
	
	/**
     * Find the first piece of a side with the given type.
     *
     * @param side side the piece belongs to
     * @param type piece which is of this type is found
     * @return piece found, otherwise null
     */
    public Piece findPiece(final Side side, final Class type) {
        // Compares the exact class, so a subclass of type does not match; the first match in list
        // order wins.
        for (Piece piece : pieces) {
            if (piece.getClass().equals(type) && piece.side == side)
                return piece;
        }

        return null;
    }

    
  
	public Board getInvertedBoard() {
        Board result = copy();
        
        result.invert();

        return result;
    }
    
    public Move getLastMove() {
		return lastMove;
	}
    
    public Logger getLog() {
		return log;
	}
    
    public Piece getPieceAt(int x, int y) {
        // Off-board coordinates give null without building the grid, so callers can probe past the
        // edges.
        if (x < 0 || x > 7 || y < 0 || y > 7)
            return null;

        if (squares == null) {
            squares = new Piece[8][8];

            // If two pieces share a square, the one later in the list is the one stored.
            for (Piece p : pieces) {
           		squares[p.getX()][p.getY()] = p;
            }
        }

        return squares[x][y];
    }

    /**
    * Gets the pieces attribute of the Chessboard object
    *
    * @return The pieces value
    */
    public List<Piece> getPieces() {
        // Returns the live list, so adding or removing through it does not call invalidateBoard.
        return pieces;
    }
    
    public List<Piece> getPieces(Side side) {
    	// A new list on each call; changing it does not change the board.
    	List<Piece> result = new ArrayList<Piece>();
    	
    	for (Piece p : pieces) {
    		if (p.side == side)
    			result.add(p);
    	}
    	
    	return result;
    }
    
    
    public List<Piece> getPieces(Side side, Class cls) {
    	List<Piece> result = new ArrayList<Piece>();
    	
    	for (Piece p : pieces) {
    		if (p.side == side && p.getClass().equals(cls))
    			result.add(p);
    	}
    	
    	return result;
    }

    public List<Move> getPossibleMoves(final Side side) {
        List<Move> result = new LinkedList<Move>();
        
        for (Piece p : pieces) {

        	// Concatenates the move lists of the side's pieces in list order.
        	if (p.side == side) 
        		result.addAll(p.getPossibleMoves());
        }
        
        return result;
    }
    
    public void initialise () {
    	
     	// White fills y=0 with pieces and y=1 with pawns, Black y=7 and y=6; both queens stand on
     	// x=3 and both kings on x=4.
     	pieces.clear();
        lastMove = null;

        // Setup the black pieces...
        for (int i = 0; i < 8; i++)
            pieces.add(new Pawn(Side.BLACK, this, i, 6));

        pieces.add(new Rook(Side.BLACK, this, 0, 7));
        pieces.add(new Knight(Side.BLACK, this, 1, 7));
        pieces.add(new Bishop(Side.BLACK, this, 2, 7));

        final int queenX = 3;
        final int kingX = 4;

        pieces.add(new Queen(Side.BLACK, this, queenX, 7));
        pieces.add(new King(Side.BLACK, this, kingX, 7));

        pieces.add(new Bishop(Side.BLACK, this, 5, 7));
        pieces.add(new Knight(Side.BLACK, this, 6, 7));
        pieces.add(new Rook(Side.BLACK, this, 7, 7));

        // Now setup the white pieces
        for (int i = 0; i < 8; i++)
            pieces.add(new Pawn(Side.WHITE, this, i, 1));

        pieces.add(new Rook(Side.WHITE, this, 0, 0));
        pieces.add(new Knight(Side.WHITE, this, 1, 0));
        pieces.add(new Bishop(Side.WHITE, this, 2, 0));

        pieces.add(new Queen(Side.WHITE, this, queenX, 0));
        pieces.add(new King(Side.WHITE, this, kingX, 0));

        pieces.add(new Bishop(Side.WHITE, this, 5, 0));
        pieces.add(new Knight(Side.WHITE, this, 6, 0));
        pieces.add(new Rook(Side.WHITE, this, 7, 0));

        invalidateBoard();
    }
    
    /**
     * Digit runs are first spread to one 1 per empty square, giving a fixed layout: chars 0–70 hold
     * eight ranks of eight single chars, from y=7 down, separated by '/'. Chars 74–77 hold the
     * castling rights. Any unrecognised char is an empty square that still advances x.
     */
    public void initialise (String fen) {
        // Expands digit runs only in the placement field, the text before the first space: run '3'
        // takes "11111111".substring(5), giving "111". A '1' is left as it is because it already
        // stands for one square.
        for (char run = '8'; run > '1'; run--)
            fen = fen.substring(0, fen.indexOf(' ')).replace(String.valueOf(run), "11111111".substring(8 - (run - '0'))) + fen.substring(fen.indexOf(' '));
        final String upperFen = fen.toUpperCase();
    	pieces.clear();
        lastMove = null;

        Side side;
        
        int x = 0;
        int y = 7;
        
        Piece piece = null;
        
        // Always four chars, even when the castling field is shorter: for "w KQ - 0 1" it is "KQ
        // -". A string shorter than 78 chars after expansion throws
        // StringIndexOutOfBoundsException.
        final String castlingStr = fen.substring(74, 78);
        
     	// Only both rights together count: for White, "KQ" gives true, while "K" alone or "Qk"
     	// gives false, and the white king is then marked as moved.
     	final boolean whiteCanCastle = castlingStr.contains("KQ");
    	final boolean blackCanCastle = castlingStr.contains("kq");

        for (int i = 0; i < 71; i++) {

           	if (fen.charAt(i) != '/') {
        		
        		// Uppercase letters sort before 'a', so they give White and lowercase letters give
        		// Black.
        		side = fen.charAt(i) < 'a' ? Side.WHITE : Side.BLACK;
        		
        		switch (upperFen.charAt(i)) {
	        		case 'R' : piece = new Rook(side, this, x, y); break;
	        		case 'N' : piece = new Knight(side, this, x, y); break;
	        		case 'B' : piece = new Bishop(side, this, x, y); break;
	        		case 'Q' : piece = new Queen(side, this, x, y); break;
	        		case 'K' : 
	        					piece = new King(side, this, x, y);
	        					piece.setHasMoved(side == Side.WHITE ? !whiteCanCastle : !blackCanCastle);
	        		break;
	        		
	        		case 'P' :
	        			piece = new Pawn(side, this, x, y); break;
	        		
	        		// Any other char, including the '1' padding, creates no piece but still takes
	        		// a square.
	        		default:
	        			piece = null;
	        	}
        		
        		if (piece != null)
            		pieces.add(piece);
           		
           		x++;
           		
           		if (x == 8) {
           			x = 0;
           			y--;
           		}
        	}
           	
        	
        }
        
        
        // The side-to-move, en passant and move-count fields are not read, and lastMove stays
        // null.
        invalidateBoard();
    }
    
    public void invalidateBoard() {
    	squares = null;
    }
    
    public boolean isBlackInCheck() {
    	if (isBlackInCheck == Possibility.UNKNOWN) {
    		isBlackInCheck = calculateIsSideInCheck(Side.BLACK) ? Possibility.YES : Possibility.NO;
    	}
    	
    	return isBlackInCheck == Possibility.YES;
    }
    
    public boolean isSideInCheck(final Side side) {
    	return Side.WHITE == side ? isWhiteInCheck() : isBlackInCheck();
    }
    
    public boolean isSquareEmpty(final int x, final int y) {
    	return getPieceAt(x, y) == null; 
    }
    
    public boolean isWhiteInCheck() {
    	if (isWhiteInCheck == Possibility.UNKNOWN) {
    		isWhiteInCheck = calculateIsSideInCheck(Side.WHITE) ? Possibility.YES : Possibility.NO;  
    	}
    	
    	return isWhiteInCheck == Possibility.YES;
    }
    
    public void makeMove(final Move move) {
    	
    	// Looked up before any removal, so the grid still matches the position before the move.
    	final Piece piece = getPieceAt(move.getFromX(), move.getFromY());
    	
        if (move.getMoveOutcome() == MoveOutcome.CAN_MOVE_WITH_CAPTURE) {
        	Piece toBeTaken = getPieceAt(move.getToX(), move.getToY());
        	pieces.remove(toBeTaken);
        	
        } else if (move.getMoveOutcome() == MoveOutcome.CAN_MOVE_WITH_CAPTURE_EN_PASSANT) {
        	
        	// En passant takes the piece that made the previous move, found at its current square,
        	// so lastMove must be set.
        	final Piece otherPiece = getLastMove().getPiece();
        	pieces.remove(getPieceAt(otherPiece.getX(), otherPiece.getY()));
        }
        
    	piece.setX(move.getToX());
    	piece.setY(move.getToY());
    	piece.setHasMoved(true);
    	
        // A pawn reaching the far rank, y=0 for Black or y=7 for White, is replaced by a Queen on
        // the same square.
        if (piece instanceof Pawn && (piece.side == Side.BLACK && piece.getY() == 0 || piece.side == Side.WHITE && piece.getY() == 7)) {
        	addPiece(new Queen(piece.side, this, piece.getX(), piece.getY()));
            removePiece(piece);
            move.setPromotion(true);
        }
        
        if (move.getMoveOutcome() == MoveOutcome.CAN_MOVE_WITH_CASTLE_KINGS_SIDE
                || move.getMoveOutcome() == MoveOutcome.CAN_MOVE_WITH_CASTLE_QUEENS_SIDE) {
            
                // The moving piece must be a King here, or the cast throws ClassCastException.
                King king = (King) piece;
                
                king.setHasCastled(true);
                
                int rookXFrom;
                int rookXTo;

                // King's side moves the rook from x=7 to x=5 and queen's side from x=0 to x=3, on
                // the king's rank; only the rook's x changes.
                if (move.getMoveOutcome() == MoveOutcome.CAN_MOVE_WITH_CASTLE_KINGS_SIDE) {
                    rookXFrom = 7;
                    rookXTo = 5;
                } else {
                    rookXFrom = 0;
                    rookXTo = 3;
                }

                Rook rook = (Rook) getPieceAt(rookXFrom, piece.getY());

                rook.setX(rookXTo);         
            }
        
        
        // lastMove is replaced only now, after the en passant branch has read the previous one.
        invalidateBoard();
        
        lastMove = move;
        
        resetIsInCheck();
    }


    public void removePiece(Piece p) {
        pieces.remove(p);

        invalidateBoard();
    }

    public void setLog(Logger log) {
		this.log = log;
	}

    public void setup(List<Piece> aList) {
        // lastMove and the check caches keep their old values; copy sets them afterwards.
        pieces.clear();

        // Setup board
        for (Piece p : aList) {
            Piece clone = (Piece) p.clone();

            clone.setBoard(this);
            
            pieces.add(clone);
        }
    }

    
}
