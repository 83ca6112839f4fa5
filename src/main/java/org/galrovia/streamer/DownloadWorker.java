/*
 * Runs a loop that takes DownloadTask requests from a shared deque, downloads each through
 * DownloadManager and reports back through the task's callbacks. Static state tracks which keys
 * are queued, which one is current and which have completed, and BulkDownloadDb stores the pending
 * keys. Registered listeners get a fresh snapshot after each change. Tasks with flag 8 become the
 * current item and are held back while offline. At shutdown the loop ends, clears all static state
 * and releases the databases and singletons it used.
 */
package org.galrovia.streamer;

import app.core.App;
import app.database.BulkDownloadDb;
import app.database.PlaylistStore;
import app.database.StatsDb;
import app.database.UrlModTimeDb;
import app.util.DownloadManager;
import app.util.AppLog;
import app.util.Vrl;

import java.io.IOException;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import org.galrovia.bible.R;
import org.galrovia.topsnackbar.TopSnackbar;
import org.galrovia.ui.AppDialogs;

// single worker thread that takes download requests from the queue one at a time
class DownloadWorker implements Runnable {

    /**
     * queued, completed and current are all read and changed under lock, and completed keeps
     * finished keys only until the next enqueue onto an empty queue.
     */
    static final Set<Vrl> queued = new HashSet<>();
    static final Set<Vrl> completed = new HashSet<>();
    static Vrl current = null;
    static final Object lock = new Object();
    /**
     * While paused is set, run takes no requests and checks again every 333 ms.
     */
    static boolean paused;

    static final Set<DownloadQueue.QueueListener> listeners = new HashSet<>();

    /**
     * requests is guarded by DownloadQueue.LOCK, not lock, and run waits on that monitor, so it
     * only wakes when that monitor is notified.
     */
    static final Deque<DownloadTask> requests = new LinkedList<>();
    static volatile DownloadTask active = null;

    /**
     * Each listener receives the same snapshot object, built before the listeners monitor is
     * taken.
     */
    static void notifyListeners() {
        DownloadQueue.QueueSnapshot snapshot = new DownloadQueue.QueueSnapshot();
        synchronized (listeners) {
            for (DownloadQueue.QueueListener listener : DownloadWorker.listeners)
                listener.onSnapshot(snapshot);
        }
    }

    /**
     * The posted runnable is matched by identity: beginCurrent nulls this field, so a timer
     * already posted finds null when it fires, does nothing, and leaves deferredFlush true.
     */
    private static volatile Runnable idleTask;
    static volatile boolean deferredFlush;

    // marks the current item as completed; once nothing is queued, clears the flush flag after 3 seconds
    private static void finishCurrent() {
        synchronized (lock) {
            BulkDownloadDb.getInstance().removeDownload(current);
            completed.add(current);
            current = null;
            // A timer is posted only when the queue has just emptied and none is pending. For
            // example, if the last item finishes and nothing begins within 3000 ms, deferredFlush
            // becomes false.
            if (0 == queued.size() && idleTask == null) {
                Runnable task = () -> {
                    synchronized (lock) {
                        if (idleTask != null) {
                            idleTask = null;
                            deferredFlush = false;
                            notifyListeners();
                        }
                    }
                };
                // The assignment inside the call stores the runnable before it is posted, so the
                // lambda's own check sees it.
                App.mainHandler.postDelayed(idleTask = task, 3000);
            }
        }
        notifyListeners();
    }

    // called when a queued item is about to start downloading
    private static void beginCurrent(Vrl key) {
        synchronized (lock) {
            current = key;
            queued.remove(key);
            idleTask = null;
            deferredFlush = true;
        }
        notifyListeners();
    }

    static void enqueue(Vrl key, String url) {
        synchronized (lock) {
            // make room for a new queue by clearing the completed set
            if (queued.size() == 0)
                completed.clear();
            // The database row and the queued entry are added under the same lock, so they change
            // together.
            BulkDownloadDb.getInstance().insertDownload(key, url);
            queued.add(key);
        }
        notifyListeners();
    }

