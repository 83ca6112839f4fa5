/*
 * Plays one verse-referenced audio file (Vrl) at a time on top of app.util.AudioPlayer, and starts
 * it only when the player side and the UI side of a PendingLoad have both reported ready.
 * loadVrl() marks any earlier load as cancelled, waits on lock while a previous prepare is still
 * running, and then prepares the file with a PlaybackTask bound to the new load. Once the file is
 * prepared, handlePrepared() either seeks first or calls startPlayback() directly; a seek reaches
 * startPlayback() through onSeekComplete(), which signals the load's player side. When the second
 * side reports, completeLoad() calls onLoaded() and starts the player, or hands the start to a
 * Deferrer. Verse timing comes from a per-file JSON array of player positions read by getIndexes()
 * and getStartIndex().
 */
package org.galrovia.streamer;

import android.content.Context;
import android.media.MediaPlayer;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.core.App;
import app.database.StatsDb;
import app.bible.tree.MenuDb;
import app.util.AppLog;
import app.util.FileUtils;
import app.util.Vrl;

import org.json.JSONArray;
import org.json.JSONException;
import org.galrovia.bible.R;

/**
 * Plays one Vrl at a time and holds the start back until both the player and the UI side of
 * the PendingLoad report ready.
 */
public class AudioPlayer extends app.util.AudioPlayer {

    /**
     * Called from PlaybackTask.onCompleted() with the Vrl that was playing; set through
     * setVerseListener() and cleared by release().
     */
    interface VerseListener {
        void onVerseStart(Vrl vrl);
    }

    /**
     * Consulted by completeLoad(): when shouldDefer() is true for the loaded Vrl, the start is
     * passed to defer() as a Runnable that starts the player; otherwise the player starts at once.
     */
    public  interface Deferrer {
         boolean shouldDefer(Vrl vrl);
         void defer(Runnable handler);
    }

    /**
     * Guards pendingLoad and pendingStart, and is the monitor loadVrl() waits on and
     * handlePrepared() and onError() notify.
     */
    private final Object lock = new Object();
    private VerseListener verseListener;
    /**
     * The newest load passed to loadVrl() that has not completed yet; when loadVrl() replaces it,
     * the old one is marked cancelled.
     */
    private PendingLoad pendingLoad;
    /**
     * Set in loadVrl() while the previous prepare is still running, so handlePrepared() wakes the
     * waiting loader instead of starting playback; cleared by whichever wakes it.
     */
    private boolean pendingStart; // if player is busy this is true

    /**
     * A position asked for by seekTo() before the file was prepared; zero means none, and
     * handlePrepared() applies only values above zero.
     */
    private int pendingSeek;
    interface PreparedListener {
        void onPrepared(MediaPlayer M);
    }
    /**
     * Reset to defaultPreparedListener by every loadVrl(); onPrepared() forwards to it after the
     * superclass has run.
     */
    private PreparedListener preparedListener;
    private PreparedListener defaultPreparedListener;
    /**
     * Built by PlaybackTask.updateReference() on pause or completion; set to null when a load
     * completes and on release().
     */
    @Nullable private String reference;

    private Deferrer deferrer;

    /**
     * Plays files from App.playDir and binds the default prepared listener to handlePrepared().
     */
    AudioPlayer() {
        setBasePath(App.playDir);

        defaultPreparedListener = this::handlePrepared;
    }

    /**
     * The result is the joined directory App.curTRS/json/Vrl.basePath(name), followed directly by
     * name and ".json".
     */
    public static String jsonPath(String name) {
         return FileUtils.joinPaths(App.curTRS, "json",
                Vrl.basePath(name)) + name + ".json";
    }

