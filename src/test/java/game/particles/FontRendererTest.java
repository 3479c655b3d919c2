/*
 * Loads the real font coordinate asset into FakeGL and into a FontRenderer that draws onto a
 * Canvas, then checks measuring, wrapping into pages and queued drawing. advance looks up a
 * glyph's horizontal advance in the same coordinate text, so expected widths follow the asset
 * rather than fixed numbers. loadFont runs before each test because every test reads fonts or
 * coords.
 */
package game.particles;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;

import host.FakeGL;

@RunWith(RobolectricTestRunner.class)
public class FontRendererTest {
    private final FakeGL fake = new FakeGL();
    private final Canvas canvas = new Canvas(1024, fake.gl);
    private FontRenderer fonts;
    private String coords;

    @Before
    public void loadFont() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        try (InputStream in = app.getAssets().open("gfx/font_atlas_coords.xml")) {
            coords = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        fake.loadFont(coords);
        fonts = new FontRenderer(canvas);
        fonts.loadFont(new TextureLoader(fake.gl), app::getAssets);
    }

    private int advance(char c, int size) throws Exception {
        JSONArray entries = new JSONObject(coords).getJSONArray("texture");
        for (int i = 0; i < entries.length(); i++) {
            JSONObject e = entries.getJSONObject(i);
            if (e.getInt("character") == c && e.getInt("size") == size) {
                return e.getInt("advanceX");
            }
        }
        // A glyph missing at that size fails the test, with the character as the message.
        throw new AssertionError(c);
    }

    @Test
    public void measureCountsTrackingAndMarginsAndSkipsMissingGlyphs() throws Exception {
        assertEquals(advance('A', 30) + 3 + advance('B', 30) + 3 + 10, fonts.measureText(0, "A\u4e00B", 30));
    }

    @Test
    public void wrapBreaksLinesThenPagesAndReportsTheLastPageHeight() {
        Rect2 out = new Rect2();
        // At size 20 in a box 10 wide and 40 high, each word gets its own line with a trailing
        // space. Two 20-high lines fill a page, so "C " starts a second page whose height, 20,
        // goes into out.
        assertArrayEquals(new String[] {"A \nB ", "C "}, fonts.wrapText(0, "A B C", 20, new Rect2(0, 0, 10, 40), out));
        assertEquals(20, out.height);
    }

    @Test
    public void everyQueuedLineIsDrawnAtTheBoundsItWasQueuedWith() {
        // The credits queue 88 lines through one Rect2 that moves down between calls.
        Rect2 box = new Rect2(0, 0, 800, 20);
        for (int i = 0; i < 88; i++) {
            box.y = i * 20;
            // box is the same object on every call, yet each line must be drawn at the y it had
            // when queued, which the last assert checks.
            fonts.enqueueText(0, 1, "LINE " + i, 20, box, 1, 1, 0f, null);
        }
        fonts.flushQueue();
        canvas.end();

        List<String> drawn = fake.describe();
        assertEquals(88, drawn.size());
        assertEquals("\"LINE 0\"", drawn.get(0));
        assertEquals("\"LINE 87\"", drawn.get(87));
        assertTrue(fake.drawn.get(0).y < 20);
    }
}
