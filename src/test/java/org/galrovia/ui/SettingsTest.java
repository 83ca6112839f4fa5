/*
 * Checks settings made in SettingsActivity and what the main screen does with the result.
 * startMain launches from TitleActivity and builds MainActivity from the intent the title screen
 * starts. openSettings opens Settings from the main menu, and closeSettings presses Back and hands
 * the result to the main screen through receiveResult, as the system would. The result's
 * "restartApp" extra is 1 after night mode, which recreates the main screen, and 2 after a custom
 * index, which starts the main class again with its task cleared. Two tests check that numeric
 * fields clamp what is entered to a range and store the clamped value.
 */
package org.galrovia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.appbar.AppBarLayout;

import app.core.App;
import app.core.TranslationManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.galrovia.bible.AppHost;
import org.galrovia.bible.MainActivity;
import org.galrovia.bible.R;
import org.galrovia.bible.TitleActivity;
import org.galrovia.stubs.ContentServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** Launches the app as the launcher does and returns its main screen. */
    static ActivityController<MainActivity> startMain() {
        // The title screen runs init and then starts the main screen; the wait polls for up to 120
        // seconds for that intent.
        ActivityController<TitleActivity> title = Robolectric.buildActivity(TitleActivity.class).setup();
        Intent[] next = new Intent[1];
        AppHost.runUntil(() -> (next[0] = shadowOf(title.get()).getNextStartedActivity()) != null, 120_000);
        return Robolectric.buildActivity(MainActivity.class, next[0]).setup();
    }

    /** Opens Settings from the main menu, as the user does. */
    private static SettingsActivity openSettings(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.mainSettings);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
    }

    /** Leaves Settings with Back and hands its result to the main screen. */
    private static Intent closeSettings(MainActivity main, SettingsActivity settings) {
        settings.onBackPressed();
        Intent result = shadowOf(settings).getResultIntent();
        // The request intent names SettingsActivity, and the code and data are the ones Back left
        // on Settings.
        shadowOf(main).receiveResult(new Intent(main, SettingsActivity.class), shadowOf(settings).getResultCode(), result);
        AppHost.step(100);
        return result;
    }

    @Test
    public void nightModeRecoloursChapterCssAndRecreatesMain() throws Exception {
        ActivityController<MainActivity> main = startMain();
        // The html pages are unzipped on a thread a few seconds after init.
        File css = new File(App.rootDir + TranslationManager.getDirPath(App.trsIndex) + "html/WP_styles.css");
        AppHost.runUntil(css::exists, 20_000);
        // With night mode off, the chapter css carries the day text colour on the line just before
        // its dayColor line.
        assertTrue(new String(Files.readAllBytes(css.toPath()), StandardCharsets.UTF_8).contains("color: #202020;\n\tdayColor"));
        // a rule may set a longer property ending in "color" before its color
        Files.write(css.toPath(), new String(Files.readAllBytes(css.toPath()), StandardCharsets.UTF_8)
                .replace("body {\n", "body {\n\tbackground-color: #FFFFFF;\n").getBytes(StandardCharsets.UTF_8));

        MainActivity before = main.get();
        SettingsActivity settings = openSettings(before);
        settings.findViewById(R.id.nightMode).performClick();
        settings.findViewById(R.id.scrollAppBar).performClick();
        Intent result = closeSettings(before, settings);

        // The chapter css takes the night colours and the main screen is made again in the dark theme.
        assertEquals(1, result.getIntExtra("restartApp", 0));
        assertTrue(App.nightMode);
        assertTrue(new String(Files.readAllBytes(css.toPath()), StandardCharsets.UTF_8).contains("color: #E0E0E0;\n\tdayColor"));
        String night = new String(Files.readAllBytes(css.toPath()), StandardCharsets.UTF_8);
        assertTrue(night, night.contains("body {\n\tbackground-color: #FFFFFF;\n\tcolor: #E0E0E0;"));
        // The controller now holds a new MainActivity instance, so the old one was recreated.
        assertNotSame(before, main.get());
        assertEquals(R.style.DarkAppTheme, App.getActiveTheme());
        AppBarLayout.LayoutParams bar = (AppBarLayout.LayoutParams) main.get().findViewById(R.id.mainToolBar).getLayoutParams();
        // Toggling scrollAppBar gives the recreated toolbar the SCROLL flag, so it scrolls away
        // with the content.
        assertTrue((bar.getScrollFlags() & AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL) != 0);
    }

    @Test
    public void customIndexRemovesTranslationsAndRebuildsFromIt() throws Exception {
        ActivityController<MainActivity> main = startMain();
        // Its indexUrl is the value the custom index setting is expected to take.
        ContentServer server = AppHost.startContentServer();
        // Written with commit, which saves at once, so the box starts unticked and the click ticks
        // it.
        App.prefs.edit().putBoolean("useAuxIndex", false).commit();
        try {
            SettingsActivity settings = openSettings(main.get());
            assertEquals(View.VISIBLE, settings.findViewById(R.id.auxIndexSetting).getVisibility());
            File kjv = new File(App.rootDir + App.curTRS);
            assertTrue(kjv.exists());

            // Ticking the box tries the URL; on success the confirm dialog asks before deleting.
            Dialog before = ShadowDialog.getLatestDialog();
            settings.findViewById(R.id.useAuxIndex).performClick();
            // The dialog is compared by identity with the one shown before the click, so any newer
            // dialog ends the wait.
            AppHost.runUntil(() -> ShadowDialog.getLatestDialog() != before, 20_000);
            Dialog confirm = ShadowDialog.getLatestDialog();
            ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // A notice shows while the translations are deleted and the index fetched, then closes.
            AppHost.runUntil(() -> ShadowDialog.getLatestDialog() != confirm && !ShadowDialog.getLatestDialog().isShowing(), 20_000);

            assertEquals(server.indexUrl(), App.getAuxIndex());
            assertFalse(kjv.exists());
            // The fetched index names this server among its hosts, since its template's
            // placeholders were replaced with the server's URLs.
            String index = new String(Files.readAllBytes(new File(App.rootDir + App.indexFileName).toPath()), StandardCharsets.UTF_8);
            assertTrue(index.contains(server.url()));

            Intent result = closeSettings(main.get(), settings);
            // A restartApp of 2 makes the main screen start the main class afresh instead of
            // recreating itself.
            assertEquals(2, result.getIntExtra("restartApp", 0));
            Intent restart = shadowOf(main.get()).getNextStartedActivity();
            assertEquals(App.mainClass.getName(), restart.getComponent().getClassName());
            assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        } finally {
            // Stopped in finally so that a failed assert still frees the server's port.
            server.stop();
        }
    }

    /**
     * setText alone does not apply the value; the DONE editor action is what makes the field check
     * it, clamp it and store it.
     */
    private static void enter(EditText field, String text) {
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    @Test
    public void fileCapOutside25To9999IsRefused() {
        SettingsActivity settings = openSettings(startMain().get());
        EditText cap = settings.findViewById(R.id.fileCap);
        // 10 is below the minimum, so the field is reset to 25 and 25 is stored.
        enter(cap, "10");
        assertEquals("25", cap.getText().toString());
        assertEquals(25, App.prefs.getInt("fileCap", 0));
        // 10000 is above the maximum, so it becomes 9999 in both the field and the prefs.
        enter(cap, "10000");
        assertEquals("9999", cap.getText().toString());
        assertEquals(9999, App.prefs.getInt("fileCap", 0));
        // A value inside the range is stored as typed.
        enter(cap, "500");
        assertEquals(500, App.prefs.getInt("fileCap", 0));
    }

    @Test
    public void sleepMinutesOutside5To99AreRefused() {
        SettingsActivity settings = openSettings(startMain().get());
        EditText timer = settings.findViewById(R.id.sleepTimer);
        // 4 is below 5 and is raised to 5; the later 100 is lowered to 99.
        enter(timer, "4");
        assertEquals("5", timer.getText().toString());
        assertEquals(5, App.prefs.getInt("sleepTime", 0));
        enter(timer, "100");
        assertEquals("99", timer.getText().toString());
        assertEquals(99, App.prefs.getInt("sleepTime", 0));
        enter(timer, "45");
        assertEquals(45, App.prefs.getInt("sleepTime", 0));
    }
}
