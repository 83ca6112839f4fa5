/*
 * Lets the user edit app preferences: checkboxes from a table map onto boolean preferences, two
 * number fields are clamped before saving, a spinner picks the font size, and an auxiliary index
 * option searches, confirms, then wipes and rebuilds content on a worker thread. Most changes are
 * saved to App.prefs as they happen; onPause pushes playback, file cap, shuffle and Wi-Fi settings
 * into the running services. Leaving by back or Up reports theme or restart needs through a
 * restartApp result extra. When StreamService supplies a launch intent, setup is skipped and that
 * intent is started on destroy.
 */
package org.galrovia.ui;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NavUtils;

import app.core.App;
import app.core.BaseActivity;
import app.core.IndexUpdater;
import app.core.Playlist;
import app.core.TranslationManager;
import app.database.PlaylistStore;
import app.database.UrlModTimeDb;
import app.bible.tree.MenuDb;
import app.util.AppLog;
import app.util.DownloadManager;
import app.util.FileUtils;
import app.util.UiUtils;
import app.util.VerseHtml;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.galrovia.bible.R;
import org.galrovia.streamer.FileSizeCap;
import org.galrovia.streamer.StreamService;

public class SettingsActivity extends BaseActivity {

    /**
     * Binds one checkbox view id to its preference key; reloadsOnChange marks settings whose
     * change sets App.reloadNeeded and App.listStale.
     */
    private static class CheckBoxSetting {
        final int id;
        final String prefKey;
        final boolean reloadsOnChange;

        private CheckBoxSetting(int id, String prefKey, boolean reloadsOnChange) {
            this.id = id;
            this.prefKey = prefKey;
            this.reloadsOnChange = reloadsOnChange;
        }
    }

    /**
     * Sixteen boxes; onCreate wires skipIntros, useMusic and useAuxIndex to their own handlers and
     * the rest to onPrefClicked. Some keys differ from the view id, e.g. skipIntros saves under
     * skipIntro and useSleepTimer under sleep.
     */
    private static final CheckBoxSetting[] settingBoxes = {
            new CheckBoxSetting(R.id.nightMode, "nightMode", false),
            new CheckBoxSetting(R.id.scrollText, "scrollText", true),
            new CheckBoxSetting(R.id.scrollAppBar, "scrollAppBar", false),
            new CheckBoxSetting(R.id.sortBooks, "sortBooks", false),
            new CheckBoxSetting(R.id.manPlay, "manPlay", false),
            new CheckBoxSetting(R.id.showRings, "showRings", false),
            new CheckBoxSetting(R.id.shuffleChaps, "shuffleChaps", false),
            new CheckBoxSetting(R.id.skipIntros, "skipIntro", false),
            new CheckBoxSetting(R.id.exceptFirst, "exceptFirst", false),
            new CheckBoxSetting(R.id.showRed, "showRed", true),
            new CheckBoxSetting(R.id.useFontSize, "useFontSize", true),
            new CheckBoxSetting(R.id.onlyWiFi, "onlyWiFi", false),
            new CheckBoxSetting(R.id.useFileCap, "useFileCap", false),
            new CheckBoxSetting(R.id.useSleepTimer, "sleep", false),
            new CheckBoxSetting(R.id.useMusic, "useMusic", false),
            new CheckBoxSetting(R.id.useAuxIndex, "useAuxIndex", true)
    };

    /**
     * Spinner positions 0 to 3; the chosen position is stored as fontSize, with 2 as default.
     */
    private static final int[] sizeLabels = {
            R.string.sizeSmallest, R.string.sizeSmaller,
            R.string.sizeLarger, R.string.sizeLargest
    };
    private AppCompatSpinner fontSpinner;
    /**
     * Stays null on the forwarding path where onCreate returns early.
     */
    private SharedPreferences.Editor prefsEditor;
    /**
     * Set after an aux rebuild, so applyThemeChanges reports restartApp 2 even with no theme
     * change.
     */
    private boolean restartPending;
    /**
     * Shuffle setting on entry; onPause resets shuffle orders only when it differs.
     */
    private boolean shuffleOriginal;
    /**
     * Wi-Fi-only setting captured in onStart for comparison in onPause.
     */
    private boolean onlyWifiOriginal;
    /**
     * Non-null when StreamService supplied a launch intent; onCreate then skips setup and
     * onDestroy starts it.
     */
    private Intent pendingIntent;
    /**
     * Set when the aux dialog is confirmed, so its dismiss listener does not undo the checkbox.
     */
    private boolean auxPending;
    /**
     * True while an aux rebuild runs; back presses are ignored meanwhile.
     */
    private boolean searching;
    private AppCompatCheckBox auxCheckBox;
    private AppCompatEditText auxEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppLog.logDebug("savedInstanceState=%s", savedInstanceState);
        // The theme is set before super.onCreate so the views are inflated with it.
        setTheme(App.nightMode ? R.style.DarkAppTheme : R.style.AppTheme);
        super.onCreate(savedInstanceState);
        pendingIntent = StreamService.getLaunchIntent(this);
        if (pendingIntent != null) {
            return;
        }
        setContentView(R.layout.settings_activity);
        // One editor for the whole screen; each handler applies its own change immediately.
        prefsEditor = App.prefs.edit();

