package badge;

import android.content.Context;
import android.graphics.Rect;
import android.util.SparseArray;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.material.internal.ParcelableSparseArray;

/**
 * Object that deals with managing and positioning the attachment of badges to the {@link
 * BadgeDrawable} anchor object.
 */
public class BadgeUtils {
  /**
   * Whether badges are always attached through their custom badge parent instead of the anchor's
   * overlay.
   */
  public static final boolean DEBUG = false;

  /**
   * Attaches a given {@link BadgeDrawable} to an anchor {@link View}, through the custom badge
   * parent's foreground if there is one and the anchor's overlay otherwise.
   *
   * @param badgeDrawable The badgeDrawable object to attach to a view.
   * @param anchor The anchor to attach the {@link BadgeDrawable} to.
   * @param customBadgeParent The badge parent of the badge.
   */
  public static void attach(
      BadgeDrawable badgeDrawable,
      View anchor,
      FrameLayout customBadgeParent) {
    // Bounds and coordinates are set before attaching, so the first draw already uses the anchor's
    // drawing rect.
    updateBounds(badgeDrawable, anchor, customBadgeParent);
    // The path is chosen by the parent stored on the drawable. The customBadgeParent argument only
    // feeds the coordinate update.
    if (badgeDrawable.getCustomBadgeParent() != null) {
      badgeDrawable.getCustomBadgeParent().setForeground(badgeDrawable);
    } else {
      // With DEBUG on, a badge without a custom parent is rejected instead of going to the
      // anchor's overlay.
      if (DEBUG) {
        throw new IllegalArgumentException("Trying to reference null customBadgeParent");
      }

      anchor.getOverlay().add(badgeDrawable);
    }
  }

  /**
   * Recreates the {@link BadgeDrawable}s from the given saved states with the provided
   * {@link Context}.
   *
   * @param context The context used to recreate the {@link BadgeDrawable}s.
   * @param savedStates The saved badge states, keyed like the returned array.
   */
  public static SparseArray<BadgeDrawable> createBadgeDrawables(
      Context context, ParcelableSparseArray savedStates) {
    // A null saved state becomes a null entry under the same key, so the result has exactly the
    // keys of the input.
    SparseArray<BadgeDrawable> badgeDrawables = new SparseArray<>(savedStates.size());
    for (int i = 0; i < savedStates.size(); i++) {
      int key = savedStates.keyAt(i);
      BadgeState.BadgeSavedState savedBadgeState =
          (BadgeState.BadgeSavedState) savedStates.valueAt(i);
      BadgeDrawable state =
          savedBadgeState != null ? BadgeDrawable.create(context, savedBadgeState) : null;
      badgeDrawables.put(key, state);
    }
    return badgeDrawables;
  }

  /**
   * Bundles the saved states of all given {@link BadgeDrawable}s, keyed like the given array.
   */
  public static ParcelableSparseArray saveBadgeStates(SparseArray<BadgeDrawable> badgeDrawables) {
    ParcelableSparseArray badgeDrawableStates = new ParcelableSparseArray();
    for (int i = 0; i < badgeDrawables.size(); i++) {
      int key = badgeDrawables.keyAt(i);
      BadgeDrawable value = badgeDrawables.valueAt(i);
      // Null drawables are kept as null entries, so keys survive a save and restore round trip
      // unchanged.
      badgeDrawableStates.put(
          key, value != null ? value.getSavedState() : null);
    }
    return badgeDrawableStates;
  }

  /**
   * Detaches a given {@link BadgeDrawable} object from the anchor it was attached to.
   *
   * @param badgeDrawable The {@link BadgeDrawable} to detach.
   * @param anchor The {@link View} the {@link BadgeDrawable} was attached to.
   */
  public static void detach(BadgeDrawable badgeDrawable, View anchor) {
    // A null badge is a no-op.
    if (badgeDrawable == null) {
      return;
    }
    // This must mirror attach: a badge with a custom parent is cleared from that parent's
    // foreground, and any other badge is removed from the anchor's overlay.
    if (DEBUG || badgeDrawable.getCustomBadgeParent() != null) {
      badgeDrawable.getCustomBadgeParent().setForeground(null);
    } else {
      anchor.getOverlay().remove(badgeDrawable);
    }
  }

  /**
   * Updates the bounds of a given {@link BadgeDrawable} to the drawing rect of the given anchor
   * {@link View} and updates its coordinates.
   *
   * @param drawable The {@link BadgeDrawable} to update.
   * @param anchor The anchor for the {@link BadgeDrawable}.
   * @param badgeParent The badge parent of the badge.
   */
  public static void updateBounds(BadgeDrawable drawable, View anchor, FrameLayout badgeParent) {
    Rect rect = new Rect();
    // The drawing rect is in the anchor's own coordinates and includes its scroll offset.
    anchor.getDrawingRect(rect);
    drawable.setBounds(rect);
    drawable.updateBadgeCoordinates(anchor, badgeParent);
  }

  /**
   * Sets the given {@link Rect} centered on the provided {@code x} and {@code y} center coordinate
   * with the provided {@code halfWidth} and {@code halfHeight} as the half size of the {@link
   * Rect}.
   */
  public static void setRectCentered(
      Rect rect, float x, float y, float halfWidth, float halfHeight) {
    // Each edge is truncated toward zero on its own. For example, x 10.7 with halfWidth 3 gives
    // left 7 and right 13.
    rect.set((int) (x - halfWidth), (int) (y - halfHeight), (int) (x + halfWidth), (int) (y + halfHeight));
  }
}
