/*
 * Stand-in for the tushu ad SDK's banner view: a plain empty view that shows no ad.
 */
package com.tushu.ads.sdk.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class TSBannerAdViewEx extends View {

    public TSBannerAdViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onDestroy() {
    }

    public void onPause() {
    }

    public void onResume() {
    }
}
