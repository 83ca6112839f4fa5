/*
 * Keeps process-wide static state for the Android app: context, preferences, storage directories,
 * build and installer facts, network status, the current translation and a bounded list of
 * recently shown activities. init must run first; it loads the "settings" preferences, registers a
 * connectivity receiver, resolves directories, reads package info and copies bundled assets.
 * BaseActivity lifecycle callbacks feed registerActivity and unregisterActivity, so getTopActivity
 * and getActiveTheme read the most recently registered activity. shutdown unregisters the
 * receiver, nulls the shared references and resets download listeners, translation state and open
 * activities, so methods that use appContext, prefs or activityStack need init to run again
 * afterwards.
 */
package app.core;

import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.annotation.StyleRes;
import androidx.annotation.StyleableRes;
import androidx.core.os.ConfigurationCompat;

import app.bible.tree.MenuDb;
import app.util.AppLog;
import app.util.DownloadManager;
import app.util.FileUtils;
import app.util.NetworkChangeReceiver;
import app.util.RecentList;
import app.util.Vrl;

import java.io.File;
import java.util.Locale;

import org.galrovia.bible.R;
import org.galrovia.bible.StyleableIds;
import org.galrovia.streamer.StreamService;
import org.galrovia.ui.AppDialogs;

public class App {

    public static Context appContext;
    public static SharedPreferences prefs;

    /**
     * Read once when the class loads and never changes afterwards.
     */
    public static final int sdkVersion = Build.VERSION.SDK_INT;

    public static ProgressListener progressListener;
    /**
     * Set to true by shutdown and back to false by init; volatile so other threads see the change.
     */
    public static volatile boolean shuttingDown;
    public static volatile boolean initDone;

    public static volatile boolean simulatePlayback;
    public static volatile boolean notifiedOffline;

    public static boolean auxIndexAllowed;
    public static boolean showBookNumbers;
    public static boolean rateBlocked;

    /** Set by Settings when a text setting changes; read by the text and the verse list */
    public static boolean reloadNeeded;
    public static boolean listStale;

    /** does not trigger re-creation of active Activity. One must do it manually  */
    public static boolean nightMode;

    public static boolean showRed;

    @Nullable
    public static DownloadManager.Host indexHost;

    public static volatile boolean online;
    public static volatile int connectionType;

    // Current active Translation
    public static volatile String curTRS;
    /**
     * -1 means no translation is selected; init resets it and IndexUpdater.loadIndex resolves it
     * from curTRS.
     */
    public static volatile int trsIndex;

    /** Name of the local web index file */
    public static String indexFileName;

    /**
     * Comes from FileUtils.findStorageDir; when it is null, init reports a disk error and carries
     * on.
     */
    public static String rootDir;

    /** Output directory containing all the recorded audio files */
    public static String playDir;

    /** Music directory used for the audio files, if available  */
    @Nullable
    public static String musicDir;
    public static boolean useMusic;

    /** True when the index file is missing or the app was updated  */
    public static boolean firstRun;

    public static boolean appUpdated;

    /** Product version obtained from the build */
    public static String versionName;

    /** Package name obtained from the build */
    public static String packageName;

    /** Package name of the installer */
    @Nullable
    public static String installer;

    /**
     * True only for the two store installer package names checked in init; the "AndroidStudio"
     * fallback gives false.
     */
    public static boolean fromStore;

    /** True when the version name ends with a digit */
    public static boolean isRelease;

    public static final Locale locale = null;

    public static int defaultTheme;

    public static int appLabelRes;

    @Nullable
    public static String appGalleryId;

    @Nullable
    public static String pathOverride;

    public static long lastUpdateTime;

    public static Class<?> mainClass;
    public static Class<?> secondaryClass;

    public static Handler mainHandler;
    public static String favoritesName;
    /**
     * Relative path ending in the platform separator, e.g. "playlists/" on Android.
     */
    public static final String playlistDir = "playlists" + File.separatorChar;

