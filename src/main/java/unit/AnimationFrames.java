/*
 * Holds one animation's frame images, durations and offsets in parallel arrays.
 */
package unit;

import game.particles.GlyphQuad;

public class AnimationFrames {
    public GlyphQuad[] frameImages;
    public int[] frameDurations;
    public int[] frameOffsetX;
    public int[] frameOffsetY;
    public int frameCount;
}
