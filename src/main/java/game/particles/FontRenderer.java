/*
 * Draws bitmap text from glyph atlases in three sizes (20, 30 and 40) across five font slots, all
 * filled by loadFont from a JSON coordinate file and per-atlas PNG textures. Callers queue text
 * with enqueueText, and flushQueue later lays out each entry inside its bounds and draws it line
 * by line through drawString, which reuses one GlyphQuad. wrapText and measureText compute layout
 * without drawing, and both use only the 20 and 30 maps. loadFont must run before any method that
 * reads glyphs, and it reports its progress through a static field.
 */
package game.particles;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import assets.AssetSource;

public class FontRenderer {
   /**
    * Shared by all instances and written under the class lock by setProgress; it climbs toward 1
    * while loadFont runs.
    */
   private static double progress = 0.0D;
   private final Canvas renderer;
   private final int spacing = 5;
   private final int lineSpacing = 3;
   private final QueuedText[] queue;
   private int queueCount;
   /**
    * Largest queueCount seen so far; flushQueue resets queueCount but not this.
    */
   private int maxQueueCount;
   private GlyphQuad quad;
   /**
    * Indexed by font slot 0 to 4; each map goes from a character code to its glyph.
    */
   private Map<Integer, Glyph>[] glyphs20;
   private Map<Integer, Glyph>[] glyphs30;
   private Map<Integer, Glyph>[] glyphs40;
   private Map<Integer, Glyph>[] fallbackGlyphs;

   public FontRenderer(Canvas canvas) {
      this.renderer = canvas;
      this.queue = new QueuedText[256];
   }

   private void drawString(int fontIndex, int textType, String text, int fontSize, int x, int y, float compression) {
      Map glyphMap;
      // Any size other than 20 or 40 falls back to the 30-pixel glyphs.
      switch(fontSize) {
      case 20:
         glyphMap = this.glyphs20[fontIndex];
         break;
      case 30:
      default:
         glyphMap = this.glyphs30[fontIndex];
         break;
      case 40:
         glyphMap = this.glyphs40[fontIndex];
      }

      // b starts at 41, so types 2 and 3, which leave it unchanged, tint as (222, 43, 41) and
      // (132, 198, 41); unknown types get white.
      float r = 0.0F;
      float g = 0.0F;
      float b = 41.0F;
      switch(textType) {
      case 0:
         r = 0.0F;
         g = 0.0F;
         b = 0.0F;
         break;
      case 1:
      default:
         r = 255.0F;
         g = 255.0F;
         b = 255.0F;
         break;
      case 2:
         r = 222.0F;
         g = 43.0F;
         break;
      case 3:
         r = 132.0F;
         g = 198.0F;
         break;
      case 4:
         r = 28.0F;
         g = 143.0F;
         b = 255.0F;
         break;
      case 5:
         r = 252.0F;
         g = 199.0F;
         b = 33.0F;
      }

      // Characters with no glyph are skipped without moving x; each drawn glyph advances by its
      // advanceX plus 3 pixels of tracking.
      for(int i = 0; i < text.length(); ++i) {
         char c = text.charAt(i);
         Glyph glyph = (Glyph)glyphMap.get((int)c);
         if (glyph != null) {
            // A single quad is reused for every glyph, so each draw must consume it before the
            // next setGlyph.
            this.quad.setGlyph(glyph);
            this.renderer.setTint(r, g, b, 1.0F);
            this.renderer.draw(this.quad, x + glyph.offsetX, y + glyph.offsetY);
            x += glyph.advanceX + 3;
         }
      }

   }

   public static synchronized void setProgress(double p) {
      progress = p;
   }

   public void enqueueText(int fontIndex, int textType, String text, int fontSize, Rect2 bounds, int alignX, int alignY, float compression, Rect2 clip) {
      // The queue holds at most 256 entries until flushQueue; further requests are dropped
      // silently.
      if (this.queueCount < this.queue.length) {
         ++this.queueCount;
         this.queue[this.queueCount - 1] = new QueuedText(fontIndex, textType, text, fontSize, bounds, alignX, alignY, compression, clip);
         if (this.queueCount > this.maxQueueCount) {
            this.maxQueueCount = this.queueCount;
         }

      }
   }

