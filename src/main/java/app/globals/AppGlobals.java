/*
 * Holds an Android Context and a Handler in static fields shared app-wide.
 */
package app.globals;

import android.content.Context;
import android.os.Handler;

public class AppGlobals {
    public static Context context;
    public static Handler mainHandler;

}
