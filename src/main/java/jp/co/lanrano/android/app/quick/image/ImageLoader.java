package jp.co.lanrano.android.app.quick.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Loads images from content URIs into ImageViews. Each image is decoded on a worker thread,
 * scaled down by a power of two to about the size given to the constructor, and kept in the
 * ImageCache, from which later requests are served at once.
 */
public class ImageLoader {
    private static final int FADE_IN_MILLIS = 200;

    private final Context context;
    private final int imageSize;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    private final Object pauseLock = new Object();
    private volatile ImageCache imageCache;
    private boolean fadeIn = true;
    private boolean paused = false;

    public ImageLoader(Context context, int size) {
        this.context = context.getApplicationContext();
        imageSize = size;
    }

    /**
     * Gives this loader a memory cache. The cache lives as long as the loader, so the fragment
     * manager is not needed to keep it.
     */
    public void addImageCache(FragmentManager fragmentManager, ImageCache.CacheParams cacheParams) {
        imageCache = new ImageCache(cacheParams);
    }

    /**
     * Whether a decoded image fades in over the empty view (the default) or appears at once.
     */
    public void setFadeIn(boolean fadeIn) {
        this.fadeIn = fadeIn;
    }

    /**
     * While paused, workers wait before decoding; unpausing lets them go on.
     */
    public void setPaused(boolean paused) {
        synchronized (pauseLock) {
            this.paused = paused;
            if (!paused) {
                pauseLock.notifyAll();
            }
        }
    }

    /**
     * Shows the image at uri in imageView, from the cache at once or else after decoding. A view
     * that is given another URI before its load ends (a recycled grid cell) drops the older load.
     */
    public void loadImage(Uri uri, ImageView imageView) {
        final String key = uri.toString();
        final ImageCache cache = imageCache;
        final Bitmap cached = cache == null ? null : cache.get(key);
        final Load previous = (Load) imageView.getTag();
        if (previous != null) {
            if (cached == null && previous.key.equals(key)) {
                return;
            }
            previous.future.cancel(false);
            imageView.setTag(null);
        }
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        imageView.setImageDrawable(null);
        final Load load = new Load(key, uri, imageView);
        imageView.setTag(load);
        load.future = executor.submit(load);
    }

    /**
     * Empties the memory cache, e.g. while the screen is hidden. Views keep what they show.
     */
    public void flushCache() {
        final ImageCache cache = imageCache;
        if (cache != null) {
            cache.clear();
        }
    }

    /**
     * Empties the cache and stops using it; later loads decode every time.
     */
    public void closeCache() {
        flushCache();
        imageCache = null;
    }

    /**
     * Stops the workers. Queued loads are dropped and paused ones end without decoding.
     */
    public void release() {
        executor.shutdownNow();
    }

    /**
     * Returns false when the worker was interrupted by release() while it waited.
     */
    private boolean waitWhilePaused() {
        synchronized (pauseLock) {
            while (paused) {
                try {
                    pauseLock.wait();
                } catch (InterruptedException e) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Decodes the image at uri through the ContentResolver twice: once for the bounds, then
     * halved by the largest power of two that keeps both sides at least size, e.g. 4 for a
     * 1000x800 image and a size of 106 (250x200). Null when the image cannot be read.
     */
    public static Bitmap decode(Context context, Uri uri, int size) {
        try {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            decodeStream(context, uri, options);
            int sample = 1;
            while (options.outWidth / (sample * 2) >= size && options.outHeight / (sample * 2) >= size) {
                sample *= 2;
            }
            options.inSampleSize = sample;
            options.inJustDecodeBounds = false;
            return decodeStream(context, uri, options);
        } catch (IOException e) {
            return null;
        }
    }

    /** Decodes the image at uri with options, closing the stream whatever happens. */
    public static Bitmap decodeStream(Context context, Uri uri, BitmapFactory.Options options) throws IOException {
        final InputStream in = context.getContentResolver().openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }

    private void show(ImageView imageView, Bitmap bitmap) {
        if (fadeIn) {
            final TransitionDrawable drawable = new TransitionDrawable(new Drawable[]{
                    new ColorDrawable(Color.TRANSPARENT),
                    new BitmapDrawable(context.getResources(), bitmap)});
            imageView.setImageDrawable(drawable);
            drawable.startTransition(FADE_IN_MILLIS);
        } else {
            imageView.setImageBitmap(bitmap);
        }
    }

    /**
     * One image for one view. The result is shown only if the view still waits for this load.
     */
    private class Load implements Runnable {
        final String key;
        final Uri uri;
        final ImageView imageView;
        Future<?> future;

        Load(String key, Uri uri, ImageView imageView) {
            this.key = key;
            this.uri = uri;
            this.imageView = imageView;
        }

        @Override
        public void run() {
            if (!waitWhilePaused()) {
                return;
            }
            final Bitmap bitmap = decode(context, uri, imageSize);
            final ImageCache cache = imageCache;
            if (bitmap != null && cache != null) {
                cache.put(key, bitmap);
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (imageView.getTag() != Load.this) {
                        return;
                    }
                    imageView.setTag(null);
                    if (bitmap != null) {
                        show(imageView, bitmap);
                    }
                }
            });
        }
    }
}
