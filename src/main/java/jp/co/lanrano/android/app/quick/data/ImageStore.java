package jp.co.lanrano.android.app.quick.data;

import java.util.ArrayList;
import java.util.List;

/** SKELETON: compile-only, replaced by the real class. */
public class ImageStore {
    public static final List<ImageItem> images = new ArrayList<>();
}
