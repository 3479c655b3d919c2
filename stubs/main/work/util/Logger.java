// Stand-in for androidx.work.Logger (WorkManager): tags are prefixed "WM-" and debug lines go to logcat.
package work.util;

import android.util.Log;

public class Logger {
    private static final Logger INSTANCE = new Logger();

    public static String tagWithPrefix(String tag) {
        return "WM-" + tag;
    }

    public static Logger get() {
        return INSTANCE;
    }

    /**
     * Always logs here, while WorkManager's logger drops debug lines unless its logging level
     * allows them.
     */
    public void debug(String tag, String msg) {
        Log.d(tag, msg);
    }
}
