package org.galrovia.streamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.support.v4.media.session.PlaybackStateCompat;

import app.core.App;
import app.util.DownloadManager;
import app.util.Vrl;

import java.io.InputStream;
import java.net.URL;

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

    @After
    public void stopServer() {
        AppHost.stopService();
        if (server != null) server.stop();
    }

    private MainActivity launch() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        AppHost.provideMedia();
        ActivityController<TitleActivity> title = Robolectric.buildActivity(TitleActivity.class).setup();
        Intent[] next = new Intent[1];
        AppHost.runUntil(() -> (next[0] = shadowOf(title.get()).getNextStartedActivity()) != null, 60_000);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        // The hosts of the stub's index, as an index update from it would set them
        server = AppHost.startContentServer();
        try (InputStream in = new URL(server.indexUrl()).openStream()) {
            DownloadManager.getInstance().setHosts2(new JSONObject(new String(in.readAllBytes(), "UTF-8")).getJSONArray("hosts"));
        }
        AppHost.linkMediaSession();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        AppHost.runUntil(() -> main.getAudioPlayer().connected, 10_000);
        return main;
    }

    @Test
    public void playsChapterAfterDownloadingIt() throws Exception {
        MainActivity main = launch();
        Vrl gen1 = new Vrl("B01C001");
        assertFalse(App.hasIndexFile(gen1));
        main.onReferenceSelected(gen1);
        shadowOf(main).clickMenuItem(R.id.mainPlay);
        AppHost.runUntil(() -> main.getAudioPlayer().getState() == PlaybackStateCompat.STATE_PLAYING, 30_000);
        assertTrue(App.hasIndexFile(gen1));
        assertTrue(StreamService.player.isPlaying());
        Notification n = shadowOf(AppHost.service.get()).getLastForegroundNotification();
        assertNotNull(n);
    }
}
