/*
 * Forwards controller playback-state changes to the client's listeners, with the previous state
 * and the active queue item id cast to int. This happens only while the client is connected.
 * lastState is updated on every call, so the next forwarded change reports the right old state.
 */
package org.galrovia.streamer;

import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import app.util.AppLog;

class PlaybackCallback extends MediaControllerCompat.Callback
{
  final ConnectedRunnable runnable;

  PlaybackCallback(ConnectedRunnable runnable)
  {
    this.runnable = runnable;
  }

  @Override public void onPlaybackStateChanged(final PlaybackStateCompat state)
  {
    AppLog.logEvent("%s:onPlaybackStateChanged state=%d listeners=%d connected=%b",
      runnable.callback.client.className, state.getState(),
      runnable.callback.client.listeners.size(), runnable.callback.client.connected);

    super.onPlaybackStateChanged(state);

    int newState = state.getState();

    if (runnable.callback.client.connected) {
      for (StreamerClient.StreamerListener listener : runnable.callback.client.listeners)
        listener.onStateChanged(
          runnable.callback.client.lastState, newState, (int)state.getActiveQueueItemId());
    }

    runnable.callback.client.lastState = newState;
  }
}
