/*
 * A mutable integer rectangle. The no-argument constructor leaves all four fields at zero, and the
 * public fields let callers reuse one instance.
 */
package game.particles;

/**
 * Integer rectangle: top-left x, y and size.
 */
public class Rect2 {
   public int x;
   public int y;
   public int width;
   public int height;

   public Rect2() {
   }

   public Rect2(int x, int y, int width, int height) {
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
   }
}
