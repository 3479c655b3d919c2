/*
 * Holds three fixed int constants, grouped under one final class.
 */
package app.ids;

public final class DrawableIds {
    public static final int firstId = 2131296258;
    public static final int secondId = 2131296295;
    public static final int thirdId = 2131296307;
}
