package jp.co.lanrano.android.app.quick.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The images of the album chosen in the grid. ImageGridActivity fills it before it opens
 * ImageDetailActivity, which pages through it.
 */
public class ImageStore {
    public static final List<ImageItem> images = new ArrayList<ImageItem>();
}
