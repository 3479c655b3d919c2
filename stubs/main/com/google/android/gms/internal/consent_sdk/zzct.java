// Stand-in for the UMP SDK's internal emulator check (Google User Messaging Platform SDK): an emulator
// counts as a test device when the argument allows it.
package com.google.android.gms.internal.consent_sdk;

import android.os.Build;

public final class zzct {
  public static boolean a(boolean allowEmulator) {
    return allowEmulator
        && (Build.FINGERPRINT.startsWith("generic")
            || Build.FINGERPRINT.startsWith("unknown")
            || Build.MODEL.contains("Emulator")
            || Build.MODEL.contains("Android SDK built for")
            || Build.PRODUCT.contains("sdk"));
  }
}