    /**
     * Progress callback handed to prepare(); it ties the playing Vrl to its PendingLoad, and
     * getProgressCallback() is cast back to it everywhere in this class.
     */
    private class PlaybackTask extends ProgressCallback {
        final Vrl vrl;
        final PendingLoad load;
        final String name;
        boolean reported;
        private PlaybackTask(Vrl _vrl, PendingLoad _load) {
            vrl = _vrl;
            name = _vrl.toString();
            load = _load;
            reported = false;
        }
        /**
         * Counts the index entries at or before the current position, and that count becomes the
         * verse number: with indexes [0, 5000, 9000] and position 6000 the count is 2, giving
         * verse 2. A negative position or a missing index file keeps the loaded Vrl.
         */
        @Nullable private Vrl getPositionVrl() {
            Vrl retval = vrl;
            int pos = getPosition();
            if(pos >= 0) {
                int[] indexes = getIndexes(vrl, false);
                if(indexes != null) {
                    int vNum = 0;
                    while (vNum < indexes.length && pos >= indexes[vNum]) {
                        ++vNum;
                    }
                    retval = new Vrl(vrl.getChapterId()).setVerse(vNum);
                }
            }
            AppLog.logDebug(retval);
            return retval;
        }
        /**
         * Refreshes the reference, records progress once and then notifies the verse listener with
         * the Vrl that finished.
         */
        @Override
        protected void onCompleted() {
            AppLog.traceDebug();
            updateReference();
            reportPlayed();

            if(verseListener != null) {
                verseListener.onVerseStart(vrl);
            }
        }

        @Override
        public void onStarted() {
            reportPlayed();
        }

        @Override
        public void onPaused() {
            AppLog.traceDebug();
            updateReference();
            reportPlayed();
        }

        /**
         * Records at most once per task and only when duration exceeds 1000; reported becomes true
         * even when nothing was recorded, so a short clip is never recorded later.
         */
        private void reportPlayed() {
            if(!reported && duration > 1000) {
                StatsDb.getInstance().addProgress(vrl, elapsed, duration);
            }
            reported = true;
        }
        /**
         * Uses the same counting as getPositionVrl() but on the position field. Book 1, chapter 3
         * at verse 12 gives "B01C003V012"; without an index file the reference becomes null.
         */
        private void updateReference() {
            int[] indexes = getIndexes(vrl, false);
            if(indexes != null) {
                int vNum = 0;
                while(vNum < indexes.length && position >= indexes[vNum]) {
                    ++vNum;
                }
                reference = String.format(App.locale, "B%02dC%03dV%03d",
                        vrl.getBook(), vrl.getChapter(), vNum);
            } else {
                reference = null;
            }
            AppLog.logDebug(reference);
        }
    }

    /**
     * A rendezvous of two flags: startPlayback() sets the player side and the UI calls
     * onUiReady(). Whichever call arrives second runs completeLoad() while holding this load's
     * monitor. A cancel from either side, or from loadVrl() replacing the load, suppresses
     * onLoaded() and the start.
     */
    abstract static class PendingLoad {
        protected final Vrl vrl;
        private boolean uiReady;
        private boolean playerReady;
        private boolean cancelled;
        private AudioPlayer owner;
        public PendingLoad(Vrl _vrl, boolean _waitForUi) {
            AppLog.logDebug("hash=%d vrl=%s en=%b", hashCode(), _vrl, _waitForUi);
            vrl = _vrl;
            // When _waitForUi is false the UI side counts as ready, so the player signal alone
            // completes the load.
            uiReady = ! _waitForUi;
        }
        abstract void onLoaded();
        /**
         * The Runnable given to the Deferrer; it starts the owning player and only then detaches
         * it.
         */
        private void releaseOwner() {
            owner.start();
            owner = null;
        }

        /**
         * A cancel flag, once set, stays set, so a later call without cancel cannot revive the
         * load.
         */
        private void onPlayerReady(boolean _cancel) {
            AppLog.logDebug("hash=%d vrl=%s uiReady=%b cancel=%b",
                    hashCode(), vrl, uiReady, _cancel);
            synchronized (this) {
                playerReady = true;
                if(_cancel) {
                    cancelled = true;
                }
                if (uiReady) {
                    completeLoad();
                }
            }
        }

        /**
         * Runs inside the caller's lock on this load and then takes the player's lock. A null
         * owner means the load already completed or was never attached, which makes repeated ready
         * signals harmless. Order matters: onLoaded(), recordAccess(), clearing the reference,
         * then start or defer.
         */
        private void completeLoad() {
            AppLog.logDebug("hash=%d vrl=%s cancelled=%b", hashCode(), vrl, cancelled);
            AudioPlayer P = owner;
            if(P == null) {
                AppLog.logDebug("skipping because P == null");
            } else {
                synchronized (P.lock) {
                    // Clears the slot so a later loadVrl() no longer marks this finished load as
                    // cancelled; a newer load in the slot stays for loadVrl() to cancel.
                    if (P.pendingLoad == this) {
                        P.pendingLoad = null;
                    }
                }
                if(! cancelled) {
                    onLoaded();
                    StatsDb.getInstance().recordAccess(vrl);
                    P.reference = null;
                    boolean defer = P.deferrer != null &&
                            P.deferrer.shouldDefer(vrl);
                    if(defer) {
                        // owner is released by releaseOwner()
                        P.deferrer.defer(this::releaseOwner);
                        return;
                    } else {
                        P.start();
                    }
                }
                // Detaching here makes any later ready signal for this load skip, including
                // signals from seeks after playback began.
                owner = null;
            }
        }

