/*
 * Normalises the difference of two points into out. From (0,0) to (3,4) the length is 5, so out
 * becomes (0.6, 0.8).
 */
package wargame;

public class DirectionUtil {
    /** Sets out to the unit vector from (x0,y0) toward (x1,y1), or to (0,0) when they coincide. */
    public static void computeDirection(double x0, double y0, double x1, double y1, Vector2 out) {
        double dx = x1 - x0;
        double dy = y1 - y0;
        double length = Math.sqrt(dx * dx + dy * dy);
        out.x = length == 0 ? 0 : dx / length;
        out.y = length == 0 ? 0 : dy / length;
    }
}
