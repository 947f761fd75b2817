/*
 * Stand-in for Google Mobile Ads' MobileAds: no ads are shown. It keeps the app volume it was given.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    private static float appVolume = 1.0f;

    public static void initialize(Context context, String applicationId) {
    }

    public static void setAppVolume(float volume) {
        appVolume = volume;
    }

    public static float getAppVolume() {
        return appVolume;
    }
}
