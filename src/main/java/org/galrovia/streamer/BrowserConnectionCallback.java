/*
 * Media browser connection callback that links a StreamerClient to the activity whose controller
 * it sets up. On connect it logs whether it is on the main thread, then posts ConnectedRunnable
 * there to finish the setup.
 */
package org.galrovia.streamer;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;

import app.util.AppLog;
import app.util.UiUtils;

class BrowserConnectionCallback extends MediaBrowserCompat.ConnectionCallback
{
  final StreamerClient client;
  final Activity activity;

  BrowserConnectionCallback(StreamerClient client, Activity activity)
  {
    this.client = client;
    this.activity = activity;
  }

  @Override public void onConnected()
  {
    AppLog.logEvent("streamClient.connect %d uiThread=%b",
      client.clientId, Looper.myLooper() == Looper.getMainLooper());
    UiUtils.runOnMainThread(new ConnectedRunnable(this));
  }
}
