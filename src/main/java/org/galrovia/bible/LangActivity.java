/*
 * Lists every translation, lets the user pick one, and downloads, updates or deletes translations.
 * onStart sorts the translations by name, with the KJV code first, into a Permutation, and the
 * adapter reads each row's translation index through it. The row views carry their RowHolder as a
 * tag, so four shared click listeners can find the index and the outdated flags. The FAB goes
 * through StreamerClient to activateLanguage, which either switches at once or starts a disclaimer
 * fetch or a download on a worker thread that posts back to the main thread. The fields selected,
 * locked, busy, deleting and dialog are shared across these paths, and onStop drops the adapter
 * and positions, so posted callbacks check isStarted() or a null adapter first.
 */
package org.galrovia.bible;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.core.App;
import app.core.BaseActivity;
import app.core.TranslationManager;
import app.database.PlaylistStore;
import app.database.VerseIndexDb;
import app.util.AppLog;
import app.util.DownloadManager;
import app.util.FileUtils;
import app.util.Permutation;
import app.util.Track;
import app.util.UiUtils;
import app.util.VerseHtml;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.galrovia.streamer.StreamerClient;
import org.galrovia.ui.AppDialogs;
import org.galrovia.ui.LanguageInfoDialog;
import org.galrovia.widgets.RowDividerDecoration;

public class LangActivity extends BaseActivity
{
    /**
     * Pairs a display name with a translation code so onStart can sort rows; the code is later
     * looked up in the code list to find the translation's position.
     */
    class LangEntry implements Comparable<LangEntry>
    {
        final String name;
        final String code;
        public LangEntry(final String name, final String code)
        {
            this.name = name;
            this.code = code;
        }
        @Override
        public int compareTo(@NonNull final LangEntry other)
        {
            // An entry with the KJV code ranks ahead of any other, and the rest order by
            // String.compareTo on the name, so "French" comes before "German" and uppercase
            // letters sort before lowercase.
            if ("KJV".equals(code)) return -1;
            if ("KJV".equals(other.code)) return 1;
            return name.compareTo(other.name);
        }
    }

    /**
     * Runs on the main thread after a DownloadTask that had a dialog; a non-negative idx means the
     * menu is ready, and -1 means the download failed with an IOException.
     */
    private class PostDownload implements Runnable
    {
        final int idx;
        final AlertDialog dialog;

        PostDownload(final int idx, final AlertDialog dialog)
        {
            this.idx = idx;
            this.dialog = dialog;
        }

