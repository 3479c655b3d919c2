/*
 * A mutable double-precision 2D vector, written in place by DirectionUtil.computeDirection.
 */
package wargame;

public class Vector2 {
    public double x;
    public double y;
}
