/*
 * Immutable consent settings made by a builder that works out once, at build time, whether consent
 * handling is enabled. The builder keeps the application context rather than the passed context,
 * and its count is copied into the settings through a package-private accessor.
 */
package consent;

import android.content.Context;

import androidx.annotation.RecentlyNonNull;

import com.google.android.gms.internal.consent_sdk.zzcl;
import com.google.android.gms.internal.consent_sdk.zzct;

import java.util.ArrayList;
import java.util.List;

public class ConsentSettings {

  /**
   * Builds {@link ConsentSettings} objects.
   */
  public static class ConsentSettingsBuilder {
    private final Context context;
    private int count = 0;
    private boolean debug;
    private final List testDeviceIds;

    public ConsentSettingsBuilder(@RecentlyNonNull Context context) {
      this.testDeviceIds = new ArrayList<>();
      this.context = context.getApplicationContext();
    }

    @RecentlyNonNull
    public ConsentSettings build() {
      boolean enabled = true;
      // Enabled stays true if any one check passes: zzct.a(true), a test-device list containing
      // zzcl.a for this context, or the debug flag. It becomes false only when all three fail.
      if (!zzct.a(true) && !this.testDeviceIds.contains(zzcl.a(this.context)) && !this.debug) {
        enabled = false;
      }
      return new ConsentSettings(enabled, this, null);
    }

    static int getCount(ConsentSettingsBuilder builder) {
      return builder.count;
    }
  }

  private final boolean enabled;
  private final int count;

  ConsentSettings(boolean enabled, ConsentSettingsBuilder builder, ConsentSettingsToken token) {
    this.enabled = enabled;
    this.count = ConsentSettingsBuilder.getCount(builder);
  }

  public int getCount() {
    return this.count;
  }

  public boolean getEnabled() {
    return this.enabled;
  }
}
