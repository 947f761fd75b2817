/*
 * Tests the GraffitiView canvas inside AEdit on a generated 640x400 PNG. The checks cover painting
 * per stroke type, the eraser, undo and redo with their tints, effect panels, brightness, zoom and
 * its save choice, a failed save, a broken URI, offset presets, strength order and reset. open
 * runs ATop first so the sizes are stored, writes the image URI, builds AEdit and waits for the
 * load. AsyncTasks run on bg and post back to the main looper, so idle must follow any step that
 * starts one. pixels reads the canvas through getSaveImg so that whole bitmaps can be compared.
 */
package jp.co.lanrano.android.app.quick;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.fancy.photo.blur.editor.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The editor canvas as AEdit joins it, on a 640x400 image fitted into ATop's editing box. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GraffitiViewTest {
    /** Runs the AsyncTasks (LoadImageTask, UndoRedoTask) on a real background thread. */
    private final ExecutorService bg = Executors.newSingleThreadExecutor();
    /**
     * The application context, used for preferences, string keys and the cache folder.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    private AEdit edit;
    /**
     * Set by open; stays null when the image fails to load and no canvas is added.
     */
    private GraffitiView view;

    @Before
    public void setUp() {
        // Sends AsyncTasks to bg rather than the default paused scheduling, so idle can wait for
        // their background part.
        ShadowPausedAsyncTask.overrideExecutor(bg);
        // FileProvider caches its roots statically, i.e. the first test's external storage folder.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
    }

    @After
    public void tearDown() {
        // JUnit creates a new instance for each test, so each test has its own executor, and it is
        // stopped here.
        bg.shutdown();
    }

    /** ATop stores sizes and code, the URI is stored as ATop.saveImageUri does, then AEdit loads it. */
    private void open(Uri uri) throws Exception {
        ATopTest.grantStorage();
        Robolectric.buildActivity(ATop.class).setup();
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putString(ctx.getString(com.facebook.R.style.TextAppearance_AppCompat_Inverse), uri.toString()).commit();
        edit = Robolectric.buildActivity(AEdit.class).setup().get();
        // The image load must finish before the canvas can be looked up.
        idle();
        ViewGroup box = edit.findViewById(com.tushu.ads.sdk.R.id.native_ad_social);
        // Takes the GraffitiView child of the editing box; if there is none, view stays null.
        for (int i = 0; i < box.getChildCount(); i++) {
            if (box.getChildAt(i) instanceof GraffitiView) {
                view = (GraffitiView) box.getChildAt(i);
            }
        }
    }

    /** Lets AsyncTasks finish their background part, then runs what they posted. */
    private void idle() throws Exception {
        // bg has a single thread, so once this empty job completes, all work submitted before it
        // has finished too.
        bg.submit(() -> { }).get();
        // Then runs onPostExecute and anything else the tasks posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Red and green gradients with a 4-pixel blue checker. */
    private Uri image() throws Exception {
        int w = 640;
        int h = 400;
        int[] px = new int[w * h];
        for (int i = 0; i < px.length; i++) {
            int x = i % w;
            int y = i / w;
            // For example, pixel (8,4) gets red 8*255/640 = 3, green 4*255/400 = 2 and blue ((2 +
            // 1) & 1) * 255 = 255, so both a colour change and a shift in position alter pixels.
            px[i] = Color.rgb(x * 255 / w, y * 255 / h, ((x / 4 + y / 4) & 1) * 255);
        }
        File f = new File(ctx.getCacheDir(), "in.png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(f);
    }

    private int[] pixels() {
        Bitmap b = view.getSaveImg();
        // Index i stands for x = i % width and y = i / width; the tests rely on this mapping with
        // w as the width.
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return px;
    }

    private void touch(int action, float x, float y) {
        // Each event uses down and event time 0 with no meta state; only the action and the
        // position vary.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /**
     * Goes down at x0, moves once to the midpoint and lifts at x1, all on row y; equal x0 and x1
     * makes a tap.
     */
    private void stroke(float x0, float x1, float y) {
        touch(MotionEvent.ACTION_DOWN, x0, y);
        touch(MotionEvent.ACTION_MOVE, (x0 + x1) / 2, y);
        touch(MotionEvent.ACTION_UP, x1, y);
    }

    private void click(int id) {
        edit.findViewById(id).performClick();
    }

    private Bitmap savedJpeg() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(),
                ctx.getString(com.facebook.R.style.Base_TextAppearance_AppCompat_Widget_ActionMode_Subtitle));
        File[] files = dir.listFiles();
        // Exactly one file is expected, so savedJpeg suits only tests that save once.
        assertEquals(1, files.length);
        try (FileInputStream in = new FileInputStream(files[0])) {
            return BitmapFactory.decodeStream(in);
        }
    }

    @Test
    public void strokePaintsOnlyUnderItPerTypeAndEraserRestores() throws Exception {
        open(image());
        int w = (int) view.getViewW();
        int box = PreferenceManager.getDefaultSharedPreferences(ctx)
                .getInt(ctx.getString(com.facebook.R.style.TextAppearance_AppCompat_Subhead), 0);
        assertEquals(box, w);
        // The height keeps the aspect ratio; for example, a 480 px box gives 480 * 400 / 640 =
        // 300.
        assertEquals(box * 400 / 640, (int) view.getViewH());
        int[] before = pixels();
        int[] types = {com.facebook.R.id.image, com.facebook.R.id.info, com.facebook.R.id.inline,
                com.facebook.R.id.italic, com.tushu.ads.sdk.R.id.invisible};
        SeekBar size = edit.findViewById(com.tushu.ads.sdk.R.id.button_show_interstitial_ad);
        size.setProgress(8); // 16 px
        Set<Integer> looks = new HashSet<>();
        for (int type : types) {
            click(type);
            stroke(40, w - 40, 50);
            int[] now = pixels();
            for (int i = 0; i < now.length; i++) {
                if (now[i] != before[i]) {
                    // The 16 px brush reaches 8 px from the line, and one extra pixel is allowed:
                    // rows 50 plus or minus 9, and columns from 40 - 9 = 31 to w - 31.
                    assertTrue("outside the stroke", Math.abs(i / w - 50) <= 9 && i % w >= 31 && i % w <= w - 31);
                }
            }
            // The row under the stroke, from x = 40 to w - 40, must actually have changed.
            int[] row = Arrays.copyOfRange(now, 50 * w + 40, 50 * w + w - 40);
            assertFalse(Arrays.equals(row, Arrays.copyOfRange(before, 50 * w + 40, 50 * w + w - 40)));
            // Five distinct row hashes at the end mean each of the five types paints differently.
            looks.add(Arrays.hashCode(row));
            // Undo runs before the next type, so every type is compared against the clean image.
            click(com.facebook.R.id.expand_activities_button);
            idle();
            assertArrayEquals(before, pixels());
        }
        assertEquals(5, looks.size());

        stroke(40, w - 40, 50);
        click(com.facebook.R.id.com_facebook_tooltip_bubble_view_bottom_pointer); // eraser
        // A wider eraser pass over the same line must bring back every original pixel.
        size.setProgress(14);
        stroke(40, w - 40, 50);
        assertArrayEquals(before, pixels());
    }

    @Test
    public void undoRedoCodesSetTintsAndReplayTheHistory() throws Exception {
        open(image());
        ImageView undo = edit.findViewById(com.facebook.R.id.expand_activities_button);
        ImageView redo = edit.findViewById(com.aiming.mdt.R.id.item_touch_helper_previous_elevation);
        int[] before = pixels();
        stroke(40, 200, 40);
        int[] one = pixels();
        stroke(100, 100, 100); // a tap paints a dot
        int[] two = pixels();
        assertFalse(Arrays.equals(one, two));
        // No colour filter marks an active button: undo is live after the strokes, and redo stays
        // tinted while nothing has been undone.
        assertNull(undo.getColorFilter());
        assertNotNull(redo.getColorFilter());

        click(undo.getId());
        idle(); // 10: more to undo, redo on
        assertArrayEquals(one, pixels());
        assertNull(undo.getColorFilter());
        assertNull(redo.getColorFilter());
        click(undo.getId());
        idle(); // 21: undo off
        assertArrayEquals(before, pixels());
        assertNotNull(undo.getColorFilter());
        click(redo.getId());
        idle(); // 30: more to redo
        assertArrayEquals(one, pixels());
        assertNull(undo.getColorFilter());
        assertNull(redo.getColorFilter());
        click(redo.getId());
        idle(); // 40: redo off
        assertArrayEquals(two, pixels());
        assertNotNull(redo.getColorFilter());

        click(undo.getId());
        idle();
        // Undoing the dot and then stroking again leaves two entries, the first stroke and the new
        // one, with nothing left to redo.
        stroke(40, 200, 150); // a new entry drops the undone one
        assertEquals(2, view.getHistorySize());
        assertEquals(0, view.getUndoneCount());
        assertNotNull(redo.getColorFilter());
    }

    @Test
    public void effectCancelLeavesImageAndCommitIsOneUndoableEntry() throws Exception {
        open(image());
        int[] before = pixels();
        click(com.facebook.R.id.line1);
        stroke(40, 200, 40); // the effect panel does not paint
        // Closing the panel discards the effect, leaving the pixels unchanged and the history
        // empty.
        click(com.tushu.ads.sdk.R.id.iv_game_close);
        assertArrayEquals(before, pixels());
        assertEquals(0, view.getHistorySize());

        click(com.facebook.R.id.line1);
        click(com.facebook.R.id.icon); // square mosaic
        // Committing the effect must change more than 90 % of pixels; for a 480x300 canvas that is
        // over 129600 of 144000 pixels.
        click(com.facebook.R.id.large);
        int[] after = pixels();
        int changed = 0;
        for (int i = 0; i < after.length; i++) {
            changed += after[i] != before[i] ? 1 : 0;
        }
        assertTrue(changed > after.length * 9 / 10);
        // The whole effect counts as one history entry, so a single undo restores the image.
        assertEquals(1, view.getHistorySize());
        click(com.facebook.R.id.expand_activities_button);
        idle();
        assertArrayEquals(before, pixels());
    }

    @Test
    public void brightnessIsInTheSavedJpeg() throws Exception {
        open(image());
        int[] before = pixels();
        click(com.facebook.R.id.end_padder);
        ((SeekBar) edit.findViewById(com.aiming.mdt.R.id.withText)).setProgress(100);
        click(com.facebook.R.id.end_padder);
        click(com.facebook.R.id.list_item);
        // Without zoom, the save-choice panel stays hidden and the save goes ahead at once.
        assertEquals(View.GONE, edit.findViewById(com.facebook.R.id.com_facebook_button_xout).getVisibility());
        Bitmap saved = savedJpeg();
        // The JPEG is as wide as the canvas, so index i maps to the same pixel in both bitmaps.
        assertEquals((int) view.getViewW(), saved.getWidth());
        long gain = 0;
        for (int i = 0; i < before.length; i++) {
            int s = saved.getPixel(i % saved.getWidth(), i / saved.getWidth());
            gain += Color.green(s) - Color.green(before[i]);
        }
        // The average green gain per pixel must exceed 60, well above JPEG rounding.
        assertTrue(gain / before.length > 60);
        // A successful save opens ASave.
        assertEquals(ASave.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void zoomAsksForTheSaveChoiceAndTheVisiblePartIsSmaller() throws Exception {
        open(image());
        int[] before = pixels();
        click(com.aiming.mdt.R.id.collapseActionView);
        // collapseActionView switches to move mode, and the next click in
        // aFailedSaveSaysSoAndReturnsToEditing switches back.
        stroke(100, 140, 60); // move mode pans, it does not paint
        assertArrayEquals(before, pixels());
        // Panning makes the view need a save choice; progress_bar clears the need, and the
        // progress_horizontal, radio, percent sequence leaves it cleared.
        assertTrue(view.needsSaveChoice());
        click(com.facebook.R.id.progress_bar);
        assertFalse(view.needsSaveChoice());
        click(com.facebook.R.id.progress_horizontal);
        click(com.facebook.R.id.radio);
        click(com.tushu.ads.sdk.R.id.percent);
        assertFalse(view.needsSaveChoice());

        click(com.facebook.R.id.progress_horizontal);
        click(com.facebook.R.id.list_item);
        // With zoom in effect, saving first shows the choice panel.
        assertEquals(View.VISIBLE, edit.findViewById(com.facebook.R.id.com_facebook_button_xout).getVisibility());
        click(com.fancy.photo.blur.editor.R.id.t_save_type02);
        Bitmap saved = savedJpeg();
        // t_save_type02 saves only the visible part; at 1.2 zoom a 480 px canvas gives 400 px,
        // within 1.
        assertEquals(Math.round(view.getViewW() / 1.2f), saved.getWidth(), 1);
        assertEquals(Math.round(view.getViewH() / 1.2f), saved.getHeight(), 1);
    }

    @Test
    public void aFailedSaveSaysSoAndReturnsToEditing() throws Exception {
        open(image());
        int w = (int) view.getViewW();
        click(com.aiming.mdt.R.id.collapseActionView);
        // Dragging four canvas widths moves the image fully out of view.
        stroke(0, 4 * w, 60); // the whole image is dragged out of view
        click(com.aiming.mdt.R.id.collapseActionView);
        click(com.facebook.R.id.list_item);
        click(com.fancy.photo.blur.editor.R.id.t_save_type02); // its visible part is empty
        // The failure shows its toast.
        assertEquals(ctx.getString(com.facebook.R.style.Platform_V21_AppCompat), ShadowToast.getTextOfLatestToast());
        edit.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // A dialog on back shows that AEdit has returned to normal editing.
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog()); // the exit confirmation of normal editing
    }

    @Test
    public void brokenUriOpensThePickerThenATop() throws Exception {
        Uri missing = Uri.fromFile(new File(ctx.getCacheDir(), "missing.png"));
        open(missing);
        // The load failed, so no canvas was added and AEdit starts an ACTION_GET_CONTENT picker
        // instead.
        assertNull(view);
        Intent pick = shadowOf(edit).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

        // The picker returns the same missing file, so AEdit gives up, starts ATop, finishes and
        // starts nothing else.
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(missing));
        Intent top = shadowOf(edit).getNextStartedActivity();
        assertEquals(ATop.class.getName(), top.getComponent().getClassName());
        assertTrue(edit.isFinishing());
        assertNull(shadowOf(edit).getNextStartedActivity());
    }

    @Test
    public void offsetPresetMovesTheStrokeAndStrengthFollowsTheInfoOrder() throws Exception {
        open(image());
        int w = (int) view.getViewW();
        int[] before = pixels();
        click(com.facebook.R.id.listMode);
        // listMode opens the offset panel.
        assertEquals(View.VISIBLE, edit.findViewById(com.facebook.R.id.com_facebook_smart_instructions_or).getVisibility());
        click(com.facebook.R.id.search_go_btn); // up; a slider at 0 moves to its middle, 25 = 50 px
        assertNotNull(((ImageView) edit.findViewById(R.id.offset_img_00)).getColorFilter());
        // Back closes only the panel and keeps AEdit open.
        edit.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.GONE, edit.findViewById(com.facebook.R.id.com_facebook_smart_instructions_or).getVisibility());
        ((SeekBar) edit.findViewById(com.tushu.ads.sdk.R.id.button_show_interstitial_ad)).setProgress(8);
        // The stroke on row 150 must land around row 100, within 9 rows for the 16 px brush.
        stroke(40, w - 40, 150);
        int[] now = pixels();
        for (int i = 0; i < now.length; i++) {
            if (now[i] != before[i]) {
                assertTrue("not 50 px up", Math.abs(i / w - 100) <= 9);
            }
        }

        click(com.facebook.R.id.expanded_menu);
        // With the default order, one click shows the level 4 icon.
        assertEquals(R.drawable.btn_level4, strengthIcon());
        // Flipping the blur-order switch in AInfo reverses the counting for the AEdit that open
        // builds next.
        Robolectric.buildActivity(AInfo.class).setup().get().findViewById(R.id.setting_switch_blur_dec_order).performClick();
        open(image());
        for (int icon : new int[]{R.drawable.btn_level2, R.drawable.btn_level1, R.drawable.btn_level5}) {
            click(com.facebook.R.id.expanded_menu); // from 3 it counts down and wraps
            assertEquals(icon, strengthIcon());
        }
    }

    private int strengthIcon() {
        // The resource id the current strength drawable was created from.
        return shadowOf(((ImageView) edit.findViewById(com.facebook.R.id.expanded_menu)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void resetAllRestoresTheImageAndBackAsksBeforeLeaving() throws Exception {
        open(image());
        int[] loaded = pixels();
        stroke(40, 200, 60);
        // home asks for confirmation; the positive button restores the loaded pixels and empties
        // the history.
        click(com.facebook.R.id.home);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertArrayEquals(loaded, pixels());
        assertEquals(0, view.getHistorySize());

        // Back asks before leaving; confirming starts ATop and finishes AEdit.
        edit.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(edit.isFinishing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(ATop.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
        assertTrue(edit.isFinishing());
    }
}
