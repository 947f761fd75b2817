/*
 * Lets the user pick a device image album and then an image in it. Two MediaStore queries sorted
 * by SORT_ORDER fill two lists, and one adapter over each list feeds the album ListView and the
 * thumbnail GridView, which take turns being visible. albumOpen records which one is showing, and
 * that decides what back does. openImage copies the open album into the static ImageStore list and
 * starts ImageDetailActivity with the bucket and scroll position, which onCreate later reads back
 * from default preferences. One ImageLoader with a memory cache serves every cover and thumbnail
 * and is paused, flushed and released with the activity lifecycle.
 */
package jp.co.lanrano.android.app.quick;

import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fancy.photo.blur.editor.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.lanrano.android.app.quick.data.ImageItem;
import jp.co.lanrano.android.app.quick.data.ImageStore;
import jp.co.lanrano.android.app.quick.image.ImageCache;
import jp.co.lanrano.android.app.quick.image.ImageLoader;

/**
 * Album grid: the device's image albums (MediaStore buckets) and, for the chosen album, its images
 * as thumbnails, newest first. A tap on a thumbnail opens the album in ImageDetailActivity.
 */
public class ImageGridActivity extends FragmentActivity {
    /**
     * The grid last created. ImageDetailActivity finishes it when editing starts.
     */
    public static ImageGridActivity instance;

    /**
     * _ID breaks ties between images added in the same second, so the order is stable. Both
     * queries use it, so grid positions match ImageStore indexes and each bucket's first row is
     * its newest image.
     */
    private static final String SORT_ORDER = MediaStore.Images.Media.DATE_ADDED + " DESC, "
            + MediaStore.Images.Media._ID + " DESC";
    /**
     * Also sets thumbnailSize: a 1080 px wide screen gives 360 px cells.
     */
    private static final int COLUMNS = 3;

    /**
     * Kept in order of each bucket's first row, so the album with the newest image comes first.
     */
    private final List<Album> albums = new ArrayList<Album>();
    /**
     * Indexed exactly like the grid, which lets openImage pass a grid position straight through as
     * an index.
     */
    private final List<ImageItem> albumImages = new ArrayList<ImageItem>();
    private TextView titleView;
    private ListView albumList;
    private GridView imageGrid;
    private BaseAdapter albumAdapter, imageAdapter;
    private ImageLoader imageLoader;
    private int thumbnailSize;
    private boolean albumOpen;
    /**
     * Remembered so openImage can pass the open album on to ImageDetailActivity.
     */
    private int bucketId;
    private String bucketName;

