package com.calvinix.app.helper;

import android.content.SharedPreferences;

/**
 * The colours of the bars and rows for the light or the dark theme ("dark_theme"):
 * [0] action and navigation bar, [1] genre rows, [2] accent, [3] row text, [4] status bar.
 */
public class ThemeColors {
    private static final int[] LIGHT = {0xFF3F51B5, 0xFF5C6BC0, 0xFF42A5F5, 0xFFFFFFFF, 0xFF303F9F};
    private static final int[] DARK = {0xFF272A38, 0xFF343848, 0xFF42A5F5, 0xFFE0E0E0, 0xFF1B1D27};

    public static int[] getColors(SharedPreferences preferences) {
        boolean dark = preferences != null && preferences.getBoolean("dark_theme", false);
        return (dark ? DARK : LIGHT).clone();
    }
}
