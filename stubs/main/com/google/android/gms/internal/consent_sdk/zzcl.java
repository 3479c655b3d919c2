// Stand-in for the UMP SDK's internal device-id hasher (Google User Messaging Platform SDK): the
// upper-case MD5 hex of the device's ANDROID_ID, the form test device ids are listed in.
package com.google.android.gms.internal.consent_sdk;

import android.content.Context;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class zzcl {
  public static String a(Context context) {
    String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    try {
      byte[] hash = MessageDigest.getInstance("MD5")
          .digest((id == null ? "emulator" : id).getBytes(StandardCharsets.UTF_8));
      StringBuilder hex = new StringBuilder();
      for (byte b : hash) hex.append(String.format("%02X", b));
      return hex.toString();
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}
