/*
 * Runs the app's audio playback as a media browser service: media buttons, notification actions
 * and custom actions from in-app clients arrive through one media session callback, which turns
 * play requests into PlayRequest entries through enqueue. A PlaybackWorker thread takes only the
 * newest queued request and either starts a download for a missing track or gets a StartGate from
 * the front active client on the UI thread and loads the track into the shared static AudioPlayer.
 * When a track completes, onPlaybackCompleted moves the current Playlist marker and enqueues the
 * next file, or stops and notifies PlayerListeners at the end of the list. Much of the state is
 * static so activities can query it, which requires onCreate to have run: it refuses a second
 * start or a start before App initialization, and onDestroy releases the player, threads, session
 * and receiver. A separate sleep thread pauses playback after a preference-set number of minutes
 * unless resetSleepTimer restarts it.
 */
package org.galrovia.streamer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.SparseArrayCompat;
import androidx.core.app.NotificationCompat;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.session.MediaButtonReceiver;

import app.core.App;
import app.core.BaseActivity;
import app.core.Playlist;
import app.core.Playlist.CurrentListener;
import app.core.TranslationManager;
import app.database.StatsDb;
import app.bible.tree.MenuDb;
import app.bible.tree.TreeNode;
import app.util.AppLog;
import app.util.DownloadManager;
import app.util.AudioPlayer.PlayerTask;
import app.util.Track;
import app.util.UiUtils;
import app.util.Vrl;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;

import org.galrovia.bible.R;
import org.galrovia.topsnackbar.TopSnackbar;
import org.galrovia.ui.AppDialogs;

/**
 * Also listens for audio focus changes and for switches of the current Playlist; the MediaPlayer
 * completion callback only logs, since track completion is handled through the player's verse
 * listener.
 */
