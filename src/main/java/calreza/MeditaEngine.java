package calreza;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import calreza.pieces.Bishop;
import calreza.pieces.King;
import calreza.pieces.Knight;
import calreza.pieces.Pawn;
import calreza.pieces.Piece;
import calreza.pieces.Rook;
import calreza.views.LogView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 <p>This class encapsulates the Medita's chess-playing logic, which calculates the best move to make.
 */
public class MeditaEngine implements Engine {
	private Move bestMove;
	/**
	 * Strength is the search depth in plies; setStrength stores it directly as maxDepth.
	 */
	private static final int MAX_STRENGTH;
	private static final int DEFAULT_STRENGTH;
	private Logger log = LoggerFactory.getLogger(MeditaEngine.class);
	
	private boolean doQuiesce;

	private final LogView logView;
	
	/**
	 * The maximum depth of moves to look ahead in the game tree
	 */
	private int maxDepth;
	/**
	 * Mate scores are this value less the depth, so they stay inside the infinity bounds below.
	 */
	private static final int CHECKMATE_SCORE = 99000000;
	
	private final Map<Move, Integer> possibleMovesWithScore = new HashMap<Move, Integer>();
	private final MoveComparator moveComparator = new MoveComparator();
	
	private final ZobristHash zobristHash = new ZobristHash();
	
	/**
	 * The two bounds are exact negatives: -(MIN_VALUE + 8) equals MAX_VALUE - 7. Negating alpha
	 * and beta for the child call therefore never overflows, which negating Integer.MIN_VALUE
	 * would.
	 */
	public static final int NEGATIVE_INFINITY = Integer.MIN_VALUE + 8;
	public static final int POSITIVE_INFINITY = Integer.MAX_VALUE - 7;

	public final static String NAME = "Medita";

	public final static int MIN_STRENGTH = 1;
	
	/*
	 * Android devices get a lower maximum and default strength.
	 * Android is detected through this System property.
	 */
    static {
        if ("The Android Project".equals(System.getProperty("java.specification.vendor"))) {
        	MAX_STRENGTH = 10;
        	DEFAULT_STRENGTH = 2;
        }
        else {
        	MAX_STRENGTH = 20;
        	DEFAULT_STRENGTH = 4;
        }        

    }

	public MeditaEngine(final boolean doQuiesce, final LogView logView) {
		this.doQuiesce = doQuiesce;
		this.logView = logView;
		// The strength is used as the search depth in plies.
		maxDepth = getDefaultStrength();
	}
    
	/**
	 * Returns a bonus for the number of moves available to the bishops.
	 */
	private int bonusForCoveredSquares(final Side side,
			final Board board, final List<Piece> bishops) {
		// One point per bishop move. The list must hold only Bishop instances, or the cast fails
		// and getScore falls back to 0 for this side.
		int bonus = 0;

		for (final Piece bishop : bishops) {
			// Moves are searched before the count is read.
			bishop.searchMoves();
			bonus += ((Bishop) bishop).getNumOfPossibleMoves();
		}
		return bonus;
	}

	/**
	 * Returns a bonus for the number of pawns that are protected
	 */
	private int bonusForProtectedPawns(final Side side,
			final Board board, final List<Piece> pawns) {
		// A pawn earns 10 when a friendly pawn stands one file to either side and one rank behind
		// it (lower y for white, higher y for black). Each pawn earns at most once, so white pawns
		// on (3,3) and (4,2) give 10.
		int numOfBonuses = 0;
		
		for (Piece pawn : pawns) {
			boolean protectingPawnExists = false;
			for (Piece otherPawn : pawns) {
				if (pawn == otherPawn)
					continue;
				int yPosBehindPawn = pawn.getY() + ((side == Side.WHITE) ? -1 : 1);
				if ( (pawn.getX() == otherPawn.getX() - 1 || pawn.getX() == otherPawn.getX() + 1 )
						&& otherPawn.getY() == yPosBehindPawn) {
					protectingPawnExists = true;
					break;
				}
			}
			if (protectingPawnExists) {
				numOfBonuses += 10;
			}
		}
		return numOfBonuses;
	}

