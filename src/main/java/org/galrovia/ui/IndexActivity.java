package org.galrovia.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatSpinner;

import app.core.App;
import app.core.BaseActivity;
import app.bible.tree.MenuDb;
import app.bible.tree.TreeNode;
import app.util.AppLog;
import app.util.Vrl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.galrovia.bible.R;
import org.galrovia.streamer.StreamService;
import org.galrovia.widgets.SeekRing;

public class IndexActivity extends BaseActivity {

    private Intent pendingIntent;

    private AppCompatSpinner bookSpinner;
    private AppCompatEditText chapterEdit, verseEdit;
    private AppCompatCheckBox chapterCheck, verseCheck;
    private SeekRing chapterRing, verseRing;

    private List<MenuDb.BookEntry> books;
    private boolean noOT, booksSorted, showRings;


    private Vrl buildVrl() {
        Vrl rv = new Vrl();
        int pos = bookSpinner.getSelectedItemPosition();
        int chapter = (int) chapterRing.getValue();
        int verse = 0;
        // With no chapter chosen the verse is forced to 0, so a leftover verse ring value never
        // yields a book-plus-verse reference.
        if (chapter > 0) {
            verse = (int) verseRing.getValue();
        }
        // Same id layout as in prepareBooks(): the first character is dropped and the rest parsed
        // as the book number.
        rv.setBook(Integer.parseInt(books.get(pos).bookId.substring(1))).setChapter(chapter).setVerse(verse);
        return rv;
    }


    // Listens for changes to the chapterCheck checkbox state.
    private void onChapterCheckChanged(CompoundButton checkBox, boolean isChecked) {
        if (!isStarted()) {
            return;
        }
        int chapter = (int) chapterRing.getValue();
        if (isChecked) {
            // Unchecked -> Checked
            if (chapter == 0) {
                chapter = 1;
            }
            verseCheck.setEnabled(true);
            verseEdit.setEnabled(true);
            verseRing.setEnabled(true);
        } else {
            // Checked -> Unchecked
            chapter = 0;
            verseCheck.setEnabled(false);
            verseEdit.setEnabled(false);
            verseRing.setEnabled(false);
        }
        // Notify chapter ring which in turn will notify the
        // EditText containing the chapter number.
        chapterRing.setValue(chapter);
    }


    // Listens for changes to the verseCheck checkbox state.
    private void onVerseCheckChanged(CompoundButton checkBox, boolean isChecked) {
        if (!isStarted()) {
            return;
        }
        int verse = (int) verseRing.getValue();
        if (isChecked) {
            if (verse == 0) {
                verse = 1;
            }
        } else {
            verse = 0;
        }
        // Notify verse ring which in turn will notify the
        // EditText containing the verse number.
        verseRing.setValue(verse);
    }


    // Listens for manual changes to the chapter ring.
    private void onChapterRingChanged(SeekRing ring,  float val) {
        if (!isStarted()) {
            return;
        }
        int chapter = (int) val;
        chapterEdit.setText(chapter == 0 ? "" : String.format(Locale.getDefault(), "%d", chapter));
        boolean checked = chapter > 0;
        // Checkbox and verse controls are touched only on a state change; this also stops a loop
        // back through onChapterCheckChanged(), which sets the ring again.
        if (chapterCheck.isChecked() != checked) {
            chapterCheck.setChecked(checked);
            verseCheck.setEnabled(checked);
            verseEdit.setEnabled(checked);
            verseRing.setEnabled(checked);
        }
        if (checked) {
            MenuDb.BookEntry book = books.get(bookSpinner.getSelectedItemPosition());
            TreeNode node = MenuDb.findById(book.bookId);
            if (node == null) {
                AppDialogs.reportError(26, R.string.trsErr);
                return;
            }
            // The ring value is 1-based while the child list is 0-based, so chapter 3 reads the
            // verse count of child 2.
            verseRing.setMaxVal(node.getChildren().get(chapter - 1).getVerseCount());
        }
    }


    // Listens for manual changes to the verse ring.
    private void onVerseRingChanged(SeekRing ring,  float val) {
        if (!isStarted()) {
            return;
        }
        int verse = (int) val;
        verseEdit.setText(verse == 0 ? "" : String.format(Locale.getDefault(), "%d", verse));
        boolean checked = verse > 0;
        if (verseCheck.isChecked() != checked) {
            verseCheck.setChecked(checked);
        }
    }


