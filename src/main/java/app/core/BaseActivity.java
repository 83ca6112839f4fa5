package app.core;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import app.util.AppLog;
import app.util.RecentList;
import app.util.UiUtils;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashSet;
import java.util.Set;

import org.galrovia.bible.R;
import org.galrovia.ui.AppDialogs;

public class BaseActivity extends AppCompatActivity {

    private static final Set<BaseActivity> activities = new HashSet<>();

    /** keep track of activity's theme into which the corresponding activity can be relaunched  */
    private int themeRes;
    private volatile boolean started;

    /** The first child of the content view */
    private View topView;

    private static final RecentList<Integer> pageStack = new RecentList<>(7);
    /**
     * Slot 0 holds the saved page stack and slots 1 to 3 hold per-page extras, so a page id passed
     * to readFile or writeFile must lie in 0..3.
     */
    private static final RandomAccessFile[] aidFiles;

    static {
        RandomAccessFile[] tmp = null;
        try {
            tmp = new RandomAccessFile[4];
            for (int i = 0; i < 4; i++) {
                tmp[i] = new RandomAccessFile(App.rootDir + "AID-" + i, "rw");
            }
        } catch (IOException ioe) {
            AppDialogs.showCrashDialog(29, R.string.internalErr, ioe);
        }
        // Stays null if any file fails to open, so every later access through aidFiles depends on
        // the static block having succeeded.
        aidFiles = tmp;
    }

    private int pageId;


    @Nullable
    private String readFile(int id) {
        String s;
        try {
            // Each file keeps one line; seeking to 0 before reading or writing reuses the same
            // record instead of appending.
            aidFiles[id].seek(0);
            s = aidFiles[id].readLine();
            // writeFile stores a null extra as the literal text "null", which is turned back into
            // null here.
            if ("null".equals(s))
                s = null;
        } catch (Exception io) {
            // On a read failure nothing is returned, as for a value never stored.
            s = null;
        }
        return s;
    }

    private void saveCurrentPage() {
        String pidList = UiUtils.joinInts(pageStack.getItems());
        writeFile(0, pidList);
    }

    private void writeFile(int id, String s) {
        try {
            aidFiles[id].seek(0);
            // Writing over the old text does not shorten the file, so a shorter value leaves the
            // old tail after the "\r\n"; readLine stops at the line break and ignores it.
            aidFiles[id].writeBytes(s+"\r\n");
        } catch (IOException ignored) {
        }
    }

    public static void clearFiles() {
        for (RandomAccessFile file : aidFiles) {
            try {
                // Truncates every slot to empty; afterwards readLine returns null.
                file.setLength(0);
            } catch (IOException ignored) {
            }
        }
    }

    public static void closeAll() {
        finishActivities();
        activities.clear();
    }

    public static void finishActivities() {
        // Iterates the live set, so nothing called from finish() may add to or remove from
        // activities during this loop.
        for (BaseActivity a : activities) {
            try {
                AppLog.logDebug(a.getClass().getCanonicalName());
                a.finish();
            } catch (Exception ignored) {}
        }
    }

    /**
     * @return a part of the result that cannot be inferred from pageId
     */
    @Nullable
    public String getExtra() {
        return null;
    }

    /** return the resource id of the corresponding theme */
    public int getThemeRes() {
        // Zero means not resolved yet; the theme is looked up once from the manifest entry whose
        // name matches this class and then cached.
        if (themeRes == 0) {
            final String activityName = getClass().getName();
            final ActivityInfo[] ra = App.getPackageInfo(
                    PackageManager.GET_ACTIVITIES | PackageManager.GET_META_DATA).activities;
            for (ActivityInfo r : ra) {
                if (activityName.equals(r.name)) {
                    themeRes = r.getThemeResource();
                    break;
                }
            }
        }
        return themeRes;
    }

    public final View getTopView() {
        return topView;
    }

    public final boolean isStarted() {
        return started;
    }

    /**
     * Set id of page unique within the program that is used by the backward page navigation
     * mechanism.
     * @param id page id
     */
    public final void setPageId(int id) {
        pageId = id;
    }

    /**
     * Removes this page from the history stack and saves the stack.
     */
    public void pushPage() {
        // Page id 0 means the activity takes no part in page history, so nothing is changed or
        // saved.
        if (pageId == 0)
            return;
        pageStack.remove(pageId);
        saveCurrentPage();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        started = false;
        // Registered before super.onCreate so that App already sees this activity while the
        // framework creates it.
        activities.add(this);
        App.registerActivity(this);
        super.onCreate(savedInstanceState);
    }

    // WARN: onDestroy() is not guaranteed to be called!

    @Override
    protected void onDestroy() {
        activities.remove(this);
        App.unregisterActivity(this);
        // Cleared here as well as in onStop, since destruction can follow without a normal stop.
        started = false;
        topView = null;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        UiUtils.makeStatusBarTransparent(this);
        // Moves this activity to the top of the App stack so getActiveTheme and getTopActivity
        // report it.
        App.registerActivity(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        started = true;
        App.registerActivity(this);
    }

    @Override
    protected void onStop() {
        started = false;
        App.unregisterActivity(this);
        super.onStop();
    }

    /**
     * Moves this page to the end of the history stack and saves the stack.
     */
    public void popPage() {
        if (pageId == 0)
            return;
        pageStack.moveToEnd(pageId);
        saveCurrentPage();
    }

    @Nullable
    public String readPage() {
        return pageId != 0 ? readFile(pageId) : null;
    }

    @Nullable
    public String readCurrentPage() {
        return readFile(0);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // topView falls back to the content frame itself when it has no child.
        ViewGroup view = findViewById(android.R.id.content);
        topView = view;
        if (view != null) {
            topView = view.getChildAt(0);
        }
        AppLog.logDebug("topView = %s", topView);
    }

    @Override
    public void setTheme(int resid) {
        // Recording the theme here means getThemeRes does not need to search the manifest
        // afterwards.
        themeRes = resid;
        super.setTheme(resid);
    }

    /**
     * Clears the history stack and then moves this page to its end.
     */
    public void clearPages() {
        if (pageId == 0)
            return;
        pageStack.clear();
        // Runs after the id check above, so the stack is cleared only for pages that take part in
        // history.
        popPage();
    }

    /**
     * Override this method to save extra data about the current activity.
     */
    public void savePageInfo() {
        if (pageId != 0) {
            writeFile(pageId, getExtra());
        }
    }
}
