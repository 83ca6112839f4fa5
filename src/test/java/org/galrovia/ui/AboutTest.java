/*
 * Checks, under Robolectric, that the main menu's About item starts AboutActivity, which shows the
 * app's version and whose share button starts a chooser wrapping a send of the store link.
 */
package org.galrovia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.galrovia.bible.AppHost;
import org.galrovia.bible.MainActivity;
import org.galrovia.bible.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {


    @Test
    public void aboutShowsTheVersionAndSharesTheApp() {
        MainActivity main = SettingsTest.startMain().get();
        shadowOf(main).clickMenuItem(R.id.mainAbout);
        // Robolectric records the started intent without launching it, so the About screen is
        // built from that intent by hand.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();

        // The version comes from the manifest.
        assertTrue(((TextView) about.findViewById(R.id.aboutUs)).getText().toString().contains("Galrovia Bible 1.7"));

        AppHost.button(about.getWindow().getDecorView(), about.getString(R.string.shareApp)).performClick();
        // The wait lets the click's work run before the started chooser is read.
        AppHost.step(400);
        Intent chooser = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual send intent as its EXTRA_INTENT, so the subject and text
        // are checked on that inner intent.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(about.getString(R.string.shareAppSubject), send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("https://play.google.com/store/apps/details?id=org.galrovia.bible",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
