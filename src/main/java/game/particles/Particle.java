/*
 * Simulates one pooled particle whose state chooses its per-tick behaviour in update. State 0
 * drifts vertically until its timer runs out, 1 follows a linked particle, 2 tumbles with damped
 * bounces, and 3 falls until groundY and then dies. State 4 falls until groundY, then switches to
 * animation 3 and a 30-tick countdown in state 5; state 5 only counts down, and 6 steps through
 * its frames and dies after the last. Width and height always come from the current animation
 * frame.
 */
package game.particles;

import unit.AnimationFrames;
import unit.AnimationSet;

public class Particle {
   public int animIndex;
   public AnimationSet animation;
   public Particle linked;
   public double groundY;
   public double rotation = 0.0D;
   public double x;
   public double y;
   public double velocityX;
   public double velocityY;
   public boolean flipped;
   public boolean alive;
   public int state;
   public int layer;
   public int timer;
   public int width;
   public int height;
   public int frameTimer;
   public int frameIndex;
   public int frameCount;

   private void updateBounce() {
      this.velocityY += 0.1D;
      this.x += this.velocityX;
      this.y += this.velocityY;
      if (this.y >= this.groundY) {
         this.y = this.groundY;
         this.setAnimation(3);
         this.timer = 30;
         this.state = 5;
      }
   }

   /**
    * State 5 never kills the particle; it stays alive with timer 0, which lets
    * ParticleSystem.allocate reclaim it.
    */
   private void updateTimer() {
      --this.timer;
      if (this.timer <= 0) {
         this.timer = 0;
      }
   }

   private void updateFall() {
      this.velocityY += 0.1D;
      this.x += this.velocityX;
      this.y += this.velocityY;
      if (this.y >= this.groundY) {
         this.y = this.groundY - (double)this.height;
         this.alive = false;
      }
   }

   private void updateFrames() {
      --this.frameTimer;
      if (this.frameTimer <= 0) {
         ++this.frameIndex;
         if (this.frameIndex >= this.frameCount) {
            this.alive = false;
         } else {
            AnimationFrames frames = this.animation.frames[this.animIndex];
            // Frame i stays on screen for frameDurations[i] ticks.
            this.frameTimer = frames.frameDurations[this.frameIndex];
            GlyphQuad frame = frames.frameImages[this.frameIndex];
            this.width = frame.width;
            this.height = frame.height;
         }
      }
   }

   private void updateTumble() {
      this.rotation += this.flipped ? -6.0D : 6.0D;
      this.x += this.velocityX;
      this.y += this.velocityY;
      this.velocityY += 0.1D;
      // Example: landing with velocityY 3.0 rebounds at about -1.0; once the landing speed is 1.0
      // or less, the particle rests in state 5 with a long timer.
      if (this.y >= this.groundY - (double)this.height) {
         this.y = this.groundY - (double)this.height;
         if (this.velocityY > 1.0D) {
            this.velocityY = -0.333D * this.velocityY;
         } else {
            this.timer = 5184000;
            this.state = 5;
         }
      }
   }

   private void followParent() {
      // Widths are halved with integer division before centring, so odd widths round down; the
      // follower also dies together with its partner.
      this.x = this.linked.x + (double)(this.linked.width / 2) - (double)(this.width / 2);
      this.alive = this.linked.alive;
   }

   private void updateFade() {
      --this.timer;
      this.y += this.velocityY;
      if (this.timer <= 0) {
         this.alive = false;
      }
   }

   public void update() {
      switch(this.state) {
      case 0:
         this.updateFade();
         break;
      case 1:
         this.followParent();
         break;
      case 2:
         this.updateTumble();
         break;
      case 3:
         this.updateFall();
         break;
      case 4:
         this.updateBounce();
         break;
      case 5:
      default:
         this.updateTimer();
         break;
      case 6:
         this.updateFrames();
      }
   }

   public void setAnimation(int idx) {
      if (this.animIndex != idx) {
         // keep the bottom edge in place when the frame size changes
         int bottom = (int)this.y + this.height;
         this.animIndex = idx;
         this.frameIndex = 0;
         AnimationFrames frames = this.animation.frames[idx];
         this.frameCount = frames.frameCount;
         this.frameTimer = frames.frameDurations[0];
         GlyphQuad frame = frames.frameImages[0];
         this.width = frame.width;
         this.height = frame.height;
         this.y = (double)(bottom - this.height);
      }
   }
}
