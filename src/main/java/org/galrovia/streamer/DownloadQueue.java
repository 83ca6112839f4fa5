/*
 * Static front end for downloading chapter audio through DownloadWorker. downloadById() and
 * downloadAll() collect TreeNodes, confirmDownload() sums the sizes of files not yet downloaded
 * and may ask the user, and checkFileCap() may ask about the size cap. enqueueAll() then queues
 * each file through enqueueDownload() and insertAt(). Dialog choices repost the next step to
 * App.mainHandler. Queued tasks live in DownloadWorker.requests and are guarded by LOCK, which
 * insertAt() notifies; snapshots and hasPending() read under DownloadWorker.lock instead.
 */
package org.galrovia.streamer;

import android.content.DialogInterface;

import androidx.annotation.Nullable;

import app.core.App;
import app.core.BaseActivity;
import app.core.Playlist;
import app.bible.tree.MenuDb;
import app.bible.tree.TreeNode;
import app.util.AppLog;
import app.util.DownloadManager;
import app.util.Vrl;
import app.util.Track;
import app.util.UiUtils;

import java.io.IOException;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.galrovia.bible.R;
import org.galrovia.ui.AppDialogs;

public class DownloadQueue {

    /**
     * Registered in DownloadWorker.listeners; cancelAutoDownloads() notifies them through
     * DownloadWorker.notifyListeners().
     */
    public interface QueueListener {
        void onSnapshot(QueueSnapshot _snapshot);
    }
    /**
     * Guards DownloadWorker.requests, active and paused here; insertAt() calls notifyAll() on it
     * after every insertion.
     */
    public final static Object LOCK = new Object(); // broadcast
    
    /**
     * The defaults only log; a DownloadTask gets a new instance of this class when it is given
     * null callbacks, and StreamService.DownloadCallback is used by enqueueAll().
     */
    public static class DownloadCallbacks {
        public void onStart(DownloadTask _task) {
            AppLog.logVerbose("url='%s' user=%s", _task.url, _task.user);
        }

        public void onComplete(DownloadTask _task, boolean _skipped) {
            AppLog.logDebug("url='%s' user=%s %s", _task.url, _task.user,
                    _skipped? "skipped" : "");
        }

        public void onError(DownloadTask _task, IOException _err) {
            AppLog.logError("url='%s' path='%s' user=%s %s",
                    _task.url, _task.path, _task.user, _err);
        }

        public void onQueued(DownloadTask _task) {
            AppLog.logDebug("url='%s' user=%s", _task.url, _task.user);
        }

        public void onCancel(DownloadTask _task) {
            AppLog.logDebug("url='%s' user=%s", _task.url, _task.user);
        }
    }

    // Snapshot for the UI, immutable
    public static final class QueueSnapshot {
        public final Vrl current;     // null if idle
        public final int total;             // queued + completed + active?1:0
        public final int completedCount;    // completed
        public final boolean paused;

        /**
         * All fields are read under one lock so they agree: 3 completed, one current and 2 queued
         * give a total of 6. paused reflects deferredFlush, not DownloadWorker.paused.
         */
        public QueueSnapshot() {
            synchronized (DownloadWorker.lock) {
                current = DownloadWorker.current;
                paused = DownloadWorker.deferredFlush;
                completedCount = DownloadWorker.completed.size();
                total = completedCount +
                        (current == null ? 0 : 1) + DownloadWorker.queued.size();
            }
        }
    }
    
