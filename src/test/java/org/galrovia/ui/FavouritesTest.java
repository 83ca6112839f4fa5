package org.galrovia.ui;

import static org.galrovia.ui.MainHost.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.core.Playlist;
import app.database.PlaylistStore;
import app.util.Vrl;

import org.galrovia.bible.AppHost;
import org.galrovia.bible.MainActivity;
import org.galrovia.bible.R;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The favourites star of a verse list's rows. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {

    @After
    public void stop() {
        // Each test launches its own main screen; stop it so the next test starts fresh.
        MainHost.stop();
    }


    /** Opens the verse lists page and the list of that name. */
    static RecyclerView openList(MainActivity main, String name) {
        shadowOf(main).clickMenuItem(R.id.mainLists);
        // Let the lists page settle before looking for the list's button.
        AppHost.step(50);
        AppHost.button(main.findViewById(R.id.mainFrag), name).performClick();
        // the grid hands on the tap after its press feedback
        AppHost.runUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.mainFrag)
                instanceof VerseListFragment, 5_000);
        // Let the verse list lay out its rows before they are read.
        AppHost.step(50);
        return (RecyclerView) main.getSupportFragmentManager().findFragmentById(R.id.mainFrag).getView();
    }

    @Test
    public void starAddsAndRemovesAFavouriteThatSurvivesARestart() throws Exception {
        MainActivity main = MainHost.launch();
        RecyclerView list = openList(main, "Comfort");
        Vrl john316 = new Vrl("B43C003V016");
        // The test takes row 1 of "Comfort" to hold the verse checked below.
        View star = row(list, 1).findViewById(R.id.playlistFavorite);
        star.performClick();
        assertTrue(PlaylistStore.getInstance().loadFavorites().contains(john316));
        star.performClick();
        assertFalse(PlaylistStore.getInstance().loadFavorites().contains(john316));
        // A third tap leaves the verse starred, so after the restart it should be the only
        // favourite.
        star.performClick();

        // The list is in the database: a new store (as after a restart) loads it again.
        PlaylistStore.closeInstance();
        Playlist favourites = PlaylistStore.getInstance().loadFavorites();
        assertTrue(favourites.contains(john316));
        assertEquals(1, favourites.size());
    }
}
