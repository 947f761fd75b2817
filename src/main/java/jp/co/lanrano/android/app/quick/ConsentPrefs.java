package jp.co.lanrano.android.app.quick;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stored results of the ad consent lookup. The region flag is 0 for the EEA or an unknown location
 * (the default) and 1 outside it. The ads consent type is 10 personalised, 11 non-personalised, or -10
 * when none is stored.
 */
public class ConsentPrefs {
    private static final String PREFS = "consent";
    private static final String KEY_REGION = "region";
    private static final String KEY_ADS_CONSENT = "ads_consent";
    private static final String KEY_UPDATE_FAILED = "update_failed";
    static final int NO_CONSENT = -10;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void setRegionFlag(Context context, int region) {
        prefs(context).edit().putInt(KEY_REGION, region).apply();
    }

    public static int getRegionFlag(Context context) {
        return prefs(context).getInt(KEY_REGION, 0);
    }

    public static void setAdsConsentType(Context context, int type) {
        prefs(context).edit().putInt(KEY_ADS_CONSENT, type).apply();
    }

    public static void resetAdsConsentType(Context context) {
        setAdsConsentType(context, NO_CONSENT);
    }

    public static int getAdConsent(Context context) {
        return prefs(context).getInt(KEY_ADS_CONSENT, NO_CONSENT);
    }

    public static void setUpdateFailed(Context context, boolean failed) {
        prefs(context).edit().putBoolean(KEY_UPDATE_FAILED, failed).apply();
    }
}
