/*
 * Single-method interface that lets AssetLoader get an AssetManager without holding a Context
 * itself.
 */
package assets;

import android.content.res.AssetManager;

/**
 * Anything that hands out the app's AssetManager. An android Context does, so
 * {@code context::getAssets} is one.
 */
public interface AssetSource {
    AssetManager getAssets();
}
