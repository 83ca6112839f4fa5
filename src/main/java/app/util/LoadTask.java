package app.util;

import java.util.List;

/**
 * Runs {@link DownloadManager#fetchInBackground} with the stored arguments
 */

public final class LoadTask implements Runnable {
    /**
     * Holds the fetchInBackground arguments so the call can run later on another thread; fields
     * are fixed when built.
     */
    public final DownloadManager owner;
    public final DownloadManager.Host callback;
    public final String key, label;
    public final Track handler;
    public final int flags;
    public final DownloadManager.ProgressListener mode;
    public final DownloadManager.FetchResult sink;
    public final List items;

    public LoadTask(DownloadManager owner,
             DownloadManager.Host callback,
             String key,
             String label,
             Track handler,
             int flags,
             DownloadManager.ProgressListener mode,
             DownloadManager.FetchResult sink,
             List items) {

        this.owner = owner;
        this.callback = callback;
        this.key = key;
        this.label = label;
        this.handler = handler;
        this.flags = flags;
        this.mode = mode;
        this.sink = sink;
        this.items = items;
    }

    @Override
    public final void run() {
        // Runs on whatever thread runs this task; the arguments are passed on unchanged.
        owner.fetchInBackground(callback, key, label, handler, flags, mode, sink, items);
    }
}
