package org.galrovia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.MenuItem;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import app.core.Playlist;
import app.util.Vrl;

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

    @After
    public void stop() {
        MainHost.stop();
    }

    private static void search(MainActivity main, String query) {
        MenuItem item = ((Toolbar) main.findViewById(R.id.mainToolBar)).getMenu().findItem(R.id.mainSearch);
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(query, true);
    }

    @Test
    public void searchFindsAWordInTheShippedText() throws Exception {
        MainActivity main = MainHost.launch();
        search(main, "beginning");
        AppHost.runUntil(() -> Playlist.getCurrent().getName().equals("Search for \"beginning\""), 30_000);
        Playlist hits = Playlist.getCurrent();
        // Genesis 1:1, John 1:1 and 1:2
        assertEquals(3, hits.size());
        assertTrue(hits.contains(new Vrl("B01C001V001")));
        assertTrue(hits.contains(new Vrl("B43C001V002")));
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown instanceof PlaylistSelectorDialog && shown.isShowing());

        // a bracket in the query is left out, as the other pattern characters are
        search(main, "[beginning");
        AppHost.runUntil(() -> Playlist.getCurrent().getName().equals("Search for \"[beginning\""), 30_000);
        assertEquals(3, Playlist.getCurrent().size());
    }

    @Test
    public void aBookNameOpensTheBookAsItsFirstChapter() throws Exception {
        MainActivity main = MainHost.launch();
        search(main, "Genesis");
        AppHost.runUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.mainFrag) instanceof TextFragment, 30_000);
        AppHost.step(100);
        TextFragment text = (TextFragment) main.getSupportFragmentManager().findFragmentById(R.id.mainFrag);
        assertTrue(MainHost.page(text), MainHost.page(text).contains("/B01/B01C001.html"));
    }

    @Test
    public void searchWithoutHitsSaysSo() throws Exception {
        MainActivity main = MainHost.launch();
        String before = Playlist.getCurrent().getName();
        search(main, "xylophone");
        AppHost.runUntil(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().contains("No match"), 30_000);
        assertEquals(before, Playlist.getCurrent().getName());
    }
}
