/*
 * Receives a consent form once it has finished loading.
 */
package consent;

import androidx.annotation.RecentlyNonNull;

public interface ConsentFormCallback {
  void onFormLoaded(@RecentlyNonNull ConsentForm form);
}
