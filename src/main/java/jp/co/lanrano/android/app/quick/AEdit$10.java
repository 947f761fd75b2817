package jp.co.lanrano.android.app.quick;

import com.google.android.gms.ads.AdListener;

/**
 * Listener for the AdMob interstitial. Closing an ad requests the next one and opens ASave without
 * the reward flag.
 */
class AEdit$10 extends AdListener {
    final AEdit activity;

    AEdit$10(AEdit activity) {
        this.activity = activity;
    }

    @Override
    public void onAdClosed() {
        this.activity.requestAd();
        AEdit.openSaveScreen(this.activity, false);
    }
}
