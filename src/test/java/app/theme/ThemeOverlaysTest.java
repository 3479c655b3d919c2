/*
 * Tests ThemeOverlays.createThemedContext. With no attributes it returns the same context; with a
 * themeOverlay and an android:theme it gives one ContextThemeWrapper; a context that is already
 * that wrapper is not wrapped again.
 */
package app.theme;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import app.ids.ThemeAttrs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThemeOverlaysTest {

  @Test
  public void wrapsInOverlayOnceWithThemeOnTop() {
    Context ctx = RuntimeEnvironment.getApplication();
    assertSame(ctx, ThemeOverlays.createThemedContext(ctx, null, 0, 0));

    AttributeSet attrs = Robolectric.buildAttributeSet()
        .addAttribute(ThemeAttrs.themeOverlay, "@android:style/Theme.Material.Light")
        .addAttribute(android.R.attr.theme, "@android:style/Theme.Material")
        .build();
    Context themed = ThemeOverlays.createThemedContext(ctx, attrs, 0, 0);
    // The wrapper's own resource id is the overlay, Theme.Material.Light.
    assertEquals(android.R.style.Theme_Material_Light, ((ContextThemeWrapper) themed).getThemeResId());
    TypedArray a = themed.obtainStyledAttributes(new int[] {android.R.attr.isLightTheme});
    // isLightTheme resolves false, from the dark Theme.Material, which shows android:theme is
    // applied over the overlay. The default of true makes a missing attribute fail the check as
    // well.
    assertFalse("android:theme wins over the overlay", a.getBoolean(0, true));
    a.recycle();
    assertSame(themed, ThemeOverlays.createThemedContext(themed, attrs, 0, 0));
  }
}
