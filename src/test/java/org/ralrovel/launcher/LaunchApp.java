/*
 * Launches the activity under Robolectric on a 360 by 640 dp xxhdpi screen with native graphics
 * and lets the main looper run for a second. It then prints each tile's content description,
 * renders the whole window into a bitmap and writes it as a PNG.
 */
package org.ralrovel.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/** Starts the app on this host, at a phone's size: mvn -B test -Dtest=LaunchApp (see README). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class LaunchApp {
    @Test public void launch() throws Exception {
        View root = Robolectric.buildActivity(LauncherActivity.class).setup().get().getWindow().getDecorView();
        // Runs whatever the main looper has queued within a second, so the board is laid out
        // before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ViewGroup board = root.findViewWithTag("live_tile_board");
        for (int i = 0; i < board.getChildCount(); i++) System.out.println(board.getChildAt(i).getContentDescription());
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // The path is relative to the working directory; try-with-resources closes the file even
        // if compress throws.
        try (FileOutputStream out = new FileOutputStream("target/board.png")) { shot.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("Screenshot: target/board.png");
    }
}
