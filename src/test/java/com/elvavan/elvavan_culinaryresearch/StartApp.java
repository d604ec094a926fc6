/*
 * Runs the start test through JUnitCore and turns its outcome into the process exit code. start
 * brings up the back-office server, lets the launched activity run for a while, draws its window
 * into a PNG, prints which fragment fills the content frame, and stops the server again.
 */
package com.elvavan.elvavan_culinaryresearch;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import backoffice.BackOfficeServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start from a plain main (README): starts the back-office stand-in, launches
 * MainActivity under Robolectric, its host, and writes a screenshot of the screen shown to
 * target/screenshot.png. Robolectric boots only through its JUnit runner, hence the @Test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    public static void main(String[] args) {
        // JUnitCore honours @RunWith, so Robolectric's runner and @GraphicsMode apply here as
        // under a build tool.
        Result result = new JUnitCore().run(StartApp.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        // Exit code 0 only when no test failed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        BackOfficeServer.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 100 rounds of 20 ms give about two seconds of main-looper time and real time, so replies
        // from the server's own threads can arrive and be handled.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must exist or
        // FileOutputStream throws.
        File file = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so Android ignores the quality value 100.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen shown: "
                + activity.getFragmentManager().findFragmentById(R.id.content_frame).getClass().getSimpleName()
                + "; screenshot: " + file.getAbsolutePath());
        BackOfficeServer.stop();
    }
}
