package calreza;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import calreza.pieces.Piece;

/**
 * Represents a possible move on a particular board.  It keeps a reference to the piece
 * being moved.
 */
public class Move implements Serializable
{
	/**
	 * Changing this value makes previously serialized Move objects unreadable.
	 */
	private static final long serialVersionUID = 7782039113242764627L;
	private String details;
	private boolean isPromotion = false;
	private final Piece piece;
	private int fromX;
	private int fromY;
	private int toX;
	private int toY;
	private final MoveOutcome moveOutcome;
	
	/**
	 * Constructor
	 * @param piece
	 * 			Piece being moved
	 * @param toX
     * @param toY
	 * @param moveOutcome
	 */
	public Move(final Piece piece, final int toX, final int toY, final MoveOutcome moveOutcome)
	{
		this.piece = piece;
		// The from square is copied from the piece now; moving the piece later does not change it.
		this.fromX = piece.getX();
		this.fromY = piece.getY();
		this.toX = toX;
		this.toY = toY;
		this.moveOutcome = moveOutcome;
	}
	
	public static String getColName(int i)
	{
		   // 0 gives 'A' through 7 giving 'H'; there is no bounds check.
		   final char letter = (char) (i + 'A');
		   return "" + letter;
		
	}
	
	/**
	 * Returns numerical array index for an English language column name.
	 * 
	 * @param c = letter of column name
	 * @return Value from 0 (column 'A') to 7 (column 'H'), inclusive
	 */
	public static int getColumnIndex(char c)  {
		// Anything above 'H' is taken as lowercase and shifted down by 32, so 'e' becomes 'E',
		// index 4. Other input is not checked.
		if (c > 'H') {
			c -= 'a' - 'A';
		}
		return c - 'A';
	}
	
	/**
	 * Returns x and y components of an English language description of a chess position.
	 * 
	 * @param chessPosition = description of position
	 * @return x and y components of the array.
	 */
	public static Coordinate getCoordinate(final String chessPosition)
	{
		// Needs exactly two characters: "e4" gives (4,3). A non-digit rank throws
		// NumberFormatException.
		if (chessPosition.length() != 2) {
			throw new IllegalArgumentException("Invalid position '" + chessPosition + "'");
		}
		final int x = Move.getColumnIndex(chessPosition.toUpperCase().charAt(0));
		final int y = Move.getRowIndex(chessPosition.charAt(1));
		return new Coordinate(x, y);
	}
	
	/**
	 * Returns numerical array index for an English language row name.
	 * 
	 * @param c = digit of row name
	 * @return Value from 0 (row '1') to 7 (row '8'), inclusive
	 */
	public static int getRowIndex(final char c) {
		return Integer.parseInt("" + c) - 1;
	}
	
	public static String getRowName(int i)
	{
		return "" + (char) (i + '1');
	}
	
