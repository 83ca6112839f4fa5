package org.galrovia.bible;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.session.ISession;
import android.media.session.ISessionCallback;
import android.media.session.ISessionController;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.MediaMetadata;
import android.os.Binder;
import android.os.Looper;
import android.os.Process;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.media.MediaBrowserServiceCompat;

import app.core.App;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.galrovia.streamer.StreamService;
import org.galrovia.stubs.ContentServer;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's part under Robolectric, as Android itself would play it: starts StreamService when
 * the app asks for it and hands its binder to bindService, gives the MediaPlayer shadow each
 * file's duration, and runs the stand-in content server the app reaches through its custom
 * index setting. Shared by the tests and the start (StartApp).
 */
public final class AppHost {

    /** Media duration the host reports for every audio file the app prepares. */
    public static final int AUDIO_MS = 60_000;

    /**
     * Null until step() creates the service, and cleared again by shutdown().
     */
    public static ServiceController<StreamService> service;

    private AppHost() {
    }

    /** Starts the stub content server and points the app's custom index setting at it. */
    public static ContentServer startContentServer() throws IOException {
        ContentServer server = ContentServer.start(0, new File("target/stub-content"));
        // commit writes synchronously, so the setting is in place before the app reads its index.
        App.prefs.edit().putBoolean("useAuxIndex", true).putString("auxIndex", server.indexUrl()).commit();
        return server;
    }

    /** Media info for the player shadow: every data source plays for AUDIO_MS. */
    public static void provideMedia() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(AUDIO_MS, 0));
    }

    /**
     * Android's link between the app's media controllers and the service's media session, which
     * Robolectric leaves out: what a controller sends (transport controls, custom actions, media
     * buttons) reaches the session's callback, and the metadata the session sets is what the
     * service's own controller reads. Call once the service is created, before activities connect.
     */
    public static void linkMediaSession() throws ReflectiveOperationException {
        MediaSessionCompat compat = (MediaSessionCompat) field(StreamService.class, "mediaSession").get(service.get());
        MediaSession session = (MediaSession) compat.getMediaSession();
        Object callback = field(MediaSession.class, "mCbStub").get(session);
        MediaController own = (MediaController) compat.getController().getMediaController();
        Field tokenBinder = field(MediaSession.Token.class, "mBinder");
        // The token's own binder. Calls the proxy doesn't route to the callback go on to it.
        Object system = tokenBinder.get(session.getSessionToken());
        Binder binder = new Binder();
        ISessionController controller = (ISessionController) Proxy.newProxyInstance(AppHost.class.getClassLoader(),
                new Class<?>[] {ISessionController.class}, (proxy, method, args) -> {
            // A controller's "x"/"sendX" reaches the session as its callback's "onX".
            String name = method.getName().replaceFirst("^send", "");
            // A controller's media button carries a bare KeyEvent. The callback's
            // onMediaButtonFromController takes an Intent that holds the event as EXTRA_KEY_EVENT.
            if (name.equals("MediaButton")) {
                name = "MediaButtonFromController";
                args = new Object[] {args[0], new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, (KeyEvent) args[1])};
            }
            String target = "on" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
            for (Method m : ISessionCallback.class.getMethods())
                if (args != null && m.getName().equals(target) && m.getParameterCount() == args.length + 2) {
                    Object[] all = new Object[args.length + 2];
                    all[0] = args[0];
                    all[1] = Process.myPid();
                    all[2] = Process.myUid();
                    // Copies the arguments after the first into the places after pid and uid.
                    System.arraycopy(args, 1, all, 3, args.length - 1);
                    m.invoke(callback, all);
                    // Boolean calls report the command as handled.
                    return method.getReturnType() == boolean.class ? true : null;
                }
            // asBinder answers with a local Binder, and every other call goes to the original
            // binder.
            return method.getName().equals("asBinder") ? binder : method.invoke(system, args);
        });
        // Controllers built from the token after this point talk to the proxy, which is why this
        // must run before activities connect.
        tokenBinder.set(session.getSessionToken(), controller);
        // The service's own controller existed before the token was patched, so its binder is
        // replaced too.
        field(MediaController.class, "mSessionBinder").set(own, controller);
        Field sessionBinder = field(MediaSession.class, "mBinder");
        Object systemSession = sessionBinder.get(session);
        // Each setMetadata call is also copied onto the own controller's shadow, then passed on
        // unchanged.
        sessionBinder.set(session, Proxy.newProxyInstance(AppHost.class.getClassLoader(), new Class<?>[] {ISession.class},
                (proxy, method, args) -> {
            if (method.getName().equals("setMetadata"))
                shadowOf(own).setMetadata((MediaMetadata) args[0]);
            return method.invoke(systemSession, args);
        }));
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** The buttons under view, in layout order. */
    public static List<Button> buttons(View view) {
        List<Button> found = new ArrayList<>();
        if (view instanceof Button)
            found.add((Button) view);
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                found.addAll(buttons(((ViewGroup) view).getChildAt(i)));
        return found;
    }

    /** The button under view whose text reads label (a person finds it by its word), or null. */
    public static Button button(View view, CharSequence label) {
        for (Button b : buttons(view))
            if (label.toString().equals(b.getText().toString()))
                return b;
        return null;
    }

    /** Ends the service the host started, as Android ends the app's process. */
    public static void shutdown() {
        ServiceController<StreamService> ended = service;
        // cleared first: a test that failed mid-way may make destroy throw, and the next test needs a new service
        service = null;
        // A service whose onCreate refused to start (outside init) has nothing to tear down.
        if (ended == null || !StreamService.isRunning())
            return;
        Thread worker;
        try {
            // The worker is read before destroy, so it can be joined afterwards.
            worker = (Thread) field(StreamService.class, "workerThread").get(ended.get());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        ended.destroy();
        // The download worker closes the app's stores as it ends; the next test starts after that.
        try {
            // Waits at most 10 s, and goes on even if the worker is still running.
            worker.join(10_000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Runs the main looper, and starts services as they are asked for, until done() holds. */
    public static void runUntil(BooleanSupplier done, long timeoutMs) {
        // done() is checked before the deadline, so a condition met late still passes.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out after " + timeoutMs + " ms");
            step(10);
        }
    }

    /** One turn of the host: the started service is created, the main looper runs for ms. */
    public static void step(long ms) {
        Application app = RuntimeEnvironment.getApplication();
        // One started intent is handled per step. Later ones wait for the next steps.
        Intent started = shadowOf(app).getNextStartedService();
        if (started != null && StreamService.class.getName().equals(started.getComponent().getClassName())) {
            // The service is created once. Later starts only deliver onStartCommand, as on a
            // running service.
            if (service == null) {
                service = Robolectric.buildService(StreamService.class, started).create();
                // bindService then hands the app the media browser binder.
                shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, StreamService.class),
                        service.get().onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
            }
            // Every start is delivered with start id 1.
            service.get().onStartCommand(started, 0, 1);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        try {
            // idleFor only advances the looper's clock. The sleep gives background threads real
            // time.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
