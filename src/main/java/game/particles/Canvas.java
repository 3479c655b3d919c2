/*
 * Collects quads into direct float buffers and draws them in batches. Per-draw state (tint, flip,
 * rotation, additive) is consumed by each draw call and reset afterwards. A batch is sent whenever
 * it fills, the texture or blend mode changes, the clip changes, or the frame ends. reset starts a
 * frame and end closes it by turning the client arrays off again. Textured quads and plain fills
 * share the same buffers, with texture id 0 standing for the plain fills.
 */
package game.particles;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * Sprite batcher. Quads are queued in design units (the screens scale the modelview to the
 * surface) and sent with one glDrawElements per run of the same texture and blend mode, at most
 * capacity quads at a time. Tint (RGB 0-255, alpha 0-1), flip, rotation and additive blend apply
 * to the next draw only; the offset lasts until it is set again, the clip until restore.
 */
public class Canvas {
   private final GL11 gl;
   /**
    * Indices are 16-bit and GL reads them unsigned, so vertex numbers stay below 65536 only while
    * capacity is at most 16384.
    */
   private final int capacity;
   private final FloatBuffer vertices;
   private final FloatBuffer uvs;
   private final FloatBuffer colours;
   private final ShortBuffer indices;
   /**
    * Number of quads queued since the last flush. It is also how far into each buffer the next
    * quad is written.
    */
   private int count;
   // Texture of the queued quads; 0 means untextured fills.
   private int texture;
   /**
    * Blend mode of the quads already queued, compared against the next quad's blend to decide
    * whether to flush first.
    */
   private boolean additive;
   /**
    * True while the vertex, texture-coordinate and colour arrays are enabled.
    */
   private boolean begun;
   private int offsetX;
   private int offsetY;
   private float red;
   private float green;
   private float blue;
   private float alpha;
   private boolean flipped;
   private float rotation;
   /**
    * Additive flag for the next draw only. The queued batch's mode is held in additive.
    */
   private boolean blend;

   public Canvas(int capacity, GL11 gl) {
      this.gl = gl;
      this.capacity = capacity;
      // Per quad: 4 corners of x,y make 8 floats for positions and uvs, 4 corners of RGBA make 16
      // colour floats, and 6 short indices take 12 bytes.
      this.vertices = floats(capacity * 8);
      this.uvs = floats(capacity * 8);
      this.colours = floats(capacity * 16);
      this.indices = ByteBuffer.allocateDirect(capacity * 12).order(ByteOrder.nativeOrder()).asShortBuffer();
      // Corners come TL, TR, BL, BR: two triangles per quad.
      for(int i = 0; i < capacity; ++i) {
         short v = (short)(i * 4);
         // For example, i = 1 gives v = 4 and the indices 4,5,6 and 6,5,7, so the two triangles
         // share the 5–6 edge.
         this.indices.put(v).put((short)(v + 1)).put((short)(v + 2)).put((short)(v + 2)).put((short)(v + 1)).put((short)(v + 3));
      }
      // Rewound because glDrawElements reads from the buffer's position.
      this.indices.position(0);
      // Starts with a white, opaque, unrotated tint, so the first draw is unmodified.
      this.clearNext();
   }

