/*
 * Checks Canvas's batching and per-draw state against FakeGL. A dynamic proxy logs texture binds,
 * draw calls and scissor boxes into calls, then passes every call on to FakeGL. quad builds a
 * GlyphQuad whose glyph spans the left half of its texture (u up to 0.5), so a flip shows in the
 * texture coordinates. The first test shows that the offset persists while tint, flip and rotation
 * apply to one draw; the second shows when a batch is flushed.
 */
package game.particles;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import org.junit.Test;

import host.FakeGL;

public class CanvasTest {
    /**
     * fake records every drawn quad in fake.drawn, while calls holds only what the proxy logs.
     */
    private final FakeGL fake = new FakeGL();
    private final List<String> calls = new ArrayList<>();
    // Logs binds and draw calls, then lets FakeGL answer.
    private final GL11 gl = (GL11) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {GL10.class, GL11.class}, (p, m, a) -> {
        if (m.getName().equals("glBindTexture")) {
            calls.add("bind " + a[1]);
        } else if (m.getName().equals("glDrawElements")) {
            // glDrawElements is given an index count, and dividing it by 6 gives quads of two
            // triangles each.
            calls.add("draw " + (Integer) a[1] / 6);
        } else if (m.getName().equals("glScissor")) {
            calls.add("scissor " + a[0] + "," + a[1] + "," + a[2] + "," + a[3]);
        }
        // Returning FakeGL's answer keeps the proxy usable for calls that return values.
        return fake.invoke(fake.gl, m, a);
    });

    private static GlyphQuad quad(int texture, int w, int h) {
        Glyph g = new Glyph();
        g.width = w;
        g.height = h;
        g.coordX2 = 0.5f;
        g.coordY2 = 1f;
        g.textureId = texture;
        return new GlyphQuad(g);
    }

    @Test
    public void tintFlipAndRotationApplyToTheNextDrawOnly() {
        Canvas canvas = new Canvas(16, gl);
        GlyphQuad q = quad(3, 20, 10);
        canvas.reset();
        canvas.setOffset(5, 0);
        // The tint is given on a 0 to 255 scale, and red shows up as 1 in the colour asserted
        // below.
        canvas.setTint(255f, 0f, 0f, 1f);
        canvas.setFlipped(true);
        canvas.setRotation(180f);
        canvas.draw(q, 100, 50);
        // A null quad adds nothing to fake.drawn, because the next quad is drawn.get(1).
        canvas.draw(null, 0, 0);
        canvas.draw(q, 100, 50);
        canvas.end();

        // The quad at 100,50 plus offset 5 spans x 105 to 125 and y 50 to 60. The plain draw keeps
        // the offset but loses tint, flip and turn, so it starts at (105, 50) with u 0 and a white
        // colour.
        FakeGL.Quad turned = fake.drawn.get(0);
        FakeGL.Quad plain = fake.drawn.get(1);
        // Turned half a circle about its centre, the top-left corner lands bottom-right.
        assertEquals(125f, turned.x, 0.01f);
        assertEquals(60f, turned.y, 0.01f);
        assertEquals(0.5f, turned.u, 0f);
        assertEquals(105f, plain.x, 0f);
        assertEquals(50f, plain.y, 0f);
        assertEquals(0f, plain.u, 0f);
        assertArrayEquals(new float[] {1f, 0f, 0f, 1f}, turned.colour, 0f);
        assertArrayEquals(new float[] {1f, 1f, 1f, 1f}, plain.colour, 0f);
    }

    @Test
    public void quadsAreBatchedUntilTheTextureOrCapacityChanges() {
        // A capacity of 2 quads forces a flush on the third draw of a even with the same texture,
        // giving draw 2, then draw 1 after a fresh bind.
        Canvas canvas = new Canvas(2, gl);
        GlyphQuad a = quad(1, 4, 4);
        GlyphQuad b = quad(2, 4, 4);
        canvas.reset();
        canvas.draw(a, 0, 0);
        canvas.draw(a, 0, 0);
        canvas.draw(a, 0, 0);
        canvas.draw(b, 0, 0);
        // fillRect's quad is drawn.get(4), after a, a, a and b. It has texture 0 and no bind in
        // the expected list, and the scissor is logged after every draw.
        canvas.fillRect(0, 0, 800, 480, 0f, 0f, 0f, 0.5f);
        canvas.clipRect(10, 20, 100, 50);
        canvas.end();

        assertEquals(List.of("bind 1", "draw 2", "bind 1", "draw 1", "bind 2", "draw 1", "draw 1", "scissor 10,20,100,50"), calls);
        assertEquals(0, fake.drawn.get(4).texture);
    }
}