   // '|' in the result separates pages, '\n' separates lines within a page
   public String[] wrapText(int fontIndex, String text, int fontSize, Rect2 bounds, Rect2 outBounds) {
      // Null text gives a single empty page.
      if (text == null) {
         return new String[]{""};
      } else {
         Object glyphMap;
         switch(fontSize) {
         case 20:
            glyphMap = this.glyphs20[fontIndex];
            break;
         case 30:
         case 40:
         default:
            // Size 40 is measured with the 30-pixel glyphs here, even though flushQueue draws it
            // with the 40-pixel map.
            glyphMap = this.glyphs30[fontIndex];
         }

         int x = 0;
         int y = 0;
         int w = bounds.width;
         StringBuilder sb = new StringBuilder();
         String[] parts = text.split(" ");
         // The space width comes from glyph 32, so the chosen map must contain a space or this
         // line throws a NullPointerException.
         int whitespaceSize = ((Glyph)((Map)glyphMap).get(32)).advanceX + 3;
         // 10 pixels are reserved, matching the 5-pixel left and right margins that flushQueue
         // applies.
         w -= 10;

         for(int k = 0; k < parts.length; ++k) {
            String part = parts[k];
            int partWidth = 0;
            boolean lineBreak = false;
            int newlineCount = 0;

            // '|' and '\n' add no width, and other characters without a glyph are ignored as well.
            for(int i = 0; i < part.length(); ++i) {
               char c = part.charAt(i);
               if (c == '|') {
                  lineBreak = true;
               } else if (c == '\n') {
                  ++newlineCount;
               } else {
                  Glyph glyph = (Glyph)((Map)glyphMap).get((int)c);
                  if (glyph != null) {
                     partWidth += glyph.advanceX + 3;
                  }
               }
            }

            // A word moves to a new line only when it would reach w and the line already holds
            // something, so an over-long word stays whole on its own line; words starting with
            // "[image]" never wrap. Example: w = 190, x = 150 and a 45-pixel word give 195 >= 190,
            // so the word starts a new line.
            if (x + partWidth >= w && !part.startsWith("[image]") && x > 0) {
               y += fontSize;
               // When another line would not fit in bounds.height, a page break '|' is written
               // instead of a newline and y restarts at 0.
               if (y + fontSize > bounds.height) {
                  sb.append("|");
                  y = 0;
               } else {
                  sb.append("\n");
               }

               x = 0;
            }

            sb.append(part);
            // A word containing '|' already carries its page break, so only the pen is reset and
            // no trailing space is added.
            if (lineBreak) {
               y = 0;
               x = 0;
            } else if (newlineCount > 0) {
               for(int i = 0; i < newlineCount; ++i) {
                  y += fontSize;
                  if (y + fontSize > bounds.height) {
                     sb.append("|");
                     y = 0;
                     x = 0;
                     break;
                  }

                  x = 0;
               }
            } else {
               // Ordinary words get a trailing space and advance x by their width plus one space.
               sb.append(" ");
               x += partWidth + whitespaceSize;
            }
         }

         if (outBounds != null) {
            // outBounds receives the height used on the last page, one line below the final y.
            outBounds.height = y + fontSize;
         }

         String finalStr = sb.toString();
         // Each '|' becomes a page boundary; a trailing '|' leaves no empty last page because
         // String.split drops trailing empty strings.
         return finalStr.split("\\|");
      }
   }

