package jp.co.lanrano.android.app.quick;

import com.google.android.gms.ads.AdListener;

/**
 * Listener for the AdMob interstitial. Closing an ad requests the next one and opens ASave without
 * the rating flag.
 */
class InterstitialAdListener extends AdListener {
    final AEdit activity;

    InterstitialAdListener(AEdit activity) {
        this.activity = activity;
    }

    @Override
    public void onAdClosed() {
        this.activity.requestAd();
        AEdit.openSaveScreen(this.activity, false);
    }
}
