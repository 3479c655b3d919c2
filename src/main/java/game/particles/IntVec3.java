/*
 * Mutable holder for three integer coordinates, x, y and z.
 */
package game.particles;

public class IntVec3 {
   public int x;
   public int y;
   public int z;
}
