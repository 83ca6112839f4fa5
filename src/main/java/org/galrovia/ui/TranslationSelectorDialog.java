package org.galrovia.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import app.core.App;
import app.core.BaseActivity;
import app.core.Playlist;
import app.core.TranslationManager;
import app.bible.tree.MenuDb;
import app.database.PlaylistStore;
import app.util.AppLog;
import app.util.Permutation;
import app.util.UiUtils;
import app.util.Vrl;

import java.util.ArrayList;
import java.util.List;

import org.galrovia.bible.R;
import org.galrovia.widgets.ButtonGridRecycler;

/**
 * Grid for choosing a downloaded translation; the choice builds and activates a training playlist.
 */
public class TranslationSelectorDialog extends Dialog implements ButtonGridRecycler.ButtonClickListener {

    private ButtonGridRecycler grid;
    private final BaseActivity activity;
    private final int margin;
    private final Playlist playlist; 
    private final float highlightScale;
    private final float highlightScaleX;
    private float originalTextSize;
    private boolean itemClicked;

    public TranslationSelectorDialog(BaseActivity activity, Playlist trainingList) {
        super(activity, App.nightMode ? R.style.DarkAppTheme_Dialog_NoTitle :
                                        R.style.AppTheme_Dialog_NoTitle);
        AppLog.logDebug(trainingList);
        this.activity = activity;
        this.playlist = trainingList;
        this.margin = UiUtils.dpToPx(App.appContext, 32);
        final Resources res = activity.getResources();
        this.highlightScale = 1 + res.getInteger(R.integer.hiLiteSize) / 100F;
        this.highlightScaleX = 1 + res.getInteger(R.integer.hiLiteScale) / 100F;
        setOnDismissListener(di -> clearGrid(di));
    }

    private void clearGrid(DialogInterface di) {
        this.grid = null;
    }

