package jp.co.lanrano.android.app.quick.image;

import android.content.Context;
import android.support.v4.app.FragmentManager;

/** SKELETON: compile-only, replaced by the real class. */
public class ImageLoader {
    public ImageLoader(Context context, int size) { }
    public void addImageCache(FragmentManager fm, ImageCache.CacheParams params) { }
    public void setFadeIn(boolean fadeIn) { }
    public void setPaused(boolean paused) { }
    public void flushCache() { }
    public void closeCache() { }
    public void release() { }
}
