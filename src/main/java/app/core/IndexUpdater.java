package app.core;

import static app.core.App.appContext;
import static app.core.App.appUpdated;
import static app.core.App.curTRS;
import static app.core.App.firstRun;
import static app.core.App.indexFileName;
import static app.core.App.prefs;
import static app.core.App.trsIndex;
import static app.core.App.versionName;
import static app.util.AppLog.logError;
import static app.util.AppLog.logInfo;
import static app.util.AppLog.logVerbose;
import static app.util.AppLog.logWarning;

import android.content.SharedPreferences;
import android.widget.Toast;

import androidx.annotation.Nullable;

import app.database.UrlModTimeDb;
import app.util.AppLog;
import app.util.DownloadManager;
import app.util.FileUtils;
import app.util.UiUtils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.galrovia.bible.R;
import org.galrovia.ui.AppDialogs;

public class IndexUpdater {

    private static int indexVersion;

    private static int readVersion(String filePath) {
        try {
            final JSONObject json = FileUtils.readJsonObject(filePath);
            if (json != null) {
                // A missing or non-integer "version" counts as version 0, the same as an
                // unreadable file.
                return json.getInt("version");
            }
        } catch (JSONException ignored) {
        }
        return 0;
    }

    private static boolean ensureIndex(String filePath, boolean load) {
        if (!FileUtils.exists(filePath)) {  // index does not exist
            logInfo("%s does not exist.", filePath);
            if (load) {
                // copy from asset to download dir and update LMD
                logWarning("Installing the embedded version");
                // The asset copy is installed only when the file is absent and load is true; with
                // load false a missing file just returns false.
                FileUtils.copyAsset(App.indexFileName, filePath, false, true);
                FileUtils.copyAsset("assetModTimes.txt", "assetModTimes.txt", false, true);

                // Read the file metadata database and look for the entry corresponding to the index file.
                for (String line : FileUtils.readLines("assetModTimes.txt", true)) {
                    if (line.contains(App.indexFileName)) {
                        // Each line starts with a timestamp followed by a space; a matching line
                        // without a space throws here.
                        final String s = line.substring(0, line.indexOf(' '));
                        UrlModTimeDb.getInstance().setModTime(filePath, Long.parseLong(s));
                        break;
                    }
                }
            } else {
                return false;
            }
        }

        // attempt to read the index normally
        JSONObject json = FileUtils.readJsonObject(filePath);
        if (json != null) {
            try {
                final int version = json.getInt("version");
                // Indexes below version 7 go to the old-file path and are treated the same as
                // corrupt files.
                if (version < 7)
                    throw new IllegalStateException();
                DownloadManager.getInstance().setHosts(json.getJSONArray("hosts"));
                TranslationManager.getInstance().load(json.getJSONObject("trs"));

                // indexVersion changes only after hosts and translations have loaded, so a failed
                // parse keeps the previous value.
                indexVersion = version;
                return true;
            } catch (IllegalStateException old) {
                logError("%s is old.", filePath);
            } catch (Exception corrupt) {
                logError("%s is corrupted. %s", filePath, corrupt);
            }
        }

        // file is obsolete or corrupt, replace with asset copy
        if (load) {
            logError("Overwriting with the embedded version");
            FileUtils.copyAsset(App.indexFileName, filePath, false, true);

            json = FileUtils.readJsonObject(filePath);
            if (json != null) {
                try {
                    DownloadManager.getInstance().setHosts(json.getJSONArray("hosts"));
                    TranslationManager.getInstance().load(json.getJSONObject("trs"));
                    indexVersion = json.getInt("version");
                    return true;
                } catch (Exception old) {
                    logError(old);
                }
            }
        }
        return false;
    }

