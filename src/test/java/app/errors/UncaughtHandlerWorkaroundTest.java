/*
 * Installs a collecting default uncaught-exception handler, then gives
 * UncaughtHandlerWorkaround.handleException one exception for each faked SDK level, and expects
 * none of them to reach the default handler. The old handler is restored in finally, so later
 * tests see it even if the loop throws.
 */
package app.errors;

import static org.junit.Assert.*;

import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UncaughtHandlerWorkaroundTest {

  @Test
  public void withoutAPreHandlerNothingIsForwarded() throws Exception {
    List<Throwable> seen = new ArrayList<>();
    Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
    Thread.setDefaultUncaughtExceptionHandler((t, e) -> seen.add(e));
    try {
      UncaughtHandlerWorkaround handler = new UncaughtHandlerWorkaround();
      for (int sdk : new int[] {25, 26, 27, 28}) {
        // ReflectionHelpers overwrites the static SDK_INT, so each pass runs as a different
        // platform level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        // A null thread is passed; handleException must accept it without throwing for the loop to
        // finish.
        handler.handleException(null, new RuntimeException("sdk " + sdk));
      }
    } finally {
      Thread.setDefaultUncaughtExceptionHandler(old);
    }
    assertTrue(seen.isEmpty());
  }
}
