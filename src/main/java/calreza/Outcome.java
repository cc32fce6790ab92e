/*
 * Game states from calculateBestMove; IN_PROGRESS means play continues.
 */
package calreza;

public enum Outcome {

    IN_PROGRESS, WHITE_WINS, BLACK_WINS, STALEMATE, ABORTED
}
