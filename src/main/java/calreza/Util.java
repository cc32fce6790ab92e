/*
 * Holds shared status strings and file suffixes. Static helpers normalise move text and PGN, build
 * the new-game prompt, and write an exception to the log together with the board and the move
 * history.
 */
package calreza;

import java.util.List;

import calreza.views.LogView;

import org.slf4j.Logger;

public class Util {

    public static final String STATUS_YOU_WIN = "You win!";
    public static final String STATUS_YOU_LOSE = "You lose!";
    public static final String RANDOM_OPENING = "Random opening";

    public static final String STATUS_WHITE_WINS = "White wins";
    public static final String STATUS_BLACK_WINS = "Black wins";
    public static final String STATUS_STALEMATE = "Stalemate";

    public static final String GAME_ABORTED = "Game aborted";
    public static final String saveSuffix = ".save";
    public static final String pgnSuffix = ".pgn";

    // internal game save format version number
    public static final int SAVE_FORMAT_VERSION = 3;

    public static String cleanNotation(String notation) {
        // 0-0-0 is replaced before 0-0; in the other order the long castle would turn into O-O-0.
        String cleaned = notation.replace("\r", " ").replace("\n", " ").replace("0-0-0", "O-O-O")
            .replace("0-0", "O-O");
        // collapse runs of spaces into a single space
        while (cleaned.contains("  ")) {
            // Each pass shortens a run, e.g. five spaces become three, then two, then one.
            cleaned = cleaned.replace("  ", " ");
        }
        return cleaned;
    }

    public static String cleanPGN(String pgn) {
        // Puts each tag on its own line, e.g. two tags on one line followed by " 1. e4" become two
        // tag lines and then a line starting with 1. e4.
        return pgn.trim().replace("]", "]\n").replace(" [", "[").replace("\n\n", "\n")
            .replace(" 1.", "1.");
    }

    public static void displayBoard(Board board) {
        final LogView view = new LogView();
        view.renderBoard(board, Side.WHITE, null, false);
    }

    /**
     * String representation of the start of a new game - what sides are playing who.
     */
    public static String getNewGamePrompt(boolean gameInProgress, String openingToPlay,
            String whiteSideName, String blackSideName) {
        final StringBuilder newGamePrompt = new StringBuilder();
        newGamePrompt.append(gameInProgress ? "Game in progress.  Start new game: "
            : "New game: ");
        newGamePrompt.append(whiteSideName);
        newGamePrompt.append(" v ");
        newGamePrompt.append(blackSideName);
        // The opening is named only when a specific one is chosen, e.g. a random opening gives New
        // game: Human v Computer?
        if (!Util.RANDOM_OPENING.equals(openingToPlay)) {
            newGamePrompt.append(" with " + openingToPlay);
        }
        newGamePrompt.append("?");

        return newGamePrompt.toString();
    }

    public static String indent(int indent) {
        final StringBuilder str = new StringBuilder();
        // Three spaces per level, e.g. indent(2) gives six; zero or a negative level gives an
        // empty string.
        for (int i = 0; i < indent * 3; i++) {
            str.append(" ");
        }
        return str.toString();
    }

    public static void logErrorDetails(String msg, Logger log) {
        log.error(msg);
    }

    public static void logException(Exception e, Side sideToMove, Logger log, LogView view,
            Board board, List<Move> moveHistory) {
        log.error("Exception occurred", e);
        // A null side skips only this line.
        if (sideToMove != null) {
            Util.logErrorDetails("Side to move:" + sideToMove.toString(), log);
        }
        Util.logErrorDetails("Board:", log);
        view.renderBoard(board, sideToMove, Outcome.IN_PROGRESS, false);
        if (moveHistory != null) {
            // PgnGenerator replays moveHistory from the initial position, so this line means
            // something only when the history starts there.
            log.info("PGN: " + new PgnGenerator().getPGN("White", "Black", moveHistory));
            Util.logErrorDetails("Move history:", log);
            for (final Move move : moveHistory) {
                Util.logErrorDetails(move.toString(), log);
            }
        }
    }

}
