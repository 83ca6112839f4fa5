/*
 * Checks what the app hands to the system share chooser, and the copy tip shown for a selected
 * verse. sent() takes the next started activity, requires it to be a chooser and returns the
 * ACTION_SEND intent wrapped in its EXTRA_INTENT. A row's share button sends one verse's reference
 * and text. The menu's share sends a verse list as its name followed by its references. After
 * Play, the share subject names the chapter on screen.
 */
package org.galrovia.ui;

import static org.galrovia.ui.MainHost.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import app.util.Vrl;

import org.galrovia.bible.AppHost;
import org.galrovia.bible.MainActivity;
import org.galrovia.bible.R;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    @After
    public void stop() {
        MainHost.stop();
    }

    /** The SEND intent inside the chooser the app started. */
    private static Intent sent(MainActivity main) {
        // getNextStartedActivity takes the intent off Robolectric's queue of started activities,
        // so each share is read exactly once.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    @Test
    public void shareButtonSendsReferenceAndVerseText() throws Exception {
        MainActivity main = MainHost.launch();
        RecyclerView list = FavouritesTest.openList(main, "Comfort");
        // Row 1 of the Comfort list is John 3:16, after the Psalms 23:1-6 range in row 0.
        row(list, 1).findViewById(R.id.playlistShare).performClick();
        String text = sent(main).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("John 3:16\n"));
        assertTrue(text, text.contains("For God so loved the world"));
    }

    @Test
    public void aVerseListIsSharedAsItsText() throws Exception {
        MainActivity main = MainHost.launch();
        FavouritesTest.openList(main, "Comfort");
        shadowOf(main).clickMenuItem(R.id.mainShare);
        // A list's text is its name and a colon, then one reference per line, with a run of verses
        // written as a range such as 23:1-6.
        String text = sent(main).getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        assertTrue(text, text.startsWith("Comfort:\nPsalms 23:1-6\nJohn 3:16\n"));
    }

    @Test
    public void playLeavesShareOnTheChapterShown() throws Exception {
        MainActivity main = MainHost.launch();
        // Opens John 3 and lets its page load before Play is pressed.
        main.onReferenceSelected(new Vrl("B43C003"));
        AppHost.step(100);
        shadowOf(main).clickMenuItem(R.id.mainPlay);
        AppHost.step(20);
        shadowOf(main).clickMenuItem(R.id.mainShare);
        // After Play the subject still names the chapter shown, John 3.
        assertEquals("Listen to John 3", sent(main).getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void selectingAVerseShowsTheCopyTip() throws Exception {
        MainActivity main = MainHost.launch();
        // A verse is selected directly, without a tap on the page, and the tip dialog follows
        // after a short step.
        main.setSelectedVerse(new Vrl("B43C003V016"));
        AppHost.step(20);
        Dialog tip = ShadowDialog.getLatestDialog();
        assertTrue(tip.isShowing());
        TextView message = tip.findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains("to copy it"));
        // the icon it shows is the toolbar's Share, on screen
        assertNotNull(main.findViewById(R.id.mainShare));
        Drawable icon = ((Toolbar) main.findViewById(R.id.mainToolBar)).getMenu().findItem(R.id.mainShare).getIcon();
        // The Share item's icon was created from the clipboard drawable, the icon the tip refers
        // to.
        assertEquals(R.drawable.clipboard, shadowOf(icon).getCreatedFromResId());
    }
}
