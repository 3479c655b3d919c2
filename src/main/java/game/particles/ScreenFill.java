/*
 * A static helper that forwards a solid fill to the given Canvas, which queues it as an untextured
 * quad.
 */
package game.particles;

/**
 * Solid rectangles in design units, RGB 0-255 and alpha 0-1.
 */
public class ScreenFill {
   public static void fill(int x, int y, int width, int height, float r, float g, float b, float a, Canvas canvas) {
      canvas.fillRect(x, y, width, height, r, g, b, a);
   }
}