        final Toolbar toolbar = findViewById(R.id.settingsToolBar);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        View.OnClickListener listener = (v) -> onPrefClicked(v);
        for (CheckBoxSetting setting : settingBoxes) {
            AppCompatCheckBox box = findViewById(setting.id);
            box.setTag(setting);
            // A missing preference falls back to the layout's checked state.
            box.setChecked(App.prefs.getBoolean(setting.prefKey, box.isChecked()));
            if (setting.id == R.id.skipIntros) {
                box.setOnClickListener(v -> onSkipIntroClicked(v));
                // exceptFirst is editable only while skipIntros is checked.
                findViewById(R.id.exceptFirst).setEnabled(box.isChecked());
            } else if (setting.id == R.id.useMusic) {
                box.setOnClickListener(v -> onUseMusicClicked(v));
            } else if (setting.id == R.id.useAuxIndex) {
                auxCheckBox = box;
                box.setOnClickListener(v -> onAuxIndexClicked(v));
            } else {
                box.setOnClickListener(listener);
            }
        }

        AppCompatEditText capEdit = findViewById(R.id.fileCap);
        capEdit.setText(String.valueOf(App.prefs.getInt("fileCap", 100)));
        capEdit.setOnEditorActionListener(this::onFileCapDone);

        AppCompatEditText timerEdit = findViewById(R.id.sleepTimer);
        timerEdit.setText(String.valueOf(App.prefs.getInt("sleepTime", 30)));
        timerEdit.setOnEditorActionListener(this::onSleepTimeDone);

        // When the aux index is not allowed the whole setting is hidden and auxEditText stays
        // null.
        if (App.auxIndexAllowed) {
            restartPending = false;
            auxEditText = findViewById(R.id.auxIndex);
            auxEditText.setText(App.prefs.getString("auxIndex", ""));
        } else {
            findViewById(R.id.auxIndexSetting).setVisibility(View.GONE);
        }

        // Add icons
        CheckBox box = findViewById(R.id.manPlay);
        // The line height sizes the inline icon to match the text.
        final int height = box.getLineHeight();
        CharSequence text = UiUtils.setIconAtChar(this, App.getString(R.string.manPlay), '\u23f5', R.drawable.play_text_icon, height);
        box.setText(text);

        box = findViewById(R.id.showRed);
        box.setText(VerseHtml.toSpanned(App.getString(R.string.redLetters)));

        box = findViewById(R.id.useMusic);
        CharSequence string = VerseHtml.toSpanned(App.getString(R.string.useMusic));
        text = UiUtils.setIconAtChar(this, string, '\u266a', R.drawable.music_library, box.getLineHeight());
        box.setText(text);
        // Without a music folder the music option is shown disabled.
        if (App.musicDir == null) {
            box.setEnabled(false);
        }

        fontSpinner = findViewById(R.id.sizeSpinner);
        shuffleOriginal = App.prefs.getBoolean("shuffleChaps", true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The request code is not checked; the only request is made by onUseMusicClicked. On grant
        // with a music folder found, the toggle that onUseMusicClicked reverted is re-applied and
        // the move-audio confirmation follows.
        if (FileUtils.hasStoragePermission(this)) {
            final String path = FileUtils.getMusicDir();
            if (path != null) {
                App.musicDir = path;
                final AppCompatCheckBox box = findViewById(R.id.useMusic);
                box.setChecked(!box.isChecked());
                AppDialogs.confirmMoveAudio(box, null);
            }
        }
    }

