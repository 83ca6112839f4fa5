package org.galrovia.streamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.bible.tree.MenuDb;
import app.core.App;
import app.util.DownloadManager;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;
import org.galrovia.bible.AppHost;
import org.galrovia.bible.MainActivity;
import org.galrovia.bible.R;
import org.galrovia.bible.TitleActivity;
import org.galrovia.stubs.ContentServer;
import org.galrovia.ui.ChaptersFragment;
import org.galrovia.ui.DownloadsActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import app.util.Vrl;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

    private ContentServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    /** Starts the app against the stub and returns MainActivity once init has run. */
    private MainActivity launch() throws Exception {
        ShadowLog.stream = System.out;
        ActivityController<TitleActivity> title = Robolectric.buildActivity(TitleActivity.class).setup();
        Intent[] next = new Intent[1];
        AppHost.runUntil(() -> (next[0] = shadowOf(title.get()).getNextStartedActivity()) != null, 120_000);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        // The hosts of the stub's index, as an index update from it would set them
        server = AppHost.startContentServer();
        try (InputStream in = new URL(server.indexUrl()).openStream()) {
            DownloadManager.getInstance().setHosts2(new JSONObject(new String(in.readAllBytes(), "UTF-8")).getJSONArray("hosts"));
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        AppHost.step(300);
        return main;
    }

    /** Opens the book's card in ChaptersFragment and returns its download button. */
    private static View downloadButton(MainActivity main, String bookId) {
        main.onReferenceSelected2(new Vrl(bookId));
        AppHost.step(500);
        ChaptersFragment chapters = (ChaptersFragment) main.getSupportFragmentManager().findFragmentById(R.id.mainFrag);
        RecyclerView list = (RecyclerView) chapters.getView();
        int pos = MenuDb.findById("OT").getChildNames().size() + MenuDb.findById("NT").getChildNames().indexOf(bookId);
        list.scrollToPosition(pos);
        AppHost.step(100);
        return list.getLayoutManager().findViewByPosition(pos).findViewById(R.id.downloadChapter);
    }

    @Test
    public void downloadsBookAndDownloadsScreenCloses() throws Exception {
        MainActivity main = launch();
        View button = downloadButton(main, "B43");
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        AppHost.step(100);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Download 19 MB?", ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.runUntil(() -> DownloadQueue.hasPending(), 10_000);

        shadowOf(main).clickMenuItem(R.id.mainDownloads);
        Intent intent = shadowOf(main).getNextStartedActivity();
        DownloadsActivity downloads = Robolectric.buildActivity(DownloadsActivity.class, intent).setup().get();
        ProgressBar progress = downloads.findViewById(R.id.progress);
        assertEquals(21, progress.getMax());
        AppHost.runUntil(downloads::isFinishing, 120_000);

        assertTrue(new File(App.playDir + "KJV_B43C001.mp3").exists());
        assertTrue(MenuDb.findById("B43C003").isDownloaded());
        assertFalse(MenuDb.findById("B43C002").isDownloaded());
        assertEquals(View.INVISIBLE, button.getVisibility());
    }
}