	/**
	 * We give a small bonus for occupying one of the centre squares
	 */
	private int checkBonusForOccupingCentre(final Side side, final int x, final int y,
			final Board board) {
		// Any own piece except the king earns 30 on the given square.
		final Piece piece = board.getPieceAt(x, y);
		if (piece != null && piece.side == side && !(piece instanceof King)) {
			return 30;
		}
		else {
			return 0;
		}
	}

	/**
	 * Returns a bonus when both rooks are on the same file.
	 */
	private int getBonusForDoubledRooks(
			final Side side, final Board board, final List<Piece> rooks) {
		// Only exactly two rooks can earn this; equal x means the same file.
		if (rooks.size() == 2) {
			if (rooks.get(0).getX() == rooks.get(1).getX()) {
				return 30;
			}
		}
		return 0;
	}

	public static int getDefaultStrength() {
		return DEFAULT_STRENGTH;
	}

	/**
	 * The material score for the pieces that still remain on the board 
	 */
	private int getMaterialScore(final Side side, final Board board) {
		int sum = 0;
		final List<Piece> pieces = board.getPieces();
		for (final Piece piece : pieces) {
			if (piece.side == side)
				sum += piece.getValue();
		}
		return sum;
	}
	
	public static int getMaximumStrength() {
		return MAX_STRENGTH;
	}

	/**
	 * Each rank the king has moved up from its home rank costs 1. On the home rank, an empty or
	 * enemy-held square in front costs 20 and x 2 or 6 earns 20. A white king on (6,0) behind its
	 * own pawn scores 20.
	 */
	private int getScoreForKingPosition(final Side side,
			final Board board, final King king) {
		// King position is not scored in the endgame
		if (isEndgame(board)) {
			return 0;
		}
		int numOfRanksAdvanced = 0;
		if (king.side == Side.WHITE)
			numOfRanksAdvanced = king.getY();
		else
			numOfRanksAdvanced = 7 - king.getY();
		int score = -numOfRanksAdvanced;
		
		final int firstRankYPosition = (king.side == Side.WHITE ? 0 : 7);
		if (king.getY() == firstRankYPosition) {
			final int yPosOfFrontLine = king.side == Side.WHITE ? 1 : -1;
			final Piece pieceInFrontOfKing = board.getPieceAt(king.getX(), king.getY() + yPosOfFrontLine);
			if (pieceInFrontOfKing == null
					|| pieceInFrontOfKing.side != side)
			{
				score -= 20;
			}
			if (king.getX() == 2 || king.getX() == 6)
				score += 20;
		}
		return score;
	}

	/**
	 * The centre 4x4 squares earn 50. Each edge file or edge rank costs 50, so a corner knight
	 * scores -100.
	 */
	private int getScoreForKnightPosition(final Side side,
			final Board board, final List<Piece> knights) {
		int score = 0;
		for (final Piece knight : knights) {
			if (knight.getX() >= 2 && knight.getX() <= 5
					&& knight.getY() >= 2 && knight.getY() <= 5)
			{
				score += 50;
			}
			if (knight.getX() == 0 || knight.getX() == 7)
			{
				score -= 50;
			}
			if (knight.getY() == 0 || knight.getY() == 7)
			{
				score -= 50;
			}

		}
		return score;
	}

	
	/**
	 * Calculates and returns the score of a leaf when no moves are available for a side.
	 * 
	 * @param board
	 * @param sideToMove
	 * @param depth
	 * @param scoreForWhiteOrBlack
	 */
	private int getScoreWhenNoMoves(final Board board, final Side sideToMove,
			final int depth, int scoreForWhiteOrBlack) {
		// Reached only when sideToMove has no moves: in check means checkmate, otherwise stalemate
		// scores 0.
		if (board.isSideInCheck(sideToMove)) {
			// Always negative for the side to move, and smaller in size the deeper the mate. White
			// mated at depth 3 gives 3 - 99000000 = -98999997, so the winner prefers a quicker
			// mate and the loser a later one.
			int scoreForCheckMate = (sideToMove == Side.WHITE?  depth - CHECKMATE_SCORE : CHECKMATE_SCORE - depth);
			log.debug("Found path where " + sideToMove + " is checkmated after " + depth + " moves");
			return  scoreForWhiteOrBlack * scoreForCheckMate;
		}
		else {
			// STALEMATE
			log.debug("Stalemate...no possible moves for " + sideToMove + " after " + depth + " moves");
			return 0;
		}
	}

