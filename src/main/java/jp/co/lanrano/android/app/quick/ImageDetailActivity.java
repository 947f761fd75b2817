/*
 * Full-screen pager over the images in ImageStore.images, one ImageDetailFragment per content URI,
 * with an ImageLoader and cache sized from the display. onCreate reads bucket and position extras
 * and records them in default preferences. Taps on three views either save the current page's
 * image URI and open AEdit or ACrop, or close the screen. The loader is paused, flushed and closed
 * along with the activity's lifecycle. onDestroy finishes whatever activity openCropActivity
 * stored in the static previousActivity.
 */
package jp.co.lanrano.android.app.quick;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.tushu.ads.sdk.R;
import com.tushu.ads.sdk.Utils.TSResourceUtil;
import com.tushu.ads.sdk.Views.TSBannerAdViewEx;

import jp.co.lanrano.android.app.quick.data.ImageStore;
import jp.co.lanrano.android.app.quick.image.ImageCache;
import jp.co.lanrano.android.app.quick.image.ImageLoader;

/**
 * FragmentActivity that pages through {@link ImageDetailFragment}s.
 */
public class ImageDetailActivity extends FragmentActivity implements View.OnClickListener {
    private final boolean showAds = true;
    private final boolean debugMode = false;
    private ViewPager viewPager;
    private ImagePagerAdapter pagerAdapter;
    private ImageLoader imageLoader;
    /**
     * Copied from intent extras in onCreate, each defaulting to -1. fromActivity decides what
     * saveBucketInfo stores and whether openEditActivity finishes the grid.
     */
    private int bucketId, positionImage, fromActivity;
    private String bucketName;

    /**
     * Static and shared across instances. openCropActivity stores this activity here, and
     * onDestroy finishes whichever activity is stored, then clears the field.
     */
    public static Activity previousActivity;

    private TSBannerAdViewEx mAdBannerView;

    /**
     * Sends the three views handled in onClick to this listener. It must run after setContentView.
     */
    private void setupClickListeners() {
        findViewById(R.id.cdts_splash_ad_choices).setOnClickListener(this);
        findViewById(R.id.cdts_popview_ad_fl).setOnClickListener(this);
        findViewById(R.id.cdts_popview_ad_root).setOnClickListener(this);
    }

    /**
     * When opened from the grid (fromActivity 1), it also finishes ImageGridActivity.instance. If
     * that throws, for example when it is null, the error is ignored and AEdit still opens. This
     * activity then finishes.
     */
    private void openEditActivity() {
        final Intent intent = new Intent(this, AEdit.class);
        if (fromActivity == 1) {
            try {
                ImageGridActivity.instance.finish();
            } catch (final Exception ignored) {
            }
        }
        startActivity(intent);
        finish();
    }

    /**
     * Unlike openEditActivity, this keeps the activity open under ACrop and passes fromActivity
     * along.
     */
    private void openCropActivity() {
        final Intent intent = new Intent(this, ACrop.class);
        intent.putExtra("from_activity", fromActivity);
        previousActivity = this;
        startActivity(intent);
    }