	/**
	 * Converts a saved board String into a Move
	 * @param saveString
	 * @param sideToMove
	 * @param board
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws IllegalArgumentException
	 * @throws InvocationTargetException
	 * @throws NoSuchMethodException
	 * @throws SecurityException
	 */
	@SuppressWarnings("unchecked")
	public static Move reconstructFromHistory(final String saveString, final Side sideToMove, final Board board)
		throws InstantiationException, IllegalAccessException,
		IllegalArgumentException, InvocationTargetException,
		NoSuchMethodException, SecurityException
	{
		// Expects at least five characters: a piece letter, then single digits fromX, fromY, toX,
		// toY. "4143" after the letter means (4,1) to (4,3). The move is the one that the piece on
		// the board makes to that square, so it keeps its capture, en passant or castling.
		final int fromX = Integer.parseInt("" + saveString.charAt(1));
		final int fromY =  Integer.parseInt("" + saveString.charAt(2));
		final Piece piece = board.getPieceAt(fromX, fromY);
		
		final int toX = Integer.parseInt("" + saveString.charAt(3));
		
		final int toY =  Integer.parseInt("" + saveString.charAt(4));
		
		if (piece != null && piece.side == sideToMove && piece.getClass() == Piece.getClass(saveString.charAt(0))) {
			for (final Move move : piece.searchMoves()) {
				if (move.getToX() == toX && move.getToY() == toY) {
					return move;
				}
			}
		}
		throw new IllegalArgumentException("Can't replay move '" + saveString + "' for " + sideToMove);
	}
	
	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		Move other = (Move) obj;
		// Every field compared here is also hashed below, so keep the two in step. Changing
		// details or isPromotion while a Move is a map key makes it unfindable.
		if (details == null) {
			if (other.details != null) {
				return false;
			}
		} else if (!details.equals(other.details)) {
			return false;
		}
		if (fromX != other.fromX) {
			return false;
		}
		if (fromY != other.fromY) {
			return false;
		}
		if (isPromotion != other.isPromotion) {
			return false;
		}
		if (moveOutcome != other.moveOutcome) {
			return false;
		}
		if (piece == null) {
			if (other.piece != null) {
				return false;
			}
		} else if (!piece.equals(other.piece)) {
			return false;
		}
		if (toX != other.toX) {
			return false;
		}
		if (toY != other.toY) {
			return false;
		}
		return true;
	}
	
	/**
	 * Returns numerically how good a move is based on the pieces involved.
	 */
	public int getCaptureValue() {
		// Only a plain capture is valued; en passant gives 0. The target square must still be
		// occupied. A mover worth 100 taking a piece worth 500 gives 400.
		if (moveOutcome == MoveOutcome.CAN_MOVE_WITH_CAPTURE) {
			final Piece pieceAtTarget = piece.getBoard().getPieceAt(toX, toY);
			return pieceAtTarget.getValue() - piece.getValue();
		}
		return 0;
	}
	
	public String getDetails() {
		return details;
	}
	
	public int getFromX() {
		return fromX;
	}
	
	public int getFromY() {
		return fromY;
	}
	
	/**
	 * Builds a standard chess move representation.  But we include a small "x" if we are capturing.
	 */
	public String getMoveDescription() {
		final StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(piece.getChar()).append(" ").append(isCapture() ? "(x)" : "")
			.append(getColName(fromX)).append(getRowName(fromY)).append("-")
			.append(getColName(toX)).append(getRowName(toY));
		return stringBuilder.toString();
	}
	
	public MoveOutcome getMoveOutcome() {
		return moveOutcome;
	}
	
	public Piece getPiece() {
		return piece;
	}
	
	public int getToX() {
		return toX;
	}
	
	public int getToY() {
		return toY;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((details == null) ? 0 : details.hashCode());
		result = prime * result + fromX;
		result = prime * result + fromY;
		result = prime * result + (isPromotion ? 1231 : 1237);
		result = prime * result
				+ ((moveOutcome == null) ? 0 : moveOutcome.hashCode());
		result = prime * result + ((piece != null) ? piece.hashCode() : 0);
		result = prime * result + toX;
		result = prime * result + toY;
		return result;
	}
	
	/**
	 * Inverts an existing move.
	 */
	public Move invert() {
		// The piece is cloned so the original keeps its square. Coordinates mirror through the
		// centre, so (0,1) becomes (7,6).
		final Move invertedMove = new Move((Piece) piece.clone(), getToX(), getToY(), moveOutcome);
		invertedMove.fromX = 7 - fromX;
		invertedMove.fromY = 7 - fromY;
		invertedMove.toX = 7 - toX;
		invertedMove.toY = 7 - toY;
		
		// Fix up piece
		invertedMove.piece.setX(invertedMove.fromX);
		invertedMove.piece.setY(invertedMove.fromY);
		
		return invertedMove;
	}
	
	public boolean isCapture() {
		return moveOutcome == MoveOutcome.CAN_MOVE_WITH_CAPTURE ||
			moveOutcome == MoveOutcome.CAN_MOVE_WITH_CAPTURE_EN_PASSANT;
	}
	
	public boolean isLegal(final Board board) {
		// A piece must stand on the from square.
		final List<Move> movesForPiece = board.getPieceAt(getFromX(), getFromY()).searchMoves();
		for ( final Move move : movesForPiece) {
			if (move.getToX() == getToX() && move.getToY() == getToY()
					&& move.getFromX() == getFromX() && move.getFromY() == getFromY()) {
				return true;
			}
		}
		return false;
	}
	
	public boolean isPromotion() {
		return isPromotion;
	}
	
	public void setDetails(final String details) {
		this.details = details;
	}
	
	public void setPromotion(final boolean isPromotion) {
		this.isPromotion = isPromotion;
	}
	
	/**
	 * Obtains the algebraic notation for this move, eg "a2b3"
	 */
	public String toAlgebraicNotation() {
		return (getColName(fromX)
				+ getRowName(fromY) + getColName(toX)
				+ getRowName(toY)).toLowerCase();
	}
	
	@Override
	public String toString() {
		return piece.getClass().getSimpleName() + " " + getColName(fromX)
				+ getRowName(fromY) + "-" + getColName(toX)
				+ getRowName(toY);
	}
	
	public String toStringFullDetails() {
		return toString() + ", moveOutcome=" + moveOutcome + ", isPromotion=" + isPromotion
				+ ", captureValue=" + getCaptureValue();
	}
	
	public static class Coordinate {
		/**
		 * x is the column and y the row, both from 0.
		 */
		public final int x;
		public final int y;
		
		public Coordinate(int x, int y) {
			this.x = x;
			this.y = y;
		}
		
		@Override
		public String toString() {
			return x + "," + y;
		}
	}
}
