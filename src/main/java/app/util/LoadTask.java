/*
 * Captures every argument of a DownloadManager.fetchInBackground call in final fields, so the
 * fetch can be handed to anything that accepts a Runnable and run later with exactly those values.
 * The constructor only stores references, and run makes the single call on the owner with the
 * fields in the same order.
 */
package app.util;

import java.util.List;

/**
 * Runs {@link DownloadManager#fetchInBackground} with the stored arguments
 */

public final class LoadTask implements Runnable {
    public final DownloadManager owner;
    public final DownloadManager.Host host;
    public final String dest, relUrl;
    public final Track track;
    public final int flags;
    public final DownloadManager.ProgressListener listener;
    public final DownloadManager.FetchResult result;
    public final List threads;

    public LoadTask(DownloadManager owner,
             DownloadManager.Host host,
             String dest,
             String relUrl,
             Track track,
             int flags,
             DownloadManager.ProgressListener listener,
             DownloadManager.FetchResult result,
             List threads) {

        this.owner = owner;
        this.host = host;
        this.dest = dest;
        this.relUrl = relUrl;
        this.track = track;
        this.flags = flags;
        this.listener = listener;
        this.result = result;
        this.threads = threads;
    }

    /**
     * Each run repeats the full fetch with the same stored arguments; nothing is cleared
     * afterwards.
     */
    @Override
    public final void run() {
        owner.fetchInBackground(host, dest, relUrl, track, flags, listener, result, threads);
    }
}
