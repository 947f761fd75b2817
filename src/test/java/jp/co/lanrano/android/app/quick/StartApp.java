package jp.co.lanrano.android.app.quick;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.android.providers.media.MediaProvider;
import com.fancy.photo.blur.editor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;

/**
 * Starts the app under Robolectric, its host here: ATop from the manifest's launcher intent, with the
 * stand-in media store over the pictures of the folder named by -Dpictures (copied to external
 * storage first). Leaves target/launch-screen.png and, after the edit button, target/album-grid.png.
 * Run: mvn -B test -Dtest=StartApp -Dpictures=/path/to/pictures
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String pictures = System.getProperty("pictures");
        if (pictures != null) {
            File from = new File(pictures);
            File to = new File(Environment.getExternalStorageDirectory(), from.getName());
            to.mkdirs();
            for (File picture : from.listFiles()) {
                Files.copy(picture.toPath(), new File(to, picture.getName()).toPath());
            }
        }
        Robolectric.buildContentProvider(MediaProvider.class).create("media");
        ATopTest.grantStorage();

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ATop top = Robolectric.buildActivity(ATop.class, launcher).setup().get();
        picture(top, "target/launch-screen.png");

        top.findViewById(R.id.top_toedit_full).performClick();
        Intent grid = shadowOf(top).getNextStartedActivity();
        picture(Robolectric.buildActivity(ImageGridActivity.class, grid).setup().get(), "target/album-grid.png");
    }

    private static void picture(Activity activity, String path) throws Exception {
        for (int i = 0; i < 20; i++) { // lets the image loader's threads deliver
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap)); // a fade-in starts at its first draw
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + new File(path).getAbsolutePath());
    }
}
