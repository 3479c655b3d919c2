/*
 * Holds a single fixed int constant in its own final class.
 */
package app.ids;

public final class LayoutIds {
    public static final int singleId = 2131689472;
}
