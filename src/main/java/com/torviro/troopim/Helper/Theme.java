package com.torviro.troopim.Helper;

import com.torviro.troopim.R;

/**
 * The app's present colour theme: LIGHT_THEME (1) or DARK_THEME (2), set by AppSocket from the stored choice.
 */
public class Theme {
    public static final int LIGHT_THEME = 1;
    public static final int DARK_THEME = 2;
    public static int PRESENT_THEME = LIGHT_THEME;

    /**
     * The colour resource to use for colorRes under the given theme; text colours turn white on the dark theme.
     */
    public static int getColor(int colorRes, int theme, boolean isText) {
        if (theme == DARK_THEME && (isText || colorRes == R.attr.itemTextColor)) {
            return R.color.white_color;
        }
        return colorRes == R.attr.itemTextColor ? R.color.black : colorRes;
    }
}
