package jp.co.lanrano.android.app.quick;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;

import com.android.providers.media.MediaProvider;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Image files in two folders under external storage, served by the stand-in media provider:
 * "Camera" with 30 small PNGs (c0 oldest … c29), then "Trips" with two 1000x800 JPEGs (t0, t1), newer.
 */
public final class MediaFixture {
    private MediaFixture() {
    }

    /** Registers the stand-in media provider and makes both folders. */
    public static void create() throws IOException {
        Robolectric.buildContentProvider(MediaProvider.class).create("media");
        long time = 1600000000000L;
        for (int i = 0; i < 30; i++) {
            make("Camera", "c" + i + ".png", 8, 8, time += 1000);
        }
        for (int i = 0; i < 2; i++) {
            make("Trips", "t" + i + ".jpg", 1000, 800, time += 1000);
        }
    }

    /** Writes a width x height image, PNG or JPEG after its name, modified at the given time. */
    public static File make(String folder, String name, int width, int height, long modified) throws IOException {
        final File dir = new File(Environment.getExternalStorageDirectory(), folder);
        dir.mkdirs();
        final File file = new File(dir, name);
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        }
        file.setLastModified(modified);
        return file;
    }
}
