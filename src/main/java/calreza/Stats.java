/*
 * Holds global static statistics for the current move's search and formats them into one status
 * line. resetMove restarts the clock and the counters and notifies the single registered listener.
 * The public fields are written directly, with no setters.
 */
package calreza;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class Stats {

    public static Move bestMove;
    /**
     * When set, getAllStats returns it word for word instead of building the line.
     */
    public static String details;
    public static long startTime;

    /**
     * Groups thousands, e.g. 1234567 shows as 1,234,567 in an English locale.
     */
    private static final NumberFormat movesFormatter = new DecimalFormat("###,###,###,###,##0");
    private static final NumberFormat searchPercentCompleteFormatter = new DecimalFormat("##0.00");

    public static int numOfMoves = 0;
    public static StatsListener statsListener;

    // search percent complete
    public static float searchPercentComplete = 0.0f;

    public static String getAllStats() {

        if (details != null) {
            return details;
        }

        final StringBuilder sb = new StringBuilder();

        if (searchPercentComplete > 0) {
            // Capped for display, e.g. 103.5 shows as Search=100.00%.
            final float s = Math.min(100, searchPercentComplete);
            sb.append(" Search=" + searchPercentCompleteFormatter.format(s) + "%.");
        }

        if (bestMove != null) {
            sb.append(" Best=" + bestMove.toAlgebraicNotation() + ".");
        }

        if (numOfMoves > 0) {
            sb.append(" Moves=" + getNumOfMovesFormatted() + ".");
        }

        if (getMovesPerSecond() > 0) {
            sb.append(" Moves/sec=" + getMovesPerSecondFormatted() + ".");
        }

        return sb.toString().trim();
    }

    public static long getElapsedTime() {
        // At least 1 ms, so getMovesPerSecond never divides by zero right after a reset.
        return Math.max(1, System.currentTimeMillis() - startTime);
    }

    public static long getMovesPerSecond() {
        final double elapsedSecs = getElapsedTime() / 1000.0;
        // E.g. 5000 moves in 2000 ms is 2.0 s, which gives 2500 moves per second.
        return (int) (numOfMoves / elapsedSecs);
    }

    public static String getMovesPerSecondFormatted() {
        return movesFormatter.format(getMovesPerSecond());
    }

    public static String getNumOfMovesFormatted() {
        return movesFormatter.format(numOfMoves);
    }

    public static long getStartTime() {
        return startTime;
    }

    public static void notifyChanged() {
        if (statsListener != null) {
            statsListener.statsUpdated();
        }
    }

    public static void resetGame() {
        // A new game needs only the per-move reset.
        resetMove();
    }

    public static void resetMove() {
        startTime = System.currentTimeMillis();
        numOfMoves = 0;
        searchPercentComplete = 0f;
        bestMove = null;
        details = null;
        notifyChanged();
    }

    public static interface StatsListener {

        void statsUpdated();
    }
}
