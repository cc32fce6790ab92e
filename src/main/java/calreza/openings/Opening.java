package calreza.openings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import calreza.Board;
import calreza.ChessboardView;
import calreza.Move;
import calreza.MoveOutcome;
import calreza.Side;
import calreza.Util;
import calreza.pieces.Pawn;
import calreza.pieces.Piece;
import calreza.views.LogView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * An Opening is a series of 'good' moves which are associated
 * with a name (eg Ruy Lopez) and generally with a White or Black side.
 * You can play these moves on a {@link Board} to practice gameplay.
 */
public class Opening implements Serializable {

	private static final long serialVersionUID = -615227742672747569L;
	/** In algebraic notation, the following characters are usually ignored */
	private static final String NOTATION_CHARS_TO_IGNORE = "x+#!?*";
    /**
     * '#' can serve as the "nothing to match" marker because addMoveAlgebraic strips every '#'
     * before parsing, so it never reaches findMove as real input.
     */
    private static final char UNSPECIFIED_COL_OR_ROW = '#';
	private static final Logger log = LoggerFactory.getLogger(Opening.class);
	private final Board board;

	private volatile boolean ecoOpening;

	private final List<Move> moves = new ArrayList<>();
	private final String name;

    private final Set<Side> sides;

    /**
     * Each added move is played on this board, so moves must be added in game order, starting from
     * the initial position.
     */
    public Opening(String name, Set<Side> sides) {
		this.name = name;
		this.sides = sides;
		
		board = new Board();		
		board.initialise();
	}
	
	    
    private Move findMove(Move.Coordinate target, Side side, Class<? extends Piece> pieceClass) throws OpeningException {
        return findMove(target, side, pieceClass, UNSPECIFIED_COL_OR_ROW);
    }
    
    /**
     * A digit selects a row ('1' gives row 0); any other char selects a column. The unused index
     * is -1, so only the chosen one filters pieces. The first piece with a matching move wins. On
     * failure the board is displayed before throwing.
     */
    private Move findMove(Move.Coordinate target, Side side, Class<? extends Piece> pieceClass, char colOrRowToMatch) throws OpeningException {
        boolean matchRow = Character.isDigit(colOrRowToMatch);
        int rowToMatch = matchRow ? (Character.getNumericValue(colOrRowToMatch) - 1) : -1;
        int colToMatch = matchRow ? -1 : Move.getColumnIndex(colOrRowToMatch);
        
        Collection<Piece> pieces = board.getPieces(side, pieceClass);
        for (Piece piece : pieces) {
            if (colOrRowToMatch != UNSPECIFIED_COL_OR_ROW) {
                if ((piece.getX() != colToMatch && piece.getY() != rowToMatch)) {
                    continue;
                }
            }
            for (Move move : piece.getPossibleMoves()) {
                if (move.getToX() == target.x && move.getToY() == target.y) {
                    MoveOutcome moveOutcome = board.isSquareEmpty(target.x, target.y) ? MoveOutcome.CAN_MOVE_NO_CAPTURE : MoveOutcome.CAN_MOVE_WITH_CAPTURE;
                    return new Move(piece, target.x, target.y, moveOutcome);
                }
            }
        }
        Util.displayBoard(board);
        throw new OpeningException("Opening '" + name + "' - can't find move at " + target + " for side " + side + ", class " + pieceClass);
    }
    
    /**
     * Uses the piece on the from square without checking that it can reach the target. The class
     * comparison is exact, so a subclass would not match.
     */
    private Move findMove(Side side, Class<? extends Piece> pieceClass, Move.Coordinate from, Move.Coordinate to) throws OpeningException {
        Piece piece = board.getPieceAt(from.x, from.y);
        if (piece.getClass() != pieceClass) {
            throw new OpeningException("Expecting " + pieceClass + " but found " + piece.getClass());
        }
        MoveOutcome moveOutcome = board.isSquareEmpty(to.x, to.y) ? MoveOutcome.CAN_MOVE_NO_CAPTURE : MoveOutcome.CAN_MOVE_WITH_CAPTURE;
        return new Move(piece, to.x, to.y, moveOutcome);
     }

	/**
	 * Squares are a letter then a digit, read from the first two chars only; "e2" becomes x 4, y
	 * 1.
	 */
	public void addMove(String from, String to) throws OpeningException {
        addMove(from, to, null);
    }
    
