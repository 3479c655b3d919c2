/*
 * Owns a fixed pool of 256 particles and spawns effects into it. Each spawn method claims slots
 * through allocate, loads sprite and animation data into the particle through the AnimationCache,
 * then sets its state, layer, position and velocity. update advances every live particle by one
 * tick, and draw passes each live particle's current frame to the RenderQueue with groundY as its
 * depth. When no slot is free and no live particle's timer has reached zero, the spawn is skipped
 * silently.
 */
package game.particles;

import unit.AnimationCache;
import unit.AnimationFrames;
import wargame.RandomUtil;

public class ParticleSystem {
   private final AnimationCache loader;
   private final Particle[] particles;
   private final RenderQueue renderQueue;

   public ParticleSystem(AnimationCache animLoader, RenderQueue renderQueue) {
      this.loader = animLoader;
      this.renderQueue = renderQueue;
      this.particles = new Particle[256];

      for(int i = 0; i < 256; ++i) {
         this.particles[i] = new Particle();
      }

   }

   // takes a free slot first, otherwise reuses a live particle whose timer has run out
   private Particle allocate() {
      Particle p = null;

      int i;
      Particle candidate;
      for(i = 0; i < 256; ++i) {
         candidate = this.particles[i];
         if (!candidate.alive) {
            p = candidate;
            break;
         }
      }

      if (p != null) {
         p.alive = true;
         // Only alive, timer and rotation are reset here; every other field keeps its old value,
         // so each spawn method must set whatever its state reads. The long timer keeps the
         // particle out of the reclaim pass until a spawn method or state 5 shortens it.
         p.timer = 5184000;
         p.rotation = 0.0D;
         return p;
      } else {
         for(i = 0; i < 256; ++i) {
            candidate = this.particles[i];
            // A live particle can be reclaimed only once its timer is 0 or below, for example a
            // state-5 particle that has finished counting down.
            if (candidate.alive && candidate.timer <= 0) {
               p = candidate;
               break;
            }
         }

         if (p != null) {
            p.alive = true;
            p.timer = 5184000;
            p.rotation = 0.0D;
            return p;
         } else {
            return null;
         }
      }
   }

   public void spawnBlood(int startX, int startY, int groundY) {
      Particle p = this.allocate();
      if (p != null) {
         int r = 5;
         p.state = 4;
         this.loader.loadAnimation("data/gfx/blood.dat", "data/anim/blood.dat", p, -1);
         p.setAnimation(0);
         p.layer = 1;
         p.x = (double)startX;
         p.y = (double)startY;
         // Drops land at slightly different heights because groundY is jittered by
         // nextIntInRange(-5, 5); velocities are in tenths, so a roll of 3 gives 0.3 per tick.
         p.groundY = (double)(groundY + RandomUtil.nextIntInRange(-r, r));
         // Centres the sprite on the start point using the particle's current width and height.
         p.x -= (double)(p.width / 2);
         p.y -= (double)(p.height / 2);
         p.velocityX = (double)RandomUtil.nextIntInRange(-5, 5) / 10.0D;
         p.velocityY = (double)RandomUtil.nextIntInRange(-2, 2) / 10.0D;
      }
   }

   public void spawnExplosion(int x, int y, int groundY) {
      Particle p = this.allocate();
      if (p != null) {
         p.state = 6;
         this.loader.loadAnimation("data/gfx/explosion.dat", "data/anim/explosion.dat", p, -1);
         p.setAnimation(0);
         p.layer = 1;
         // State 6 never decrements timer, so this value only keeps the explosion out of the
         // reclaim pass until its frames finish.
         p.timer = 108000;
         y = y - p.height / 2 + RandomUtil.nextIntInRange(-2, 2);
         p.x = (double)x;
         p.y = (double)y;
         p.groundY = (double)groundY;
      }
   }

