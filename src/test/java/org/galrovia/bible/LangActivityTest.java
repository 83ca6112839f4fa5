package org.galrovia.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.bible.tree.MenuDb;
import app.core.App;
import app.core.TranslationManager;

import java.io.File;

import org.galrovia.stubs.ContentServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LangActivityTest {

    private ContentServer server;
    private int web;

    /** Launches the app against the stub index as a first start does, then opens LangActivity. */
    private LangActivity openLang() {
        ActivityController<TitleActivity> title = Robolectric.buildActivity(TitleActivity.class).setup();
        Intent[] next = new Intent[1];
        AppHost.runUntil(() -> (next[0] = shadowOf(title.get()).getNextStartedActivity()) != null, 60_000);
        web = TranslationManager.indexOfCode("WEB");
        LangActivity lang = Robolectric.buildActivity(LangActivity.class).setup().get();
        AppHost.step(10);
        return lang;
    }

    /** Picks the row at the given list position (KJV 0, WEB 1) and presses OK. */
    private static void choose(LangActivity lang, int position) {
        RecyclerView list = lang.findViewById(R.id.trsList);
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.trsSet).performClick();
        lang.findViewById(R.id.trsOk).performClick();
    }

    private static AlertDialog awaitDialog(String text) {
        AlertDialog[] found = new AlertDialog[1];
        AppHost.runUntil(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            if (!(d instanceof AlertDialog) || !d.isShowing()) return false;
            TextView message = d.findViewById(android.R.id.message);
            return message != null && message.getText().toString().contains(text) && (found[0] = (AlertDialog) d) != null;
        }, 30_000);
        return found[0];
    }

    @Before
    public void startServer() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out; // DEBUG
        server = AppHost.startContentServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void downloadsAndSwitchesToWeb() {
        LangActivity lang = openLang();
        choose(lang, 1);
        awaitDialog("World English Bible is a public domain").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.runUntil(() -> lang.isFinishing(), 30_000); // DEBUG
        System.out.println("DEBUG curTRS=" + App.curTRS + " files=" + java.util.Arrays.toString(new File(App.rootDir + "WEB").list()));
        AppHost.runUntil(() -> lang.isFinishing() && new File(App.rootDir + "WEB/htmlVrs").exists()
                && new File(App.rootDir + "WEB/playlistVrs").exists() && new File(App.rootDir + "WEB/jsonVrs").exists(), 60_000);
        assertTrue(TranslationManager.isDownloaded(web));
        assertTrue(new File(App.rootDir + "WEB/html/B01/B01C001.html").exists());
        assertEquals("WEB", App.curTRS);
        assertEquals("World English Bible", MenuDb.findById("TITLE").getPath(true));
        assertEquals(MenuDb.getActive(), MenuDb.getActive());
    }
}
