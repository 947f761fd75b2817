/*
 * Tests the settings and info screen AInfo. Its switches persist across new instances, and the
 * mute switch sets the MobileAds app volume, which ATop applies again at launch. The first back
 * press closes a web page overlay, and only the second leaves the screen. Two buttons start a
 * view-link intent and a share intent. Each test builds a fresh AInfo through open, and all of
 * them share the default preferences of the test application.
 */
package jp.co.lanrano.android.app.quick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Switch;

import com.fancy.photo.blur.editor.R;
import com.google.android.gms.ads.MobileAds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AInfoTest {

    private static AInfo open() {
        return Robolectric.buildActivity(AInfo.class).setup().get();
    }

    @Test
    public void switchesAreSavedAndReadBackAndBackReturnsOk() {
        // The clicks write the switch states; building a second AInfo proves the states are read
        // back from storage rather than kept in the instance.
        AInfo info = open();
        ((Switch) info.findViewById(R.id.setting_switch_free_rotation)).performClick();
        ((Switch) info.findViewById(R.id.setting_switch_blur_dec_order)).performClick();
        info = open();
        assertTrue(((Switch) info.findViewById(R.id.setting_switch_free_rotation)).isChecked());
        assertTrue(((Switch) info.findViewById(R.id.setting_switch_blur_dec_order)).isChecked());
        assertFalse(((Switch) info.findViewById(R.id.setting_switch_volume_mute)).isChecked());
        // The middle view acts as the back control and returns RESULT_OK to whoever started the
        // screen.
        info.findViewById(R.id.middle).performClick();
        assertTrue(info.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
    }

    @Test
    public void muteSwitchSetsAdVolumeAndIsAppliedAtLaunch() {
        AInfo info = open();
        Switch mute = info.findViewById(R.id.setting_switch_volume_mute);
        mute.performClick();
        // Muting sets the volume to 0, while unmuting sets it to 0.01 rather than to full volume.
        assertEquals(0f, MobileAds.getAppVolume(), 0f);
        mute.performClick();
        assertEquals(0.01f, MobileAds.getAppVolume(), 0f);
        // The third click leaves the switch muted, which both the new AInfo and the launch below
        // rely on.
        mute.performClick();
        assertTrue(((Switch) open().findViewById(R.id.setting_switch_volume_mute)).isChecked());

        MobileAds.setAppVolume(1f); // as in a new process
        // At launch, ATop reads the saved mute setting and sets the volume back to 0.
        ATopTest.launch(null);
        assertEquals(0f, MobileAds.getAppVolume(), 0f);
    }

    @Test
    public void webPageOverlayClosesOnBackBeforeLeaving() {
        AInfo info = open();
        FrameLayout container = info.findViewById(R.id.message);
        // The overlay is added after the existing children, so its index is the old child count.
        int children = container.getChildCount();
        info.findViewById(R.id.multiply).performClick();
        WebView web = (WebView) container.getChildAt(children);
        assertEquals("file:///android_asset/privacy.html", shadowOf(web).getLastLoadedUrl());
        // The first back press removes only the overlay and keeps the screen open.
        info.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(children, container.getChildCount());
        assertFalse(info.isFinishing());
        info.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(info.isFinishing());
    }

    @Test
    public void linkAndShareButtonsSendTheirIntents() {
        AInfo info = open();
        info.findViewById(R.id.native_ad_icon_fl).performClick();
        Intent link = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(info.getString(com.facebook.R.style.Base_TextAppearance_AppCompat_Widget_ActionBar_Subtitle),
                link.getDataString());
        info.findViewById(R.id.native_ad_fb_mediaview).performClick();
        Intent share = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text ends with the store query for the app's own package id.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("?id=com.fancy.photo.blur.editor"));
    }
}
