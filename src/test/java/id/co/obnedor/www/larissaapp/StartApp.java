/*
 * Launches MainActivity through the shared launch helper with a main-action intent, as the
 * launcher would. It prints every text on the decor view, then draws that view into an ARGB bitmap
 * and writes it out as a PNG, so the started screen can be looked at without a device.
 */
package id.co.obnedor.www.larissaapp;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (README): starts the app under Robolectric as Android starts it, with the
 * backend stand-in running, prints the texts on the main screen and writes a screenshot of it to
 * target/screen.png. Left out of the test run (pom.xml); run with -Dtest=StartApp.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        MainActivity main = launch(new Intent(Intent.ACTION_MAIN));
        View screen = main.getWindow().getDecorView();
        System.out.println("Screen texts: " + texts(screen));
        // The bitmap takes the decor view's laid-out size. NATIVE graphics mode is what makes draw
        // paint real pixels into it.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
    }
}
