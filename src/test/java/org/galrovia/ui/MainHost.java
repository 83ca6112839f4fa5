package org.galrovia.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.database.PlaylistStore;

import java.io.File;
import java.net.BindException;

import org.galrovia.bible.AppHost;
import org.galrovia.bible.MainActivity;
import org.galrovia.bible.R;
import org.galrovia.bible.TitleActivity;
import org.galrovia.stubs.ContentServer;
import org.galrovia.widgets.WebViewX;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The way in for this package's tests: the app launched as the launcher does, on the stub content. */
final class MainHost {

    static ContentServer server;
    /** The controller of the MainActivity that launch() opened, to leave it and take it up again. */
    static ActivityController<MainActivity> controller;

    private MainHost() {
    }

    /** Launches the app (TitleActivity, init) against the stub content and opens MainActivity, its player connected. */
    static MainActivity launch() throws Exception {
        AppHost.provideMedia();
        // A new process has no store open; the one left from an earlier test is on a closed database.
        PlaylistStore.closeInstance();
        // The shipped index's master host is this port; a custom index (AppHost.startContentServer)
        // would skip the bundled KJV on a first run and open LangActivity instead.
        // Other test runs on this machine may hold the port for a while.
        for (long end = System.currentTimeMillis() + 600_000; server == null; )
            try {
                // Retries every 2 s while the port is taken. Once the ten minutes (600_000 ms)
                // have passed, the last BindException is thrown.
                server = ContentServer.start(8380, new File("target/stub-content"));
            } catch (BindException e) {
                if (System.currentTimeMillis() > end)
                    throw e;
                Thread.sleep(2000);
            }
        ActivityController<TitleActivity> title = Robolectric.buildActivity(TitleActivity.class).setup();
        Intent[] next = new Intent[1];
        // The lambda can only assign into an array element, so next[0] holds the intent it
        // catches. Init gets up to 60 s to start the next activity.
        AppHost.runUntil(() -> (next[0] = shadowOf(title.get()).getNextStartedActivity()) != null, 60_000);
        // With the shipped index, a first run goes straight to MainActivity and not to
        // LangActivity.
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        AppHost.linkMediaSession();
        controller = Robolectric.buildActivity(MainActivity.class, next[0]).setup();
        MainActivity main = controller.get();
        AppHost.step(300);
        return main;
    }

    /** Starts the activity that a menu item of the main screen asks for. */
    static <T extends Activity> ActivityController<T> open(MainActivity main, int menuId, Class<T> type) {
        shadowOf(main).clickMenuItem(menuId);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        AppHost.step(50);
        return controller;
    }

    /** The page a text fragment last loaded. */
    static String page(TextFragment text) {
        // Reads only the first attached row of the fragment's list. If that row's WebViewX has
        // loaded nothing yet, the result is null.
        return shadowOf((WebViewX) ((RecyclerView) text.getView()).getChildAt(0).findViewById(R.id.html)).getLastLoadedUrl();
    }

    /** The row at an adapter position, scrolled into view. */
    static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        AppHost.step(20);
        // The holder is null if the row is not laid out after the 20 ms step, and this line then
        // throws.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static void stop() {
        if (server != null)
            server.stop();
        server = null;
    }
}