   public void spawnPockmark(int x, int y) {
      int lx = RandomUtil.nextIntInRange(x - 10, x + 10);
      int ly = RandomUtil.nextIntInRange(y - 10, y + 10);
      Particle p = this.allocate();
      if (p != null) {
         this.loader.loadAnimation("data/gfx/pockmark.dat", "data/anim/no_anim.dat", p, -1);
         p.setAnimation(0);
         p.layer = 0;
         p.x = (double)lx;
         // Centres the mark vertically on ly using the first frame's height, and ly also becomes
         // its depth.
         p.y = (double)(ly - p.animation.frames[0].frameImages[0].height / 2);
         p.groundY = (double)ly;
         // The mark counts down 30 ticks in state 5 and then stays alive, reclaimable, as a decal.
         p.timer = 30;
         p.state = 5;

         // Up to seven ricochet sparks launch from the mark's centre; the loop stops at the first
         // failed allocation, and the mark stays even if no spark spawns.
         for(int i = 0; i < 7; ++i) {
            Particle r = this.allocate();
            if (r == null) {
               break;
            }

            r.state = 3;
            this.loader.loadAnimation("data/gfx/ricochet.dat", "data/anim/no_anim.dat", r, -1);
            r.setAnimation(0);
            r.layer = 0;
            r.x = p.x + (double)(p.width / 2) - (double)(r.width / 2);
            r.y = p.y;
            r.groundY = p.groundY;
            r.velocityX = (double)RandomUtil.nextIntInRange(-30, 30) / 10.0D;
            // Sparks always start moving upward; for example, nextInt returning 5 gives (5 + 10) /
            // -10 = -1.5 per tick.
            r.velocityY = (double)(RandomUtil.nextInt(20) + 10) / -10.0D;
         }
      }

   }

   public void spawnSmokeTrail(int x, int y, int groundY, boolean right) {
      Particle p = this.allocate();
      if (p != null) {
         p.state = 0;
         this.loader.loadAnimation("data/gfx/smoke_trail.dat", "data/anim/no_anim.dat", p, -1);
         p.setAnimation(0);
         p.layer = 1;
         p.timer = RandomUtil.nextIntInRange(15, 45);
         y = y - p.height / 2 + RandomUtil.nextIntInRange(-2, 2);
         // Offsets the puff one sprite width to the right or left of x, depending on direction.
         p.x = (double)(x + (right ? p.width : -p.width));
         p.y = (double)y;
         p.groundY = (double)groundY;
         // A negative velocity makes the puff rise; a roll of 4 gives -0.2 per tick until the
         // timer from nextIntInRange(15, 45) runs out.
         p.velocityY = (double)RandomUtil.nextIntInRange(3, 6) / -20.0D;
      }

   }

   public void update() {
      for(int i = 0; i < 256; ++i) {
         Particle p = this.particles[i];
         if (p.alive) {
            p.update();
         }
      }

   }

   public void draw() {
      for(int i = 0; i < 256; ++i) {
         Particle p = this.particles[i];
         if (p.alive) {
            AnimationFrames frames = p.animation.frames[p.animIndex];
            // groundY becomes the queue depth, so particles that stand lower on screen are drawn
            // later, over the ones above them.
            this.renderQueue.add(frames.frameImages[p.frameIndex], p.x, p.y, p.groundY, p.flipped, p.rotation, p.layer);
         }
      }

   }

   public void clear() {
      for(int i = 0; i < 256; ++i) {
         this.particles[i].alive = false;
      }

   }

   /**
    * Spawns a shadow in state 1 that tracks the horizontal centre of a tumbling sprite in state 2.
    * The shadow keeps its own ground height and dies together with the sprite.
    */
   public void spawnHelmetShadow(int startX, int startY, int startZ, boolean flipped, String animFile, int weaponIndex) {
      Particle part1 = this.allocate();
      if (part1 != null) {
         part1.state = 1;
         this.loader.loadAnimation("data/gfx/helmet_shadow.dat", "data/anim/no_anim.dat", part1, weaponIndex);
         part1.setAnimation(0);
         part1.layer = 1;
         part1.x = (double)startX;
         part1.y = (double)(startZ - part1.height / 2);
         part1.groundY = (double)startZ;
         Particle part2 = this.allocate();
         if (part2 == null) {
            // Without a partner the follower would read a stale or null linked field, so it is
            // released again.
            part1.alive = false;
         } else {
            part2.state = 2;
            this.loader.loadAnimation(animFile, "data/anim/no_anim.dat", part2, weaponIndex);
            part2.setAnimation(0);
            part2.layer = 1;
            part2.flipped = flipped;
            part2.x = part1.x;
            part2.y = (double)startY;
            part2.groundY = part1.groundY;
            part2.velocityX = (double)RandomUtil.nextIntInRange(7, 10) / 10.0D;
            part2.velocityY = (double)(RandomUtil.nextInt(10) + 20) / -10.0D;
            if (flipped) {
               // flipped mirrors the launch direction, and updateTumble also uses it to reverse
               // the spin.
               part2.velocityX *= -1.0D;
            }

            part1.linked = part2;
         }
      }

   }
}
