/*
 * Launches the real main screen under Robolectric with native graphics on a fixed 360 by 760 dp
 * extra-high-density screen. It prints every visible text view in tree order and saves a picture
 * of the window to target/screen.png. It asserts nothing, so it fails only if setup, drawing or
 * writing the file throws.
 */
package com.obdevan.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start on its host here, Robolectric: launches MainActivity, prints the texts on
 * screen and writes target/screen.png. Left out of `mvn test`; run with `mvn test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        // The core stand-in sits where the app looks for its core on a device.
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = new File("stubs/core").getAbsolutePath();
        // setup() runs create, start and resume, so onResume has already shown the tunnel state
        // before the texts are printed.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        print(root);
        // Sized from the laid-out decor view. ARGB_8888 keeps full colour and alpha for the PNG.
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/screen.png");
    }

    private static void print(View v) {
        // isShown is true only when the view and all its ancestors are visible, so hidden texts
        // are skipped.
        if (v instanceof TextView && v.isShown()) System.out.println(((TextView) v).getText());
        // Walks depth-first, so texts print in the order the views were added.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
