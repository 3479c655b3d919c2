// Stand-in for com.google.android.material.badge.BadgeDrawable (Material Components): a filled dot drawn
// centred on the top right corner of its anchor, in the colour of its saved state.
package badge;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;

public class BadgeDrawable extends Drawable {
  private static final float RADIUS = 8f;

  private final BadgeState.BadgeSavedState savedState;
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Rect badgeBounds = new Rect();
  private FrameLayout customBadgeParent;

  private BadgeDrawable(BadgeState.BadgeSavedState savedState) {
    this.savedState = savedState;
    paint.setColor(savedState.color);
  }

  public static BadgeDrawable create(Context context, BadgeState.BadgeSavedState savedState) {
    return new BadgeDrawable(savedState);
  }

  public BadgeState.BadgeSavedState getSavedState() {
    return savedState;
  }

  public FrameLayout getCustomBadgeParent() {
    return customBadgeParent;
  }

  public void updateBadgeCoordinates(View anchor, FrameLayout customBadgeParent) {
    this.customBadgeParent = customBadgeParent;
    Rect anchorRect = new Rect();
    anchor.getDrawingRect(anchorRect);
    // The dot's half-size is a fixed 8 pixels here, while Material Components takes the badge
    // radius from dp dimension resources.
    BadgeUtils.setRectCentered(badgeBounds, anchorRect.right, anchorRect.top, RADIUS, RADIUS);
    invalidateSelf();
  }

  @Override
  public void draw(Canvas canvas) {
    canvas.drawOval(new RectF(badgeBounds), paint);
  }

  @Override
  public void setAlpha(int alpha) {
    paint.setAlpha(alpha);
  }

  @Override
  public void setColorFilter(ColorFilter colorFilter) {
    paint.setColorFilter(colorFilter);
  }

  @Override
  public int getOpacity() {
    return PixelFormat.TRANSLUCENT;
  }
}