    static void cancel(Vrl key) {
        synchronized (lock) {
            BulkDownloadDb.getInstance().removeDownload(key);
            queued.remove(key);
        }
        notifyListeners();
    }

    @Override
    public void run() {
        DownloadManager manager = DownloadManager.getInstance();
        manager.setSpaceListener(FileSizeCap.getInstance().enforcer);
        while (!App.shuttingDown) {
            try {
                if (paused) {
                    Thread.sleep(333);
                    continue;
                }
                DownloadTask task = null;
                // When online, the head is always taken. When offline, a head task without flag 8
                // is still taken, but a flag-8 head stays put. The thread then sleeps 3333 ms and
                // retries, so that task blocks everything behind it until the device is online.
                while (null == task) {
                    synchronized (DownloadQueue.LOCK) {
                        while (requests.isEmpty())
                            DownloadQueue.LOCK.wait();
                        if (App.online || DownloadManager.updateOnlineStatus()) {
                            task = requests.remove();
                            Vrl main = task.type.vrl;
                            if ((task.flags & 8) != 0 && null != main)
                                beginCurrent(main);
                            active = task;
                        }
                        else if (0 == (requests.peek().flags & 8)) {
                            task = requests.remove();
                            active = task;
                        }
                    }
                    if (null == task)
                        Thread.sleep(3333);
                }
                task.callbacks.onStart(task);
                // No download happens when the url is null or a foreground task's file already
                // exists; onComplete then gets offline set to true.
                boolean offline = (null == task.url || (!task.bg && task.type.fileExists(task.path)));
                if (!offline) {
                    try {
                        manager.downloadFromHosts(task.path, task.url, task.type, task.flags);
                        AppLog.logDebug("Download of %s Succeeded.", task.url);
                    }
                    catch (SecurityException ex) {
                        // Both disk errors return from run, so the thread ends without the
                        // shutdown teardown below.
                        AppDialogs.showCrashDialog(6, R.string.diskErr, ex);
                        if (null != current)
                            finishCurrent();
                        active = null;
                        return;
                    }
                    catch (IllegalStateException fex) {
                        AppDialogs.showCrashDialog(7, R.string.diskFullErr, fex);
                        if (null != current)
                            finishCurrent();
                        active = null;
                        return;
                    }
                    catch (IOException ex) {
                        // An IOException from an aborted download counts as a cancel; any other
                        // is reported as a failure.
                        if (DownloadManager.isAborted()) {
                            AppLog.logVerbose("Download of %s Aborted.", task.url);
                            task.callbacks.onCancel(task);
                            if ((task.flags & 8) != 0) {
                                if (DownloadManager.getAbortCode() != 2) {
                                    DownloadQueue.insertAt(2, task);
                                }
                            }
                        }
                        else {
                            AppLog.logError("Download of %s Failed.", task.url);
                            task.callbacks.onError(task, ex);
                        }
                        // The finally block still runs before continue, so current and active are
                        // cleared, but onComplete is skipped.
                        continue;
                    }
                    finally {
                        // This block also runs after a successful download, so the current item is
                        // finished before onComplete is called.
                        if (null != current)
                            finishCurrent();
                        active = null;
                    }
                }
                else {
                    if (null != current)
                        finishCurrent();
                    active = null;
                }
                task.callbacks.onComplete(task, offline);
            }
            catch (InterruptedException ignored) {}
        }
        // if we reach this point, we have been flagged to terminate the application

        active = null;
        // On shutdown the static state is emptied and each shared database and singleton is
        // released.
        requests.clear();
        queued.clear();
        completed.clear();
        listeners.clear();
        FileSizeCap.reset();
        StatsDb.releaseInstance();
        UrlModTimeDb.releaseInstance();
        BulkDownloadDb.closeInstance();
        PlaylistStore.closeInstance();
        DownloadManager.reset();
        TopSnackbar.reset();
        // clean up StreamService's playlist session
        StreamService.PlaylistStore playlistSession = StreamService.getPlaylistStore();
        // getPlaylistStore can return null, so the reset is skipped in that case.
        if (null != playlistSession) {
            playlistSession.resetStore();
        }
    }

}
