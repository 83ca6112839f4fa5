package org.galrovia.streamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import app.core.App;
import app.core.Playlist;
import app.util.DownloadManager;
import app.util.Track;
import app.util.Vrl;

import com.sun.net.httpserver.HttpServer;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.galrovia.bible.AppHost;
import org.galrovia.bible.MainActivity;
import org.galrovia.bible.R;
import org.galrovia.bible.TitleActivity;
import org.galrovia.stubs.ContentServer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PlaybackTest {

    private ContentServer server;
    private HttpServer missing;

    @After
    public void stop() {
        AppHost.shutdown();
        if (server != null) server.stop();
        if (missing != null) missing.stop(0);
    }

    /** Launcher, init and MainActivity, with the stub's hosts loaded as an index update would. */
    private MainActivity launch() throws Exception {
        AppHost.provideMedia();
        ActivityController<TitleActivity> title = Robolectric.buildActivity(TitleActivity.class).setup();
        Intent[] next = new Intent[1];
        AppHost.runUntil(() -> (next[0] = shadowOf(title.get()).getNextStartedActivity()) != null, 120_000);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        server = AppHost.startContentServer();
        try (InputStream in = new URL(server.indexUrl()).openStream()) {
            DownloadManager.getInstance().setHosts2(new JSONObject(new String(in.readAllBytes(), "UTF-8")).getJSONArray("hosts"));
        }
        AppHost.linkMediaSession();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        AppHost.runUntil(() -> main.getAudioPlayer().connected, 10_000);
        return main;
    }

    /** Opens Genesis 1 and taps play; it has to be downloaded first. */
    private Vrl playGenesis1(MainActivity main) {
        Vrl gen1 = new Vrl("B01C001");
        assertFalse(App.hasIndexFile(gen1));
        main.onReferenceSelected(gen1);
        shadowOf(main).clickMenuItem(R.id.mainPlay);
        awaitState(main, PlaybackStateCompat.STATE_PLAYING);
        return gen1;
    }

    private static void awaitState(MainActivity main, int state) {
        AppHost.runUntil(() -> main.getAudioPlayer().getState() == state, 30_000);
    }

    private static Notification.Action playPause() {
        NotificationManager nm = (NotificationManager) App.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(1);
        if (n == null) n = shadowOf(AppHost.service.get()).getLastForegroundNotification();
        assertEquals(3, n.actions.length);
        return n.actions[1];
    }

    private static void mediaButton(int keyCode) {
        AppHost.service.get().onStartCommand(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)), 0, 2);
    }

    @Test
    public void playsChapterAfterDownloadingIt() throws Exception {
        MainActivity main = launch();
        Vrl gen1 = playGenesis1(main);
        assertTrue(App.hasIndexFile(gen1));
        assertTrue(StreamService.player.isPlaying());
        assertEquals(gen1, StreamService.getCurrentVrl());
        assertFalse(shadowOf(AppHost.service.get()).isForegroundStopped());
        Notification.Action action = playPause();
        assertEquals(android.R.drawable.ic_media_pause, action.icon);
        assertEquals("Pause", action.title.toString());
    }

    @Test
    public void pauseResumeNextAndCompletion() throws Exception {
        MainActivity main = launch();
        Vrl gen1 = playGenesis1(main);

        main.getAudioPlayer().pause3();
        awaitState(main, PlaybackStateCompat.STATE_PAUSED);
        assertFalse(StreamService.player.isPlaying());
        assertEquals("Play", playPause().title.toString());

        // the notification's play/pause reaches the service as a media button
        mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        awaitState(main, PlaybackStateCompat.STATE_PLAYING);
        assertTrue(StreamService.player.isPlaying());

        // becoming noisy pauses
        App.appContext.sendBroadcast(new Intent(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        AppHost.step(50);
        assertFalse(StreamService.player.isPlaying());
        main.getAudioPlayer().play2();
        AppHost.runUntil(() -> StreamService.player.isPlaying(), 10_000);

        // next is Genesis 2, which no host has: every host fails, the failure is reported and
        // Genesis 1 plays on
        mediaButton(KeyEvent.KEYCODE_MEDIA_NEXT);
        AppHost.runUntil(() -> DownloadWorker.requests.isEmpty() && DownloadWorker.active == null
                && Playlist.getCurrent().getCurrentFile().getChapter() == 2, 30_000);
        AppHost.step(200);
        assertFalse(App.hasIndexFile(Playlist.getCurrent().getCurrentFile()));
        assertTrue(gen1.matches(StreamService.getCurrentVrl()));
        assertTrue(StreamService.player.isPlaying());

        // "Play only when I tap" (the default): a finished track stops playback
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppHost.AUDIO_MS + 1000));
        AppHost.runUntil(() -> main.getAudioPlayer().getState() == PlaybackStateCompat.STATE_STOPPED, 10_000);
        assertFalse(StreamService.player.isPlaying());
    }

    @Test
    public void hostsAreTriedInPriorityOrderWithTheirTransforms() throws Exception {
        launch();
        List<String> asked = new ArrayList<>();
        missing = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        missing.createContext("/", ex -> {
            synchronized (asked) {
                asked.add(ex.getRequestURI().getPath());
            }
            ex.sendResponseHeaders(404, -1);
            ex.close();
        });
        missing.start();
        String url = "http://localhost:" + missing.getAddress().getPort() + "/";
        JSONArray hosts = new JSONArray();
        String[][] table = {{"3", "c/", "CamelCase"}, {"1", "a/", "!"}, {"2", "b/", "number"},
                {"100", "d/", "%02d-%03d.mp3"}, {"4", "e/", "WPA"}};
        for (String[] h : table)
            hosts.put(new JSONObject().put("url", url).put("root", "1.7/").put("master", true)
                    .put("devOK", true).put("priority", Integer.parseInt(h[0]))
                    .put("trs", new JSONObject().put("KJV", new JSONObject()
                            .put("audio", h[1]).put("aux", "KJV/").put("transform", h[2]))));
        DownloadManager.getInstance().setHosts2(hosts);
        Vrl john3 = new Vrl("B43C003");
        try {
            DownloadManager.getInstance().downloadFromHosts(john3.getFileName(), App.getPath(john3),
                    Track.audio2(john3.getTrs(), john3), 0);
            throw new AssertionError("no host has it");
        } catch (FileNotFoundException expected) {
        }
        // in priority order first, then every host at once
        assertEquals(List.of("/a/John 3.mp3", "/b/43003.mp3", "/c/John3.mp3", "/e/43/3.mp3", "/d/43-003.mp3"),
                asked.subList(0, 5));
        assertEquals(10, asked.size());

        // flag 8 (auto downloads) starts at the first host of priority 100
        asked.clear();
        DownloadManager.getInstance().setHosts2(hosts);
        try {
            DownloadManager.getInstance().downloadFromHosts(john3.getFileName(), App.getPath(john3),
                    Track.audio2(john3.getTrs(), john3), 8);
        } catch (FileNotFoundException expected) {
        }
        assertEquals(List.of("/d/43-003.mp3", "/a/John 3.mp3", "/b/43003.mp3", "/c/John3.mp3", "/e/43/3.mp3"),
                asked.subList(0, 5));
        assertFalse(App.hasIndexFile(john3));
    }
}
