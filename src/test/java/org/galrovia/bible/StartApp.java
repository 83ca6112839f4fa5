package org.galrovia.bible;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.galrovia.stubs.ContentServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start on this machine (see README): Robolectric hosts the app, the stand-in content
 * server serves its content, and the app is pointed at it through its custom index setting. It
 * runs the launcher activity through init to the first screen the app shows, prints that screen's
 * visible text and saves it as target/start-screen.png. Run with
 * {@code mvn -q test -Dtest=StartApp}; not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The server is up before the launcher runs, so init can reach it.
        ContentServer server = AppHost.startContentServer();
        AppHost.provideMedia();
        ActivityController<TitleActivity> title = Robolectric.buildActivity(TitleActivity.class).setup();
        Intent[] next = new Intent[1];
        AppHost.runUntil(() -> (next[0] = shadowOf(title.get()).getNextStartedActivity()) != null, 120_000);
        // Init picks the screen, so it is built from the intent's class name rather than a fixed
        // class.
        Class<? extends Activity> screen = Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, next[0]).setup().get();
        // setup and this step lay the screen out. The bitmap below takes the decor view's size,
        // and createBitmap rejects a zero width or height.
        AppHost.step(500);
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + screen.getSimpleName());
        printText(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start-screen.png");
        server.stop();
    }

    private static void printText(View view) {
        // A hidden view and all its children are skipped, so only visible text prints.
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty text views print nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printText(((ViewGroup) view).getChildAt(i));
    }
}
