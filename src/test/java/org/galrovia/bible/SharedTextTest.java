/*
 * Checks how text shared into TitleActivity is turned into a stored playlist. Each test first runs
 * the launcher through init, so the translation's files are on disk. share() then resets MenuDb,
 * shuts down SearchIndex and creates TitleActivity from a SEND intent carrying the text. paths()
 * reads the stored list back by name as path strings, which the tests compare with the references
 * in the text.
 */
package org.galrovia.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import app.bible.search.SearchIndex;
import app.bible.tree.MenuDb;
import app.core.App;
import app.core.Playlist;
import app.database.PlaylistStore;
import app.util.FileUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Text shared into the app (SEND text/plain to TitleActivity) becomes a playlist. */
@RunWith(RobolectricTestRunner.class)
public class SharedTextTest {

    /** A start from the launcher up to MainActivity, as the user's first start did. */
    private static void launch() {
        // Only the request to start the next activity is awaited, for up to 60 s of host time; the
        // activity it names is never built here.
        ActivityController<TitleActivity> title = Robolectric.buildActivity(TitleActivity.class).setup();
        AppHost.runUntil(() -> shadowOf(title.get()).getNextStartedActivity() != null, 60_000);
    }

    /** A share arriving in a new process: nothing is loaded but the Application. */
    private static TitleActivity share(String text) {
        MenuDb.reset();
        SearchIndex.shutdown();
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        // Only create() runs, so whatever the share does happens in onCreate; the first test
        // asserts the activity is already finishing at that point.
        return Robolectric.buildActivity(TitleActivity.class, send).create().get();
    }

    private static List<String> paths(String name) {
        Playlist list = PlaylistStore.getInstance().loadByName(name);
        List<String> paths = new ArrayList<>();
        for (int i = 0; i < list.size(); i++)
            paths.add(list.recAt(i).getPath());
        return paths;
    }

    @Test
    public void sharedReferencesBecomeASharedList() {
        launch();
        TitleActivity title = share("John 3:16\r\n\r\nGenesis 1\nJude 1:3-4\n");
        assertTrue(title.isFinishing());
        // CRLF line ends and blank lines are passed over. Each reference becomes B plus the book,
        // C plus the chapter and V plus the verse or range, all zero-padded: John 3:16 gives
        // B43C003V016, Jude 1:3-4 gives B65C001V003-004, and Genesis 1 gives just B01C001.
        assertEquals(List.of("B43C003V016", "B01C001", "B65C001V003-004"), paths(App.getString(R.string.sharedList)));
    }

    @Test
    public void titleLineNamesTheListAndNothingLoadedLeavesNone() {
        launch();
        // A first line ending in a colon names the list, without the colon, and adds no entry of
        // its own.
        share("Comfort:\nPsalm 23\nJohn 3");
        assertEquals(List.of("B19C023", "B43C003"), paths("Comfort"));

        share("Law\nExodus 20\nJohn 99");
        // When no line yields anything to load, no list named Law is stored at all, not even an
        // empty one.
        assertNull(PlaylistStore.getInstance().getId("Law"));
    }

    @Test
    public void numberedBooksAreFoundByName() {
        launch();
        // the KJV menu with 1 John added after Jude (so ChapterNames.txt still lines up)
        StringBuilder john1 = new StringBuilder("<menu id=\"B62\" layout=\"BOOK\" parent=\"NT\" name=\"1 John/1 Jn\">");
        for (int c = 1; c <= 5; c++) john1.append(String.format("<child id=\"B62C%03d\"/>", c));
        john1.append("</menu>\n");
        for (int c = 1; c <= 5; c++)
            john1.append(String.format("<menu id=\"B62C%03d\" layout=\"AUDIO\" parent=\"B62\" name=\"%d\" verses=\"20\" bytes=\"1000\"/>\n", c, c));
        // B62 is listed as an NT child right after Jude's B65, and its book menu and five chapter
        // menus are appended before the closing tag.
        String xml = String.join("\n", FileUtils.readLines("KJV/menu.xml", false))
                .replace("<child id=\"B65\"/>", "<child id=\"B65\"/><child id=\"B62\"/>")
                .replace("</menus>", john1 + "</menus>");
        FileUtils.writeText("KJV/menu.xml", xml, 1);

        // The digit, no-space, Roman and short-name forms all resolve to B62, while plain John and
        // Jude still resolve to B43 and B65.
        share("1 John 2\n1john 3:4\nI John 4:1-3\n1 Jn 5\nJohn 3\nJude 1");
        assertEquals(List.of("B62C002", "B62C003V004", "B62C004V001-003", "B62C005", "B43C003", "B65C001"),
                paths(App.getString(R.string.sharedList)));
    }
}