    // Listens for manual changes to the chapter EditText.
    private boolean onChapterEditorAction(TextView ctl, int id, KeyEvent event) {
        if (!isStarted()) {
            return true;
        }
        int chapter = 0;
        try {
            // Empty or non-numeric input falls back to 0, which clears the chapter.
            chapter = Integer.parseInt(ctl.getText().toString());
        } catch (NumberFormatException ignore) {
        }
        // setValue() returns false when the ring did not change, so nothing would rewrite the edit
        // text; an entry above the maximum is then reset here by hand.
        if (!chapterRing.setValue(chapter)) {
            // The chapterRing didn't update since it might already have the same value.
            // So need to update the EditText in case we have a value over the limit.
            int maxChapter = (int) chapterRing.getMaxVal();
            if (chapter > maxChapter) {
                chapterEdit.setText(String.format(Locale.getDefault(), "%d", maxChapter));
            }
        }
        // Returning false lets the framework also do its default handling of the editor action.
        return false;
    }


    // Listens for manual changes to the verse EditText.
    private boolean onVerseEditorAction(TextView ctl, int id, KeyEvent event) {
        if (!isStarted()) {
            return true;
        }
        int verse = 0;
        try {
            // Empty or non-numeric input falls back to 0, which clears the verse.
            verse = Integer.parseInt(ctl.getText().toString());
        } catch (NumberFormatException ignore) {
        }
        if (!verseRing.setValue(verse)) {
            // The verseRing didn't update since it might already have the
            // same value. So need to update the EditText in case we have
            // a value over the limit.
            int maxVerse = (int) verseRing.getMaxVal();
            if (verse > maxVerse) {
                verseEdit.setText(String.format(Locale.getDefault(), "%d", maxVerse));
            }
        }
        return false;
    }


    // Sets or possibly resets the list of active books, removing OT if
    // "noOT" is true. Performs minimal work if current list can be reused ...
    private void prepareBooks() {
        boolean freshSort = App.prefs.getBoolean("sortBooks", true);
        // A sorted list is rebuilt when sorting has since been switched off, because the sort
        // cannot be undone in place; a null list is built on first use.
        if (books == null || (booksSorted && !freshSort)) {
            // Need to reset list
            books = MenuDb.listBooks();
            booksSorted = false;
        }
        if (!booksSorted && freshSort) {
            Collections.sort(books);
            booksSorted = true;
        }
        // The filter runs on every call, so a list that is reused has already lost these books and
        // the pass removes nothing more.
        if (noOT) {
            // Remove OT books
            for (int i = 0; i < books.size(); ) {
                // Book ids carry a one-character prefix before the number; numbers below 40 are
                // removed, so "x39" goes and "x40" stays.
                if (Integer.parseInt(books.get(i).bookId.substring(1)) < 40) {
                    books.remove(i);
                } else  {
                    i++;
                }
            }
        }
    }


    public void indexCancelClicked(View ctl) {
        setResult(Activity.RESULT_CANCELED);
        finish();
        AppLog.logDebug("Canceled");
    }


    public void indexOkClicked(View ctl) {
        Bundle bundle = new Bundle();
        Vrl vrl = buildVrl();
        if (vrl.isBook()) {
            TreeNode node = MenuDb.findById(vrl.getBookId());
            if (node == null) {
                AppDialogs.reportError(27, R.string.trsErr);
                return;
            }
            // A book-only selection for a single-chapter book is turned into chapter 1 before it
            // is returned.
            if (node.getChildCount() == 1) {
                vrl.setChapter(1);  // Book with only one chapter
            }
        }
        bundle.putParcelable("VRL", vrl);
        bundle.putBoolean("continuous", true);
        bundle.putBoolean("manPlay", true);
        Intent data = new Intent();
        data.putExtras(bundle);
        setResult(Activity.RESULT_OK, data);
        finish();
        AppLog.logDebug("vrl=%s", vrl);
    }


    //***** Framework-related overrides.


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppLog.logDebug("savedInstanceState=%s", savedInstanceState);
        // *** setTheme() must be called before super.onCreate() in
        // order for setTheme() to do anything.
        setTheme(App.nightMode? R.style.DarkAppTheme_IndexDialog : R.style.AppTheme_IndexDialog);
        // The saved state is not passed on, so views start fresh and onStart() restores the
        // selection from preferences instead.
        super.onCreate(null);
        // When the streaming service supplies an intent, no layout or views are set up; onStart()
        // and onStop() still use the views, and onDestroy() launches the intent.
        if ((pendingIntent = StreamService.getLaunchIntent(this)) != null) {
            return;
        }
        setContentView(R.layout.index_activity);

        bookSpinner = findViewById(R.id.I_book);
        chapterEdit = findViewById(R.id.I_chapter);
        chapterCheck = findViewById(R.id.I_chapterCheck);
        chapterRing = findViewById(R.id.I_seekChapter);
        verseEdit = findViewById(R.id.I_verse);
        verseCheck = findViewById(R.id.I_verseCheck);
        verseRing = findViewById(R.id.I_seekVerse);