    /**
     * A dialog appears only when an activity is on top, a cap is set and the total exceeds it.
     * Positive enqueues under the cap, neutral raises the cap to fit and enqueues everything, and
     * any other button enqueues nothing. Without the dialog, cap is passed on, and 0 means no
     * limit in enqueueAll().
     */
    private static void checkFileCap(final List<TreeNode> nodes,
                                     final long maxBytes, final Runnable callback) {
        final long cap = FileSizeCap.getInstance().getCapBytes();
        final BaseActivity A = App.getTopActivity();
        if(A != null && cap > 0 && maxBytes > cap) {
            DialogInterface.OnClickListener listener = (d, where) -> {
                switch (where) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // apply cap by truncating needed files
                        App.mainHandler.post(() -> enqueueAll(nodes, cap, callback));
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
                        // raise limit to max needed & continue
                        int limit = (int)(maxBytes/1048576) + 1;
                        App.prefs.edit().putInt("fileCap", limit).apply();
                        FileSizeCap.getInstance().setCapMegabytes(limit);
                        App.mainHandler.post(() -> enqueueAll(nodes, maxBytes, callback));
                        break;
                }
            };
            UiUtils.showTripleDialogRes(A, 0, R.string.trimDownloadMsg,
                    R.string.trimDownload, R.string.raiseFileLimit,
                    R.string.cancel, listener);
        } else {
            enqueueAll(nodes, cap, callback);
        }
    }

    /**
     * Set by the neutral button of the confirm dialog; from then on confirmDownload() skips the
     * dialog for the rest of the process.
     */
    private static boolean alwaysYes;
    /**
     * getOrder() of each node not yet downloaded is summed as its size in bytes. Nothing happens
     * when every node is downloaded. When offline, the notice gets a retry that calls this method
     * again with the same arguments.
     */
    private static void confirmDownload(final boolean silent,
                   List<TreeNode> nodes, final Runnable callback) {
        final List<TreeNode> unindexed = new LinkedList<>();
        long maxBytes = 0;
        for(TreeNode node : nodes) {
            if(! node.isDownloaded()) {
                unindexed.add(node);
                maxBytes += node.getOrder();
            }
        }

        long bytes = maxBytes;
        int nClipped = unindexed.size();
        if(nClipped == 0) { // ignore it
            return;
        }

        if(! DownloadManager.updateOnlineStatus()) {
            AppDialogs.showOfflineNotice(false, () ->
                    confirmDownload(silent, nodes, callback));
            return;
        }

        DialogInterface.OnClickListener listener =
        (d, where) -> {
            switch (where) {
                case DialogInterface.BUTTON_NEUTRAL:
                    alwaysYes = true;
                // fall through
                case DialogInterface.BUTTON_POSITIVE:
                    App.mainHandler.post(() ->
                        checkFileCap(unindexed, bytes, callback));
                    break;
            }
        };

        BaseActivity A = App.getTopActivity();
        // Only batches of more than one file above 3 MB are confirmed: two files of 3.5 MB in
        // total round up to 4 and show the dialog, while a single file never does. When
        // App.connectionType is 1, the noWifi text is put in front of the message.
        if(!silent && !alwaysYes && A != null && nClipped > 1) {
            int mb = (int)Math.ceil(bytes / 1024.0 / 1024.0);
            if(mb > 3) { // confirm
                String msg = App.getFormatted(R.string.confirmDownload, mb);
                if(App.connectionType == 1) {
                    msg = App.getString(R.string.noWifi) + "  " + msg;
                }
                UiUtils.showTripleDialog(A, 0, msg, 0,
                        R.string.alwaysYes,0, listener);
                return;
            }
        }
        // Without a dialog this acts as if the positive button were pressed.
        listener.onClick(null, DialogInterface.BUTTON_POSITIVE);
    }

    public static void addListener(QueueListener _listener) {
        synchronized (DownloadWorker.listeners) {
            DownloadWorker.listeners.add(_listener);
        }
    }

    public static void removeListener(QueueListener _listener) {
        synchronized (DownloadWorker.listeners) {
            DownloadWorker.listeners.remove(_listener);
        }
    }

    public static boolean hasPending() {
        synchronized (DownloadWorker.lock) {
            return DownloadWorker.current != null || DownloadWorker.queued.size() > 0;
        }
    }

    /**
     * Sizes are added in list order and the loop stops at the first node that passes the limit,
     * skipping every later node even when it is smaller. With a limit of 10 MB and sizes 4, 5 and
     * 3 MB, the third node is skipped. A limit of 0 queues everything.
     */
    private static void enqueueAll(List<TreeNode> nodes, long limit, Runnable callback) {
        boolean result = true;
        StreamService.DownloadCallback cb = new StreamService.DownloadCallback();
        long size = 0;
        for(TreeNode node : nodes) {
            if(limit != 0) {
                size += node.getOrder();
                if(size > limit) {
                    AppLog.logWarning("File limit reached. %s and rest skipped.", node.getName());
                    break;
                }
            }
            Vrl item = new Vrl(node.getTrsCode() + "_" + node.getName());
            String src = item.getFileName();
            String name = MenuDb.describe(node);
            Track t = Track.audio(node.getTrsId(), item);
            int flags = 8 | 4; // 4: the file size cap makes room for it
            result &= enqueueDownload(2, src, name, t, false, item, cb, flags);
        }
        // enqueueDownload() returns false only while shutting down, so the callback runs even when
        // the cap cut the list short.
        if(result && callback != null) {
            callback.run();
        }
    }

    /**
     * Only a node with children counts; anything else reports error 15.
     */
    public static void downloadById(String id, Runnable callback) {
        TreeNode node = MenuDb.findById(id);
        if(node != null && node.getChildCount() > 0) {
            confirmDownload(false, node.getChildren(), callback);
        } else {
            AppDialogs.reportError(15, R.string.trsErr);
        }
    }

    /**
     * Each playlist record becomes its node's children, or the node itself when it has none;
     * records without a node are dropped, and no callback is run.
     */
    public static void downloadAll(boolean silent, Playlist plist) {
        List<TreeNode> nodes = new LinkedList<>();
        for(Playlist.Rec rec : plist) {
            TreeNode node = MenuDb.findFor(rec.getFile());
            if(node != null) {
                if (node.getChildCount() > 0) {
                    nodes.addAll(node.getChildren());
                } else {
                    nodes.add(node);
                }
            }
        }

        confirmDownload(silent, nodes, null);
    }

    /**
     * Removes queued tasks that share any bit with _flags; the active task and the callbacks are
     * left alone.
     */
    public static void cancelByFlags(int _flags) {
        synchronized (LOCK) {
            Iterator<DownloadTask> iter = DownloadWorker.requests.iterator();
            while (iter.hasNext()) {
                if ((iter.next().flags & _flags) != 0) {
                    iter.remove();
                }
            }
        }
    }

    /**
     * Queued tasks with flag 8 are removed and their Vrl is cancelled in DownloadWorker. An active
     * match is aborted, and its later apply with cancel false does nothing. Then deferredFlush is
     * cleared and listeners get a fresh state.
     */
    public static void cancelAutoDownloads() {
        applyFilter(new QueueFilter() {
            @Override
            public boolean matches(DownloadTask task) {
                return (task.flags & 8) != 0;
            }
            @Override
            public void apply(DownloadTask task, boolean cancel) {
                if(cancel) {
                    Vrl vrl = task.type.vrl;
                    if(vrl != null) {
                        DownloadWorker.cancel(vrl);
                    }
                }
            }
        });
        DownloadWorker.deferredFlush = false;
        DownloadWorker.notifyListeners();
    }

    private interface QueueFilter {
        boolean matches(DownloadTask task);
        void apply(DownloadTask task, boolean cancel);
    }

    /**
     * Everything runs while holding LOCK, including the wait. The active task is aborted before
     * the queue is filtered; after that, the method polls in 100 ms steps until
     * DownloadWorker.active is null, and an interrupt ends the wait. filter.apply() gets true for
     * removed queued tasks and false for the active one.
     */
    private static void applyFilter(QueueFilter filter) {
        synchronized (DownloadQueue.LOCK) {
            DownloadTask active = DownloadWorker.active;
            boolean matched = active != null && filter.matches(active);
            if (matched) DownloadManager.abort(2);

            Iterator<DownloadTask> it = DownloadWorker.requests.iterator();
            while (it.hasNext()) {
                DownloadTask t = it.next();
                if (filter.matches(t)) {
                    filter.apply(t, true);
                    it.remove();
                }
            }
            if (matched) {
                while (DownloadWorker.active != null) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ignored) {
                        break;
                    }
                }
                filter.apply(active, false);
            }
        }
    }

    /**
     * Matches the translation index recorded when each task was created; apply is empty, so
     * matching tasks are only removed or aborted.
     */
    public static void cancelByTranslation(int _trs) {
        applyFilter(new QueueFilter() {
            @Override
            public boolean matches(DownloadTask t) {
                return t.trs == _trs;
            }
            @Override
            public void apply(DownloadTask t, boolean cancel) {}
        });
    }

    /**
     * paused is set under LOCK, but the wait polls without holding it. The method returns after at
     * most about 5 s, whether or not the active task has finished.
     */
    public static void pauseAndWait(boolean abortActive) {
        boolean activePresent;
        synchronized (LOCK) {
            DownloadWorker.paused = true;
            activePresent = DownloadWorker.active != null;
            if(activePresent && abortActive) {
                DownloadManager.abort(1);
            }
        }
        if(activePresent) {
            // Bounded wait for the in-flight transfer to stop; 5 s cap.
            long deadline = System.currentTimeMillis() + 5000;
            while (System.currentTimeMillis() < deadline && DownloadWorker.active != null) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }

    /**
     * onQueued fires before the task is placed. Values other than -1, 0, 1 and 2 place nothing in
     * requests, but the Vrl tracking below still runs.
     */
    public static void insertAt(int _at, DownloadTask _task) {
        // allows same Vrl more than once
        _task.callbacks.onQueued(_task); // before it happens

        synchronized (LOCK) {
            switch (_at) {
                case -1:
                    // new task goes first, the aborted active task is requeued after it
                    if (DownloadWorker.active != null) {
                        if ((DownloadWorker.active.flags & 0x10) == 0) {
                            DownloadWorker.requests.addFirst(DownloadWorker.active);
                        }
                        DownloadManager.abort(1);
                    }
                    DownloadWorker.requests.addFirst(_task);
                    break;
                case 0:
                    // go to front
                    DownloadWorker.requests.addFirst(_task);
                    break;
                case 1:
                    // go second, after the first queued task
                    Deque<DownloadTask> reqs = DownloadWorker.requests;
                    // With the queue empty the task simply goes first.
                    DownloadTask first = reqs.pollFirst();
                    reqs.addFirst(_task);
                    if (first != null) reqs.addFirst(first);
                    break;
                case 2:
                    // go to end
                    DownloadWorker.requests.addLast(_task);
            }
            Vrl vrl = _task.type.vrl;
            // Flag 8 marks automatic downloads, which are also tracked by Vrl so that
            // cancelAutoDownloads() can find them.
            if((_task.flags & 8) != 0 && vrl != null) {
                DownloadWorker.enqueue(vrl, _task.url);
            }
            LOCK.notifyAll();
        }
    }

    /**
     * Returns false and queues nothing while the app is shutting down; pos takes the insertAt()
     * values.
     */
    public static boolean enqueueDownload(int pos, String path,
          String url, Track type, boolean bg, Object user,
           @Nullable DownloadCallbacks callbacks, int flags) {
        if(App.shuttingDown) return false;
        AppLog.logDebug("pos=%d path='%s' urlName='%s' type='%s' flags=%d",
                pos, path, url, type, flags);
        // url comes before path in DownloadTask's constructor.
        insertAt(pos, new DownloadTask(bg,url,path, type, user, callbacks, flags));
        return true;
    }

    /**
     * Clears the flag that pauseAndWait() set, under the same LOCK.
     */
    public static void resumeQueue() {
        synchronized (LOCK) {
            DownloadWorker.paused = false;
        }
    }
}
