/*
 * The two colours a board square can have.
 */
package calreza;

public enum SquareColour {

    WHITE, BLACK
}
