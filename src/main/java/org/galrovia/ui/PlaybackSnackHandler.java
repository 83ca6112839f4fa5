/*
 * Shows top-of-screen snackbars for streaming events: one reusable download snack whose text
 * carries a clock icon that advances with progress, plus one-off snacks for playing and failed
 * downloads. The stream service calls the synchronized callbacks, and UI work is posted to the
 * main thread, where the show methods take the same lock. pendingSet records queued items, and the
 * pre-show check lets the download snack appear only while its item is still queued. Most snacks
 * are suppressed while the inherited active flag is set, and release() dismisses the snack before
 * dropping the activity, snack and pending set.
 */
package org.galrovia.ui;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;

import androidx.annotation.DrawableRes;

import app.core.App;
import app.core.BaseActivity;
import app.bible.tree.MenuDb;
import app.util.AppLog;
import app.util.DownloadManager;
import app.util.UiUtils;
import app.util.VerseHtml;
import app.util.Vrl;

import java.util.HashSet;
import java.util.Set;

import org.galrovia.bible.R;
import org.galrovia.streamer.DownloadTask;
import org.galrovia.streamer.StreamService;
import org.galrovia.topsnackbar.TopSnackbar;

public class PlaybackSnackHandler extends StreamService.StreamClient implements TopSnackbar.PreShowCallback {