	private boolean isEndgame(final Board board) {
		// Counts the pieces of both sides together.
		return board.getPieces().size() <= 8;
	}

	/** Prints a list of the available root moves and their evaluation scores */
	private void logRootMoves() {
		for (final Map.Entry<Move, Integer> currentMove : possibleMovesWithScore
				.entrySet())
		{
			log.debug("Move " + currentMove.getKey() + ", score is "
					+ currentMove.getValue());
		}
	}

	private int penaltyForDoubledPawns(
			final Side side, final Board board, final List<Piece> pawns) {
		int numOfPenalties = 0;
		// Each adjacent pair on one file is seen from both pawns, so it costs 20; three stacked
		// pawns cost 40.
		for (final Piece pawn : pawns) {
			for (final Piece otherPawn :pawns) {
				if (pawn == otherPawn) {
					continue;
				}
				if (pawn.getX() == otherPawn.getX() && (pawn.getY() == otherPawn.getY() - 1 ||
						pawn.getY() == otherPawn.getY() + 1)) {
					numOfPenalties += 10;
				}
			}
		}
		return numOfPenalties;
	}
	
	/**
	 * Returns a penalty if the king has moved without castling, or if none of the rooks
	 * is left unmoved, unless we're in the end-game.
	 * @param side
	 * @param board
	 * @param rooks
	 * @param king
	 */
	private int penaltyForNotAbleToCastle(final Side side, final Board board,
			final List<Piece> rooks, final King king) {
		// An unmoved king with no unmoved rook, including no rooks at all, also pays 10.
		if (isEndgame(board))
			return 0;
		if (king.getHasMoved() && !king.getHasCastled()) {
			return 10;
		}
		boolean oneOfTheRooksHasNotBeenMoved = false;
		for (final Piece rook : rooks) {
			if (!rook.getHasMoved()) {
				oneOfTheRooksHasNotBeenMoved = true;
				break;
			}
		}
		if (oneOfTheRooksHasNotBeenMoved) {
			return 0;
		}
		return 10;
	}

	/**
	 * Continues the search past the depth limit, looking only at captures and promotions.
	 * 
	 * @param board
	 * @param depth
	 * @param sideToMove
	 * @param alpha
	 * @param beta
	 * @param updateStats
	 */
	private int quiesce(final Board board, final int depth,
			final Side sideToMove, final int alpha, final int beta, final boolean updateStats) {

		// There is no depth limit here. Recursion ends only when no capture or promotion remains
		// or a cutoff occurs; depth only feeds the mate score.
		final int scoreForWhiteOrBlack = (sideToMove == Side.WHITE ? 1 : -1);
		final List<Move> listOfPossibleMoves = board
				.getPossibleMoves(sideToMove);
		// Checked before filtering, so mate and stalemate are judged from all moves, not just
		// captures.
		if (listOfPossibleMoves.isEmpty())
			return getScoreWhenNoMoves(board, sideToMove, depth,
					scoreForWhiteOrBlack);

		// The side to move may decline every capture, so the static evaluation serves as a lower
		// bound.
		int bestScore = scoreForWhiteOrBlack
				* getScoreForWhite(board);

		/*
		 * Standard beta cutoff
		 */
		if (bestScore >= beta) {
			return bestScore;
		}
		
		int alphaAdjusted = alpha;
		if ( alphaAdjusted < bestScore) {
			alphaAdjusted = bestScore;
		}
		
		/**
		 * We only search captures or promotions during the quiesce stage.
		 */
		Iterator<Move> iter  = listOfPossibleMoves.iterator();
		while (iter.hasNext()) {
			final Move move = iter.next();
			if (!move.isCapture() && !move.isPromotion()) {
				// The list returned by getPossibleMoves must support removal.
				iter.remove();
			}
		}
		sortMoves(board, listOfPossibleMoves);
		
		if (updateStats) { Stats.numOfMoves += listOfPossibleMoves.size(); }
		
		for (final Move move : listOfPossibleMoves) {
			final Board nextBoard = board.copy();
			nextBoard.makeMove(move);
			final int score = -quiesce(nextBoard, depth + 1,
					Side.getOtherSide(sideToMove), -beta, -alphaAdjusted, updateStats);
			if (score >= beta) {
				return beta;
			}
			if (score > alphaAdjusted) {
				alphaAdjusted = score;
			}
		}
		return alphaAdjusted;
	}
	
