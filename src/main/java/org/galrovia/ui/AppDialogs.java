/*
 * Shows the app's tips, the offline notice, the rating prompt and fatal error dialogs, and runs
 * the flow that moves recording files between the recordings folder and the music folder. Each tip
 * first passes through isTipSuppressed, which keeps a show count and a last-shown time per tip in
 * App.prefs. Moving audio goes from confirmMoveAudio to moveAudioFiles on a background thread,
 * then back to the main thread for applyMusicSetting, and the caller's onFinished runs once on
 * every path that ends the flow. The two static flags last for the process and stop the rating
 * prompt from opening twice or after it has been turned off.
 */
package org.galrovia.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;

import androidx.annotation.IntRange;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;

import app.core.App;
import app.core.BaseActivity;
import app.database.StatsDb;
import app.util.AppLog;
import app.util.DownloadManager;
import app.util.FileUtils;
import app.util.UiUtils;
import app.util.VerseHtml;

import java.util.ArrayList;
import java.util.List;

import org.galrovia.bible.R;
import org.galrovia.streamer.DownloadQueue;
import org.galrovia.streamer.StreamService;
import org.galrovia.streamer.StreamerClient;

/*
 * Static helpers that show the app's tips, notices and confirmation dialogs.
 * The dialogs update the app's 'prefs' variable when necessary.
 */
public class AppDialogs
{
    /**
     * Set just before the rating dialog is shown and cleared by its click listener, so a second
     * call cannot open another copy.
     */
    private static boolean rateDialogShowing;
    /**
     * Cached once the stored "rateMS" value is negative, so later calls in this process skip the
     * preference read.
     */
    private static boolean rateDisabled;

    public static void showBookTip(Activity activity) {
        // Returns early if this tip was shown within the last day or has been shown three times;
        // otherwise the call also counts this showing.
        if (isTipSuppressed("bkTip")) return;

        // The cloud character in the string is the marker passed to UiUtils.setIconAtChar along
        // with the download drawable.
        final char iconChar = '\u2601';         // cloud symbol
        final String msg = App.getString(R.string.bookTip);
        final CharSequence text = UiUtils.setIconAtChar(activity,
                msg, iconChar, R.drawable.download_icon, 0);
        UiUtils.showDialog(activity, 0, text, 0, null);
    }

    public static void showCopyTip(Activity activity) {
        if (isTipSuppressed("cpTip")) return;

        // Same cloud marker as the book tip, here paired with the clipboard drawable.
        final char iconChar = '\u2601';         // cloud symbol
        final String msg = App.getString(R.string.copyVerse);
        final CharSequence text = UiUtils.setIconAtChar(activity,
                msg, iconChar, R.drawable.clipboard, 0);
        UiUtils.showDialog(activity, 0, text, 0, null);
    }

    /**
     * A new Throwable records the caller's stack trace in the error log, since there is no real
     * exception to pass on.
     */
    public static boolean reportError(@IntRange(from = 1, to = 777) int source,
                                      @StringRes int msgResId)
    {
        return showCrashDialog(source, msgResId, new Throwable());
    }

    public static boolean showCrashDialog(@IntRange(from = 1, to = 777)
                                          int source, @StringRes int msgResId, Throwable ex)
    {
        // Logged on the calling thread before the dialog is queued, so the record is written even
        // if no UI can be shown.
        AppLog.logError("trs=%d src=%d, msg='%s' %s", App.trsIndex, source, App.getString(msgResId), ex);
        // Builds views and may start an activity, so the work is posted to the main thread.
        UiUtils.runOnMainThread( () -> {
            final String errorSrc = App.getFormatted(R.string.errorNum, source) + ": " +
                                                     App.getString(R.string.crashTitle);
            final String errorMsg = App.getString(msgResId);
            final BaseActivity activity = App.getTopActivity();

            // With no activity in front, CriticalFailActivity is started from the application
            // context and gets the title and message as "errSrc" and "errMsg" extras.
            if (activity == null) {
                final Intent intent = new Intent(App.appContext, CriticalFailActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);    // required if context is not an activity
                intent.putExtra("errSrc", errorSrc);
                intent.putExtra("errMsg", errorMsg);
                App.appContext.startActivity(intent);
            } else {
                // Both the OK button and any dismissal end the process with exit code -2, so the
                // user cannot return to the app from this dialog.
                new AlertDialog.Builder(activity)
                        .setTitle(errorSrc)
                        .setMessage(errorMsg)
                        .setPositiveButton(R.string.ok, (di, w)->System.exit(-2))
                        .setOnDismissListener(di->System.exit(-2))
                        .show();
            }
        });
        // Set at once on the calling thread, before the queued dialog appears; the method always
        // returns true.
        App.shuttingDown = true;
        return true;
    }

