package org.galrovia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.bible.tree.MenuDb;
import app.core.App;
import app.core.Playlist;
import app.database.PlaylistStore;
import app.database.VerseIndexDb;
import app.util.DownloadManager;
import app.util.FileUtils;
import app.util.VerseHtml;
import app.util.Vrl;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.galrovia.bible.AppHost;
import org.galrovia.bible.MainActivity;
import org.galrovia.bible.R;
import org.galrovia.bible.TitleActivity;
import org.galrovia.streamer.StreamService;
import org.galrovia.widgets.ButtonGridRecycler;
import org.galrovia.widgets.RecyclerViewX;
import org.galrovia.widgets.SeekRing;
import org.galrovia.widgets.WebViewX;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Browsing on the bundled KJV: books, chapters, the text page and its script bridge, go to, and
 * the verse lists. Robolectric's WebView runs no script and lays out no page, so the tests play
 * the page's part: they report the page loaded, give it a height, and call the bridge
 * (WebViewX's "android" object) as single_span.js would.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    @After
    public void stop() {
        // Stops any server a test started through MainHost.
        MainHost.stop();
    }

    /** The first launch on the shipped KJV, up to the intent for MainActivity; the html pages
     * are unzipped on a thread 3 s after init, so this waits for them too. */
    private static Intent installKjv() {
        ActivityController<TitleActivity> title = Robolectric.buildActivity(TitleActivity.class).setup();
        Intent[] next = new Intent[1];
        AppHost.runUntil(() -> (next[0] = shadowOf(title.get()).getNextStartedActivity()) != null, 60_000);
        // Jude, the last book of the bundle, has its page unzipped last. Waiting for it means
        // every page is in place.
        AppHost.runUntil(() -> new File(App.rootDir + VerseHtml.bookFilePath("B65C001")).exists(), 20_000);
        return next[0];
    }

    private static MainActivity launchKjv() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, installKjv()).setup().get();
        // Lets the first fragment load before the tests use it.
        AppHost.step(300);
        return main;
    }


    private static List<String> labels(View view) {
        List<String> labels = new ArrayList<>();
        // Labels come in the order AppHost.buttons gives the buttons.
        for (Button b : AppHost.buttons(view))
            labels.add(b.getText().toString());
        return labels;
    }

    /** A grid button acts 333 ms after the tap. */
    private static void tap(View root, String label) {
        Button b = AppHost.button(root, label);
        assertNotNull(label, b);
        b.performClick();
        // 400 ms covers the 333 ms delay. The next 100 ms lets the screen it opens load.
        AppHost.step(400);
        AppHost.step(100);
    }

    private static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.mainFrag);
    }

    static WebViewX page(TextFragment text) {
        RecyclerView list = (RecyclerView) text.getView();
        // The first row of the text list holds the chapter's page.
        return list.getChildAt(0).findViewById(R.id.html);
    }

    /** The page as a browser would finish it: loaded, then given its height (this WebView's
     * frame is the missing browser's to set), when the poller that waits for the page looks again. */
    static void finishPage(WebViewX web, String url) {
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        // The poller looks for the page about 2 s after it finishes loading.
        AppHost.step(2100);
        // A height of 3000 px gives the page a height the poller can see.
        web.setBottom(web.getTop() + 3000);
        AppHost.step(300);
    }

    /** Calls a method of the page's bridge object, as the page's script does. */
    private static void js(WebViewX web, String method, Object... args) throws Exception {
        Object bridge = shadowOf(web).getJavascriptInterface("android");
        // Every bridge method of that name is called, so the arguments have to fit the one meant.
        for (Method m : bridge.getClass().getMethods())
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                m.invoke(bridge, args);
            }
        AppHost.step(50);
    }

    private static final String KJV_HTML = "KJV/html/";

    @Test
    public void bookOpensItsChaptersAndAChapterItsText() throws Exception {
        MainActivity main = launchKjv();
        View frame = main.findViewById(R.id.mainFrag);
        // The page last shown comes back at start; the menu goes to the books.
        shadowOf(main).clickMenuItem(R.id.mainBooks);
        AppHost.step(100);
        assertTrue(shown(main) instanceof BooksFragment);
        // The bundled KJV holds these four books, in menu order.
        assertEquals(List.of("Genesis", "Psalms", "John", "Jude"), labels(frame));

        tap(frame, "John");
        assertTrue(shown(main) instanceof ChaptersFragment);
        // John's card (the third) is scrolled to the top.
        RecyclerView cards = (RecyclerView) shown(main).getView();
        // Position 2 is John's card. Being the first child means it is scrolled to the top.
        View card = cards.getLayoutManager().findViewByPosition(2);
        assertEquals("John", ((TextView) card.findViewById(R.id.chapterTitle)).getText().toString());
        assertEquals(card, cards.getChildAt(0));
        // One button for each of John's 21 chapters.
        assertEquals(21, labels(card).size());
        // Nothing of John is downloaded, and the app is offline here: no download button.
        assertEquals(App.online && !MenuDb.findById("B43").isDownloaded() ? View.VISIBLE : View.GONE,
                card.findViewById(R.id.downloadChapter).getVisibility());

        tap(card, "3");
        assertTrue(shown(main) instanceof TextFragment);
        TextFragment text = (TextFragment) shown(main);
        assertEquals("John", main.getTitle().toString());
        WebViewX web = page(text);
        // The chapter page is loaded with "?select?wp" added.
        String url = "file:///" + App.rootDir + KJV_HTML + "B43/B43C003.html?select?wp";
        assertEquals(url, shadowOf(web).getLastLoadedUrl());

        // The page is shown; a tap on verse 16, then on 18, as single_span.js reports them.
        finishPage(web, url);
        js(web, "verseSelected", 16.0);
        assertEquals("B43C003V016", text.getSelectedVrl().toString());
        // The page reports a range as last verse * 1000 + first, so 18016 gives verses 16 to 18.
        js(web, "verseSelected", 18016.0);
        assertEquals("B43C003V016-018", text.getSelectedVrl().toString());
        // A tap that the page reports for navigation (0) clears the selection and shows the chapter.
        js(web, "verseSelected", 0.0);
        assertNull(text.getSelectedVrl());
        assertEquals("javascript:clearSelection()", shadowOf(web).getLastLoadedUrl());

        // Book numbers, when set, label the book buttons.
        App.showBookNumbers = true;
        shadowOf(main).clickMenuItem(R.id.mainBooks);
        AppHost.step(100);
        assertEquals(List.of("01-Genesis", "19-Psalms", "43-John", "65-Jude"), labels(frame));
        // Set back so later checks see names without numbers.
        App.showBookNumbers = false;
    }

    @Test
    @Config(qualifiers = "h140dp")
    public void aCardAboveThoseShownIsScrolledTo() {
        MainActivity main = launchKjv();
        shadowOf(main).clickMenuItem(R.id.mainBooks);
        AppHost.step(100);
        // The books list shows only its second card, the New Testament's
        BooksFragment books = (BooksFragment) shown(main);
        RecyclerView cards = (RecyclerView) books.getView();
        ((LinearLayoutManager) cards.getLayoutManager()).scrollToPositionWithOffset(1, 0);
        AppHost.step(100);
        assertNull(cards.getLayoutManager().findViewByPosition(0));
        books.scrollToTarget("0|0");
        AppHost.step(100);
        assertEquals(cards.getLayoutManager().findViewByPosition(0), cards.getChildAt(0));

        // John's chapters are shown; Genesis, above them, is scrolled to
        main.onBookSelected(new Vrl("B43"));
        // Genesis's card sits above John's and is not laid out.
        AppHost.step(500);
        ChaptersFragment chapters = (ChaptersFragment) shown(main);
        cards = (RecyclerView) chapters.getView();
        assertNull(cards.getLayoutManager().findViewByPosition(0));
        chapters.scrollToReference(new Vrl("B01C001"));
        AppHost.step(100);
        View genesis = cards.getLayoutManager().findViewByPosition(0);
        assertEquals("Genesis", ((TextView) genesis.findViewById(R.id.chapterTitle)).getText().toString());
        assertEquals(genesis, cards.getChildAt(0));
    }

    @Test
    public void goToReturnsTheReferenceAndMainOpensIt() throws Exception {
        // The controller is kept so the activity can be stopped and restarted at the end.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, installKjv()).setup();
        AppHost.step(300);
        MainActivity main = controller.get();
        IndexActivity index = MainHost.open(main, R.id.mainIndex, IndexActivity.class).get();
        Spinner books = index.findViewById(R.id.I_book);
        // sortBooks is on by default
        assertEquals("John", books.getAdapter().getItem(1));
        books.setSelection(1);
        AppHost.step(50);
        enter(index, R.id.I_chapter, "3");
        enter(index, R.id.I_verse, "16");
        index.indexOkClicked(null);
        assertEquals(Activity.RESULT_OK, shadowOf(index).getResultCode());
        Intent data = shadowOf(index).getResultIntent();
        assertEquals("B43C003V016", data.getParcelableExtra("VRL").toString());
        assertTrue(data.getBooleanExtra("continuous", false));
        assertTrue(data.getBooleanExtra("manPlay", false));

        // Delivers the result as if IndexActivity had returned it.
        shadowOf(main).receiveResult(new Intent(main, IndexActivity.class), Activity.RESULT_OK, data);
        AppHost.step(100);
        TextFragment text = (TextFragment) shown(main);
        WebViewX web = page(text);
        String url = "file:///" + App.rootDir + KJV_HTML + "B43/B43C003.html?select?wp";
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // Once shown, the page is asked where the verse is, to scroll to it.
        finishPage(web, url);
        // The verse index is zero-based: verse 16 is asked for as getVerseTop(15), and Jude 24
        // below as 23.
        assertTrue(shadowOf(web).getLastLoadedUrl(),
                shadowOf(web).getLastLoadedUrl().startsWith("javascript:android.jsDblResult(getVerseTop(15),"));
        // Cancel returns nothing.
        index = MainHost.open(main, R.id.mainIndex, IndexActivity.class).get();
        index.indexCancelClicked(null);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(index).getResultCode());
        assertNull(shadowOf(index).getResultIntent());

        // From the books, a second go-to opens a new page, which is made ready as the first was.
        shadowOf(main).clickMenuItem(R.id.mainBooks);
        AppHost.step(100);
        index = MainHost.open(main, R.id.mainIndex, IndexActivity.class).get();
        ((Spinner) index.findViewById(R.id.I_book)).setSelection(2); // Jude
        AppHost.step(50);
        enter(index, R.id.I_chapter, "1");
        enter(index, R.id.I_verse, "24");
        index.indexOkClicked(null);
        shadowOf(main).receiveResult(new Intent(main, IndexActivity.class), Activity.RESULT_OK,
                shadowOf(index).getResultIntent());
        AppHost.step(100);
        web = page((TextFragment) shown(main));
        url = "file:///" + App.rootDir + KJV_HTML + "B65/B65C001.html?select?wp";
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        finishPage(web, url);
        assertTrue(shadowOf(web).getLastLoadedUrl(),
                shadowOf(web).getLastLoadedUrl().startsWith("javascript:android.jsDblResult(getVerseTop(23),"));

        // The chapter opened is the current place: it is shown again after another screen was on top.
        assertEquals(new Vrl("B65C001"), Playlist.getCurrent().getCurrentFile());
        // After a stop and restart the same chapter page is shown again.
        controller.pause().stop();
        controller.restart().resume();
        AppHost.step(100);
        assertEquals(url, shadowOf(page((TextFragment) shown(main))).getLastLoadedUrl());
    }

    private static void enter(Activity activity, int field, String value) {
        EditText edit = activity.findViewById(field);
        edit.setText(value);
        // Done on the keyboard commits the field, so clamping and the verse count apply.
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        AppHost.step(20);
    }

    @Test
    public void goToRefusesEmptyAndOutOfRangeFields() {
        MainActivity main = launchKjv();
        IndexActivity index = MainHost.open(main, R.id.mainIndex, IndexActivity.class).get();
        Spinner books = index.findViewById(R.id.I_book);
        books.setSelection(1); // John, 21 chapters
        AppHost.step(50);
        SeekRing chapter = index.findViewById(R.id.I_seekChapter);
        SeekRing verse = index.findViewById(R.id.I_seekVerse);
        EditText chapterEdit = index.findViewById(R.id.I_chapter);
        EditText verseEdit = index.findViewById(R.id.I_verse);

        // Above the last chapter or verse: the field is set back to the last one.
        enter(index, R.id.I_chapter, "99");
        assertEquals(21, (int) chapter.getValue());
        assertEquals("21", chapterEdit.getText().toString());
        enter(index, R.id.I_chapter, "3");
        enter(index, R.id.I_verse, "99");
        assertEquals(36, (int) verse.getValue());
        assertEquals("36", verseEdit.getText().toString());
        // Without the verse box, OK returns the chapter alone.
        ((CheckBox) index.findViewById(R.id.I_verseCheck)).setChecked(false);
        // Unchecking the verse box sets the verse to 0.
        assertEquals(0, (int) verse.getValue());
        index.indexOkClicked(null);
        assertEquals("B43C003", shadowOf(index).getResultIntent().getParcelableExtra("VRL").toString());

        // An empty chapter means the book alone: the verse is off and OK returns the book.
        enter(index, R.id.I_chapter, "");
        // An empty chapter is 0 and turns the verse field off.
        assertEquals(0, (int) chapter.getValue());
        assertFalse(verseEdit.isEnabled());
        index.indexOkClicked(null);
        Vrl book = shadowOf(index).getResultIntent().getParcelableExtra("VRL");
        assertEquals("B43", book.toString());
        // which MainActivity opens as that book's chapters
        shadowOf(main).receiveResult(new Intent(main, IndexActivity.class), Activity.RESULT_OK,
                shadowOf(index).getResultIntent());
        AppHost.step(500);
        assertTrue(shown(main) instanceof ChaptersFragment);

        // A one-chapter book alone goes to its chapter.
        index = MainHost.open(main, R.id.mainIndex, IndexActivity.class).get();
        books = index.findViewById(R.id.I_book);
        books.setSelection(2); // Jude
        AppHost.step(50);
        enter(index, R.id.I_chapter, "");
        // Jude has one chapter, so the book alone gives that chapter.
        index.indexOkClicked(null);
        assertEquals("B65C001", shadowOf(index).getResultIntent().getParcelableExtra("VRL").toString());

        // The dialog opens again on the last pick.
        ActivityController<IndexActivity> dialog = MainHost.open(main, R.id.mainIndex, IndexActivity.class);
        index = dialog.get();
        ((Spinner) index.findViewById(R.id.I_book)).setSelection(0); // Genesis
        AppHost.step(50);
        enter(index, R.id.I_chapter, "2");
        enter(index, R.id.I_verse, "3");
        index.indexOkClicked(null);
        // The dialog is destroyed before it is reopened, so the pick has to come back from what OK
        // stored.
        dialog.pause().stop().destroy();
        dialog = MainHost.open(main, R.id.mainIndex, IndexActivity.class);
        index = dialog.get();
        assertEquals("Genesis", ((Spinner) index.findViewById(R.id.I_book)).getSelectedItem());
        assertEquals("2", ((EditText) index.findViewById(R.id.I_chapter)).getText().toString());
        assertEquals("3", ((EditText) index.findViewById(R.id.I_verse)).getText().toString());

        // So it does with the books in menu order, where the bundled menu lacks books.
        ((Spinner) index.findViewById(R.id.I_book)).setSelection(3); // Psalms, sorted
        AppHost.step(50);
        dialog.pause().stop().destroy();
        // Menu order puts Psalms at another index, but the book picked is still found by name.
        App.prefs.edit().putBoolean("sortBooks", false).commit();
        index = MainHost.open(main, R.id.mainIndex, IndexActivity.class).get();
        assertEquals("Psalms", ((Spinner) index.findViewById(R.id.I_book)).getSelectedItem());

        // A New Testament translation's dialog lacks the Psalms picked last: it opens on its first book.
        index = Robolectric.buildActivity(IndexActivity.class,
                new Intent(main, IndexActivity.class).putExtra("noOT", true)).setup().get();
        assertEquals("John", ((Spinner) index.findViewById(R.id.I_book)).getSelectedItem());
    }

    /** A touch down at (x, y): whether the ring takes it, i.e. lands on its arc. */
    private static boolean touches(SeekRing ring, float x, float y) {
        // One touch-down at (x, y) at time 0, recycled once the ring has seen it.
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0);
        boolean taken = ring.onTouchEvent(down);
        down.recycle();
        return taken;
    }

    @Test
    public void widgetsMapAShortGridReplaceListenersChainLoadsAndCentreInPadding() {
        // The widgets read attributes from the app theme.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

        // A grid filled column by column whose last row is short: 7 labels in 3 columns.
        ButtonGridRecycler grid = new ButtonGridRecycler(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.gridSpanCount, "3").addAttribute(R.attr.gridColumnMajor, "true").build());
        grid.setButtons(R.layout.grid_cell, List.of("1", "2", "3", "4", "5", "6", "7"),
                List.of(1, 2, 3, 4, 5, 6, 7), null);
        grid.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 300, 600);
        // Row by row: columns of 1-3, 4-5 and 6-7.
        assertEquals(List.of("1", "4", "6", "2", "5", "7", "3"), labels(grid));

        // A list told of its top item before it has a layout manager, and told again: checked
        // when a scroll stops or after 100 px.
        RecyclerViewX list = new RecyclerViewX(context, null);
        List<String> tops = new ArrayList<>();
        // This listener is set before there is a layout manager, and replaced at the next call.
        list.setOnTopItemChangedListener((top, last) -> tops.add("first " + top));
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View row = new View(parent.getContext());
                row.setLayoutParams(new RecyclerView.LayoutParams(300, 50));
                return new RecyclerView.ViewHolder(row) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 50;
            }
        });
        list.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 300, 500);
        list.setOnTopItemChangedListener((top, last) -> tops.add(last + " to " + top));
        list.scrollBy(0, 60);
        list.scrollBy(0, 60);
        // Only the first listener reports the start. After two 60 px scrolls, 120 px past the 100
        // px mark with 50 px rows, item 2 is on top, reported to the second listener.
        assertEquals(List.of("first 0", "0 to 2"), tops);

        // A page whose after-load step loads another page with a step of its own.
        WebViewX web = new WebViewX(context, null);
        List<String> loaded = new ArrayList<>();
        web.loadUrlThen("file:///a.html", new WebViewX.WebViewCallback() {
            @Override
            public void run() {
                loaded.add("a");
                // The callback's webView field is the view it runs for. Each page's finish runs
                // only its own step.
                webView.loadUrlThen("file:///b.html", new WebViewX.WebViewCallback() {
                    @Override
                    public void run() {
                        loaded.add("b");
                    }
                });
            }
        });
        shadowOf(web).getWebViewClient().onPageFinished(web, "file:///a.html");
        shadowOf(web).getWebViewClient().onPageFinished(web, "file:///b.html");
        assertEquals(List.of("a", "b"), loaded);

        // A ring with padding takes a touch where the same ring without it does, moved by the
        // padding.
        SeekRing plain = new SeekRing(context, null), padded = new SeekRing(context, null);
        plain.layout(0, 0, 200, 200);
        // Content area of 200 x 200, like the plain ring's, moved by 40 px right and 30 px down. A
        // touch at (100, y) there is (140, y + 30) here.
        padded.setPadding(40, 30, 0, 0);
        padded.layout(0, 0, 240, 230);
        int arc = 0;
        for (int y = 0; y < 200; y += 2) {
            boolean taken = touches(plain, 100, y);
            assertEquals("y=" + y, taken, touches(padded, 140, y + 30));
            arc += taken ? 1 : 0;
        }
        // At least one touch has to land on the arc, or the equality check proves nothing.
        assertTrue(arc > 0);
    }

    @Test
    public void verseListShowsVerseTextAndATapPlaysIt() throws Exception {
        // The shipped KJV, its audio from the stub server (as an index update from it would set
        // the hosts)
        AppHost.provideMedia();
        Intent intent = installKjv();
        // Kept in MainHost so the @After step stops it.
        MainHost.server = AppHost.startContentServer();
        try (InputStream in = new URL(MainHost.server.indexUrl()).openStream()) {
            DownloadManager.getInstance().setHosts(
                    new JSONObject(new String(in.readAllBytes(), "UTF-8")).getJSONArray("hosts"));
        }
        AppHost.linkMediaSession();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        AppHost.step(1000); // the player connects to the service
        View frame = main.findViewById(R.id.mainFrag);
        // a chapter opened first, which Play would play until another list is current
        main.onReferenceSelected(new Vrl("B19C023"));
        AppHost.step(100);
        shadowOf(main).clickMenuItem(R.id.mainLists);
        AppHost.step(100);
        assertTrue(shown(main) instanceof ChapterGridFragment);
        // the grid's first list shown is its first
        assertEquals("0", ((ChapterGridFragment) shown(main)).getCurrentVerse());
        List<String> names = labels(frame);
        assertTrue(names.toString(), names.containsAll(List.of("Comfort", "Creation", "Eternal life", "Light")));

        tap(frame, "Comfort");
        VerseListFragment verses = (VerseListFragment) shown(main);
        RecyclerView rows = (RecyclerView) verses.getView();
        View psalm = MainHost.row(rows, 0);
        assertEquals("Psalms 23:1-6", ((TextView) psalm.findViewById(R.id.playlistVrlName)).getText().toString());
        String psalmText = ((TextView) psalm.findViewById(R.id.playlistVrlText)).getText().toString();
        assertTrue(psalmText, psalmText.startsWith("The LORD is my shepherd; I shall not want. He maketh"));
        View john = MainHost.row(rows, 1);
        assertEquals("John 3:16", ((TextView) john.findViewById(R.id.playlistVrlName)).getText().toString());
        assertEquals("For God so loved the world, that he gave his only begotten Son, that whosoever "
                        + "believeth in him should not perish, but have everlasting life.",
                ((TextView) john.findViewById(R.id.playlistVrlText)).getText().toString());

        // A tap makes the list current, on that verse, and asks the player to play it.
        john.performClick();
        AppHost.runUntil(() -> "Comfort".equals(Playlist.getCurrent().getName()), 10_000);
        assertEquals(1, Playlist.getCurrent().getTrackIndex());
        assertEquals("B43C003V016", Playlist.getCurrent().getCurrentFile().toString());
        // and the list marks that row (the list scrolls to it and redraws it)
        AppHost.step(500);
        assertNotEquals(((TextView) MainHost.row(rows, 0).findViewById(R.id.playlistVrlName)).getCurrentTextColor(),
                ((TextView) MainHost.row(rows, 1).findViewById(R.id.playlistVrlName)).getCurrentTextColor());

        // "Play only when I tap" (the default): the tap selects the verse, the toolbar's Play plays it.
        shadowOf(main).clickMenuItem(R.id.mainPlay);
        // State 3 is PlaybackStateCompat.STATE_PLAYING.
        AppHost.runUntil(() -> main.getAudioPlayer().getState() == 3, 30_000);
        assertEquals("B43C003V016", StreamService.getCurrentVrl().toString());

        // A list may name a whole book: its row shows the book without verse text, and its star marks it.
        FileUtils.writeText("KJV/playlists/books.txt", "Books\nB43C003V016\nB65\n", 1);
        VerseIndexDb.getInstance().importList("KJV/playlists/books.txt");
        main.onVerseSelected("Books");
        AppHost.step(100);
        View jude = MainHost.row((RecyclerView) shown(main).getView(), 1);
        assertEquals("Jude", ((TextView) jude.findViewById(R.id.playlistVrlName)).getText().toString());
        // A whole-book row has no verse text.
        assertEquals("", ((TextView) jude.findViewById(R.id.playlistVrlText)).getText().toString());
        jude.findViewById(R.id.playlistFavorite).performClick();
        assertEquals(1, PlaylistStore.getInstance().loadFavorites().size());
    }

    @Test
    public void referencesAndLookupsFollowTheMenu() {
        installKjv();
        assertEquals("John 3:16", MenuDb.getReference(new Vrl("B43C003V016"), false));
        assertEquals("John 3:16-18", MenuDb.getReference(new Vrl("B43C003V016-018"), false));
        assertEquals("John 3", MenuDb.getReference(new Vrl("B43C003V016"), true));
        assertEquals("John", MenuDb.getReference(new Vrl("B43"), false));
        assertEquals("John", MenuDb.getTitle(new Vrl("B43C003V016")));
        // A book of one chapter is named without its chapter number.
        assertEquals("Jude", MenuDb.getReference(new Vrl("B65C001"), false));
        // A place the translation lacks has no name and no node.
        assertNull(MenuDb.getReference(new Vrl("B44C001V001"), false));
        assertNull(MenuDb.findById("B44"));
        // A book reference finds the book, any other its chapter.
        assertEquals(21, MenuDb.findFor(new Vrl("B43")).getChildCount());
        assertEquals(36, MenuDb.findFor(new Vrl("B43C003V016")).getVerseCount());

        // Books in menu order, or by name with a leading number set aside ("1 John" beside "John").
        App.prefs.edit().putBoolean("sortBooks", false).commit();
        List<String> titles = new ArrayList<>();
        for (MenuDb.BookEntry book : MenuDb.listBooks())
            titles.add(book.title);
        assertEquals(List.of("Genesis", "Psalms", "John", "Jude"), titles);
        List<MenuDb.BookEntry> books = new ArrayList<>(List.of(new MenuDb.BookEntry("B43", "John"),
                new MenuDb.BookEntry("B64", "3 John"), new MenuDb.BookEntry("B62", "1 John"),
                new MenuDb.BookEntry("B65", "Jude"), new MenuDb.BookEntry("B46", "1 Corinthians")));
        // Sorting by name with the leading number set aside keeps Corinthians before John, with
        // the three Johns together.
        Collections.sort(books);
        titles.clear();
        for (MenuDb.BookEntry book : books)
            titles.add(book.title);
        assertEquals(List.of("1 Corinthians", "1 John", "3 John", "John", "Jude"), titles);
    }

    @Test
    public void verseTextIsTakenFromTheChapterPage() {
        installKjv();
        String john316 = "For God so loved the world, that he gave his only begotten Son, that whosoever "
                + "believeth in him should not perish, but have everlasting life.";
        // Plain text: no verse number, no red-letter marks.
        assertEquals(john316, VerseHtml.getVerseText(new Vrl("B43C003V016"), false, null));
        // A range joins every part of every verse.
        assertEquals("The LORD is my shepherd; I shall not want. He maketh me to lie down in green pastures:"
                + " he leadeth me beside the still waters.",
                VerseHtml.getVerseText(new Vrl("B19C023V001-002"), false, null));
        // or gives its first verse, marked as cut short.
        assertEquals("The LORD is my shepherd; I shall not want. \u2026",
                VerseHtml.getVerseText(new Vrl("B19C023V001-002"), true, null));
        // A whole chapter: every verse the menu counts.
        String jude = VerseHtml.getVerseText(new Vrl("B65C001"), false, null);
        assertTrue(jude, jude.startsWith("Jude, the servant of Jesus Christ")
                && jude.endsWith("dominion and power, both now and ever. Amen."));
        // As html, red letters take the given colour when they are shown.
        App.showRed = true;
        // Red letters are coloured only while showRed is on; otherwise the plain text comes back.
        assertEquals("<font color=\"#C00000\">" + john316 + "</font>",
                VerseHtml.getVerseText(new Vrl("B43C003V016"), false, "#C00000").trim());
        App.showRed = false;
        assertEquals(john316, VerseHtml.getVerseText(new Vrl("B43C003V016"), false, "#C00000").trim());
        // A book has no verse text; a verse missing from the page gives none (a fatal error 36).
        assertThrows(IllegalStateException.class, () -> VerseHtml.getVerseText(new Vrl("B43"), false, null));
        // John 3 has 36 verses, so verse 40 has no text.
        assertEquals("", VerseHtml.getVerseText(new Vrl("B43C003V040"), false, null));
    }
}
