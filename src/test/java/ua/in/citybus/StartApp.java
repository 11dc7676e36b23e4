/*
 * Launches MainActivity against CityBusServer on its default port and lets the app run for about
 * three seconds. During that time the paused main looper is moved forward in 50 ms steps. It then
 * prints the visible view tree with ids and texts, and draws the decor view into a PNG. Native
 * graphics mode is what makes the draw produce real pixels.
 */
package ua.in.citybus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;

import server.CityBusServer;

/**
 * Starts the app as Android does, in Robolectric: the application class from the manifest, then
 * the launcher activity, with the server stand-in on its default port. Prints the visible screen's
 * views and texts and saves a PNG of it to target/screen.png. Run by the README's start command
 * (mvn test -Dtest=StartApp), not by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        CityBusServer server = new CityBusServer(new File("stubs/server/data"));
        server.start(CityBusServer.DEFAULT_PORT);
        try {
            // The vehicle markers animate for ever: frames run only as the clock moves on.
            ShadowChoreographer.setPaused(true);
            Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Each round moves the looper clock forward and also sleeps real time, so that work
            // done on other threads can complete and post its results to the main thread.
            long end = System.currentTimeMillis() + 3000;
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(50);
            }
            View root = activity.getWindow().getDecorView();
            System.out.println("Screen: " + activity.getClass().getSimpleName());
            print(root, "");
            save(root, new File("target/screen.png"));
        } finally {
            // The server is stopped in finally so that a failed launch does not leave the port
            // bound.
            server.stop();
        }
    }

    private static void print(View view, String indent) {
        // A view that is not visible is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = view.getId() == View.NO_ID ? "" : " #" + idName(view);
        // The text is added only for a TextView with non-empty text, so empty labels print as the
        // bare class name.
        String text = view instanceof TextView && ((TextView) view).getText().length() > 0
                ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }

    private static String idName(View view) {
        try {
            // Ids that are not resource ids make the lookup throw Resources.NotFoundException, a
            // RuntimeException, and the raw number is printed instead.
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return String.valueOf(view.getId());
        }
    }

    private static void save(View root, File file) throws IOException {
        // Bitmap.createBitmap rejects a zero width or height. Math.max(1, ...) keeps the save
        // working for an unmeasured root.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file);
    }
}
