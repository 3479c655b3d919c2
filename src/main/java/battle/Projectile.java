/*
 * Holds one projectile's state as public mutable fields with no behaviour of its own. Battle code
 * sets and reads the position, velocity, target point, damage and the two quads for shell and
 * shadow.
 */
package battle;

import game.particles.GlyphQuad;

/**
 * A rocket in flight, from the battle's pool of 400. y is the shell's screen height and z its
 * ground line; hit decides at firing time whether it explodes at the target.
 */
public class Projectile {
    public boolean active;
    public boolean flipped;
    public boolean hit;
    public double x;
    public double y;
    public double z;
    public double velX;
    public double velY;
    public double targetX;
    public double targetZ;
    public int damage;
    public GlyphQuad shell;
    public GlyphQuad shadow;
}
