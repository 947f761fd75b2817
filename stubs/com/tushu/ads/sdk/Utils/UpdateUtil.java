/*
 * Stand-in for the tushu ad SDK's UpdateUtil: there is no update server, so no update is ever found.
 */
package com.tushu.ads.sdk.Utils;

import android.app.Activity;

public class UpdateUtil {

    public static void checkUpdate(Activity activity) {
    }
}
