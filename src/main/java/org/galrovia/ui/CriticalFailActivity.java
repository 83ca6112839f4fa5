/*
 * Shows an error report whose source and message come from the launching intent's extras. It ends
 * the whole process with exit status -2 when the user taps OK, presses back or the activity is
 * paused, so the app does not keep running behind this screen.
 */
package org.galrovia.ui;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import app.core.App;
import app.core.BaseActivity;
import app.util.AppLog;

import org.galrovia.bible.R;

public class CriticalFailActivity extends BaseActivity {

    //--------------------------------------------------------------------------
    // Event handlers
    //--------------------------------------------------------------------------

    public void okClicked(@SuppressWarnings("unused") View v) {
        //noinspection CallToSystemExit
        System.exit(-2);
    }

    @Override
    public void onBackPressed() {
        //noinspection CallToSystemExit
        System.exit(-2);
    }

    @Override
    protected void onCreate(Bundle state) {
        AppLog.logDebug("savedInstanceState=%s", state);
        // The theme is chosen before super.onCreate and setContentView so the dialog window and
        // its inflated views pick it up.
        setTheme(App.nightMode ? R.style.DarkAppTheme_Dialog : R.style.AppTheme_Dialog);
        super.onCreate(state);
        setContentView(R.layout.critical_fail);
        Bundle extras = getIntent().getExtras();
        // Without extras the layout keeps its own texts; a missing key yields null from getString,
        // which is passed to the text view as is.
        if (extras == null)
            return;

        ((AppCompatTextView)findViewById(R.id.errSrc)).setText(extras.getString("errSrc"));
        ((AppCompatTextView)findViewById(R.id.errMsg)).setText(extras.getString("errMsg"));
    }

    @Override
    protected void onPause() {
        //noinspection CallToSystemExit
        System.exit(-2);
        super.onPause();
    }
}