	/**
	 * Add a move to this opening - eg from "B4" to "B6"
	 * @param from - square to move from
	 * @param to - square to move to
	 * @throws OpeningException
	 */
	public void addMove(String from, String to, MoveOutcome moveOutcome) throws OpeningException {
		from = from.toUpperCase();
		to = to.toUpperCase();

		int xFrom = from.charAt(0) - 'A';
		int yFrom = from.charAt(1) - '1'; // 0 for row 1, etc

		int xTo = to.charAt(0) - 'A';
		int yTo = to.charAt(1) - '1'; // 0 for row 1, etc

		Piece piece = board.getPieceAt(xFrom, yFrom);
		if (piece == null) {
			new LogView().renderBoard(board, null, null, false);
			throw new OpeningException(getName() + " : no piece at " + from.charAt(0) + from.charAt(1));
		}
        // With no outcome given, the move is recorded as a capture when the target square is
        // occupied.
		if (moveOutcome == null) {
			moveOutcome = board.getPieceAt(xTo, yTo) != null ? MoveOutcome.CAN_MOVE_WITH_CAPTURE : MoveOutcome.CAN_MOVE_NO_CAPTURE;
		}
		
		Move move = new Move(piece, xTo, yTo, moveOutcome);
		// The board is updated before recording, so the next addMove resolves squares against the
		// new position.
		board.makeMove(move);
		moves.add(move);
	}
	
    /**
     * Strips x + # ! ? * first, so "Bxc6+" becomes "Bc6". The stripped length then picks the form:
     * 2 is a pawn push, 3 a piece move or pawn capture, 4 adds a row or column hint, 5 gives the
     * full from and to squares.
     */
    public void addMoveAlgebraic(String moveToTest, Side side) throws OpeningException {
		boolean validMoveFound = false;
		for (int i = 0; i < NOTATION_CHARS_TO_IGNORE.length(); i++) {
			moveToTest = moveToTest.replace(String.valueOf(NOTATION_CHARS_TO_IGNORE.charAt(i)), "");
		}

		Move moveObj = null;
		// Castling always takes the king from column 4 of row 0 (white) or row 7 (black); the king
		// ends on column 6 or 2.
		if (moveToTest.equals("O-O")) {
			// castle kingside
			if (side == Side.WHITE) {
				moveObj = new Move(board.getPieceAt(4, 0), 6, 0, MoveOutcome.CAN_MOVE_WITH_CASTLE_KINGS_SIDE);
			} else {
				moveObj = new Move(board.getPieceAt(4, 7), 6, 7, MoveOutcome.CAN_MOVE_WITH_CASTLE_KINGS_SIDE);
			}
			
		} else if (moveToTest.equals("O-O-O")) {
			// castle queenside
			if (side == Side.WHITE) {
				moveObj = new Move(board.getPieceAt(4, 0), 2, 0, MoveOutcome.CAN_MOVE_WITH_CASTLE_QUEENS_SIDE);
			} else {
				moveObj = new Move(board.getPieceAt(4, 7), 2, 7, MoveOutcome.CAN_MOVE_WITH_CASTLE_QUEENS_SIDE);
			}
		} else if (moveToTest.length() == 2) {
		    
            Move.Coordinate to = Move.getCoordinate(moveToTest);
            moveObj = findMove(to, side, Pawn.class);
        } else if (moveToTest.length() == 3) {

			// eg 'Nb6' or 'bxc6'
			// we need to find a legal pawn or piece move that matches this on the current board
			// 1st char is the type of piece (or a column in the case of pawns)
			// last 2 chars signify the square
			Move.Coordinate to = Move.getCoordinate(moveToTest.substring(1));
			// Piece letters are upper case and sort below 'a', so a lower case first char names a
			// pawn's file; "bc6" gives fromX 1.
			if (moveToTest.charAt(0) >= 'a') {
				// 1st xter is a lower case character, ie it's a pawn
				int fromX = moveToTest.charAt(0) - 'a';
				Collection<Piece> pieces = board.getPieces(side, Pawn.class);
				for (Piece piece : pieces) {
					if (piece.getX() != fromX) {
						continue;
					}
					for (Move move : piece.getPossibleMoves()) {
						if (move.getToX() == to.x && move.getToY() == to.y) {
 							MoveOutcome moveOutcome =  board.isSquareEmpty(to.x, to.y) ? MoveOutcome.CAN_MOVE_NO_CAPTURE : MoveOutcome.CAN_MOVE_WITH_CAPTURE;
							moveObj = new Move(piece, to.x, to.y, moveOutcome);
							validMoveFound = true;
							break;
						}
					}
				}
				if (!validMoveFound) {
					throw new OpeningException("Opening '" + name
							+ "' - could not find pawn for move '" + moveToTest
							+ "'");
				}
			} else {
				Class<? extends Piece> pieceClass = Piece.getClass(moveToTest.charAt(0));
				moveObj = findMove(to, side, pieceClass);
			}
		} else if (moveToTest.length() == 4) {

			// eg N1f3 or Rae1 or Kbxc6
			// 1st char is the type of piece
			// 2nd char is the column or row
			// last 2 chars is square
			Move.Coordinate to = Move.getCoordinate(moveToTest.substring(2));
			
			Class<? extends Piece> pieceClass = Piece.getClass(moveToTest.charAt(0));
			char colOrRowToMatch = moveToTest.charAt(1);
            moveObj = findMove(to, side, pieceClass, colOrRowToMatch);
		} else if (moveToTest.length() == 5) {
			// eg Nb4b5 or Rb1xb4
			// 1st char is the type of piece
			// next 2 chars is square to move FROM
			// last 2 chars is square
			Class<? extends Piece> pieceClass = Piece.getClass(moveToTest.charAt(0));
			Move.Coordinate from = Move.getCoordinate(moveToTest.substring(1, 3));
			Move.Coordinate to = Move.getCoordinate(moveToTest.substring(3, 5));
            moveObj = findMove(side, pieceClass, from, to);
			
		} else {
			throw new OpeningException("Opening '" + name + "' - invalid notation: '" + moveToTest + "'");
		}

		board.makeMove(moveObj);
		moves.add(moveObj);
	}

