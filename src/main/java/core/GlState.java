/*
 * Pairs the application context with the render thread's GL11 in an immutable object, so GL-side
 * loaders receive both at once.
 */
package core;

import android.content.Context;

import javax.microedition.khronos.opengles.GL11;

/**
 * Holds the application context and the GL of the render thread.
 */
public class GlState {
    public final Context context;
    public final GL11 gl;

    public GlState(Context context, GL11 gl) {
        this.context = context;
        this.gl = gl;
    }
}
