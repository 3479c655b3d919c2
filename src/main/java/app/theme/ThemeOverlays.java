/*
 * Wraps a view's context in the theme overlay named by the themeOverlay attribute, resolved from
 * the view's attributes, default style attribute or default style resource. createThemedContext
 * returns the given context unchanged when no overlay is set or when that context is already a
 * ContextThemeWrapper built on the same overlay. Otherwise it creates a new wrapper and
 * force-applies the view's own theme attribute on top, so that theme's values override the
 * overlay's.
 */
package app.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import app.ids.ThemeAttrs;
import androidx.appcompat.view.ContextThemeWrapper;

public class ThemeOverlays {
    /**
     * Index 0 is android:theme and index 1 is the app's theme attribute; readThemeResId reads them
     * by these positions.
     */
    private static final int[] THEME_ATTRS = new int[]{android.R.attr.theme, ThemeAttrs.theme};
    private static final int[] OVERLAY_ATTRS = new int[]{ThemeAttrs.themeOverlay};

    // android:theme wins; the app's own theme attribute is the fallback
    private static int readThemeResId(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, THEME_ATTRS);
        int theme = a.getResourceId(0, 0);
        int appTheme = a.getResourceId(1, 0);
        a.recycle();
        return theme != 0 ? theme : appTheme;
    }

    /**
     * Looks in attrs first, then the default style attribute, then the default style resource, and
     * returns 0 when none of them sets themeOverlay.
     */
    private static int readStyleResId(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray a = context.obtainStyledAttributes(attrs, OVERLAY_ATTRS, defStyleAttr, defStyleRes);
        int style = a.getResourceId(0, 0);
        a.recycle();
        return style;
    }

    public static Context createThemedContext(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        int overlayResId = readStyleResId(context, attrs, defStyleAttr, defStyleRes);
        boolean alreadyApplied = context instanceof ContextThemeWrapper && ((ContextThemeWrapper) context).getThemeResId() == overlayResId;
        if (overlayResId == 0 || alreadyApplied) {
            return context;
        }
        ContextThemeWrapper themedContext = new ContextThemeWrapper(context, overlayResId);
        int themeResId = readThemeResId(context, attrs);
        if (themeResId != 0) {
            themedContext.getTheme().applyStyle(themeResId, true);
        }
        return themedContext;
    }
}