    private static NetworkChangeReceiver connectivityReceiver;
    /**
     * Holds up to 7 activities; the last entry is the one registered most recently.
     */
    private static RecentList<BaseActivity> activityStack;

    /**
     * Obtains a color for a color attribute from the currently active app's theme
     **/
    public static int getThemeColor(@StyleableRes int colorIndex) {
        return getColorFromTheme(colorIndex, getActiveTheme());
    }

    /**
     * Obtains a color for a color attribute from a given theme
     **/
    public static int getColorFromTheme(@StyleableRes int colorIndex, @StyleRes int themeRes) {
        // colorIndex is an index into StyleableIds.themeAttrs, and 0 is returned when the theme
        // does not define that attribute. The TypedArray is recycled because the platform pools
        // these objects.
        final TypedArray a = appContext.obtainStyledAttributes(themeRes, StyleableIds.themeAttrs);
        final int color = a.getColor(colorIndex, 0);
        a.recycle();
        return color;
    }

    /**
     * Shortcut for obtaining an application's string resource
     **/
    public static String getString(@StringRes int resId) {
        return appContext.getResources().getString(resId);
    }

    /**
     * Shortcut for obtaining an application's string resource with arguments
     **/
    public static String getFormatted(@StringRes int resId, Object... args) {
        return appContext.getResources().getString(resId, args);
    }

    public static boolean hasIndexFile(Vrl data) {
        final File file = new File(playDir + data.getFileName());
        // A file counts as present only when it is longer than 7777 bytes, so an empty or short
        // partial file gives false.
        return file.exists() && file.length() > 7777L;
    }

    @Nullable
    public static String getAuxIndex() {
        // The stored path is returned only while the "useAuxIndex" switch is on; otherwise the
        // result is null even if a path was saved.
        return prefs.getBoolean("useAuxIndex", false) ? prefs.getString("auxIndex", null) : null;
    }

    /**
     * Application-wide resources release procedure
     **/
    public static void shutdown() {
        // Runs while appContext is still set, because the fields are nulled just below.
        appContext.unregisterReceiver(connectivityReceiver);

        shuttingDown = true;
        connectivityReceiver = null;
        activityStack = null;
        prefs = null;
        mainHandler = null;
        appContext = null;
        progressListener = null;

        // clear network listeners
        DownloadManager.removeStatusListener(null);
        DownloadManager.removeProgressListener(null);

        TranslationManager.reset();
        // Finishes every activity BaseActivity tracks and empties its set.
        BaseActivity.closeAll();
    }

    @NonNull
    public static PackageInfo getPackageInfo(int flags) {
        // Failing to find the app's own package turns into an unchecked exception, so callers
        // never get null.
        try {
            return appContext.getPackageManager().
                    getPackageInfo(appContext.getPackageName(), flags);
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Package corrupted!");
        }
    }

    @Nullable
    public static BaseActivity getTopActivity() {
        // Null when no activity is registered.
        return activityStack.peekLast();
    }

    /**
     * Attempt to return an active themeRes of the top activity,
     * or return a default theme
     */
    @StyleRes
    public static int getActiveTheme() {
        // With no registered activity this falls back to defaultTheme.
        final BaseActivity activity = activityStack.peekLast();
        return activity == null ? defaultTheme : activity.getThemeRes();
    }

