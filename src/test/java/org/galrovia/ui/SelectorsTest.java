/*
 * Opens the two selector dialogs from the main screen's menu and checks their effects. Picking a
 * chapter in PlaylistSelectorDialog sets the track and opens its page. Picking a translation in
 * TranslationSelectorDialog builds a training list in which each favourite is followed by the same
 * verse in that translation. The second test first installs the WEB through LangActivity and its
 * disclaimer, and marks a favourite through FavouritesTest.openList. It then takes an empty
 * training list through a page that arrives late, a pause and resume of the main screen, and a
 * text setting. buttonTagged finds a dialog's buttons by the integer tag each carries.
 */
package org.galrovia.ui;

import static org.galrovia.ui.MainHost.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.core.App;
import app.core.Playlist;
import app.core.TranslationManager;
import app.util.FileUtils;
import app.util.VerseHtml;
import app.util.Vrl;

import java.io.File;

import org.galrovia.bible.AppHost;
import org.galrovia.bible.LangActivity;
import org.galrovia.bible.MainActivity;
import org.galrovia.bible.R;
import org.galrovia.widgets.WebViewX;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** PlaylistSelectorDialog and TranslationSelectorDialog, opened from the main screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class SelectorsTest {

    /**
     * Stops the content server after each test so that the next launch() can start its own on the
     * same port.
     */
    @After
    public void stop() {
        MainHost.stop();
    }

    /**
     * A dialog's buttons carry an Integer tag (a playlist index or a translation index);
     * Integer.valueOf(tag).equals compares by value and is false for a null or non-Integer tag.
     * With no match it returns null, and the caller's performClick then throws a
     * NullPointerException.
     */
    private static Button buttonTagged(View view, int tag) {
        for (Button b : AppHost.buttons(view))
            if (Integer.valueOf(tag).equals(b.getTag()))
                return b;
        return null;
    }

    @Test
    public void playlistSelectorSetsTheTrack() throws Exception {
        MainActivity main = MainHost.launch();
        Playlist books = Playlist.getCurrent();
        // The chapter's index in the current books playlist, the value that tags its button in the
        // playlist selector.
        int jude = books.indexOf("B65C001");
        shadowOf(main).clickMenuItem(R.id.mainPlaylist);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PlaylistSelectorDialog);
        // A short step lets the dialog lay out its buttons before they are searched.
        AppHost.step(50);
        buttonTagged(dialog.getWindow().getDecorView(), jude).performClick();
        assertEquals(new Vrl("B65C001"), books.getCurrentFile());
        // the main screen opens its text; it plays only on a tap ("manPlay", on by default)
        AppHost.step(400);
        TextFragment text = (TextFragment) main.getSupportFragmentManager().findFragmentById(R.id.mainFrag);
        assertTrue(MainHost.page(text).contains("/B65/B65C001.html"));
        assertTrue(!dialog.isShowing());
    }

    @Test
    public void trainingListPairsFavouritesWithAnotherTranslation() throws Exception {
        MainActivity main = MainHost.launch();
        // Saved while the KJV is still current; after the WEB is installed, App.trsIndex moves to
        // it, and this saved index is what tags the KJV's button in the translation selector.
        int kjv = App.trsIndex;
        // The WEB comes in through LangActivity, which makes it current.
        LangActivity lang = MainHost.open(main, R.id.mainLang, LangActivity.class).get();
        RecyclerView langs = lang.findViewById(R.id.trsList);
        // the WEB's row comes once the index is read
        AppHost.runUntil(() -> langs.findViewHolderForAdapterPosition(1) != null
                && langs.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.trsSet) != null, 30_000);
        langs.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.trsSet).performClick();
        lang.findViewById(R.id.trsOk).performClick();
        AlertDialog[] disclaimer = new AlertDialog[1];
        // The condition stores the dialog in disclaimer[0] only after every other part holds; the
        // non-null check on that assignment is always true and just keeps the store inside the
        // boolean expression.
        AppHost.runUntil(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            TextView message = d == null ? null : d.findViewById(android.R.id.message);
            return d instanceof AlertDialog && d.isShowing() && message != null
                    && message.getText().toString().contains("World English Bible")
                    && (disclaimer[0] = (AlertDialog) d) != null;
        }, 30_000);
        disclaimer[0].getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting the disclaimer finishes LangActivity, and the WEB becomes the current
        // translation.
        AppHost.runUntil(() -> lang.isFinishing() && "WEB".equals(App.curTRS), 60_000);

        // A WEB verse marked as favourite, then the KJV chosen in the selector.
        RecyclerView list = FavouritesTest.openList(main, "Creation");
        row(list, 0).findViewById(R.id.playlistFavorite).performClick();
        shadowOf(main).clickMenuItem(R.id.mainTrain);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof TranslationSelectorDialog);
        AppHost.step(50);
        // Choosing the KJV makes the training list current at once.
        buttonTagged(dialog.getWindow().getDecorView(), kjv).performClick();

        Playlist training = Playlist.getCurrent();
        assertEquals("Training list", training.getName());
        assertTrue(training.hasFlag(Playlist.SHOW_TEXT) && training.hasFlag(Playlist.TRS_LIST));
        // Two records for one favourite: the WEB verse under its plain path, then the same verse
        // under a "KJV_" prefix, whose file carries the KJV's translation index.
        assertEquals(2, training.size());
        assertEquals("B01C001V001", training.recAt(0).getPath());
        assertEquals("KJV_B01C001V001", training.recAt(1).getPath());
        assertEquals(TranslationManager.indexOfCode("KJV"), training.recAt(1).getFile().getTrs());

        // With the favourite unmarked the training list is empty and leaves no place. A chapter
        // open then, its page still to come, shows nothing when the app is taken up again, takes
        // its page when it comes, and a text setting reloads the text at the first chapter.
        row(FavouritesTest.openList(main, "Creation"), 0).findViewById(R.id.playlistFavorite).performClick();
        // Polls for up to 60 seconds until both WEB verse files can be read.
        AppHost.runUntil(() -> FileUtils.readText("WEB/htmlVrs") != null
                && FileUtils.readText("WEB/jsonVrs") != null, 60_000);
        String psalm23 = VerseHtml.bookFilePath("B19C023");
        String page = FileUtils.readText(psalm23);
        // Deleting Psalm 23's page leaves the chapter opened next without its page, the page still
        // to come in the comment above.
        assertTrue(new File(App.rootDir + psalm23).delete());
        main.onReferenceSelected(new Vrl("B19C023"));
        AppHost.step(100);
        shadowOf(main).clickMenuItem(R.id.mainTrain);
        AppHost.step(50);
        buttonTagged(ShadowDialog.getLatestDialog().getWindow().getDecorView(), kjv).performClick();
        AppHost.step(400);
        // An empty training list gives the current playlist no current file.
        assertNull(Playlist.getCurrent().getCurrentFile());
        // Leaves the main screen and takes it up again through the controller that launch() kept.
        MainHost.controller.pause().stop().restart().resume();
        // Writing the saved page back after the resume stands for the page arriving late.
        FileUtils.writeText(psalm23, page, 1);
        AppHost.step(100);
        SettingsActivity settings = MainHost.open(main, R.id.mainSettings, SettingsActivity.class).get();
        // The main screen is paused and stopped while Settings is in front, as a covering activity
        // would leave it, so the font size change is met when it resumes.
        MainHost.controller.pause().stop();
        settings.findViewById(R.id.useFontSize).performClick();
        settings.onBackPressed();
        MainHost.controller.restart().resume();
        AppHost.step(100);
        TextFragment text = (TextFragment) main.getSupportFragmentManager().findFragmentById(R.id.mainFrag);
        WebViewX web = BrowseTest.page(text);
        String url = shadowOf(web).getLastLoadedUrl();
        // The reload opens Genesis 1 with a size parameter on its URL, not Psalm 23.
        assertTrue(url, url.contains("/B01/B01C001.html?size="));
        // Completing the page load is what lets the main screen take the book's name as its title.
        BrowseTest.finishPage(web, url);
        assertEquals("Genesis", main.getTitle().toString());
    }
}
