/*
 * Accepts the loader that consent forms should be loaded with.
 */
package consent;

import androidx.annotation.RecentlyNonNull;

public interface ConsentFormLoaderProvider {
  void setFormLoader(@RecentlyNonNull ConsentFormLoader loader);
}
