package com.onesignal.shortcutbadger;

import android.content.Context;

/**
 * Stand-in for the launcher badge library bundled with OneSignal. The badge is a launcher (device)
 * feature: this keeps the last count applied, readable through {@link #getCount()}.
 */
public final class ShortcutBadger {
    private static int count;

    private ShortcutBadger() {
    }

    public static boolean isBadgeCounterSupported(Context context) {
        return true;
    }

    public static boolean applyCount(Context context, int badgeCount) {
        count = badgeCount;
        return true;
    }

    public static int getCount() {
        return count;
    }
}