    private void applyThemeChanges() {
        // A finished aux rebuild alone counts as a change.
        boolean changed = restartPending;
        if (App.showRed != App.prefs.getBoolean("showRed", true)) {
            App.showRed = !App.showRed;
            // Live refresh calls are skipped when a restart is already pending.
            if (!restartPending) {
                TranslationManager.setRedLettering(-1);
            }
            changed = true;
        }
        if (App.nightMode != App.prefs.getBoolean("nightMode", false)) {
            App.nightMode = !App.nightMode;
            if (!restartPending) {
                TranslationManager.updateNightMode(-1);
            }
            changed = true;
        }
        if (changed) {
            Intent intent = new Intent();
            Bundle extras = new Bundle();
            // Example: toggling only night mode gives 1, an aux rebuild gives 2 whatever else
            // changed, and with neither no result is set.
            extras.putInt("restartApp", restartPending ? 2 : 1);
            intent.putExtras(extras);
            setResult(RESULT_OK, intent);
        }
    }

    @Override
    public void onBackPressed() {
        AppLog.traceDebug();
        // Leaving is blocked while the rebuild dialog is up.
        if (searching) {
            return;
        }
        applyThemeChanges();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        AppLog.traceDebug();
        // On the forwarding path setup never ran, so only the intent is started.
        if (pendingIntent != null) {
            startActivity(pendingIntent);
        } else {
            // Release memory
            prefsEditor = null;
            fontSpinner.setAdapter(null);
            fontSpinner = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        AppLog.traceDebug();
        // Any menu item is handled as Up, after recording theme changes.
        applyThemeChanges();
        NavUtils.navigateUpFromSameTask(this);
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        AppLog.traceDebug();
        // Defaults here are false for skipIntro and true for exceptFirst.
        StreamService.setSkipIntro(App.prefs.getBoolean("skipIntro", false));
        StreamService.setExceptFirst(App.prefs.getBoolean("exceptFirst", true));
        // A cap of 0 is sent when the file cap is off; otherwise the saved value, default 100.
        FileSizeCap.getInstance().setCapMegabytes(
                App.prefs.getBoolean("useFileCap", false) ?
                        App.prefs.getInt("fileCap", 100) : 0L);
        boolean shuffle = App.prefs.getBoolean("shuffleChaps", true);
        Playlist.setShuffleTracks(shuffle);
        if (shuffleOriginal != shuffle) {
            // Recreate shuffle order
            Playlist.getCurrent().setShuffleOrder(null);
            PlaylistStore.getInstance().loadFavorites().setShuffleOrder(null);
        }
        // A changed Wi-Fi-only setting marks the app offline before updateOnlineStatus is called.
        if (onlyWifiOriginal != App.prefs.getBoolean("onlyWiFi", false)) {
            App.online = false;
        }
        DownloadManager.updateOnlineStatus();
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        AppLog.traceDebug();
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        AppLog.logDebug(savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppLog.traceDebug();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle savedInstanceState) {
        AppLog.logDebug(savedInstanceState);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Cleared on each start so back works again after a stop.
        searching = false;
        AppLog.traceDebug();
        // The red-letter option appears only when the active menu reports a red title.
        findViewById(R.id.showRed).setVisibility(MenuDb.getActive().isRedTitle() ? View.VISIBLE : View.GONE);
        List<String> labels = new ArrayList<>(sizeLabels.length);
        for (int id : sizeLabels) {
            labels.add(App.getString(id));
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        fontSpinner.setAdapter(adapter);
        // Selection is set without animation before the listener is attached.
        fontSpinner.setSelection(App.prefs.getInt("fontSize", 2), false);
        fontSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // Saving a size also turns on useFontSize; callOnClick runs onPrefClicked so that
                // flag is stored and a reload marked.
                prefsEditor.putInt("fontSize", position).apply();
                AppCompatCheckBox box = findViewById(R.id.useFontSize);
                if (!box.isChecked()) {
                    box.setChecked(true);
                    box.callOnClick();
                }
                // A new size marks reload and list refresh even when the box was already on.
                App.reloadNeeded = true;
                App.listStale = true;
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Re-captured on each start, so onPause compares against the value from the latest start.
        onlyWifiOriginal = App.prefs.getBoolean("onlyWiFi", false);
    }

    @Override
    protected void onStop() {
        AppLog.traceDebug();
        super.onStop();
    }

    /**
     * Shows the failure about 3 s after this call, since endDlog minus the current time is that
     * same 3000 ms. Callable from the worker thread because it only posts to the main handler.
     */
    private void failSearchLater(@Nullable Toast searchToast) {
        // Without the aux checkbox there is nothing to reset.
        if (auxCheckBox == null) {
            return;
        }
        long delay;
        long endDlog = System.currentTimeMillis() + 3000;
        // Will re-enable this and change check state
        delay = endDlog - System.currentTimeMillis();
        App.mainHandler.postDelayed(() -> onSearchFailed(searchToast), delay);
    }

    private void onPrefClicked(View view) {
        boolean on = ((AppCompatCheckBox) view).isChecked();
        CheckBoxSetting check = (CheckBoxSetting) view.getTag();
        prefsEditor.putBoolean(check.prefKey, on).apply();
        // Only boxes flagged reloadsOnChange mark content for reload.
        if (check.reloadsOnChange) {
            App.reloadNeeded = true;
            App.listStale = true;
        }
    }

    private void onSkipIntroClicked(View view) {
        boolean checked = ((AppCompatCheckBox) view).isChecked();
        prefsEditor.putBoolean("skipIntro", checked).apply();
        // Keeps exceptFirst editable only while skip intro is on.
        findViewById(R.id.exceptFirst).setEnabled(checked);
    }

    /**
     * Without storage permission the click is undone and both storage permissions are requested
     * with code 0; onRequestPermissionsResult re-applies it on grant.
     */
    private void onUseMusicClicked(View view) {
        AppCompatCheckBox box = (AppCompatCheckBox) view;
        if (!FileUtils.hasStoragePermission(this)) {
            // Undo the toggle until permission is granted
            box.setChecked(!box.isChecked());
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        } else {
            AppDialogs.confirmMoveAudio(box, null);
        }
    }

    /**
     * Clamps to 25..9999 and falls back to 100 for non-numeric text, rewriting the field whenever
     * the value changed: "10" saves 25, "abc" saves 100, "500" stays. Returns false so the editor
     * action is not consumed.
     */
    private boolean onFileCapDone(TextView view, int actionId, KeyEvent event) {
        int cap;
        boolean setClamped = true;
        try {
            cap = Integer.parseInt(view.getText().toString());
            if (cap < 25) {
                cap = 25;
            } else if (cap > 9999) {
                cap = 9999;
            } else {
                setClamped = false;
            }
        } catch (NumberFormatException e) {
            cap = 100;
        }
        if (setClamped) {
            view.setText(String.valueOf(cap));
        }
        prefsEditor.putInt("fileCap", cap).apply();
        return false;
    }

    /**
     * Same scheme with range 5..99 and fallback 30: "120" saves 99, "3" saves 5.
     */
    private boolean onSleepTimeDone(TextView view, int actionId, KeyEvent event) {
        int time;
        boolean setClamped = true;
        try {
            time = Integer.parseInt(view.getText().toString());
            if (time < 5) {
                time = 5;
            } else if (time > 99) {
                time = 99;
            } else {
                setClamped = false;
            }
        } catch (NumberFormatException e) {
            time = 30;
        }
        if (setClamped) {
            view.setText(String.valueOf(time));
        }
        prefsEditor.putInt("sleepTime", time).apply();
        return false;
    }

    /**
     * Runs the wipe with the deleting dialog up for at least 3 s; a null auxIndex only clears
     * content without downloading a new index.
     */
    private void startAuxRebuild(String auxIndex) {
        searching = true;
        // Playback is stopped before its files are removed.
        if (StreamService.isPlaying()) {
            StreamService.resetPlayer();
        }
        final AlertDialog dlog = showDeletingDialog();
        final long endDlog = System.currentTimeMillis() + 3000;
        new Thread(() -> {
            // Delete existing translations
            final String[] reserved = TranslationManager.getCodes();
            // Index i is the position in the codes array; only codes with an existing entry under
            // rootDir are removed.
            for (int i = 0; i < reserved.length; i++) {
                if (new File(App.rootDir + reserved[i]).exists()) {
                    TranslationManager.getInstance().removeTranslation(i, false);
                }
            }
            // Then playlists, menu data and index state are reset and FileSizeCap is refreshed.
            PlaylistStore.getInstance().deleteByType(-1);
            MenuDb.reset();
            IndexUpdater.reset();
            FileSizeCap.getInstance().refresh();
            if (auxIndex != null) {
                try {
                    // The new index is saved as App.indexFileName and the returned time stored as
                    // that file's modification time.
                    long time = DownloadManager.getInstance().downloadIndex(App.indexFileName, auxIndex);
                    UrlModTimeDb.getInstance().setModTime(App.indexFileName, time);
                } catch (Exception e) {
                    // A failed download shows a toast, but the rebuild still finishes.
                    App.mainHandler.post(() -> Toast.makeText(this, R.string.failed, Toast.LENGTH_SHORT).show());
                }
            }
            // Remaining time up to 3 s after start: work of 1.2 s leaves 1.8 s, and work longer
            // than 3 s gives a negative delay, so finishRebuild runs at once.
            long delay = endDlog - System.currentTimeMillis();
            App.mainHandler.postDelayed(() -> finishRebuild(dlog), delay);
        }).start();
    }

    private void finishRebuild(AlertDialog dlog) {
        // The next back or Up reports restartApp 2, and back presses work again.
        restartPending = true;
        searching = false;
        dlog.dismiss();
    }

    /**
     * Runs after either button; auxPending tells a confirmed dialog from a canceled one, and
     * cancel restores the previous check state.
     */
    private void onAuxDismissed(boolean on, DialogInterface d) {
        if (!auxPending) {
            // User canceled
            auxCheckBox.setChecked(!on);
        }
    }

    private void onAuxConfirmed(Editable editable, boolean on, DialogInterface d, int which) {
        // Only the positive button acts; any other close is left to the dismiss listener.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            auxPending = true;
            String auxIndex = editable.toString();
            // The flag and the typed index are saved together.
            prefsEditor.putBoolean("useAuxIndex", on)
                    .putString("auxIndex", auxIndex).apply();
            // Both controls stay disabled after a confirmed rebuild.
            auxCheckBox.setEnabled(false);
            auxEditText.setEnabled(false);
            // Turning off passes null, so the rebuild only clears content.
            startAuxRebuild(on ? auxIndex : null);
        }
    }

    private void showAuxDialog(boolean on) {
        Editable editable = auxEditText.getText();
        // Without text there is nothing to confirm, so the box is left unchecked.
        if (editable == null) {
            auxCheckBox.setChecked(false);
            return;
        }
        // Reset before showing so onAuxDismissed can detect a cancel.
        auxPending = false;
        AlertDialog dlog = UiUtils.showDoubleDialogRes(this, 0, R.string.auxDlogMsg,
                R.string.ok, R.string.cancel, (d, which) -> onAuxConfirmed(editable, on, d, which));
        dlog.setOnDismissListener(d -> onAuxDismissed(on, d));
    }

    private void onAuxIndexClicked(View view) {
        boolean on = auxCheckBox.isChecked();
        // Turning on first checks that the index can be fetched; turning off goes straight to
        // confirmation.
        if (on) {
            Editable editable = auxEditText.getText();
            if (editable == null) {
                failSearchLater(null);
                return;
            }
            String auxIndex = editable.toString();
            // Success is reported no sooner than 3 s after the click.
            long endDlog = System.currentTimeMillis() + 3000;
            Toast searchToast = Toast.makeText(this, App.getFormatted(R.string.searching, auxIndex),
                    Toast.LENGTH_LONG);
            searchToast.show();
            // Disabled until onSearchSuccess or onSearchFailed re-enables it.
            auxCheckBox.setEnabled(false);
            new Thread(() -> {
                try {
                    // An empty index fails at once through the catch path.
                    if (auxIndex.length() == 0) {
                        // Throw; immediate failure
                        throw new Exception();
                    }
                    // Fetches the index with a null file name; only success or failure is used
                    // here.
                    DownloadManager.getInstance().downloadIndex(null, auxIndex);
                    App.mainHandler.postDelayed(() -> onSearchSuccess(searchToast),
                            endDlog - System.currentTimeMillis());
                } catch (Exception e) {
                    // Failure is reported 3 s after it happens, not 3 s after the click.
                    failSearchLater(searchToast);
                }
            }).start();
        } else {
            showAuxDialog(on);
        }
    }

    private void onSearchSuccess(Toast searchToast) {
        auxCheckBox.setEnabled(true);
        searchToast.cancel();
        // Success leads straight to the confirmation dialog with the box on.
        showAuxDialog(true);
    }

    private void onSearchFailed(Toast searchToast) {
        // Reverts the box to off and shows a failed toast.
        auxCheckBox.setChecked(false);
        auxCheckBox.setEnabled(true);
        if (searchToast != null) {
            searchToast.cancel();
        }
        Toast.makeText(this, R.string.failed, Toast.LENGTH_SHORT).show();
    }

    private AlertDialog showDeletingDialog() {
        AlertDialog dlog = new AlertDialog.Builder(this)
                .setMessage(App.getString(R.string.deletingTrs)).show();
        // Not cancelable, so the user cannot close it while the rebuild runs; finishRebuild
        // dismisses it.
        dlog.setCancelable(false);
        return dlog;
    }
}
