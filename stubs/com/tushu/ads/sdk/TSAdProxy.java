/*
 * Stand-in for the tushu ad SDK's TSAdProxy: it shows no start or popup ad.
 */
package com.tushu.ads.sdk;

import android.app.Activity;

public class TSAdProxy {
    private static final TSAdProxy instance = new TSAdProxy();

    public static TSAdProxy getInstance() {
        return instance;
    }

    public void onCreate(Activity activity) {
    }

    public void showStartAd(Activity activity) {
    }

    public void showPopupAd(Activity activity) {
    }
}
