/*
 * Walks through the app's start as a home-screen launch would. It builds the manifest's launcher
 * activity, then follows each intent the current screen started next, printing every screen's
 * class and texts. The walk ends after five screens or when no further intent was started, and the
 * last screen's window is drawn into a PNG.
 */
package ec.unomas.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The README's start command (not one of the tests): launches the manifest's launcher activity as
 * Android would, follows the screens it opens, prints what each shows and saves a PNG of the last.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends ScreenHarness {

    @Test
    public void start() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity screen = null;
        // The cap of five steps ends a chain of screens that keep starting one another.
        for (int i = 0; intent != null && i < 5; i++) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            screen = Robolectric.buildActivity(type, intent).setup().get();
            settle();
            System.out.println("== " + type.getName());
            for (String text : texts(screen)) System.out.println(text);
            intent = nextStarted();
        }
        save(screen.getWindow().getDecorView(), "target/start.png");
        System.out.println("PNG: target/start.png");
    }

    private static void save(View view, String path) throws IOException {
        // Measuring with EXACTLY specs and laying out at 1080 by 1920 makes the view fill the
        // bitmap of that same size it is drawn into.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The parent folder is created first, so the stream can open a path under a folder that
        // does not exist yet.
        new File(path).getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
