/*
 * One queued download: the source url, target path, track, caller object, callbacks and flags,
 * built by enqueueDownload() and held in DownloadWorker.requests. It also records the translation
 * current when it was created and the creation time.
 */
package org.galrovia.streamer;

import androidx.annotation.NonNull;

import app.core.App;
import app.util.Track;

public final class DownloadTask {
    final @NonNull DownloadQueue.DownloadCallbacks callbacks;
    public final long timestamp;
    public final int trs;
    public final int flags; // for cancel
    public final String url;
    public final String path;
    public final Object user;
    final boolean bg;
    final Track type;

    DownloadTask(boolean _bg, String _url, String _path, Track _type, Object _user,
                 DownloadQueue.DownloadCallbacks _callbacks, int _flags) {
        bg = _bg;
        url = _url;
        path = _path;
        type = _type;
        user = _user;
        // Never null after construction, so callers can call onQueued() and the other callbacks
        // without checking.
        callbacks = _callbacks == null ?
                new DownloadQueue.DownloadCallbacks() : _callbacks;
        flags = _flags;
        // Records the translation current at creation, for cancelByTranslation().
        trs = App.trsIndex;
        timestamp = System.currentTimeMillis();
    }
}
