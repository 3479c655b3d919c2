/*
 * A mutable integer point; both fields start at 0.
 */
package wargame;

/** A point in whole pixels. */
public class Position {
    public int x;
    public int y;
}
