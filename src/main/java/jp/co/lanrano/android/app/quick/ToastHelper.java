package jp.co.lanrano.android.app.quick;

import android.content.Context;
import android.widget.Toast;

/**
 * Short toasts and the app code that ATop stores for AEdit's save check.
 */
public class ToastHelper {

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Characters 6 to 14 of the package name, the same slice AEdit's package check reads.
     */
    public static String getCode(Context context) {
        return context.getPackageName().substring(6, 15);
    }
}
