/*
 * Shows a language's name and its HTML description, with tappable links, and closes shortly after
 * its OK button is pressed.
 */
package org.galrovia.ui;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import app.core.App;
import app.util.AppLog;
import app.util.VerseHtml;

import org.galrovia.bible.R;

public class LanguageInfoDialog extends Dialog implements View.OnClickListener {

    private final String languageName;
    private final String languageDescription;

    public LanguageInfoDialog(Activity activity, String languageName, String languageDescription) {
        // Theme id 0 takes the default dialog theme from the activity.
        super(activity, 0);
        this.languageName = languageName;
        this.languageDescription = languageDescription;
    }

    /**
     * Registered only on the OK button; dismissal is posted 333 ms later on the main handler
     * rather than done at once.
     */
    @Override
    public void onClick(View v) {
        // Close the dialog
        App.mainHandler.postDelayed(this::dismiss, 333L);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppLog.logDebug(savedInstanceState);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lang_info);
        final TextView titleText = findViewById(R.id.trsInfoName);
        titleText.setText(languageName);
        final TextView languageInfo = findViewById(R.id.trsInfoDesc);
        // An empty description leaves whatever text the layout defines.
        if (languageDescription.length() > 0) {
            languageInfo.setText(VerseHtml.toSpanned(languageDescription));
        }
        // LinkMovementMethod makes links in the spanned description respond to taps.
        languageInfo.setMovementMethod(new LinkMovementMethod());
        final AppCompatButton okButton = findViewById(R.id.trsInfoOk);
        okButton.setOnClickListener(this);
    }
}
