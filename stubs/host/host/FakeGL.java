// Stand-in for the device's OpenGL ES renderer (see the class comment).
package host;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device and renderer stand-in: a GL10/GL11 proxy that draws nothing. It answers what the game
 * asks (glGenTextures hands out increasing ids, everything else is a no-op) and records each
 * rectangle that glDrawElements sends, so a driver can show what a frame drew: image paths for the
 * textures it named, and text for the quads whose texture coordinates match a glyph of the font
 * atlas.
 */
public class FakeGL implements InvocationHandler {
    /** One drawn rectangle: its texture (0 = untextured fill), corners (x, y) and (x2, y2), uv and rgba. */
    public static class Quad {
        public final int texture;
        public final float x;
        public final float y;
        public final float x2;
        public final float y2;
        public final float u;
        public final float v;
        public final float[] colour;

        Quad(int texture, float x, float y, float x2, float y2, float u, float v, float[] colour) {
            this.texture = texture;
            this.x = x;
            this.y = y;
            this.x2 = x2;
            this.y2 = y2;
            this.u = u;
            this.v = v;
            this.colour = colour;
        }

        public float centreX() {
            return (x + x2) / 2;
        }

        public float centreY() {
            return (y + y2) / 2;
        }
    }

    /**
     * A GL call the switch does not handle does nothing and returns 0, false, 0f or null by its
     * return type. So glGetString gives null here, while a real GL returns its vendor and version
     * strings.
     */
    public final GL11 gl = (GL11) Proxy.newProxyInstance(FakeGL.class.getClassLoader(), new Class<?>[] {GL10.class, GL11.class}, this);
    /** What was drawn since the driver last cleared it. */
    public final List<Quad> drawn = new ArrayList<>();
    private final Map<Integer, String> names = new HashMap<>();
    private final Map<Long, Character> glyphs = new HashMap<>();
    private final Map<Quad, StringBuilder> runs = new HashMap<>();
    private int nextTexture = 1;
    private int bound;
    private boolean textured;
    private FloatBuffer vertices;
    private FloatBuffer uvs;
    private FloatBuffer colours;

    /** Tells which asset a texture shows, e.g. from ImageLoader.load(path, true).getTextureId(). */
    public void name(int texture, String path) {
        names.put(texture, path);
    }

    /** Reads the glyph table (gfx/font_atlas_coords.xml) so that text can be read back. */
    public void loadFont(String coordsJson) throws JSONException {
        JSONArray entries = new JSONObject(coordsJson).getJSONArray("texture");
        for (int i = 0; i < entries.length(); i++) {
            JSONObject e = entries.getJSONObject(i);
            if (e.getInt("w") > 0) {
                glyphs.put(key((float) e.getDouble("coordX1"), (float) e.getDouble("coordY1")), (char) e.getInt("character"));
            }
        }
    }

    private static long key(float u, float v) {
        return Math.round(u * 8192) * 100000L + Math.round(v * 8192);
    }

    /**
     * The drawn items in order: image paths, and each run of glyphs on one line as quoted text.
     * Fills and unnamed textures are left out.
     */
    public List<String> describe() {
        List<String> out = new ArrayList<>();
        for (Quad q : items()) {
            out.add(names.get(q.texture) != null ? names.get(q.texture) : "\"" + textOf(q) + "\"");
        }
        return out;
    }

    /** The box of the last image drawn with this path, or of the last text run that holds it; null if none. */
    public Quad find(String drawn) {
        Quad found = null;
        for (Quad q : items()) {
            String name = names.get(q.texture);
            if (name != null ? name.equals(drawn) : textOf(q).contains(drawn)) {
                found = q;
            }
        }
        return found;
    }

    private String textOf(Quad run) {
        return runs.get(run).toString().trim();
    }

