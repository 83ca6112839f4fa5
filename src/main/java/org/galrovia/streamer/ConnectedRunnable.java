/*
 * Completes a StreamerClient connection on the main thread. If release or disconnect was called
 * during connecting, it disconnects the browser and runs onDisconnectedAction instead. Otherwise
 * it builds a controller from the session token, attaches it to the activity, registers
 * PlaybackCallback, sends "showing", tells listeners and runs onConnectedAction; a RemoteException
 * shows a crash dialog.
 */
package org.galrovia.streamer;

import android.os.RemoteException;
import android.support.v4.media.session.MediaControllerCompat;

import app.util.AppLog;

import org.galrovia.bible.R;
import org.galrovia.ui.AppDialogs;

class ConnectedRunnable implements Runnable
{
  final BrowserConnectionCallback callback;

  ConnectedRunnable(BrowserConnectionCallback callback)
  {
    this.callback = callback;
  }

  @Override public void run()
  {
    StreamerClient client = callback.client;
    // Cleared first, so that later release and disconnect calls take their connected paths.
    client.connecting = false;
    if (client.disconnectPending) {
      try {
        client.browser.disconnect();
      }
      catch (Exception e) {
        //ignore exception and attempt to continue
      }
      if (client.onDisconnectedAction != null)
        client.onDisconnectedAction.run();
      client.disconnectPending = false;
    }
    else {
      try {
        client.controller = new MediaControllerCompat(callback.activity, client.browser.getSessionToken());
        MediaControllerCompat.setMediaController(callback.activity, client.controller);
        client.controllerCallback = new PlaybackCallback(this);
        client.controller.registerCallback(client.controllerCallback);
        // Set before listeners are told, so PlaybackCallback starts forwarding state changes from
        // here on.
        client.connected = true;

        client.sendClientAction("showing");

        for (StreamerClient.StreamerListener listener : client.listeners) {
          listener.onConnected();
        }

        AppLog.logEvent("%s:onConnected to streamer initialState=%d ",
           client.className, client.getState());

        if (client.onConnectedAction != null)
          client.onConnectedAction.run();
      }
      catch (RemoteException e) {
        AppDialogs.showCrashDialog(8, R.string.internalErr, e);
      }
    }
  }
}
