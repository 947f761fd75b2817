package jp.co.lanrano.android.app.quick.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Memory cache of decoded bitmaps, keyed by image URI. The least recently used bitmaps are dropped
 * once the size set in {@link CacheParams} is reached.
 */
public class ImageCache {
    private final LruCache<String, Bitmap> memoryCache;

    public ImageCache(CacheParams cacheParams) {
        memoryCache = new LruCache<String, Bitmap>(cacheParams.memoryCacheKb) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    public Bitmap get(String key) {
        return memoryCache.get(key);
    }

    public void put(String key, Bitmap bitmap) {
        memoryCache.put(key, bitmap);
    }

    public void clear() {
        memoryCache.evictAll();
    }

    /**
     * Size of an ImageCache. The cache lives only in memory, so the context and the name are not
     * needed to place it.
     */
    public static class CacheParams {
        private int memoryCacheKb = Math.round(0.1f * Runtime.getRuntime().maxMemory() / 1024);

        public CacheParams(Context context, String uniqueName) {
        }

        /**
         * Sizes the cache as a share of the app's maximum memory, e.g. 0.25f for a quarter.
         */
        public void setMemoryCachePercent(float percent) {
            memoryCacheKb = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
        }
    }
}
