package jp.co.lanrano.android.app.quick;

import android.support.v4.app.Fragment;

/** SKELETON: compile-only, replaced by the real class. */
public class ImageDetailFragment extends Fragment {
    public static ImageDetailFragment newInstance(String path) { return new ImageDetailFragment(); }
}
