/*
 * Turns asset paths into cached GlyphQuads. On a cache miss it decodes the file into a Bitmap,
 * works out the texture-coordinate extent, has TextureLoader upload the pixels, and stores the
 * resulting quad under the path.
 */
package game.particles;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import core.GlState;
import wargame.Localizer;

/**
 * Loads images from the assets on the GL thread. Each path is loaded once; every caller of the
 * same path shares one quad.
 */
public class ImageLoader {
   private final Context context;
   private final TextureLoader textures;
   private final Map<String, GlyphQuad> cache = new HashMap<>();

   public ImageLoader(Context context, GlState glState, TextureLoader textures, Localizer localizer) {
      this.context = context;
      this.textures = textures;
   }

   /**
    * The quad has the image's pixel size. With padToPowerOfTwo the texture is padded and the
    * coordinates cover the image only. A missing or broken file is fatal.
    */
   public GlyphQuad load(String path, boolean padToPowerOfTwo) {
      // The cache key is the path alone, so a later call with a different padToPowerOfTwo value
      // gets the quad from the first call.
      GlyphQuad quad = this.cache.get(path);
      if (quad != null) {
         return quad;
      }
      Bitmap bitmap;
      // try-with-resources closes the asset stream whether or not decoding succeeds.
      try (InputStream in = this.context.getAssets().open(path)) {
         bitmap = BitmapFactory.decodeStream(in);
      } catch (IOException e) {
         throw new RuntimeException("Cannot load " + path, e);
      }
      // decodeStream returns null for data it cannot read, so that case is turned into an
      // exception too.
      if (bitmap == null) {
         throw new RuntimeException("Cannot decode " + path);
      }
      Glyph glyph = new Glyph();
      glyph.width = bitmap.getWidth();
      glyph.height = bitmap.getHeight();
      // For example, an image 100 pixels wide padded to 128 gives coordX2 = 100 / 128 = 0.78125,
      // so the padding is never sampled.
      glyph.coordX2 = padToPowerOfTwo ? (float)glyph.width / TextureLoader.powerOfTwo(glyph.width) : 1.0F;
      glyph.coordY2 = padToPowerOfTwo ? (float)glyph.height / TextureLoader.powerOfTwo(glyph.height) : 1.0F;
      glyph.textureId = this.textures.upload(bitmap, padToPowerOfTwo);
      // The pixels now live in the GL texture, so the Bitmap's memory is released.
      bitmap.recycle();
      quad = new GlyphQuad(glyph);
      // A quad is cached only after a successful load, so a failed path is tried again on the next
      // call.
      this.cache.put(path, quad);
      return quad;
   }
}