    /**
     * The checked state of musicToggle is read as the requested folder, checked meaning the music
     * folder. With no matching files the setting is applied at once; otherwise a confirm dialog
     * leads to moveAudioFiles, and cancelling puts the toggle back.
     */
    public static void confirmMoveAudio(AppCompatCheckBox musicToggle, Runnable onFinished) {
        // Ask user to move the "_BooCccc" recording files between directories (if any exist).
        final String trackRegex = "_B[0-9][0-9]C[01][0-9][0-9]";
        // Only App.playDir, the folder now in use, is searched for recordings.
        if (FileUtils.hasFileMatching(App.playDir, trackRegex)) {
            final int infoStringId = musicToggle.isChecked() ? R.string.musicToDlog : R.string.musicFromDlog;
            final Spanned text = VerseHtml.toSpanned(App.getString(infoStringId));
            // Cancelling flips the toggle back to its prior state and still runs onFinished, so
            // the caller always gets its callback.
            final DialogInterface.OnCancelListener onCancel = di -> {
                musicToggle.setChecked(! musicToggle.isChecked());
                if (onFinished != null) onFinished.run();
            };
            BaseActivity activity = App.getTopActivity();
            final int musicIcon = R.drawable.music_library;
            final CharSequence message = UiUtils.setIconAtChar(activity, text, '\u266a', musicIcon, 0);
            UiUtils.showDoubleDialog(activity, 0, message, R.string.ok, R.string.cancel, (di, w) ->
                    { if (w == DialogInterface.BUTTON_POSITIVE)
                          moveAudioFiles(musicToggle, onFinished);
                      else onCancel.onCancel(null); /* treat cancel button like 'back' button */ }
            ).setOnCancelListener(onCancel);
        } else {
            // No recordings to move, so the folder setting changes directly.
            applyMusicSetting(musicToggle);
            if (onFinished != null) onFinished.run();
        }
    }

    private static void moveAudioFiles(AppCompatCheckBox musicToggle, Runnable onFinished) {
        // Move all our audio recording files between the two project folders
        // then show a 3 second dialog to let user know we are done.
        final boolean moveToMusic = musicToggle.isChecked();
        final AlertDialog dialog = new AlertDialog.Builder(App.getTopActivity())
                .setTitle(R.string.moveAudio).setMessage("\n\n").create(); // blank lines to stretch dialog
        dialog.setCancelable(false);    // prevent user from tapping away while we move
        dialog.show();
        // Started before the thread so the downloader the thread pauses is running.
        StreamerClient.startAndConnect(App.getTopActivity(), null); // launch remote service if necessary

        // Create a background thread that waits until the downloader is stopped
        // before moving files so it doesn't try to index the ones it is moving.
        new Thread( () -> {
            // Blocks this background thread until the downloader has paused; resumeQueue in the
            // main-thread block undoes this on success and on failure alike.
            DownloadQueue.pauseAndWait(false);

            // Read from App.playDir, which still names the old folder, because applyMusicSetting
            // runs only after the move.
            List<String> files = FileUtils.listFileNamesMatching(App.playDir, "_B[0-9][0-9]C[01][0-9][0-9]");
            final String recordingsDir = App.rootDir + "Recordings/";
            List<FilePair> movedFiles = new ArrayList<>(files.size());
            List<String> scanList = new ArrayList<>(files.size());
            boolean success = true;
            String fromDir, toDir;
            for (String fileName : files) {
                // Both paths are built from the same file name; moveToMusic chooses which one is
                // the source and which the target.
                String recordingFilePath = recordingsDir + fileName;
                String musicFilePath = App.musicDir + fileName;
                // The scan list always holds the music-folder path, whichever way the files move.
                scanList.add(musicFilePath);
                if (moveToMusic) {
                    fromDir = recordingFilePath;
                    toDir = musicFilePath;
                } else {
                    fromDir = musicFilePath;
                    toDir = recordingFilePath;
                }
                FilePair movedFile = new FilePair(fromDir, toDir);
                // Each successful move is kept so a later failure can undo it. Example: with three
                // files, if the third move fails, the first two are moved back from target to
                // source, the scan list is emptied and success becomes false.
                if (FileUtils.moveFile(movedFile.source, movedFile.target, true)) {
                    movedFiles.add(movedFile);
                } else { // stop copying and reverse copies
                    success = false;
                    for (FilePair reversedFile : movedFiles)
                        FileUtils.moveFile(reversedFile.target, reversedFile.source, true);
                    scanList.clear();
                    break;
                }
            }
            final boolean finalSuccess = success;

            // Touches the dialog and the checkbox, so the result is handled on the main thread.
            App.mainHandler.post( () -> {
                // The delay below subtracts the time spent here, so the dialog stays up about
                // three seconds after its message changes.
                final long startedMs = System.currentTimeMillis();
                final int completionStringId = finalSuccess ? R.string.moveAudioSuccess : R.string.moveAudioFail;
                dialog.setMessage(App.getString(completionStringId));
                if (finalSuccess) {    // update music setting and update media scanner
                    applyMusicSetting(musicToggle);
                    // Moving into the music folder adds the new paths to the media store; moving
                    // out removes the entries for those same music paths.
                    if (moveToMusic)
                        FileUtils.scanFiles(scanList);
                    else FileUtils.deleteMediaEntries(scanList);
                } else {    // failed
                    // The setting is left unchanged and the checkbox shows the folder still in
                    // use.
                    musicToggle.setChecked(!moveToMusic); // reverse toggle
                }
                DownloadQueue.resumeQueue();   // restart audio downloader
                // Close dialog after 3 seconds
                App.mainHandler.postDelayed(() -> {
                    dialog.dismiss();
                    // Runs after the dialog closes, once per move.
                    if (onFinished != null) onFinished.run();
                }, 3000L - (System.currentTimeMillis() - startedMs));
            });
        }).start();
    }

