/*
 * Collects up to 1024 sprite draws per frame in reusable RenderItem slots, then flush sorts them
 * by depth and draws them layer by layer. add fills the next slot and drops anything beyond
 * capacity. flush never resets the count, so reset must run between frames to mark every slot
 * hidden and start again from slot 0.
 */
package game.particles;

import java.util.Arrays;

public class RenderQueue {
   private final RenderItem[] items;
   private int count;

   public RenderQueue() {
      this.items = new RenderItem[1024];

      for(int i = 0; i < 1024; ++i) {
         this.items[i] = new RenderItem();
      }

   }

   public void add(GlyphQuad quad, double x, double y, double groundY, boolean flipped, double rotation, int layer) {
      if (this.count < 1024) {
         RenderItem item = this.items[this.count];
         item.visible = true;
         item.quad = quad;
         item.flipped = flipped;
         item.rotation = (float)rotation;
         item.layer = layer;
         item.x = (int)x;
         item.y = (int)y;
         item.depth = (int)groundY;
         ++this.count;
      }
   }

   public void reset() {
      this.count = 0;
      RenderItem[] all = this.items;
      int length = all.length;

      for(int i = 0; i < length; ++i) {
         RenderItem item = all[i];
         item.visible = false;
      }

   }

   public void flush(Canvas renderer) {
      // Sorting the whole array is fine because the slots are interchangeable.
      Arrays.sort(this.items);
      boolean foundHidden = false;

      int i;
      RenderItem item;
      // after sorting, every visible item must come before the hidden ones
      for(i = 0; i < 1024; ++i) {
         item = this.items[i];
         if (!item.visible) {
            foundHidden = true;
         }

         if (foundHidden && item.visible) {
            throw new RuntimeException("Not drawing visible item!");
         }
      }

      // Three passes draw layers 0, 1 and 2 in that order, keeping depth order within each layer;
      // each pass stops at the first hidden item, and an item on any other layer is never drawn.
      for(i = 0; i < 3; ++i) {
         for(int j = 0; j < 1024; ++j) {
            item = this.items[j];
            if (!item.visible) {
               break;
            }

            if (item.layer == i) {
               renderer.setFlipped(item.flipped);
               renderer.setRotation(item.rotation);
               renderer.draw(item.quad, item.x, item.y);
            }
         }
      }

   }
}
