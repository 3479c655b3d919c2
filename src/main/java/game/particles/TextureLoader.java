/*
 * Turns a decoded Bitmap into a GL texture name. The ARGB pixels are rearranged into an RGBA byte
 * buffer, optionally padded to power-of-two dimensions. The texture is then created with linear
 * filtering and edge clamping. loadTexture decodes a stream itself, while ImageLoader calls upload
 * directly with a Bitmap it has already decoded.
 */
package game.particles;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Uploads PNG images as GL textures on the GL thread. The pixels are read from the bitmap and
 * passed to glTexImage2D unpremultiplied (RGBA bytes), so Canvas blends with GL_SRC_ALPHA.
 */
public class TextureLoader {
   private final GL11 gl;

   public TextureLoader(GL11 gl) {
      this.gl = gl;
   }

   /**
    * With padToPowerOfTwo the image sits at the top left of a power-of-two texture; font atlases
    * pass false because their coordinates are computed against the file's own size.
    */
   public int loadTexture(InputStream in, boolean padToPowerOfTwo) throws IOException {
      Bitmap bitmap = BitmapFactory.decodeStream(in);
      // The stream is closed before the null check, so it is closed on the failure path as well.
      in.close();
      if (bitmap == null) {
         throw new IOException("Not an image");
      }
      int textureId = this.upload(bitmap, padToPowerOfTwo);
      bitmap.recycle();
      return textureId;
   }

   int upload(Bitmap bitmap, boolean padToPowerOfTwo) {
      int w = bitmap.getWidth();
      int h = bitmap.getHeight();
      int texW = padToPowerOfTwo ? powerOfTwo(w) : w;
      int texH = padToPowerOfTwo ? powerOfTwo(h) : h;
      // getPixels fills one packed ARGB int per pixel, row by row, w ints per row.
      int[] argb = new int[w * h];
      bitmap.getPixels(argb, 0, w, 0, 0, w, h);
      // The padding stays transparent black.
      ByteBuffer pixels = ByteBuffer.allocateDirect(texW * texH * 4);
      for(int y = 0; y < h; ++y) {
         // Each row starts at its offset in the possibly wider texture. With w = 100 and texW =
         // 128, row y begins at byte y × 512.
         pixels.position(y * texW * 4);
         for(int x = 0; x < w; ++x) {
            int c = argb[y * w + x];
            // Reorders ARGB into the R, G, B, A bytes that GL_RGBA expects. For example,
            // 0x80FF0000 becomes FF, 00, 00, 80.
            pixels.put((byte)(c >> 16)).put((byte)(c >> 8)).put((byte)c).put((byte)(c >>> 24));
         }
      }
      pixels.position(0);
      int[] ids = new int[1];
      this.gl.glGenTextures(1, ids, 0);
      this.gl.glBindTexture(GL10.GL_TEXTURE_2D, ids[0]);
      // Linear filtering with no mipmaps, so only level 0 is ever uploaded.
      this.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
      this.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
      // Clamping keeps samples at the edges from wrapping around to the opposite side.
      this.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
      this.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
      this.gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, texW, texH, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, pixels);
      return ids[0];
   }

   /**
    * Returns the smallest power of two that is at least n: 100 gives 128, 128 stays 128, and 0 or
    * a negative n gives 1.
    */
   static int powerOfTwo(int n) {
      int p = 1;
      while(p < n) {
         p <<= 1;
      }
      return p;
   }
}
