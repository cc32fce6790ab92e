/*
 * Chooses a move for one side and reports the game's outcome in a single call, calculateBestMove.
 * It tries the move sources in a fixed order: an occasional random move early in the game, then
 * the opening book, then the engine search. Only when the engine supplies the move does it check
 * for repetition, a bare-kings board, checkmate and stalemate. It then sleeps until a minimum
 * thinking time has passed. The chosen move is left in the bestMove field, so callers read it
 * through getBestMove after each call and before the next.
 */
package calreza;

import static calreza.Util.RANDOM_OPENING;
import static calreza.Util.STATUS_STALEMATE;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import calreza.openings.Opening;
import calreza.openings.Openings;
import calreza.views.LogView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MoveFinder {

    /**
     * Shared by all instances; drives the random early moves, the random white opening and the
     * pick among matching book moves.
     */
    private static final Random rnd = new Random();

    /**
     * Reset to null at the start of every calculateBestMove, then set by whichever source supplies
     * a move.
     */
    private Move bestMove;
    private ChessboardView view;

    private Logger log = LoggerFactory.getLogger(MoveFinder.class);
    /**
     * Holds RANDOM_OPENING or a name that setOpeningToPlay found in openings.getAllopenings().
     */
    private String openingToPlay = RANDOM_OPENING;
    private boolean useOpeningBook = true;
    private boolean addRandomness = true;

    private final Openings openings;

    public MoveFinder(Openings openings) {
        super();
        this.openings = openings;
    }

    /**
     * Returns entry number move of each matching opening, or null when move is beyond the longest
     * opening or no opening matches list. A named opening limits the candidates to that one;
     * otherwise all of the side's openings are searched.
     */
    private Move getBookOpening(Side side, int move, Board board, List<Move> list) {
        try {
            if (move > openings.getLongestOpening()) {
                log.info("Gone past all possible openings for " + side);
                return null;
            }

            Move bookMove;
            // White's first move needs no history: it takes the first move of the named opening,
            // or of a uniformly random white opening when RANDOM_OPENING is set.
            if ((side == Side.WHITE) && (move == 0)) {
                // choose initial opening move
                final Opening opening = !RANDOM_OPENING.equals(getOpeningToPlay()) ? openings.getAllopenings().get(
                    getOpeningToPlay()) : (Opening) openings.getOpeningsForWhite().values().toArray()[rnd
                    .nextInt(openings.getOpeningsForWhite().size())];
                bookMove = opening.getMoves().get(0);
                logWithStatusUpdate("Playing " + opening + ", first move "
                    + bookMove.toAlgebraicNotation());
            } else {
                // get list of moves that match traversed history
                final Map<Move, String> moves = new HashMap<Move, String>();
                final Map<String, Opening> sourceOpenings = !RANDOM_OPENING.equals(getOpeningToPlay()) ? openings
                    .getOpeningInMap(getOpeningToPlay()) : openings.getOpeningsFor(side);
                for (final Opening opening : sourceOpenings.values()) {
                    if (opening.doesHistoryMatchOpening(list)) {
                        final Move bookMoveFromOpening = opening.getMoves().get(move);
                        if (log.isDebugEnabled()) {
                            log.debug("Adding book move " + bookMoveFromOpening.toAlgebraicNotation()
                                + " from " + opening.getName());
                        }
                        moves.put(bookMoveFromOpening, opening.getName());
                    }
                }

                if (!moves.isEmpty()) {
                    // Picks uniformly among distinct moves, e.g. three matching openings that
                    // suggest two different moves give each move a 1 in 2 chance; without
                    // randomness, index 0 is whichever key HashMap iteration yields first.
                    final int index = addRandomness ? rnd.nextInt(moves.size()) : 0;
                    final Move[] mvs = moves.keySet().toArray(new Move[moves.size()]);
                    bookMove = mvs[index];
                    logWithStatusUpdate("Using " + bookMove.toAlgebraicNotation() + " from "
                        + moves.get(bookMove));
                } else {
                    // Clears any earlier book message from the status line.
                    view.onStatus("");
                    log.debug("Can't find a book move");
                    bookMove = null;
                }
            }

            return bookMove;
        } catch (final Exception e) {
            log.error("Error trying to find book move", e);
            // Rethrown after logging, so the caller still sees the failure.
            throw e;
        }
    }

    private Move getRandomInitialMove(Board board, Side side) {
        final List<Move> moves = board.getPossibleMoves(side);
        final Move move = moves.get(rnd.nextInt(moves.size()));
        logWithStatusUpdate("Using random opening move " + move.toAlgebraicNotation());
        return move;
    }

    private void logWithStatusUpdate(String s) {
        log.info(s);
        view.onStatus(s);
    }

    /**
     * Needs more than seven moves; with 8 moves it compares indices 7, 6 and 5 with 3, 2 and 1
     * using Move.equals.
     */
    private boolean threefoldRepetition(List<Move> list) {
        boolean threefold;

        // check for threefold repetition stalemate by comparing the last three moves
        // with the three moves made four plies earlier
        final int size = list.size();
        if (list.size() > 7) {
            threefold = list.get(size - 1).equals(list.get(size - 5))
                && list.get(size - 2).equals(list.get(size - 6))
                && list.get(size - 3).equals(list.get(size - 7));
        } else {
            threefold = false;
        }
        return threefold;
    }

    /**
     * Returns the game outcome and leaves the move in bestMove. minTimeToTake is in milliseconds,
     * counted from the Stats start time.
     */
    public Outcome calculateBestMove(Board board, List<Move> history, Engine engine, Side sideToMove,
            long minTimeToTake, int move, AbortSearchIndicator abortIndicator, boolean updateStats)
            throws GetMoveException {
        log.info("Selecting best move for " + sideToMove.toString());

        try {
            // Without the reset, the Stats start time from an earlier call stays, and the
            // minimum-time wait below is measured from that earlier time.
            if (updateStats) {
                Stats.resetMove();
            }

            bestMove = null;

            // occasionally play a random move in the first 2 moves
            if ((openingToPlay.equals(RANDOM_OPENING)) && (move < 2) && addRandomness
                && (rnd.nextInt(10) == 2)) {
                // Taken with a 1 in 10 chance (nextInt(10) returning 2), and only with
                // RANDOM_OPENING, randomness on and move 0 or 1.
                bestMove = getRandomInitialMove(board, sideToMove);
            }

            // A null from the book falls through to the engine.
            if ((bestMove == null) && useOpeningBook) {
                bestMove = getBookOpening(sideToMove, move, board, history);
            }

            if (bestMove == null) {
                // Only the engine result leads to the end-of-game checks below; random and book
                // moves go straight to the wait and IN_PROGRESS.
                bestMove = engine.getBestMove(sideToMove, board, history, abortIndicator, updateStats);
                // An aborted search returns at once, before any outcome check and without waiting
                // out minTimeToTake.
                if (abortIndicator.getAbort()) {
                    return Outcome.ABORTED;
                }

                // stalemate if the position is repeated three times
                if (threefoldRepetition(history)) {
                    // The history is tested as passed in; the move just found is not part of it.
                    log.info(STATUS_STALEMATE + " due to threefold repetition");
                    return Outcome.STALEMATE;
                }

                // check for insufficient winning pieces (2 kings)
                if (board.getPieces().size() == 2) {
                    log.info(STATUS_STALEMATE);
                    return Outcome.STALEMATE;
                }

                // A null engine move in an otherwise live game means the side has no move:
                // checkmate if it is in check, stalemate if not.
                if (bestMove == null) {
                    log.info("No moves for " + sideToMove.toString());
                    if (board.isSideInCheck(sideToMove)) {
                        log.info(Side.getOtherSide(sideToMove) + " checkmates " + sideToMove);
                        return sideToMove == Side.WHITE ? Outcome.BLACK_WINS : Outcome.WHITE_WINS;
                    } else {
                        log.info(STATUS_STALEMATE);
                        return Outcome.STALEMATE;
                    }
                }
            }

            // wait for minimum time to have taken
            final long timeToWait = (Stats.getStartTime() + minTimeToTake)
                - System.currentTimeMillis();
            // Example: Stats start at 10,000 ms, minTimeToTake 2,000, and now 11,500 give a 500 ms
            // sleep; zero or less means no wait.
            if (timeToWait > 0) {
                try {
                    // An interrupt only cuts the wait short; the move is still returned with
                    // IN_PROGRESS.
                    Thread.sleep(timeToWait);
                } catch (final InterruptedException e) {
                    // ignore
                }
            }
            return Outcome.IN_PROGRESS;
        } catch (final GetMoveException e) {
            e.printStackTrace();
            // Logs the board and the history's PGN before the exception is rethrown.
            Util.logException(e, sideToMove, log, new LogView(), board, history);
            throw e;
        }
    }

    /**
     * May still hold a move when the outcome was STALEMATE by repetition or bare kings, since
     * those checks run after the engine call.
     */
    public Move getBestMove() {
        return bestMove;
    }

    public String getOpeningToPlay() {
        return openingToPlay;
    }

    public boolean isAddRandomness() {
        return addRandomness;
    }

    /**
     * @return the useOpeningBook
     */
    public boolean isUseOpeningBook() {
        return useOpeningBook;
    }

    /**
     * @param addRandomness the addRandomness to set
     */
    public void setAddRandomness(boolean addRandomness) {
        this.addRandomness = addRandomness;
    }

    /**
     * @param opening the opening to play
     */
    public void setOpeningToPlay(String opening) {
        // Names not found among all openings fall back to RANDOM_OPENING.
        final Map<String, Opening> availableOpenings = openings.getAllopenings();
        if (!availableOpenings.containsKey(opening)) {
            opening = RANDOM_OPENING;
        }
        openingToPlay = opening;
    }

    /**
     * @param useOpeningBook the useOpeningBook to set
     */
    public void setUseOpeningBook(boolean useOpeningBook) {
        this.useOpeningBook = useOpeningBook;
    }

    /**
     * @param view the view to set
     */
    public void setView(ChessboardView view) {
        // Must be set before calculateBestMove reaches a random or book move, because both write
        // status to the view.
        this.view = view;
    }

}
