/*
 * Wraps one ImageLoader reference, fixed at construction, so holders of this object reach the
 * shared image cache.
 */
package core;

import game.particles.ImageLoader;

/**
 * Holds the image loader for sprite users; drawing itself goes through game.particles.Canvas.
 */
public class SpriteBatcher {
    public final ImageLoader images;

    public SpriteBatcher(ImageLoader images) {
        this.images = images;
    }
}
