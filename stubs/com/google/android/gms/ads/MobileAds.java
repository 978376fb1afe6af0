package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the Mobile Ads SDK: ads are not served here, so initialising does nothing.
 */
public class MobileAds {
    public static void initialize(Context context, String applicationCode) {
    }
}