    private void styleButton(final AppCompatButton button, int index) {
        // Look for the translation index tag
        final int trsIndex = (Integer) button.getTag();
        // The current translation and those not downloaded are disabled; every other button is
        // highlighted.
        if (trsIndex == App.trsIndex || ! TranslationManager.isDownloaded(trsIndex)) {
            button.setEnabled(false);
        } else {
            // scale and bold the current cell
            originalTextSize = button.getTextSize();
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, originalTextSize * highlightScale);
            button.setTextScaleX(highlightScaleX);
            button.setTypeface(null, Typeface.BOLD_ITALIC);
            button.setTextColor(App.getThemeColor(16));
        }
    }

    private Playlist buildTrainingList(int trsIndex) {
        // Get a copy of the marked items
        Playlist marked = playlist.copyWithResolvedTitles();
        // Replace the marked items with matches in the selected translation
        List<Playlist.Rec> trsIdRecs = new ArrayList<>(marked.size() * 2);
        List<Vrl> translated;
        for (Playlist.Rec rec : marked) {
            translated = MenuDb.resolveRange(trsIndex, rec.getFile());
            // Items with no match in the target translation are dropped along with their original.
            if (translated.isEmpty()) continue; // ignore items not in translation
            // otherwise record the original and matches
            trsIdRecs.add(rec);
            // The original is followed by all its matches, so each group stays together in order.
            for (Vrl file : translated) {
                trsIdRecs.add(new Playlist.Rec(file, rec.getFlags()));
            }
        }

        // Store the original items and their matches in a new training playlist.
        Playlist trainer = PlaylistStore.getInstance().create(App.getString(R.string.trainList), false);
        trainer.replaceRecs(trsIdRecs);
        trainer.setFlagBit(Playlist.SHOW_TEXT, true);
        trainer.setFlagBit(Playlist.TRS_LIST, true);
        // Marker 0 starts the new list at its first entry.
        trainer.setMarker(0);
        trainer.save(true);
        trainer.validate();
        return trainer;
    }

    @Override
    public void onButtonClick(final Button button, final ButtonGridRecycler grid) {
        // Ignores further taps while the delayed dismiss is pending, so only one training list is
        // built.
        if (itemClicked) return; // already clicked
        itemClicked = true;

        // Build a training list from the new translation
        final int trsIndex = (Integer)button.getTag();
        final Playlist trainingList = buildTrainingList(trsIndex);

        // Make the training list the current playlist
        Playlist.setCurrent(trainingList);

        button.postDelayed(this::dismiss, 333L);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppLog.logDebug(savedInstanceState);
        super.onCreate(savedInstanceState);

        final Window window = getWindow();
        if (window == null) return;
        // Lets touches outside the dialog go to the activity behind it while the dialog stays
        // open.
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);

        window.setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);

        setContentView(R.layout.translation_selector);

        // Title view, measured below to size the dialog
        TextView title = findViewById(R.id.translationTitle);

        final List<Integer> downloaded = TranslationManager.getInstance().findLanguageIndices();
        final TranslationManager translations = TranslationManager.getInstance();

        // Build a permutation of all translations
        final int totalTranslations = TranslationManager.getCodes().length;
        final List<Integer> index = new ArrayList<>(totalTranslations);
        final List<Integer> order = new ArrayList<>(totalTranslations - 1);
        final List<String> names = new ArrayList<>(totalTranslations -1);
        for (int t = 0; t < totalTranslations; t++) {
            index.add(t);
        }
        Permutation<Integer> permutation = new Permutation<>(index);

        // Move the listed language translations to the top
        for (int i = downloaded.size(); --i >= 0; ) {
            final int trsIndex = downloaded.get(i);
            permutation.moveRange(1, permutation.positionOf(trsIndex));
        }

        // Move the downloaded translations to the top
        for (int trsIndex : index) {
            if (TranslationManager.isDownloaded(trsIndex))
                permutation.moveRange(1, permutation.positionOf(trsIndex));
        }

        // Now build a new list that does not include the default translation index.
        for (int trsIndex : permutation) { // use new permutations order
            // The default translation is never offered.
            if (trsIndex == TranslationManager.defaultIndex) continue;
            order.add(trsIndex); // build our permuted translation index
            String trsName = translations.getLanguageName(null, trsIndex);
            names.add(trsName);
        }

        grid = findViewById(R.id.translationGrid);
        grid.setButtonClickListener(this);
        grid.setButtons(R.layout.dialog_cell_button, names, order,
                     (cellButton, position) -> styleButton(cellButton, position));

        // Measure the widest button on a temporary button so the
        // dialog can be given a width that fits all of them.
        Button testButton = (AppCompatButton) getLayoutInflater().inflate(R.layout.dialog_cell_button, null);
        int maxButtonWidth = 0;
        final ViewGroup.LayoutParams cellLayout = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        for (String langName : names) {
           testButton.setLayoutParams(cellLayout);
           testButton.setText(langName);
           // Measuring with 0, 0 gives the unconstrained width the text needs.
           testButton.measure(0, 0);
           maxButtonWidth = Math.max(maxButtonWidth, testButton.getMeasuredWidth());
        }

        // Size the dialog:
        // (a) width of largest button or title plus some padding and
        // (b) height of at least five title lines.

        // Find width of title
        title.measure(0, 0);
        int titleWidth = Math.max(maxButtonWidth, title.getMeasuredWidth()); // text width of title
        int naturalWidth = titleWidth + UiUtils.dpToPx(activity, 80);

        // Shrink our suggested size to allow for room around our box
        Point dimens = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(dimens);

        final int outerMargin = UiUtils.dpToPx(activity, 32);
        // Five title lines, but never taller than the screen minus the outer margin.
        int naturalHeight = Math.min(title.getMeasuredHeight() * 5, dimens.y - outerMargin);
        // Height is at least the screen height minus twice the margin, so the natural height only
        // wins when it is larger.
        window.setLayout(Math.min(naturalWidth, dimens.x - outerMargin), Math.max(dimens.y - (margin * 2), naturalHeight));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Show the grid now
        grid.setVisibility(View.VISIBLE);
    }
}