   private static FloatBuffer floats(int n) {
      return ByteBuffer.allocateDirect(n * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
   }

   /**
    * Resets only the one-draw settings. The offset and clip are deliberately left as they are.
    */
   private void clearNext() {
      this.red = 255.0F;
      this.green = 255.0F;
      this.blue = 255.0F;
      this.alpha = 1.0F;
      this.flipped = false;
      this.rotation = 0.0F;
      this.blend = false;
   }

   private void enable() {
      if (!this.begun) {
         this.begun = true;
         // Depth testing is off, so later quads simply paint over earlier ones in queue order.
         this.gl.glDisable(GL10.GL_DEPTH_TEST);
         this.gl.glEnable(GL10.GL_BLEND);
         this.gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
         this.gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
         this.gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
      }
   }

   /**
    * Starts the frame's batch. The modelview is left alone: the screens scale it just before.
    */
   public void reset() {
      // Whatever is left from the previous frame is sent before the state changes.
      this.flush();
      // Clearing begun makes enable issue its GL calls again, even if end was skipped last frame.
      this.begun = false;
      this.enable();
      // Any clip left from the previous frame is dropped.
      this.gl.glDisable(GL10.GL_SCISSOR_TEST);
      this.clearNext();
   }

   public void setOffset(int x, int y) {
      this.offsetX = x;
      this.offsetY = y;
   }

   public void setTint(float r, float g, float b, float a) {
      this.red = r;
      this.green = g;
      this.blue = b;
      this.alpha = a;
   }

   /**
    * Mirrors the next quad horizontally inside its own box.
    */
   public void setFlipped(boolean flipped) {
      this.flipped = flipped;
   }

   /**
    * Turns the next quad about its centre, in degrees, clockwise on the y-down screen.
    */
   public void setRotation(float degrees) {
      this.rotation = degrees;
   }

   /**
    * true draws the next quad additively (a glow).
    */
   public void setBlend(boolean additive) {
      this.blend = additive;
   }

   private void start(int textureId, boolean add) {
      this.enable();
      // Each change of texture or blend mode costs one draw call. Drawing quads from textures A,
      // B, A in turn sends three batches, while A, A, B sends two.
      if (this.count == this.capacity || this.texture != textureId || this.additive != add) {
         this.flush();
         // Updated only after the flush, so the flush draws with the old texture and mode.
         this.texture = textureId;
         this.additive = add;
      }
   }

   private void putColour(float r, float g, float b, float a) {
      for(int i = 0; i < 4; ++i) {
         // Colour is written once per corner. RGB is scaled from 0–255 to 0–1 while alpha is
         // passed through as is, so a tint of 255, 128, 0, 0.5 becomes 1.0, about 0.502, 0, 0.5.
         this.colours.put(r / 255.0F).put(g / 255.0F).put(b / 255.0F).put(a);
      }
   }

   /**
    * Queues the quad with its top left at (x, y). A null quad draws nothing.
    */
   public void draw(GlyphQuad quad, int x, int y) {
      if (quad == null) {
         // A null quad still consumes the pending tint, flip and rotation, so they do not carry
         // over to the next quad.
         this.clearNext();
         return;
      }
      this.start(quad.getTextureId(), this.blend);
      float left = (float)(x + this.offsetX);
      float top = (float)(y + this.offsetY);
      // The centre comes from the quad's width and height, not from its vertex array.
      float cx = left + (float)quad.width / 2.0F;
      float cy = top + (float)quad.height / 2.0F;
      double angle = Math.toRadians((double)this.rotation);
      float cos = (float)Math.cos(angle);
      float sin = (float)Math.sin(angle);
      float[] v = quad.vertices;
      // The quad's vertex array has a stride of 3, with z ignored. With a rotation of 90 degrees,
      // cos is 0 and sin is 1, so the top-left corner (dx = -w/2, dy = -h/2) lands at (cx + h/2,
      // cy - w/2), which is the top right: clockwise on screen.
      for(int i = 0; i < 4; ++i) {
         float dx = left + v[i * 3] - cx;
         float dy = top + v[i * 3 + 1] - cy;
         this.vertices.put(cx + dx * cos - dy * sin).put(cy + dx * sin + dy * cos);
      }
      float[] t = quad.uvs;
      if (this.flipped) {
         // Swaps the u values of corners 0↔1 and 2↔3 while each corner keeps its own v, which
         // mirrors the image left to right.
         this.uvs.put(t[2]).put(t[1]).put(t[0]).put(t[3]).put(t[6]).put(t[5]).put(t[4]).put(t[7]);
      } else {
         // The uv array must hold exactly 8 floats, or the uv buffer falls out of step with the
         // vertex buffer.
         this.uvs.put(t);
      }
      this.putColour(this.red, this.green, this.blue, this.alpha);
      ++this.count;
      this.clearNext();
   }

   /**
    * Queues an untextured rectangle, RGB 0-255 and alpha 0-1.
    */
   public void fillRect(int x, int y, int width, int height, float r, float g, float b, float a) {
      // Fills always use normal alpha blending and leave the pending tint, flip and rotation
      // untouched, so those still apply to the next draw.
      this.start(0, false);
      float left = (float)(x + this.offsetX);
      float top = (float)(y + this.offsetY);
      // Corners are written in the order TL, TR, BL, BR to match the index pattern built in the
      // constructor.
      this.vertices.put(left).put(top).put(left + (float)width).put(top).put(left).put(top + (float)height).put(left + (float)width).put(top + (float)height);
      for(int i = 0; i < 8; ++i) {
         // The uvs are placeholders, because flush turns texturing off for texture 0.
         this.uvs.put(0.0F);
      }
      this.putColour(r, g, b, a);
      ++this.count;
   }

   /**
    * Limits drawing to a rectangle in the GL window's units, origin at the bottom left, as
    * glScissor takes it.
    */
   public void clipRect(int x, int y, int width, int height) {
      // Flushes first, so quads queued earlier are drawn without the new clip.
      this.flush();
      this.gl.glEnable(GL10.GL_SCISSOR_TEST);
      this.gl.glScissor(x, y, width, height);
   }

   public void restore() {
      // Flushes first, so quads queued under the clip are drawn while it is still active.
      this.flush();
      this.gl.glDisable(GL10.GL_SCISSOR_TEST);
   }

   public void flush() {
      if (this.count == 0) {
         return;
      }
      // Texture 0 means a plain fill, so texturing is off and only the vertex colour shows.
      if (this.texture == 0) {
         this.gl.glDisable(GL10.GL_TEXTURE_2D);
      } else {
         this.gl.glEnable(GL10.GL_TEXTURE_2D);
         this.gl.glBindTexture(GL10.GL_TEXTURE_2D, this.texture);
      }
      // Additive mode adds the colour scaled by its alpha; the normal mode mixes it over what is
      // already there.
      this.gl.glBlendFunc(GL10.GL_SRC_ALPHA, this.additive ? GL10.GL_ONE : GL10.GL_ONE_MINUS_SRC_ALPHA);
      // The puts advanced each buffer's position, and GL reads from the current position, so all
      // three are rewound first.
      this.vertices.position(0);
      this.uvs.position(0);
      this.colours.position(0);
      this.gl.glVertexPointer(2, GL10.GL_FLOAT, 0, this.vertices);
      this.gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, this.uvs);
      this.gl.glColorPointer(4, GL10.GL_FLOAT, 0, this.colours);
      // Six indices per quad, taken from the start of the shared index buffer.
      this.gl.glDrawElements(GL10.GL_TRIANGLES, this.count * 6, GL10.GL_UNSIGNED_SHORT, this.indices);
      // The positions were rewound above, so the next quads are written from the start of each
      // buffer.
      this.count = 0;
   }

   /**
    * Sends what is queued and ends the batch; safe without a reset this frame.
    */
   public void end() {
      this.flush();
      // Turns off only the client states that enable turned on, so calling end twice does nothing
      // extra.
      if (this.begun) {
         this.begun = false;
         this.gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
         this.gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
         this.gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
      }
   }
}
