package jp.co.lanrano.android.app.quick.data;

/** SKELETON: compile-only, replaced by the real class. */
public class ImageItem {
    private final long id;
    public ImageItem(long id) { this.id = id; }
    public long getId() { return id; }
}
