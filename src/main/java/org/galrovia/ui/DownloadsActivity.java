/*
 * Shows the progress of the download queue in a dialog and closes itself once the queue is empty
 * or done. Queue snapshots and online-status changes arrive through listeners registered in
 * onStart and removed in onStop, and both are moved onto the main thread before they touch views.
 * Every close request goes through finishDownloads, which is held back while a permission or
 * audio-move dialog is pending, and finishIfIdle completes it afterwards. The screen also edits
 * two preferences: using music storage and downloading only over Wi-Fi.
 */
package org.galrovia.ui;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spanned;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.app.ActivityCompat;

import app.bible.tree.MenuDb;
import app.core.App;
import app.core.BaseActivity;
import app.util.AppLog;
import app.util.DownloadManager;
import app.util.FileUtils;
import app.util.UiUtils;
import app.util.VerseHtml;

import org.galrovia.bible.R;
import org.galrovia.streamer.DownloadQueue;
import org.galrovia.streamer.StreamService;

public class DownloadsActivity extends BaseActivity implements DownloadQueue.QueueListener {

    private AppCompatTextView activeText;
    private DownloadManager.StatusListener downloadListener;
    /**
     * Set when StreamService supplies a launch intent; the screen is then left without views and
     * onDestroy starts this intent.
     */
    private Intent pendingIntent;
    private ProgressBar progressBar;
    private Runnable finishCheck;
    /**
     * permissionPending is true while a permission or audio-move dialog is open, and finishing
     * records that a close was asked for. finishDownloads sets finishing but waits if a dialog is
     * pending; finishIfIdle clears permissionPending and finishes if finishing was set in the
     * meantime.
     */
    private boolean permissionPending;
    private boolean finishing;

    //================================
    // Internal methods
    //================================

    private void updateProgress(final DownloadQueue.QueueSnapshot state) {
        // Snapshots may arrive after onStop, and views are then left alone.
        if (!isStarted())
            return;
        if (state.total == 0) {
            finishDownloads();
            return;
        }
        // When every item is done, the active row is hidden and cancel is disabled, but a paused
        // queue keeps the screen open. For example, total 5, completed 5 and paused still shows a
        // full bar.
        if (state.completedCount == state.total) {
            findViewById(R.id.activeLayout).setVisibility(View.GONE);
            findViewById(R.id.cancelDownloads).setEnabled(false);
            if (!state.paused)
                finishDownloads();
        }
        // The max is set before the progress, so a grown total does not clamp the new progress to
        // the old max.
        progressBar.setMax(state.total);
        progressBar.setProgress(state.completedCount);
        // With no current item, updateOnlineStatus is called for its result: online leaves the
        // line empty, offline shows the offline error.
        activeText.setText((state.current != null) ? MenuDb.getReference(state.current, true) :
                           DownloadManager.updateOnlineStatus()? "" : App.getString(R.string.offlineErr));
    }

