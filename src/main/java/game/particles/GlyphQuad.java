/*
 * Holds the geometry for drawing one atlas glyph or animation frame: twelve vertex floats, eight
 * UV floats and a texture id. setGlyph copies a glyph's size, texture coordinates and texture id
 * into the quad, and only the width and height vertex entries are ever written.
 */
package game.particles;

public class GlyphQuad {
   public final float[] vertices;
   public final float[] uvs;
   public int width;
   public int height;
   public boolean dirty;
   private int textureId;

   public GlyphQuad() {
      this.vertices = new float[12];
      this.uvs = new float[8];
   }

   public void setGlyph(Glyph glyph) {
      this.width = glyph.width;
      this.height = glyph.height;
      // With three floats per corner, the corners are (0,0), (width,0), (0,height) and
      // (width,height), in the same order as the UVs below.
      this.vertices[3] = (float)this.width;
      this.vertices[7] = (float)this.height;
      this.vertices[9] = (float)this.width;
      this.vertices[10] = (float)this.height;
      this.uvs[0] = glyph.coordX1;
      this.uvs[1] = glyph.coordY1;
      this.uvs[2] = glyph.coordX2;
      this.uvs[3] = glyph.coordY1;
      this.uvs[4] = glyph.coordX1;
      this.uvs[5] = glyph.coordY2;
      this.uvs[6] = glyph.coordX2;
      this.uvs[7] = glyph.coordY2;
      this.textureId = glyph.textureId;
   }

   public GlyphQuad(Glyph glyph) {
      this();
      this.setGlyph(glyph);
   }

   public int getTextureId() {
      return this.textureId;
   }
}