   public void flushQueue() {
      int maxWidth = 0;

      int paraH;
      for(int q = 0; q < this.queueCount; ++q) {
         QueuedText queuedText = this.queue[q];
         if (queuedText != null && queuedText.text != null) {
            // A clipped entry calls clipRect before drawing and restore afterwards, so the two
            // calls must stay paired.
            if (queuedText.clip != null) {
               Rect2 paraInt = queuedText.clip;
               this.renderer.clipRect(paraInt.x, paraInt.y, paraInt.width, paraInt.height);
            }

            int fontSize = queuedText.fontSize;
            // Each '\n' starts a new line, and the block height is fontSize per line.
            String[] paragraphs = queuedText.text.split("\n");
            int paraHeight = fontSize * paragraphs.length;
            Map glyphMap;
            switch(fontSize) {
            case 20:
               glyphMap = this.glyphs20[queuedText.fontIndex];
               break;
            case 30:
            default:
               glyphMap = this.glyphs30[queuedText.fontIndex];
               break;
            case 40:
               glyphMap = this.glyphs40[queuedText.fontIndex];
            }

            Rect2 paraInt = queuedText.bounds;
            paraH = paraInt.y;
            // Alignment 0 is top with a 5-pixel margin, 1 centres the block (at 75% height when
            // compressed), and any other value is bottom with a 5-pixel margin. Example: bounds y
            // 100, height 200 and two centred 30-pixel lines give 100 + (200 - 60) / 2 = 170.
            if (queuedText.verticalAlign == 0) {
               paraH += 5;
            } else if (queuedText.verticalAlign == 1) {
               if (queuedText.compression != 0.0F) {
                  paraHeight = (int)((double)paraHeight * 0.75D);
               }

               paraH += (paraInt.height - paraHeight) / 2;
            } else {
               paraH += paraInt.height - paraHeight - 5;
            }

            for(String para : paragraphs) {
               int x = 0;
               int paraW = 0;

               // Line width adds 3 pixels between glyphs but none after the last, whereas
               // drawString also steps 3 past the last glyph.
               for(int j = 0; j < para.length(); ++j) {
                  char c = para.charAt(j);
                  Glyph glyph = (Glyph)glyphMap.get((int)c);
                  if (glyph != null) {
                     paraW += glyph.advanceX;
                     if (j + 1 != para.length()) {
                        paraW += 3;
                     }

                     if (paraW > maxWidth) {
                        maxWidth = paraW;
                     }
                  }
               }

               // Alignment 0 is left, 2 is right and any other value centres; left and right keep
               // a 5-pixel margin. Example: bounds x 0, width 200 and an 80-pixel line centred
               // give x = 60.
               if (queuedText.horizontalAlign == 0) {
                  x = paraInt.x + 5;
               } else if (queuedText.horizontalAlign == 2) {
                  x = paraInt.x + paraInt.width - paraW - 5;
               } else {
                  x = paraInt.x + (paraInt.width - paraW) / 2;
               }

               this.drawString(queuedText.fontIndex, queuedText.colorIndex, para, fontSize, x, paraH, queuedText.compression);
               // Compressed text steps 75% of fontSize per line; for 30-pixel text that is 22.5,
               // which truncates to 22.
               paraH = (int)((double)paraH + (queuedText.compression != 0.0F ? (double)fontSize * 0.75D : (double)fontSize));
            }

            // The slot is cleared here, and queueCount is reset only after every entry has been
            // drawn.
            this.queue[q] = null;
            if (queuedText.clip != null) {
               this.renderer.restore();
            }
         }
      }

      this.queueCount = 0;
   }

   public int measureText(int fontIndex, String text, int fontSize) {
      Map glyphMap;
      if (fontSize == 20) {
         glyphMap = this.glyphs20[fontIndex];
      } else {
         glyphMap = this.glyphs30[fontIndex];
      }

      int totalWidth = 0;

      for(int i = 0; i < text.length(); ++i) {
         char c = text.charAt(i);
         Glyph glyph = (Glyph)glyphMap.get((int)c);
         if (glyph != null) {
            // Each glyph adds advanceX plus 3, and sizes other than 20 are measured with the
            // 30-pixel map.
            totalWidth += glyph.advanceX + 3;
         }
      }

      // The extra 10 pixels match the margin that wrapText subtracts from the available width.
      totalWidth += 10;
      return totalWidth;
   }