        /**
         * Called by loadVrl() while it builds the PlaybackTask, and returns this so the call can
         * be nested in that constructor call.
         */
        private PendingLoad attach(AudioPlayer P) {
            AppLog.logDebug("hash=%d vrl=%s", hashCode(), vrl);
            this.owner = P;
            return this;
        }

        /**
         * When _waitForUi was false this call is not needed, but calling it still works and can
         * set the cancel flag.
         */
        public void onUiReady(boolean _cancel) {
            AppLog.logDebug("hash=%d vrl=%s playerReady=%b cancel=%b",
                    hashCode(), vrl, playerReady, _cancel);
            synchronized (this) {
                uiReady = true;
                if (_cancel) {
                    cancelled = true;
                }
                if (playerReady) {
                    completeLoad();
                }
            }
        }
    }

    /**
     * Null when nothing is loaded; otherwise the verse at the current position, worked out from
     * the index file.
     */
    public final @Nullable Vrl getSeekVrl() { // seek position
        PlaybackTask PT = (PlaybackTask)getProgressCallback();
        return PT != null ? PT.getPositionVrl() : null;
    }

    public final @Nullable String getReference() { return reference; }

    public final @Nullable Vrl getLoadedVrl() { // active file
        PlaybackTask PT = (PlaybackTask)getProgressCallback();
        return PT != null ? PT.vrl : null;
    }

    public final @Nullable String getLoadedName() {
        PlaybackTask PT = (PlaybackTask)getProgressCallback();
        return PT != null ? PT.name : null;
    }

    final void setVerseListener(VerseListener _listener) {
        verseListener = _listener;
    }

    /**
     * Shows a toast naming the failed chapter, or the generic recording string when no task is
     * loaded, then returns the superclass result.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        PlaybackTask PT = (PlaybackTask)getProgressCallback();
        String ref;
        Vrl vrl;
        if(PT == null)  {
            vrl = null;
            ref = App.appContext.getString(R.string.recording);
        } else {
            vrl = PT.vrl;
            ref = MenuDb.getReference(PT.vrl, false);
        }
        AppLog.logError("vrl=%s", vrl);
        Context C = App.appContext;
        Toast.makeText(C, C.getString(R.string.audioError) + " " + ref, Toast.LENGTH_LONG).show();
        boolean handled = super.onError(mp, what, extra);
        // A failed prepare has no onPrepared, so a loadVrl() waiting for it is woken here.
        synchronized (lock) {
            pendingStart = false;
            lock.notifyAll();
        }
        return handled;
    }

    /**
     * The superclass handles the event first, so state checks such as STATE_PREPARED already see
     * the prepared file in the listener.
     */
    @Override
    public void onPrepared(MediaPlayer M) {
        super.onPrepared(M);
        if(preparedListener != null) {
            preparedListener.onPrepared(M);
        }
    }

