/*
 * A three-valued answer: yes, no, or not yet known.
 */
package calreza;

public enum Possibility {

    YES, NO, UNKNOWN
}
