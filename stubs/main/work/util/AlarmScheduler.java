// Stand-in for androidx.work.RunnableScheduler and its DefaultRunnableScheduler (WorkManager): runs
// runnables after a delay on the main looper.
package work.util;

import android.os.Handler;
import android.os.Looper;

public class AlarmScheduler {
    private final Handler handler = new Handler(Looper.getMainLooper());

    public void schedule(long delayMillis, Runnable runnable) {
        handler.postDelayed(runnable, delayMillis);
    }

    public void cancel(Runnable runnable) {
        handler.removeCallbacks(runnable);
    }
}
