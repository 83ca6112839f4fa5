/*
 * Drives bulk chapter downloads through the real screens. Each test runs the launcher through init
 * to MainActivity and hands DownloadManager the host list from the content server's index.
 * network() then sets the connection through the ConnectivityManager shadow, and tapDownload()
 * taps a book's download button in ChaptersFragment, whose confirm dialog the test answers.
 * Results are read from the audio files under App.playDir, MenuDb's downloaded flags, the
 * AP_BulkDownloads table and DownloadQueue. Much of this state lives in static fields such as
 * App.prefs and DownloadWorker.requests, so stop() shuts the app host down after every test.
 */
package org.galrovia.streamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.recyclerview.widget.RecyclerView;

import app.bible.tree.MenuDb;
import app.core.App;
import app.database.BulkDownloadDb;
import app.util.DownloadManager;
import app.util.Track;
import app.util.Vrl;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

    /**
     * Started by the first launch() and reused by any later launch() in the same test; it stays
     * null if launch never gets that far, which stop() allows for.
     */
    private ContentServer server;

    @After
    public void stop() {
        // The app host is shut down before the server stops, and the null check covers a test that
        // failed before launch() started the server.
        AppHost.shutdown();
        if (server != null) server.stop();
    }

    /** Runs the launcher through init to MainActivity, the stub's hosts loaded as an index update would. */
    private MainActivity launch() throws Exception {
        ActivityController<TitleActivity> title = Robolectric.buildActivity(TitleActivity.class).setup();
        Intent[] next = new Intent[1];
        AppHost.runUntil(() -> (next[0] = shadowOf(title.get()).getNextStartedActivity()) != null, 120_000);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        // On the first launch the server starts only after init has finished, so init works from
        // the shipped index; the server's hosts reach DownloadManager only through the direct
        // setHosts call below.
        if (server == null)
            server = AppHost.startContentServer();
        try (InputStream in = new URL(server.indexUrl()).openStream()) {
            // The whole index body is read as UTF-8 JSON, and only its hosts array is used.
            DownloadManager.getInstance().setHosts(new JSONObject(new String(in.readAllBytes(), "UTF-8")).getJSONArray("hosts"));
        }
        // MainActivity is built from the exact intent TitleActivity asked for, so it sees the same
        // extras as on a device.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        AppHost.step(300);
        return main;
    }

    /** Makes the active network one of the transport (-1: none) and tells the app, as Android does. */
    private static void network(int transport) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // A fresh capabilities object has no transport, so -1 leaves the active network with none,
        // which the tests read as offline.
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        if (transport >= 0) shadowOf(caps).addTransportType(transport);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        // The app learns of the change only from this broadcast; with cellular the tests then
        // expect App.online true and App.connectionType 1, and with Wi-Fi a type of 2.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The step lets the broadcast receiver run before the caller reads App.online.
        AppHost.step(10);
    }

    /** Opens the book's card in ChaptersFragment and taps its download button; returns the button. */
    private static View tapDownload(MainActivity main, String bookId) {
        main.onBookSelected(new Vrl(bookId));
        AppHost.step(500);
        ChaptersFragment chapters = (ChaptersFragment) main.getSupportFragmentManager().findFragmentById(R.id.mainFrag);
        RecyclerView list = (RecyclerView) chapters.getView();
        // the cards: the Old Testament's books, then the New Testament's
        List<String> books = new ArrayList<>(MenuDb.findById("OT").getChildNames());
        books.addAll(MenuDb.findById("NT").getChildNames());
        int pos = books.indexOf(bookId);
        // The card must be scrolled into place and bound, because findViewByPosition returns only
        // views that are laid out.
        list.scrollToPosition(pos);
        AppHost.step(100);
        View button = list.getLayoutManager().findViewByPosition(pos).findViewById(R.id.downloadChapter);
        // The button is visible only while the book still has chapters to fetch; the first test
        // expects it INVISIBLE once the book is done.
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        // The step lets the confirm dialog open, so dialog() right after this returns it.
        AppHost.step(100);
        return button;
    }

    private static AlertDialog dialog() {
        // This is the most recently shown dialog, so callers read it just after the step that
        // opened it.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // The 500 ms step lets the work started by the button run before the test checks its
        // effects.
        AppHost.step(500);
    }

    private static File audio(String id) {
        // Downloaded and planted recordings alike are named KJV_ plus the chapter id plus .mp3
        // under App.playDir.
        return new File(App.playDir + "KJV_" + id + ".mp3");
    }

    private static long pendingRows() {
        // Rows here are the bulk downloads still waiting; 0 means none are left.
        return DatabaseUtils.queryNumEntries(BulkDownloadDb.getInstance().getReadableDatabase(), "AP_BulkDownloads");
    }

    @Test
    public void downloadsBookAndDownloadsScreenCloses() throws Exception {
        MainActivity main = launch();
        network(NetworkCapabilities.TRANSPORT_WIFI);
        View button = tapDownload(main, "B43");
        // With Wi-Fi the prompt shows only the size; on cellular it gains a prefix, as the metered
        // test shows.
        assertEquals("Download 19 MB?", message(dialog()));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);

        shadowOf(main).clickMenuItem(R.id.mainDownloads);
        Intent intent = shadowOf(main).getNextStartedActivity();
        DownloadsActivity downloads = Robolectric.buildActivity(DownloadsActivity.class, intent).setup().get();
        // The downloads screen closes itself once the queue is done, so its finishing marks the
        // end of the download.
        AppHost.runUntil(downloads::isFinishing, 120_000);

        ProgressBar progress = downloads.findViewById(R.id.progress);
        // B43 queues 21 chapters, one progress step each, and all 21 steps are counted even though
        // B43C002 is not marked downloaded below.
        assertEquals(21, progress.getMax());
        assertEquals(21, progress.getProgress());
        assertTrue(audio("B43C001").exists());
        assertTrue(MenuDb.findById("B43C003").isDownloaded());
        assertFalse(MenuDb.findById("B43C002").isDownloaded());
        // The same button view the tap returned is checked, so the card must update it in place
        // once the book is done.
        assertEquals(View.INVISIBLE, button.getVisibility());
        // No bulk download rows are left once the screen closes.
        assertEquals(0, pendingRows());

        // a download put second in the emptied queue is fetched all the same
        AppHost.runUntil(() -> DownloadWorker.requests.isEmpty() && DownloadWorker.active == null, 10_000);
        Vrl gen1 = new Vrl("B01C001");
        // The queue has to accept a new entry once it is empty and the worker idle, and the file
        // must then arrive within 30 s.
        assertTrue(DownloadQueue.enqueueDownload(1, gen1.getFileName(), App.getPath(gen1),
                Track.audio(gen1.getTrs(), gen1), false, gen1, null, 0));
        AppHost.runUntil(() -> App.hasIndexFile(gen1), 30_000);
    }

    @Test
    public void cancelEmptiesTheQueue() throws Exception {
        MainActivity main = launch();
        network(NetworkCapabilities.TRANSPORT_WIFI);
        tapDownload(main, "B43");
        // The network drops between the tap and the confirm, so all 21 chapters are queued but
        // none can start.
        network(-1);
        click(dialog(), DialogInterface.BUTTON_POSITIVE);

        shadowOf(main).clickMenuItem(R.id.mainDownloads);
        DownloadsActivity downloads = Robolectric.buildActivity(DownloadsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        AppHost.step(100);
        assertEquals(21, ((ProgressBar) downloads.findViewById(R.id.progress)).getMax());
        // With no network the active-download line reads Offline instead of naming a file.
        assertEquals("Offline", ((TextView) downloads.findViewById(R.id.active)).getText().toString());
        assertEquals(21, pendingRows());

        downloads.findViewById(R.id.cancelDownloads).performClick();
        AppHost.step(500);
        assertEquals("Cancel all automatic downloads?", message(dialog()));
        // The confirm empties the queue, removes the 21 rows and closes the screen.
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        AppHost.runUntil(() -> !DownloadQueue.hasPending(), 10_000);
        assertTrue(downloads.isFinishing());
        assertEquals(0, pendingRows());
        network(NetworkCapabilities.TRANSPORT_WIFI);
        // Four seconds back on Wi-Fi must fetch nothing, which shows the cancel also removed the
        // entries a reconnect would otherwise resume.
        AppHost.step(4000);
        assertFalse(audio("B43C001").exists());
    }

    @Test
    public void wifiOnlyFetchesNothingOnMeteredNetwork() throws Exception {
        MainActivity main = launch();
        network(NetworkCapabilities.TRANSPORT_CELLULAR);
        assertTrue(App.online);
        assertEquals(1, App.connectionType);
        tapDownload(main, "B43");
        // On cellular the prompt warns before the size, with two spaces after the full stop.
        assertEquals("Not on Wi-Fi.  Download 19 MB?", message(dialog()));

        App.prefs.edit().putBoolean("onlyWiFi", true).commit();
        network(NetworkCapabilities.TRANSPORT_CELLULAR);
        // App.online depends on the onlyWiFi setting as well as the network, and changes only
        // after the next connectivity broadcast, which is why network() is called again.
        assertFalse(App.online);
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        AppHost.step(2000);
        // The confirmed chapters stay queued and unfetched while the only network is metered.
        assertTrue(DownloadQueue.hasPending());
        assertFalse(audio("B43C001").exists());

        network(NetworkCapabilities.TRANSPORT_WIFI);
        assertTrue(App.online);
        assertEquals(2, App.connectionType);
        // Wi-Fi with type 2 lets the queue drain within 60 s.
        AppHost.runUntil(() -> !DownloadQueue.hasPending(), 60_000);
        assertTrue(audio("B43C001").exists());
    }

    @Test
    public void capConfirmTrimsOldestAudio() throws Exception {
        MainActivity main = launch();
        network(NetworkCapabilities.TRANSPORT_WIFI);
        App.prefs.edit().putBoolean("useFileCap", true).putInt("fileCap", 2).commit();
        // The cap is set both in prefs and in FileSizeCap itself, at 2 MB.
        FileSizeCap.getInstance().setCapMegabytes(2);
        File oldest = audio("B19C001"), newer = audio("B19C002");
        new File(App.playDir).mkdirs();
        new RandomAccessFile(oldest, "rw").setLength(1_200_000);
        new RandomAccessFile(newer, "rw").setLength(200_000);
        // Both files were just created, so their ages are set apart by hand: two hours for the
        // oldest and one hour for the newer.
        oldest.setLastModified(System.currentTimeMillis() - 7_200_000);
        newer.setLastModified(System.currentTimeMillis() - 3_600_000);

        tapDownload(main, "B01");
        assertEquals("Download 33 MB?", message(dialog()));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        AlertDialog trim = dialog();
        // Genesis at 33 MB passes the 2 MB cap, so a second dialog offers to trim before queueing.
        assertTrue(message(trim).startsWith("These downloads would pass your storage limit."));
        click(trim, DialogInterface.BUTTON_POSITIVE);
        AppHost.runUntil(() -> !DownloadQueue.hasPending(), 60_000);

        // Only what fits under the cap was queued: Genesis 1-3 of 50
        assertEquals(3, new DownloadQueue.QueueSnapshot().total);
        assertTrue(audio("B01C001").exists());
        // Trimming removes the older 1.2 MB recording while the newer 0.2 MB one stays.
        assertFalse(oldest.exists());
        assertTrue(newer.exists());
    }

    @Test
    public void pendingBulkDownloadsResumeAfterRestart() throws Exception {
        MainActivity main = launch();
        network(NetworkCapabilities.TRANSPORT_WIFI);
        tapDownload(main, "B43");
        network(-1);
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        // All 21 chapters of B43 wait in the table while offline.
        assertEquals(21, pendingRows());

        // The process ends, offline: the service stops and its download worker drops the queue.
        AppHost.shutdown();
        // The in-memory queue empties on shutdown, while the 21 table rows stay for the next
        // start.
        AppHost.runUntil(() -> !DownloadQueue.hasPending(), 10_000);
        AppHost.step(500);

        // The second launch reuses the running server and runs init again; the queue must then
        // fill from the rows that survived.
        launch();
        AppHost.runUntil(DownloadQueue::hasPending, 10_000);
        network(NetworkCapabilities.TRANSPORT_WIFI);
        // Once on Wi-Fi, the resumed downloads clear every row within 120 s.
        AppHost.runUntil(() -> pendingRows() == 0, 120_000);
        assertTrue(audio("B43C001").exists());
        assertTrue(audio("B43C003").exists());
    }

    @Test
    public void musicFolderTakesTheAudioOnlyWithStoragePermission() throws Exception {
        MainActivity main = launch();
        File recording = audio("B43C001");
        recording.getParentFile().mkdirs();
        // A 100 KB file under playDir is the recording the move must carry.
        new RandomAccessFile(recording, "rw").setLength(100_000);
        shadowOf(main).clickMenuItem(R.id.mainDownloads);
        DownloadsActivity downloads = Robolectric.buildActivity(DownloadsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        AppCompatCheckBox music = downloads.findViewById(R.id.useMusic);

        music.performClick();
        // Without storage permission the tap is refused: the box stays unchecked and useMusic
        // stays false in prefs.
        assertFalse(music.isChecked());
        assertFalse(App.prefs.getBoolean("useMusic", false));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        music.performClick();
        assertTrue(message(dialog()).startsWith("Move your recordings to the"));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        // The move runs after the confirm, so App.useMusic is polled before its results are
        // checked.
        AppHost.runUntil(() -> App.useMusic, 10_000);
        assertEquals(App.musicDir, App.playDir);
        assertTrue(new File(App.musicDir + recording.getName()).exists());
        assertFalse(recording.exists());
        // The moved file must still be found for the KJV_B43C001 Vrl once playDir points at the
        // music folder.
        assertTrue(App.hasIndexFile(new Vrl("KJV_B43C001")));
        // The downloads screen closes itself after the move.
        AppHost.runUntil(downloads::isFinishing, 10_000);
    }
}
