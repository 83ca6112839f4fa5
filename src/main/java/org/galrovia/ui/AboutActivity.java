/*
 * Shows a dialog-styled information screen and lets the user close it or share the app. onCreate
 * applies the night or day dialog theme before super.onCreate, so the window and the layout
 * inflated next both use it. It then renders the formatted about string, filled with the version
 * name and the number 2021, as spanned HTML. Each button handler posts its action to the main
 * handler 333 ms later instead of running it during the click.
 */
package org.galrovia.ui;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import app.core.App;
import app.core.BaseActivity;
import app.util.AppLog;
import app.util.DownloadManager;
import app.util.VerseHtml;

import org.galrovia.bible.R;

public class AboutActivity extends BaseActivity {

    private void shareApp() {
        DownloadManager.share(this, null);
    }

    //--------------------------------------------------------------------------
    // Event handlers
    //--------------------------------------------------------------------------

    public void okClicked(View v) {
        App.mainHandler.postDelayed(this::finish, 333);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle state) {
        AppLog.logDebug("savedInstanceState=%s", state);
        setTheme(App.nightMode ? R.style.DarkAppTheme_Dialog : R.style.AppTheme_Dialog);
        super.onCreate(state);
        setContentView(R.layout.about);

        AppCompatTextView aboutUs = findViewById(R.id.aboutUs);
        aboutUs.setText(VerseHtml.toSpanned(App.getFormatted(R.string.aboutApp, App.versionName, 2021)));
    }

    public void shareClicked(View v) {
        App.mainHandler.postDelayed(this::shareApp, 333);
    }
}
