/*
 * The main screen holds two pages of fragments in one frame and ties them to the audio player and
 * the playlists. onCreate builds the snack handler and the StreamerClient, then restores the page
 * and the chapter or list saved by savePageInfo. Picks from the fragments, the menu, search and
 * IndexActivity arrive as callbacks that stack fragments and set playVrl and shareVrl, which the
 * Play and Share items read. onResume connects the player and onPause saves the page and
 * disconnects it; a pick from IndexActivity waits in pendingPlay until onConnected.
 */
package org.galrovia.bible;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.appbar.AppBarLayout;

import app.bible.search.SearchIndex;
import app.core.App;
import app.core.Playlist;
import app.core.TranslationManager;
import app.database.PlaylistStore;
import app.database.VerseIndexDb;
import app.util.DownloadManager;
import app.util.UiUtils;
import app.util.Vrl;

import java.util.List;

import org.galrovia.streamer.StreamService;
import org.galrovia.streamer.StreamerClient;
import org.galrovia.ui.AboutActivity;
import org.galrovia.ui.AppDialogs;
import org.galrovia.ui.BooksFragment;
import org.galrovia.ui.ChapterGridFragment;
import org.galrovia.ui.ChaptersFragment;
import org.galrovia.ui.DownloadsActivity;
import org.galrovia.ui.HistoryActivity;
import org.galrovia.ui.IndexActivity;
import org.galrovia.ui.MediaActivityBase;
import org.galrovia.ui.PlaybackSnackHandler;
import org.galrovia.ui.PlaylistSelectorDialog;
import org.galrovia.ui.SettingsActivity;
import org.galrovia.ui.TextFragment;
import org.galrovia.ui.TranslationSelectorDialog;
import org.galrovia.ui.VerseListFragment;

/**
 * The main screen. Page 1 leads from the books to their chapters and text, page 2 from the verse
 * lists to their verses; each page starts from its first fragment and stacks the others on it.
 */