    public static void showOfflineNotice(boolean alwaysNotify, Runnable onWiFi) {
        // Show the offline notice only once, unless alwaysNotify is set.
        // If downloads are limited to Wi-Fi, offer to lift that limit.
        AppLog.logDebug("notifiedOffline=%b alwaysNotify=%b", App.notifiedOffline, alwaysNotify);
        BaseActivity activity = App.getTopActivity();
        // Without an activity in front nothing is shown and notifiedOffline is left as it was.
        if (activity != null && (alwaysNotify || ! App.notifiedOffline)) {
            // Set before the dialog appears, so later calls stay silent unless alwaysNotify is
            // true, even if this notice is dismissed.
            App.notifiedOffline = true;   // prevent next notice
            String notice = App.getString(R.string.notifyOffline);

            // When DownloadManager.isWifiOnlyBlocked() is true the notice gains a paragraph naming
            // the onlyWiFi setting, and the positive button clears that preference and then runs
            // onWiFi.
            if (DownloadManager.isWifiOnlyBlocked()) {
                String advice = App.getFormatted(R.string.notifyOffline2, App.getString(R.string.onlyWiFi));
                Spanned fullNotice = VerseHtml.toSpanned(notice + advice);
                UiUtils.showDoubleDialog(activity, 0, fullNotice, 0, 0, (di, w) -> {
                    if (w == DialogInterface.BUTTON_POSITIVE) {
                        App.prefs.edit().putBoolean("onlyWiFi", false).apply();
                        if (onWiFi != null) onWiFi.run();
                    }
                });
            } else {
                UiUtils.showDialog(activity, 0, notice, 0, null);
            }
        }
    }

    public static void showOfflineTip(Activity activity) {
        if (isTipSuppressed("ofTip")) return;
        final String downloads = App.getString(R.string.downloadList);
        final String playlists = App.getString(R.string.playlists);
        String message = App.getFormatted(R.string.offlineTip, downloads, playlists);
        CharSequence offTipText = VerseHtml.toSpanned(message);
        offTipText = UiUtils.setIconAtChar(activity, offTipText, '\u2601', R.drawable.download_icon, 0);
        offTipText = UiUtils.setIconAtChar(activity, offTipText, '\u2630', R.drawable.playlist, 0);
        UiUtils.showDialog(activity, 0, offTipText, 0, null);
    }