public class StreamService extends MediaBrowserServiceCompat
    implements MediaPlayer.OnCompletionListener, AudioManager.OnAudioFocusChangeListener, CurrentListener
{
  /**
   * Created in onCreate and set to null in onDestroy, so the static accessors that call it
   * directly need the service to be created.
   */
  static AudioPlayer player;

  /**
   * When true, savePlaylistState also writes the bookmark file through saveBookmark.
   */
  private static boolean saveState;
  /**
   * Written by the player's state listener and read from the worker thread, hence volatile.
   */
  private static        volatile boolean playing;
  private static        volatile boolean skipIntro;
  private static        volatile boolean exceptFirst;
  /**
   * Incremented before use, so the first registered client gets id 1; ids are never handed out
   * twice in a process.
   */
  private static        int              clientCounter;
  private static        Vrl              bookmark;

  /**
   * clients maps registration ids to clients; activeClients is ordered, and only its head (index
   * 0) receives playback and download callbacks.
   */
  private static final SparseArrayCompat<StreamClient> clients        = new SparseArrayCompat<>();
  private static final List<StreamClient>              activeClients  = new LinkedList<>();
  /**
   * Opened once at class load and kept open for the process; it stays null if opening fails after
   * the crash dialog is shown.
   */
  private static final RandomAccessFile                bookmarkFile;
  private static final List<PlayerListener>            listeners      = new LinkedList<>();
  /**
   * Checked only below API 23 to decide whether the custom media style is used.
   */
  private static final String[]                        slowManufacturers =
      {"huawei", "symphony teleca"};
  /**
   * True from a successful onCreate until onDestroy; together with a current playlist it makes
   * isRunning true.
   */
  private static volatile boolean                      created;
  /**
   * Set when the sleep timer expires; while it is set the worker drops every request, and it
   * clears on resetSleepTimer or when the timer restarts.
   */
  private static volatile boolean                      sleepFired;
  private static          Thread                       queueThread;
  private static          Thread                       sleepThread;
  /**
   * Optional external store for verse playlists, injected through setPlaylistStore and dropped in
   * onDestroy.
   */
  private static @Nullable PlaylistStore               playlistStore;

  static {
    // A local is used because the final field must be assigned exactly once even when the open
    // throws.
    RandomAccessFile raf = null;
    try
    { raf = new RandomAccessFile(App.rootDir + "Bookmark", "rw"); }
    catch (IOException e) { AppDialogs.showCrashDialog(28, R.string.internalErr, e); }
    bookmarkFile = raf;
  }

  public  static final boolean                   useMediaStyle = isMediaStyleSupported();
  /**
   * Guarded by queueLock: enqueue appends at the tail and the worker takes the tail and discards
   * the rest.
   */
  private final Deque<PlayRequest> requestQueue   = new LinkedList<>();
  private final Object             queueLock      = new Object();

  /**
   * Set at the end of onDestroy; session callbacks, notification updates and playback helpers
   * return early once it is set.
   */
  private boolean                     isDead;
  private Thread                      workerThread;
  /**
   * Set when onCreate declines to start, so onDestroy skips the teardown of things that were never
   * created.
   */
  private boolean                     aborting;
  /**
   * True only when a transient focus loss actually paused playback; cleared when a new track is
   * loaded or playback stops, so a later focus gain cannot resume an old track.
   */
  private boolean                     resumeOnFocus;
  private MediaSessionCompat          mediaSession;
  private BroadcastReceiver           noisyReceiver;
  private Bitmap                      artwork;
  private NotificationCompat.Action   playAction;
  private NotificationCompat.Action   pauseAction;
  private NotificationCompat.Action   prevAction;
  private NotificationCompat.Action   nextAction;
  private PendingIntent               contentIntent;
  private androidx.media.app.NotificationCompat.MediaStyle mediaStyle;
  private NotificationManager         notificationManager;
  private boolean                     notificationShown;
  /**
   * Tracks whether startForeground is in effect, so showNotification switches foreground state
   * only when it changes.
   */
  private boolean                     foregroundShown;
  private app.database.PlaylistStore  playlistDb;
  private MediaMetadataCompat.Builder metadataBuilder;

  /**
   * From API 23 this is always true; below it, the result is false when the lowercased
   * manufacturer name contains any entry of slowManufacturers, otherwise true.
   */
  private static boolean isMediaStyleSupported()
  {
    if (App.sdkVersion >= 23)
    {
      return true;
    }

    for (String man : slowManufacturers)
    {
      if (Build.MANUFACTURER.toLowerCase().contains(man))
      {
        return false;
      }
    }
    return true;
  }

  /**
   * Stops the player only: no state is saved, no session state is published and clients are not
   * told.
   */
  public static void resetPlayer()
  {player.stopPlayback();}

  /**
   * The returned id is what clients put under "clientId" in custom action extras; registering does
   * not put the client into activeClients, which only the "showing" action does.
   */
  public static int registerClient(StreamClient client)
  {
    int index = ++clientCounter;
    clients.append(index, client);
    return index;
  }

  /**
   * Returns null while the service runs; otherwise it finishes the given activity and returns an
   * intent, which the caller must start, to relaunch the main class in a fresh task.
   */
  public static Intent getLaunchIntent(Activity ui)
  {
    Intent intent = null;
    if (!isRunning())
    {
      AppLog.logError("Streamer service was not running.  Launching title app...");
      intent = new Intent(ui, App.mainClass);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
      ui.finish();
    }
    return intent;
  }

  /**
   * A delayed player task that downloads the next playlist track in the background with no
   * callbacks; the title is resolved once at construction.
   */
  private static class PrefetchTask extends PlayerTask
  {
    final Vrl vrl;

    PrefetchTask(Vrl vrl)
    {
      super(4);
      setDelay(10_000);
      this.vrl = vrl.withResolvedTitle();
    }

    @Override public void execute()
    {
      // The service may have stopped during the ten-second delay, in which case nothing is
      // downloaded.
      if (!isRunning()) return;
      DownloadQueue.enqueueDownload(0, vrl.getFileName(), App.getPath(vrl),
          Track.audio(vrl.getTrs(), vrl), false, vrl, null, 0);
    }
  }

  public static class DownloadCallback extends DownloadQueue.DownloadCallbacks
  {
    /**
     * After each download, looks up the menu node of the track carried in the task; when the node
     * reports its parent as complete, every PlayerListener gets that parent's name. A task without
     * a Vrl or without a matching node stops here.
     */
    @Override public void onComplete(DownloadTask dt, boolean skipped)
    {
      super.onComplete(dt, skipped);
      Vrl vrl = (Vrl) dt.user;
      if (vrl == null) return;
      TreeNode node = MenuDb.findFor(vrl);
      if (node == null) return;

      String parentName = node.checkParentComplete();
      if (parentName == null) return;

      for (PlayerListener listener : listeners)
      {listener.onParentDownloadChanged(parentName);}
    }
  }

  /**
   * UI-side receiver of playback events; callbacks go only to the client at the head of
   * activeClients, and the active flag is toggled by the "hiding" and "showing" actions.
   */
  public abstract static class StreamClient
  {
    protected boolean active = true;

    /**
     * Called on the main thread by requestStartGate; returning null makes the worker fall back to
     * a StartGate that does not wait for the UI.
     */
    public abstract StartGate createStartGate(Vrl vrl);

    public void onDownloadStart(Vrl vrl) {}

    public abstract boolean onDownloadDone(Vrl vrl, boolean cached);

    /**
     * When offline, shows the offline notice on the main thread, and its retry action puts the
     * failed task back into the download queue at position -1.
     */
    public void onDownloadFailed(Vrl vrl, DownloadTask task)
    {
      AppLog.logError("vrl=%s isOnline=%b", vrl, App.online);
      if (!App.online)
      {
        UiUtils.runOnMainThread(()->
            AppDialogs.showOfflineNotice(false,()->DownloadQueue.insertAt(-1, task)));
      }
    }

    public abstract void onDownloadQueued(String path, Vrl vrl);

    /**
     * Returns this so the call can sit inside a list operation, as the custom action handlers do.
     */
    public StreamClient activate()
    {
      active = true;
      return this;
    }

    public void onPaused()
    { AppLog.traceDebug(); }

    public abstract void playTrack(Vrl vrl);

    public void onPlayed()
    { AppLog.traceDebug(); }

    public StreamClient deactivate()
    {
      active = false;
      return this;
    }

    public void onSkipped(Vrl vrl) {}

    public void onStopped()
    { AppLog.traceDebug(); }
  }

  /**
   * The pending load handed to player.loadVrl; the worker attaches the service right before
   * loading, and onLoaded detaches it again.
   */
  public static class StartGate extends AudioPlayer.PendingLoad
  {
    private StreamService service;

    public StartGate(Vrl vrl, boolean waitForUi)
    {super(vrl, waitForUi);}

    /**
     * Runs on the main thread and asks the current head client to play the loaded track; nothing
     * happens if the list emptied in the meantime.
     */
    private void playAsClient()
    {
      if (activeClients.size() > 0)
      {activeClients.get(0).playTrack(vrl);}
    }

    private StartGate attachService(StreamService service)
    {
      this.service = service;
      return this;
    }

    /**
     * Publishes STATE_PLAYING and a playing notification, then clears the service reference so the
     * gate does not keep the service. If the playlist has a next marker whose file has no index
     * file yet, a PrefetchTask is queued so that track downloads ahead of time.
     */
    @Override void onLoaded()
    {
      AppLog.traceDebug();
      service.updatePlaybackState(PlaybackStateCompat.STATE_PLAYING);
      service.showNotification(vrl, false);
      service = null;

      Playlist list = Playlist.getCurrent();
      int marker = list.getNextMarker();
      if (marker >= 0)
      {
        Vrl nextVrl = list.fileAt(marker);
        if (nextVrl != null && !App.hasIndexFile(nextVrl))
        {player.addActiveTask(new PrefetchTask(nextVrl));}
      }

      if (activeClients.size() > 0)
      {
        UiUtils.runOnMainThread(this::playAsClient);
      }
    }
  }

  /**
   * Must run before the session is used: onCreate calls it before setActive(true), and
   * teardownMediaSession undoes it. It builds the session and its callback, the notification
   * actions, channel "1" and a metadata builder carrying the launcher icon.
   */
  private void setupMediaSession()
  {
    mediaSession = new MediaSessionCompat(this,
        "A_P", new ComponentName(App.appContext, MediaButtonReceiver.class), null);
    mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
        | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

    mediaSession.setCallback(new MediaSessionCompat.Callback()
    {
      @Override public void onCustomAction(String action, Bundle extras)
      {
        // Each accepted action also restarts the sleep timer. Without extras the id is -1;
        // Bundle.getInt returns 0 for a missing key, and since ids start at 1 both cases end in
        // the unknown-client log.
        if (isDead || App.shuttingDown) return;
        AppLog.logDebug("action=%s extras=%s", action, extras);
        resetSleepTimer();
        int clientId = (extras != null) ? extras.getInt("clientId") : -1;
        switch (action)
        {
          // Sets the client's flag and removes it from the list; only if it was in the list and
          // others remain does the new head get its flag cleared.
          case "hiding":
            AppLog.logEvent("HIDE_ACTION id=%d size=%d", clientId, activeClients.size());
            StreamClient cl = clients.get(clientId);
            if (cl != null)
            {
              if (activeClients.remove(cl.activate())
                  && activeClients.size() > 0)
              {activeClients.get(0).deactivate();}
            }
            else
            {AppLog.logError("HIDE action with unknown client id %d", clientId);}
            break;
          // The previous head gets its flag set, and this client is put in front with its flag
          // cleared, so it becomes the receiver of all callbacks.
          case "showing":
            AppLog.logEvent("SHOW_ACTION id=%d size=%d", clientId, activeClients.size());
            cl = clients.get(clientId);
            if (cl != null)
            {
              if (activeClients.size() > 0)
              {activeClients.get(0).activate();}
              activeClients.add(0, cl.deactivate());
            }
            else
            {AppLog.logError("SHOW action with unknown client id %d", clientId);}
            break;
          // Stops playback without exiting, so preferences are applied asynchronously and the
          // stores stay open.
          case "stop":
            AppLog.logEvent("STOP_ACTION id=%d", clientId);
            stopPlayback(false);
        }
      }

      @Override
      @SuppressLint("SwitchIntDef")
      public boolean onMediaButtonEvent(Intent intent)
      {
        // Returning true consumes the event so nothing reaches the default handling after
        // teardown. Keys not handled below, or intents without a KeyEvent, go to the superclass.
        if (isDead || App.shuttingDown) return true;
        AppLog.logDebug("mediaButtonEvent=%s", intent);
        Bundle extras = intent.getExtras();
        if (extras != null)
        {
          KeyEvent event = (KeyEvent) extras.get(Intent.EXTRA_KEY_EVENT);
          if (event != null)
          {
            switch (event.getKeyCode())
            {
              // With a client on screen only the notification is removed and playback goes on;
              // without one everything stops.
              case KeyEvent.KEYCODE_MEDIA_STOP:
                if (activeClients.size() > 0)
                {
                  AppLog.logDebug("MEDIA->STOP closing notification");
                  hideNotification();
                }
                else
                {
                  AppLog.logDebug("MEDIA->STOP stopping playback");
                  onStop();
                }
                return true;
              // Same split as STOP, except that with a client on screen playback is also paused
              // before the notification goes.
              case KeyEvent.KEYCODE_MEDIA_REWIND:
                if (activeClients.size() > 0)
                {
                  AppLog.logDebug("MEDIA->STOP closing notification");
                  onPause();
                  hideNotification();
                }
                else
                {
                  AppLog.logDebug("MEDIA->STOP stopping playback");
                  onStop();
                }
                return true;
              case KeyEvent.KEYCODE_MEDIA_NEXT:
                AppLog.logDebug("MEDIA->NEXT");
                onSkipToNext();
                return true;
              case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                AppLog.logDebug("MEDIA->PREVIOUS");
                onSkipToPrevious();
                return true;
              // Decides from the state last published to the session, not from the player. Any
              // state other than playing or paused, for example STATE_NONE, starts the current
              // playlist file with a 100 ms delay, downloading it first if needed.
              case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                PlaybackStateCompat ps = mediaSession.getController().getPlaybackState();
                AppLog.logDebug("MEDIA->PLAY_PAUSE %s", (ps != null) ? ps.toString() : "ps=null");
                int state = (ps != null) ? ps.getState() : PlaybackStateCompat.STATE_NONE;
                switch (state)
                {
                  case PlaybackStateCompat.STATE_PLAYING:
                    AppLog.logDebug("MEDIA->PLAY_PAUSE was playing");
                    onPause();
                    break;
                  case PlaybackStateCompat.STATE_PAUSED:
                    AppLog.logDebug("MEDIA->PLAY_PAUSE was paused");
                    onPlay();
                    break;
                  default:
                    AppLog.logDebug("MEDIA->Starting current track");
                    Vrl vrl = Playlist.getCurrent().getCurrentFile();
                    enqueue(vrl, 100, true, false);
                }
                return true;
            }
          }
        }

        return super.onMediaButtonEvent(intent);
      }

      // Each handler returns early once the service is dead or the app is shutting down.
      @Override public void onPause()
      {
        if (isDead || App.shuttingDown) return;
        AppLog.traceDebug();
        resetSleepTimer();
        pausePlayback();
      }

      @Override public void onPlay()
      {
        if (isDead || App.shuttingDown) return;
        AppLog.traceDebug();
        // Without audio focus nothing resumes, and the sleep timer is not restarted.
        if (!requestFocus())
        {
          AppLog.logWarning("MEDIA->Resume skipped because no audio focus");
          return;
        }
        resetSleepTimer();
        resumePlayback();
      }

      // The media id is either "restart" or a path for a new Vrl. Without extras forceList stays
      // true and the other flags stay false; once extras are present every missing key reads as
      // false or 0, so forceList becomes false unless "forceActive" is set.
      @Override public void onPlayFromMediaId(String path, Bundle extras)
      {
        if (isDead || App.shuttingDown) return;
        AppLog.logDebug("id=%s extras=%s", path, extras);
        if (!requestFocus())
        {
          AppLog.logWarning("Request ignored because no audio focus");
          return;
        }
        resetSleepTimer();
        Vrl vrl;
        boolean forceList = true;
        boolean checkIfExists = false;
        boolean manualPlay = false;
        int delay = 0;
        if (extras != null)
        {
          checkIfExists = extras.getBoolean("continuous");
          manualPlay = extras.getBoolean("manPlay");
          forceList = extras.getBoolean("forceActive");
          delay = extras.getInt("delayMs");
        }
        // Restarts the loaded track or, if none is loaded, the current playlist file; it is cloned
        // before setVerse(0) so the original object is left unchanged.
        if (path.equals("restart"))
        {
          vrl = player.getLoadedVrl();
          if (vrl == null)
          {
            vrl = Playlist.getCurrent().getCurrentFile();
            if (vrl == null)
            {
              AppDialogs.reportError(17, R.string.internalErr);
              return;
            }
          }
          vrl = vrl.clone().setVerse(0);
        }
        else
        {
          vrl = new Vrl(path);
          vrl.setContinuous(checkIfExists);
          vrl.setManualPlay(manualPlay);
        }
        // A shared Vrl is cloned so that setting the instance id changes only the copy held by
        // this request.
        if (vrl.isShared())
        {
          vrl = vrl.clone();
          vrl.setInstanceId(1);
        }
        enqueue(vrl, delay, true, forceList);
      }

      @Override public void onSeekTo(long position)
      {
        if (isDead || App.shuttingDown) return;
        AppLog.logDebug("%d ms", position);
        resetSleepTimer();
        // The long position is cast to int milliseconds.
        player.seekTo((int) position);
      }

      @Override public void onSkipToNext()
      {
        if (isDead || App.shuttingDown) return;
        AppLog.traceDebug();
        resetSleepTimer();
        Playlist list = Playlist.getCurrent();
        // A negative marker means there is no next entry and nothing happens; the marker is set
        // before enqueueing so getCurrentFile returns the new track.
        int marker = list.getNextMarker();
        if (marker >= 0)
        {
          list.setMarker(marker);
          enqueue(list.getCurrentFile(), 100, true, false);
        }
      }

      @Override public void onSkipToPrevious()
      {
        if (isDead || App.shuttingDown) return;
        AppLog.traceDebug();
        resetSleepTimer();
        Playlist list = Playlist.getCurrent();
        int marker = list.getPreviousMarker();
        if (marker >= 0)
        {
          list.setMarker(marker);
          enqueue(list.getCurrentFile(), 100, true, false);
        }
      }

      // Removes the notification before stopPlayback, which removes it again and saves state.
      @Override public void onStop()
      {
        if (isDead || App.shuttingDown) return;
        AppLog.logDebug("closing notification");
        hideNotification();
        stopPlayback(false);
      }
    });

    // Media button broadcasts are routed to MediaButtonReceiver, which passes them back to this
    // session.
    Intent mbrIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
    mbrIntent.setClass(this, MediaButtonReceiver.class);
    PendingIntent pMbrIntent = PendingIntent.getBroadcast(this, 0, mbrIntent, 0);
    mediaSession.setMediaButtonReceiver(pMbrIntent);
    setSessionToken(mediaSession.getSessionToken());

    artwork = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);

    // The pause icon belongs to playAction because it is shown while playing, and pauseAction
    // carries the play icon; both send ACTION_PLAY_PAUSE, which onMediaButtonEvent resolves from
    // the current session state.
    playAction = new
        NotificationCompat.Action(android.R.drawable.ic_media_pause, App.getString(R.string.pause),
        MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_PLAY_PAUSE));
    pauseAction = new
        NotificationCompat.Action(android.R.drawable.ic_media_play, App.getString(R.string.play),
        MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_PLAY_PAUSE));
    prevAction = new
        NotificationCompat.Action(android.R.drawable.ic_media_previous, App.getString(R.string.prev),
        MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS));
    nextAction = new
        NotificationCompat.Action(android.R.drawable.ic_media_next, App.getString(R.string.next),
        MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_SKIP_TO_NEXT));
    // Opens App.secondaryClass; in showNotification it replaces the session activity that the
    // builder sets first.
    contentIntent = PendingIntent.getActivity(this, 0,
        new Intent(this, App.secondaryClass), PendingIntent.FLAG_UPDATE_CURRENT);

    // The default style shows only the first action in the compact view; showNotification uses its
    // own style when useMediaStyle is true.
    mediaStyle = new androidx.media.app.NotificationCompat.MediaStyle()
        .setShowActionsInCompactView(0)
        .setMediaSession(mediaSession.getSessionToken());

    //noinspection ConstantConditions
    notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    // A missing manager is only reported; execution continues.
    if (notificationManager == null)
    { AppDialogs.reportError(41, R.string.internalErr); }
    // On API 26 and later the channel "1" is created with low importance; the builder in
    // showNotification uses the same id, and teardown deletes it.
    if (App.sdkVersion >= 26)
    {
      //noinspection ConstantConditions
      NotificationChannel channel = new NotificationChannel("1",
          App.getString(R.string.notificationName),
          NotificationManager.IMPORTANCE_LOW);
      notificationManager.createNotificationChannel(channel);
    }

    // The builder is kept and reused: updateMetadata overwrites the title and subtitle on each
    // call while the icon bitmaps stay.
    metadataBuilder = new MediaMetadataCompat.Builder();
    metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, artwork);
    metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, artwork);
    // Clears any notification with id 1 and leaves foreground state, so the service starts in the
    // background.
    hideNotification();
  }

  /**
   * Removes the notification before the session goes, then releases the session and drops every
   * object setupMediaSession created, including the channel on API 26 and later.
   */
  private void teardownMediaSession()
  {
    hideNotification();
    mediaSession.setActive(false);
    mediaSession.setCallback(null);
    mediaSession.release();
    metadataBuilder = null;
    mediaSession = null;
    artwork = null;
    nextAction = null;
    prevAction = null;
    pauseAction = null;
    playAction = null;
    contentIntent = null;
    mediaStyle = null;
    //noinspection ConstantConditions
    if (App.sdkVersion >= 26)
    {notificationManager.deleteNotificationChannel("1");}
    notificationManager = null;
  }

  public static void setSaveState(boolean save)
  {saveState = save;}

  public static int getPosition()
  {return player.getPosition();}

  @Nullable public static Vrl getCurrentVrl()
  {return player.getLoadedVrl();}

  /**
   * Gives STATE_NONE when the service is not running; otherwise the player's status, which the
   * pause and resume paths treat as a PlaybackStateCompat state.
   */
  public static int getPlaybackState()
  {return isRunning() ? player.getStatus() : PlaybackStateCompat.STATE_NONE;}

  @Nullable public static PlaylistStore getPlaylistStore()
  {return playlistStore;}

  /**
   * Both parts are needed: a created service that failed to load a playlist is not running.
   */
  public static boolean isRunning()
  {return created && Playlist.getCurrent() != null;}

  public static boolean isSaveState()
  {return saveState;}

  public static boolean isPlaying()
  {return playing;}

  public static boolean isSkipIntro()
  {return skipIntro;}

  public static boolean isExceptFirst()
  {return exceptFirst;}

  /**
   * Listeners hear about the finished track first. If it is the playlist's current file the next
   * marker plays; otherwise the playlist moved to another entry during playback, and the current
   * marker plays without moving. For example, with marker 3 and file 3 finished, marker 4 is set
   * and file 4 is enqueued after 1000 ms; a negative marker stops playback and reports the end of
   * the playlist.
   */
  private void onPlaybackCompleted(Vrl vrl)
  {
    for (PlayerListener listener : listeners)
    {listener.onTrackChanged(vrl);}

    Playlist list = Playlist.getCurrent();
    boolean lastPlayed = list.getCurrentFile() != null && list.getCurrentFile().matches(vrl);
    int nextMarker = (lastPlayed) ? list.getNextMarker() : list.getMarker();
    AppLog.logEvent("StreamService playback completed: vrl=%s playList=%s nextMarker=%s",
        vrl, list.getName(), Playlist.markerToString(nextMarker));
    if (nextMarker < 0)
    {
      stopPlayback(false);

      for (PlayerListener listener : listeners)
      {listener.onPlaylistEnded();}
    }
    else
    {
      if (lastPlayed)
      {list.setMarker(nextMarker);}

      Vrl next = list.fileAt(nextMarker);
      enqueue(next, 1000, true, false);
    }
  }

  /**
   * Runs on sleepThread until shutdown or teardown. With the preference off it waits
   * Integer.MAX_VALUE ms, about 24.8 days; with the default of 30 minutes it waits 1,800,000 ms.
   * An interrupt from resetSleepTimer rereads the preferences and starts the wait again; on expiry
   * the pause is posted to the main thread and the loop waits again with sleepFired left set.
   */
  private void runSleepTimer()
  {
    sleepFired = false;
    while (!App.shuttingDown && !isDead)
    {
      long sleepTime = Integer.MAX_VALUE;
      if (App.prefs.getBoolean("sleep", false))
      {sleepTime = App.prefs.getInt("sleepTime", 30) * 60_000;}
      try { Thread.sleep(sleepTime); }
      catch (InterruptedException e)
      {
        sleepFired = false;
        continue;
      }

      // An interrupt restarts the timer; getting here means it expired
      AppLog.logVerbose("Sleep timer activated...");
      sleepFired = true;
      App.mainHandler.post(()->pausePlayback());
    }
    AppLog.logVerbose("Sleep timer aborting isDead=%b QUIT=%b", isDead, App.shuttingDown);
  }

  /**
   * Immutable snapshot of one play request, read by the worker after it leaves the queue.
   */
  private static class PlayRequest
  {
    private final Vrl     vrl;
    private final int     delayMs;
    private final boolean checkIfExists;
    private final boolean forcePlayList;

    private PlayRequest(Vrl vrl, int delayMs, boolean checkIfExists, boolean forcePlayList)
    {
      this.vrl = vrl;
      this.delayMs = delayMs;
      this.checkIfExists = checkIfExists;
      this.forcePlayList = forcePlayList;
    }
  }

  /**
   * Body of queueThread. It shares current and startGate with the main thread, and lock is used
   * only for the hand-off of the start gate.
   */
  private class PlaybackWorker implements Runnable
  {
    volatile PlayRequest current;

    volatile StartGate startGate;

    final Object lock = new Object();

    /**
     * Download events for tracks the worker queued go to the head client. When no client is active
     * a finished download is auto-played with checkIfExists false, so the request cannot start a
     * second download, and with the playlist forced to that file.
     */
    DownloadQueue.DownloadCallbacks callback = new DownloadCallback()
    {
      @Override public void onStart(DownloadTask task)
      {
        super.onStart(task);
        if (activeClients.size() > 0)
        {activeClients.get(0).onDownloadStart((Vrl) task.user);}
      }

      @Override public void onComplete(DownloadTask task, boolean skipped)
      {
        super.onComplete(task, skipped);
        Vrl vrl = (Vrl) task.user;
        if (activeClients.size() > 0)
        {
          activeClients.get(0).onDownloadDone(vrl, skipped);
        }
        else
        {
          AppLog.logEvent("Download done, autoPlaying %s", vrl);
          enqueue(vrl, 0, false, true);
        }
      }

      @Override public void onError(DownloadTask task, IOException ex)
      {
        super.onError(task, ex);
        if (activeClients.size() > 0)
        {activeClients.get(0).onDownloadFailed((Vrl) task.user, task);}
      }

      @Override public void onQueued(DownloadTask task)
      {
        super.onQueued(task);
        if (activeClients.size() > 0)
        {activeClients.get(0).onDownloadQueued(task.path, (Vrl) task.user);}
      }
    };

    /**
     * Runs on the main thread. Because the worker posts this while holding lock and then waits,
     * this notify cannot happen before the wait, so the wake-up is never lost.
     */
    private void requestStartGate()
    {
      startGate =
          (activeClients.size() > 0) ? activeClients.get(0).createStartGate(current.vrl) : null;
      synchronized (lock)
      {lock.notify();}
    }

    /**
     * Runs on the main thread: stops the player if nothing is playing, selects the track in the
     * playlist and reports it to the head client as skipped.
     */
    private void skipAutoPlay()
    {
      if (!playing) {stopPlayback(false);}
      Playlist.getCurrent().selectFile(current.vrl);
      if (activeClients.size() > 0)
      {activeClients.get(0).onSkipped(current.vrl);}
    }

    @Override public void run()
    {
      // The interrupt from onDestroy breaks a pending wait or sleep, and the loop then exits
      // because shutdown is already flagged.
      while (!App.shuttingDown)
      {
        try
        {
          synchronized (queueLock)
          {
            // Waits for a request; only the newest one is played
            while (requestQueue.isEmpty())
            {queueLock.wait();}
            // For example, three quick skips queue A, B and C; the worker takes C, logs that it
            // skips 2 tracks and drops A and B.
            current = requestQueue.removeLast();
            if (requestQueue.size() > 0)
            {AppLog.logDebug("%s Skipping %d tracks", current.vrl, requestQueue.size());}
            else {AppLog.logDebug("%s", current.vrl);}
            requestQueue.clear();
          }

          // After the sleep timer fires every request is dropped until the timer is reset.
          if (sleepFired) continue;

          boolean isDownloaded = App.hasIndexFile(current.vrl);

          AppLog.logEvent("Start task: vrl=%s delayMs=%d checkIfExists=%b forcePlayList=%b " +
                              "isDownloaded=%b",
              current.vrl, current.delayMs, current.checkIfExists, current.forcePlayList,
              isDownloaded);

          // The delay applies only to tracks already on disk; a track that must be downloaded has
          // its own wait.
          if (isDownloaded && current.delayMs > 0)
          {Thread.sleep(current.delayMs);}

          // When the playlist cannot be switched to the track, the request is dropped.
          if (current.forcePlayList && !Playlist.jumpToFile(current.vrl))
          {
            AppLog.logError("Could not force the playlist with %s.  Skipping...", current.vrl);
            continue;
          }
          // Cancels pending requested downloads
          DownloadQueue.cancelByFlags(16);
          // An auto-play request is not played when the "manPlay" preference is on (the default)
          // and nothing is playing. The track is instead selected and reported as skipped on
          // the main thread.
          if (!current.vrl.isManualPlay() &&
              App.prefs.getBoolean("manPlay", true) &&
              !playing)
          {
            // Posted instead of run here so the playlist and client change on the main thread.
            App.mainHandler.post(()->skipAutoPlay());
            continue;
          }

          // A missing track is queued for download with the callback above, and the notification
          // shows the downloading form; playback waits for the callback's completion event.
          if (current.checkIfExists && !isDownloaded)
          {
            DownloadQueue.enqueueDownload(-1, current.vrl.getFileName(), App.getPath(current.vrl),
                Track.audio(current.vrl.getTrs(), current.vrl), false, current.vrl,
                callback, 16);
            showNotification(current.vrl, true);
            continue;
          }

          // The start gate must come from the UI thread. The worker posts requestStartGate and
          // blocks on lock until that method assigns startGate and notifies. If there is no active
          // client, or the client returns null, a non-UI gate is used instead.
          startGate = null;
          // The interrupt on an interrupted wait is ignored; startGate is then likely still null
          // and the fallback gate below is used.
          if (activeClients.size() > 0)
          {
            AppLog.logDebug("Preparing...");
            synchronized (lock)
            {
              App.mainHandler.post(() -> requestStartGate());
              try
              { lock.wait(); }
              catch (InterruptedException ignored) {}
            }
          }

          if (startGate == null)
          {
            AppLog.logEvent("UiThread.prepare() returned null or there is no UI, " +
                                "so using a non-UI startGate");
            startGate = new StartGate(current.vrl, false);
          }
          // Cleared before loading so focus regained later does not resume the track being
          // replaced.
          resumeOnFocus = false;
          player.loadVrl(current.vrl, startGate.attachService(StreamService.this));
        }
        catch (InterruptedException ignored) {}
      }
      // Reached only after shutdown; the callback is dropped with the thread.
      callback = null;
    }
  }

  /**
   * Requests full focus for the music stream; on a grant the volume goes back to full, which
   * undoes the 0.3 ducking set in onAudioFocusChange.
   */
  private boolean requestFocus()
  {
    if (isDead) return false;
    boolean focused = false;
    AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
    if (am == null) return false;
    int res = am.requestAudioFocus(this,
        AudioManager.STREAM_MUSIC,
        AudioManager.AUDIOFOCUS_GAIN);
    focused = (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);

    if (focused) {player.setVolume(1.0f);}
    return focused;
  }

  /**
   * Refreshes the session metadata first, then builds a notification only for the playing or
   * paused state. Both playing and downloading forms share id 1, and the delete intent sends
   * ACTION_STOP, which reaches onStop.
   */
  private void showNotification(Vrl vrl, boolean isDownloading)
  {
    AppLog.logDebug("%s downloading=%b", vrl, isDownloading);
    if (isDead || App.shuttingDown) return;
    if (mediaSession == null)
    {
      AppLog.logError("mediaSession = null %s", new Throwable());
      return;
    }
    MediaControllerCompat controller = mediaSession.getController();
    if (controller == null)
    {
      AppLog.logError("controller = null %s", new Throwable());
      return;
    }

    updateMetadata(vrl, isDownloading);

    MediaMetadataCompat mediaMetadata = controller.getMetadata();
    if (mediaMetadata == null)
    {
      AppLog.logError("mediaMetadata = null %s", new Throwable());
      return;
    }
    PlaybackStateCompat ps = controller.getPlaybackState();
    int state = (ps == null) ? PlaybackStateCompat.STATE_NONE: ps.getState();

    if ((state != PlaybackStateCompat.STATE_PLAYING) &&
        (state != PlaybackStateCompat.STATE_PAUSED))
    {
      AppLog.logDebug("skipped because state(%s) != playing | paused",
          StreamerClient.stateName(state));
      return;
    }

    MediaDescriptionCompat description = mediaMetadata.getDescription();
    if (description == null)
    {
      AppLog.logError("description = null %s", new Throwable());
      return;
    }

    AppLog.logDebug("state=%s", StreamerClient.stateName(state));
    // Downloading counts as not playing, so the download form never puts the service in the
    // foreground.
    boolean isPlaying = (!isDownloading && (state != PlaybackStateCompat.STATE_PAUSED));
    // The service runs in the foreground only while playing
    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "1");
    builder.setContentTitle(description.getTitle())
        .setContentText(description.getSubtitle())
        .setSubText(description.getDescription())
        .setLargeIcon(description.getIconBitmap())
        .setContentIntent(controller.getSessionActivity())
        .setDeleteIntent(MediaButtonReceiver
            .buildMediaButtonPendingIntent(this,
                PlaybackStateCompat.ACTION_STOP))
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        .addAction(prevAction);

    // While downloading there is no play/pause action, so the actions are previous (0) and next
    // (1); otherwise previous (0), play or pause (1) and next (2).
    if (!isDownloading)
    {builder.addAction( (state == PlaybackStateCompat.STATE_PLAYING)
        ? playAction : pauseAction);}

    builder.addAction(nextAction);
    builder.setContentIntent(contentIntent)
        .setStyle(mediaStyle)
        .setSmallIcon(R.drawable.book_open)
        .setColorized(false)
        .setColor(App.getThemeColor(11))
        .setOngoing(isPlaying);

    // Example: while downloading the compact view shows actions 0 and 1, previous and next;
    // otherwise it shows 1 and 2, play or pause and next.
    if (useMediaStyle)  // Specific actions for the mini notification and expanded forms
    {
      androidx.media.app.NotificationCompat.MediaStyle style
          = new androidx.media.app.NotificationCompat.MediaStyle();
      if (isDownloading)
      {style.setShowActionsInCompactView(0, 1);}
      else
      {style.setShowActionsInCompactView(1, 2);}
      builder.setStyle(style);
    }



    Notification notification = builder.build();
    AppLog.logDebug("newFg=%b oldFg=%b", isPlaying, foregroundShown);
    boolean startedForeground = false;
    // startForeground posts the notification itself, so notify is used only when foreground did
    // not just start; stopForeground(false) keeps the notification while leaving the foreground.
    if (foregroundShown != isPlaying)
    {
      if (isPlaying)
      {
        startForeground(1, notification);
        startedForeground = true;
      }
      else
      {stopForeground(false);} //make it deleteable
    }

    foregroundShown = isPlaying;
    if (!startedForeground)
    {notificationManager.notify(1, notification);}
    notificationShown = true;
  }

  /**
   * Every pause also saves the playlist state. When pause changes nothing, the player's own status
   * is published and neither the notification nor the client is updated.
   */
  private void pausePlayback()
  {
    AppLog.traceDebug();
    if (isDead) return;

    boolean changed = player.pause();
    savePlaylistState(false);
    // If pause did not change anything, the player's own status (a PlaybackStateCompat state) is
    // passed.
    updatePlaybackState((changed)? PlaybackStateCompat.STATE_PAUSED : player.getStatus());
    if (changed)
    {
      showNotification(player.getSeekVrl(), false);
      if (activeClients.size() > 0)
      {activeClients.get(0).onPaused();}
    }
  }

  /**
   * Callable from the main thread and from download callbacks; notify wakes the worker, which
   * keeps only the newest request.
   */
  private void enqueue(Vrl vrl, int delayMs, boolean checkIfExists, boolean forcePlayList)
  {
    AppLog.logDebug("vrl=%s delayMs=%d checkIfExists=%b forcePlayList=%b queueSize=%d",
        vrl, delayMs, checkIfExists, forcePlayList, requestQueue.size());
    synchronized (queueLock)
    {
      requestQueue.add(new PlayRequest(vrl, delayMs, checkIfExists, forcePlayList));
      queueLock.notify();
    }
  }

  /**
   * Resuming saves no state, unlike pausing; the notification and client update only if the resume
   * changed anything.
   */
  private void resumePlayback()
  {
    AppLog.traceDebug();
    if (isDead) return;
    boolean changed = player.resume();
    updatePlaybackState((changed)? PlaybackStateCompat.STATE_PLAYING : player.getStatus());
    if (changed)
    {
      showNotification(player.getSeekVrl(), false);
      if (activeClients.size() > 0)
      {activeClients.get(0).onPlayed();}
    }
  }

  /**
   * With a loaded track the line holds its name and position, for example "name\t12345\r\n";
   * otherwise the player's reference with seek -1. It writes from the start of the file and
   * returns the written line, the exception message on failure, or null when there is nothing to
   * save.
   */
  @Nullable public static String saveBookmark()
  {
    String ok = null;
    String loadedPath = player.getLoadedName();
    int seek = -1;
    if (loadedPath == null)
    {
      loadedPath = player.getReference();
    }
    else
    {seek = player.getPosition();}

    if (loadedPath != null)
    {
      try
      {
        bookmarkFile.seek(0);
        ok = loadedPath + '\t' + seek + "\r\n";
        bookmarkFile.writeBytes(ok);
      }
      catch (IOException e) { ok = e.getMessage(); }
    }
    AppLog.logInfo(ok);
    return ok;
  }

  @SuppressLint("ApplySharedPref")
  private void savePlaylistState(boolean exiting)
  {
    if (isDead) return;

    // A bookmark is written only when saveState is on; the returned text is used just for the log.
    String bookmark = (saveState) ? saveBookmark() : null;
    Playlist list = Playlist.getCurrent();
    if (list == null) return;
    // The playlist database takes any list it holds; otherwise only verse lists are saved, to the
    // external store.
    if (playlistDb != null && playlistDb.containsList(list))
    {playlistDb.save(list, false);}
    else if (list.hasFlag(Playlist.VERSE_LIST))
    {if (playlistStore != null) {playlistStore.savePlaylist(list);}}

    AppLog.logInfo("exiting=%b playlist=%s marker=%s state=%s", exiting, list.getName(),
        list.getMarker(), bookmark);
    SharedPreferences.Editor editor = App.prefs.edit();
    editor.putBoolean("useShuffle", Playlist.isShuffle())
          .putBoolean("useRepeat", Playlist.getRepeatAll())
          .putString("playlistName", list.getName());
    // On exit the preferences are committed synchronously and both stores closed, since the
    // process may end soon; otherwise apply writes them in the background.
    if (exiting)
    {
      editor.commit();
      if (playlistDb != null) {playlistDb.close();}
      if (playlistStore != null) {playlistStore.close();}
    }
    else
    { editor.apply(); }
  }

  public static void setExceptFirst(boolean exceptFirst)
  {StreamService.exceptFirst = exceptFirst;}

  public static void setPlayDir(String playDir)
  {player.setBasePath(playDir);}

  /**
   * The background flag marks the downloading form. With no menu title it returns before touching
   * the session, so the metadata shown before stays.
   */
  private void updateMetadata(Vrl vrl, boolean background)
  {
    if (App.shuttingDown) return;
    AppLog.logDebug("vrl=%s", vrl);

    String title = MenuDb.getTitle(vrl);

    if (title == null)
    {
      AppLog.logError("vrl(%s)'s menu cannot be loaded!", vrl);
      return;
    }

    int chapter = vrl.getChapter();
    String chapStr = " " + chapter;
    String subtitle;

    // Downloading example: chapter 3 gives the title plus " 3", and the subtitle reads downloading
    // or the offline error depending on the online check.
    if (background)
    {
      title += chapStr;
      subtitle = App.getString((DownloadManager.updateOnlineStatus())
          ? R.string.downloading : R.string.offlineErr);
    }
    else
    {
      // Example: verse 5 to 7 of chapter 3 gives the chapter label followed by " 3:5-7"; a whole
      // chapter gives just " 3".
      if (!vrl.isChapter())
      {
        subtitle = chapStr + ':' + vrl.getVerse();
        if (vrl.isRange())
        {subtitle += "-" + vrl.getEndVerse();}
      }
      else {subtitle = chapStr;}
      subtitle = App.getString(R.string.chapter) + subtitle;
    }

    metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, subtitle);
    metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title);
    mediaSession.setMetadata(metadataBuilder.build());
  }

  /**
   * Publishes pause as the available action while playing and play otherwise, always with next,
   * previous and stop. The position is unknown and the speed 0, the queue item id is the loaded
   * Vrl's hash code or 0, and the Vrl itself travels in the extras under "VRL".
   */
  private void updatePlaybackState(int state)
  {
    if (isDead || App.shuttingDown) return;
    Vrl playingVrl = player.getLoadedVrl();
    int playingId = (playingVrl != null) ? playingVrl.hashCode() : 0;
    PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder();
    Bundle extras = new Bundle();
    extras.putParcelable("VRL", playingVrl);
    long actions = ((state == PlaybackStateCompat.STATE_PLAYING) ?
        PlaybackStateCompat.ACTION_PAUSE : PlaybackStateCompat.ACTION_PLAY)
        | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
        | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
        | PlaybackStateCompat.ACTION_STOP;
    builder.setActions(actions)
        .setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 0.0f)
        .setActiveQueueItemId(playingId)
        .setExtras(extras);
    mediaSession.setPlaybackState(builder.build());
    AppLog.logDebug("state=%d playingVrl=%s playingId=%d", state, playingVrl, playingId);
  }

  public static void setSkipIntro(boolean skip)
  {skipIntro = skip;}

  public static void setPlaylistStore(@Nullable PlaylistStore store)
  { playlistStore = store; }

  /**
   * Order: stop the player, save state with the exiting flag, publish STATE_STOPPED, tell the head
   * client, then remove the notification.
   */
  private void stopPlayback(boolean exiting)
  {
    AppLog.logInfo(exiting);
    if (isDead) return;

    player.stopPlayback();
    savePlaylistState(exiting);
    updatePlaybackState(PlaybackStateCompat.STATE_STOPPED);
    if (activeClients.size() > 0)
    {activeClients.get(0).onStopped();}
    hideNotification();
    resumeOnFocus = false;
  }

  /**
   * Static so the UI can call it; the interrupt makes runSleepTimer reread the preferences and
   * start a full wait.
   */
  public static void resetSleepTimer()
  {
    sleepFired = false;
    if (sleepThread != null) {sleepThread.interrupt();}
  }

  /**
   * Removes the client from the ordered list and then from the id map.
   */
  public static void removeClient(int id)
  {
    if (activeClients.size() > 0)
    {activeClients.remove(clients.get(id));}
    clients.remove(id);
  }

  public static Vrl resolveVrl(Vrl initial)
  {return player.offsetVrl(initial);}

  public static void addListener(PlayerListener l)
  {listeners.add(l);}

  public static void removeListener(PlayerListener l)
  {listeners.remove(l);}

  public static void addPlayerTask(PlayerTask task)
  {if (player != null) {player.addActiveTask(task);}}

  public static void removePlayerTask(PlayerTask task)
  {if (player != null) {player.removeTask(task);}}

  /**
   * Reads the first line, in the "path\tseek" form saveBookmark writes, and empties the file. The
   * chapter must exist in the menu database. The verse is the count of index markers at or below
   * seek: markers {0, 4000, 9000} and seek 5000 give verse 2. A seek of -1 keeps the Vrl without
   * setting a verse; any failure keeps the bookmark already held in memory.
   */
  @Nullable public static Vrl loadBookmark()
  {
    Vrl loaded = null;
    try
    {
      Vrl vrl = null;
      int seek = -1;
      bookmarkFile.seek(0);
      String line = bookmarkFile.readLine();
      bookmarkFile.setLength(0);// the bookmark is read only once
      if (line != null)
      {
        int tab = line.indexOf('\t');
        if (tab < 0) throw new Exception();
        String path = line.substring(0, tab);
        // The literal text "null" as path means no bookmark.
        if (!"null".equals(path))
        {
          vrl = new Vrl(-1, path);
          if (MenuDb.findById(vrl.getChapterId()) == null)
          throw new Exception();
          seek = Integer.parseInt(line.substring(tab + 1));
        }
      }

      if (vrl != null && seek >= 0)
      {
        int[] markers = AudioPlayer.getIndexes(vrl, false);
        if (markers == null) throw new Exception();
        int track = 0;
        while (track < markers.length && seek >= markers[track])
        {track += 1;}
        vrl.setVerse(track);
      }
      loaded = vrl;
    }
    catch (Exception ignored) {}

    if (loaded != null) {bookmark = loaded;}
    AppLog.logInfo("Bookmark = " + bookmark);
    return bookmark;
  }

  public static @Nullable Vrl getBookmark()
  {return bookmark;}

  public static void clearBookmark()
  {bookmark = null;}

  /**
   * Cancels notification id 1 and leaves the foreground with the notification removed; both flags
   * are reset so the next showNotification starts fresh.
   */
  private void hideNotification()
  {
    if (isDead) return;
    notificationManager.cancel(1);
    stopForeground(true);
    foregroundShown = false;
    notificationShown = false;
  }

  @Override @SuppressLint("ApplySharedPref") public void onCreate()
  {
    AppLog.logDebug("hash=%d starting", hashCode());
    super.onCreate();

    App.shuttingDown = false;
    // Setup runs only for the first creation after App initialization; any other call is aborted
    // below.
    if (!created && App.initDone)
    {
      created = true;
      isDead = false;
      playlistDb = app.database.PlaylistStore.getInstance();
      final Playlist playlist;

      player = new AudioPlayer();

      player.setVerseListener(this::onPlaybackCompleted);
      // The player reports bit flags; playing needs STATE_STARTED set and STATE_PAUSED clear.
      player.setStateListener(audioStateFlags ->
      {
        boolean wasPlaying = playing;
        // Playing is true only when STARTED is set and PAUSED is clear. Listeners
        // are notified only when that value changes.
        playing = (audioStateFlags & AudioPlayer.STATE_STARTED) != 0 &&
            (audioStateFlags & AudioPlayer.STATE_PAUSED) == 0;
        if (wasPlaying != playing)
        {
          for (PlayerListener listener : listeners)
          {listener.onPlayingChanged(playing);}
        }
      });

      setupMediaSession();

      // Pauses when audio output is about to become noisy, for example when headphones are
      // unplugged, but only if the player is playing.
      noisyReceiver = new BroadcastReceiver()
      {
        @Override public void onReceive(Context ctx, Intent intent)
        {
          if (player.isPlaying()) {pausePlayback();}
        }
      };
      IntentFilter noisyFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
      registerReceiver(noisyReceiver, noisyFilter);

      // Listeners added before this point are dropped.
      listeners.clear();
      workerThread = new Thread(new DownloadWorker());
      workerThread.start();
      queueThread = new Thread(new PlaybackWorker());
      queueThread.start();

      Playlist.setShuffle(App.prefs.getBoolean("useShuffle", false));
      Playlist.setRepeatAll(App.prefs.getBoolean("useRepeat", false));
      Playlist.setShuffleTracks(App.prefs.getBoolean("shuffleChaps", true));
      skipIntro = App.prefs.getBoolean("skipIntro", false);
      exceptFirst = App.prefs.getBoolean("exceptFirst", true);
      // Falls back to the current translation's name when no playlist name was saved.
      String lastList = App.prefs.getString("playlistName", TranslationManager.getName());
      AppLog.logDebug("lastPlaylist='%s' TRS=%s", lastList, App.curTRS);
      playlist = Playlist.getCurrent();
      // A current playlist is kept; otherwise the lookup order is the database by name, then the
      // external store, then database entry 0.
      if (playlist == null)
      {
        Playlist newList;
        if (playlistDb.exists(lastList))
        { newList = playlistDb.loadByName(lastList); }
        else if (playlistStore != null)
        { newList = playlistStore.loadPlaylist(lastList); }
        else
        { newList = null; }

        if (newList == null)
        { newList = playlistDb.loadById(0); }

        // bootFails counts failed starts. At 0 a failure sets it to 1 and stops. At 1 the database
        // is reset, all preferences are cleared and entry 0 is tried again; if that still fails, 2
        // is stored and error 43 is shown. At 2 a further failure stores 3 and shows the bad-app
        // error.
        int fails = App.prefs.getInt("bootFails", 0);
        if (newList == null)
        {
          if (fails == 0)
          {
            fails += 1;
            App.prefs.edit().putInt("bootFails", fails).commit();
            AppLog.logError("DB is not working! Exiting App...");
            AppDialogs.reportError(42, R.string.internalErr);
            stopSelf();
            return;
          }
          else if (fails == 1)
          {
            playlistDb.reset();
            App.prefs.edit().clear().commit();
          }
          newList = playlistDb.loadById(0);
        }
        if (newList == null)
        {
          fails += 1;
          App.prefs.edit().putInt("bootFails", fails).commit();
          AppLog.logError("Cannot load any playlist even after DB and prefs " +
              "were reset! Exiting App...");
          if (fails < 3)
          {
            AppDialogs.reportError(43, R.string.internalErr);
          }
          else
          {
            AppDialogs.reportError(44, R.string.appBadErr);
          }

          stopSelf();
          return;
        }
        Playlist.setCurrent(newList);
      }
      // Any successful playlist load resets the failure count.
      App.prefs.edit().putInt("bootFails", 0).apply();

      App.progressListener.update();

      Playlist.addListener(this);

      // The session becomes active only once a playlist is known to exist.
      mediaSession.setActive(true);

      App.progressListener.update();

      sleepThread = new Thread(() -> runSleepTimer());
      sleepThread.start();

      // Clients registered earlier stay in the id map but must send "showing" again to get
      // callbacks.
      activeClients.clear();

      resumeOnFocus = false;
      playing = false;

      AppLog.logDebug("hash=%d ended", hashCode());
    }
    else
    {
      // The abort flag makes onDestroy skip teardown for this instance.
      aborting = true;
      AppLog.logError("%s  Aborting...", (created)
          ? "Already created!"
          : "Called outside of TitleActivity!");
      stopSelf();
    }
  }

  @Override public IBinder onBind(Intent intent)
  {
    AppLog.logDebug("hash=%d intent=%s", hashCode(), intent);
    return super.onBind(intent);
  }

  @Override public void onCompletion(MediaPlayer mp)
  {AppLog.traceDebug();}

  /**
   * Teardown runs only if onCreate set things up. shuttingDown is set first so the interrupted
   * threads leave their loops; isDead is set last because stopPlayback, savePlaylistState and
   * hideNotification return early once it is true.
   */
  @Override public void onDestroy()
  {
    AppLog.logInfo("hash=%d isAborting=%b", hashCode(), aborting);
    if (!aborting)
    {
      App.shuttingDown = true;
      // Exiting makes preferences commit synchronously and closes the playlist stores before they
      // are dropped below.
      stopPlayback(true);
      teardownMediaSession();
      workerThread.interrupt();
      workerThread = null;
      queueThread.interrupt();
      queueThread = null;
      sleepThread.interrupt();
      sleepThread = null;
      player.release();
      player = null;
      clients.clear();
      activeClients.clear();
      Playlist.reset();
      playlistDb = null;
      playlistStore = null;
      unregisterReceiver(noisyReceiver);
      noisyReceiver = null;
      TopSnackbar.reset();
      BaseActivity.closeAll();
      MenuDb.reset();
      aborting = false;
    }
    isDead = true;
    created = false;

    super.onDestroy();
  }

  /**
   * Only this app's own package gets a browser root; any other caller gets null, which refuses its
   * connection.
   */
  @Override @Nullable
  public MediaBrowserServiceCompat.BrowserRoot onGetRoot(@NonNull String clientPackageName,
      int clientUid, @Nullable Bundle rootHints)
  {
    AppLog.logInfo("cpn=%s clientUid=%d rootHints=", clientPackageName, clientUid, rootHints);
    if (getPackageName().equals(clientPackageName))
    {return new MediaBrowserServiceCompat.BrowserRoot(getString(App.appLabelRes), null);}
    AppLog.logNotice("client package name != %s", getPackageName());
    return null;
  }

  @Override public void onLoadChildren(@NonNull String parentId,
      @NonNull MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result)
  {
    AppLog.traceDebug();
    result.sendResult(null);
  }

  @Override public void onRebind(Intent intent)
  {
    AppLog.logDebug("hash=%d intent=%s", hashCode(), intent);
    super.onRebind(intent);
  }

  /**
   * Media button intents that start the service are passed to the session; START_NOT_STICKY keeps
   * the system from recreating the service after it is killed.
   */
  @Override public int onStartCommand(Intent intent, int flags, int startId)
  {
    AppLog.logInfo("hash=%d flags=%d startId=%d intent=%s", hashCode(), flags, startId, intent);
    if (mediaSession != null && intent != null)
    {MediaButtonReceiver.handleIntent(mediaSession, intent);}
    return START_NOT_STICKY;
  }

  /**
   * Playback stops when the app's task is removed from recents.
   */
  @Override public void onTaskRemoved(Intent rootIntent)
  {
    AppLog.logInfo("hash=%d rootIntent=%s", hashCode(), rootIntent);
    stopPlayback(false);
    super.onTaskRemoved(rootIntent);
  }

  /**
   * Statistics are saved when a client unbinds while the service is alive.
   */
  @Override public boolean onUnbind(Intent intent)
  {
    AppLog.logInfo("hash=%d intent=%s isDead=%b", hashCode(), intent, isDead);
    if (!isDead)
    {StatsDb.saveStats();}
    return true;  // Allows the client to rebind.
  }

  /**
   * Events fired by the service: a finished track, a change of the playing flag, a completed
   * parent download and the end of the playlist.
   */
  public interface PlayerListener
  {
    void onTrackChanged(Vrl vrl);

    void onPlayingChanged(boolean isPlaying);

    void onParentDownloadChanged(String parentName);

    void onPlaylistEnded();
  }

  /**
   * External playlist storage used for verse lists; it is closed when the service exits and
   * dropped in onDestroy.
   */
  public interface PlaylistStore
  {
    void savePlaylist(Playlist list);

    void removePlaylist(String name);

    void resetStore();

    void close();

    Playlist loadPlaylist(String name);
  }

  /**
   * Saves the outgoing playlist before the switch. Here the verse-list check comes first, while
   * savePlaylistState tries the playlist database first.
   */
  @Override public void onCurrentChanged(@Nullable Playlist last, @NonNull Playlist curr)
  {
    if (last != null)
    {
      if (last.hasFlag(Playlist.VERSE_LIST))
      {
        if (playlistStore != null)
        { playlistStore.savePlaylist(last); }
      }
      else if (playlistDb != null && playlistDb.containsList(last))
      { playlistDb.save(last, false); }
    }
  }

  /**
   * Gaining focus restores full volume and resumes only after a transient loss paused the player.
   * A duckable loss lowers the volume to 0.3, a transient loss pauses, and a permanent loss stops
   * playback.
   */
  @Override public void onAudioFocusChange(int focusChangeType)
  {
    AppLog.logInfo("hash=%d focusChangeType=%d isDead=%b isAlive=%b",
        hashCode(), focusChangeType, isDead, created);
    if (isDead) return;
    switch (focusChangeType)
    {
      case AudioManager.AUDIOFOCUS_GAIN:
        player.setVolume(1.0f);
        if (resumeOnFocus)
        {
          player.resume();
          resumeOnFocus = false;
        }
        break;

      case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
        // When losing focus temporarily, just pause the player
        resumeOnFocus = player.pause();
        break;
      case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
        player.setVolume(0.3f);
        break;
      case AudioManager.AUDIOFOCUS_LOSS:
        stopPlayback(false);
        break;
    }
  }
}