        Bundle args = getIntent().getExtras();
        // With "noBookVRL" a chapter must always be chosen, so the chapter ring minimum is 1 and
        // the chapter checkbox is hidden instead of wired.
        chapterRing.setMinVal(args != null && args.getBoolean("noBookVRL", false)? 1 : 0);
        noOT = args != null && args.getBoolean("noOT", false);

        if (chapterRing.getMinVal() == 0) {
            chapterCheck.setOnCheckedChangeListener(this::onChapterCheckChanged);
        } else {
            chapterCheck.setVisibility(View.GONE);
        }

        verseCheck.setOnCheckedChangeListener(this::onVerseCheckChanged);
        bookSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Selection callbacks can arrive before the activity is started; they are ignored
                // then.
                if (!isStarted()) {
                    return;
                }
                MenuDb.BookEntry book = books.get(position);
                TreeNode node = MenuDb.findById(book.bookId);
                if (node == null) {
                    AppDialogs.reportError(25, R.string.trsErr);
                    return;
                }
                int chapters = node.getChildCount();
                // The chapter ring stays hidden for single-chapter books even when rings are
                // enabled.
                chapterRing.setVisibility(showRings && chapters > 1? View.VISIBLE : View.INVISIBLE);
                chapterRing.setMaxVal(chapters);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        chapterRing.setOnValueChangedListener(this::onChapterRingChanged);
        verseRing.setOnValueChangedListener(this::onVerseRingChanged);
        chapterEdit.setOnEditorActionListener(this::onChapterEditorAction);
        verseEdit.setOnEditorActionListener(this::onVerseEditorAction);
    }


    @Override
    protected void onStart() {
        super.onStart();
        AppLog.traceDebug();
        // Read on each start so a change made in settings takes effect when the dialog returns.
        showRings = App.prefs.getBoolean("showRings", true);
        chapterRing.setVisibility(showRings ? View.VISIBLE : View.INVISIBLE);
        verseRing.setVisibility(showRings ? View.VISIBLE : View.INVISIBLE);

        prepareBooks();
        List<String> bookTitleList = new ArrayList<>(books.size());
        for (MenuDb.BookEntry book : books) {
            bookTitleList.add(book.title);
        }
        ArrayAdapter<String> bookTitleAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, bookTitleList);
        bookTitleAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        bookSpinner.setAdapter(bookTitleAdapter);

        int bookPos = 0, ch = 0, vs = 0;
        String saved = App.prefs.getString("indexVrl", null);
        if (saved != null) {
            Vrl savedVrl = new Vrl(saved);
            // A stored position is restored only when its book number is at least
            // MenuDb.getFirstAudioNumber(); otherwise the dialog opens on the first entry with no
            // chapter or verse.
            if (savedVrl.getBook() >= MenuDb.getFirstAudioNumber()) {
                // Have to search: the menu may lack books, sorted or not
                String book = savedVrl.getBookId();
                // If no entry matches (a book the list lacks), bookPos ends equal to books.size(),
                // one past the last item, and the dialog opens on the first entry instead.
                for (; bookPos < books.size(); bookPos++) {
                    if (book.equals(books.get(bookPos).bookId)) {
                        break;
                    }
                }
                if (bookPos < books.size()) {
                    ch = savedVrl.getChapter();
                    vs = savedVrl.getVerse();
                } else {
                    bookPos = 0;
                }
            }
        }
        // Restore state
        bookSpinner.setSelection(bookPos);
        // applyValue() is used here, unlike setValue() in the listeners, when seeding the rings
        // from the saved reference.
        chapterRing.applyValue(ch);
        verseRing.applyValue(vs);
    }


    @Override
    protected void onResume() {
        AppLog.traceDebug();
        super.onResume();
    }


    @Override
    protected void onPause() {
        AppLog.traceDebug();
        super.onPause();
    }


    @Override
    protected void onStop() {
        AppLog.traceDebug();
        // Save index to persistent store
        SharedPreferences.Editor editor = App.prefs.edit();
        // The current selection is saved on every stop and read back in onStart().
        editor.putString("indexVrl", buildVrl().toString());
        editor.apply();
        super.onStop();
    }


    @Override
    protected void onDestroy() {
        AppLog.traceDebug();
        if (pendingIntent != null) {
            // Start the intent obtained in onCreate() instead of showing the dialog.
            startActivity(pendingIntent);
        } else {
            // Views and the book list are dropped only on the normal path; on the pending-intent
            // path they were never set.
            books = null;
            bookSpinner = null;
            chapterEdit = null;
            chapterRing = null;
            chapterCheck = null;
            verseEdit = null;
            verseRing = null;
            verseCheck = null;
        }
        super.onDestroy();
    }

}
