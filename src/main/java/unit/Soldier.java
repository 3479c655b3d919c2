/*
 * Simulates one battle unit per tick. update advances the animation, applies gravity and lands the
 * unit on posZ. While alive it picks a random enemy from battle.units and cycles through firing,
 * fireDelay and reloading. A hit calls the target's takeDamage, which on a killing blow spawns
 * effects and switches to the dead state. Bit 2 of battle.flags gates particles and bit 1 gates
 * sounds. animation, random and battle must be set before update runs.
 */
package unit;

import java.util.Random;

import audio.SoundPlayer;
import battle.Battle;
import game.particles.GlyphQuad;
import game.particles.ParticleSystem;

public class Soldier {

    public boolean active;
	public int width;
	public int height;
    public double posX;
    /**
     * posY is the top edge. The unit lands when its bottom edge (posY + height) reaches posZ.
     */
    public double posY;
    public double posZ;
	public AnimationSet animation;
	public AnimationSet extraAnimation;
	public GlyphQuad shadowImage;
	public Random random;
	public boolean flipped;
	public int frameIndex;
	/**
	 * Ticks left before advanceFrame moves to the next frame.
	 */
	public int frameTimer;
	public int frameCount;
    public double velocityX;
    public double velocityY;
	/**
	 * Indexes animation.frames; the code uses 0 for standing, 1 for attacking and 3 for dead.
	 */
	public int animationState;
    /**
     * Set to 0 when a dead unit lands, and raised by 8 on each tick a dead unit is still moving.
     */
    public double deathDelay;
    public boolean hasHelmet;
    public int colour;
    public int health;
    public int accuracy;
    public int clip;
    /**
     * Ticks until the clip is refilled. While it is above zero the unit does nothing else.
     */
    public int reloadTimer;
    public int fireDelay;
    public int damage;
    /**
     * Type 0 resolves the shot here; any other value goes to battle.fireProjectile.
     */
    public int weaponType;
    public int team;
    public int unitType;
    public Battle battle;
    private final SoundPlayer soundPlayer;
    public Soldier target;
    private final ParticleSystem graphics;

    public Soldier(ParticleSystem graphics, SoundPlayer soundPlayer) {
        this.graphics = graphics;
        this.soundPlayer = soundPlayer;
    }

    /**
     * Scans the first 100 slots of battle.units for up to 20 active, living units on other teams,
     * then returns one at random or null. For example, with 3 candidates it uses nextInt(3).
     */
    private Soldier findTarget() {
	    Soldier[] potentialTargets = new Soldier[20];
	    int count = 0;
	    for (int i = 0; i < 100; i++) {
	        if ((battle.units[i] != null) && (battle.units[i].active) && (battle.units[i].health > 0)) {
	            if (battle.units[i].team != team) {
	                potentialTargets[count++] = battle.units[i];
	                if (count >= 20) break;
                }
            }
        }
	    if (count == 0) return null;
	    return potentialTargets[random.nextInt(count)];
    }

    private void playPainSound() {
        // Picks one of five clips with equal chance; default covers value 4.
        switch (random.nextInt(5)) {
            case 0:
                soundPlayer.play("sound/29619__erdie__pain-male4.ogg");
                break;
            case 1:
                soundPlayer.play("sound/44263__erdie__male-fight03.ogg");
                break;
            case 2:
                soundPlayer.play("sound/44265__erdie__male-fight05.ogg");
                break;
            case 3:
                soundPlayer.play("sound/44267__erdie__male-fight07.ogg");
                break;
            default:
                soundPlayer.play("sound/44268__erdie__male-fight08.ogg");
                break;
        }
    }

    private void drawHelmet(int destX, int destY, int zPos, boolean flipped, int colour) {
        graphics.spawnHelmetShadow(destX, destY, zPos, flipped, "data/gfx/helmet.dat", colour);
    }

    private void drawDecoration(int destX, int destY, int zPos, boolean flipped, String graphicsName) {
        String path = "data/gfx/" + graphicsName + "_decoration.dat";
        graphics.spawnHelmetShadow(destX, destY, zPos, flipped, path, -1);
    }

    /**
     * When frameTimer runs out, moves to the next frame. At the end an attack switches back to
     * standing and other states loop to frame 0. Width and height follow the new frame's image.
     */
    private void advanceFrame() {
	    if (--frameTimer <= 0) {
	        frameIndex++;
	        if (frameIndex >= frameCount) {
	            // an attack plays once, then the unit stands again
	            if (animationState == 1) {
                    setAnimation(0);
	            } else {
                    frameIndex = 0;
                }
            }
            // Read after the wrap, so after an attack ends this reads the standing frames at index
            // 0.
            AnimationFrames frames = animation.frames[animationState];
	        frameTimer = frames.frameDurations[frameIndex];

            GlyphQuad image = frames.frameImages[frameIndex];
            width = image.width;
            height = image.height;
        }
    }

