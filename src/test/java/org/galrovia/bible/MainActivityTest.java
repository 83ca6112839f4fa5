package org.galrovia.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.bible.tree.MenuDb;
import app.util.VerseHtml;

import java.util.ArrayList;
import java.util.List;

import org.galrovia.ui.ChaptersFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** Drawn for real, so that labels are measured as a screen measures them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    /** Each grid label under view fits on one line of its button. */
    private static void assertOneLineLabels(View view) {
        // getLineCount reflects real text measuring only because the class draws in NATIVE
        // graphics mode. The button text is the failure message.
        for (Button b : AppHost.buttons(view))
            assertEquals(b.getText().toString(), 1, b.getLineCount());
    }


    @Test
    public void startsAfterInitShowsBooksAndTapOpensChapters() throws Exception {
        // Init as the launcher runs it: TitleActivity's InitAppTask, then the screen it asks for.
        ActivityController<TitleActivity> title = Robolectric.buildActivity(TitleActivity.class).setup();
        Intent[] next = new Intent[1];
        AppHost.runUntil(() -> (next[0] = shadowOf(title.get()).getNextStartedActivity()) != null, 60_000);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        // Lets the main screen lay out its buttons before they are looked up.
        AppHost.step(500);

        // The books of the current translation, one button each.
        List<String> books = new ArrayList<>();
        // A testament absent from the menu adds no books, so the list holds only the books the
        // translation has.
        for (String testament : new String[]{"OT", "NT"})
            if (MenuDb.findById(testament) != null)
                books.addAll(MenuDb.findById(testament).getChildKeys());
        View list = activity.findViewById(R.id.mainFrag);
        // Labels are matched in the spanned form VerseHtml gives them, as the buttons show them.
        for (String book : books)
            assertNotNull(book, AppHost.button(list, VerseHtml.toSpanned(book)));
        assertOneLineLabels(list);

        // A tap on the second book opens the chapters with that book's card at the top.
        AppHost.button(list, VerseHtml.toSpanned(books.get(1))).performClick();
        // The tap above needs at least two books in the menu. This step lets the fragment change
        // settle.
        AppHost.step(500);
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.mainFrag);
        assertTrue(shown instanceof ChaptersFragment);
        RecyclerView chapters = (RecyclerView) shown.getView();
        // The first visible position must be the tapped book's card, so the list has scrolled to
        // it.
        int first = ((LinearLayoutManager) chapters.getLayoutManager()).findFirstVisibleItemPosition();
        View card = chapters.getLayoutManager().findViewByPosition(first);
        TextView cardTitle = card.findViewById(R.id.chapterTitle);
        assertEquals(books.get(1), cardTitle.getText().toString());
        // the card from its start: chapter 1's row at the top of the list
        Button one = AppHost.button(card, "1");
        int[] listAt = new int[2], oneAt = new int[2];
        chapters.getLocationInWindow(listAt);
        one.getLocationInWindow(oneAt);
        // Chapter 1's top must be 0 or more and under one button height below the list's top. The
        // card then starts at the top and is not partly scrolled past.
        assertTrue(oneAt[1] - listAt[1] >= 0 && oneAt[1] - listAt[1] < one.getHeight());
        assertOneLineLabels(card);
    }
}
