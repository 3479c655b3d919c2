/*
 * Holds four fixed int constants, grouped under one final class.
 */
package app.ids;

public final class DimenIds {
    public static final int firstId = 2130771997;
    public static final int secondId = 2130771998;
    public static final int thirdId = 2130771999;
    public static final int fourthId = 2130772000;
}