        @Override
        public void run()
        {
            // The worker may finish after the screen has stopped, in which case nothing here
            // touches the dialog or the translation.
            if (!isStarted()) return;
            if (idx >= 0)
            {
                dialog.dismiss();
                // The completion callback releases the verse index and posts the listener
                // notification to the main handler, so listeners are notified on the main thread.
                langs.switchTranslation(idx, () ->
                {
                    VerseIndexDb.releaseInstance();
                    App.mainHandler.post(() -> TranslationManager.getInstance().notifyListeners());
                });
                // Playlist entries stored under this index are deleted before the screen closes.
                PlaylistStore.getInstance().deleteByType(idx);
                finish();
            }
            else
            {
                // The failure path reuses the non-cancelable downloading dialog as an error
                // message, and shows the OK button that showDownloadingDialog(true) hid so the
                // user can close it.
                dialog.setTitle(App.getString(R.string.internetErr));
                dialog.setMessage(App.getString(R.string.trsFailMsg));
                dialog.setCancelable(true);
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Both fields start when the object is built, so the dialog appears on the constructing
     * (click) thread. waitAndRun posts the action to run at least 4000 ms after that moment; if
     * the worker finishes after 1500 ms the delay is 2500 ms, and once 4000 ms have passed the
     * negative delay makes Handler run it as soon as possible.
     */
    private class MinDelayTask
    {
        final long startMillis = System.currentTimeMillis();
        final AlertDialog dialog = showDownloadingDialog(false);
        final Runnable action;

        MinDelayTask(final Runnable action)
        {
            this.action = action;
        }

        private void runAndDismiss()
        {
            action.run();
            dialog.dismiss();
        }

        public void waitAndRun()
        {
            // If the screen has stopped, nothing is posted, so the action does not run.
            if (!isStarted()) return;
            App.mainHandler.postDelayed(this::runAndDismiss, 4000 - (System.currentTimeMillis() - startMillis));
        }
    }

    /**
     * Downloads and unpacks menu.zip for one translation on the calling thread. With a dialog it
     * ends by posting PostDownload; with a null dialog (the update path) it returns after the
     * download. idx is not final because an IOException sets it to -1 to report failure.
     */
    private class DownloadTask implements Runnable
    {
        int idx;
        final AlertDialog dialog;
        final boolean skipDownload;

        DownloadTask(final int idx, final AlertDialog dialog, final boolean skipDownload)
        {
            this.dialog = dialog;
            this.idx = idx;
            this.skipDownload = skipDownload;
        }

        @Override
        public void run()
        {
            if (!isStarted()) return;
            // minimum time to show the dialog is 4 s
            final long minEndMillis = System.currentTimeMillis() + 4000;
            // activateLanguage passes skipDownload as true when menu.xml already exists, so only
            // the minimum wait and the PostDownload step run.
            if (!skipDownload)
            {
                // The schema is copied from the app assets into the translation directory before
                // the menu archive is unpacked next to it.
                final String TTS_XSD = "menu.xsd", ZIP = "menu.zip";
                // make sure the schema is available
                FileUtils.copyAsset(TTS_XSD,
                    TranslationManager.getDirPath(idx) + TTS_XSD, false, false);
                final String ttsZip = TranslationManager.getDirPath(idx) + ZIP;
                try
                {
                    // The archive is written into the translation directory; the unzip step
                    // expands it in place.
                    DownloadManager.getInstance().downloadFromHosts(ttsZip,
                        ZIP, Track.aux(idx), 0);
                    FileUtils.unzip(ttsZip, null, true, true, null);
                    // Writing the host's menu version to menuVrs lets onBindViewHolder compare it
                    // later; without the file that check falls back to "100".
                    FileUtils.writeText(TranslationManager.getDirPath(idx) + "menuVrs",
                        String.valueOf(langs.getMenuVersion(idx)), 1);
                    AppLog.logDebug("'%s' downloaded and unzipped", ttsZip);
                }
                catch (SecurityException se)
                {
                    // Disk errors get a crash dialog with their own code (12 for
                    // SecurityException, 13 for IllegalStateException) and return without posting
                    // PostDownload.
                    AppDialogs.showCrashDialog(12, R.string.diskErr, se);
                    return;
                }
                catch (IllegalStateException ise)
                {
                    AppDialogs.showCrashDialog(13, R.string.diskFullErr, ise);
                    return;
                }
                catch (IOException e)
                {
                    // A network or IO failure clears the partly written translation directory, and
                    // -1 tells PostDownload to show the error.
                    FileUtils.deleteFiles(TranslationManager.getDirPath(idx), true, false, null);
                    idx = -1;
                }
            }
            // On the update path no dialog exists, and MinDelayTask handles the UI instead.
            if (dialog == null) return;
            // make sure we wait at least 4 s before proceeding
            UiUtils.sleepMillis(minEndMillis - System.currentTimeMillis());
            // The result is handled on the main thread because PostDownload changes dialogs and
            // may finish the activity.
            App.mainHandler.post(new PostDownload(idx, dialog));
        }
    }

    /**
     * Shows one row per translation plus a footer row of view type 1 after them. updatedFlags is
     * indexed by translation index and sized when the adapter is built; onStart creates a new
     * adapter, so the flags reset each time the screen starts.
     */
    private class LangAdapter extends RecyclerView.Adapter<RowHolder>
    {
        final boolean[] updatedFlags = new boolean[TranslationManager.getCount()];

        private final LayoutInflater inflater = LayoutInflater.from(LangActivity.this);

        LangAdapter()
        {
            // Item ids are the positions themselves, so they are stable only while the row order
            // stays fixed.
            setHasStableIds(true);
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onBindViewHolder(final RowHolder rh, final int position)
        {
            if (rh.isFooter) return;

            // Adapter positions map to translation indexes through the permutation built in
            // onStart.
            final int id = positions.orderAt(position);
            // the default translation gets no visible row
            if (id == TranslationManager.defaultIndex)
            {
                // The views are made INVISIBLE rather than GONE, so the default translation still
                // takes up a blank row; onStart moves it to the last position before the footer.
                rh.setRowVisible(false);
                return;
            }
            rh.setRowVisible(true);

            final boolean isSelected = (id == selected);
            rh.tagAll();
            rh.radio.setChecked(isSelected);
            // The first bound label's size becomes the base size, kept in a static field that
            // later instances share; the selected row is drawn 1.2 times larger, for example 40 px
            // becomes 48 px.
            if (textSize == 0)
                textSize = rh.label.getTextSize();
            if (isSelected)
            {
                rh.label.setTypeface(null, Typeface.BOLD_ITALIC);
                rh.label.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * 1.2f);
                rh.label.setTextScaleX(1.1f);
                rh.label.setTextColor(selectedColor);
            }
            else
            {
                rh.label.setTypeface(null, Typeface.NORMAL);
                rh.label.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                rh.label.setTextScaleX(1.0f);
                rh.label.setTextColor(normalColor);
            }
            rh.label.setText(TranslationManager.getInstance().getLanguageName(null, id));
            if (TranslationManager.isDownloaded(id))
            {
                rh.trashButton.setVisibility(View.VISIBLE);
                // Delete is enabled only while more than one translation is downloaded, so the
                // last downloaded one cannot be removed from here.
                rh.trashButton.setEnabled(langs.countDownloaded() > 1);
                // Each file holds a version number, and a null result counts as a missing file.
                String jsonVrs = FileUtils.readText(TranslationManager.getDirPath(id) + "jsonVrs");
                String htmlVrs = FileUtils.readText(TranslationManager.getDirPath(id) + "htmlVrs");
                String playlistsVrs = FileUtils.readText(TranslationManager.getDirPath(id) + "playlistVrs");
                String menuVrs = FileUtils.readText(TranslationManager.getDirPath(id) + "menuVrs");
                // A missing menuVrs is read as 100, so the menu counts as outdated only when the
                // host's menu version is greater than 100.
                if (menuVrs == null) menuVrs = "100";
                // If any of the json, html or playlist version files is missing, all four flags
                // are cleared, even when the menu is outdated.
                if (htmlVrs == null || jsonVrs == null || playlistsVrs == null)
                {
                    // no version files: nothing to update
                    rh.playlistOutdated = rh.menuOutdated = rh.htmlOutdated = rh.jsonOutdated = false;
                }
                else
                {
                    // Values are trimmed so surrounding whitespace does not make parseInt throw;
                    // any other non-numeric content still throws NumberFormatException.
                    jsonVrs = jsonVrs.trim();
                    htmlVrs = htmlVrs.trim();
                    playlistsVrs = playlistsVrs.trim();
                    menuVrs = menuVrs.trim();
                    AppLog.logDebug("%s json intVrs=%s hostVrs=%d", TranslationManager.getCode(id), jsonVrs, langs.getJsonVersion(id));
                    // Each flag is true when the local number is below the host's, for example a
                    // stored "3" against host version 4.
                    rh.jsonOutdated = Integer.parseInt(jsonVrs) < langs.getJsonVersion(id);
                    AppLog.logDebug("%s html intVrs=%s hostVrs=%d", TranslationManager.getCode(id), htmlVrs, langs.getHtmlVersion(id));
                    rh.htmlOutdated = Integer.parseInt(htmlVrs) < langs.getHtmlVersion(id);
                    AppLog.logDebug("%s menu appVrs=%s hostVrs=%d", TranslationManager.getCode(id), menuVrs, langs.getMenuVersion(id));
                    rh.menuOutdated = Integer.parseInt(menuVrs) < langs.getMenuVersion(id);
                    AppLog.logDebug("%s playlists appVrs=%s hostVrs=%d", TranslationManager.getCode(id), playlistsVrs, langs.getPlaylistVersion(id));
                    rh.playlistOutdated = Integer.parseInt(playlistsVrs) < langs.getPlaylistVersion(id);
                }
                final boolean outdated = rh.jsonOutdated || rh.htmlOutdated || rh.menuOutdated || rh.playlistOutdated;
                // The update button shows only if some part is outdated and this adapter has not
                // already updated the translation; INVISIBLE keeps the row layout steady.
                rh.updateButton.setVisibility(updatedFlags[id] || !outdated ? View.INVISIBLE : View.VISIBLE);
            }
            else
            {
                rh.trashButton.setVisibility(View.INVISIBLE);
                rh.updateButton.setVisibility(View.INVISIBLE);
            }
        }

        @NonNull @Override
        public RowHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int type)
        {
            // Both view types use the same layout, and RowHolder hides every child for the footer
            // type.
            return new RowHolder(inflater.inflate(R.layout.lang_item,
                parent, false), type);
        }

        @Override
        public int getItemCount()
        {
            // The extra item is the footer.
            return TranslationManager.getCount() + 1;
        }

        @Override
        public long getItemId(final int position)
        {
            return position;
        }

        @Override
        public int getItemViewType(final int position)
        {
            // Only the position equal to the translation count is the footer.
            return position < TranslationManager.getCount() ? 0 : 1;
        }
    }

    /**
     * Holds a row's views and the outdated flags computed at the last bind, which updateClick
     * reads to decide what to download.
     */
    private class RowHolder extends RecyclerView.ViewHolder
    {
        final AppCompatRadioButton radio;
        final AppCompatTextView label;
        final AppCompatImageButton infoButton;
        final AppCompatImageButton updateButton;
        final AppCompatImageButton trashButton;

        final boolean isFooter;
        boolean jsonOutdated, htmlOutdated, menuOutdated, playlistOutdated;

        RowHolder(View v, final int type)
        {
            super(v);
            radio = v.findViewById(R.id.trsSet);
            radio.setOnClickListener(selectClick);
            label = v.findViewById(R.id.trsLang);
            label.setOnClickListener(selectClick);
            infoButton = v.findViewById(R.id.trsInfo);
            infoButton.setOnClickListener(infoClick);
            updateButton = v.findViewById(R.id.trsUpdate);
            updateButton.setOnClickListener(updateClick);
            trashButton = v.findViewById(R.id.trsTrash);
            trashButton.setOnClickListener(trashClick);
            isFooter = (type == 1);
            if (isFooter)
            {
                radio.setVisibility(View.INVISIBLE);
                label.setVisibility(View.INVISIBLE);
                infoButton.setVisibility(View.INVISIBLE);
                updateButton.setVisibility(View.INVISIBLE);
                trashButton.setVisibility(View.INVISIBLE);
            }
        }

        void setRowVisible(final boolean visible)
        {
            // INVISIBLE keeps each child's space in the layout, unlike GONE.
            final int visibility = visible ? View.VISIBLE : View.INVISIBLE;
            radio.setVisibility(visibility);
            label.setVisibility(visibility);
            infoButton.setVisibility(visibility);
            updateButton.setVisibility(visibility);
            trashButton.setVisibility(visibility);
        }

        /**
         * Every clickable child points back to this holder, so the shared listeners can recover
         * the position and the flags from the clicked view.
         */
        void tagAll()
        {
            radio.setTag(this);
            label.setTag(this);
            infoButton.setTag(this);
            updateButton.setTag(this);
            trashButton.setTag(this);
        }
    }

    /**
     * Static values shared by every instance; onCreate sets the colors again, but textSize keeps
     * the first size measured.
     */
    private static int selectedColor, normalColor;
    private static float textSize;

    private Activity activity;
    // disables navigation and the FAB while busy or deleting
    private volatile boolean locked;
    // set while the disclaimer is being fetched or shown
    private boolean busy;
    /**
     * Static so a new instance of the screen still sees a deletion in progress, and setBusy keeps
     * the screen locked until it ends.
     */
    private static volatile boolean deleting;
    private AlertDialog dialog;
    /**
     * Maps adapter positions to translation indexes; it is null between onStop and the next
     * onStart.
     */
    private Permutation<String> positions;

    private LangAdapter adapter;
    private ActionBar actionBar;
    private FloatingActionButton fab;
    private RecyclerView langList;

    private TranslationManager langs;

    // index of currently selected 'Radio'
    private volatile int selected;

    /**
     * Selecting a row unlocks the screen unless a deletion is running, and rebinds every row so
     * the bold style moves to the new choice.
     */
    private final View.OnClickListener selectClick = (final View v) ->
    {
        final RowHolder rh = (RowHolder)v.getTag();
        final int position = rh.getBindingAdapterPosition();
        selected = positions.orderAt(position);
        setBusy(false);
        adapter.notifyDataSetChanged();
    };

    private final View.OnClickListener infoClick = (final View v) ->
    {
        final RowHolder rh = (RowHolder)v.getTag();
        final int position = rh.getBindingAdapterPosition();
        final int id = positions.orderAt(position);
        // Name and description come from the translation manager and are shown in a dialog.
        final String name = langs.getDisplayName(id);
        final String info = langs.getDescription(id);
        new LanguageInfoDialog(activity, name, info).show();
    };

    /**
     * The worker downloads the menu first and then any json, html or playlist data, using the
     * flags from the row's last bind. MinDelayTask then posts the UI update to the main thread, at
     * least 4 s after its dialog appeared.
     */
    private final View.OnClickListener updateClick = (final View v) ->
    {
        final RowHolder rh = (RowHolder)v.getTag();
        final int position = rh.getBindingAdapterPosition();
        final int id = positions.orderAt(position);
        final MinDelayTask task = new MinDelayTask(() ->
        {
            // Posted from the worker through MinDelayTask, so the adapter change runs on the main
            // thread; a screen stopped since has no adapter, and onStart's new one reads the files.
            if (adapter != null)
            {
                adapter.updatedFlags[id] = true;
                adapter.notifyItemChanged(position);
            }
            // When the menu changed, switchTranslation is called for this index with no completion
            // callback.
            if (rh.menuOutdated)
                langs.switchTranslation(id, null);
            if (rh.playlistOutdated)
                VerseIndexDb.releaseInstance();
        });
        new Thread(() ->
        {
            // With a null dialog, DownloadTask runs synchronously on this worker and posts
            // nothing.
            if (rh.menuOutdated)
                new DownloadTask(id, null, false).run();
            if (rh.jsonOutdated || rh.htmlOutdated || rh.playlistOutdated)
                langs.download(id, true, rh.jsonOutdated, rh.htmlOutdated, rh.playlistOutdated, null);
            task.waitAndRun();
        }).start();
    };

    private final View.OnClickListener trashClick = (final View v) ->
    {
        final RowHolder rh = (RowHolder)v.getTag();
        final int position = rh.getBindingAdapterPosition();
        final int id = positions.orderAt(position);
        // Size counts the translation directory plus the audio files under playDir that match the
        // code, rounded down to whole MiB; 3.5 MiB plus 1.2 MiB shows as 4.
        final String trsPath = App.rootDir + TranslationManager.getDirPath(id);
        final double trsBytes = FileUtils.getSize(trsPath, null);
        final double audioBytes = FileUtils.getSize(App.playDir, TranslationManager.getCode(id));
        final int mb = (int) Math.floor((trsBytes + audioBytes) / (1024 * 1024));
        final String msg = App.getFormatted(R.string.delTrsDlog, mb);
        UiUtils.showDoubleDialog(LangActivity.this, 0, msg,
            R.string.ok, R.string.cancel, (dlg, which) ->
        {
            if (which == DialogInterface.BUTTON_POSITIVE)
            {
                // The button is disabled at once so a second tap cannot start another deletion of
                // the same translation.
                v.setEnabled(false);
                // Deleting the selected translation first goes through StreamerClient and clears
                // the selection; any other translation is deleted right away.
                if (id == selected)
                    StreamerClient.startAndConnect(LangActivity.this, () -> deleteConfirmed(id));
                else
                    deleteLanguage(id);
            }
        });
    };

    // executed when user confirms deleting the selected lang via the 'trash' button
    private void deleteConfirmed(final int id)
    {
        // The connect callback may arrive after the screen has stopped.
        if (!isStarted()) return;
        selected = -1;
        deleteLanguage(id);
    }

    /**
     * Shows a modal dialog and locks the screen while the worker removes the translation and its
     * playlist entries, then posts the cleanup at least 3000 ms after the start; if removal takes
     * 1000 ms the post waits 2000 ms.
     */
    private void deleteLanguage(final int id)
    {
        final AlertDialog dialog = showDeletingDialog();
        deleting = true;
        setBusy(true);
        final long minEndMillis = System.currentTimeMillis() + 3000;
        new Thread(() ->
        {
            langs.removeTranslation(id, true);
            PlaylistStore.getInstance().deleteByType(id);
            App.mainHandler.postDelayed(() ->
            {
                // The adapter is null if the screen stopped during the deletion.
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                dialog.dismiss();
                deleting = false;
                // After deleting the selected translation, selected is -1, so the screen stays
                // locked until the user picks another one.
                if (selected >= 0)
                    setBusy(false);
            }, minEndMillis - System.currentTimeMillis());
        }).start();
    }

    /**
     * The dialog is non-cancelable with its OK button hidden; PostDownload either closes it or
     * turns it into an error message.
     */
    private void downloadLanguage(final int id, final boolean skipDownload)
    {
        final AlertDialog dialog = showDownloadingDialog(true);
        new Thread(new DownloadTask(id, dialog, skipDownload)).start();
    }

    /**
     * Completion callback for switchTranslation in activateLanguage; the verse index is released
     * before listeners are notified.
     */
    private void refreshLanguages()
    {
        VerseIndexDb.releaseInstance();
        langs.notifyListeners();
    }

    /**
     * Returns true only when the translation is switched at once. The offline, too-new, disclaimer
     * and download branches all return false, so onFabOk keeps the screen open while they finish
     * asynchronously.
     */
    private boolean activateLanguage(final int id)
    {
        boolean ready = false;
        final File menu = new File(App.rootDir + TranslationManager.getDirPath(id) + "menu.xml");
        final boolean menuExists = menu.exists();
        // Switching needs both the menu file under rootDir and a downloaded translation; the
        // presence of the menu alone leads to the download branch with skipDownload set.
        if (menuExists && TranslationManager.isDownloaded(id))
        {
            langs.switchTranslation(id, this::refreshLanguages);
            PlaylistStore.getInstance().deleteByType(id);
            ready = true;
        }
        else
        {
            // No menu available, check to see if we are offline
            if (!DownloadManager.updateOnlineStatus())
            {
                // While offline the selection is cleared and the screen locked; the notice's retry
                // action calls retryActivate with the same index.
                AppDialogs.showOfflineNotice(true, () -> retryActivate(id));
                selected = -1;
                setBusy(true);
                adapter.notifyDataSetChanged();
            }
            else
            {
                // not downloaded, must download - first, check version
                if (langs.getMinVersion(id) > UiUtils.versionToCode(App.versionName))
                {
                    // The translation needs a newer app version than the running one, so the user
                    // is told to update and the selection is cleared.
                    UiUtils.showDialogRes(this, 0, R.string.updateMsg,
                        0, null);
                    selected = -1;
                    setBusy(true);
                    adapter.notifyDataSetChanged();
                }
                else
                {
                    // The disclaimer is fetched only when no menu exists yet; otherwise the
                    // download starts, and it is skipped if the menu is already there.
                    if (langs.hasDisclaimer(id) && !menuExists)
                        showFetchingDisclaimer(id, (dlg, which) -> onDisclaimerChoice(id, dlg, which));
                    else
                        downloadLanguage(id, menuExists);
                }
            }
        }
        return ready;
    }

    /**
     * The busy argument is separate from the busy field; a running deletion locks the screen
     * whatever the argument is. onBackPressed checks the locked flag, and home, up and the FAB are
     * disabled to match.
     */
    private void setBusy(final boolean busy)
    {
        locked = busy || deleting;
        actionBar.setDisplayShowHomeEnabled(!locked);
        actionBar.setDisplayHomeAsUpEnabled(!locked);
        fab.setEnabled(!locked);
    }

    // Called when the activity will start interacting with the user.
    @Override
    protected void onResume()
    {
        AppLog.traceDebug();
        super.onResume();
    }

    // Called when the activity is going into the background.
    @Override
    protected void onPause()
    {
        AppLog.traceDebug();
        super.onPause();
    }

    // Called as part of the activity lifecycle when an activity is going into
    // the background, but has not (yet) been killed.
    @Override
    public void onSaveInstanceState(@NonNull final Bundle outState)
    {
        AppLog.logDebug(outState);
        super.onSaveInstanceState(outState);
    }

    // Called when the activity is re-initialized from a previously saved
    // state. The counterpart to onSaveInstanceState().
    @Override
    protected void onRestoreInstanceState(@NonNull final Bundle savedInstanceState)
    {
        AppLog.logDebug(savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
    }

    /** Called when the activity is moved into the foreground */
    @Override
    protected void onRestart()
    {
        AppLog.traceDebug();
        super.onRestart();
    }

    // Called when the activity is created or re-created
    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        AppLog.logDebug("savedInstanceState=%s", savedInstanceState);
        setTheme(App.nightMode ? R.style.DarkAppTheme : R.style.AppTheme);
        super.onCreate(savedInstanceState);
        // Finishing before setContentView leaves the views unset, and Android goes from here to
        // onDestroy without calling onStart.
        if (App.shuttingDown)
        {
            finish();
            return;
        }
        setContentView(R.layout.lang_activity);

        // Colors are stored in the static fields that onBindViewHolder uses for the selected and
        // normal rows.
        selectedColor = App.getThemeColor(16);
        normalColor   = App.getThemeColor(17);

        langs = TranslationManager.getInstance();
        activity = this;

        // Toolbar as action bar
        final Toolbar toolbar = findViewById(R.id.trsToolBar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();

        fab = findViewById(R.id.trsOk);

        langList = findViewById(R.id.trsList);
        langList.setLayoutManager(new LinearLayoutManager(this));
        // Rows do not change the list's own size, so RecyclerView can skip re-measuring it.
        langList.setHasFixedSize(true);
        langList.addItemDecoration(new RowDividerDecoration(this));
    }

    /**
     * Runs once StreamerClient has connected; the screen closes only when activateLanguage
     * switched at once.
     */
    private void onFabOk()
    {
        if (activateLanguage(selected))
            finish();
    }

    public void fabClicked(final View view)
    {
        AppLog.logDebug("selTrs=%d", selected);
        // Choosing the current downloaded translation acts like Back without reactivating it.
        if (selected == App.trsIndex && TranslationManager.isDownloaded(selected))
        {
            onBackPressed();
            return;
        }
        // busy is true while a disclaimer is being fetched or shown; then a working dialog is
        // shown instead, and it is kept in dialog until it is dismissed.
        if (!busy)
        {
            StreamerClient.startAndConnect(this, () -> onFabOk());
        }
        else
        {
            dialog = UiUtils.showDialogRes(this, R.string.trsWorkingTitle,
                R.string.trsWorkingMsg, R.string.ok, null);
            dialog.setOnDismissListener(this::onActionDialogDismiss);
        }
    }

    @Override
    public void onBackPressed()
    {
        AppLog.logDebug("trs=%s selTrs=%d", App.trsIndex, selected);
        // Back is ignored while the screen is locked.
        if (locked) return;
        // don't allow leaving without a downloaded language
        if (App.trsIndex < 0 || !TranslationManager.isDownloaded(App.trsIndex))
        {
            // With no usable current translation, Back tries to activate the selected one instead,
            // through fabClicked with a null view.
            fabClicked(null);
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull final MenuItem item)
    {
        AppLog.logDebug(item);
        // Every menu item, including home or up, is treated as Back; posting it sends it through
        // the locked check in onBackPressed.
        App.mainHandler.post(this::onBackPressed);
        return true;
    }

    /**
     * Builds the row order and attaches the adapter.
     */
    @Override
    protected void onStart()
    {
        AppLog.traceDebug();
        super.onStart();
        // Working lists per index, names are sorted with KJV first
        List<String> codes = langs.getCodeList();
        // Each entry takes the name for index i and the code from getCodeOrCurrent, so sorting
        // fixes the display order.
        final List<LangEntry> all = new ArrayList<>(codes.size());
        for (int i = 0; i < codes.size(); ++i)
        {
            all.add(new LangEntry(langs.getLanguageName(null, i), langs.getCodeOrCurrent(i)));
        }
        Collections.sort(all);

        // reorder the positions to follow the sorted names
        positions = new Permutation<>(codes);
        for (int i = 0; i < TranslationManager.getCount(); ++i)
        {
            final String code = all.get(i).code;
            positions.moveRange(i, codes.indexOf(code));
            codes = positions.toList();
        }
        // Default translation last
        positions.moveRange(positions.size() - 1, positions.positionOf(TranslationManager.defaultIndex));

        dialog = null;
        busy = false;
        // With no current translation the screen starts locked, so the user cannot leave until one
        // is selected.
        setBusy(App.trsIndex < 0);
        selected = App.trsIndex;
        // A new adapter also resets updatedFlags, so the update buttons reflect the version files
        // again.
        adapter = new LangAdapter();
        langList.setAdapter(adapter);
    }

    /** Called when the activity is becoming invisible */
    @Override
    protected void onStop()
    {
        AppLog.traceDebug();
        // Detaching the adapter and clearing positions is why posted callbacks check for a null
        // adapter or isStarted().
        positions = null;
        dialog = null;
        adapter = null;
        langList.setAdapter(null);
        super.onStop();
    }

    /** Called just before the activity is destroyed */
    @Override
    protected void onDestroy()
    {
        AppLog.traceDebug();
        activity = null;
        langList = null;
        fab = null;
        actionBar = null;
        langs = null;
        super.onDestroy();
    }

    // fetches the disclaimer off the UI thread
    private void fetchDisclaimer(final int id, final DialogInterface.OnClickListener listener)
    {
        // Runs on the worker thread that showFetchingDisclaimer starts, and sets busy so a FAB tap
        // shows the working dialog meanwhile.
        if (!isStarted()) return;
        FileUtils.ensureDir(TranslationManager.getDirPath(id));
        boolean fetched = true;
        busy = true;
        // These defaults cover an IllegalStateException; a SecurityException switches to code 10
        // and the disk error message.
        int errCode = 11;
        int msg = R.string.diskFullErr;
        RuntimeException error = null;
        try
        {
            DownloadManager.getInstance().downloadFromHosts(
                TranslationManager.getDirPath(id) + "disclaimer.html",
                "disclaimer.html", Track.aux(id),
                0);
        }
        catch (SecurityException se)
        {
            error = se;
            errCode = 10;
            msg = R.string.diskErr;
        }
        catch (IllegalStateException ise)
        {
            error = ise;
        }
        catch (IOException e)
        {
            // A network failure is not a crash; it leads to showFetchFailure on the main thread.
            fetched = false;
        }
        if (error != null)
        {
            AppDialogs.showCrashDialog(errCode, msg, error);
            busy = false;
            return;
        }
        // ... and come back to the UI thread!
        final boolean fetchOk = fetched;
        // Dismissing the disclaimer or the failure dialog clears busy and closes any working
        // dialog that fabClicked opened.
        final DialogInterface.OnDismissListener canceller = (dlg) ->
        {
            busy = false;
            if (dialog != null)
                dialog.dismiss();
        };
        App.mainHandler.post(fetchOk ?
            (() -> showDisclaimer(id, listener, canceller)) :
            (() -> showFetchFailure(id, canceller)));
    }

    private void showDisclaimer(final int id, final DialogInterface.OnClickListener listener,
        final DialogInterface.OnDismissListener canceller)
    {
        // Any working dialog is closed first, and the disclaimer cannot be cancelled, so the user
        // must accept or decline it.
        if (!isStarted()) return;
        if (dialog != null)
            dialog.dismiss();
        final Dialog disclaimer = UiUtils.showDoubleDialog(this, 0,
            VerseHtml.toSpanned(FileUtils.readText(
                TranslationManager.getDirPath(id) + "disclaimer.html")),
            R.string.accept, R.string.noAccept, listener);
        disclaimer.setOnDismissListener(canceller);
        disclaimer.setCancelable(false);
    }

    /**
     * Clears the translation directory, closes any working dialog and shows the network error;
     * closing that dialog runs the canceller.
     */
    private void showFetchFailure(final int id, final DialogInterface.OnDismissListener listener)
    {
        if (!isStarted()) return;
        // remove whatever was fetched for this translation
        FileUtils.deleteFiles(TranslationManager.getDirPath(id), true, false, null);

        if (dialog != null)
            dialog.dismiss();
        UiUtils.showDialogRes(this, R.string.internetErr, R.string.trsFailMsg, R.string.ok, null)
            .setOnDismissListener(listener);
    }

    /**
     * Accept starts a full download, and decline deletes the fetched files and rebinds that row;
     * dismissing the disclaimer also clears busy through the canceller.
     */
    private void onDisclaimerChoice(final int id, final DialogInterface dialog, final int button)
    {
        switch (button)
        {
            case DialogInterface.BUTTON_POSITIVE:
                downloadLanguage(id, false);
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                // disclaimer declined: remove whatever was fetched
                FileUtils.deleteFiles(TranslationManager.getDirPath(id), true, false, null);
                adapter.notifyItemChanged(positions.positionOf(id));
                break;
        }
    }

    /**
     * Retry from the offline notice: restores the selection, keeps the screen locked and runs
     * activation again.
     */
    private void retryActivate(final int id)
    {
        selected = id;
        setBusy(true);
        adapter.notifyDataSetChanged();
        activateLanguage(selected);
    }

    /**
     * Clears the reference so dialog cleanup elsewhere skips a dialog that is already gone.
     */
    private void onActionDialogDismiss(final DialogInterface di)
    {
        dialog = null;
    }

    private AlertDialog showDeletingDialog()
    {
        final AlertDialog dialog = new AlertDialog.Builder(this)
            .setMessage(App.getString(R.string.deletingTrs)).show();
        // The deleting dialog cannot be cancelled; deleteLanguage dismisses it after the minimum
        // wait.
        dialog.setCancelable(false);
        return dialog;
    }

    private void showFetchingDisclaimer(final int id, final DialogInterface.OnClickListener listener)
    {
        Toast.makeText(App.appContext, App.getString(R.string.fetchingDisclaimer),
            Toast.LENGTH_SHORT).show();
        // The fetch runs off the UI thread; fetchDisclaimer posts the dialog back to the main
        // thread.
        new Thread(() -> fetchDisclaimer(id, listener)).start();
    }

    private AlertDialog showDownloadingDialog(final boolean notCancelable)
    {
        final AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle(App.getString(R.string.downloading))
            .setMessage(App.getString(R.string.newTrsMsg))
            .setPositiveButton(R.string.ok, null)
            .show();
        // With notCancelable false, as MinDelayTask uses it, the OK button stays visible and the
        // dialog can be closed early.
        if (notCancelable)
        {
            dialog.setCancelable(false);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setVisibility(View.INVISIBLE);
        }
        return dialog;
    }
}
