package org.galrovia.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.core.App;
import app.core.IndexUpdater;
import app.core.TranslationManager;
import app.database.UrlModTimeDb;
import app.util.FileUtils;

import java.lang.reflect.Method;
import java.net.URL;

import org.galrovia.stubs.ContentServer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of the start: first run or update, and the index refresh from the content host. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private ContentServer server;
    private int firstRunTasks;
    /**
     * Counts the runs of the first-run task that loadIndex is given.
     */
    private final Runnable firstRunTask = () -> firstRunTasks++;

    @Before
    public void startServer() throws Exception {
        // Each test gets its own stub server, stopped after it.
        server = AppHost.startContentServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static int version(String path) throws Exception {
        return FileUtils.readJsonObject(path).getInt("version");
    }

    private static void setVersion(String path, int version) throws Exception {
        JSONObject json = FileUtils.readJsonObject(path);
        FileUtils.writeText(path, json.put("version", version).toString(), 1);
    }

    /** IndexUpdater.downloadIndex(true), the refresh the start runs in the background. */
    private static void refresh() throws Exception {
        // downloadIndex is called by reflection with access forced. The null target works only
        // because the method is static.
        Method download = IndexUpdater.class.getDeclaredMethod("downloadIndex", boolean.class);
        download.setAccessible(true);
        download.invoke(null, true);
    }

    @Test
    public void firstRunThenChosenThenUpdated() {
        // clean folder: first run runs the first-run task; no translation is chosen yet
        assertFalse(IndexUpdater.loadIndex(true, firstRunTask));
        // false from loadIndex: nothing is chosen yet, and the first run ran the task once.
        assertTrue(App.firstRun);
        assertEquals(1, firstRunTasks);

        // a translation chosen under this version: a plain start
        App.prefs.edit().putString("curTRS", "KJV").putString("trsVersion", App.versionName).commit();
        // commit() writes at once, so this loadIndex reads the choice. The count stays 1 because a
        // plain start runs no first-run task.
        assertTrue(IndexUpdater.loadIndex(true, firstRunTask));
        assertFalse(App.firstRun);
        assertEquals(1, firstRunTasks);
        assertEquals(TranslationManager.indexOfCode("KJV"), App.trsIndex);

        // chosen under an older version: the app was updated, first run again and the choice cleared
        App.prefs.edit().putString("trsVersion", "1.6").commit();
        // A trsVersion that differs from App.versionName counts as an update, so first run runs
        // again and curTRS is removed.
        assertFalse(IndexUpdater.loadIndex(true, firstRunTask));
        assertTrue(App.firstRun);
        assertTrue(App.appUpdated);
        assertEquals(2, firstRunTasks);
        assertNull(App.prefs.getString("curTRS", null));
    }

    @Test
    public void indexRefreshFollowsLastModifiedAndVersion() throws Exception {
        // The Last-Modified the server sends for its index. The app stores it once it fetches the
        // index.
        long served = new URL(server.indexUrl()).openConnection().getLastModified();
        UrlModTimeDb times = UrlModTimeDb.getInstance();

        // first run: the shipped index (version 7) is installed, then the host's newer one (8)
        IndexUpdater.loadIndex(true, null);
        // Version 8 and the stored time show that the host's copy replaced the shipped 7.
        assertEquals(8, version("index.json"));
        assertEquals(served, times.getModTime("index.json"));

        // the installed copy is as new as the host's: nothing is fetched
        setVersion("index.json", 9);
        // The stored time equals the host's, so the refresh fetches nothing and no new_index.json
        // is written.
        IndexUpdater.loadIndex(true, null);
        refresh();
        assertEquals(9, version("index.json"));
        assertFalse(FileUtils.exists("new_index.json"));

        // an older copy, but the host's version 8 is lower than the loaded 9: rejected
        times.setModTime("index.json", 0);
        // A zero stored time makes the host's copy look newer. It is fetched into new_index.json
        // but not installed, since 8 < 9.
        refresh();
        assertEquals(9, version("index.json"));
        assertEquals(8, version("new_index.json"));

        // without the custom index the master host of the loaded index is asked (the stub's names itself)
        App.prefs.edit().putBoolean("useAuxIndex", false).commit();
        // The loaded version 7 is below the host's 8, so the refresh installs the host's copy.
        setVersion("index.json", 7);
        IndexUpdater.loadIndex(true, null);
        refresh();
        assertEquals(8, version("index.json"));
        assertEquals(served, times.getModTime("index.json"));

        // an index older than version 7 is replaced by the shipped one
        setVersion("index.json", 6);
        // An index below the shipped version 7 is replaced at load.
        IndexUpdater.loadIndex(true, null);
        assertEquals(7, version("index.json"));
    }
}
