/*
 * Scrolls a RecyclerView in step with audio playback, using SmoothScroller. prepareScroll() checks
 * that the loaded chapter matches, pairs each visible verse's start time with its line offset,
 * scales both to fractions of the remaining time and distance, and builds a SegmentInterpolator
 * from them. onSeekTargetStep() hands that curve, the whole distance and the remaining duration to
 * the Action once per run. stopTracking() and resumeTracking() stop any running scroll and decide
 * whether onStop() clears vrl, while updateTimeOffset() re-bases the timing after the player
 * position changes.
 */
package org.galrovia.streamer;

import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.core.App;
import app.util.AppLog;
import app.util.BaseInterpolator;
import app.util.LogBlock;
import app.util.SegmentInterpolator;
import app.util.Vrl;

public class AudioTracker extends RecyclerView.SmoothScroller {
    /**
     * Maps a fraction of the remaining time to a fraction of the scroll distance; reset whenever
     * tracking is stopped or resumed.
     */
    private BaseInterpolator interpolator;
    /**
     * Pixels from the middle of the current verse to the bottom of the window; this is the whole
     * distance passed to the Action.
     */
    private int startOffset;
    /**
     * Remaining playback time in ms; set to -1 after it is handed to the Action, so the update
     * happens once per preparation.
     */
    private int durationMs;
    /**
     * Sum of dy since the last onStart(); updateTimeOffset() subtracts it from the distance.
     */
    private int scrolled;
    private Vrl vrl;
    private boolean keepVrl; // don't clear vrl in onStop() when true

    /**
     * Stopping a pending or running scroll and resetting the interpolator makes the next run start
     * from the beginning of the curve.
     */
    private void setKeepVrl(boolean _flag) {
        keepVrl = _flag;
        if(isPendingInitialRun() || isRunning()) {
            stop();
            if(interpolator != null) {
                interpolator.reset();
            }
        }
    }

    public Vrl getVrl() {
        return vrl;
    }

    public void stopTracking() {
        AppLog.traceDebug();
        setKeepVrl(true);
    }

    /**
     * With startOffset 800 and 300 pixels already scrolled, the remaining distance becomes 500,
     * and the duration becomes what is left of the audio.
     */
    public void updateTimeOffset() {
        AppLog.traceDebug();
        durationMs = StreamService.player.getDuration() -
                StreamService.player.getPosition();
        startOffset -= scrolled; // reset start of motion
        setTargetPosition(777); // amount is handled by interpolator
    }

    /**
     * Returns false when there is no player, nothing is loaded, the book or chapter differs, the
     * chapter has no index, fewer than two usable points remain, or the interpolator rejects the
     * data. lines[i] is the offset of verse startIndex + i + 1.
     */
    public boolean prepareScroll(Vrl vrl, int windowHeight,
                          int verseHeight, int offset, int[] lines) {
        AppLog.logDebug("vrl=%s WH=%d VH=%d OF=%d", vrl, windowHeight, verseHeight, offset);
        AudioPlayer P = StreamService.player;
        if (P == null) {
            AppLog.logError("Audio Player is null!");
            return false;
        } else {
            Vrl loadedVrl = P.getLoadedVrl();
            if (loadedVrl == null) {
                AppLog.logError("Audio Player is not loaded!");
                return false;
            } else if(vrl.getBook() != loadedVrl.getBook() || vrl.getChapter() != loadedVrl.getChapter()) {
                AppLog.logError("vrl(%s) != loadedVrl(%s)", vrl, loadedVrl);
                return false;
            }
        }

        int[] times = AudioPlayer.getIndexes(vrl, false);
        if(times == null) {
            AppLog.logError("vrl=%s trs=%d is not indexed!", vrl, App.trsIndex);
            return false;
        }

        final int playerPos = StreamService.player.getPosition();
        // The middle of the current verse, measured from the top of the window.
        final int lineOfs = offset + verseHeight / 2;
        // Verses are 1-based and the index array is 0-based.
        final int startIndex = vrl.getVerse() - 1;
        durationMs = StreamService.player.getDuration() - playerPos;
        startOffset = windowHeight - lineOfs;

        // normalize times & lines to same scale
        float[] normTimes = null, normLines = null;
        final float maxMS = durationMs, maxOfs = startOffset;
        int effectiveCnt = 1, maxLen = lines.length;
        // Slot 0 is kept for the extrapolated start, so points fill from slot 1. With 60000 ms
        // left and a distance of 800, a verse 3000 ms and 200 pixels away becomes (0.05, 0.25).
        for(int gln = 0; gln < maxLen; ++gln) {
            int refMS = times[gln + startIndex] - playerPos;
            int refOfs = lines[gln] - lineOfs;
            if(refMS < 0 || refOfs < 0) {
                continue; // ignore heading invisible verses
            } else if(normTimes == null) {
                normTimes = new float[maxLen - gln + 1];
                normLines = new float[maxLen - gln + 1];
            }
            normTimes[effectiveCnt] = refMS / maxMS;
            normLines[effectiveCnt] = refOfs / maxOfs;
            ++effectiveCnt;
        }

        // Two points, in slots 1 and 2, are needed to fit the line used for slot 0.
        if(normTimes == null || normLines.length < 3) {
            AppLog.logError("Normalization failed!");
            return false;
        } else { // arrays are length + 1 elements
            // linearly extrapolate back to the time where lines == 0
            float m = (normLines[2] - normLines[1])/(normTimes[2] - normTimes[1]);
            // The line through the first two points reaches zero lines at this time. From (0.1,
            // 0.1) and (0.2, 0.3) the slope is 2, so b is 0.05 and slot 0 becomes (0.05, 0);
            // otherwise slot 0 stays (0, 0).
            float b = normTimes[1] - (normLines[1]/m);
            if(b > 0.0f) {
                normTimes[0] = b;
            } // else can't extrapolate
        }
        try {
            interpolator = new SegmentInterpolator(normTimes, normLines);
        } catch(IllegalArgumentException e) {
            AppLog.logError("Could not construct interpolator! %s", e.getMessage());
            LogBlock.logFloats(Log.ERROR, normTimes, "normTimes");
            LogBlock.logFloats(Log.ERROR, normLines, "normLines");
            return false;
        }
        setTargetPosition(777);
        // Stores the verse being tracked and lets onStop() clear it again when the run ends.
        this.vrl = vrl;
        keepVrl = false;

        return true;
    }

    public void resumeTracking() {
        AppLog.traceDebug();
        setKeepVrl(false);
    }

    /**
     * Hands the distance, duration and curve to the Action only on the first step after
     * preparation; every step adds its dy to scrolled.
     */
    @Override
    protected void onSeekTargetStep(int dx, int dy, @NonNull RecyclerView.State state, @NonNull Action action) {
        if(durationMs > 0) {
            AppLog.logInfo("AudioTracker:action.update lines=%d ms=%d", startOffset, durationMs);
            action.update(0, startOffset, durationMs, interpolator);
            durationMs = -1;
        }
        scrolled += dy;
    }

    @Override
    protected void onStart() {
        AppLog.traceDebug();
        scrolled = 0;
    }

    @Override
    protected void onStop() {
        AppLog.traceDebug();
        if(! keepVrl) { // vrl == null => inactive
            vrl = null;
        }
    }

    /**
     * Only logs; the motion stays as set in onSeekTargetStep().
     */
    @Override
    protected void onTargetFound(@NonNull View targetView, @NonNull RecyclerView.State state, @NonNull Action action) {
        AppLog.traceDebug();
    }
}
