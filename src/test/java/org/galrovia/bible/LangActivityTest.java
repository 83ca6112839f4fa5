package org.galrovia.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.bible.tree.MenuDb;
import app.core.App;
import app.core.TranslationManager;
import app.util.FileUtils;
import app.util.StyleSheet;

import java.io.File;
import java.time.Duration;

import org.galrovia.stubs.ContentServer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * LangActivity against the stub content server. With the server's index as the custom index, a
 * first start has no translation yet, so TitleActivity opens LangActivity; after a choice is
 * downloaded and LangActivity finishes, TitleActivity's init runs again and reaches MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class LangActivityTest {

    private ContentServer server;
    private ActivityController<TitleActivity> title;
    private ActivityController<LangActivity> lang;

    /** A first start against the stub index: TitleActivity sends the user to LangActivity. */
    private LangActivity firstStart() {
        title = Robolectric.buildActivity(TitleActivity.class).setup();
        Intent[] next = new Intent[1];
        // getNextStartedActivity takes the intent off the queue, so it is kept the first time it
        // is seen.
        AppHost.runUntil(() -> (next[0] = shadowOf(title.get()).getNextStartedActivity()) != null, 60_000);
        assertEquals(LangActivity.class.getName(), next[0].getComponent().getClassName());
        // TitleActivity is stopped as LangActivity covers it, and restarted once the choice is
        // made.
        title.pause().stop();
        return openLang(next[0]);
    }

    private LangActivity openLang(Intent intent) {
        lang = Robolectric.buildActivity(LangActivity.class, intent).setup();
        // One step lets the service start and the list bind its rows.
        AppHost.step(10);
        return lang.get();
    }

    /** Picks a translation and presses OK, then finishes the start once LangActivity is done. */
    private void installAtFirstStart(int position, boolean accept) {
        LangActivity activity = firstStart();
        choose(activity, position);
        // With accept false no disclaimer is awaited, which is the case for the KJV install.
        if (accept) awaitDialog("public domain translation").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // LangActivity finishes once its download ends.
        AppHost.runUntil(activity::isFinishing, 30_000);
        lang.pause().stop().destroy();
        // Returning to TitleActivity runs its init again, which now finds a translation.
        title.restart().start().resume();
        Intent[] next = new Intent[1];
        AppHost.runUntil(() -> (next[0] = shadowOf(title.get()).getNextStartedActivity()) != null, 60_000);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
    }

    private static View row(LangActivity activity, int position, int id) {
        RecyclerView list = activity.findViewById(R.id.trsList);
        // after a data change the rows are bound again on the next layout pass
        AppHost.runUntil(() -> list.findViewHolderForAdapterPosition(position) != null, 5_000);
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    /** Picks the row at the given list position (KJV 0, WEB 1) and presses OK. */
    private static void choose(LangActivity activity, int position) {
        row(activity, position, R.id.trsSet).performClick();
        // Lets OK enable after the pick before it is pressed.
        AppHost.step(10);
        activity.findViewById(R.id.trsOk).performClick();
    }

    private static AlertDialog awaitDialog(String text) {
        AlertDialog[] found = new AlertDialog[1];
        AppHost.runUntil(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // Only a showing AlertDialog counts, since a dismissed one stays the latest until
            // another opens.
            if (!(d instanceof AlertDialog) || !d.isShowing()) return false;
            TextView message = d.findViewById(android.R.id.message);
            // The assignment keeps the matching dialog. It is never null, so it never fails the
            // test.
            return message != null && message.getText().toString().contains(text) && (found[0] = (AlertDialog) d) != null;
        }, 30_000);
        return found[0];
    }

    private static boolean marked(String code, String marker, String version) {
        String s = FileUtils.readText(code + "/" + marker);
        // The marker file holds the archive's version, trimmed of line endings.
        return s != null && s.trim().equals(version);
    }

    @Before
    public void startServer() throws Exception {
        // Started before each test, so the custom index points at this test's server.
        server = AppHost.startContentServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void downloadsAndSwitchesToWeb() {
        // red letters off, night mode on: the downloaded pages' style sheets follow them
        App.prefs.edit().putBoolean("showRed", false).putBoolean("nightMode", true).commit();
        // App's fields are set directly for code that reads them now, since the prefs were already
        // read.
        App.showRed = false;
        App.nightMode = true;
        installAtFirstStart(1, true);
        // Each archive writes its own marker, so the test waits for all three.
        AppHost.runUntil(() -> marked("WEB", "htmlVrs", "1") && marked("WEB", "jsonVrs", "1")
                && marked("WEB", "playlistVrs", "1"), 60_000);
        assertTrue(TranslationManager.isDownloaded(TranslationManager.indexOfCode("WEB")));
        assertTrue(new File(App.rootDir + "WEB/html/B01/B01C001.html").exists());
        assertEquals("WEB", App.curTRS);
        assertEquals("World English Bible", MenuDb.findById("TITLE").getPath(true));
        // With red letters off, the red colour is left commented out.
        assertTrue(FileUtils.readText("WEB/html/AP_styles.css").contains("/* color: #C00000; */"));
        StyleSheet css = new StyleSheet();
        assertTrue(css.load("WEB/html/WP_styles.css"));
        // The night-mode text colour.
        assertEquals("#E0E0E0", css.findPropertyValue("body", "color"));
    }

    @Test
    public void offlineVersionAndDeclinedDisclaimerStopTheDownload() throws Exception {
        LangActivity activity = firstStart();
        // KJV first, the reference translation last and hidden; info shows a row's translation
        assertEquals(View.INVISIBLE, row(activity, 2, R.id.trsSet).getVisibility());
        row(activity, 1, R.id.trsInfo).performClick();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("World English Bible", ((TextView) info.findViewById(R.id.trsInfoName)).getText().toString());
        info.dismiss();

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be restored below.
        android.net.NetworkCapabilities online = cm.getNetworkCapabilities(cm.getActiveNetwork());
        // Null capabilities make the app see no network.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), null);
        choose(activity, 1);
        awaitDialog(App.getString(R.string.notifyOffline)).dismiss();
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), online);

        // The host asks for a newer app than this one
        JSONObject trs = FileUtils.readJsonObject(App.indexFileName).getJSONObject("trs");
        // A minVrs above this app's version refuses the choice.
        trs.getJSONObject("WEB").put("minVrs", 100000);
        TranslationManager.getInstance().load(trs);
        choose(activity, 1);
        awaitDialog(App.getString(R.string.updateMsg)).dismiss();
        // the refused row is dropped and OK stays locked until a row is picked again
        AppHost.step(10);
        assertFalse(((CompoundButton) row(activity, 1, R.id.trsSet)).isChecked());
        assertFalse(activity.findViewById(R.id.trsOk).isEnabled());
        // but not one that this version (1.7.0) meets
        trs.getJSONObject("WEB").put("minVrs", 150);
        TranslationManager.getInstance().load(trs);

        choose(activity, 1);
        awaitDialog("public domain translation").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Declining the disclaimer deletes the WEB folder that was begun.
        AppHost.runUntil(() -> !new File(App.rootDir + "WEB").exists(), 10_000);
        // Gives the activity time to show that it doesn't finish.
        AppHost.step(500);
        assertFalse(activity.isFinishing());
        assertFalse(new File(App.rootDir + "WEB/menu.xml").exists());
        // No translation is current after the refusal.
        assertEquals(-1, App.trsIndex);
    }

    @Test
    public void updateRefetchesOutdatedArchivesAndDeleteKeepsTheLastOne() {
        installAtFirstStart(0, false);
        AppHost.runUntil(() -> marked("KJV", "htmlVrs", "1") && marked("KJV", "playlistVrs", "1"), 60_000);

        // The only downloaded translation cannot be deleted; with its markers current there is no update
        LangActivity activity = openLang(null);
        assertTrue(row(activity, 0, R.id.trsTrash).getVisibility() == View.VISIBLE);
        assertFalse(row(activity, 0, R.id.trsTrash).isEnabled());
        assertEquals(View.INVISIBLE, row(activity, 0, R.id.trsUpdate).getVisibility());
        lang.pause().stop().destroy();

        // An older html marker than the host's shows the update button; updating fetches html again
        FileUtils.writeText("KJV/htmlVrs", "0", 1);
        activity = openLang(null);
        View update = row(activity, 0, R.id.trsUpdate);
        assertEquals(View.VISIBLE, update.getVisibility());
        update.performClick();
        // A final copy of the activity for the lambda.
        LangActivity shown = activity;
        AppHost.runUntil(() -> marked("KJV", "htmlVrs", "1")
                && row(shown, 0, R.id.trsUpdate).getVisibility() == View.INVISIBLE, 60_000);
        assertTrue(new File(App.rootDir + "KJV/html/B01/B01C001.html").exists());
        lang.pause().stop().destroy();

        // Left before the update's delayed end, the screen shows the update done on its return
        FileUtils.writeText("KJV/htmlVrs", "0", 1);
        activity = openLang(null);
        row(activity, 0, R.id.trsUpdate).performClick();
        // The update has started, and the screen is left before it ends.
        AppHost.step(300);
        lang.pause().stop();
        AppHost.runUntil(() -> marked("KJV", "htmlVrs", "1"), 60_000);
        // Four seconds on the looper cover the update's delayed end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        lang.restart().resume();
        assertEquals(View.INVISIBLE, row(activity, 0, R.id.trsUpdate).getVisibility());
        lang.pause().stop().destroy();

        // With a second translation on disk both can be deleted; delete asks with the MB to free
        for (String marker : new String[]{"htmlVrs", "jsonVrs", "playlistVrs"})
            FileUtils.writeText("WEB/" + marker, "1", 1);
        activity = openLang(null);
        assertTrue(row(activity, 0, R.id.trsTrash).isEnabled());
        row(activity, 1, R.id.trsTrash).performClick();
        awaitDialog(App.getFormatted(R.string.delTrsDlog, 0)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitDialog(App.getString(R.string.deletingTrs));
        // Back is ignored while the delete runs.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        AppHost.runUntil(() -> !new File(App.rootDir + "WEB").exists() && !ShadowDialog.getLatestDialog().isShowing(), 30_000);
        AppHost.step(100);
        assertFalse(row(activity, 0, R.id.trsTrash).isEnabled());
        // null, because the marker file is gone.
        assertNull(FileUtils.readText("WEB/htmlVrs"));
    }
}
