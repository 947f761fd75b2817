/*
 * Stand-in for the AdMob mediation adapter; the app only names its class as the key of network extras.
 */
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