    public static void init(Context context) {
        // appContext and prefs are assigned first because later steps, and getPackageInfo, read
        // them.
        appContext = context;
        initDone = false;
        prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        App.shuttingDown = false;
        // new Handler() binds to the calling thread's Looper, so init has to run on a thread that
        // has one.
        mainHandler = new Handler();
        activityStack = new RecentList<>(7);
        trsIndex = -1;
        curTRS = null;
        // Installs a placeholder so progressListener.update() never hits null before a real
        // listener is set.
        initProgress();
        nightMode = prefs.getBoolean("nightMode", false);
        showRed = prefs.getBoolean("showRed", true);

        connectivityReceiver = new NetworkChangeReceiver();
        // The receiver keeps online and connectionType current until shutdown unregisters it.
        context.registerReceiver(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        DownloadManager.updateOnlineStatus();
        rootDir = FileUtils.findStorageDir(context, new String[]{"Recordings/", "Logs/"});

        if (rootDir == null) {
            AppDialogs.reportError(1, R.string.diskErr);
        }

        final PackageInfo info = getPackageInfo(0);
        packageName = info.packageName;
        versionName = info.versionName;
        lastUpdateTime = info.lastUpdateTime;
        appLabelRes = info.applicationInfo.labelRes;
        // A release is a version ending in a digit, e.g. "2.4.1" gives true and "2.4.1-beta" gives
        // false.
        isRelease = Character.isDigit(versionName.charAt(versionName.length() - 1));

        // test if the app was installed from PlayStore or from Android Studio
        installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        // A null installer package is recorded as "AndroidStudio", which keeps fromStore false.
        if (installer == null)
            installer = "AndroidStudio";
        //noinspection SpellCheckingInspection
        fromStore = "com.huawei.appmarket".equals(installer) || "com.android.vending".equals(installer);

        musicDir = FileUtils.getMusicDir();
        // Forces the stored "useMusic" preference off when there is no music directory or no
        // storage permission. As a result, useMusic below can only be true while musicDir is
        // non-null.
        if (musicDir == null || !FileUtils.hasStoragePermission(context)) {
            prefs.edit().putBoolean("useMusic", false).apply();
        }
        useMusic = prefs.getBoolean("useMusic", false);
        // Example: with rootDir "/x/" and useMusic false, playDir is "/x/Recordings/".
        playDir = useMusic
                ? musicDir
                : rootDir + "Recordings/";
        // The language of the first configured locale is used only in the log line below.
        final String lang = ConfigurationCompat.getLocales(context.getResources().getConfiguration()).get(0).getLanguage();
        AppLog.logWarning(
                "App Config: installer=%s pkg=%s, vCode=%d, vrs=%s, isGA=%b, SDK=%d, rootDir='%s' " +
                        "locale='%s' musicDir='%s' useMusic=%b",
                installer, packageName, info.versionCode, versionName, isRelease, sdkVersion, rootDir, lang, musicDir, useMusic);

        // The four bundled assets are copied on every init, with the same two flags for each.
        FileUtils.copyAsset("trainer.txt", "trainer.txt", false, false);
        FileUtils.copyAsset("ChapterNames.txt", "ChapterNames.txt", false, false);
        FileUtils.copyAsset("ref.json", "ref.json", false, false);
        FileUtils.copyAsset("ref_menu.xml", "ref_menu.xml", false, false);
    }

    public static void unregisterActivity(BaseActivity activity) {
        activityStack.remove(activity);
    }

    public static void registerActivity(BaseActivity activity) {
        // Called from onCreate, onStart and onResume, so each one resets the sleep timer and
        // refreshes the online status.
        StreamService.resetSleepTimer();
        DownloadManager.updateOnlineStatus();
        // Moving the activity to the end makes it the result of getTopActivity and the source of
        // getActiveTheme.
        activityStack.moveToEnd(activity);
    }

    public static void initProgress() {
        App.progressListener = () -> AppLog.traceDebug("appInit.updateProgress() called while not initializing");
    }

    public static String getPath(Vrl data) {
        // Combines the MenuDb reference for the data with the suffix of its translation.
        return MenuDb.getReference(data, true) + TranslationManager.getSuffix(data.getTrs());
    }

    /**
     * Interface for displaying current progress of class initialization.
     */
    public interface ProgressListener {
        /**
         * IndexUpdater.loadIndex calls this once the translation index has been resolved.
         */
        void update();
    }
}
