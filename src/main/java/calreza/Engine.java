/*
 * Defines a move-choosing player: getBestMove picks a Move for a side from a board and candidate
 * moves, and its strength is set through setStrength.
 */
package calreza;

import java.util.List;

import org.slf4j.Logger;

public interface Engine
{
    String getName();
    void restart();
    /**
     * A search can be stopped through abortSearchIndicator; failure is reported as
     * GetMoveException rather than a null move.
     */
    Move getBestMove( Side side, Board board, List<Move> moves, AbortSearchIndicator abortSearchIndicator, boolean updateStats ) throws GetMoveException;
    boolean isStarted();
    void setStrength( int strength );
    int getMaxStrength();
    int getMinStrength();
    void setLog( Logger log );
    Logger getLog();
}
