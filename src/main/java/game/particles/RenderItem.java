/*
 * Holds one queued sprite draw; compareTo puts visible items first in ascending depth and hidden
 * ones after, so a sort leaves the drawable items at the front.
 */
package game.particles;

public class RenderItem implements Comparable<RenderItem> {
   public int x;
   public int y;
   public int depth;
   int layer;
   float rotation;
   boolean flipped;
   public boolean visible;
   public GlyphQuad quad;

   @Override
   public int compareTo(RenderItem other) {
      if (this.visible && other.visible) {
         return this.depth - other.depth;
      } else if (this.visible) {
         return -1;
      } else {
         return !other.visible ? 0 : 1;
      }
   }
}
