/*
 * Checks that the package's launch intent resolves and that TitleActivity, created and started
 * from it, shows its progress view.
 */
package org.galrovia.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TitleActivityTest {

    @Test
    public void launcherShowsTitleProgress() {
        // A null launch intent would mean that no launcher activity is declared for the package.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertNotNull(launch);
        // Only create() and start() run, with no resume and no host time stepped, so the view is
        // checked as it stands right after start.
        ActivityController<TitleActivity> controller = Robolectric.buildActivity(TitleActivity.class, launch).create().start();
        View progress = controller.get().findViewById(R.id.progress);
        assertNotNull(progress);
        assertEquals(View.VISIBLE, progress.getVisibility());
    }
}
