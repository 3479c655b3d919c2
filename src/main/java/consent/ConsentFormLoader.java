/*
 * Loads a consent form for an activity and hands it to a callback.
 */
package consent;

import android.app.Activity;

import androidx.annotation.RecentlyNonNull;

public interface ConsentFormLoader {

  interface LoadCallback {
    void onLoaded(ConsentForm form);
  }

  void load(@RecentlyNonNull Activity activity, @RecentlyNonNull LoadCallback callback);
}
