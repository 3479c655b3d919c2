/*
 * Holds a position, a size and an enabled flag read through getEnabled.
 */
package game.particles;

public class Box {
   public float x;
   public float y;
   public float width;
   public float height;
   private boolean enabled;

   public boolean getEnabled() {
      return this.enabled;
   }
}
