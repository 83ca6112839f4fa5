package org.galrovia.bible;

import android.app.Application;

import app.core.App;

/**
 * The app's start: sets up {@link App} and the App fields nothing else assigns.
 */
public class BibleApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // App.init runs before these assignments, so it cannot read any of the fields set below.
        App.init(this);
        App.mainClass = TitleActivity.class;
        App.secondaryClass = MainActivity.class;
        App.defaultTheme = R.style.AppTheme;
        App.indexFileName = "index.json";
        App.favoritesName = getString(R.string.favorites);
        App.auxIndexAllowed = true;
    }
}