    /**
     * Opens the album that ImageDetailActivity stored, at its stored position, or else the album
     * list.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_image_grid);

        // The loader samples each image down by powers of two while both sides stay at least this
        // size.
        thumbnailSize = getResources().getDisplayMetrics().widthPixels / COLUMNS;
        final ImageCache.CacheParams cacheParams = new ImageCache.CacheParams(this, "thumbs");
        // Must be set before addImageCache, because the ImageCache reads the size once when it is
        // built. A 256 MB heap gives 65536 KB.
        cacheParams.setMemoryCachePercent(0.25f);
        imageLoader = new ImageLoader(this, thumbnailSize);
        imageLoader.addImageCache(getSupportFragmentManager(), cacheParams);

        titleView = findViewById(R.id.grid_title);
        albumList = findViewById(R.id.grid_albums);
        imageGrid = findViewById(R.id.grid_images);
        imageGrid.setNumColumns(COLUMNS);

        // Both adapters read the lists directly, so every change to a list must be followed by
        // notifyDataSetChanged.
        albumAdapter = new AlbumAdapter();
        albumList.setAdapter(albumAdapter);
        albumList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final Album album = albums.get(position);
                // Choosing from the list always starts the grid at the top.
                openAlbum(album.id, album.name, 0);
            }
        });
        imageAdapter = new ImageAdapter();
        imageGrid.setAdapter(imageAdapter);
        imageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openImage(position);
            }
        });

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Reads, in order, a flag, the bucket id, the bucket name and the first visible position.
        // When the flag is missing, the album list is shown instead.
        if (preferences.getBoolean(getString(com.facebook.R.style.TextAppearance_AppCompat_Light_SearchResult_Subtitle),
                false)) {
            openAlbum(preferences.getInt(getString(com.facebook.R.style.TextAppearance_AppCompat_Large), 0),
                    preferences.getString(getString(com.facebook.R.style.TextAppearance_AppCompat_Large_Inverse), ""),
                    preferences.getInt(getString(com.facebook.R.style.TextAppearance_AppCompat_Light_SearchResult_Title), 0));
        } else {
            showAlbums();
        }
    }

    /**
     * Groups all images by bucket. Albums come in the order of their newest image, each with that
     * image as its cover.
     */
    private void showAlbums() {
        albumOpen = false;
        albums.clear();
        // The projection order fixes the column indexes 0, 1 and 2 read below.
        final Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                        MediaStore.Images.Media._ID}, null, null, SORT_ORDER);
        // With a null cursor the list is still shown, just empty.
        if (cursor != null) {
            final Map<Integer, Album> byId = new HashMap<Integer, Album>();
            while (cursor.moveToNext()) {
                // Rows (bucket 5, id 90), (7, 88), (5, 80) give album 5 with cover 90 and count 2,
                // then album 7 with cover 88 and count 1.
                Album album = byId.get(cursor.getInt(0));
                if (album == null) {
                    album = new Album(cursor.getInt(0), cursor.getString(1), cursor.getLong(2));
                    byId.put(album.id, album);
                    albums.add(album);
                }
                album.count++;
            }
            cursor.close();
        }
        albumAdapter.notifyDataSetChanged();
        titleView.setText(R.string.grid_albums);
        imageGrid.setVisibility(View.GONE);
        albumList.setVisibility(View.VISIBLE);
    }

    private void openAlbum(int id, String name, final int position) {
        albumOpen = true;
        bucketId = id;
        bucketName = name;
        albumImages.clear();
        // The bucket id is bound as a string argument to the placeholder.
        final Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.BUCKET_ID + " = ?",
                new String[]{String.valueOf(id)}, SORT_ORDER);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                albumImages.add(new ImageItem(cursor.getLong(0)));
            }
            cursor.close();
        }
        imageAdapter.notifyDataSetChanged();
        titleView.setText(name);
        albumList.setVisibility(View.GONE);
        imageGrid.setVisibility(View.VISIBLE);
        // Set after the coming layout: in touch mode, a selection set while the data is still
        // marked as changed is dropped and the grid starts at the top.
        imageGrid.post(new Runnable() {
            @Override
            public void run() {
                imageGrid.setSelection(position);
            }
        });
    }

    /**
     * Hands the album to ImageDetailActivity through ImageStore, with what it stores for the next
     * start of this grid.
     */
    private void openImage(int position) {
        // Replaced as a whole, so ImageDetailActivity pages through exactly this album in grid
        // order, and position indexes into it.
        ImageStore.images.clear();
        ImageStore.images.addAll(albumImages);
        final Intent intent = new Intent(this, ImageDetailActivity.class);
        intent.putExtra("extra_image", position);
        intent.putExtra("bucket_id", bucketId);
        intent.putExtra("bucket_name", bucketName);
        // Lets the next start of this grid scroll back to where the user was.
        intent.putExtra("position_image", imageGrid.getFirstVisiblePosition());
        intent.putExtra("from_activity", 1);
        startActivity(intent);
    }

    /**
     * For id 42 this gives the external images URI with "/42" appended.
     */
    private static Uri contentUri(long imageId) {
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageId);
    }

    /**
     * Back from an album shows the album list; back from the list returns to the top screen.
     */
    @Override
    public void onBackPressed() {
        if (albumOpen) {
            showAlbums();
        } else {
            final Intent intent = new Intent(this, ATop.class);
            intent.putExtra("CALL_TOP", true);
            startActivity(intent);
            // Finished so this grid does not stay behind ATop on the back stack.
            finish();
        }
    }

    @Override
    protected void onPause() {
        // Workers wait before decoding until onResume unpauses them, and the flush frees cached
        // bitmaps while the screen is hidden.
        imageLoader.setPaused(true);
        imageLoader.flushCache();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        imageLoader.setPaused(false);
    }

    @Override
    protected void onDestroy() {
        // The cache is dropped first so that loads still running store nothing. release then
        // interrupts workers waiting on the pause lock.
        imageLoader.closeCache();
        imageLoader.release();
        // A newer grid may already have replaced instance, and only a reference to this activity
        // is cleared.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * count starts at zero and showAlbums raises it once for each row of the bucket.
     */
    private static class Album {
        final int id;
        final String name;
        final long coverId;
        int count;

        Album(int id, String name, long coverId) {
            this.id = id;
            this.name = name;
            this.coverId = coverId;
        }
    }

    /**
     * Rows of cover and "name (count)".
     */
    private class AlbumAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return albums.size();
        }

        @Override
        public Object getItem(int position) {
            return albums.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reused rows keep their views, and the loader's view tag drops an older cover load
            // that is still pending.
            final View row = convertView != null ? convertView
                    : getLayoutInflater().inflate(R.layout.item_grid_album, parent, false);
            final Album album = albums.get(position);
            ((TextView) row.findViewById(R.id.grid_album_name)).setText(album.name + " (" + album.count + ")");
            imageLoader.loadImage(contentUri(album.coverId), (ImageView) row.findViewById(R.id.grid_album_cover));
            return row;
        }
    }

    /**
     * Square thumbnails of the open album.
     */
    private class ImageAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return albumImages.size();
        }

        @Override
        public Object getItem(int position) {
            return albumImages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled cell already has its layout and scale type, so only a null convertView
            // builds a new one.
            ImageView imageView = (ImageView) convertView;
            if (imageView == null) {
                imageView = new ImageView(ImageGridActivity.this);
                // The height equals thumbnailSize, about the column width, so the cells come out
                // roughly square.
                imageView.setLayoutParams(new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT, thumbnailSize));
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            imageLoader.loadImage(contentUri(albumImages.get(position).getId()), imageView);
            return imageView;
        }
    }
}
