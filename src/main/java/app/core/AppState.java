package app.core;

import app.database.VerseIndexDb;

/**
 * State kept per translation outside the menu, the playlists and the search index.
 */
public class AppState {

    /**
     * Called by TranslationManager.switchTranslation once the new translation is active. The verse
     * index is a file per translation ("Verses-" + App.curTRS + ".db"); closing it makes its next
     * use open the new translation's file.
     */
    public static void onTranslationChanged() {
        // Must run after App.curTRS changes, or the reopened index would use the old translation's
        // file.
        VerseIndexDb.releaseInstance();
    }
}
