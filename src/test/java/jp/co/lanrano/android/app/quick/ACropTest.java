/*
 * Tests the crop screen under Robolectric with native graphics, reaching it the way a shared image
 * does. A JPEG is written to external storage, an ACTION_SEND intent with its file URI launches
 * ATop, and the intent ATop starts next is used to build ACrop. Each test then drives the crop
 * view by touch, buttons, the angle slider or back. It then reads the result through the URI
 * stored in default shared preferences under imageKey. setUp must run first, because openCrop
 * depends on the storage permission it grants.
 */
package jp.co.lanrano.android.app.quick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.fancy.photo.blur.editor.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/** Crop screen, opened as ATop opens it for an image shared in by another app. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ACropTest {
    private Application app;
    private SharedPreferences prefs;
    /**
     * Preference key, taken from a string resource, under which ATop first stores the shared image
     * URI and ACrop later stores its result.
     */
    private String imageKey;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Granted before any ATop is built, so ATop goes straight on to ACrop instead of asking
        // for the permission.
        ATopTest.grantStorage();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        imageKey = app.getString(com.facebook.R.style.TextAppearance_AppCompat_Inverse);
    }

    /**
     * Writes a blank width-by-height bitmap as a JPEG named shared.jpg; every call overwrites the
     * same file, so a test that opens the crop twice uses one image.
     */
    private File image(int width, int height) throws Exception {
        final File file = new File(Environment.getExternalStorageDirectory(), "shared.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** Shares the file in to ATop and builds the activity that ATop goes on to. */
    private ACrop openCrop(File file, int fromActivity) {
        final Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        final ATop top = Robolectric.buildActivity(ATop.class, send).setup().get();
        // getNextStartedActivity removes the intent it returns, so each ATop built here gives up
        // its one next intent to this call.
        final Intent next = shadowOf(top).getNextStartedActivity();
        assertEquals(ACrop.class.getName(), next.getComponent().getClassName());
        // -1 leaves the extra out; any other value is passed on as from_activity, as
        // fromThePagerOkFinishesTheOpener does with 1.
        if (fromActivity != -1) {
            next.putExtra("from_activity", fromActivity);
        }
        return Robolectric.buildActivity(ACrop.class, next).setup().get();
    }

    /**
     * Down, move and up with rising event times form one complete drag, so the view both picks up
     * the corner at the first point and drops it at the second.
     */
    private static void drag(View view, float fromX, float fromY, float toX, float toY) {
        final long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    /** Taps OK and decodes the image whose URI it stored. */
    private Bitmap okAndRead(ACrop crop) throws Exception {
        crop.findViewById(R.id.crop_ok).performClick();
        // The stored URI is decoded rather than a fixed path, so the test follows wherever ACrop
        // wrote the cropped image.
        try (InputStream in = app.getContentResolver().openInputStream(Uri.parse(prefs.getString(imageKey, null)))) {
            return BitmapFactory.decodeStream(in);
        }
    }

    @Test
    public void okStoresTheFrameAndOpensTheEditor() throws Exception {
        final ACrop crop = openCrop(image(200, 100), -1);
        final View view = crop.findViewById(R.id.crop_view);
        // The image is fitted to the view and centred; drag both corners 20 % and 30 % inwards.
        final float s = Math.min(view.getWidth() / 200f, view.getHeight() / 100f);
        final float left = (view.getWidth() - 200 * s) / 2;
        final float top = (view.getHeight() - 100 * s) / 2;
        // Moving the top-left corner by 40 and 20 image pixels and the bottom-right corner by 60
        // and 30 leaves a frame from (40,20) to (140,70), which is the 100x50 asserted below.
        drag(view, left, top, left + 40 * s, top + 20 * s);
        drag(view, left + 200 * s, top + 100 * s, left + 140 * s, top + 70 * s);

        final Bitmap result = okAndRead(crop);
        assertEquals(100, result.getWidth());
        assertEquals(50, result.getHeight());
        // The cropped image is written into the app cache folder, so its URI begins with that
        // folder's file URI.
        assertTrue(prefs.getString(imageKey, null).startsWith(Uri.fromFile(app.getCacheDir()).toString()));
        final Intent edit = shadowOf(crop).getNextStartedActivity();
        assertEquals(AEdit.class.getName(), edit.getComponent().getClassName());
        // The extra tells AEdit that the image came through a crop; the crop itself must finish
        // once AEdit is started.
        assertTrue(edit.getBooleanExtra("From_ACropActivity_Cropped", false));
        assertTrue(crop.isFinishing());
    }

    @Test
    public void rotateButtonSwapsWidthAndHeight() throws Exception {
        final ACrop crop = openCrop(image(200, 100), -1);
        // With the frame untouched, one tap turns the whole image by a right angle, so 200x100
        // comes out 100x200.
        crop.findViewById(R.id.crop_rotate).performClick();
        final Bitmap result = okAndRead(crop);
        assertEquals(100, result.getWidth());
        assertEquals(200, result.getHeight());
    }

    @Test
    public void sliderOnlyWithFreeRotationAndTurnsByAnyAngle() throws Exception {
        final File file = image(200, 100);
        // While the free-rotation preference is unset, the angle slider stays hidden.
        assertEquals(View.GONE, openCrop(file, -1).findViewById(R.id.crop_angle).getVisibility());

        // Turns that preference on and commits it synchronously, so the next ACrop reads it while
        // it is created.
        prefs.edit().putBoolean(app.getString(com.facebook.R.style.TextAppearance_AppCompat_Light_Widget_PopupMenu_Large),
                true).commit();
        final ACrop crop = openCrop(file, -1);
        final SeekBar slider = crop.findViewById(R.id.crop_angle);
        assertEquals(View.VISIBLE, slider.getVisibility());
        // The progress is offset by 180, so 180 means no turn and 210 means 30 degrees.
        slider.setProgress(180 + 30);
        // 30° keeps the bounding box: 200 cos 30 + 100 sin 30 by 200 sin 30 + 100 cos 30.
        final Bitmap result = okAndRead(crop);
        // 200 x 0.866 + 100 x 0.5 = 223.2 and 200 x 0.5 + 100 x 0.866 = 186.6, rounded to 223 and
        // 187.
        assertEquals(223, result.getWidth());
        assertEquals(187, result.getHeight());
    }

    @Test
    public void cancelAndBackStoreNothing() throws Exception {
        final File file = image(200, 100);
        final ACrop cancelled = openCrop(file, -1);
        cancelled.findViewById(R.id.crop_cancel).performClick();
        final ACrop backed = openCrop(file, -1);
        backed.onBackPressed();

        // Both ways out must finish without starting AEdit.
        for (ACrop crop : new ACrop[]{cancelled, backed}) {
            assertTrue(crop.isFinishing());
            assertNull(shadowOf(crop).getNextStartedActivity());
        }
        // The stored URI is still the one ATop saved for the shared file, so neither way out wrote
        // a result.
        assertEquals(Uri.fromFile(file).toString(), prefs.getString(imageKey, null));
    }

    @Test
    public void unreadableImageToastsAndFinishes() {
        // The file was never written and cannot be decoded, yet ATop still hands it on; ACrop must
        // show its error toast and close.
        final ACrop crop = openCrop(new File(Environment.getExternalStorageDirectory(), "missing.jpg"), -1);
        assertEquals(app.getString(com.facebook.R.style.Base_Widget_AppCompat_Button_Borderless),
                ShadowToast.getTextOfLatestToast());
        assertTrue(crop.isFinishing());
    }

    @Test
    public void fromThePagerOkFinishesTheOpener() throws Exception {
        final Activity opener = Robolectric.buildActivity(Activity.class).setup().get();
        // previousActivity is static, so it is set just for this test and cleared again
        // afterwards.
        ImageDetailActivity.previousActivity = opener;
        // from_activity 1 marks a crop opened from the image pager; in that case OK must also
        // finish the stored opener.
        okAndRead(openCrop(image(200, 100), 1));
        assertTrue(opener.isFinishing());
        ImageDetailActivity.previousActivity = null;
    }
}