	public Move getBestMove(final Side sideToMove,
			final Board board, final List<Move> moveList,
			final AbortSearchIndicator abortSearchIndicator, final boolean updateStats)
	{
		// Per-search state, including the position table, is reset so stored scores never come
		// from an earlier search.
		bestMove = null;
		possibleMovesWithScore.clear();
		
		zobristHash.reset();

		// bestMove stays null when the root has no moves or the abort flag was already set.
		int score = negaMaxWithAlphaBetaPruning(board, 0,
				sideToMove, NEGATIVE_INFINITY, POSITIVE_INFINITY, abortSearchIndicator, updateStats);
		if (bestMove != null) {
			String result = "Found best move for " + sideToMove + " in " + 
				(Stats.getElapsedTime() / 1000) + " secs: " + 
				bestMove.getMoveDescription() + ", score=" + score + 
				", Moves searched: " + Stats.getNumOfMovesFormatted() + 
				", moves/sec: " + Stats.getMovesPerSecondFormatted();
			log.info("\r\n\r\n*****" + result);
		}
		else {
			log.info("No best move found");
		}
		if (log.isDebugEnabled()) {
			logRootMoves();
		}
		return bestMove;
	}
	
	public boolean getDoQuiesce() {
		return doQuiesce;
	}

	public Logger getLog() {
		return log;
	}
	
	
	public int getMaxStrength() {
		return getMaximumStrength();
	}
	
	public int getMinStrength() {
		return MIN_STRENGTH;
	}
	
	public String getName() {
		return NAME;
	}
	
	public Map<Move, Integer> getPossibleMovesWithScore() {
		return possibleMovesWithScore;
	}
	
	/**
	 * Returns the positional and material score of one side.
	 * 
	 * @param sideToMove
	 * @param board
	 */
	public int getScore(final Side sideToMove, final Board board) {
		try {
			// Any exception during evaluation is logged and scores this side as 0, so one bad
			// position does not stop the search.
			final King king = (King) board.findPiece(sideToMove, King.class);
			final List<Piece> knights = board.getPieces(sideToMove, Knight.class);
			final List<Piece> bishops = board.getPieces(sideToMove, Bishop.class);
			final List<Piece> rooks = board.getPieces(sideToMove, Rook.class);
			final List<Piece> pawns = board.getPieces(sideToMove, Pawn.class);
	
			return getMaterialScore(sideToMove, board)
					+ getScoreForKnightPosition(sideToMove, board, knights)
					+ getScoreForKingPosition(sideToMove, board, king)
					+ getBonusForDoubledRooks(sideToMove, board, rooks)
					- penaltyForDoubledPawns(sideToMove, board, pawns)
					+ bonusForProtectedPawns(sideToMove, board, pawns)
					+ bonusForCoveredSquares(sideToMove, board, bishops)
					- penaltyForNotAbleToCastle(sideToMove, board, rooks, king)
					+ checkBonusForOccupingCentre(sideToMove, 3, 3, board)
					+ checkBonusForOccupingCentre(sideToMove, 3, 4, board)
					+ checkBonusForOccupingCentre(sideToMove, 4, 3, board)
					+ checkBonusForOccupingCentre(sideToMove, 4, 4, board);
		}
		catch (final Exception e) {
			Util.logException(e, sideToMove, log, logView, board, null);
			return 0;
		}
	}

	
	/**
	 * Returns the score of a position from white's point of view.
	 * 
	 * @param board
	 */
	public int getScoreForWhite(final Board board) {
		// Positive favours white; the search multiplies by -1 when black is to move.
		return getScore(Side.WHITE, board) - getScore(Side.BLACK, board);
	}
	
