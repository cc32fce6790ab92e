/*
 * The two players; getOtherSide maps each side to its opponent.
 */
package calreza;

public enum Side {

    WHITE, BLACK;

    public static Side getOtherSide(Side side) {
        return side == Side.WHITE ? Side.BLACK : Side.WHITE;
    }
}
