/*
 * Loads every effect, and for colours 0 through 10 every helmet, helmet shadow and soldier sheet,
 * into one AnimationCache, to show they all fit. It runs under Robolectric with a TextureLoader
 * over FakeGL. Along the way it checks that blood has frames in state 3, and that the helmet's
 * extra animation has at least as many frames in each of states 0 to 3 as each unit body.
 */
package unit;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;

import assets.AssetLoader;
import game.particles.ImageLoader;
import game.particles.Particle;
import game.particles.TextureLoader;
import host.FakeGL;

@RunWith(RobolectricTestRunner.class)
public class AnimationCacheTest {

    @Test
    public void everyColourOfEveryUnitAndEffectFitsTheCache() {
        Context app = RuntimeEnvironment.getApplication();
        ImageLoader images = new ImageLoader(app, null, new TextureLoader(new FakeGL().gl), null);
        AnimationCache cache = new AnimationCache(new AssetLoader(app::getAssets), images);
        Particle p = new Particle();
        for (String f : new String[] {"pockmark", "ricochet", "smoke_trail", "helmet_decoration", "explosion", "blood"}) {
            // Only blood and explosion have an animation file of their own; the other effects load
            // no_anim.
            String anim = f.equals("blood") || f.equals("explosion") ? f : "no_anim";
            // Effects are loaded with colour -1, units with colours 0 to 10.
            cache.loadAnimation("data/gfx/" + f + ".dat", "data/anim/" + anim + ".dat", p, -1);
        }
        // Blood switches to DEAD when it lands.
        assertTrue(p.animation.frames[3].frameCount > 0);
        Soldier helmeted = new Soldier(null, null);
        cache.loadExtraAnimation("data/gfx/helmet.dat", "data/anim/helmet.dat", helmeted);

        for (int colour = 0; colour <= 10; colour++) {
            cache.loadAnimation("data/gfx/helmet.dat", "data/anim/no_anim.dat", p, colour);
            cache.loadAnimation("data/gfx/helmet_shadow.dat", "data/anim/no_anim.dat", p, colour);
            for (String type : new String[] {"pistol", "machinegun", "rpg", "minigun"}) {
                Soldier unit = new Soldier(null, null);
                unit.colour = colour;
                cache.loadUnitAnimation("data/gfx/" + type + "_alt.dat", "data/anim/" + type + ".dat", unit);
                cache.loadUnitAnimation("data/gfx/" + type + ".dat", "data/anim/" + type + ".dat", unit);
                // The helmet layer is drawn with the body's frame index.
                for (int state = 0; state < 4; state++) {
                    // Since the helmet uses the body's frame index, a body state with more frames
                    // than the helmet's would index past the helmet's frames.
                    assertTrue(helmeted.extraAnimation.frames[state].frameCount >= unit.animation.frames[state].frameCount);
                }
            }
        }
    }
}