    private void onCancelConfirmed(final DialogInterface ignored, final int which) {
        // Only the positive button acts; the screen closes first and the queue is cancelled on a
        // new thread, off the main thread.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            finishDownloads();
            new Thread(DownloadQueue::cancelAutoDownloads).start();
        }
    }

    private void showCancelDialog() {
        UiUtils.showDoubleDialogRes(this, 0, R.string.cancelDownload,0, 0,
                                (dlg, which) -> onCancelConfirmed(dlg, which));
    }

    private void finishIfIdle() {
        permissionPending = false;
        if (finishing)
            finish();
    }

    private void onMusicClicked(View v) {
        AppCompatCheckBox musicBox = (AppCompatCheckBox) v;
        // Without storage permission the click's toggle is undone and both storage permissions are
        // requested with code 0. onRequestPermissionsResult then re-applies the toggle and opens
        // the confirmation.
        if (!FileUtils.hasStoragePermission(this)) {
            musicBox.setChecked(!musicBox.isChecked());
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                                              Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        }
        else {
            // The flag is set before the dialog opens, so a close request arriving meanwhile waits
            // until finishCheck runs.
            permissionPending = true;
            AppDialogs.confirmMoveAudio(musicBox, finishCheck);
        }
    }

    private void showOfflineError(boolean online) {
        // Going back online clears nothing here; the next snapshot rewrites the line.
        if(!online) {
            activeText.setText(App.getString(R.string.offlineErr));
        }
    }

    private void onOnlineChanged(final boolean online) {
        if (!isStarted())
            return;
        UiUtils.runOnMainThread(() -> showOfflineError(online));
    }

    private void finishDownloads() {
        // Close requests after the first are ignored until onResume resets the flag.
        if (finishing)
            return;
        finishing = true;
        if (!permissionPending)
            finish();
    }

    //================================
    // Event handlers
    //================================

    public void cancelDownloadsClicked(View v) {
        App.mainHandler.postDelayed(this::showCancelDialog, 333);
    }

    @Override
    public void onSnapshot(DownloadQueue.QueueSnapshot state) {
        UiUtils.runOnMainThread(() -> updateProgress(state));
    }

    public void okClicked(View v) {
        App.mainHandler.postDelayed(this::finishDownloads, 333);
    }

    //================================
    // Overrides
    //================================

    @Override
    protected void onCreate(Bundle state) {
        AppLog.logDebug("savedInstanceState=%s", state);
        setTheme(App.nightMode ? R.style.DarkAppTheme_IndexDialog : R.style.AppTheme_IndexDialog);
        // Saved state is discarded, and a non-null launch intent from StreamService ends setup
        // before any view is created.
        super.onCreate(null);
        pendingIntent = StreamService.getLaunchIntent(this);
        if (pendingIntent != null)
            return;
        setContentView(R.layout.downloads_activity);

        activeText = findViewById(R.id.active);
        progressBar = findViewById(R.id.progress);
        finishCheck = this::finishIfIdle;

        AppCompatCheckBox checkBox = findViewById(R.id.useMusic);
        // Each box starts from its stored preference, falling back to the state defined in the
        // layout.
        checkBox.setChecked(App.prefs.getBoolean("useMusic", checkBox.isChecked()));
        checkBox.setOnClickListener(v -> onMusicClicked(v));
        Spanned icnText = VerseHtml.toSpanned(App.getString(R.string.useMusic));
        icnText = UiUtils.setIconAtChar(this, icnText, '\u266a',
                                        R.drawable.music_library, checkBox.getLineHeight());
        checkBox.setText(icnText);
        if (App.musicDir == null)
            checkBox.setEnabled(false);

        checkBox = findViewById(R.id.onlyWiFi);
        checkBox.setChecked(App.prefs.getBoolean("onlyWiFi", checkBox.isChecked()));
        checkBox.setOnClickListener( v -> {
            App.prefs.edit().putBoolean("onlyWiFi", ((AppCompatCheckBox)v).isChecked()).apply();
            DownloadManager.updateOnlineStatus();
        });

        // Kept in a field so onStart and onStop add and remove the same listener object.
        downloadListener = DownloadsActivity.this::onOnlineChanged;
    }

    @Override
    protected void onDestroy() {
        AppLog.traceDebug();
        // A launch intent is handed on here; otherwise the view and callback references are
        // dropped.
        if (pendingIntent != null) {
            startActivity(pendingIntent);
        }
        else {
            downloadListener = null;
            finishCheck = null;
            activeText = null;
            progressBar = null;
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The request code and results are not inspected; the permission is checked again
        // directly. If no music directory is found, the box stays as onMusicClicked left it and no
        // dialog opens.
        if (FileUtils.hasStoragePermission(this)) {
            String musicDir = FileUtils.getMusicDir();
            if (musicDir != null) {
                App.musicDir = musicDir;
                AppCompatCheckBox musicBox = findViewById(R.id.useMusic);
                // Re-applies the toggle that onMusicClicked undid, then asks whether to move
                // audio, as the direct path does.
                musicBox.setChecked(!musicBox.isChecked());
                permissionPending = true;
                AppDialogs.confirmMoveAudio(musicBox, finishCheck);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Flags from an earlier visit are cleared, so close handling starts fresh on each resume.
        permissionPending = finishing = false;
        // A new snapshot reads the queue as it is now; an empty queue (total 0) closes the screen
        // at once.
        onSnapshot(new DownloadQueue.QueueSnapshot());
    }

    @Override
    protected void onStart() {
        super.onStart();
        DownloadManager.addStatusListener(downloadListener);
        DownloadQueue.addListener(this);
    }

    @Override
    protected void onStop() {
        DownloadQueue.removeListener(this);
        DownloadManager.removeStatusListener(downloadListener);
        super.onStop();
    }

}
