/*
 * Stand-in for the tushu ad SDK's OtherUtil: the lifecycle hooks of an ad SDK that shows no ads.
 */
package com.tushu.ads.sdk.Utils;

import android.app.Activity;
import android.content.Context;

public class OtherUtil {

    public static void setInnerContext(Context context) {
    }

    public static void initAll_forSplash(Activity activity) {
    }

    public static void activityPause(Activity activity) {
    }

    public static void activityResume(Activity activity) {
    }
}
