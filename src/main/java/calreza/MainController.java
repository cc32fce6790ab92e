/*
 * Runs a chess game on the thread that calls start(), taking turns between a human, whose moves
 * come from the view, and registered engines, whose moves come from a MoveFinder. Other threads
 * steer the loop only by setting volatile request flags (new game, undo, forward, suspend,
 * shutdown) that start() checks once per pass, acts on, and then clears. Every move goes through
 * makeMove, which keeps moveNumber, the board and gameHistory in step; undo rebuilds the board by
 * resetting it and replaying history, because moves are never taken back on the board itself. The
 * board and view are set only in start(), so calls that use them need start() to have run first.
 * While a human waits to move against MeditaEngine, a Ponderer searches ahead, and getCpuMove may
 * use its result instead of searching again.
 */
package calreza;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import calreza.openings.Opening;
import calreza.openings.Openings;
import calreza.views.LogView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainController implements Controller {
	/**
	 * Target length in milliseconds of one CPU search when strength is auto-adjusted; after move
	 * 10 a faster search raises that side's strength by one and a slower one lowers it by one.
	 */
	public static final long AUTO_STRENGTH_TARGET_MOVE_TIME = 3000L;
	/**
	 * 500 ms, passed to calculateBestMove as the minimum time for a CPU move.
	 */
	public static final long DEFAULT_MIN_MOVE_TIME = 1000 / 2;

	private static final LogView LOG_VIEW = new LogView();

	/**
	 * Volatile so that the double-checked locking in getInstance never hands out a half-built
	 * controller; shutdown sets it back to null.
	 */
	private static volatile MainController singleton;

	/**
	 * The second read inside the lock stops two threads that both saw null from building two
	 * controllers; after shutdown the next call builds a fresh one.
	 */
	public static MainController getInstance() {
		MainController instance = singleton;
		if (instance == null) {
			synchronized (MainController.class) {
				instance = singleton;
				if (instance == null)
					singleton = instance = new MainController();
			}
		}

		return instance;
	}

	private Board board;
	/**
	 * Non-null only after newGame(fen, ...); start() then replays savedMoves, and newGame() sets
	 * it back to null.
	 */
	private String fen;

	private String playerBlack;
	private String playerWhite;
	/**
	 * Set only while a human is to move against MeditaEngine with pondering on; getCpuMove stops
	 * it and drops it.
	 */
	private Ponderer ponderer;
	/**
	 * Loop condition for start() and for every wait inside it; shutdown clears it.
	 */
	private volatile boolean running;

	private volatile boolean startNewGameImmediately;

	private volatile boolean suspended;
	private ChessboardView view;

	private Logger log = LoggerFactory.getLogger(MainController.class);
	public long minTime = DEFAULT_MIN_MOVE_TIME;
	/**
	 * Stored as set; getCpuMove clamps a copy into the engine's range before each search but never
	 * writes the clamped value back.
	 */
	private volatile int strengthWhite = MeditaEngine.getDefaultStrength();
	private volatile int strengthBlack = MeditaEngine.getDefaultStrength();
	private volatile boolean autoAdjustWhiteStrength = false;
	private volatile boolean autoAdjustBlackStrength = false;
	private volatile boolean newGame = true;

	/**
	 * Requests from other threads. When more than one is set, a single pass of start() acts only
	 * on the first, in the order new game, undo all, undo, forward, fast forward, and then clears
	 * them all.
	 */
	private volatile boolean undoAllMoves;
	private volatile boolean undoMove;
	private volatile boolean forwardMove;
	private volatile boolean fastForwardMove;

	private volatile boolean ponderingEnabled = true;
	/**
	 * Number of moves made since the last reset, so an even value means White is to move; it
	 * equals gameHistory.size() because makeMove and resetGame are the only places that change
	 * both.
	 */
	private int moveNumber;
	/**
	 * Set to true by newGame and shutdown to stop a running search; getCpuMove sets it back to
	 * false before searching.
	 */
	private final AbortSearchIndicator abortSearchIndicator = new AbortSearchIndicator();

	private volatile boolean isWaitingForHumanMove;

	/**
	 * Keyed by engine name; playerWhite and playerBlack hold one of these keys or Constants.HUMAN.
	 */
	private final Map<String, Engine> engines = new HashMap<String, Engine>();

	private final Object suspendNotifier = new Object();

	private Outcome outcome = Outcome.IN_PROGRESS;

	private final List<Move> gameHistory = new ArrayList<Move>();

	/** Moves of a saved game, made again when the restored game starts */
	private final List<Move> savedMoves = new ArrayList<Move>();

	/**
	 * The top of the stack is the next move to redo; a new human move, a new game or a CPU search
	 * at move 0 empties it.
	 */
	private final Stack<Move> undoneMoves = new Stack<Move>();

	private final Openings openings = new Openings();

	private final MoveFinder moveFinder = new MoveFinder(openings);

	/**
	 * Registers a MeditaEngine under its own name and starts a game with a human as White and that
	 * engine as Black.
	 */
	private MainController() {
		MeditaEngine engine = new MeditaEngine(true, LOG_VIEW);
		addEngine(engine);
		setPlayers(Constants.HUMAN, engine.getName());
		singleton = this;
	}

	/**
	 * A player that is neither Constants.HUMAN nor a registered engine name, null included,
	 * becomes Constants.HUMAN, so getEngineForSide finds an engine for every non-human side.
	 */
	private String ensureValidPlayer(String player) {
		if (!Constants.HUMAN.equals(player) && !engines.containsKey(player)) {
			log.info("Invalid player '" + player + "', reverting to Human");
			return Constants.HUMAN;
		}

		return player;
	}

	/**
	 * When nothing is left to redo, book moves are made until getNextMoveInOpening returns null,
	 * which happens with a random opening, once the history leaves the opening, or once the
	 * opening runs out.
	 */
	private void fastForwardMove() {
		if (undoneMoves.size() > 0) {
			// Re-make all undone moves
			while (!undoneMoves.isEmpty()) {
				makeMove(undoneMoves.pop());
			}
		} else {
			// Move to the end of opening, if applicable
			while (true) {
				Move move = getNextMoveInOpening();
				if (move == null)
					break;
				makeMove(move);
			}
		}
	}

	/**
	 * Redoes a whole turn, two moves against an engine. With only one move left to redo but two
	 * needed, nothing is redone and one book move is tried instead.
	 */
	private void forwardMove() {
		int movesToRedo = getMoveReplayCount();
		if (undoneMoves.size() >= movesToRedo) {
			// Re-make the most recently undone moves
			for (int i = 0; i < movesToRedo; i++) {
				makeMove(undoneMoves.pop());
			}
		} else {
			// Move to the next move of opening, if applicable
			Move move = getNextMoveInOpening();
			if (move != null)
				makeMove(move);
		}
	}

	/*
	 * Get a move to play, using a pondered move if it's available and suitable
	 */
	private Move getCpuMove(Side side) throws Exception {
		Move ponderMove = null;

		if (moveNumber == 0) {
			// Clear moves left over from a previous game
			undoneMoves.clear();
		}
		// Strength of the side to move; it is clamped later to the range of the engine in use.
		int strength = side == Side.WHITE ? strengthWhite : strengthBlack;

		// See if we pondered a move that we can use
		if (ponderer != null) {
			// Stopped before its results are read, so that the move, the outcome and the depth
			// read below come from one finished search.
			ponderer.stopPondering();

			// Only use the pondered move when no fixed opening is being played,
			// the human's move was guessed correctly and the search went deep
			// enough
			if (Util.RANDOM_OPENING.equals(moveFinder.getOpeningToPlay()) && ponderer.guessedHumanMoveCorrectly()
					&& ponderer.getDepthReached() >= strength) {
				ponderMove = ponderer.getBestMoveSoFar();
				if (ponderMove != null) {
					outcome = ponderer.getBestOutcomeSoFar();
					log.info(
							"Using ponder move " + ponderMove + " outcome is " + outcome + ", depth is " + ponderer.getDepthReached());
				} else {
					log.info("Pondering didn't find a move");
				}
			} else {
				log.info("Can't use ponder move");
			}
			ponderer = null;
		}

		// A search runs only when no pondered move was used.
		Move move = ponderMove;
		if (move == null) {
			// Has to be set back to false for new game to work, since it may be
			// stuck on true from when we last aborted the search.
			abortSearchIndicator.setAbort(false);

			// Up to six attempts in all: each failure restarts the engine, and the sixth one
			// reports the error and rethrows it to the catch in start().
			boolean moveFound = false;
			int attempts = 0;
			while (!moveFound) {
				attempts++;

				Engine engine = getEngineForSide(side);
				if (!engine.isStarted()) {
					engine.restart();
				}
				// For example, strength 0 with an engine range of 1 to 10 searches at 1.
				strength = Math.min(Math.max(strength, engine.getMinStrength()), engine.getMaxStrength());

				log.info("Attempt " + attempts + ", searching with strength " + strength + " for best move for " + side +
						", moveNumber=" + moveNumber);
				engine.setStrength(strength);
				try {
					long before = System.currentTimeMillis();
					// calculateBestMove returns the outcome; the move itself is read afterwards
					// with getBestMove.
					outcome =
							moveFinder.calculateBestMove(board, getGameHistory(), engine, side, minTime, moveNumber, abortSearchIndicator,
									true);
					// For example, a search that took 1200 ms at stored strength 4, below the
					// engine maximum, stores 5 for that side; the new value takes effect on that
					// side's next search. A search of exactly 3000 ms changes nothing.
					if (moveNumber > 10) {
						if ((Side.WHITE.equals(side)) && isAutoAdjustWhiteStrength() || (Side.BLACK.equals(side)) &&
								isAutoAdjustBlackStrength()) {
							long timeTaken = System.currentTimeMillis() - before;
							int engineStrength = Side.WHITE.equals(side) ? getStrengthWhite() : getStrengthBlack();
							if (timeTaken < AUTO_STRENGTH_TARGET_MOVE_TIME && engineStrength < engine.getMaxStrength()) {
								if (Side.WHITE == side) {
									engineStrength++;
									setStrengthWhite(engineStrength);
									view.onStatus("Increasing white strength to " + getStrengthWhite());
								} else {
									engineStrength++;
									setStrengthBlack(engineStrength);
									view.onStatus("Increasing black strength to " + getStrengthBlack());
								}
								view.updateControls();
							} else if (timeTaken > AUTO_STRENGTH_TARGET_MOVE_TIME && engineStrength > engine.getMinStrength()) {
								if (Side.WHITE == side) {
									engineStrength--;
									setStrengthWhite(engineStrength);
									view.onStatus("Decreasing white strength to " + getStrengthWhite());
								} else {
									engineStrength--;
									setStrengthBlack(engineStrength);
									view.onStatus("Decreasing black strength to " + getStrengthBlack());
								}
								view.updateControls();
							}
						}
					}
					move = moveFinder.getBestMove();
					moveFound = true;
				} catch (Exception e) {
					// A failure that happens while suspended waits for resume before the engine is
					// restarted.
					waitIfSuspended();
					log.error("Error getting move on attempt " + attempts, e);
					if (attempts > 5) {
						view.onError("Error restarting " + engine.getName(), e);
						throw e;
					}
					view.onStatus("Restarting engine " + engine.getName());
					log.warn("Restarting engine " + engine.getName());
					engine.restart();
					view.onStatus("");
				}
			}
		}

		return move;
	}

	/**
	 * Returns null for a human side unless an engine happens to be registered under the same name,
	 * so callers use it for engine sides or check the type of the result.
	 */
	private Engine getEngineForSide(Side side) {
		String playerName = side == Side.WHITE ? playerWhite : playerBlack;
		return engines.get(playerName);
	}

	/**
	 * With no legal moves, sets checkmate or stalemate and returns true. Otherwise it waits for
	 * the view; a null move, or any request flag set in the meantime, discards the move, stops
	 * pondering and returns false.
	 */
	private boolean getHumanMove(Side side) {
		boolean moveMade = true;
		List<Move> allLegalSideMoves = board.getPossibleMoves(side);
		if (allLegalSideMoves.size() == 0) {
			if (board.isSideInCheck(side)) {
				outcome = side == Side.WHITE ? Outcome.BLACK_WINS : Outcome.WHITE_WINS;
			} else {
				outcome = Outcome.STALEMATE;
			}
		} else {
			// Human's turn to move
			if (ponderingEnabled && moveNumber > 1 && (getEngineForSide(Side.getOtherSide(side)) instanceof MeditaEngine)) {
				// If playing against Medita then ponder the CPU's move while
				// waiting for our human move
				ponderer = new Ponderer(openings);
				ponderer.startPondering(board, side, moveNumber);
			} else {
				ponderer = null;
			}

			log.info("Waiting for human to move");
			isWaitingForHumanMove = true;
			// Other threads may set request flags while this call is pending; the check below then
			// treats the move as cancelled.
			Move move = view.getHumanMove(moveNumber);
			isWaitingForHumanMove = false;
			moveMade = move != null;
			if (move == null || newGame || undoAllMoves || undoMove || forwardMove || fastForwardMove) {
				// Escaped from waiting
				if (ponderer != null) {
					ponderer.stopPondering();
					ponderer = null;
				}
				moveMade = false;
			} else {
				// A new move makes the redo stack invalid.
				undoneMoves.clear();
				makeMove(move);

				// Let the ponderer know which move the human made
				if (ponderer != null) {
					// Lets the ponderer check whether it guessed this move, which getCpuMove
					// requires before using the pondered result.
					ponderer.setHumanMove(move);
				}
			}
		}
		return moveMade;
	}

	/**
	 * One move per step when two humans play, otherwise two, so undo and forward land on the same
	 * side's turn.
	 */
	private int getMoveReplayCount() {
		return Constants.HUMAN.equals(playerWhite) && Constants.HUMAN.equals(playerBlack) ? 1 : 2;
	}

	/**
	 * side is the side to move, so the last move came from the other side; at move 0 with an
	 * engine as Black this is true even though no move was made.
	 */
	private boolean lastMoveMadeByEngine(Side side) {
		Side otherSide = Side.getOtherSide(side);
		return (otherSide == Side.WHITE && !isHumanPlayingWhite()) || (otherSide == Side.BLACK && !isHumanPlayingBlack());
	}

	private void makeMove(Move move) {
		moveNumber++;
		board.makeMove(move);
		gameHistory.add(move);
	}

	/**
	 * Does not touch the board, so every caller calls board.initialise() afterwards. Auto-adjusted
	 * strengths above the default go back to the default; lower ones are kept.
	 */
	private void resetGame() {
		boolean updateStrength = false;
		moveNumber = 0;
		gameHistory.clear();
		outcome = Outcome.IN_PROGRESS;
		if (isAutoAdjustWhiteStrength() && getStrengthWhite() > MeditaEngine.getDefaultStrength()) {
			setStrengthWhite(MeditaEngine.getDefaultStrength());
			updateStrength = true;
		}
		if (isAutoAdjustBlackStrength() && getStrengthBlack() > MeditaEngine.getDefaultStrength()) {
			setStrengthBlack(MeditaEngine.getDefaultStrength());
			updateStrength = true;
		}
		if (updateStrength) {
			view.updateControls();
		}

		Stats.resetGame();
	}

	/**
	 * Pushes from last to first, so the first move of the game ends up on top and is redone first;
	 * for example, history [a, b, c] gives a stack with a on top and c at the bottom.
	 */
	private void undoAllPreviousMoves() {
		// Remember all moves so they can be redone, then reset the board
		undoneMoves.clear();
		for (int i = gameHistory.size() - 1; i >= 0; i--) {
			undoneMoves.push(gameHistory.get(i));
		}

		resetGame();

		board.initialise();
	}

	/**
	 * With 5 moves and 2 to undo, indices 4 and then 3 are pushed, so 3 is redone first, and moves
	 * 0 to 2 are replayed onto a fresh board. A history shorter than the count undoes nothing.
	 */
	private void undoLastMove() {
		// Undo and replay moves from game history
		int movesToUndo = getMoveReplayCount();
		if (gameHistory.size() >= movesToUndo) {
			for (int i = gameHistory.size() - 1; i >= gameHistory.size() - movesToUndo; i--) {
				undoneMoves.push(gameHistory.get(i));
			}

			List<Move> movesToReplay = new ArrayList<Move>();
			for (int i = 0; i < gameHistory.size() - movesToUndo; i++) {
				movesToReplay.add(gameHistory.get(i));
			}

			resetGame();

			board.initialise();

			for (int i = 0; i < movesToReplay.size(); i++) {
				makeMove(movesToReplay.get(i));
			}
		}
	}

	/**
	 * Checks the flags again every second and wakes sooner when resume() notifies; interrupts are
	 * ignored and the loop goes on.
	 */
	private void waitIfSuspended() {
		while (running && suspended) {
			synchronized (suspendNotifier) {
				try {
					view.onStatus("Suspended");
					log.info("Suspended...");
					// Wait with a timeout so the flags are re-checked regularly
					suspendNotifier.wait(1000);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	/**
	 * An engine with the same name replaces the one already registered; each engine writes to the
	 * controller's logger.
	 */
	@Override
	public void addEngine(Engine engine) {
		engine.setLog(log);
		engines.put(engine.getName(), engine);
	}

	@Override
	public boolean canRedoMove() {
		return !undoneMoves.isEmpty();
	}

	/**
	 * Only sets a flag; the start() loop acts on it on its next pass, or when a pending human move
	 * returns.
	 */
	@Override
	public void fastForward() {
		log.info("Fast forward move requested");
		fastForwardMove = true;
	}

	@Override
	public void forward() {
		log.info("Forward move requested");
		forwardMove = true;
	}

	@Override
	public Board getBoard() {
		return board;
	}

	@Override
	public Map<String, Engine> getEngines() {
		return Collections.unmodifiableMap(engines);
	}

	/**
	 * Slash-separated white player, black player, white strength, black strength, pondering as 1
	 * or 0, and opening, with a trailing slash; newGame(fen, settings, ...) reads the fields back
	 * in this order.
	 */
	@Override
	public String getExtraGameInfo() {
		StringBuilder sb = new StringBuilder();
		sb.append(getPlayerWhite());
		sb.append("/");
		sb.append(getPlayerBlack());
		sb.append("/");
		sb.append(strengthWhite);
		sb.append("/");
		sb.append(strengthBlack);
		sb.append("/");
		sb.append(ponderingEnabled ? "1" : "0");
		sb.append("/");
		sb.append(getOpening());
		sb.append("/");
		return sb.toString();
	}

	@Override
	public String getFEN() {
		FenGenerator generator = new FenGenerator();
		return generator.getFEN(board, getGameHistory());
	}

	@Override
	public List<Move> getGameHistory() {
		return Collections.unmodifiableList(gameHistory);
	}

	/**
	 * Each move is written as piece character, from x, from y, to x, to y and a slash, the text
	 * newGame splits on "/" and passes to Move.reconstructFromHistory.
	 */
	@Override
	public String getGameHistoryAsText() {
		StringBuilder sb = new StringBuilder();

		for (Move move : gameHistory) {
			sb.append(move.getPiece().getChar());
			sb.append(move.getFromX());
			sb.append(move.getFromY());
			sb.append(move.getToX());
			sb.append(move.getToY());
			sb.append("/");
		}

		return sb.toString();
	}

	@Override
	public Logger getLog() {
		return log;
	}

	@Override
	public long getMinTime() {
		return minTime;
	}

	@Override
	public int getMoveNumber() {
		return moveNumber;
	}

	/**
	 * Returns the opening move at index gameHistory.size() only when a named opening is set, the
	 * history so far matches it, and the opening has more moves; otherwise null.
	 */
	@Override
	public Move getNextMoveInOpening() {
		Move move = null;
		if (!Util.RANDOM_OPENING.equals(moveFinder.getOpeningToPlay())) {
			Opening opening = openings.getAllopenings().get(moveFinder.getOpeningToPlay());
			if (opening.doesHistoryMatchOpening(getGameHistory()) && opening.getMoves().size() > gameHistory.size()) {
				move = opening.getMoves().get(gameHistory.size());
			}
		}
		return move;
	}

	@Override
	public String getOpening() {
		return moveFinder.getOpeningToPlay();
	}

	@Override
	public Openings getOpenings() {
		return openings;
	}

	@Override
	public String getPGN() {
		PgnGenerator generator = new PgnGenerator();
		return generator.getPGN(playerWhite, playerBlack, getGameHistory());
	}

	@Override
	public String getPlayerBlack() {
		return playerBlack;
	}

	@Override
	public String getPlayerWhite() {
		return playerWhite;
	}

	/**
	 * When a human plays, the result is told from that human's side; with two humans, White is
	 * checked first. An in-progress game gives null.
	 */
	@Override
	public String getStatus(Outcome outcome) {
		String status;

		if (outcome == Outcome.WHITE_WINS) {
			if (isHumanPlayingWhite()) {
				status = Util.STATUS_YOU_WIN;
			} else if (isHumanPlayingBlack()) {
				status = Util.STATUS_YOU_LOSE;
			} else {
				status = Util.STATUS_WHITE_WINS;
			}
		} else if (outcome == Outcome.BLACK_WINS) {
			if (isHumanPlayingWhite()) {
				status = Util.STATUS_YOU_LOSE;
			} else if (isHumanPlayingBlack()) {
				status = Util.STATUS_YOU_WIN;
			} else {
				status = Util.STATUS_BLACK_WINS;
			}
		} else if (outcome == Outcome.STALEMATE) {
			status = Util.STATUS_STALEMATE;
		} else if (outcome == Outcome.ABORTED) {
			status = Util.GAME_ABORTED;
		} else {
			status = null;
		}

		return status;
	}

	@Override
	public int getStrengthBlack() {
		return strengthBlack;
	}

	@Override
	public int getStrengthWhite() {
		return strengthWhite;
	}

	@Override
	public boolean isAutoAdjustBlackStrength() {
		return autoAdjustBlackStrength;
	}

	@Override
	public boolean isAutoAdjustWhiteStrength() {
		return autoAdjustWhiteStrength;
	}

	@Override
	public boolean isBlackInCheck() {
		return board.isBlackInCheck();
	}

	@Override
	public boolean isFastForwardMove() {
		return fastForwardMove;
	}

	@Override
	public boolean isForwardMove() {
		return forwardMove;
	}

	/**
	 * False before the first move, even though the outcome is still IN_PROGRESS.
	 */
	@Override
	public boolean isGameInProgress() {
		return gameHistory.size() > 0 && outcome == Outcome.IN_PROGRESS;
	}

	@Override
	public boolean isHumanPlaying() {
		return isHumanPlayingWhite() || isHumanPlayingBlack();
	}

	@Override
	public boolean isHumanPlayingBlack() {
		return Constants.HUMAN.equals(playerBlack);
	}

	@Override
	public boolean isHumanPlayingWhite() {
		return Constants.HUMAN.equals(playerWhite);
	}

	@Override
	public boolean isHumanTurnToMove(Side side) {
		return isHumanPlayingWhite() && side == Side.WHITE || isHumanPlayingBlack()
				&& side == Side.BLACK;
	}

	@Override
	public boolean isNewGame() {
		return newGame;
	}

	@Override
	public boolean isPonderingEnabled() {
		return ponderingEnabled;
	}

	@Override
	public boolean isRunning() {
		return running;
	}

	@Override
	public boolean isStartNewGameImmediately() {
		return startNewGameImmediately;
	}

	@Override
	public boolean isSuspended() {
		return suspended;
	}

	@Override
	public boolean isUndoAllMoves() {
		return undoAllMoves;
	}

	@Override
	public boolean isUndoMove() {
		return undoMove;
	}

	@Override
	public boolean isWaitingForHumanMove() {
		return isWaitingForHumanMove;
	}

	@Override
	public boolean isWhiteInCheck() {
		return board.isWhiteInCheck();
	}

	/**
	 * Clearing fen makes start() begin from the initial position; the abort ends a running CPU
	 * search so the loop can reach the request.
	 */
	@Override
	public void newGame() {
		log.info("New game requested");
		newGame = true;
		fen = null;
		abortSearchIndicator.setAbort(true);
	}

	/**
	 * Reads settings in getExtraGameInfo order and works out saved moves on a separate board;
	 * start() then makes them on its own board. A move that fails to load stops the loading but
	 * keeps the moves read before it.
	 */
	@Override
	public void newGame(String fen, String settings, String moveHistory, int version) throws Exception {
		log.info("New game with FEN requested");
		// The moves are worked out on a board of their own; the game loop makes them on its board.
		final Board savedBoard = new Board();
		savedBoard.initialise();
		savedMoves.clear();

		String[] settingsArray = settings.split("/");
		if (version < 3)
			throw new Exception("Game is from old version and cannot be loaded");

		int n = 0;
		setPlayers(settingsArray[n++], settingsArray[n++]);
		setStrengthWhite(Integer.parseInt(settingsArray[n++]));
		setStrengthBlack(Integer.parseInt(settingsArray[n++]));
		setPonderingEnabled(settingsArray[n++].equals("1"));
		if (version >= 2) {
			setOpening(settingsArray[n++]);
			try {
				// Without this check, splitting an empty history would give one empty entry to
				// reconstruct.
				String[] moveHistoryArray = moveHistory.isEmpty() ? new String[0] : moveHistory.split("/");
				Side nextMoveSide = Side.WHITE;
				for (String moveHistoryText : moveHistoryArray) {
					Move move = Move.reconstructFromHistory(moveHistoryText, nextMoveSide, savedBoard);
					log.info("Replaying move: " + move.getMoveDescription());
					savedBoard.makeMove(move);
					savedMoves.add(move);

					// Saved moves alternate sides starting with White.
					nextMoveSide = Side.getOtherSide(nextMoveSide);
				}
			} catch (Exception ex) {
				view.onError("Error loading move history", ex);
				log.error("Error loading move history", ex);
			}
		}
		// start() uses fen only to decide whether to replay savedMoves and to log it.
		this.fen = fen;
		newGame = true;
		abortSearchIndicator.setAbort(true);
	}

	/**
	 * Strength 0 is clamped up to each engine's minimum when a search starts.
	 */
	@Override
	public void reset() {
		setPlayers(Constants.HUMAN, MeditaEngine.NAME);
		setStrengthWhite(0);
		setStrengthBlack(0);
		setOpening(Util.RANDOM_OPENING);
		setPonderingEnabled(false);
		undoAllMoves = false;
		undoMove = false;
		forwardMove = false;
		fastForwardMove = false;
		suspended = false;

		newGame();
	}

	/**
	 * The flag is cleared before the notify so that the woken loop sees it as false.
	 */
	@Override
	public void resume() {
		suspended = false;
		synchronized (suspendNotifier) {
			suspendNotifier.notify();
		}
	}

	@Override
	public void setAutoAdjustBlackStrength(boolean autoAdjustBlackStrength) {
		this.autoAdjustBlackStrength = autoAdjustBlackStrength;
	}

	@Override
	public void setAutoAdjustWhiteStrength(boolean autoAdjustWhiteStrength) {
		this.autoAdjustWhiteStrength = autoAdjustWhiteStrength;
	}

	/**
	 * The board gets the logger only once start() has created it.
	 */
	@Override
	public void setLog(Logger log) {
		this.log = log;

		if (board != null)
			board.setLog(log);

		for (Engine engine : engines.values()) {
			engine.setLog(log);
		}
	}

	@Override
	public void setMinTime(long minTime) {
		this.minTime = minTime;
	}

	@Override
	public void setOpening(String opening) {
		moveFinder.setOpeningToPlay(opening);
	}

	/**
	 * The log shows the requested names, not the ones stored after validation.
	 */
	@Override
	public void setPlayers(String white, String black) {
		playerWhite = ensureValidPlayer(white);
		playerBlack = ensureValidPlayer(black);
		log.info("White=" + white + ", Black=" + black);
	}

	@Override
	public void setPonderingEnabled(boolean ponderingEnabled) {
		this.ponderingEnabled = ponderingEnabled;
	}

	@Override
	public void setStartNewGameImmediately(boolean startNewGameImmediately) {
		this.startNewGameImmediately = startNewGameImmediately;
	}

	@Override
	public void setStrengthBlack(int strength) {
		log.info("Black strength now set to " + strength);
		strengthBlack = strength;
	}

	@Override
	public void setStrengthWhite(int strength) {
		log.info("White strength now set to " + strength);
		strengthWhite = strength;
	}

	/**
	 * Taken under the same lock as getInstance, so a concurrent call gets either this instance or
	 * a new one; the loop in start() ends after its current pass.
	 */
	@Override
	public void shutdown() {
		synchronized (MainController.class) {
			abortSearchIndicator.setAbort(true);
			running = false;
			singleton = null;
		}
	}

	/**
	 * Runs on the calling thread until shutdown. Each pass waits while suspended, waits out a
	 * finished game, handles one request, clears all the flags, renders the board and then takes
	 * one human or CPU move.
	 */
	@Override
	public void start(ChessboardView view) {
		this.view = view;
		moveFinder.setView(view);
		view.setController(this);
		running = true;
		board = new Board();
		board.setLog(log);

		newGame = true;
		while (running) {
			waitIfSuspended();
			try {
				// ***************************************************************
				// When game is over, don't do anything except wait for a new
				// game or a request to move through the game
				boolean waitForUndo = outcome != Outcome.IN_PROGRESS && !newGame;

				if (waitForUndo) {
					log.info("Game over, outcome=" + outcome);

					Side side = moveNumber % 2 == 0 ? Side.WHITE : Side.BLACK;
					view.renderBoard(board, side, outcome, false);

					// Polls every 500 ms instead of blocking.
					while (running && !newGame && !undoAllMoves && !undoMove && !forwardMove && !fastForwardMove) {
						Thread.sleep(500);
					}
				}

				// ***************************************************************
				if (newGame) {
					log.info("Starting new game");
					undoneMoves.clear();

					resetGame();

					board.initialise();
					// With a FEN, the moves that newGame(fen, ...) read from the saved game are made
					// again, so they are in the history.
					if (fen != null) {
						log.info("Initialising board with FEN: " + fen);
						for (Move move : savedMoves) {
							makeMove(move);
						}
						log.info("Move number is " + moveNumber);
					}

					view.newGameStarting();
				} else if (undoAllMoves) {
					log.info("Undoing all previous moves");
					undoAllPreviousMoves();
				} else if (undoMove) {
					log.info("Undoing last move");
					undoLastMove();
				} else if (forwardMove) {
					log.info("Advancing one move");
					forwardMove();
				} else if (fastForwardMove) {
					log.info("Advancing to end of opening");
					fastForwardMove();
				}

				// ***************************************************************
				Side side = moveNumber % 2 == 0 ? Side.WHITE : Side.BLACK;
				boolean lastMoveMade = lastMoveMadeByEngine(side);

				// All flags are cleared after the one acted on above, so any others set in the
				// same pass are dropped.
				undoAllMoves = false;
				undoMove = false;
				forwardMove = false;
				fastForwardMove = false;
				newGame = false;
				view.renderBoard(board, side, outcome, lastMoveMade);

				if (isHumanTurnToMove(side)) {
					getHumanMove(side);
				} else if (outcome == Outcome.IN_PROGRESS) {
					// CPU's turn to move
					Move move = getCpuMove(side);
					// A null move leaves the position and moveNumber unchanged, so the next pass
					// searches for the same side again.
					if (move != null) {
						makeMove(move);
					}
				}

			} catch (Exception e) {
				// Waits for a new game rather than trying again at once, so an error that keeps
				// recurring does not spin the loop.
				Side side = moveNumber % 2 == 0 ? Side.WHITE : Side.BLACK;
				Util.logException(e, side, log, LOG_VIEW, board, gameHistory);
				view.onError("Error in main loop", e);

				// Wait for a new game so as to avoid an infinite loop in the
				// event of a recurring error
				while (running && !newGame) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException ex) {
					}
				}
			}
		}
	}

	@Override
	public void suspend() {
		suspended = true;
	}

	@Override
	public void undo() {
		log.info("Undo move requested");
		undoMove = true;
	}

	@Override
	public void undoAllMoves() {
		log.info("Undo all moves requested");
		undoAllMoves = true;
	}
}
