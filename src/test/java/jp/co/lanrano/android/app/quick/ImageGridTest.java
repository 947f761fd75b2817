/*
 * Drives the photo-picking flow under Robolectric over the files MediaFixture writes: ATop's edit
 * button starts ImageGridActivity, an album tap fills the image grid, and an image tap starts
 * ImageDetailActivity with extras these tests inspect. The second test builds the detail activity
 * from that same intent, checks its pager and two buttons, and then opens a fresh grid to see that
 * the album and scroll position come back. Results from the image loader's threads reach the views
 * only when the main looper is idled, so each step that waits on loading goes through idle or
 * idleUntil.
 */
package jp.co.lanrano.android.app.quick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fancy.photo.blur.editor.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import jp.co.lanrano.android.app.quick.data.ImageStore;

/**
 * ATop's edit button, the album grid, the image pager and its buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageGridTest {
    @Before
    public void setUp() throws Exception {
        // Files and provider must exist before openGridFromTop, whose single idle is already
        // enough for the album rows to be checked.
        MediaFixture.create();
        ATopTest.grantStorage();
    }

    @Test
    public void gridListsAlbumsOpensTappedImageAndGoesBack() throws Exception {
        final ImageGridActivity grid = openGridFromTop();
        final ListView albums = grid.findViewById(R.id.grid_albums);
        // Trips, whose two files are the newest, is row 0, ahead of Camera with its 30.
        assertEquals("Trips (2)", ((TextView) albums.getChildAt(0).findViewById(R.id.grid_album_name)).getText());
        assertEquals("Camera (30)", ((TextView) albums.getChildAt(1).findViewById(R.id.grid_album_name)).getText());

        albums.performItemClick(albums.getChildAt(0), 0, 0);
        final GridView images = grid.findViewById(R.id.grid_images);
        // Idling lets the tapped album's cells be laid out before they are counted.
        idle();
        assertEquals(2, images.getChildCount());
        // Thumbnails are 320/3 = 106 px: a 1000x800 JPEG is decoded at a quarter, faded in.
        final ImageView thumb = (ImageView) images.getChildAt(1);
        idleUntil(() -> thumb.getDrawable() != null);
        // Layer 1 of the TransitionDrawable is the decoded bitmap the fade ends on: 1000/4 = 250
        // and 800/4 = 200.
        final Bitmap bitmap = ((BitmapDrawable) ((TransitionDrawable) thumb.getDrawable()).getDrawable(1)).getBitmap();
        assertEquals(250, bitmap.getWidth());
        assertEquals(200, bitmap.getHeight());

        images.performItemClick(thumb, 1, 1);
        final Intent detail = shadowOf(grid).getNextStartedActivity();
        assertEquals(ImageDetailActivity.class.getName(), detail.getComponent().getClassName());
        // extra_image is the tapped position, 1; position_image is the grid's first visible
        // position, 0 here and 12 in the next test.
        assertEquals(1, detail.getIntExtra("extra_image", -1));
        assertEquals("Trips", detail.getStringExtra("bucket_name"));
        assertEquals(0, detail.getIntExtra("position_image", -1));
        assertEquals(1, detail.getIntExtra("from_activity", -1));
        // Entry 1 of ImageStore.images must be Trips/t0.jpg, the older of the two Trips files.
        assertTrue(pathOf(uriOf(1)).endsWith("Trips/t0.jpg"));

        // The first back press returns from the images to the album list without leaving; the
        // second starts ATop with CALL_TOP and finishes the grid.
        grid.onBackPressed();
        assertEquals(View.VISIBLE, albums.getVisibility());
        assertEquals(View.GONE, images.getVisibility());
        grid.onBackPressed();
        final Intent top = shadowOf(grid).getNextStartedActivity();
        assertEquals(ATop.class.getName(), top.getComponent().getClassName());
        assertTrue(top.getBooleanExtra("CALL_TOP", false));
        assertTrue(grid.isFinishing());
    }

    @Test
    public void pagerEditsAndCropsAndGridReopensStoredAlbumAtPosition() throws Exception {
        final ImageGridActivity grid = openGridFromTop();
        final ListView albums = grid.findViewById(R.id.grid_albums);
        albums.performItemClick(albums.getChildAt(1), 1, 1);
        final GridView images = grid.findViewById(R.id.grid_images);
        idle();
        // After scrolling to 12, child 1 is position 13, which is what the click passes.
        images.setSelection(12);
        idle();
        images.performItemClick(images.getChildAt(1), 13, 13);
        final Intent intent = shadowOf(grid).getNextStartedActivity();
        // position_image carries the scroll position 12, not the tapped 13; the reopened grid at
        // the end must come back to it.
        assertEquals(12, intent.getIntExtra("position_image", -1));

        final ImageDetailActivity detail = Robolectric.buildActivity(ImageDetailActivity.class, intent).setup().get();
        final ViewPager pager = detail.findViewById(com.facebook.R.id.search_voice_btn);
        assertEquals(30, pager.getAdapter().getCount());
        // The pager holds all 30 Camera images and opens on the tapped one, 13.
        assertEquals(13, pager.getCurrentItem());
        final ImageView page = (ImageView) ((Fragment) pager.getAdapter().instantiateItem(pager, 13)).getView();
        // The page must hold a decoded bitmap, delivered by the loader's threads, before it is
        // tapped.
        idleUntil(() -> page.getDrawable() instanceof BitmapDrawable);
        page.performClick();
        // Tapping the page puts the pager's system UI into low profile.
        assertEquals(View.SYSTEM_UI_FLAG_LOW_PROFILE, pager.getSystemUiVisibility());

        // Each started intent is taken off the queue before the next click, so ACrop and AEdit are
        // checked one at a time.
        detail.findViewById(com.tushu.ads.sdk.R.id.cdts_popview_ad_root).performClick();
        assertEquals(ACrop.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        detail.findViewById(com.tushu.ads.sdk.R.id.cdts_splash_ad_choices).performClick();
        assertEquals(AEdit.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        final String stored = PreferenceManager.getDefaultSharedPreferences(detail)
                .getString(detail.getString(com.facebook.R.style.TextAppearance_AppCompat_Inverse), null);
        // Item 13 is Camera/c16.png: with c29, the newest, at index 0, index 13 is c16.
        assertEquals(uriOf(13).toString(), stored);
        assertTrue(pathOf(uriOf(13)).endsWith("Camera/c16.png"));
        // Opening the detail has already finished the grid, so a new one must be built.
        assertTrue(grid.isFinishing());

        final ImageGridActivity again = openGridFromTop();
        assertEquals("Camera", ((TextView) again.findViewById(R.id.grid_title)).getText().toString());
        final GridView reopened = again.findViewById(R.id.grid_images);
        assertEquals(30, reopened.getCount());
        // The new grid comes back to Camera, scrolled to the same 12 sent as position_image.
        assertEquals(12, reopened.getFirstVisiblePosition());
    }

    /** ATop (which stores the code) → its edit button → the grid it starts. */
    private static ImageGridActivity openGridFromTop() {
        // Each call builds a new ATop, so the grid gets whatever extras ATop puts on its intent.
        final ATop top = Robolectric.buildActivity(ATop.class).setup().get();
        top.findViewById(R.id.top_toedit_full).performClick();
        final Intent intent = shadowOf(top).getNextStartedActivity();
        assertEquals(ImageGridActivity.class.getName(), intent.getComponent().getClassName());
        final ImageGridActivity grid = Robolectric.buildActivity(ImageGridActivity.class, intent).setup().get();
        idle();
        return grid;
    }

    private static Uri uriOf(int position) {
        // Ids come from ImageStore.images, so this works only after a grid has filled that list.
        return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                String.valueOf(ImageStore.images.get(position).getId()));
    }

    private static String pathOf(Uri uri) {
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            // The result of moveToFirst is not checked, so an id with no row makes getString
            // throw.
            cursor.moveToFirst();
            return cursor.getString(0);
        }
    }

    private static void idle() {
        // Runs the tasks queued on the main looper now, without waiting for background threads.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the loader's worker threads finish and their results reach the main looper. */
    private static void idleUntil(Callable<Boolean> done) throws Exception {
        // At most 500 rounds of 10 ms, about 5 seconds, before the final assertion fails the test.
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.call());
    }
}