    /**
     * Does nothing when the state is unchanged, so calling setAnimation(1) on every shot doesn't
     * restart the attack. It keeps the bottom edge fixed: with posY 100 and height 20 the bottom
     * is 120, and a 30-high frame gives posY 90.
     */
    public void setAnimation(int state) {
	    if (animationState == state) return;
	    int bottomPosition = (int) posY + height;
	    animationState = state;
	    frameIndex = 0;

	    AnimationFrames frames = animation.frames[state];
	    frameCount = frames.frameCount;
	    frameTimer = frames.frameDurations[frameIndex];

	    GlyphQuad image = frames.frameImages[frameIndex];
	    width = image.width;
	    height = image.height;

	    posY = bottomPosition - height;
    }

    /**
     * Health is clamped at 0. A killing blow spawns 20 blood particles, the helmet shadow with the
     * flip reversed, the decoration if hasHelmet, and a pain sound. A blow that doesn't kill
     * spawns one blood particle.
     */
    public void takeDamage(int damage) {
	    health -= damage;
	    if (health <= 0) {
	        health = 0;
	        if ((battle.flags & 2) == 2) {
                for (int i = 0; i < 20; i++) {
                    graphics.spawnBlood((int) posX + width / 2, (int) posY + height / 2, (int) posZ);
                }
                drawHelmet((int) posX, (int) posY, (int) posZ, !flipped, colour);
                if (hasHelmet) {
                    drawDecoration((int) posX, (int) posY, (int) posZ, flipped, battle.sides[team].unitStats[unitType].helmetName);
                }
            }
	        if ((battle.flags & 1) == 1) {
	            playPainSound();
            }
	        // Cleared so that a later takeDamage on the same dead unit skips the decoration.
	        hasHelmet = false;
            setAnimation(3); // dead
        } else {
            if ((battle.flags & 2) == 2) {
                graphics.spawnBlood((int) posX + width / 2, (int) posY + height / 2, (int) posZ);
            }
        }
    }

    /**
     * Steps run in order: animation, movement, landing, then a dead unit stops. A living unit then
     * targets, waits out reloading or fireDelay, and fires.
     */
    public void update() {
	    advanceFrame();
	    posX += velocityX;

	    velocityY += 0.4; // gravity
        if (velocityY > 12) velocityY = 12; // terminal velocity
        posY += velocityY;
        // Landing zeroes both velocities, so deathDelay grows only while a dead unit is still
        // airborne.
        if (posY + height >= posZ) {
            posY = posZ - height;
            velocityX = 0;
            velocityY = 0;
            if (health <= 0) {
                deathDelay = 0;
                setAnimation(3); // dead
            }
        }

        if (health <= 0) {
            if ((velocityX != 0) || (velocityY != 0)) {
                deathDelay += 8.0;
            }
            return;
        }

        // A found target is kept across ticks and replaced only once it dies.
        if ((target == null) || (target.health <= 0)) {
            target = findTarget();
        }
        if (target == null) return;

        if (reloadTimer > 0) {
            reloadTimer--;
            // Finishing a reload refills the clip from the type's stats, and a fireDelay of 0 lets
            // the unit fire next tick.
            if (reloadTimer <= 0) {
                clip = battle.sides[team].unitStats[unitType].clipSize;
                fireDelay = 0;
            }
            return;
        } else if (fireDelay > 0) {
            fireDelay--;
            return;
        }
        setAnimation(1); // attack
        if ((battle.flags & 1) == 1) {
            soundPlayer.play("sound/275151__bird-man__gun-shot.ogg");
        }

        if (weaponType == 0) {
            // nextInt(100) gives 0 to 99 and the test is <=, so accuracy 50 hits on 51 of 100
            // values and accuracy 99 or more always hits.
            if (random.nextInt(100) <= accuracy) {
                target.takeDamage(damage);
            } else {
                // On a miss there is a 1 in 6 chance of a pockmark at the target's feet and a
                // flyby sound.
                if (random.nextInt(6) == 0) {
                    if ((battle.flags & 2) == 2) {
                        graphics.spawnPockmark((int) target.posX + target.width / 2, (int) target.posZ);
                    }
                    if ((battle.flags & 1) == 1) {
                        soundPlayer.play("sound/90784__kmoon__bullet-flyby-4.ogg"); // Close whizz
                    }
                }
            }
        } else {
            battle.fireProjectile(this);
            if ((battle.flags & 1) == 1) {
                soundPlayer.play("sound/458669__jorgerosa__missile-launch.ogg");
            }
        }
        // After each shot the unit either reloads when the clip is empty or waits fireRate ticks.
        // For example, clip 1 becomes 0, so reloadTimer is set to reloadSpeed.
        clip--;
        if (clip <= 0) {
            reloadTimer = battle.sides[team].unitStats[unitType].reloadSpeed;
        } else {
            fireDelay = battle.sides[team].unitStats[unitType].fireRate;
        }
    }
}
