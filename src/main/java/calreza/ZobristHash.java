package calreza;

import java.util.Map;
import java.util.Random;

import calreza.pieces.Bishop;
import calreza.pieces.King;
import calreza.pieces.Knight;
import calreza.pieces.Pawn;
import calreza.pieces.Piece;
import calreza.pieces.Queen;
import calreza.pieces.Rook;

/**
 * Keep a record of board scores already calculated on this turn.
 * This is called a Zobrist hash.
 *
 */
public class ZobristHash {

	/**
	 * The Random is static and shared, so every ZobristHash built in the same run draws the next
	 * numbers from it. A second instance therefore gets a different table, and its keys don't
	 * match the first one's.
	 */
	private static final Random rnd = new Random(1); // Seed with 1 to make this less 'random'

	
	private final Map<Long, Integer> hash = new SoftHashMap<>();
	
	// Turns (whites and blacks)
	private final long[] turns = new long[2];

	// Table which holds pieces.  Same dimensions as board (8 x 8) plus one
	// dimension for the piece (side plus type)
	// This gets us a HASH index between 0 (white pawn) and 13 (black king which hasn't moved)
	private final long[][][] table; 
	
	public ZobristHash() {
		// There are 7 kinds per side (pawn, rook, bishop, knight, queen, moved king, unmoved
		// king), times 2 sides, giving 14. This must match the 0..13 range returned by getValue.
		table = new long[8][8][14];
		initMap();
	}
	/**
	 * White pieces map to 0..6 and black to 7..13, e.g. a black knight is 7 + 3 = 10. Any other
	 * Piece subclass throws.
	 */
	private int getValue(Piece piece) {
		int type;
		if (piece.getSide() == Side.WHITE) {
			type = 0;
		} else {
			type = 7;
		}
		if (piece instanceof Pawn) {
			return type + 0;
		} else if (piece instanceof Rook) {
			return type + 1;
		} else if (piece instanceof Bishop) {
			return type + 2;
		} else if (piece instanceof Knight) {
			return type + 3;
		} else if (piece instanceof Queen) {
			return type + 4;
		} else if (piece instanceof King) {
			// King's hash value is different depending if it has moved or not - 
			// because that affects castling legality
			if (piece.getHasMoved()) {
				return type+5;
			} else {
				return type+6;
			}
		}
		throw new IllegalStateException("Cannot get piece " + piece);
	}
	
	/**
	 * Initialise all the table values to be random numbers
	 */
	private void initMap() {
		for (int turn=0; turn < 2; turn++) {
			turns[turn] = rnd.nextLong();
		}
		for (int x=0; x < 8; x++) {
			for (int y=0; y < 8; y++) {
				for (int h=0; h < 14; h++) {
					table[x][y][h] = rnd.nextLong();
				}
			}
		}
	}
	
	/**
	 * @param key Long representing hash code of board
	 * @return Integer board value, if exists in hash, otherwise NULL
	 */
	public Integer getBoardValue(Long key) {
		return hash.get(key);
	}
	

	/**
	 * XORs one key per occupied square, then the turn key; empty squares add nothing. The same
	 * position with the same turn always gives the same key, whatever move order led there. turn
	 * must be 0 or 1, or the turns lookup throws.
	 */
	public long getHashForBoard(Board board, int turn) {
		long hashValue = 0L;
		for (int x=0; x < 8; x++) {
			for (int y=0; y < 8; y++) {
				Piece piece = board.getPieceAt(x, y);
				if (piece == null) {
					continue;
				}
				int value = getValue(piece);
				hashValue ^= table[x][y][value];
			}
		}
		
		hashValue ^= turns[turn];
		return hashValue;
	}

	/**
	 * Only stored values are dropped; the random table is kept, so keys computed earlier stay
	 * valid.
	 */
	public void reset() {
		hash.clear();
		
	}

	/**
	 * @param key hash code of board
	 * @param value is result of 'alpha-beta' function and represents an evaluation 
	 * (which may be positive, 0 and negative) of the board at this point in play, if
	 * each player plays best possible moves.  This value is stored so we don't have to
	 * calculate it again
	 */
	public void setBoardValue(Long key, Integer value) {
		hash.put(key, value);
		
	}
	
	
	
	
}
