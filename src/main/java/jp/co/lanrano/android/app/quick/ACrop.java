package jp.co.lanrano.android.app.quick;

import android.app.Activity;

/** SKELETON: compile-only, replaced by the real class. */
public class ACrop extends Activity {
}