   public void loadFont(TextureLoader loader, AssetSource provider) throws IOException, JSONException {
      // Calling this again replaces every glyph map loaded before.
      this.glyphs20 = new HashMap[5];
      this.glyphs30 = new HashMap[5];
      this.glyphs40 = new HashMap[5];
      this.fallbackGlyphs = new HashMap[5];

      for(int i = 0; i < 5; ++i) {
         this.glyphs20[i] = new HashMap();
         this.glyphs30[i] = new HashMap();
         this.glyphs40[i] = new HashMap();
         this.fallbackGlyphs[i] = new HashMap();
      }

      this.quad = new GlyphQuad();
      // The file is read whole and parsed as JSON below, whatever its extension.
      InputStream inputStream = provider.getAssets().open("gfx/font_atlas_coords.xml");
      ByteArrayOutputStream bufferedStream = new ByteArrayOutputStream(524288);
      byte[] fontData = new byte[1024];

      int bytesRead;
      while((bytesRead = inputStream.read(fontData, 0, 1024)) != -1) {
         bufferedStream.write(fontData, 0, bytesRead);
      }

      inputStream.close();
      byte[] fontBytes = bufferedStream.toByteArray();
      // new String(bytes) decodes with the platform default charset.
      JSONObject root = new JSONObject(new String(fontBytes));
      // Each entry in the texture array describes one glyph: its font slot, atlas, character code,
      // size, atlas rectangle, draw offsets, advance and UV corners.
      JSONArray sheets = root.getJSONArray("texture");
      Map<Integer, Integer> atlasMap = new HashMap();

      for(int i = 0; i < sheets.length(); ++i) {
         JSONObject entry = (JSONObject)sheets.get(i);
         // fontIndex must be 0 to 4, or the map lookup below throws.
         int fontIndex = entry.getInt("id");
         int atlasId = entry.getInt("atlasID");
         int glyphChar = entry.getInt("character");
         int size = entry.getInt("size");
         int atlasX = entry.getInt("x");
         int atlasY = entry.getInt("y");
         int atlasW = entry.getInt("w");
         int atlasH = entry.getInt("h");
         int offsetX = entry.getInt("offsetX");
         int offsetY = entry.getInt("offsetY");
         int advanceX = entry.getInt("advanceX");
         float coordX1 = (float)entry.getDouble("coordX1");
         float coordY1 = (float)entry.getDouble("coordY1");
         float coordX2 = (float)entry.getDouble("coordX2");
         float coordY2 = (float)entry.getDouble("coordY2");
         Glyph glyph = new Glyph();
         glyph.x = atlasX;
         glyph.y = atlasY;
         glyph.width = atlasW;
         glyph.height = atlasH;
         glyph.offsetX = offsetX;
         glyph.offsetY = offsetY;
         glyph.advanceX = advanceX;
         glyph.coordX1 = coordX1;
         glyph.coordY1 = coordY1;
         glyph.coordX2 = coordX2;
         glyph.coordY2 = coordY2;
         // each atlas texture is loaded only once
         if (atlasMap.containsKey(atlasId)) {
            glyph.textureId = atlasMap.get(atlasId);
         } else {
            InputStream atlasStream = provider.getAssets().open("gfx/font_atlas_" + atlasId + ".png");
            int loadedTextureId = loader.loadTexture(atlasStream, false);
            atlasMap.put(atlasId, loadedTextureId);
            glyph.textureId = loadedTextureId;
         }

         // Sizes other than 20 and 40 go into the 30 map; a repeated character for the same slot
         // and size replaces the earlier glyph.
         switch(size) {
         case 20:
            this.glyphs20[fontIndex].put(glyphChar, glyph);
            break;
         case 30:
         default:
            this.glyphs30[fontIndex].put(glyphChar, glyph);
            break;
         case 40:
            this.glyphs40[fontIndex].put(glyphChar, glyph);
         }

         // Inside the loop progress reaches at most (n - 1) / n, and the final call sets exactly
         // 1.
         setProgress((double)i / (double)sheets.length());
      }

      setProgress(1.0D);
   }

   public int mapGlyphSize(int fontIndex, int baseSize) {
      // Snaps any size other than 20 or 40 to 30, the same fallback that drawString and flushQueue
      // use.
      switch(baseSize) {
      case 20:
         return 20;
      case 30:
      default:
         return 30;
      case 40:
         return 40;
      }
   }
}