    // Named images as they are, and glyph runs merged into one quad each (text kept in runs).
    private List<Quad> items() {
        List<Quad> out = new ArrayList<>();
        runs.clear();
        StringBuilder text = null;
        Quad run = null;
        Quad last = null;
        for (Quad q : drawn) {
            String name = names.get(q.texture);
            Character c = name == null && q.texture != 0 ? glyphs.get(key(q.u, q.v)) : null;
            if (c == null && name == null) {
                // A space glyph has no ink and no table entry (an empty quad at the line's top):
                // keep it inside the run.
                if (q.texture != 0 && text != null && q.y <= last.y2 && last.y2 - q.y < 40) {
                    text.append(' ');
                }
                continue;
            }
            if (c == null) {
                text = null;
                out.add(q);
                continue;
            }
            if (text == null || !sameLine(q, last) || q.x < last.x - 2 || q.x > last.x + 40) {
                text = new StringBuilder();
                run = q;
                out.add(run);
            } else {
                out.remove(out.size() - 1);
                runs.remove(run);
                run = new Quad(q.texture, Math.min(run.x, q.x), Math.min(run.y, q.y), Math.max(run.x2, q.x2), Math.max(run.y2, q.y2), run.u, run.v, run.colour);
                out.add(run);
            }
            text.append(c);
            runs.put(run, text);
            last = q;
        }
        return out;
    }

    // Glyphs of one line overlap vertically, whatever their height ('.' sits low, 'T' high).
    private static boolean sameLine(Quad a, Quad b) {
        return a.y < b.y2 && b.y < a.y2;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] a) {
        switch (method.getName()) {
            // Names count up from 1, and glDeleteTextures is ignored, so no name is ever handed
            // out twice; a real GL may give a deleted name out again.
            case "glGenTextures":
                for (int i = 0; i < (Integer) a[0]; i++) {
                    if (a[1] instanceof int[]) {
                        ((int[]) a[1])[(Integer) a[2] + i] = nextTexture++;
                    } else {
                        ((IntBuffer) a[1]).put(nextTexture++);
                    }
                }
                break;
            case "glBindTexture":
                bound = (Integer) a[1];
                break;
            case "glEnable":
            case "glDisable":
                if ((Integer) a[0] == GL10.GL_TEXTURE_2D) {
                    textured = method.getName().equals("glEnable");
                }
                break;
            // The size and stride arguments are ignored. The recorder assumes tightly packed
            // floats, 2 for a vertex and for a uv and 4 for a colour, where a real GL reads the
            // layout from the arguments. An int offset into a buffer object is not followed.
            case "glVertexPointer":
                vertices = a[3] instanceof FloatBuffer ? (FloatBuffer) a[3] : null;
                break;
            case "glTexCoordPointer":
                uvs = a[3] instanceof FloatBuffer ? (FloatBuffer) a[3] : null;
                break;
            case "glColorPointer":
                colours = a[3] instanceof FloatBuffer ? (FloatBuffer) a[3] : null;
                break;
            // Nothing is rasterized, and the mode and type arguments are not checked.
            // glEnableClientState is ignored, so the colour array is read even where a real GL
            // would use the current glColor.
            case "glDrawElements":
                if (a.length == 4 && a[3] instanceof ShortBuffer && vertices != null && uvs != null && colours != null) {
                    record((Integer) a[1], (ShortBuffer) a[3]);
                }
                break;
            case "hashCode":
                return System.identityHashCode(proxy);
            case "equals":
                return proxy == a[0];
            case "toString":
                return "FakeGL";
            default:
                break;
        }
        Class<?> r = method.getReturnType();
        if (r == int.class) {
            return 0;
        } else if (r == boolean.class) {
            return false;
        } else if (r == float.class) {
            return 0f;
        }
        return null;
    }

    // Each quad is two triangles; its first index is the first corner, its last the opposite one.
    private void record(int count, ShortBuffer indices) {
        int base = ((Buffer) indices).position();
        int vb = ((Buffer) vertices).position();
        int ub = ((Buffer) uvs).position();
        int cb = ((Buffer) colours).position();
        for (int i = 0; i + 5 < count; i += 6) {
            int v = indices.get(base + i);
            float[] colour = new float[4];
            for (int c = 0; c < 4; c++) {
                colour[c] = colours.get(cb + v * 4 + c);
            }
            int o = indices.get(base + i + 5);
            drawn.add(new Quad(textured ? bound : 0, vertices.get(vb + v * 2), vertices.get(vb + v * 2 + 1), vertices.get(vb + o * 2), vertices.get(vb + o * 2 + 1),
                    uvs.get(ub + v * 2), uvs.get(ub + v * 2 + 1), colour));
        }
    }
}
