/*
 * Republishes R.attr.theme and R.attr.themeOverlay as int constants under app.ids.
 */
package app.ids;

import local.wargame.R;

/**
 * Theme attribute ids, read from the generated R class (declared in res/values/attrs.xml).
 */
public final class ThemeAttrs {
    public static final int theme = R.attr.theme;
    public static final int themeOverlay = R.attr.themeOverlay;
}
