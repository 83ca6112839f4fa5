/*
 * Drives the main toolbar's search against the stub content that MainHost.launch serves, and
 * checks what a query leads to: a list of verse hits that becomes the current playlist and is
 * shown in a PlaylistSelectorDialog, a book name that opens that book's first chapter, or a toast
 * when nothing matches. search() only submits the query; hits() then polls until the current
 * playlist carries the search's name. Each test launches the app afresh, and the @After hook stops
 * the server that launch started.
 */
package org.galrovia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.MenuItem;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import app.core.App;
import app.core.Playlist;
import app.util.Vrl;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.galrovia.bible.AppHost;
import org.galrovia.bible.MainActivity;
import org.galrovia.bible.R;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * Runs after each test so that the server field is null again and the next launch() starts a
     * new server on the port.
     */
    @After
    public void stop() {
        MainHost.stop();
    }

    /**
     * The item's action view is expanded before setQuery so that its SearchView is live, and
     * setQuery with submit true sends the query as the keyboard's search key would; the answer
     * comes later, so callers wait for it.
     */
    private static void search(MainActivity main, String query) {
        MenuItem item = ((Toolbar) main.findViewById(R.id.mainToolBar)).getMenu().findItem(R.id.mainSearch);
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(query, true);
    }

    /** Searches for query and waits for the list of its hits, which becomes the current one. */
    private static Playlist hits(MainActivity main, String query) {
        search(main, query);
        // Polls for up to 30 seconds until the current playlist is named after this query, for
        // example Search for "beginning".
        AppHost.runUntil(() -> Playlist.getCurrent().getName().equals("Search for \"" + query + "\""), 30_000);
        return Playlist.getCurrent();
    }

    @Test
    public void searchFindsAWordInTheShippedText() throws Exception {
        MainActivity main = MainHost.launch();
        Playlist hits = hits(main, "beginning");
        // Genesis 1:1, John 1:1 and 1:2
        assertEquals(3, hits.size());
        // Hits are compared as Vrl values built from the book, chapter and verse code that the
        // list holds.
        assertTrue(hits.contains(new Vrl("B01C001V001")));
        assertTrue(hits.contains(new Vrl("B43C001V002")));
        // The hits are shown at once in the selector dialog, the latest dialog opened.
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown instanceof PlaylistSelectorDialog && shown.isShowing());

        // a bracket in the query is left out, as the other pattern characters are
        assertEquals(3, hits(main, "[beginning").size());
    }

    @Test
    public void aPageWhoseBodyTagSharesALineIsSkipped() throws Exception {
        MainActivity main = MainHost.launch();
        // Chapter pages are unzipped on a thread after init, so the test waits for John 1's page
        // before writing a John 2 page into the same folder.
        File john1 = new File(App.rootDir + "KJV/html/B43/B43C001.html");
        AppHost.runUntil(john1::exists, 20_000);
        // the body tag on one line with other markup
        Files.write(new File(john1.getParentFile(), "B43C002.html").toPath(), ("<html><head><title>John 2</title></head><body>\n"
                + "<span id=V1> <v>1</v>And the third day, in the beginning of the feast</span>\n</body></html>\n")
                .getBytes(StandardCharsets.UTF_8));
        // Still three hits, although the written John 2 verse contains "beginning", because a page
        // whose body tag shares its line with other markup is left out of the search.
        assertEquals(3, hits(main, "beginning").size());
    }

    @Test
    public void aBookNameOpensTheBookAsItsFirstChapter() throws Exception {
        MainActivity main = MainHost.launch();
        search(main, "Genesis");
        // A book name leads to a text page, not to a hit list, so the wait is on the fragment in
        // mainFrag becoming a TextFragment, and a short step then lets its page load.
        AppHost.runUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.mainFrag) instanceof TextFragment, 30_000);
        AppHost.step(100);
        TextFragment text = (TextFragment) main.getSupportFragmentManager().findFragmentById(R.id.mainFrag);
        assertTrue(MainHost.page(text), MainHost.page(text).contains("/B01/B01C001.html"));
    }

    @Test
    public void searchWithoutHitsSaysSo() throws Exception {
        MainActivity main = MainHost.launch();
        // The name is read before the search so that the final assert shows a search without hits
        // leaves the current playlist as it was.
        String before = Playlist.getCurrent().getName();
        search(main, "xylophone");
        AppHost.runUntil(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().contains("No match"), 30_000);
        assertEquals(before, Playlist.getCurrent().getName());
    }
}
