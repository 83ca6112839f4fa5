package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import app.bible.tree.MenuDb;
import app.database.PlaylistStore;
import app.util.Vrl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.galrovia.bible.AppHost;
import org.galrovia.bible.R;
import org.galrovia.bible.TitleActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Playlist's rules, on the shipped KJV (the app initialised as at a launch). */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Read from the menu so that markers for John's last chapter don't hard-code a chapter count.
     */
    private int johnChapters;

    @Before
    public void init() {
        // setup() runs TitleActivity's init. Waiting for its next activity means the shipped KJV
        // and its menu are loaded before MenuDb is read.
        ActivityController<TitleActivity> title = Robolectric.buildActivity(TitleActivity.class).setup();
        AppHost.runUntil(() -> shadowOf(title.get()).getNextStartedActivity() != null, 60_000);
        johnChapters = MenuDb.findById("B43").getChildCount();
    }

    @After
    public void resetModes() {
        // Shuffle and repeat-all are static and shared by every Playlist, so they are reset to
        // keep one test's modes out of the next.
        Playlist.setShuffle(false);
        Playlist.setRepeatAll(false);
    }

    private static Playlist list(String... paths) {
        Playlist list = new Playlist("test");
        for (String path : paths)
            list.addPath(path);
        return list;
    }

    @Test
    public void markersWalkChaptersOfABookAndSingleTracks() {
        Playlist list = list("B65C001", "B43");
        assertEquals(0, list.getMarker());
        // A book record is entered at its first chapter: (index + 1) << 16 | chapter.
        assertEquals(0x20001, list.setMarker(1));
        assertEquals(new Vrl("B43C001"), list.getCurrentFile());
        // Next stays inside the book, moving from chapter 1 to chapter 2 of record 1.
        assertEquals(0x20002, list.getNextMarker());
        // Previous from John 1 steps back to the single track, whose marker is its plain index 0.
        assertEquals(0, list.getPreviousMarker());
        list.setMarker(0x20000 | johnChapters);
        // With repeat-all off, -1 marks the end of the list.
        assertEquals(-1, list.getNextMarker());
        Playlist.setRepeatAll(true);
        // With repeat-all on, the list wraps to record 0.
        assertEquals(0, list.getNextMarker());
        // Removing an earlier record keeps the marker on its record.
        list.removeAt(0);
        // John is now record 0, so its marker is (0 + 1) << 16 | chapter.
        assertEquals(0x10000 | johnChapters, list.getMarker());
        // Removing the record the marker is on moves it to chapter 1 of the next one.
        Playlist books = list("B65C001", "B43", "B19");
        books.setMarker(0x20002);
        books.removeAt(1);
        assertEquals(0x20001, books.getMarker());
    }

    @Test
    public void aBookExpandsIntoItsChapterMarkers() {
        Playlist list = list("B65C001", "B43");
        // A single track has no chapter markers.
        assertEquals(0, list.markerRangeOf(0).length);
        int[] chapters = list.markerRangeOf(1);
        assertEquals(johnChapters, chapters.length);
        assertEquals(0x20001, chapters[0]);
        assertEquals(0x20000 | johnChapters, chapters[johnChapters - 1]);
        // 0x20003 is chapter 3 of record 1, the book of John, flagged 16.
        Playlist.Rec john = list.recForMarker(0x20003);
        assertTrue(john.hasFlag(16));
        assertEquals(johnChapters, john.getCount());
        // With false, the marker is the book's own, with chapter 0, and its path is the book path.
        assertEquals(0x20000, list.markerForRecIndex(1, false));
        assertEquals("B43C003", list.pathAt(0x20003));
        assertEquals("B43", list.pathAt(list.markerForRecIndex(1, false)));
    }

    @Test
    public void shuffleVisitsEveryTrackOnce() {
        Playlist list = list("B01C001", "B19C023", "B43C003", "B65C001");
        Playlist.setShuffle(true);
        list.getNextMarker();
        List<Integer> order = list.getShuffleOrder();
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3)), new HashSet<>(order));
        Set<Integer> seen = new HashSet<>();
        // findNextPlayable returns a negative value past the last track. A repeat would fail
        // seen.add.
        for (int m = order.get(0); m >= 0; m = list.findNextPlayable(m))
            assertTrue(seen.add(m));
        assertEquals(4, seen.size());
        // A change of the records drops the order.
        list.addPath("B43C001");
        assertEquals(null, list.getShuffleOrder());
        // The first track selected is the first of the order.
        Playlist books = list("B65C001", "B43");
        // A shuffle order can mix chapter markers with the plain indices of single tracks.
        books.setShuffleOrder(new ArrayList<>(Arrays.asList(0x20002, 0, 0x20001)));
        books.selectFirst();
        assertEquals(0x20002, books.getMarker());
    }

    @Test
    public void sortOrdersAndMergesRecordsOfOneBook() {
        Playlist list = list("B43C001", "B65C001", "B01C001", "B43C003");
        list.sort();
        List<String> paths = new ArrayList<>();
        for (Playlist.Rec rec : list)
            paths.add(rec.getPath());
        // John 1 and John 3 become the book of John.
        assertEquals(Arrays.asList("B01C001", "B43", "B65C001"), paths);
        // The marker, on John 1, stays on John.
        assertEquals(1, list.getTrackIndex());
        // A marker on a later record stays on it too.
        list = list("B65C001", "B01C001", "B43C003");
        // The marker is on record 1, B01C001, which sorts to the front.
        list.setMarker(1);
        list.sort();
        assertEquals("B01C001", list.getCurrentPath());
        // A list whose marked record is merged into an earlier one sorts too.
        list = list("B43C003", "B01C001", "B43C001");
        list.sort();
        // John 3 and John 1 merge into one book record, leaving two records.
        assertEquals(2, list.size());
        // Merging several records in a row keeps the marker on its record.
        list = list("B43C001", "B43C002", "B43C003", "B65C001");
        // The marker is on John 3, the last of the three records that merge.
        list.setMarker(2);
        list.collapseAdjacent();
        assertEquals("B43", list.recAt(list.getTrackIndex()).getPath());
    }

    @Test
    public void parseReadsAListFileAndToFileTextWritesReferences() {
        Playlist comfort = Playlist.parse("KJV/playlists/comfort.txt");
        assertEquals("Comfort", comfort.getName());
        assertEquals(3, comfort.size());
        assertEquals("B43C003V016", comfort.recAt(1).getPath());
        String text = comfort.toFileText();
        // The list's name comes first, followed by a colon. Lines end in CRLF.
        assertTrue(text, text.startsWith("Comfort:\r\n"));
        assertTrue(text, text.contains("\r\nJohn 3:16\r\n"));
        // A range named with the current translation's code keeps its verses.
        Playlist named = list("KJV_B43C003V016-018");
        assertEquals("B43C003V016-018", named.copyWithResolvedTitles().recAt(0).getPath());
    }

    @Test
    public void storeLoadsAListMadeAgainUnderItsName() {
        PlaylistStore store = PlaylistStore.getInstance();
        // create with false keeps the list already under the name, while true, below, replaces it.
        store.addVrl(store.create("Mine", false), "B43C003");
        assertEquals("B43C003", store.loadByName("Mine").recAt(0).getPath());
        // overwritten, as a search overwrites its list of hits
        store.addVrl(store.create("Mine", true), "B01C001");
        assertEquals("B01C001", store.loadByName("Mine").recAt(0).getPath());
    }

    @Test
    public void storeLeftByANewerVersionIsMadeAgain() {
        // The open instance is closed so that the next getInstance reopens the file and sees the
        // changed version.
        PlaylistStore.closeInstance();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(App.appContext.getDatabasePath("Playlists.db").getPath(),
                null, SQLiteDatabase.OPEN_READWRITE);
        // A version above the store's own makes getInstance build the store again.
        db.setVersion(3);
        db.close();
        // The rebuilt store holds the favorites list again, at id 1.
        assertEquals(Integer.valueOf(1), PlaylistStore.getInstance().getId(App.getString(R.string.favorites)));
    }
}
