/*
 * Stand-in for the tushu ad SDK's TSResourceUtil: looks a view id up by its name in the app's resources.
 */
package com.tushu.ads.sdk.Utils;

import android.content.Context;

public class TSResourceUtil {

    public static int getId(Context context, String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }
}
