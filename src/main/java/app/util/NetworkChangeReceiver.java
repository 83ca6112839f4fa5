/*
 * On each network broadcast, refreshes the online flag through DownloadManager.updateOnlineStatus
 * and maps App.connectionType to a label for a debug trace. Because AppLog.traceDebug has an empty
 * body, the status refresh is the only lasting effect.
 */
package app.util;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.core.App;

/**
 * Logs the online status and the connection type on network changes
 */

public class NetworkChangeReceiver extends BroadcastReceiver {

    @SuppressLint("UnsafeProtectedBroadcastReceiver")
    @Override
    public void onReceive(Context context, Intent intent) {
        boolean online = DownloadManager.updateOnlineStatus();
        String connection;
        switch (App.connectionType) {
            case 1: connection = "CELL_CONNECTION"; break;
            case 2: connection = "WIFI_CONNECTION"; break;
            case 0: connection = "NO_CONNECTION"; break;
            // Any connection type other than 0, 1 or 2 is reported as null.
            default: connection = null;
        }
        AppLog.traceDebug("NetworkChangeReceiver: online=%s %s", online, connection);
    }
}