	public boolean isStarted() {
		return true;
	}
	
	/**
	 * Returns the best score found for the side to move.
	 * 
	 * @param board
	 * @param depth
	 *            = current depth of search
	 * @param sideToMove
	 *            = the side we are calculating for
	 * @param alpha
	 * @param beta
	 * @param abortSearchIndicator
	 * @param updateStats
	 */
	public int negaMaxWithAlphaBetaPruning(final Board board,
			final int depth, final Side sideToMove, int alpha,
			final int beta, final AbortSearchIndicator abortSearchIndicator, final boolean updateStats) {
		// Once abort is set, every remaining node returns 0 at once, unwinding the search; callers
		// stop at the abort without using that 0.
		if (abortSearchIndicator.getAbort()) {
			return 0;
		}
		
		if (log.isDebugEnabled()) {
			log.debug(Util.indent(depth) + "negaMaxWithAlphaBetaPruning: depth=" + depth + ","
					+ "sideToMove=" + sideToMove);
			logView.depth = depth;
			logView.renderBoard(board, sideToMove, Outcome.IN_PROGRESS, false);
			log.debug(Util.indent(depth)
					+ "Score white:" + getScoreForWhite(board));
		}

		// Define whether we are calculating an increasingly positive score or
		// otherwise, depending on whether we are
		// searching for moves for white or for black
		final int scoreForWhiteOrBlack = (sideToMove == Side.WHITE ? 1 : -1);

		/** We reached search horizon, evaluate position and return */
		if (depth >= maxDepth) {
			// quiesce takes over the horizon evaluation with the same window.
			if (doQuiesce)
			{
				return quiesce(board, depth, sideToMove, alpha, beta,
						updateStats);
			}
			final int score = scoreForWhiteOrBlack
					* getScoreForWhite(board);
			if (log.isDebugEnabled()) {
				log.debug(Util.indent(depth) + "Depth now " + depth
						+ ", returning score:" + score);
			}
			return score;
		}

		final List<Move> listOfPossibleMoves = board
				.getPossibleMoves(sideToMove);

		// Order the moves
		sortMoves(board, listOfPossibleMoves);

		if (log.isDebugEnabled()) {
			log.debug(Util.indent(depth)
					+ sideToMove
					+ " has "
					+ listOfPossibleMoves.size()
					+ " possible moves");
		}
		if (listOfPossibleMoves.isEmpty()) {
			return getScoreWhenNoMoves(board, sideToMove, depth, scoreForWhiteOrBlack);
		}
		
		if (updateStats) {
			Stats.numOfMoves += listOfPossibleMoves.size();
		}
		
		// Taken before moves are removed below, so the progress denominator stays fixed.
		final int moveListSizeBeforePruning = listOfPossibleMoves.size();
		int bestScore = NEGATIVE_INFINITY;
		int numberOfMovesSearched = 0;

		// Main loop through the moves we can make from this board
		final Iterator<Move> iterator = listOfPossibleMoves.iterator();
		while (iterator.hasNext()) {
			final Move move = iterator.next();
			numberOfMovesSearched++;
			if (log.isDebugEnabled()) {
				log.debug(Util.indent(depth)
						+ (depth == 0 ? "******** POSSIBLE NEXT MOVE ******** " : "Possible move ")
						+ move.getMoveDescription());
			}
			final Board nextBoard = board.copy();
			nextBoard.makeMove(move);
			
			// See if we have already searched this position
			long key = zobristHash.getHashForBoard(nextBoard, (Side.WHITE == sideToMove) ? 0 : 1) + depth;
			
			// The key also encodes the side that just moved, 0 for white and 1 for black, and the
			// depth, so a score is reused only where as much search remains.
			int score;
			Integer scoreFromZobrist = zobristHash.getBoardValue(key);
			if (scoreFromZobrist != null) {
				score = scoreFromZobrist;
			}
			else {
				score = -negaMaxWithAlphaBetaPruning(nextBoard,
						depth + 1, Side.getOtherSide(sideToMove), -beta, -alpha, abortSearchIndicator,
						updateStats);
				// A search cut short scores nothing, so its unfinished moves are not compared.
				if (abortSearchIndicator.getAbort()) {
					break;
				}
				// Only a score inside the window is exact; a bound is not stored for reuse.
				if (score > alpha && score < beta) {
					zobristHash.setBoardValue(key, score);
				}
			}
			
			if (depth == 0) {
				if (log.isDebugEnabled()) {
					log.debug("\n\n**************** GOT SCORE FOR POSSIBLE NEXT MOVE ****************\n\n");
				}
				if (updateStats) {
					// Integer percent of root moves done: 5 of 20 gives 25.
					Stats.searchPercentComplete = (numberOfMovesSearched * 100) / moveListSizeBeforePruning;
					Stats.notifyChanged();
					if (log.isDebugEnabled()) {
						log.debug(Stats.searchPercentComplete + "% evaluated");
					}
				}
				possibleMovesWithScore.put(move, score);
			}
			else {
				if (depth == 1 && updateStats) {
					Stats.searchPercentComplete += (float) numberOfMovesSearched / moveListSizeBeforePruning;
					Stats.notifyChanged();
				}
			}

			// Strictly greater, so on equal scores the earlier move in sorted order stays best.
			if (score > bestScore) {
				if (log.isDebugEnabled()) {
					log.debug(Util.indent(depth) + " FOUND NEW BEST SCORE=" + score +
							" (previous best=" + bestScore + ")");
				}
				bestScore = score;
				// If we are evaluating at the root level and found a good move, keep its reference...
				if (depth == 0) {
					if (log.isDebugEnabled())
						log.debug("** NEW BEST MOVE=" + nextBoard.getLastMove().getMoveDescription() +
								", score=" + bestScore);
					bestMove = move;
					if (updateStats) {
						Stats.bestMove = bestMove;
					}
				}
			}
			else {
				if (log.isDebugEnabled()) {
					log.debug(Util.indent(depth) + " childScore=" + score);
				}
			}
			if (bestScore > alpha) {
				alpha = bestScore;
			}

			/** Standard alpha-beta cutoff */
			if (alpha >= beta) {
				// On a cutoff the list keeps the cutoff move and every move not yet searched.
				break;
			}
			else {
				// We are continuing the loop, so discard this move from the list
				// it doesn't need to be considered next level up
				iterator.remove();
			}
		}

		return bestScore;
	}
	
	public void restart() {
	}
	
	public void setDoQuiesce(final boolean doQuiesce) {
		this.doQuiesce = doQuiesce;
	}

	public void setLog(final Logger log) {
		this.log = log;
	}
	
	public void setStrength(final int strength) {
		// No check against getMinStrength or getMaxStrength.
		this.maxDepth = strength;
	}
	

	public void sortMoves(final Board board, final List<Move> listOfPossibleMoves)
	{
	   if (!listOfPossibleMoves.isEmpty()) {
		   try {
			   // Collections.sort can throw IllegalArgumentException on an inconsistent
			   // comparator. The search then goes on with the list in whatever order it is.
			   Collections.sort(listOfPossibleMoves, moveComparator);
		   }
		   catch (final IllegalArgumentException e) {
			   Util.logException(e, null, log, logView, board, null);
			   return;
		   }
	   }
	}
}
