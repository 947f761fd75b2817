package jp.co.lanrano.android.app.quick.data;

/**
 * One image of an album, known by its MediaStore id.
 */
public class ImageItem {
    private final long id;

    public ImageItem(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