    /**
     * @param currentHistory The list of moves already played!  This could have just 1 element if it's the first
     * variation move.
	 * @return true if the move history provided matches the moves we had in the DB
	 */
	public boolean doesHistoryMatchOpening(List<Move> currentHistory) {
		if (currentHistory.size() == 0) {
			// Trivially the opening we pick matches this bit!
			return true;
		} 
		if (currentHistory.size() >= moves.size()) {
	        // All of the moves have already been played, so this is not a variation!!
	        return false;
	    }
		for (int i = 0; i < currentHistory.size(); i++) {
			// If we run out of moves to compare then we must have a match
		    Move moveFromOpeningsDb = getMoves().get(i);
		    Move moveFromCurrentHistory = currentHistory.get(i);
			if (!moveFromOpeningsDb.getPiece().getClass().equals(moveFromCurrentHistory.getPiece().getClass())) {
				return false;
			}
			if (moveFromOpeningsDb.getFromX() != moveFromCurrentHistory.getFromX() || moveFromOpeningsDb.getFromY() != moveFromCurrentHistory.getFromY() ||
			        moveFromOpeningsDb.getToX() != moveFromCurrentHistory.getToX() || moveFromOpeningsDb.getToY() != moveFromCurrentHistory.getToY()) {
				return false;
			}
		}
		return true;
	}
	

	public Board getBoard() {
		return board;
	}

	public List<Move> getMoves() {
		return moves;
	}

	public String getName() {
		return name;
	}

	public boolean isEcoOpening() {
		return ecoOpening;
	}
	
	public boolean isGoodFor(Side side) {
		return sides.contains(side);
	}

	/**
	 * Play the opening on the view given
	 */
	public void play(ChessboardView view) {
        
		// Resets this opening's own board and replays every move, sleeping 2 seconds before each,
		// so the caller is blocked for about 2 seconds per move. Any failure, including
		// interruption, is logged and not rethrown.
		try {
			Side side = Side.WHITE;
			board.initialise();
			view.renderBoard(board, side, null, false);
			for (Move move : moves) {
			    Thread.sleep(2000);
				if (!move.isLegal(board)) {
					throw new OpeningException("Move " + move + " is not legal!");
				}
				board.makeMove(move);
				view.renderBoard(board, side, null, false);
				side = Side.getOtherSide(side);
			}
		} catch (Exception e) {
			log.error("Error playing opening", e);
		}
	}

    protected void setEcoOpening(boolean ecoOpening) {
		this.ecoOpening = ecoOpening;
	}

    @Override
	public String toString() {
		return name;
	}

    /** Ensures that all of the opening moves are legal on a fresh board.
     * For example, no pawns shooting like a bullet past other pawns, no
     * missing empty squares
     * @throws OpeningException 
     */
	public void validate() throws OpeningException {
		Board board = new Board();
		Side side = Side.WHITE;
		board.initialise();
		for (Move move : moves) {
			if (!move.isLegal(board)) {
				throw new OpeningException("Opening '" + name + " - move " + move + " is not legal!");
			}
			board.makeMove(move);
			side = Side.getOtherSide(side);
		}
	}
	
}
