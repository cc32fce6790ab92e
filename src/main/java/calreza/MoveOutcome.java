/*
 * Move kinds; PgnGenerator writes the two castle values as O-O and O-O-O.
 */
package calreza;

public enum MoveOutcome {

    CAN_MOVE_NO_CAPTURE, CAN_MOVE_WITH_CAPTURE, CAN_MOVE_WITH_CAPTURE_EN_PASSANT,
    CAN_MOVE_WITH_CASTLE_KINGS_SIDE, CAN_MOVE_WITH_CASTLE_QUEENS_SIDE, CANNOT_MOVE, LOADED_FROM_SAVED_GAME;
}
