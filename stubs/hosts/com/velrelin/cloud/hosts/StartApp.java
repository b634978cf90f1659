// The start command (host side, not app code): runs the app in Robolectric up to its home screen.
package com.velrelin.cloud.hosts;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.velrelin.cloud.AppRun;
import com.velrelin.cloud.activity.MyMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command of README "## Start" (the host's part, not a test: `mvn test` skips it by its name):
 * brings up the stand-ins, runs the app from its launcher intent in Robolectric, grants the storage permission
 * at the prompt as a user does, runs the main looper until MyMainActivity shows, prints the texts on screen and
 * writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        MyMainActivity main = AppRun.home();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("On screen (" + main.getClass().getSimpleName() + "):\n" + AppRun.texts(main));
        View root = main.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
        AppRun.close();
    }
}
