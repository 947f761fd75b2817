/*
 * Tests ASave, the screen shown after an image is saved. It receives the image URI and a rating
 * flag as extras, offers four app-specific share buttons and one generic share, and returns a
 * result for done and for back. It also counts its launches in preferences and shows a rating
 * dialog when the flag asks for one. A share target exists only after the test registers it with
 * the shadow package manager; without that step the missing-app path runs.
 */
package jp.co.lanrano.android.app.quick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.fancy.photo.blur.editor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ASaveTest {
    /**
     * A content URI under the app's file provider; ASave only passes it on, so no file needs to
     * exist.
     */
    private static final String IMAGE = "content://com.fancy.photo.blur.editor.provider/external_files/PhotoBlur/a.jpg";

    /**
     * SEND_IMAGE_URI carries the image and SEND_AKE_RATING says whether to ask for a rating.
     */
    private static ASave open(boolean rating) {
        Intent intent = new Intent().putExtra("SEND_IMAGE_URI", IMAGE).putExtra("SEND_AKE_RATING", rating);
        return Robolectric.buildActivity(ASave.class, intent).setup().get();
    }

    @Test
    public void shareButtonsTargetTheMatchingApp() throws Exception {
        String[][] apps = {{"com.instagram.android", "com.instagram.share.ShareHandler"},
                {"jp.naver.line.android", "jp.naver.line.android.SelectChat"},
                {"com.twitter.android", "com.twitter.composer.Composer"},
                {"com.facebook.katana", "com.facebook.composer.ShareHandler"}};
        ASave save = open(false);
        for (String[] app : apps) {
            ComponentName component = new ComponentName(app[0], app[1]);
            shadowOf(save.getPackageManager()).addActivityIfNotPresent(component);
            IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataType("image/*");
            shadowOf(save.getPackageManager()).addIntentFilterForActivity(component, filter);
        }
        // The buttons and apps arrays are matched by index, so buttons[i] must be the button for
        // apps[i].
        int[] buttons = {R.id.star_star1, R.id.star_star2, R.id.star_star5, R.id.star_out_img};
        for (int i = 0; i < buttons.length; i++) {
            save.findViewById(buttons[i]).performClick();
            Intent sent = shadowOf(save).getNextStartedActivity();
            assertEquals(apps[i][1], sent.getComponent().getClassName());
            // The image URI travels unchanged as EXTRA_STREAM.
            assertEquals(Uri.parse(IMAGE), sent.getParcelableExtra(Intent.EXTRA_STREAM));
        }
        // This button sends a plain ACTION_SEND with no component, leaving the choice of app to
        // the system.
        save.findViewById(R.id.star_star3).performClick();
        Intent any = shadowOf(save).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, any.getAction());
        assertEquals(null, any.getComponent());
    }

    @Test
    public void missingAppIsToldAndNothingStarts() {
        ASave save = open(false);
        // No target is registered in this test, so the first share button finds no app, starts
        // nothing and shows a toast instead.
        save.findViewById(R.id.star_star1).performClick();
        assertEquals(null, shadowOf(save).getNextStartedActivity());
        assertEquals(save.getString(com.facebook.R.style.Base_Widget_AppCompat_PopupMenu_Overflow),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void doneReturnsOkAndBackReturnsNothing() {
        ASave done = open(false);
        done.findViewById(R.id.star_star4).performClick();
        assertTrue(done.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(done).getResultCode());
        ASave back = open(false);
        // The back control finishes with RESULT_CANCELED rather than RESULT_OK.
        back.findViewById(R.id.star_good_photo).performClick();
        assertTrue(back.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());
    }

    @Test
    public void launchesAreCountedAndRatingAsksWhenFlagged() {
        // The first launch, with the flag off, is counted but shows no dialog.
        open(false);
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        ASave save = open(true);
        // Preferences start empty in each test, so the two opens above give a stored count of
        // exactly 2.
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(save)
                .getInt(save.getString(com.facebook.R.style.TextAppearance_AppCompat_SearchResult_Subtitle), 0));
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(rate);
        rate.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs the work posted by the click before the preference is read; the default of true
        // means only an explicitly stored false passes.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(false, PreferenceManager.getDefaultSharedPreferences(save)
                .getBoolean(save.getString(com.facebook.R.style.RtlOverlay_Widget_AppCompat_Search_DropDown_Text), true));
    }
}
