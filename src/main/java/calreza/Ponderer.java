/*
 * Uses the opponent's thinking time. A background daemon thread guesses the human's next move with
 * a strength-1 search, plays it on a private board copy, then searches the computer's reply at
 * strength 1, 2 and upward to 20. Each depth that succeeds overwrites the volatile best move and
 * outcome, so other threads can read the latest result at any time. stopPondering sets the shared
 * abort indicator, which ends the running search and the loop. The caller then passes in the real
 * human move and checks whether the guess matched before it uses the pondered reply.
 */
package calreza;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import calreza.openings.Openings;
import calreza.views.LogView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Guesses the opponent's next move, then searches for the best reply at increasing depths until no move is found,
 * the maximum depth is reached or it is told to stop.
 */
public class Ponderer {

    private static final Logger log = LoggerFactory.getLogger(Ponderer.class);

    private Move actualHumanMove;
    /**
     * Written by the search thread and read by callers; null until the first depth finishes with a
     * usable move.
     */
    private volatile Move bestMoveSoFar;
    private volatile Outcome bestOutcomeSoFar;
    private Board board;
    private volatile Move guessedMove;
    private int move;
    private Side sideComputer;
    private Side sideHuman;
    /**
     * Incremented before each search, so it reports the depth being searched or last tried,
     * including one that was aborted.
     */
    private volatile int depth = 0;

    private volatile boolean shouldPonder = false;
    /**
     * Passed to every MoveFinder call the thread makes, so setting it aborts whichever search is
     * running.
     */
    private final AbortSearchIndicator abortSearchIndicator = new AbortSearchIndicator();

    private final MoveFinder moveFinder;

    private final PondererSearch pondererSearch;

    public Ponderer(Openings openings) {
        super();
        // A finder of its own, so the book and randomness settings changed in startPondering apply
        // only to pondering.
        moveFinder = new MoveFinder(openings);
        moveFinder.setView(new LogView());
        pondererSearch = new PondererSearch();
        // As a daemon, the thread does not keep the JVM running at exit.
        pondererSearch.setDaemon(true);
    }

    /**
     * @return the bestMoveSoFar
     */
    public Move getBestMoveSoFar() {
        return bestMoveSoFar;
    }

    /**
     * @return the bestOutcomeSoFar
     */
    public Outcome getBestOutcomeSoFar() {
        return bestOutcomeSoFar;
    }

    /**
     * @return the depth
     */
    public int getDepthReached() {
        return depth;
    }

    /**
     * Compares only origin and target squares; setHumanMove must be called first whenever a guess
     * exists.
     */
    public boolean guessedHumanMoveCorrectly() {
        return (guessedMove != null) && (actualHumanMove.getFromX() == guessedMove.getFromX())
            && (actualHumanMove.getFromY() == guessedMove.getFromY())
            && (actualHumanMove.getToX() == guessedMove.getToX())
            && (actualHumanMove.getToY() == guessedMove.getToY());
    }

    /**
     * @return the shouldPonder
     */
    public boolean isPondering() {
        return shouldPonder;
    }

    /**
     * @param actualHumanMove the actualHumanMove to set
     */
    public void setHumanMove(Move actualHumanMove) {
        this.actualHumanMove = actualHumanMove;
    }

    /**
     * pondererSearch is one Thread made in the constructor, and a Thread can be started only once,
     * so each Ponderer ponders once. The board is copied so the search leaves the caller's board
     * alone.
     */
    public void startPondering(Board board, Side sideHuman, int move) {
        shouldPonder = true;
        abortSearchIndicator.setAbort(false);
        this.board = board.copy();
        moveFinder.setUseOpeningBook(false);
        moveFinder.setAddRandomness(false);
        this.sideHuman = sideHuman;
        sideComputer = Side.getOtherSide(sideHuman);
        this.move = move;
        pondererSearch.start();
    }

    public void stopPondering() {
        shouldPonder = false;
        abortSearchIndicator.setAbort(true);
    }

    class PondererSearch extends Thread {

        /**
         * Empty for every search, so the repetition check in calculateBestMove never has enough
         * moves to fire.
         */
        private final List<Move> gameHistory = Collections.unmodifiableList(new ArrayList<Move>());

        @Override
        public void run() {
            log.info("Guessing next move for " + sideHuman);
            try {
                final Engine guessEngine = new MeditaEngine(true, new LogView());
                guessEngine.setStrength(1);
                // minTimeToTake 0 and updateStats false mean no waiting, and the global Stats are
                // not reset by background searches.
                moveFinder.calculateBestMove(board.copy(), gameHistory, guessEngine, sideHuman, 0, move,
                    abortSearchIndicator, false);
                guessedMove = moveFinder.getBestMove();

                if (guessedMove == null) {
                    log.info("Can't guess next move as " + sideHuman
                        + " has no possible moves - stopping");
                    return;
                } else {
                    log.info("Guessed next move for " + sideHuman + " is "
                        + guessedMove.getMoveDescription());
                    // The guess is played on the ponderer's board so the replies answer it, and
                    // move is advanced to match.
                    board.makeMove(guessedMove);
                    move++; // increment move as we now want the best move for
                    // computer
                }

                while (shouldPonder && (depth < 20)) {
                    depth++;
                    log.info("Searching to depth " + depth + " for best move");
                    final Engine replyEngine = new MeditaEngine(true,
                        new LogView());
                    replyEngine.setStrength(depth);
                    // Each depth searches a fresh copy, so the ponderer's board stays at the
                    // position after the guess.
                    final Outcome outcome = moveFinder.calculateBestMove(board.copy(), gameHistory,
                        replyEngine, sideComputer, 0, move, abortSearchIndicator, false);
                    final Move bestMove = moveFinder.getBestMove();
                    // No move, STALEMATE or ABORTED ends pondering and keeps the previous depth's
                    // result; a win for either side is still stored.
                    if ((bestMove == null)
                        || !((outcome == Outcome.IN_PROGRESS) || (outcome == Outcome.WHITE_WINS)
                            || (outcome == Outcome.BLACK_WINS))) {
                        log.info("Can't find best move for depth " + depth + " - stopping");
                        shouldPonder = false;
                    } else {
                        log.info("Found best move for depth " + depth + " is "
                            + bestMove + ", outcome is " + outcome);
                        bestMoveSoFar = bestMove;
                        bestOutcomeSoFar = outcome;
                    }
                }

                log.info("Pondering finished, best move = " + bestMoveSoFar);
            } catch (final GetMoveException e) {
                log.error("Error getting best move", e);
            }
        }
    }
}
