package jp.co.lanrano.android.app.quick;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;

import com.fancy.photo.blur.editor.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import jp.co.lanrano.android.app.quick.image.ImageLoader;

/**
 * Crop screen. It shows the image whose URI is stored under the image preference key, lets the
 * user turn it and set a frame, and on OK stores the cropped JPEG's URI under the same key and
 * opens AEdit.
 */
public class ACrop extends Activity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    /** The slider's progress at 0°; it runs from -180° to 180°. */
    private static final int SLIDER_ZERO = 180;

    private CropView cropView;
    private int quarterTurns;
    private int freeAngle;
    private int fromActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop);
        fromActivity = getIntent().getIntExtra("from_activity", -1);

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        final Point display = new Point();
        getWindowManager().getDefaultDisplay().getSize(display);
        final int boxWidth = preferences.getInt(getString(com.facebook.R.style.TextAppearance_AppCompat_Subhead), display.x);
        final int boxHeight = preferences.getInt(getString(com.facebook.R.style.TextAppearance_AppCompat_Small_Inverse),
                display.y);

        Bitmap bitmap = null;
        try {
            final Uri uri = Uri.parse(preferences.getString(getString(com.facebook.R.style.TextAppearance_AppCompat_Inverse),
                    null));
            // Halved only while both sides stay at least the box's long side, so that any turn
            // still fills the editing box.
            bitmap = ImageLoader.decode(this, uri, Math.max(boxWidth, boxHeight));
        } catch (final Exception e) {
            e.printStackTrace();
        }
        if (bitmap == null) {
            ToastHelper.showToast(getApplicationContext(), getString(com.facebook.R.style.Base_Widget_AppCompat_Button_Borderless));
            finish();
            return;
        }

        cropView = findViewById(R.id.crop_view);
        cropView.setBoxSize(boxWidth, boxHeight);
        cropView.setBitmap(bitmap);

        final SeekBar slider = findViewById(R.id.crop_angle);
        if (preferences.getBoolean(getString(com.facebook.R.style.TextAppearance_AppCompat_Light_Widget_PopupMenu_Large), false)) {
            slider.setOnSeekBarChangeListener(this);
        } else {
            slider.setVisibility(View.GONE);
        }
        findViewById(R.id.crop_rotate).setOnClickListener(this);
        findViewById(R.id.crop_ok).setOnClickListener(this);
        findViewById(R.id.crop_cancel).setOnClickListener(this);
    }

    /**
     * Writes the cropped image to the cache folder, stores its file URI under the image key and
     * opens the editor. From the pager (fromActivity 1) the grid and the pager are finished too.
     */
    private void saveAndEdit() {
        final File file = new File(getCacheDir(), "crop.jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            cropView.getCroppedBitmap().compress(Bitmap.CompressFormat.JPEG, 95, out);
        } catch (final IOException e) {
            e.printStackTrace();
            return;
        }
        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putString(getString(com.facebook.R.style.TextAppearance_AppCompat_Inverse), Uri.fromFile(file).toString());
        editor.apply();

        if (fromActivity == 1) {
            try {
                ImageGridActivity.instance.finish();
            } catch (final Exception ignored) {
            }
            try {
                ImageDetailActivity.previousActivity.finish();
            } catch (final Exception ignored) {
            }
        }
        final Intent intent = new Intent(this, AEdit.class);
        intent.putExtra("From_ACropActivity_Cropped", true);
        startActivity(intent);
        finish();
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.crop_rotate) {
            quarterTurns = (quarterTurns + 1) % 4;
            cropView.setAngle(quarterTurns * 90 + freeAngle);
        } else if (id == R.id.crop_ok) {
            saveAndEdit();
        } else if (id == R.id.crop_cancel) {
            finish();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        freeAngle = progress - SLIDER_ZERO;
        cropView.setAngle(quarterTurns * 90 + freeAngle);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
