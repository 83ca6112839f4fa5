package org.galrovia.bible;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import app.core.App;
import app.core.TranslationManager;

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
        AppHost.runUntil(() -> (next[0] = shadowOf(title.get()).getNextStartedActivity()) != null, 60_000);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals("KJV", App.curTRS);
        assertEquals(App.trsIndex, TranslationManager.indexOfCode("KJV"));
    }
}
