/*
 * Stand-in for Google Mobile Ads' AdListener. No ad is shown, so nothing calls it.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }
}
