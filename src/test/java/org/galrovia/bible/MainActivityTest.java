package org.galrovia.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.bible.tree.MenuDb;
import app.bible.tree.TreeNode;
import app.util.VerseHtml;

import java.time.Duration;
import java.util.List;
import java.util.function.Supplier;

import org.galrovia.streamer.StreamService;
import org.galrovia.ui.ChaptersFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class MainActivityTest {

    /** Runs the main looper until the activity has asked for an intent, or fails after 60 s. */
    private static Intent await(Supplier<Intent> next) throws InterruptedException {
        for (int i = 0; i < 1200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = next.get();
            if (intent != null) return intent;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    private static Button findButton(View view, CharSequence label) {
        if (view instanceof Button && label.toString().equals(((Button) view).getText().toString()))
            return (Button) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = findButton(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void startsAfterInitShowsBooksAndTapOpensChapters() throws Exception {
        // Init as the launcher runs it: TitleActivity's InitAppTask starts the service and then
        // asks for MainActivity.
        ActivityController<TitleActivity> title = Robolectric.buildActivity(TitleActivity.class).setup();
        Intent service = await(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        Robolectric.buildService(StreamService.class, service).create();
        Intent main = await(() -> shadowOf(title.get()).getNextStartedActivity());
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // The books of the current translation: the first card's book buttons.
        TreeNode testament = MenuDb.findById(MenuDb.findById("OT") != null ? "OT" : "NT");
        List<String> books = testament.getChildKeys();
        View list = activity.findViewById(R.id.mainFrag);
        for (String book : books.subList(0, 3))
            assertNotNull(book, findButton(list, VerseHtml.toSpanned(book)));

        // A tap on the second book opens the chapters with that book's card at the top.
        findButton(list, VerseHtml.toSpanned(books.get(1))).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.mainFrag);
        assertTrue(shown instanceof ChaptersFragment);
        RecyclerView chapters = (RecyclerView) shown.getView();
        int first = ((LinearLayoutManager) chapters.getLayoutManager()).findFirstVisibleItemPosition();
        TextView cardTitle = chapters.getLayoutManager().findViewByPosition(first).findViewById(R.id.chapterTitle);
        assertEquals(books.get(1), cardTitle.getText().toString());
    }
}