    private void saveCurrentImagePath() {
        int curPos = viewPager.getCurrentItem();
        Uri sourceUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                ImageStore.images.get(curPos).getId());
        String sourceUriString = sourceUri.toString();
        /* Save image URI */
        try {
            final Resources resources = getResources();
            final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor.putString(resources.getString(com.facebook.R.style.TextAppearance_AppCompat_Inverse),
                    sourceUriString);
            editor.apply();
        } catch (final Exception ignored) {
        }
    }

    /**
     * With fromActivity 0 only a false flag is stored. Any other value, including the default -1,
     * stores true along with the bucket id, bucket name and position.
     */
    private void saveBucketInfo() {
        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();

        if (fromActivity == 0) {
            editor.putBoolean(getString(com.facebook.R.style.TextAppearance_AppCompat_Light_SearchResult_Subtitle),
                    false);
        } else {
            editor.putBoolean(getString(com.facebook.R.style.TextAppearance_AppCompat_Light_SearchResult_Subtitle),
                    true);
            editor.putInt(getString(com.facebook.R.style.TextAppearance_AppCompat_Large), bucketId);
            editor.putString(getString(com.facebook.R.style.TextAppearance_AppCompat_Large_Inverse), bucketName);
            editor.putInt(getString(com.facebook.R.style.TextAppearance_AppCompat_Light_SearchResult_Title),
                    positionImage);
        }
        editor.apply();

    }

    /**
     * Called when the activity is first created.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cdts_activity_inner_native);

        mAdBannerView = findViewById(TSResourceUtil.getId(this, "ad_banner_id"));

        final Display display = getWindowManager().getDefaultDisplay();
        final DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        // The loader's target size is half the display's long side, or two thirds of it when the
        // short side is over 480 and at most 720 px. For 720x1280 that is 1280/3 = 426, times 2 =
        // 852; for 1080x1920 it stays 1920/2 = 960. Integer division truncates at each step.
        int smallWH = metrics.heightPixels;
        int highWH = metrics.widthPixels;
        final int longWH = smallWH > highWH ? smallWH : highWH;
        int imageSize = longWH / 2;
        smallWH = smallWH < highWH ? smallWH : highWH;
        if (smallWH > 480 && smallWH <= 720) {
            imageSize = longWH / 3;
            imageSize *= 2;
        }

        final ImageCache.CacheParams cacheParams = new ImageCache.CacheParams(this, "images");
        cacheParams.setMemoryCachePercent(0.25f);

        imageLoader = new ImageLoader(ImageDetailActivity.this, imageSize);
        imageLoader.addImageCache(getSupportFragmentManager(), cacheParams);
        imageLoader.setFadeIn(false);

        // Set up ViewPager and backing adapter
        int size = ImageStore.images.size();

        // The page count is fixed from the list size here, while getItem reads the list on each
        // call. The list must therefore not shrink while this pager is shown.
        pagerAdapter = new ImagePagerAdapter(getSupportFragmentManager(), size);
        viewPager = findViewById(com.facebook.R.id.search_voice_btn);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setPageMargin(0);
        // Keeps up to two pages on each side of the current one alive.
        viewPager.setOffscreenPageLimit(2);

        // Hide the status bar
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Set the current item based on the extra passed in to this activity
        int extraCurrentItem = getIntent().getIntExtra("extra_image", -1);

        bucketId = getIntent().getIntExtra("bucket_id", -1);
        bucketName = getIntent().getStringExtra("bucket_name");
        positionImage = getIntent().getIntExtra("position_image", -1);
        fromActivity = getIntent().getIntExtra("from_activity", -1);

        // Without an extra_image index, the pager stays on its first page.
        if (extraCurrentItem != -1) {
            viewPager.setCurrentItem(extraCurrentItem);
        }

        setupClickListeners();
        // Needs fromActivity and the bucket fields read just above.
        saveBucketInfo();
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    @Override
    protected void onPause() {
        // Loading stays paused until onResume clears the flag.
        imageLoader.setPaused(true);
        imageLoader.flushCache();
        mAdBannerView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The loader is closed and released here, so it must not be used after destruction.
        imageLoader.closeCache();
        imageLoader.release();
        mAdBannerView.onDestroy();

        // Finishes the activity stored by openCropActivity, ignoring errors. The static is then
        // cleared so it no longer refers to a destroyed activity.
        try {
            if (previousActivity != null)
                previousActivity.finish();
        } catch (final Exception ignored) {
        }
        previousActivity = null;

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        imageLoader.setPaused(false);
        mAdBannerView.onResume();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onClick(View v) {

        // Every tap toggles low-profile system UI on the pager before the view-specific action,
        // even the tap that closes the screen.
        if ((viewPager.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LOW_PROFILE) != 0) {
            viewPager.setSystemUiVisibility(0);
        } else {
            viewPager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }

        // Edit and crop both save the current page's URI first, because neither intent carries it.
        switch (v.getId()) {
            case R.id.cdts_splash_ad_choices:
                saveCurrentImagePath();
                openEditActivity();
                break;
            case R.id.cdts_popview_ad_root:
                saveCurrentImagePath();
                openCropActivity();
                break;
            case R.id.cdts_popview_ad_fl:
                finish();
                break;
        }
    }


    /**
     * The adapter that backs the ViewPager.
     */
    private class ImagePagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Page count captured at construction; it does not follow later changes to
         * ImageStore.images.
         */
        private final int count;

        public ImagePagerAdapter(FragmentManager fm, int size) {
            super(fm);
            count = size;
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public Fragment getItem(int position) {
            // Each page gets a content URI string built from the image's MediaStore id, which the
            // fragment receives through newInstance.
            Long id = ImageStore.images.get(position).getId();
            Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
            String path = uri.toString();
            return ImageDetailFragment.newInstance(path);
        }
    }
}
