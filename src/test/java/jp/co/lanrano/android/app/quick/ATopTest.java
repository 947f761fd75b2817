/*
 * Tests the launch screen ATop and provides two helpers that the other tests use. grantStorage
 * grants the write-storage permission on the shadow application, and launch builds ATop with an
 * optional intent. The tests check what ATop writes to default preferences at start and how it
 * handles the AInfo result. They also check how it forwards to the image grid or the crop screen
 * once the permission is held. After a refusal, two paths are tested: a rationale panel that asks
 * again, and a settings panel.
 */
package jp.co.lanrano.android.app.quick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;

import com.fancy.photo.blur.editor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ATopTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    static void grantStorage() {
        // Must run before launch for ATop to go on without asking;
        // refusedPermissionShowsRationaleThenSettingsPanel leaves it out so the request is made.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
    }

    /**
     * A null intent gives a plain launch with no shared image.
     */
    static ATop launch(Intent intent) {
        return Robolectric.buildActivity(ATop.class, intent).setup().get();
    }

    /**
     * Reads the value through getAll and String.valueOf, so int and string preferences both
     * compare as text and an absent key reads as "null".
     */
    private static String pref(Activity activity, int key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        return String.valueOf(prefs.getAll().get(activity.getString(key)));
    }

    @Test
    public void launchStoresScreenSizesAndCode() {
        ATop top = launch(null);
        // A fixed code is stored at every launch.
        assertEquals("ncy.photo", pref(top, com.facebook.R.style.Base_Widget_AppCompat_CompoundButton_Switch));
        int width = Integer.parseInt(pref(top, com.facebook.R.style.TextAppearance_AppCompat_Display2));
        // The same screen width is stored under two keys, and both must match the display metrics.
        assertEquals(top.getResources().getDisplayMetrics().widthPixels, width);
        assertEquals(String.valueOf(width), pref(top, com.facebook.R.style.TextAppearance_AppCompat_Subhead));
        // One stored size must be smaller than the other; the grid and crop screens read these
        // values later.
        assertTrue(Integer.parseInt(pref(top, com.facebook.R.style.TextAppearance_AppCompat_Small_Inverse))
                < Integer.parseInt(pref(top, com.facebook.R.style.TextAppearance_AppCompat_Display1)));
    }

    @Test
    public void infoOpensAInfoAndItsCancelClosesTop() {
        ATop top = launch(null);
        top.findViewById(R.id.top_info).performClick();
        ShadowActivity.IntentForResult info = shadowOf(top).getNextStartedActivityForResult();
        assertEquals(AInfo.class.getName(), info.intent.getComponent().getClassName());
        // RESULT_OK from AInfo keeps ATop open, while RESULT_CANCELED closes it.
        shadowOf(top).receiveResult(info.intent, Activity.RESULT_OK, null);
        assertTrue(!top.isFinishing());
        shadowOf(top).receiveResult(info.intent, Activity.RESULT_CANCELED, null);
        assertTrue(top.isFinishing());
    }

    @Test
    public void editWithPermissionOpensGrid() {
        grantStorage();
        ATop top = launch(null);
        // Without a shared image, ATop starts nothing by itself even when it holds the permission.
        assertEquals(null, shadowOf(top).getNextStartedActivity());
        top.findViewById(R.id.top_txt_edit_full).performClick();
        assertEquals(ImageGridActivity.class.getName(), shadowOf(top).getNextStartedActivity().getComponent().getClassName());
        assertTrue(top.isFinishing());
    }

    @Test
    public void sharedImageGoesOnToCropWithoutATap() {
        grantStorage();
        Uri image = Uri.parse("content://media/external/images/media/7");
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, image);
        Intent edit = new Intent(Intent.ACTION_EDIT).setDataAndType(image, "image/jpeg");
        // A send with EXTRA_STREAM and an edit with data both carry the image; in each case ATop
        // stores the URI, starts ACrop and finishes.
        for (Intent intent : new Intent[]{send, edit}) {
            ATop top = launch(intent);
            assertEquals(ACrop.class.getName(), shadowOf(top).getNextStartedActivity().getComponent().getClassName());
            assertEquals(image.toString(), pref(top, com.facebook.R.style.TextAppearance_AppCompat_Inverse));
            assertTrue(top.isFinishing());
        }
    }

    @Test
    public void refusedPermissionShowsRationaleThenSettingsPanel() {
        ATop top = launch(null);
        // Nothing is granted, so ATop asks for storage at launch with request code 1003.
        assertEquals(1003, shadowOf(top).getLastRequestedPermission().requestCode);
        PackageManager pm = top.getPackageManager();
        // With a rationale due, a refusal shows the showCustom panel.
        shadowOf(pm).setShouldShowRequestPermissionRationale(STORAGE, true);
        int[] denied = {PackageManager.PERMISSION_DENIED};
        top.onRequestPermissionsResult(1003, new String[]{STORAGE}, denied);
        assertEquals(View.VISIBLE, top.findViewById(R.id.showCustom).getVisibility());

        // The panel blocks the edit button; its ask-again button hides it and asks again.
        shadowOf(top).clearNextStartedActivities();
        top.findViewById(R.id.top_toedit_full).performClick();
        assertEquals(null, shadowOf(top).getNextStartedActivity());
        ShadowActivity.PermissionsRequest first = shadowOf(top).getLastRequestedPermission();
        top.findViewById(R.id.shortcut).performClick();
        assertEquals(View.GONE, top.findViewById(R.id.showCustom).getVisibility());
        assertNotSame(first, shadowOf(top).getLastRequestedPermission());

        // With no rationale due, the next refusal shows the settings panel small instead.
        shadowOf(pm).setShouldShowRequestPermissionRationale(STORAGE, false);
        top.onRequestPermissionsResult(1003, new String[]{STORAGE}, denied);
        assertEquals(View.VISIBLE, top.findViewById(R.id.small).getVisibility());
        top.findViewById(R.id.splash_star).performClick();
        ShadowActivity.IntentForResult settings = shadowOf(top).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        // Granted before the settings result arrives, so that on return ATop finds the permission
        // and hides the panel.
        grantStorage();
        shadowOf(top).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals(View.GONE, top.findViewById(R.id.small).getVisibility());
        // With the panel gone, splash_icon closes the screen.
        top.findViewById(R.id.splash_icon).performClick();
        assertTrue(top.isFinishing());
    }
}