    /**
     * Tap handler for the Hide action on the offline snack: it explains manual play in a dialog,
     * then stores manPlay as true so showFailed stops offering the action.
     */
    private final View.OnClickListener hideClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String msg = App.getFormatted(R.string.hideTip, App.getString(R.string.manPlay),
                    App.getString(R.string.settings));
            Spanned spanned = VerseHtml.toSpanned(msg);
            // Each call swaps one marker character in the tip for an icon; size 0 is passed here.
            spanned = UiUtils.setIconAtChar(activity, spanned, '\u23f5', R.drawable.play_text_icon, 0);
            spanned = UiUtils.setIconAtChar(activity, spanned, '\u2386', R.drawable.gear, 0);
            UiUtils.showDialog(activity, 0, spanned, R.string.gotIt, null);
            App.prefs.edit().putBoolean("manPlay", true).apply();
        }
    };
    /**
     * Nine frames indexed 0 to 8 by clockSpan; frame 0 is shown when a download snack first
     * appears.
     */
    @DrawableRes
    private static final int[] clockIcons = {
            R.drawable.clock0_8, R.drawable.clock1_8,
            R.drawable.clock2_8, R.drawable.clock3_8,
            R.drawable.clock4_8, R.drawable.clock5_8,
            R.drawable.clock6_8, R.drawable.clock7_8,
            R.drawable.clock8_8
    };
    private final boolean skipGate;
    private BaseActivity activity;
    private TopSnackbar snack;
    private Vrl currentVrl; // set while its download snack is showing
    /**
     * Items queued for download whose start, completion or failure has not been reported yet;
     * onPreShow consults it.
     */
    private Set<Vrl> pendingSet;
    /**
     * Delayed dismissal of the download snack, kept so it can be cancelled or replaced.
     */
    private Runnable hideTask;
    private String downloadingText; // helper for clockSpan()
    private int symbolPos; // used by clockSpan() to place the clock icon

    public PlaybackSnackHandler(BaseActivity activity, boolean skipGate) {
        this.activity = activity;
        this.skipGate = skipGate;
        pendingSet = new HashSet<>();
        // Builds the single download snack reused for every queued item; registering this as
        // pre-show callback lets onPreShow veto a stale show.
        snack = UiUtils.showSnackbar("", -2000).setAction("", null).setPreShowCallback(this);
    }

    private void showFailed(Vrl vrl) {
        synchronized (this) {
            String text = "";
            boolean showHideOnClick = false;
            // Offline failures that offer the Hide action stay up 4000 ms instead of 3000.
            int len = 3000;
            if (App.online) {
                text = App.getFormatted(R.string.downloadErr, MenuDb.getReference(vrl, true));
            } else {
                text = App.getString(R.string.offlineErr);
                // Hide is offered only for automatic play and only while the manPlay preference is
                // false.
                if (!vrl.isManualPlay() && !App.prefs.getBoolean("manPlay", true)) {
                    showHideOnClick = true;
                    len = 4000;
                }
            }
            TopSnackbar tb = UiUtils.showSnackbarAction(text, len, "FAILED");
            if (showHideOnClick) {
                tb.setAction(App.getString(R.string.hide), hideClickListener);
            }
            tb.show();
        }
    }

    private void showPlaying(Vrl vrl) {
        synchronized (this) {
            // createStartGate also checks active before posting, so this covers a change of state
            // in between.
            if (active) {
                return;
            }
            String name = MenuDb.getReference(vrl, true);
            // An item without a reference name gets no snack.
            if (name == null) {
                return;
            }
            UiUtils.showSnackbarAction(name, 3000, "Playing:" + name)
                    .setAction("", null).show();
        }
    }

    private void showRateDialog() {
        AppDialogs.showRateDialog(activity);
    }

    private void dismissSnack() {
        // Cancelling the timer first keeps a stale dismissal from hiding a later download snack.
        if (hideTask != null) {
            App.mainHandler.removeCallbacks(hideTask);
            hideTask = null;
        }
        if (snack != null) {
            snack.dismiss();
        }
        // With currentVrl cleared, later done or failed callbacks for that item no longer match
        // and leave the snack alone.
        currentVrl = null;
    }

    private SpannableStringBuilder clockSpan(int download) {
        SpannableStringBuilder sBuilder = new SpannableStringBuilder(downloadingText);
        // download must be 0 to 8, the bounds of clockIcons.
        ImageSpan span = new ImageSpan(activity, clockIcons[download]);
        // Overlays the single character at symbolPos, the marker located in onDownloadQueued.
        sBuilder.setSpan(span, symbolPos, symbolPos + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sBuilder;
    }

    @Override
    public boolean onPreShow(TopSnackbar snack) {
        // True only while the snack's item is still in pendingSet, so a snack whose download
        // already started or ended is not shown.
        return pendingSet.contains((Vrl)snack.getData());
    }

    @Override
    public synchronized void onDownloadStart(Vrl vrl) {
        pendingSet.remove(vrl);
        // Compares by reference: true only when this exact Vrl instance owns the current snack and
        // the handler is not active.
        boolean alreadyDismissed = !active && currentVrl == vrl;
        // The snack of this download stays, showing its progress until onDownloadDone.
        if (!alreadyDismissed) {
            dismissSnack();
        }
    }

    @Override
    public synchronized boolean onDownloadDone(Vrl vrl, boolean cached) {
        pendingSet.remove(vrl);
        boolean alreadyDismissed = !active && currentVrl == vrl;
        if (alreadyDismissed) {
            dismissSnack();
        }
        // Tells the caller whether this handler dismissed the snack itself.
        return alreadyDismissed;
    }

    @Override
    public synchronized void onDownloadFailed(Vrl vrl, DownloadTask task) {
        pendingSet.remove(vrl);
        boolean alreadyDismissed = !active && currentVrl == vrl;
        // For the snack's own item while online, the download snack is replaced by a failure snack
        // and the superclass handling is skipped; in every other case the superclass handles the
        // failure.
        if (alreadyDismissed) {
            dismissSnack();
            if (App.online) {
                UiUtils.runOnMainThread(() -> showFailed(vrl));
                return;
            }
        }
        super.onDownloadFailed(vrl, task);
    }

    @Override
    public synchronized void onDownloadQueued(String path, Vrl vrl) {
        // Added before showDownloading runs, so onPreShow lets that snack through.
        pendingSet.add(vrl);
        currentVrl = vrl;
        // Progress display is set up when not active, or when active but online.
        if (!active || App.online) {
            String name = MenuDb.getReference(vrl, true);
            downloadingText = App.getFormatted(R.string.downloadingVrl, name);
            // Text and marker position are shared fields, so a newer queued item replaces them for
            // any earlier listener too.
            symbolPos = downloadingText.indexOf('\u2601');
            DownloadManager.addProgressListener(path, new DownloadManager.ProgressListener() {
                // Per-listener high-water mark; starting at -1 lets the first report, even 0,
                // through.
                int lastPercent = -1;
                @Override
                public void onProgress(String url, int percent) {
                    synchronized (PlaybackSnackHandler.this) {
                        // Drops reports after release() and any percent not above the last one;
                        // both cases log the same message.
                        if (snack == null || percent <= lastPercent) {
                            AppLog.logError("Prog.update %s %d called with null dSnack!", url, percent);
                            return;
                        }
                        lastPercent = percent;
                        snack.updateText(clockSpan(percent));
                        // Pauses 100 ms while still holding the lock, spacing successive text
                        // updates.
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                        }
                    }
                }
                @Override
                public void onFailure() {
                    // After a failed attempt the mark resets, so a retry's progress counts from
                    // the start again.
                    lastPercent = -1;
                }
            });
            UiUtils.runOnMainThread(() -> showDownloading(vrl, name));
        }
    }

    @Override
    public synchronized StreamService.StreamClient activate() {
        // Going active first removes any download snack and cancels its timer.
        dismissSnack();
        return super.activate();
    }

    @Override
    public synchronized StreamService.StartGate createStartGate(Vrl vrl) {
        AppLog.logDebug("vrl=%s hidden=%b noGate=%b", vrl, active, skipGate);
        // When active no gate is made and nothing is shown.
        if (active) {
            return null;
        }
        UiUtils.runOnMainThread(() -> showPlaying(vrl));
        // With skipGate the playing snack still shows but no StartGate is returned.
        return skipGate ? null : new StreamService.StartGate(vrl, true);
    }

    @Override
    public synchronized StreamService.StreamClient deactivate() {
        currentVrl = null;
        return super.deactivate();
    }

    @Override
    public synchronized void playTrack(Vrl vrl) {
        // The rate dialog is offered only when not active.
        if (!active) {
            AppLog.logDebug("vrl=%s", vrl);
            UiUtils.runOnMainThread(this::showRateDialog);
        }
    }

    private void showDownloading(Vrl vrl, String title) {
        synchronized (this) {
            if (hideTask != null) {
                App.mainHandler.removeCallbacks(hideTask);
            }
            // Tags the snack with its item so onPreShow can check it against pendingSet.
            snack.setData(vrl);
            snack.setTag("Downloading:" + title);
            snack.updateText(clockSpan(0)).show();

            hideTask = this::dismissSnack;
            // The download snack hides itself after 25 s unless it is dismissed earlier or
            // replaced by a newer one.
            App.mainHandler.postDelayed(hideTask, 25000);
        }
    }

    public synchronized void release() {
        // activate() dismisses the snack and cancels its timer before the references are dropped;
        // a later progress report finds snack null and returns.
        activate();
        activity = null;
        snack = null;
        pendingSet = null;
    }
}
