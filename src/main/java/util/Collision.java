/*
 * Axis-aligned rectangle overlap with strict comparisons: boxes that only share an edge, such as x
 * 0 width 10 and x 10, do not overlap.
 */
package util;

public class Collision {
    /** True when box a (x, y, width, height) and box b overlap. */
    public static boolean overlaps(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        return ax < bx + bw && bx < ax + aw && ay < by + bh && by < ay + ah;
    }
}