    /**
     * When pendingStart is set, the prepare that just finished belongs to a file that has been
     * replaced, so no seek or start happens. Otherwise the choice runs in order: a queued seek,
     * then a seek to the start of the requested verse when its verse is 1 or more, then a skip of
     * the intro for chapter-level Vrls, and finally a direct start.
     */
    private void handlePrepared(MediaPlayer M) {
        AppLog.logInfo("AudioPlayer.onPrepared pendingStart=%b", pendingStart);
        synchronized (lock) {
            if (pendingStart) {
                // wakes loadVrl() waiting on the lock; the prepare of its own file then starts
                pendingStart = false;
                lock.notifyAll();
                return;
            }
        }

        // After the seek, onSeekComplete() calls startPlayback(), so playback starts at the queued
        // position.
        if(pendingSeek > 0) {
            AppLog.logInfo("AudioPlayer.queued seek=%d", pendingSeek);
            seek(pendingSeek, true);
            pendingSeek = 0;
        } else {
            PlaybackTask PT = (PlaybackTask) getProgressCallback();
            if (PT != null) {
                // A start-only lookup returns the single entry for verse minus one, which is that
                // verse's start.
                if (PT.vrl.getVerse() >= 1) {
                    int[] indexes = getIndexes(PT.vrl, true);
                    if (indexes != null) {
                        AppLog.logInfo("AudioPlayer.seeking to %d", indexes[0]);
                        seek(indexes[0], true);
                        return;
                    }
                } else if (StreamService.isSkipIntro()) {
                    // The intro is skipped for every chapter except chapter 1 when the
                    // except-first flag is set.
                    if (!StreamService.isExceptFirst() || PT.vrl.getChapter() > 1) {
                        // For a Vrl without a verse, entry 0 of the full index is where verse 1
                        // starts, so seeking there skips what comes before it.
                        int[] indexes = getIndexes(PT.vrl, false);
                        if (indexes != null) {
                            AppLog.logInfo("AudioPlayer.skipping intro, seek=%d", indexes[0]);
                            seek(indexes[0], true);
                            return;
                        }
                    }
                }
            }
            // Reached when no task is loaded, the index file is missing or unreadable, or no skip
            // applies.
            startPlayback();
        }
    }

    /**
     * Does not start the player itself; it reports player readiness to the load, which starts
     * playback once the UI side is ready too.
     */
    private void startPlayback() {
        PlaybackTask PT = (PlaybackTask)getProgressCallback();
        if(PT != null) {
            AppLog.logDebug(PT.vrl.toString());
            PT.load.onPlayerReady(false);
        } else {
            AppLog.logError("skipping Start!");
        }
    }

    /**
     * Every completed seek signals the load; once the load has completed its owner is null, so
     * completeLoad() only logs.
     */
    @Override
    public void onSeekComplete(MediaPlayer mp) {
        super.onSeekComplete(mp);
        AppLog.traceDebug();
        startPlayback();
    }

    // returns the next entry that is not the 7777777 placeholder
    private static int skipSentinel(JSONArray indexes, int start, int end)
            throws JSONException {
        int retval;
        int vNum = start;
        // Scanning begins one past start, so the placeholder entry at start is not read again.
        do {
            // Past the last entry the value falls back to StreamService.getPosition() less 100, so
            // 60000 gives 59900; a position of 100 or less throws, and getIndexes() then returns
            // null for the whole file.
            if(++vNum >= end) { // at end
                retval = StreamService.getPosition();
                if(retval > 100) {
                    return retval - 100;
                }
                throw new JSONException("Empty verse at end of unloaded mp3 file");
            }
            retval = indexes.getInt(vNum);
        } while(retval == 7777777);

        return retval;
    }

    /**
     * Entry n of the array is where verse n+1 starts, so reading at the end verse gives the time
     * at which the clip should stop. Verse 3 with no range reads entry 3, the start of verse 4.
     * Returns -1 when the file is missing, the index is out of range, or the entry is not an int.
     */
    static int getStartIndex(final Vrl item) {
        JSONArray indexes = FileUtils.readJsonArray(item.getJsonPath());
        if(indexes == null) {
            return -1;
        }
        int start = item.getEndVerse();
        // An end verse of 0 means no range, so the clip ends after its one verse.
        if(start == 0) {
            start = item.getVerse();
        }

        // For the last verse there is no following entry, so -1 is returned and loadVrl() adds no
        // stop task.
        if(start >= indexes.length()) {
            return -1;
        }

        int retval;
        try {
            retval = indexes.getInt(start);
        } catch (JSONException ignore) {
            retval = -1;
        }
        return retval;
    }

    /**
     * startOnly returns one element for verse minus one; otherwise it returns every entry, with
     * placeholders replaced through skipSentinel(). Any JSONException, including one thrown by
     * skipSentinel(), makes the whole result null, and callers treat null as no index.
     */
    @Nullable static int[] getIndexes(Vrl item, boolean startOnly) {
        int[] retval = null;
        JSONArray data = FileUtils.readJsonArray(item.getJsonPath());
        if(data != null) {
            try {
                int end = data.length();
                if(startOnly) {
                    retval = new int[1];
                    int vNum = item.getVerse() - 1; // 1 indexed verses
                    retval[0] = data.getInt(vNum);
                    if(retval[0] == 7777777) {
                        retval[0] = skipSentinel(data, vNum, end);
                    }
                } else {
                    retval = new int[end];
                    for (int vNum = 0; vNum < end; ++vNum) {
                        retval[vNum] = data.getInt(vNum);
                        if (retval[vNum] == 7777777) {
                            retval[vNum] = skipSentinel(data, vNum, end);
                        }
                    }
                }
            } catch (JSONException ignore) {
                retval = null;
            }
        }

        return retval;
    }

