/*
 * A mutable record filled in by loaders. ImageLoader sets only the size, coordX2, coordY2 and
 * textureId, leaving the top-left coordinates and the font fields at zero.
 */
package game.particles;

/**
 * One image region: its size in pixels, its top-left (coordX1, coordY1) and bottom-right (coordX2,
 * coordY2) texture coordinates and its texture. Font glyphs also carry their atlas position, draw
 * offset and pen advance.
 */
public class Glyph {
   public int x;
   public int y;
   public int width;
   public int height;
   public int offsetX;
   public int offsetY;
   public int advanceX;
   public int textureId;
   public float coordX1;
   public float coordY1;
   public float coordX2;
   public float coordY2;
}