    /**
     * @param skipUpdate true if updating of local index file should be skipped
     * @param task to run after the blocking download on the first run
     * @return false if no translation is selected (trsIndex &lt; 0)
     */
    public static boolean loadIndex(boolean skipUpdate, @Nullable Runnable task) {
        //noinspection SpellCheckingInspection
        curTRS = prefs.getString("curTRS", null);
        trsIndex = -1;
        long timeKey = 0;
        // A version change since the saved translation clears the selection and resets
        // webIndexTime so a refresh happens at once.
        if (curTRS != null && !versionName.equals(prefs.getString("trsVersion", null))) {
            logError("App was updated. Setting the firstRun flag.");
            curTRS = null;
            appUpdated = firstRun = true;
            prefs.edit().putLong("webIndexTime", 0).apply();
        } else {
            timeKey = prefs.getLong("webIndexTime", 0);
            firstRun = !FileUtils.exists(App.indexFileName);
        }
        logVerbose("timeKey = %s", UiUtils.formatTimestamp(timeKey));
        // Stops loading only when the index cannot be set up and reportError returns true;
        // otherwise loading goes on.
        if (!ensureIndex(App.indexFileName, true) && AppDialogs.reportError(4, R.string.diskErr)) {
            final SharedPreferences.Editor editor = prefs.edit();
            curTRS = null;
            editor.putString("curTRS", null).apply();
            return false;
        }

        // 77777777 ms is about 21.6 hours, the smallest gap between background index refreshes.
        if (firstRun || (!skipUpdate && timeKey < System.currentTimeMillis() - 77777777L)) {
            if (firstRun) {
                App.mainHandler.post(
                        () -> Toast.makeText(appContext, R.string.initialUpdate, Toast.LENGTH_LONG).show());
                // block if first run ever
                downloadIndex(true);

                if (task != null)
                    task.run();
            } else {
                // background link probing, failure is Ok (e.g. No inet)
                new Thread(() -> downloadIndex(false)).start();
            }
        }

        if (App.curTRS != null)
            trsIndex = TranslationManager.indexOfCode(curTRS);
        App.progressListener.update();

        // A saved code that is not in the loaded index clears the selection, the same as having
        // none.
        if (trsIndex < 0) {
            final SharedPreferences.Editor editor = prefs.edit();
            curTRS = null;
            editor.putString("curTRS", null).apply();
            return false;
        }
        return true;
    }

    /**
     * Reset prefs into a state "as is it was never launched before"
     */
    public static void reset() {
        FileUtils.delete(indexFileName);
        UrlModTimeDb.getInstance().removeUrl(indexFileName);
        indexVersion = 0;
        final SharedPreferences.Editor editor = prefs.edit();
        curTRS = null;
        //noinspection SpellCheckingInspection
        editor.putString("curTRS", null).
                apply();
        trsIndex = -1;
    }

    /**
     * Downloads new Web index and replaces the its local copy
     * @param loadToo true if should instantly load downloaded index in case it was updated
     */
    private static void downloadIndex(boolean loadToo) {
        AppLog.logDebug("loadToo=%b", loadToo);
        try {
            final DownloadManager dm = DownloadManager.getInstance();
            final long installedModTime = UrlModTimeDb.getInstance().getModTime(indexFileName);
            final long webModTime = dm.downloadIndex(null, null);
            AppLog.logVerbose("Installed index time stamp: %s", UiUtils.formatTimestamp(installedModTime));
            AppLog.logVerbose("Web index time stamp: %s", UiUtils.formatTimestamp(webModTime));

            // Skips the download when the installed copy is as new as or newer than the copy on
            // the web.
            if (installedModTime >= webModTime)
                return;

            // if Web file timestamp is newer: download to temporary name,
            // validate against the local index and replace
            logError("Downloading new web index...");
            // Downloading under a temporary name keeps the working index in place until the new
            // one has been checked.
            final String tmpName = "new_" + indexFileName;
            final long downloadedModTime = dm.downloadIndex(tmpName, null);

            // minimum check of consistence - index version of the index being downloaded should not be
            // less than that of the current index
            final int webIndexVersion = readVersion(tmpName);
            final int installedIndexVersion = indexVersion;
            // A web index with a lower version than the loaded one is rejected and left in the
            // temporary file.
            if (installedIndexVersion > webIndexVersion) {
                logError("Installed version %d > remote version %d", installedIndexVersion, webIndexVersion);
                return;
            }

            if (loadToo) {
                // check valid index is downloaded and can be parsed properly
                if (!ensureIndex(tmpName, false))
                    return;
                logWarning("Download and installation of the new web index was a success!");
            } else {
                logWarning("Download of the new web index was a success!");
            }
            // Rename happens only after the checks above, so a rejected download never replaces
            // the working index.
            FileUtils.rename(tmpName, indexFileName, true);

            prefs.edit().putLong("webIndexTime", System.currentTimeMillis()).apply();
            // Records the timestamp of the file actually downloaded, which may be newer than
            // webModTime.
            UrlModTimeDb.getInstance().setModTime(indexFileName, downloadedModTime);
        } catch (SecurityException fail) {
            AppDialogs.showCrashDialog(2, R.string.diskErr, fail);
        } catch (IllegalStateException stateEx) {
            AppDialogs.showCrashDialog(3, R.string.diskFullErr, stateEx);
        } catch (IOException ioe) {
            logError("Download of web index failed %s", ioe);
        }
    }
}
