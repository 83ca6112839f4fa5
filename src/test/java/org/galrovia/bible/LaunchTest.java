/*
 * Drives TitleActivity from a cold start through AppHost's host loop, which runs the main looper
 * and starts StreamService when asked, until it opens its next activity. With the default index,
 * the first launch installs KJV and opens MainActivity, and a second launch in the same test
 * reuses that install. With the stub server's index as the custom index, no translation is in
 * place, so each pass of init sends the user to LangActivity.
 */
package org.galrovia.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ProgressBar;

import app.core.App;
import app.core.TranslationManager;

import org.galrovia.stubs.ContentServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void firstLaunchInstallsKjvAndOpensMain() {
        ActivityController<TitleActivity> title = Robolectric.buildActivity(TitleActivity.class).setup();
        Intent[] next = new Intent[1];
        // The one-slot array lets the polling lambda hand back the intent it caught.
        AppHost.runUntil(() -> (next[0] = shadowOf(title.get()).getNextStartedActivity()) != null, 60_000);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals("KJV", App.curTRS);
        assertEquals(App.trsIndex, TranslationManager.indexOfCode("KJV"));
        assertTrue(App.firstRun);
        ProgressBar bar = title.get().findViewById(R.id.progress);
        // A full bar shows that the install ran to its end before MainActivity was opened.
        assertEquals(bar.getMax(), bar.getProgress());

        // a second start finds the index and the translation in place: no first run
        ActivityController<TitleActivity> again = Robolectric.buildActivity(TitleActivity.class).setup();
        AppHost.runUntil(() -> (next[0] = shadowOf(again.get()).getNextStartedActivity()) != null, 60_000);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        assertFalse(App.firstRun);
        assertEquals("KJV", App.curTRS);
    }

    @Test
    public void noTranslationChosenOpensLangActivityFirst() throws Exception {
        // with a custom index the bundled KJV is not installed, so nothing is chosen
        ContentServer server = AppHost.startContentServer();
        try {
            ActivityController<TitleActivity> title = Robolectric.buildActivity(TitleActivity.class).setup();
            Intent[] next = new Intent[1];
            AppHost.runUntil(() -> (next[0] = shadowOf(title.get()).getNextStartedActivity()) != null, 60_000);
            assertEquals(LangActivity.class.getName(), next[0].getComponent().getClassName());
            // TitleActivity stays alive so that returning from LangActivity comes back to it.
            assertFalse(title.get().isFinishing());

            // back from LangActivity (still nothing chosen): init runs again
            title.pause().stop().restart().resume();
            AppHost.runUntil(() -> (next[0] = shadowOf(title.get()).getNextStartedActivity()) != null, 60_000);
            assertEquals(LangActivity.class.getName(), next[0].getComponent().getClassName());
        } finally {
            // The server is stopped even when an assertion fails, so it does not outlive the test.
            server.stop();
        }
    }
}
