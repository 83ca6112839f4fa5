/*
 * Wraps a MediaBrowserCompat connection to StreamService and the MediaControllerCompat it yields.
 * It sends transport commands and custom actions and passes playback changes to StreamerListeners.
 * The constructor registers with StreamService for a clientId, and connect starts the browser.
 * BrowserConnectionCallback, ConnectedRunnable and PlaybackCallback then read and set this
 * object's package-private fields to finish setup and report state. Public commands return quietly
 * while the controller is null, and startAndConnect uses a temporary static instance to stop
 * playback that is in progress.
 */
package org.galrovia.streamer;

import android.app.Activity;
import android.content.ComponentName;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.core.App;
import app.core.BaseActivity;
import app.core.Playlist;
import app.util.AppLog;
import app.util.Vrl;

import java.util.LinkedList;
import java.util.List;

public class StreamerClient
{
  /**
   * Indexed by PlaybackStateCompat state number; stateName checks the range.
   */
  static private final String stateNames[] = {"None","Stopped","Paused","Playing","FF","RR","Buffering","Error",
                                                "Connecting","SkipPrev","SkipNext","SkipQueue"};
  /**
   * Set only by startAndConnect and cleared once its temporary client is released.
   */
  private static StreamerClient instance;

  MediaControllerCompat controller;
  MediaBrowserCompat browser;
  /**
   * Last state seen by PlaybackCallback, passed to listeners as oldState.
   */
  int lastState;
  final int clientId;
  /**
   * connecting runs from connect until ConnectedRunnable runs or retrying gives up; connected runs
   * from controller setup until disconnect.
   */
  boolean connected, connecting, disconnectPending;
  Runnable onConnectedAction = null, onDisconnectedAction = null;
  final List<StreamerListener> listeners = new LinkedList<>();
  MediaControllerCompat.Callback controllerCallback;
  final String className;

  /**
   * Serves as onDisconnectedAction when release is called during connecting.
   */
  private void clearState()
  {
    browser = null;
    controller = null;
    listeners.clear();
  }

  /**
   * Needs a non-null controller, unlike the public commands; the clientId goes in the extras under
   * the key "clientId".
   */
  final void sendClientAction(String act)
  {
    final Bundle extras = new Bundle();
    extras.putInt("clientId", clientId);
    controller.getTransportControls().sendCustomAction(act, extras);
  }

  public StreamerClient(Activity activity, @NonNull StreamService.StreamClient streamClient)
  {
    // The id comes from StreamService registration; release removes it.
    this.clientId = StreamService.registerClient(streamClient);

    this.className = activity.getComponentName().getClassName();

    browser = new MediaBrowserCompat(activity,
      new ComponentName(App.appContext, StreamService.class),
      new BrowserConnectionCallback(this,activity), null);
  }

  public static String stateName(int state)
  {
    // For example, 3 gives "Playing" and 12 gives "Illegal(12)".
    return state >= 0 && state < stateNames.length ? stateNames[state] : "Illegal("+state+')';
  }

  /**
   * Returns true when a stop was started; onDone then runs after the service reports onStopped,
   * and only if the activity is still started.
   */
  public static boolean startAndConnect(BaseActivity activity, @Nullable Runnable onDone)
  {
    int state = StreamService.getPlaybackState();
    // None or stopped means no connect is needed; onDone runs at once and false is returned.
    if (state == PlaybackStateCompat.STATE_NONE || state == PlaybackStateCompat.STATE_STOPPED) {
      if (onDone != null) onDone.run();
      return false;
    }

    // The download and playback hooks do nothing; only onStopped acts, releasing the temporary
    // client.
    instance = new StreamerClient(activity, new StreamService.StreamClient() {
      @Override public boolean onDownloadDone(Vrl vrl, boolean force)
      {
        return false;
      }

      @Override public void onDownloadQueued(String path, Vrl vrl)
      {
      }

      @Override public StreamService.StartGate createStartGate(Vrl vrl)
      {
        return null;
      }

      @Override public void playTrack(Vrl vrl)
      {
      }

      @Override public void onStopped()
      {
        super.onStopped();
        instance.release();
        instance = null;
        if (activity.isStarted() && onDone != null) onDone.run();
      }
    });
    instance.connect(() ->
    {
      // If the activity is no longer started, stop is not sent and the temporary client is released.
      if (!activity.isStarted()) {
        instance.release();
        instance = null;
        return;
      }

      instance.stop();
    });
    return true;
  }

  public int getState()
  {
    // Reports STATE_NONE both before a controller exists and when it has no playback state.
    if (controller == null) return PlaybackStateCompat.STATE_NONE;
    PlaybackStateCompat pbs = controller.getPlaybackState();
    return pbs != null ? pbs.getState() : PlaybackStateCompat.STATE_NONE;
  }

  public void logPlaybackState()
  {
    if (controller == null) {
      AppLog.logWarning("streamerController == null");
      return;
    }

    final PlaybackStateCompat playbackState = controller.getPlaybackState();
    if (playbackState == null) {
      AppLog.logVerbose("playbackState == null");
    }
    else {
      AppLog.logDebug("playbackState=%s",
        StreamerClient.stateName(playbackState.getState()));
    }
  }

