package jp.co.lanrano.android.app.quick.image;

import android.content.Context;

/** SKELETON: compile-only, replaced by the real class. */
public class ImageCache {
    public static class CacheParams {
        public CacheParams(Context context, String uniqueName) { }
        public void setMemoryCachePercent(float percent) { }
    }
}