    public static void showPlaylistTip(Activity activity) {
        if (isTipSuppressed("plTip")) return;

        final String msg = App.getFormatted(R.string.playListTipMsg, App.getString(R.string.downloadList));
        CharSequence text = VerseHtml.toSpanned(msg);
        final int downloadIcon = R.drawable.download_icon;
        text = UiUtils.setIconAtChar(activity, text, '\u2601', downloadIcon, 0);

        UiUtils.showDialog(activity, 0, text, 0, null);
    }

    public static void showRateDialog(Activity activity) {
        // Only show the dialog if
        //  (a) rating is not blocked
        //  (b) the user is not already rating us
        //  (c) the user has not told us not to ask
        //  (d) we were installed from an app store

        if (! App.rateBlocked && ! rateDialogShowing
                        && ! rateDisabled && App.fromStore)
        {
            // "rateMS" holds 0 when never asked, the play time at the last "later" answer, or -1
            // once the user has answered for good.
            int ratedMS = App.prefs.getInt("rateMS", 0);
            if (ratedMS < 0) {
                rateDisabled = true;
                return;
            }
            final int playMs = StatsDb.getInstance().getPlayMs();
            final int playedSinceRate = playMs - ratedMS;

            // Target 15 minutes of play time (2 minutes in non-release builds)
            final int targetMaxMs = App.isRelease ? 1800000 / 2 : 240000 / 2;

            // The target is 900,000 ms (15 minutes) in release builds and 120,000 ms otherwise.
            // Example: rateMS 0 and 1,000,000 ms played gives 1,000,000 > 900,000, so the dialog
            // opens.
            if (playedSinceRate > targetMaxMs) {
                final DialogInterface.OnClickListener onClicked = (di, w) -> {
                    // Starts as the play time, so neutral stores it and the next prompt waits for
                    // another full target of play.
                    int rateAnswer = playMs;
                    if (w == DialogInterface.BUTTON_POSITIVE) {
                        // Hide the dialog permanently and rate the app
                        DownloadManager.openAppStore(activity);
                        rateAnswer = -1; /* no rating + no dialog */
                    } else if (w == DialogInterface.BUTTON_NEUTRAL)
                        rateAnswer = playMs; /* no rating + show again */
                    else rateAnswer = -1; /* default:  don't rate + no show */
                    // Any stored -1 makes the next call set rateDisabled and return at once.
                    App.prefs.edit().putInt("rateMS", rateAnswer).apply();
                    rateDialogShowing = false;
                };
                // Raised before showing so a call during setup cannot open a second dialog.
                rateDialogShowing = true;
                UiUtils.showTripleDialogRes(activity, R.string.rateTitle, R.string.rateMsg,
                                            R.string.iHelpU, R.string.later, R.string.noThanks, onClicked);
            }
        }
    }

    /**
     * Stores the checkbox state in "useMusic" and App.useMusic in one step, points App.playDir and
     * StreamService at the chosen folder, then disables the checkbox.
     */
    private static void applyMusicSetting(AppCompatCheckBox musicCheckBox) {
        // Set the preference and directory
        // then change the displayed value
        App.prefs.edit().putBoolean("useMusic",
                (App.useMusic = musicCheckBox.isChecked())).apply();
        String newDir;
        if (musicCheckBox.isChecked())
            newDir = App.musicDir;
        else newDir = App.rootDir + "Recordings/";
        App.playDir = newDir;
        StreamService.setPlayDir(newDir);
        musicCheckBox.setEnabled(false);
    }

    /**
     * "<tipRef>Ms" holds the last shown time and "<tipRef>" the show count. Example: a first call
     * for "plTip" sees lastShownMs 0, so the gap exceeds a day, and a count of 0, so it stores 1
     * and the current time and returns false; another call within a day returns true.
     */
    private static boolean isTipSuppressed(String tipRef) {
        final String showMsKey = tipRef + "Ms";
        final long currentMs = System.currentTimeMillis();
        final long lastShownMs = App.prefs.getLong(showMsKey, 0);
        // 1000 * 60 * 60 * 24 is 86,400,000, which fits in an int.
        if (currentMs - lastShownMs < (1000 * 60 * 60 * 24))
            return true; // already shown within the last day.
        final int timesShown = App.prefs.getInt(tipRef, 0);
        if (timesShown >= 3)
            return true;    // already shown often enough.
        App.prefs.edit().putInt(tipRef, timesShown + 1)
                .putLong(showMsKey, currentMs).apply();
        return false;
    }
}
