/*
 * Robolectric tests of the listening-history screen opened from the main activity's menu. They
 * expand a book row into its chapter rows, make a chapter current, and play and pause it with the
 * row's toggle. They check that the time heard shows in both the chapter's progress bar and its
 * book's once the track stops, and that a chapter played to its end gets its tick. Each test
 * starts from MainHost.launch, and stop() runs after each one. A wide landscape configuration puts
 * the text fragment in a side frame.
 */
package org.galrovia.ui;

import static org.galrovia.ui.MainHost.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.bible.tree.MenuDb;
import app.core.Playlist;
import app.core.TranslationManager;
import app.util.Vrl;

import java.time.Duration;

import org.galrovia.bible.AppHost;
import org.galrovia.bible.MainActivity;
import org.galrovia.bible.R;
import org.galrovia.streamer.StreamService;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    @After
    public void stop() {
        MainHost.stop();
    }

    /**
     * Reads the histCount bar, which both book rows and chapter rows carry.
     */
    private static int progress(View row) {
        return ((ProgressBar) row.findViewById(R.id.histCount)).getProgress();
    }

    @Test
    public void historyRowPlaysPausesAndShowsItsProgress() throws Exception {
        MainActivity main = MainHost.launch();
        HistoryActivity history = MainHost.open(main, R.id.mainHistory, HistoryActivity.class).get();
        assertEquals(TranslationManager.getName(), Playlist.getCurrent().getName());
        // The default narrow configuration inflates no side frame.
        assertNull(history.findViewById(R.id.sideFrag));
        RecyclerView list = history.findViewById(R.id.histList);
        int rows = list.getAdapter().getItemCount();

        // John, the last book but one, opens into its chapters and closes again.
        int john = rows - 2;
        assertEquals("John", ((TextView) row(list, john).findViewById(R.id.histName)).getText().toString());
        row(list, john).findViewById(R.id.histExpand).performClick();
        AppHost.step(20);
        // The chapters are inserted straight after John, which is why John 1 is at john + 1 and
        // the count grows by John's child count.
        assertEquals(rows + MenuDb.findById("B43").getChildCount(), list.getAdapter().getItemCount());

        // A tap on John 1 makes it the current row, whose toggle plays it and pauses it.
        row(list, john + 1).findViewById(R.id.histName).performClick();
        AppHost.step(20);
        assertEquals(new Vrl("B43C001"), Playlist.getCurrent().getCurrentFile());
        CheckBox toggle = row(list, john + 1).findViewById(R.id.histPP);
        assertEquals(View.VISIBLE, toggle.getVisibility());
        toggle.performClick();
        AppHost.runUntil(() -> main.getAudioPlayer().getState() == 3, 30_000);
        // The row is looked up again instead of reusing toggle, as the list may have rebound it
        // since the click.
        assertTrue(((CheckBox) row(list, john + 1).findViewById(R.id.histPP)).isChecked());
        assertEquals("B43C001", StreamService.getCurrentVrl().getChapterId());
        // half the chapter: in the book of 21 chapters that is 2%
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        row(list, john + 1).findViewById(R.id.histPP).performClick();
        AppHost.runUntil(() -> main.getAudioPlayer().getState() == 2, 10_000);
        // The extra step lets the list redraw the row before its toggle is checked.
        AppHost.step(50);
        assertTrue(!((CheckBox) row(list, john + 1).findViewById(R.id.histPP)).isChecked());

        // What was heard is counted when the track stops, here as Jude is played instead; it
        // shows in the chapter's bar and in its book's.
        int jude = list.getAdapter().getItemCount() - 1;
        row(list, jude).findViewById(R.id.histName).performClick();
        AppHost.step(20);
        row(list, jude).findViewById(R.id.histPP).performClick();
        // Waiting until the stream is on Jude's chapter B65C001 ensures John 1's track has
        // stopped, which is when its heard time is counted.
        AppHost.runUntil(() -> main.getAudioPlayer().getState() == 3
                && "B65C001".equals(StreamService.getCurrentVrl().getChapterId()), 30_000);
        assertTrue(progress(row(list, john + 1)) > 0);
        // The book row's bar adds up its chapters' progress.
        assertTrue(progress(row(list, john)) > 0);

        row(list, john).findViewById(R.id.histExpand).performClick();
        AppHost.step(20);
        // Collapsing John removes its chapter rows and brings the count back to the first value.
        assertEquals(rows, list.getAdapter().getItemCount());
    }

    @Test
    public void finishedChapterGetsItsTick() throws Exception {
        MainActivity main = MainHost.launch();
        HistoryActivity history = MainHost.open(main, R.id.mainHistory, HistoryActivity.class).get();
        RecyclerView list = history.findViewById(R.id.histList);
        int jude = list.getAdapter().getItemCount() - 1;
        // Before playback the tick is hidden but still takes its space.
        assertEquals(View.INVISIBLE, row(list, jude).findViewById(R.id.histDone).getVisibility());
        row(list, jude).findViewById(R.id.histName).performClick();
        AppHost.step(20);
        row(list, jude).findViewById(R.id.histPP).performClick();
        AppHost.runUntil(() -> main.getAudioPlayer().getState() == 3, 30_000);
        // Idling AUDIO_MS plus one more second moves the clock past the end of the test track, so
        // the chapter finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppHost.AUDIO_MS + 1000));
        AppHost.runUntil(() -> row(list, jude).findViewById(R.id.histDone).getVisibility() == View.VISIBLE, 10_000);
    }

    @Test
    @Config(qualifiers = "w640dp-h480dp-land")
    public void wideScreenShowsTheTextBeside() throws Exception {
        MainActivity main = MainHost.launch();
        HistoryActivity history = MainHost.open(main, R.id.mainHistory, HistoryActivity.class).get();
        assertNotNull(history.findViewById(R.id.sideFrag));
        RecyclerView list = history.findViewById(R.id.histList);
        int jude = list.getAdapter().getItemCount() - 1;
        row(list, jude).findViewById(R.id.histName).performClick();
        AppHost.step(50);
        // A tap on a chapter row opens its text in a TextFragment added under the tag "text".
        TextFragment text = (TextFragment) history.getSupportFragmentManager().findFragmentByTag("text");
        assertNotNull(text);
        // The fragment's view must sit directly inside the side frame, not in its own screen.
        assertEquals(R.id.sideFrag, ((View) text.getView().getParent()).getId());
        // The page loaded is Jude chapter 1's HTML, which matches the tapped row.
        assertTrue(MainHost.page(text).contains("/B65/B65C001.html"));
    }
}