    /**
     * Unlike the stop task in loadVrl(), which calls stop(true), this passes false to the
     * superclass stop.
     */
    void stopPlayback() {
        AppLog.traceDebug();
        super.stop(false);
    }

    /**
     * Vrls other than the loaded one come back unchanged. The count here covers only entries
     * strictly before the position, so with indexes [0, 5000, 9000] at position 5000 the verse is
     * 1, where getPositionVrl() gives 2. The verse is set on the result of item.clone().
     */
    Vrl offsetVrl(Vrl item) {
        PlaybackTask PT = (PlaybackTask)getProgressCallback();
        if(PT == null || ! item.equals(PT.vrl)) {
            return item;
        }

        Vrl retval = item;
        int[] indexes = getIndexes(item, false);
        if(indexes != null) {
            int pos = getPosition();
            if(pos >= 0) {
                int vNum = 0;
                while(vNum < indexes.length && pos > indexes[vNum]) {
                    ++vNum;
                }
                retval = item.clone();
                retval.setVerse(vNum);
            }
        }
        return retval;
    }

    /**
     * Clears the listeners and the Deferrer before the superclass release; after this, loadVrl()
     * installs a null listener, so onPrepared() no longer reaches handlePrepared().
     */
    @Override
    public void release() {
        AppLog.traceDebug();
        reference = null;
        verseListener = null;
        deferrer = null;
        preparedListener = null;
        defaultPreparedListener = null;
        super.release();
    }

    @Override
    public boolean pause() {
        AppLog.traceDebug();
        return super.pause();
    }

    @Override
    public boolean resume() {
        AppLog.traceDebug();
        return super.resume();
    }

    /**
     * The order matters: cancel the earlier load, wait out a running prepare, add the stop task,
     * reset the queued seek, install the listener, then prepare with a task attached to user.
     */
    void loadVrl(Vrl vrl, @NonNull PendingLoad user) {
        AppLog.logDebug("vrl=%s, cont=%b, preparing=%b", vrl, vrl.isContinuous(), hasState(STATE_PREPARING));
        // Marks any earlier load as cancelled and, when the player is still preparing, blocks
        // until handlePrepared(), or onError() for a failed prepare, calls notifyAll().
        synchronized (lock) {
            if(pendingLoad != null) {
                pendingLoad.cancelled = true;
            }
            pendingLoad = user;
            // The assignment records whether a prepare is running, so handlePrepared() knows it
            // must wake this thread instead of playing.
            if(pendingStart = hasState(STATE_PREPARING)) {
                try {
                    // An interrupt ends the wait early, and the new prepare goes ahead anyway.
                    lock.wait();
                } catch (InterruptedException ignore) { }
            }
        }
        // In play-all mode a verse clip stops itself once it reaches the start time of the verse
        // after it.
        if(! vrl.isContinuous() && vrl.hasVerse()) { // playAll
            // The offset is the start time of the following verse, used as the delay for a task
            // that stops the player.
            int offset = getStartIndex(vrl);
            if(offset > 0) {
                super.addActiveTask(new PlayerTask(5) {
                    @Override
                    public void execute() {
                        AudioPlayer.super.stop(true);
                    }
                }.setDelay(offset));
            }
        }
        pendingSeek = 0;
        preparedListener = defaultPreparedListener;
        // attach() runs before the PlaybackTask is built, so completeLoad() always has the player
        // as owner.
        prepare(vrl.getFileName(), new PlaybackTask(vrl, user.attach(this)));
    }

    /**
     * Before the file is prepared the position is only stored, and a later call overwrites it; a
     * position of 0 is dropped because handlePrepared() applies only values above 0.
     */
    @Override
    public void seekTo(int new_pos) {
        AppLog.logDebug("offset=%d prepared=%b", new_pos, hasState(STATE_PREPARED));
        if(! hasState(STATE_PREPARED)) {
            // applied once prepared
            pendingSeek = new_pos;
        } else {
            super.seekTo(new_pos);
        }
    }
}
