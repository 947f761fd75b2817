package jp.co.lanrano.android.app.quick;

import android.support.v4.app.FragmentActivity;

/** SKELETON: compile-only, replaced by the real class. */
public class ImageGridActivity extends FragmentActivity {
    public static ImageGridActivity instance;
}
