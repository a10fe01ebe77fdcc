/*
 * Renders the main menu without a device. MainActivity is built and resumed, posted main-looper
 * work is run, and the decor view is drawn into a bitmap of its own size. The bitmap is saved as a
 * PNG at quality 100, which the PNG format ignores since it is lossless. The path is relative, so
 * the image lands under the working directory of the test run.
 */
package it.dalterex.inventorypal;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start: Robolectric is the host. Starts MainActivity as the launcher would and writes a
 * picture of its window to target/screens/MainActivity.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /**
     * Native graphics mode lets View.draw put real pixels into the bitmap.
     */
    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        // Width and height come from the laid-out decor view. createBitmap throws if either is
        // zero.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        File file = new File("target/screens/MainActivity.png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Main menu written to " + file.getAbsolutePath());
    }
}