public class MainActivity extends MediaActivityBase
        implements BooksFragment.ReferenceListener, ChaptersFragment.ChapterListener,
        ChapterGridFragment.VerseSelectListener, VerseListFragment.StreamHost,
        TextFragment.TextFragmentListener {

    /**
     * Created in onCreate and released and nulled in onDestroy; connected in onResume and
     * disconnected in onPause.
     */
    private StreamerClient player;
    private PlaybackSnackHandler snackHandler;
    /**
     * Set when StreamService has a launch intent to start; onCreate then sets up nothing else, and
     * onDestroy starts the intent instead of releasing the player.
     */
    private Intent pendingIntent;
    /**
     * The page on show, 1 (books) or 2 (verse lists); it picks the base fragment in showPage and
     * decides what Back does.
     */
    private int page;
    /** What the play button plays next: the verse selected or the text opened last */
    private Vrl playVrl;
    /** What Share shares: the verse selected or the text opened last */
    private Vrl shareVrl;
    /** The pick from IndexActivity, played once the player is connected */
    private Vrl pendingPlay;

    /**
     * Finds the fragment by the "text" tag that showText gives it; null until a text has been
     * opened.
     */
    @Nullable
    private TextFragment textFragment() {
        return (TextFragment) getSupportFragmentManager().findFragmentByTag("text");
    }

    /**
     * The tag lookup can also return a fragment that is not on screen, so visibility is checked
     * too.
     */
    private boolean isTextShown() {
        TextFragment text = textFragment();
        return text != null && text.isVisible();
    }

    /**
     * Adds the fragment to the back stack so Back returns to the fragment below.
     * commitAllowingStateLoss lets this run from result and search callbacks after the state is
     * saved.
     */
    private void show(Fragment fragment, String tag) {
        getSupportFragmentManager().beginTransaction().replace(R.id.mainFrag, fragment, tag)
                .addToBackStack(null).commitAllowingStateLoss();
    }

    /**
     * Shows the first fragment of a page and, with an extra saved by savePageInfo, the chapter or
     * verse list that was open.
     */
    private void showPage(int newPage, @Nullable String extra) {
        // page is set first because the replace below picks the base fragment from it.
        setPageId(page = newPage);
        popPage();
        FragmentManager fm = getSupportFragmentManager();
        // Clears the whole back stack. The base fragment is not added to it, so a count of 0 means
        // the first fragment of a page, which onBackPressed relies on.
        fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fm.beginTransaction().replace(R.id.mainFrag, page == 1 ? BooksFragment.newInstance()
                : ChapterGridFragment.newInstance()).commitAllowingStateLoss();
        if (extra != null) {
            // For page 1 the extra is a chapter id (see getExtra) and is shown as text; for page 2
            // it is a verse list name.
            if (page == 1)
                showText(new Vrl(extra));
            // a list of another translation is not there
            else if (VerseIndexDb.getInstance().getNames().contains(extra))
                onVerseSelected(extra);
        }
    }

    /**
     * Playing pauses; paused with no new selection resumes; otherwise, when stopped or when a
     * selection is waiting, playback starts from the selection.
     */
    private void onPlayClicked() {
        int state = player.getState();
        if (state == PlaybackStateCompat.STATE_PLAYING)
            player.pause();
        else if (state == PlaybackStateCompat.STATE_PAUSED && playVrl == null)
            player.play();
        else {
            // the selection, else the current list's current file; a tap is a manual play
            Vrl vrl = playVrl != null ? playVrl : Playlist.getCurrent().getCurrentFile();
            // Both can be null, with nothing selected and no current file; then nothing starts.
            if (vrl != null)
                player.playMedia(vrl.setManualPlay(true), false, 100);
            // Cleared in every start case, so the next tap pauses or resumes instead of restarting
            // the selection.
            playVrl = null;
        }
    }

    //================================
    // Fragment and dialog callbacks
    //================================

    @Override
    public void onBookSelected(Vrl vrl) {
        // The chapter list is stacked over the books, and the reference is handed to it so it can
        // scroll to the book.
        ChaptersFragment chapters = ChaptersFragment.newInstance();
        show(chapters, "chapters");
        chapters.scrollToReference(vrl);
        AppDialogs.showBookTip(this);
    }

    /** A chapter opened by browsing or Go to becomes the current place in the index list. */
    @Override
    public void onReferenceSelected(Vrl vrl) {
        // The playlist is moved first; showText then sets the play and share targets to the same
        // reference.
        Playlist.playFile(vrl);
        showText(vrl);
    }

    private void showText(Vrl vrl) {
        // The reference on show becomes what Play plays and Share shares.
        playVrl = shareVrl = vrl;
        TextFragment text = textFragment();
        // An added text fragment is reused and moved to the reference, so opening chapters one
        // after another stacks only one text fragment.
        if (text != null && text.isAdded())
            text.showVerse(vrl, 4);
        else
            show(TextFragment.newInstance(vrl, 4, 6), "text");
    }

    @Override
    public void onVerseSelected(String name) {
        // Each list opened is stacked over the verse list page, so Back returns to it.
        show(VerseListFragment.newInstance(name), "verses");
        AppDialogs.showPlaylistTip(this);
    }

    @Override
    public StreamerClient getAudioPlayer() {
        return player;
    }

    /**
     * Registration and pending-verse cancels need nothing here; the text fragment is found by its
     * tag instead.
     */
    @Override
    public void registerFragment(TextFragment fragment) {
    }

    @Override
    public void unregisterFragment(TextFragment fragment) {
    }

    @Override
    public void onPendingVerseCancelled(Vrl vrl) {
    }

    @Override
    public void setSelectedVerse(@Nullable Vrl vrl) {
        // A null selection keeps the previous play and share targets.
        if (vrl == null)
            return;
        playVrl = shareVrl = vrl;
        AppDialogs.showCopyTip(this);
    }

    @Override
    public void setChapterTitle(String title) {
        setTitle(title);
    }

    @Override
    public void refreshUi() {
        // Shows the current file of the current playlist again without starting playback.
        updateItem(Playlist.getCurrent().getCurrentFile(), false, 0);
    }

    @Override
    public void updateItem(@Nullable Vrl vrl, boolean isOpening, int position) {
        if (vrl == null)
            return;
        // Shows the item as text; only when it is opening does playback start, at the given
        // position.
        showText(vrl);
        if (isOpening) {
            player.playMedia(vrl, false, position);
            // asked to play, it is no selection waiting for Play
            playVrl = null;
        }
    }

    /**
     * Called on a playlist change; updateItem touches fragments, so it is posted to the UI thread.
     */
    @Override
    public void onCurrentChanged(@Nullable Playlist oldList, @NonNull Playlist newList) {
        // a selection belongs to the list it was made in
        playVrl = null;
        // Search results and training lists have SHOW_TEXT
        if (newList.hasFlag(Playlist.SHOW_TEXT))
            runOnUiThread(() -> updateItem(newList.getCurrentFile(), false, 0));
    }

    @Override
    public void onConnected() {
        // Plays the IndexActivity pick held by onActivityResult; it is cleared either way so a
        // later reconnect does not play it again.
        if (pendingPlay != null)
            player.playMedia(pendingPlay, false, 100);
        pendingPlay = null;
    }

    @Override
    public void onStateChanged(int oldState, int newState, int queueId) {
    }

    //================================
    // Overrides
    //================================

    @Nullable
    @Override
    public String getExtra() {
        // The value savePageInfo stores and showPage reads back: a verse list's name or the text's
        // chapter id, else null.
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.mainFrag);
        if (shown instanceof VerseListFragment)
            return ((VerseListFragment) shown).getPlaylist().getName();
        return shown instanceof TextFragment ? ((TextFragment) shown).currentChapterId() : null;
    }

    @Override
    public void onBackPressed() {
        // At the first fragment of a page: page 2 goes back to page 1, page 1 leaves.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            // With page 2 at its base, Back switches to page 1 and is consumed; on page 1 it falls
            // through, and with an empty back stack the activity finishes.
            pushPage();
            if (page == 2) {
                showPage(1, null);
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle state) {
        // The theme is set before super.onCreate so every view is inflated with it.
        setTheme(App.nightMode ? R.style.DarkAppTheme : R.style.AppTheme);
        // No fragment is restored from the state: the page files say what was shown.
        super.onCreate(null);
        // With a launch intent nothing below runs: no layout, snack handler or player is created.
        pendingIntent = StreamService.getLaunchIntent(this);
        if (pendingIntent != null) return;
        setContentView(R.layout.main_activity);
        setSupportActionBar(findViewById(R.id.mainToolBar));

        snackHandler = new PlaybackSnackHandler(this, true) {
            @Override
            public boolean onDownloadDone(Vrl vrl, boolean cached) {
                // Once a download is done, the track is streamed when the handler says so and the
                // player still exists.
                boolean stream = super.onDownloadDone(vrl, cached);
                if (stream && player != null)
                    player.playMedia(vrl, true, 0);
                return stream;
            }

            @Override
            public StreamService.StartGate createStartGate(Vrl streamVrl) {
                // The text on show follows the audio, from verse 1 when a whole chapter plays.
                if (isTextShown())
                    textFragment().showVerse(streamVrl.hasVerse() ? streamVrl : streamVrl.clone().setVerse(1), 2);
                return super.createStartGate(streamVrl);
            }
        };
        // The player exists before any fragment attaches.
        player = new StreamerClient(this, snackHandler);
        player.addListener(this);
        Playlist.addListener(this);

        // The page shown last is the later of 1 and 2 in the saved page stack.
        List<Integer> pages = UiUtils.parseIntList(readCurrentPage());
        // For a saved stack of 1, 2, 1 the last 2 is at index 1 and the last 1 at index 2, so page
        // 1 is shown; with neither saved both are -1 and page 1 is shown.
        setPageId(page = pages.lastIndexOf(2) > pages.lastIndexOf(1) ? 2 : 1);
        showPage(page, readPage());
    }

    @Override
    protected void onDestroy() {
        // The launch intent is started in place of this screen; the player and handler were never
        // created on that path.
        if (pendingIntent != null) {
            startActivity(pendingIntent);
        }
        else {
            Playlist.removeListener(this);
            player.release();
            player = null;
            snackHandler.release();
            snackHandler = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results and results without data change nothing.
        if (resultCode != RESULT_OK || data == null)
            return;
        // Request 2 is SettingsActivity; any other OK result with data is taken as an
        // IndexActivity pick. A restart of 2 starts a new task at the main class, 1 recreates this
        // screen.
        if (requestCode == 2) {
            // SettingsActivity: 1 after a theme or red-letter change, 2 after an index rebuild
            int restart = data.getIntExtra("restartApp", 0);
            if (restart == 2)
                startActivity(new Intent(this, App.mainClass)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            else if (restart == 1)
                recreate();
            return;
        }
        Vrl vrl = data.getParcelableExtra("VRL");
        // A book pick opens its chapter list and plays nothing.
        if (vrl.isBook()) {
            onBookSelected(vrl);
            return;
        }
        vrl.setContinuous(data.getBooleanExtra("continuous", false));
        vrl.setManualPlay(data.getBooleanExtra("manPlay", false));
        // The text is shown now; playback waits in pendingPlay because the player connects only in
        // onResume, which runs after this result.
        onReferenceSelected(vrl);
        pendingPlay = vrl;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        final MenuItem searchItem = menu.findItem(R.id.mainSearch);
        ((SearchView) searchItem.getActionView()).setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // The search view is closed before the search runs.
                searchItem.collapseActionView();
                // The callback's result is null for no hits, an unnamed one-item list for a
                // reference, or a named list of hits.
                SearchIndex.getInstance().search(query, new SearchIndex.SearchCallback() {
                    @Override
                    public void run() {
                        if (result == null) {
                            Toast.makeText(MainActivity.this, getString(R.string.noHits, query), Toast.LENGTH_LONG).show();
                            return;
                        }
                        // A reference gives an unnamed one-item list, a text search a saved one.
                        if (result.getName() == null) {
                            // A reference search opens its one reference like a chapter picked by
                            // browsing.
                            onReferenceSelected(result.fileAt(0));
                            return;
                        }
                        // The hits become the current playlist, so the selector dialog opens on
                        // them.
                        Playlist.setCurrent(result);
                        new PlaylistSelectorDialog(MainActivity.this, UiUtils.dpToPx(MainActivity.this, 32)).show();
                    }
                });
                return true;
            }

            @Override
            public boolean onQueryTextChange(String text) {
                // Returning false leaves typing to the search view; only a submit searches.
                return false;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        final int id = item.getItemId();
        // Each handled item returns true below; any other falls to the superclass.
        if (id == R.id.mainPlay)
            onPlayClicked();
        else if (id == R.id.mainPlaylist)
            new PlaylistSelectorDialog(this, UiUtils.dpToPx(this, 32)).show();
        else if (id == R.id.mainDownloads)
            startActivity(new Intent(this, DownloadsActivity.class));
        else if (id == R.id.mainSettings)
            startActivityForResult(new Intent(this, SettingsActivity.class), 2);
        else if (id == R.id.mainIndex)
            startActivityForResult(new Intent(this, IndexActivity.class)
                    .putExtra("noBookVRL", isTextShown())
                    .putExtra("noOT", TranslationManager.isCurrentNtOnly()), 1);
        else if (id == R.id.mainBooks)
            showPage(1, null);
        else if (id == R.id.mainLists)
            showPage(2, null);
        else if (id == R.id.mainTrain)
            new TranslationSelectorDialog(this, PlaylistStore.getInstance().loadFavorites()).show();
        else if (id == R.id.mainHistory)
            startActivity(new Intent(this, HistoryActivity.class));
        else if (id == R.id.mainShare) {
            // The verse list on show is shared as its text, otherwise the verse or chapter chosen
            Fragment shown = getSupportFragmentManager().findFragmentById(R.id.mainFrag);
            // Share falls back to the last selected verse or opened text, which is null until one
            // was chosen.
            if (shown instanceof VerseListFragment)
                DownloadManager.shareList(this, ((VerseListFragment) shown).getPlaylist());
            else
                DownloadManager.share(this, shareVrl);
        }
        else if (id == R.id.mainLang)
            startActivity(new Intent(this, LangActivity.class));
        else if (id == R.id.mainAbout)
            startActivity(new Intent(this, AboutActivity.class));
        else
            return super.onOptionsItemSelected(item);
        return true;
    }

    @Override
    protected void onPause() {
        // The page is saved before the player disconnects, so onCreate can restore what was on
        // show.
        savePageInfo();
        player.disconnect();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Connecting is what leads to onConnected, where a waiting IndexActivity pick plays.
        player.connect(null);
        // The toolbar scrolls away with the page when "scrollAppBar" is on.
        ((AppBarLayout.LayoutParams) findViewById(R.id.mainToolBar).getLayoutParams()).setScrollFlags(
                App.prefs.getBoolean("scrollAppBar", false) ? AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL
                        | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS : 0);
        // Offline, a tip is shown on every resume.
        if (!App.online)
            AppDialogs.showOfflineTip(this);
    }
}
