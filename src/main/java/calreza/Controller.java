/*
 * Declares what a game controller offers its callers. It covers moving through the game history
 * and a lifecycle that starts against a ChessboardView and can then be suspended, resumed, reset
 * or shut down. It also covers player, engine, opening and strength settings, and read-only views
 * of the game as FEN, PGN, move lists and status text. Engines join through addEngine and are read
 * back as a map keyed by String.
 */
package calreza;

import java.util.List;
import java.util.Map;

import calreza.openings.Openings;

import org.slf4j.Logger;

/**
 * Controller for playing a game. This contains the core logic for running the game loop
 * at a high level.
 */
public interface Controller
{
    /**
     * Navigation actions come with boolean queries of matching names (forward and isForwardMove,
     * undo and isUndoMove, undoAllMoves and isUndoAllMoves, fastForward and isFastForwardMove), so
     * whether each step applies can be checked before calling it.
     */
    void forward();
    boolean isForwardMove();
    boolean canRedoMove();
    void undo();
    void undoAllMoves();
    boolean isUndoMove();
    boolean isUndoAllMoves();
    void addEngine( Engine engine );
    /**
     * Starting and restoring a saved game are the only operations here that declare a checked
     * Exception, so callers of start must handle failure.
     */
    void start( ChessboardView chessboardView ) throws Exception;
    boolean isSuspended();
    void suspend();
    boolean isRunning();
    void setLog( Logger log );
    boolean isPonderingEnabled();
    void shutdown();
    void setPonderingEnabled( boolean ponderingEnabled );
    void newGame();
    void fastForward();
    boolean isFastForwardMove();
    boolean isGameInProgress();
    boolean isNewGame();
    boolean isHumanPlaying();
    boolean isHumanTurnToMove( Side side );
    void setPlayers( String playerWhite, String playerBlack );
    String getPlayerWhite();
    String getPlayerBlack();
    int getMoveNumber();
    String getOpening();
    void setOpening( String openingFileName );
    List<Move> getGameHistory();
    String getGameHistoryAsText();
    String getExtraGameInfo();
    Map<String, Engine> getEngines();
    String getFEN();
    void reset();
    boolean isStartNewGameImmediately();
    void setStartNewGameImmediately( boolean startNewGameImmediately );
    boolean isHumanPlayingWhite();
    boolean isHumanPlayingBlack();
    boolean isWhiteInCheck();
    boolean isBlackInCheck();
    void resume();
    /**
     * Restores a saved game from its FEN, its settings, its move history and the save format
     * version; failures surface as a checked Exception.
     */
    void newGame( String fen, String settings, String moveHistory, int version ) throws Exception;
    String getPGN();
    String getStatus( Outcome gameOutcome );
    boolean isWaitingForHumanMove();
    Logger getLog();
    int getStrengthWhite();
    void setStrengthWhite( int strengthWhite );
    int getStrengthBlack();
    void setStrengthBlack( int strengthBlack );
    long getMinTime();
    void setMinTime( long minTime );
    boolean isAutoAdjustWhiteStrength();
    void setAutoAdjustWhiteStrength( boolean autoAdjustWhiteStrength );
    boolean isAutoAdjustBlackStrength();
    void setAutoAdjustBlackStrength( boolean autoAdjustBlackStrength );
    Board getBoard();
    Openings getOpenings();
    Move getNextMoveInOpening();
}
