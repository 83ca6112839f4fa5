/*
 * Robolectric tests of the two ways a fatal error is reported, plus a snackbar made with no screen
 * to show it on. When an activity is on top, reportError shows an alert dialog over it and sets
 * App.shuttingDown. With no activity, showCrashDialog starts CriticalFailActivity, whose views
 * carry the same title and message text.
 */
package org.galrovia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.core.App;
import app.util.UiUtils;

import org.galrovia.bible.R;
import org.galrovia.topsnackbar.TopSnackbar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Closing either error screen ends the process (System.exit), so these stop short of that. */
@RunWith(RobolectricTestRunner.class)
public class ErrorReportTest {

    @Test
    public void anErrorIsShownOverTheTopActivity() {
        AboutActivity top = Robolectric.buildActivity(AboutActivity.class).setup().get();

        assertTrue(AppDialogs.reportError(7, R.string.diskErr));

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Clearing the listener keeps the dismiss at teardown from reaching the process exit that
        // closing the dialog triggers.
        dialog.setOnDismissListener(null);
        assertTrue(dialog.isShowing());
        // The dialog's context wraps the activity in one or more ContextWrapper layers, so base
        // contexts are unwrapped until an Activity appears.
        Context owner = dialog.getContext();
        while (!(owner instanceof Activity))
            owner = ((ContextWrapper) owner).getBaseContext();
        assertSame(top, owner);
        // The title is built from the code passed in, so 7 gives "Error 7: The app must close".
        assertEquals("Error 7: The app must close",
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("Storage error", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertTrue(App.shuttingDown);
    }

    @Test
    public void withNoActivityTheErrorOpensCriticalFail() {
        // No activity is built in this test, so the report has nothing to show a dialog on.
        AppDialogs.showCrashDialog(9, R.string.trsErr, new Exception());

        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CriticalFailActivity.class.getName(), intent.getComponent().getClassName());
        // The intent needs FLAG_ACTIVITY_NEW_TASK because it is started without an activity to
        // start it from.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Only create() is run, which is enough for the activity to fill in its error views.
        CriticalFailActivity fail = Robolectric.buildActivity(CriticalFailActivity.class, intent).create().get();
        assertEquals("Error 9: The app must close", ((TextView) fail.findViewById(R.id.errSrc)).getText().toString());
        assertEquals("Translation data error", ((TextView) fail.findViewById(R.id.errMsg)).getText().toString());
    }

    @Test
    public void withNoActivityAFailureSnackIsMadeAndShowsNothing() {
        // as PlaybackSnackHandler.showFailed makes it, here with no screen to show it on
        TopSnackbar snack = UiUtils.showSnackbarAction("Download of John 3 failed", 4000, "FAILED");
        snack.setAction("Hide", v -> { }).show();
        // The test expects the snackbar's string form to be the invalid marker, as showing it
        // found no screen.
        assertEquals("[INVALID]", snack.toString());
    }
}
