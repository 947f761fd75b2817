package jp.co.lanrano.android.app.quick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ATopTest {

    @Test
    public void launchStoresScreenSizesAndCode() {
        ATop top = Robolectric.buildActivity(ATop.class).setup().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(top);
        assertEquals("ncy.photo", prefs.getString(top.getString(com.facebook.R.style.Base_Widget_AppCompat_CompoundButton_Switch), null));
        assertTrue(prefs.getInt(top.getString(com.facebook.R.style.TextAppearance_AppCompat_Display2), 0) > 0);
    }
}