  public boolean skipNext()
  {
    // Moves the current playlist to its next marker and replays that file as a manual play after
    // 1000ms; the result says whether a further next exists.
    Playlist playlist = Playlist.getCurrent();
    // A negative next marker means there is none.
    int nextAnchor = playlist.getNextMarker();
    if (nextAnchor >= 0) {
      playlist.setMarker(nextAnchor);
      if (playlist.getCurrentFile() != null)
        playMedia(playlist.getCurrentFile().setManualPlay(true), false, 1000);
    }
    return playlist.hasNext();
  }

  public void pause()
  {
    if (controller == null) return;
    controller.getTransportControls().pause();
  }

  public boolean skipPrevious()
  {
    Playlist playlist = Playlist.getCurrent();
    // A negative previous marker means there is none.
    int prevAnchor = playlist.getPreviousMarker();
    if (prevAnchor >= 0) {
      playlist.setMarker(prevAnchor);
      if (playlist.getCurrentFile() != null)
        playMedia(playlist.getCurrentFile().setManualPlay(true), false, 1000);
    }
    return playlist.hasPrevious();
  }

  public void play()
  {
    if (controller == null) return;
    controller.getTransportControls().play();
  }

  public void playMedia(
    @Nullable Vrl vrl //null==restart
   ,boolean noEvs
   ,int delayMs)
  {
    // A null vrl sends the media id "restart" with continuous and manPlay set to false.
    if (controller == null) return;
    Bundle task = new Bundle();
    task.putBoolean("continuous", vrl != null && vrl.isContinuous());
    task.putBoolean("manPlay", vrl != null && vrl.isManualPlay());
    task.putBoolean("forceActive", noEvs);
    task.putInt("delayMs", delayMs);
    controller.getTransportControls().playFromMediaId(vrl != null ? vrl.toString() : "restart", task);
  }

  public void stop()
  {
    if (controller == null) return;
    controller.getTransportControls().sendCustomAction("stop", null);
  }

  public void addListener(StreamerListener listener)
  {
    listeners.add(listener);
  }

  public void connect(@Nullable Runnable onConnected)
  {
    AppLog.logDebug(clientId);
    // A second call during connecting runs onConnected at once, before the connection is set up.
    if (!connecting && !connected) {
      connecting = true;
      //Sets a runnable to run after a
      //successful connection with the streaming service.
      onConnectedAction = onConnected;
      try {
        browser.connect();
      }
      catch (IllegalStateException e) {
        // After the first failure, up to four more attempts are made one second apart, then
        // retrying stops quietly and the client is no longer connecting.
        class RetryConnect implements Runnable {
          private int attempts = 0;
          @Override public void run() {
            try {
              browser.connect();
            }
            catch (IllegalStateException ex) {
              if (++attempts <= 3) {
                App.mainHandler.postDelayed(this, 1000);
              }
              else {
                connecting = false;
              }
            }
          }
        }

        // Retries run on App.mainHandler, not on the caller's thread.
        App.mainHandler.postDelayed(new RetryConnect(), 1000);
      }
    }
    else {
      AppLog.logWarning("id=%d: Attempted to connect twice!", clientId);
      if (onConnected != null) onConnected.run();
    }
  }

  public void removeListener(StreamerListener listener)
  {
    listeners.remove(listener);
  }

  /**
   * Unregisters from StreamService at once. During connecting, teardown is deferred to
   * ConnectedRunnable; unlike disconnect, no "hiding" action is sent.
   */
  public void release()
  {
    AppLog.logDebug(clientId);
    StreamService.removeClient(clientId);
    if (connecting) {
      disconnectPending = true;
      onDisconnectedAction = this::clearState;
    }
    else {
      if (connected)
        browser.disconnect();
      browser = null;
      controller = null;
      listeners.clear();
    }
  }

  public void disconnect()
  {
    AppLog.logDebug(clientId);
    if (connecting) {
      // No onDisconnectedAction is set here, so ConnectedRunnable only disconnects the browser and
      // leaves the listeners in place.
      disconnectPending = true;
      return;
    }

    // Unlike release, a completed disconnect keeps the browser, the listeners and the
    // StreamService registration.
    if (!connected) {
      AppLog.logWarning("id=%d: Attempted to disconnect when not connected!", clientId);
      return;
    }

    sendClientAction("hiding");
    controller.unregisterCallback(controllerCallback);
    browser.disconnect();
    connected = false;
  }

  public int getQueueItemId()
  {
    // Returns 0 when there is no controller or no playback state.
    if (controller == null) return 0;
    PlaybackStateCompat pbs = controller.getPlaybackState();
    return pbs != null ? (int)pbs.getActiveQueueItemId() : 0;
  }

  public interface StreamerListener
  {
    void onConnected();

    void onStateChanged(int oldState, int newState, int queueId);
  }
}
