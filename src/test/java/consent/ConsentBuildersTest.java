/*
 * Checks the defaults of the two consent builders. ConsentSettings built from a Context is
 * disabled with a count of 0 until the device fingerprint is set to an emulator-style value, after
 * which a new builder gives enabled settings. A bare ConsentStatus cannot request ads and has no
 * message or settings.
 */
package consent;

import static org.junit.Assert.*;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class ConsentBuildersTest {

  @Test
  public void settingsEnabledOnlyWhenACheckPasses() {
    Context ctx = RuntimeEnvironment.getApplication();
    ConsentSettings settings = new ConsentSettings.ConsentSettingsBuilder(ctx).build();
    assertFalse(settings.getEnabled());
    assertEquals(0, settings.getCount());
    // ShadowBuild changes the Build fingerprint for this test only, and a new builder is made
    // after the change.
    ShadowBuild.setFingerprint("generic/sdk_phone/emu");
    assertTrue(new ConsentSettings.ConsentSettingsBuilder(ctx).build().getEnabled());

    ConsentStatus status = new ConsentStatus.ConsentStatusBuilder().build();
    assertFalse(status.getCanRequestAds());
    assertNull(status.getMessage());
    assertNull(status.getSettings());
  }
}
