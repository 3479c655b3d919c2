/*
 * Tests BadgeUtils: attach and detach on an anchor view, the round trip of badge states through a
 * ParcelableSparseArray, and how setRectCentered turns float edges into whole pixels.
 */
package badge;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.SparseArray;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.material.internal.ParcelableSparseArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BadgeUtilsTest {
  private final Context ctx = RuntimeEnvironment.getApplication();

  private View anchor() {
    View anchor = new View(ctx);
    anchor.layout(0, 0, 40, 20);
    // Scrolls the anchor 5 pixels right, so the attach test can see the scroll offset in the badge
    // bounds.
    anchor.scrollTo(5, 0);
    return anchor;
  }

  @Test
  public void attachAndDetachThroughOverlayOrCustomParent() {
    View anchor = anchor();
    BadgeDrawable badge = BadgeDrawable.create(ctx, new BadgeState.BadgeSavedState(Color.RED));
    BadgeUtils.attach(badge, anchor, null);
    // Laid out at 0..40 by 0..20 and scrolled by 5, the anchor places the badge at 5..45.
    assertEquals(new Rect(5, 0, 45, 20), badge.getBounds());
    assertNotNull("in the anchor's overlay", badge.getCallback());
    BadgeUtils.detach(badge, anchor);
    assertNull(badge.getCallback());

    FrameLayout parent = new FrameLayout(ctx);
    BadgeUtils.attach(badge, anchor, parent);
    // With a custom parent, the badge becomes that parent's foreground instead of an overlay
    // drawable.
    assertSame(badge, parent.getForeground());
    assertSame("not in the overlay", parent, badge.getCallback());
    BadgeUtils.detach(badge, anchor);
    assertNull(parent.getForeground());
    // A null badge must be ignored without throwing.
    BadgeUtils.detach(null, anchor);
  }

  @Test
  public void saveAndRecreateKeepKeysAndNullEntries() {
    SparseArray<BadgeDrawable> badges = new SparseArray<>();
    BadgeState.BadgeSavedState state = new BadgeState.BadgeSavedState(Color.BLUE);
    badges.put(3, BadgeDrawable.create(ctx, state));
    badges.put(7, null);
    ParcelableSparseArray saved = BadgeUtils.saveBadgeStates(badges);
    SparseArray<BadgeDrawable> restored = BadgeUtils.createBadgeDrawables(ctx, saved);
    assertEquals(2, restored.size());
    // assertSame: the recreated badge holds the very same saved-state object, not a copy.
    assertSame(state, restored.get(3).getSavedState());
    // Keys stay in ascending order, and key 7's null entry survives the round trip.
    assertEquals(7, restored.keyAt(1));
    assertNull(restored.valueAt(1));
  }

  @Test
  public void rectCentredTruncatesEachEdge() {
    Rect r = new Rect();
    BadgeUtils.setRectCentered(r, 10.7f, 5f, 3f, 2f);
    // Trace: 10.7 - 3 = 7.7 gives left 7 and 10.7 + 3 = 13.7 gives right 13, while 5 - 2 and 5 + 2
    // give top 3 and bottom 7, so the last two arguments are half-sizes.
    assertEquals(new Rect(7, 3, 13, 7), r);
  }
}
