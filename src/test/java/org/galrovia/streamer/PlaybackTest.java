/*
 * Plays chapters through StreamService and the app's AudioPlayer with the main looper paused, so
 * the tests move time themselves through AppHost.step, runUntil and idleFor. launch() provides
 * media, runs init, starts the content server, hands its hosts to DownloadManager and links the
 * media session, then waits until MainActivity's player reports connected. Results are read from
 * the player's PlaybackStateCompat state, the static StreamService.player, the service's
 * notification and, by reflection, private fields such as pendingLoad, mediaPlayer and sleepFired.
 * Two extra HTTP servers test host order and progress without a length, and measurePage() and
 * answer() take the page engine's part for the text test.
 */
package org.galrovia.streamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.PlaybackState;
import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import app.core.App;
import app.core.Playlist;
import app.database.StatsDb;
import app.util.DownloadManager;
import app.util.Track;
import app.util.Vrl;

import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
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
import org.galrovia.ui.TextFragment;
import org.galrovia.widgets.WebViewX;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * With PAUSED, main-looper tasks and delays run only when a test steps or idles the looper.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PlaybackTest {

    private ContentServer server;
    /**
     * Answers every request with 404 and records the path asked for.
     */
    private HttpServer missing;
    /**
     * Serves files from target/stub-content with no Content-Length.
     */
    private HttpServer chunked;

    @After
    public void stop() {
        if (server != null) server.stop();
        if (missing != null) missing.stop(0);
        // stop(0) closes a server at once, without waiting for open exchanges.
        if (chunked != null) chunked.stop(0);
    }

    /** Launcher, init and MainActivity, with the stub's hosts loaded as an index update would. */
    private MainActivity launch() throws Exception {
        AppHost.provideMedia();
        ActivityController<TitleActivity> title = Robolectric.buildActivity(TitleActivity.class).setup();
        Intent[] next = new Intent[1];
        AppHost.runUntil(() -> (next[0] = shadowOf(title.get()).getNextStartedActivity()) != null, 120_000);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        // Here the server starts only after init, once per test, since each test launches once.
        server = AppHost.startContentServer();
        try (InputStream in = new URL(server.indexUrl()).openStream()) {
            DownloadManager.getInstance().setHosts(new JSONObject(new String(in.readAllBytes(), "UTF-8")).getJSONArray("hosts"));
        }
        // The media session is linked before MainActivity is built, and launch() returns only once
        // the activity's AudioPlayer reports connected.
        AppHost.linkMediaSession();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        AppHost.runUntil(() -> main.getAudioPlayer().connected, 10_000);
        return main;
    }

    /** Opens Genesis 1 and taps play; it has to be downloaded first. */
    private Vrl playGenesis1(MainActivity main) {
        Vrl gen1 = new Vrl("B01C001");
        // The chapter is not on the device, so reaching STATE_PLAYING below requires a download
        // and then a prepare.
        assertFalse(App.hasIndexFile(gen1));
        main.onReferenceSelected(gen1);
        shadowOf(main).clickMenuItem(R.id.mainPlay);
        awaitState(main, PlaybackStateCompat.STATE_PLAYING);
        return gen1;
    }

    private static void awaitState(MainActivity main, int state) {
        // States are PlaybackStateCompat constants read from MainActivity's AudioPlayer, polled
        // for up to 30 s of host time.
        AppHost.runUntil(() -> main.getAudioPlayer().getState() == state, 30_000);
    }

    private static Notification notification() {
        NotificationManager nm = (NotificationManager) App.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(1);
        // Falls back to the service's last foreground notification when nothing is posted under id
        // 1.
        return n != null ? n : shadowOf(AppHost.service.get()).getLastForegroundNotification();
    }

    private static Notification.Action playPause() {
        Notification n = notification();
        // The notification has three actions, and play/pause is the middle one at index 1.
        assertEquals(3, n.actions.length);
        return n.actions[1];
    }

    private static void mediaButton(int keyCode) {
        // The key-down event goes straight to onStartCommand as a media button intent, with flags
        // 0 and start id 2.
        AppHost.service.get().onStartCommand(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)), 0, 2);
    }

    /** Waits for the chapter's verse times, which init unzips a few seconds after the start. */
    private static void awaitVerseTimes(Vrl vrl) {
        // The verse times are a json file under App.rootDir at the chapter's json path.
        AppHost.runUntil(() -> new File(App.rootDir + vrl.getJsonPath()).exists(), 20_000);
    }

    /**
     * Answers the page's pending script call, as single_span.js would: Robolectric's WebView runs
     * no script, so the test plays the page through WebViewX's "android" bridge.
     */
    private static void answer(WebViewX web, String call, Object value) throws Exception {
        String prefix = "javascript:android." + call + ",";
        // Each poll also calls measured(), so the page keeps its 4000 px height while the test
        // waits for the call.
        AppHost.runUntil(() -> measured(web) && String.valueOf(shadowOf(web).getLastLoadedUrl()).startsWith(prefix), 10_000);
        String url = shadowOf(web).getLastLoadedUrl();
        // The id sits between the prefix and the last character: for jsDblResult(getVerseTop(0) a
        // URL of javascript:android.jsDblResult(getVerseTop(0),17) gives 17.
        int id = Integer.parseInt(url.substring(prefix.length(), url.length() - 1));
        // Loading another URL replaces the last one, so a second answer() for the same call waits
        // for a new request and does not match this one again.
        web.loadUrl("javascript:answered()");
        Object bridge = shadowOf(web).getJavascriptInterface("android");
        for (Method m : bridge.getClass().getMethods())
            if (m.getName().equals(call.substring(0, call.indexOf('(')))) {
                m.setAccessible(true);
                m.invoke(bridge, value, id);
            }
        AppHost.step(50);
    }

    /**
     * The provider last installed by measurePage(); a WebView still holding it needs nothing new.
     */
    private static Object measuringProvider;

    /**
     * The page engine's part in measuring, which Robolectric's WebView leaves out (it measures 0):
     * the page is PAGE px tall. Robolectric puts its own engine back whenever the view is shown
     * again, so this is called as the host runs.
     */
    private static boolean measurePage(WebView web) throws ReflectiveOperationException {
        Field field = WebView.class.getDeclaredField("mProvider");
        field.setAccessible(true);
        Object provider = field.get(web);
        // Robolectric restores its own provider when the view is shown again, so this identity
        // check tells a measuring WebView from one that needs the proxy again.
        if (provider == measuringProvider)
            return true;
        Class<?> providerType = Class.forName("android.webkit.WebViewProvider");
        Class<?> delegateType = Class.forName("android.webkit.WebViewProvider$ViewDelegate");
        Object delegate = providerType.getMethod("getViewDelegate").invoke(provider);
        // what the engine reaches of the view: its measured size and frame
        Class<?> accessType = Class.forName("android.webkit.WebView$PrivateAccess");
        Object access = accessType.getConstructor(WebView.class).newInstance(web);
        Method measured = accessType.getMethod("setMeasuredDimension", int.class, int.class);
        Method frame = accessType.getMethod("super_setFrame", int.class, int.class, int.class, int.class);
        // The delegate proxy sends setFrame to the view's own super_setFrame, answers onMeasure
        // with the width from the spec and a height of PAGE, and passes every other call to the
        // original delegate.
        Object measuring = Proxy.newProxyInstance(delegateType.getClassLoader(), new Class<?>[] {delegateType},
                (proxy, method, args) -> {
            if (method.getName().equals("setFrame"))
                return frame.invoke(access, args);
            if (!method.getName().equals("onMeasure"))
                return method.invoke(delegate, args);
            measured.invoke(access, View.MeasureSpec.getSize((int) args[0]), PAGE);
            return null;
        });
        // The provider proxy returns the measuring delegate for getViewDelegate and forwards
        // everything else to the original provider.
        measuringProvider = Proxy.newProxyInstance(providerType.getClassLoader(), new Class<?>[] {providerType},
                (proxy, method, args) -> method.getName().equals("getViewDelegate") ? measuring : method.invoke(provider, args));
        field.set(web, measuringProvider);
        // The new measure takes effect only at the next layout, hence the request.
        web.requestLayout();
        // It always returns true, so it can sit inside runUntil conditions and loop tests that
        // must re-install the proxy on every poll.
        return true;
    }

    private static boolean measured(WebView web) {
        try {
            return measurePage(web);
        } catch (ReflectiveOperationException e) {
            // Reflection failures become an AssertionError, so measured() can be used in lambdas
            // that cannot throw checked exceptions.
            throw new AssertionError(e);
        }
    }

    /**
     * The page height in px that the measuring proxy reports.
     */
    private static final int PAGE = 4000;

    @Test
    public void playsChapterAfterDownloadingIt() throws Exception {
        MainActivity main = launch();
        Vrl gen1 = playGenesis1(main);
        assertTrue(App.hasIndexFile(gen1));
        // StreamService.player is the service's static player, so the test reads it directly and
        // not through the client.
        assertTrue(StreamService.player.isPlaying());
        assertEquals(gen1, StreamService.getCurrentVrl());
        // While playing, the service must still be in the foreground.
        assertFalse(shadowOf(AppHost.service.get()).isForegroundStopped());
        Notification.Action action = playPause();
        // While playing, the middle action offers Pause with the platform's pause icon.
        assertEquals(android.R.drawable.ic_media_pause, action.icon);
        assertEquals("Pause", action.title.toString());
        // The notification's text names the chapter.
        assertEquals("Chapter 1", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void pauseResumeNextAndCompletion() throws Exception {
        MainActivity main = launch();
        Vrl gen1 = playGenesis1(main);

        // A pause from the client must reach the service and turn the button into Play.
        main.getAudioPlayer().pause();
        awaitState(main, PlaybackStateCompat.STATE_PAUSED);
        assertFalse(StreamService.player.isPlaying());
        assertEquals("Play", playPause().title.toString());

        // the notification's play/pause reaches the service as a media button
        mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        awaitState(main, PlaybackStateCompat.STATE_PLAYING);
        assertTrue(StreamService.player.isPlaying());

        // becoming noisy pauses, and the session, the notification and the client say so
        App.appContext.sendBroadcast(new Intent(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        AppHost.step(50);
        assertFalse(StreamService.player.isPlaying());
        awaitState(main, PlaybackStateCompat.STATE_PAUSED);
        assertEquals("Play", playPause().title.toString());
        main.getAudioPlayer().play();
        AppHost.runUntil(() -> StreamService.player.isPlaying(), 10_000);

        // next is Genesis 2, which no host has: every host fails, the failure is reported and
        // Genesis 1 plays on
        mediaButton(KeyEvent.KEYCODE_MEDIA_NEXT);
        // The playlist moves on to chapter 2 even though its download fails, while the player
        // keeps the Genesis 1 track.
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
        // the time played is recorded: all of Genesis 1
        assertEquals(1.0, StatsDb.getInstance().getProgress(gen1), 0.01);
    }

    @Test
    public void trackAskedForWhileAnotherPreparesStillPlays() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer created from here on adds its shadow to the list, so the last entry is
        // the one preparing most recently.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(shadow));
        MainActivity main = launch();
        Vrl gen1 = playGenesis1(main);
        Vrl gen2 = new Vrl("B01C002");
        // Genesis 2 is made a local copy of Genesis 1, so it needs no download and only the
        // prepare delay matters.
        Files.copy(new File(App.playDir + gen1.getFileName()).toPath(), new File(App.playDir + gen2.getFileName()).toPath());
        Field pending = AudioPlayer.class.getDeclaredField("pendingLoad");
        pending.setAccessible(true);

        // Genesis 2 takes a second to prepare, and Genesis 1 is asked for meanwhile
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(AppHost.AUDIO_MS, 1000));
        // Each request is a clone with manual play set, so the shared Vrl objects are left
        // unchanged.
        main.getAudioPlayer().playMedia(gen2.clone().setManualPlay(true), false, 0);
        AppHost.runUntil(() -> gen2.matches(StreamService.getCurrentVrl()) && StreamService.player.hasState(AudioPlayer.STATE_PREPARING), 10_000);
        main.getAudioPlayer().playMedia(gen1.clone().setManualPlay(true), false, 0);
        // A request for Genesis 1 while Genesis 2 is still preparing must end with Genesis 1
        // playing.
        AppHost.runUntil(() -> gen1.matches(StreamService.getCurrentVrl()) && StreamService.player.isPlaying(), 10_000);

        // Genesis 2 never gets ready: the player reports an error while Genesis 1 waits for it
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(AppHost.AUDIO_MS, -1));
        main.getAudioPlayer().playMedia(gen2.clone().setManualPlay(true), false, 0);
        AppHost.runUntil(() -> gen2.matches(StreamService.getCurrentVrl()) && StreamService.player.hasState(AudioPlayer.STATE_PREPARING), 10_000);
        AppHost.provideMedia();
        main.getAudioPlayer().playMedia(gen1.clone().setManualPlay(true), false, 0);
        AppHost.runUntil(() -> {
            try {
                // pendingLoad holds the load waiting for the current prepare; the wait ends once
                // it names Genesis 1.
                Object load = pending.get(StreamService.player);
                return load != null && gen1.matches(((AudioPlayer.PendingLoad) load).vrl);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }, 10_000);
        // The error goes to the newest MediaPlayer, the one stuck preparing Genesis 2, and the
        // pending Genesis 1 must then play.
        players.get(players.size() - 1).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        AppHost.runUntil(() -> gen1.matches(StreamService.getCurrentVrl()) && StreamService.player.isPlaying(), 10_000);
    }

    @Test
    public void trackPickedInTheSelectorResumesWherePaused() throws Exception {
        MainActivity main = launch();
        // With manual play off, picking a track in the selector starts it playing.
        App.prefs.edit().putBoolean("manPlay", false).commit();
        shadowOf(main).clickMenuItem(R.id.mainPlaylist);
        Dialog picker = ShadowDialog.getLatestDialog();
        AppHost.step(50);
        // The dialog's view tree is searched for the button labelled John, which plays from John
        // 1.
        AppHost.button(picker.getWindow().getDecorView(), "John").performClick();
        awaitState(main, PlaybackStateCompat.STATE_PLAYING);
        assertEquals(new Vrl("B43C001"), StreamService.getCurrentVrl());
        // Four seconds of looper time move the play position past 4000 ms before the pause.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));

        shadowOf(main).clickMenuItem(R.id.mainPlay);
        awaitState(main, PlaybackStateCompat.STATE_PAUSED);
        int paused = StreamService.getPosition();
        assertTrue(paused >= 4000);
        shadowOf(main).clickMenuItem(R.id.mainPlay);
        awaitState(main, PlaybackStateCompat.STATE_PLAYING);
        // Resuming must continue from the paused position, not start the track again.
        assertTrue(StreamService.getPosition() >= paused);
    }

    @Test
    public void aSeekAfterStopLeavesTheStoppedPlayerLoaded() throws Exception {
        MainActivity main = launch();
        playGenesis1(main);
        main.getAudioPlayer().stop();
        awaitState(main, PlaybackStateCompat.STATE_STOPPED);
        // as on Android, a stopped MediaPlayer goes to its error state on a seek or start until it
        // is prepared again
        Field field = app.util.AudioPlayer.class.getDeclaredField("mediaPlayer");
        field.setAccessible(true);
        // EMULATE makes the shadow player enter its error state on a call made in the wrong state,
        // as the platform's player does.
        shadowOf((MediaPlayer) field.get(StreamService.player))
                .setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // a seek from the system's media controls
        new MediaControllerCompat(App.appContext, AppHost.service.get().getSessionToken())
                .getTransportControls().seekTo(10_000);
        AppHost.step(50);
        String toast = ShadowToast.getTextOfLatestToast();
        // A toast starting with Cannot play would mean the seek reached the stopped player.
        assertFalse(toast, toast != null && toast.startsWith("Cannot play"));
        // getStatus uses framework PlaybackState constants, not the compat ones.
        assertEquals(PlaybackState.STATE_STOPPED, StreamService.player.getStatus());
    }

    @Test
    public void progressFromAHostThatSendsNoLengthStaysInEighths() throws Exception {
        launch();
        // the stub's files, sent chunked: no Content-Length
        chunked = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        chunked.createContext("/", ex -> {
            byte[] body = Files.readAllBytes(new File("target/stub-content" + ex.getRequestURI().getPath()).toPath());
            // A length of 0 makes the JDK server send the body chunked, so the response has no
            // Content-Length.
            ex.sendResponseHeaders(200, 0);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        chunked.start();
        JSONArray hosts = new JSONArray();
        // Two hosts at priorities 1 and 2 both point at the chunked server, with KJV audio under
        // audio/KJV/.
        for (int priority : new int[] {1, 2})
            hosts.put(new JSONObject().put("url", "http://localhost:" + chunked.getAddress().getPort() + "/")
                    .put("root", "1.7/").put("master", true).put("devOK", true).put("priority", priority)
                    .put("trs", new JSONObject().put("KJV", new JSONObject()
                            .put("audio", "audio/KJV/").put("aux", "KJV/").put("transform", "!"))));
        DownloadManager.getInstance().setHosts(hosts);
        // a download followed as the play snack follows it
        Vrl gen1 = new Vrl("B01C001");
        List<Integer> steps = new ArrayList<>();
        // Progress is reported under the chapter's file name, as for the play snack.
        DownloadManager.addProgressListener(gen1.getFileName(), new DownloadManager.ProgressListener() {
            @Override
            public void onProgress(String path, int prog) {
                steps.add(prog);
            }

            @Override
            public void onFailure() {
            }
        });
        DownloadManager.getInstance().downloadFromHosts(gen1.getFileName(), App.getPath(gen1),
                Track.audio(gen1.getTrs(), gen1), 0);
        // downloadFromHosts returns only when the file is on disk, so it can be checked at once.
        assertTrue(App.hasIndexFile(gen1));
        // With no length, only the start and the end are reported, as 0 and 8 eighths, with no
        // steps between.
        assertEquals(List.of(0, 8), steps);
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
        // Each row gives the priority, the audio folder and the file name transform.
        String[][] table = {{"3", "c/", "CamelCase"}, {"1", "a/", "!"}, {"2", "b/", "number"},
                {"100", "d/", "%02d-%03d.mp3"}, {"4", "e/", "WPA"}};
        for (String[] h : table)
            hosts.put(new JSONObject().put("url", url).put("root", "1.7/").put("master", true)
                    .put("devOK", true).put("priority", Integer.parseInt(h[0]))
                    .put("trs", new JSONObject().put("KJV", new JSONObject()
                            .put("audio", h[1]).put("aux", "KJV/").put("transform", h[2]))));
        DownloadManager.getInstance().setHosts(hosts);
        Vrl john3 = new Vrl("B43C003");
        try {
            DownloadManager.getInstance().downloadFromHosts(john3.getFileName(), App.getPath(john3),
                    Track.audio(john3.getTrs(), john3), 0);
            // Reaching this line would mean a 404 host counted as success.
            throw new AssertionError("no host has it");
        } catch (FileNotFoundException expected) {
        }
        // in priority order first, then every host at once
        assertEquals(List.of("/a/John 3.mp3", "/b/43003.mp3", "/c/John3.mp3", "/e/43/3.mp3", "/d/43-003.mp3"),
                asked.subList(0, 5));
        // After the five requests in order, all five hosts are asked again at once, so 10 paths
        // are recorded.
        assertEquals(10, asked.size());

        // flag 8 (auto downloads) starts at the first host of priority 100
        asked.clear();
        DownloadManager.getInstance().setHosts(hosts);
        try {
            DownloadManager.getInstance().downloadFromHosts(john3.getFileName(), App.getPath(john3),
                    Track.audio(john3.getTrs(), john3), 8);
        } catch (FileNotFoundException expected) {
        }
        // With flag 8 the priority-100 host is asked first, and the rest follow in priority order.
        assertEquals(List.of("/d/43-003.mp3", "/a/John 3.mp3", "/b/43003.mp3", "/c/John3.mp3", "/e/43/3.mp3"),
                asked.subList(0, 5));
        // No host had the file, so nothing is stored.
        assertFalse(App.hasIndexFile(john3));
    }

    @Test
    public void textFollowsTheAudio() throws Exception {
        MainActivity main = launch();
        Vrl gen1 = new Vrl("B01C001");
        awaitVerseTimes(gen1);
        main.onReferenceSelected(gen1);
        AppHost.step(100);
        // The text screen is found by its tag, and its first row holds the chapter's WebViewX.
        TextFragment text = (TextFragment) main.getSupportFragmentManager().findFragmentByTag("text");
        RecyclerView list = (RecyclerView) text.getView();
        WebViewX web = list.getChildAt(0).findViewById(R.id.html);
        // the page as a browser shows it: PAGE px, verse n's top at n * 100
        measurePage(web);
        // Robolectric's WebView never finishes loading on its own, so the client's onPageFinished
        // is called with the page's last URL.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        AppHost.step(2500);

        List<Integer> scrolling = new ArrayList<>();
        // Scroll states are recorded so the test can see when the tracker starts moving the list.
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView view, int state) {
                scrolling.add(state);
            }
        });
        shadowOf(main).clickMenuItem(R.id.mainPlay);
        awaitState(main, PlaybackStateCompat.STATE_PLAYING);
        // the text goes to verse 1 and measures the verses from there
        answer(web, "jsDblResult(getVerseTop(0)", 0.025);
        answer(web, "jsDblResult(getVerseTop(0)", 0.025);
        double[] tops = new double[32];
        // Index 0 holds the page height, PAGE, and each later index v holds verse v's top at v
        // times 100 px.
        tops[0] = PAGE;
        for (int v = 1; v < tops.length; v++)
            tops[v] = v * 100;
        answer(web, "jsDblArrResult(getVerseTops(0)", tops);
        // the tracker's motion, set from the verse times and lines, starts the text moving
        AppHost.runUntil(() -> measured(web) && scrolling.contains(RecyclerView.SCROLL_STATE_SETTLING), 3000);
        assertEquals(gen1.getChapterId(), text.currentChapterId());

        // as the player's clock runs, the verse to show is the one playing (verse 4 starts at
        // 16999 ms, verse 7 at 36073 ms in the chapter's json)
        for (int seconds : new int[] {20, 40}) {
            // The looper advances in 250 ms steps until the player's position reaches the mark,
            // re-installing the measuring proxy on each pass.
            while (measured(web) && StreamService.getPosition() < seconds * 1000)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            // The verse is read from the resolved current Vrl, which adds the playing verse to the
            // chapter.
            assertEquals(seconds == 20 ? 4 : 7, StreamService.resolveVrl(StreamService.getCurrentVrl()).getVerse());
        }
    }

    @Test
    public void playsOnWhenNotManualWithIntrosFocusAndSleepTimer() throws Exception {
        MainActivity main = launch();
        awaitVerseTimes(new Vrl("B01C001"));
        // settings: play on by itself, skip the intros, the first chapter's too
        App.prefs.edit().putBoolean("manPlay", false).commit();
        // Skipping intros with no exception for the first chapter makes even Genesis 1 start at
        // its first verse.
        StreamService.setSkipIntro(true);
        StreamService.setExceptFirst(false);
        Vrl gen1 = playGenesis1(main);
        // verse 1 starts at 1249 ms
        assertTrue(StreamService.getPosition() >= 1249);

        // Genesis 2 is on the device already: it follows Genesis 1 by itself
        Vrl gen2 = new Vrl("B01C002");
        Files.copy(new File(App.playDir + gen1.getFileName()).toPath(), new File(App.playDir + gen2.getFileName()).toPath());
        // Idling the track's full length ends Genesis 1, and with manual play off the local
        // Genesis 2 must follow by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppHost.AUDIO_MS));
        AppHost.runUntil(() -> gen2.matches(StreamService.getCurrentVrl()) && StreamService.player.isPlaying(), 20_000);
        assertEquals(gen2, Playlist.getCurrent().getCurrentFile());

        // a passing loss of audio focus pauses, its return resumes
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) App.appContext
                .getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        // A transient loss pauses the player, and AUDIOFOCUS_GAIN resumes it.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        AppHost.step(50);
        assertFalse(StreamService.player.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        AppHost.step(50);
        assertTrue(StreamService.player.isPlaying());

        // the sleep timer counts its minutes from the last action (0 here, so it fires at once)
        // and then pauses; it is set back before it fires again
        App.prefs.edit().putBoolean("sleep", true).putInt("sleepTime", 0).commit();
        StreamService.resetSleepTimer();
        Field fired = StreamService.class.getDeclaredField("sleepFired");
        fired.setAccessible(true);
        long end = System.currentTimeMillis() + 5000;
        // The timer runs on real time, not on the paused looper, so the test spins for up to 5 s
        // of wall-clock time on the static sleepFired flag.
        while (!fired.getBoolean(null) && System.currentTimeMillis() < end)
            Thread.onSpinWait();
        // Turning sleep off and resetting the timer stops it firing a second time.
        App.prefs.edit().putBoolean("sleep", false).commit();
        StreamService.resetSleepTimer();
        // Once fired, the timer pauses playback.
        awaitState(main, PlaybackStateCompat.STATE_PAUSED);
        assertFalse(StreamService.player.isPlaying());
    }
}
