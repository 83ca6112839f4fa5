/*
 * Shows the current playlist's tracks as a grid of buttons, marks the playing track, and on a tap
 * moves the playlist marker to the chosen track before closing. onCreate measures every track name
 * to size the window and hands styleButton to the grid as its per-cell styling callback. onStart
 * registers a one-time layout listener that scrolls the current track toward the middle of the
 * view. Dismissal sets the playlist, grid and activity to null.
 */
package org.galrovia.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.core.App;
import app.core.Playlist;
import app.bible.tree.MenuDb;
import app.util.AppLog;
import app.util.UiUtils;
import app.util.Vrl;

import java.util.ArrayList;
import java.util.List;

import org.galrovia.bible.R;
import org.galrovia.streamer.StreamerClient;
import org.galrovia.widgets.ButtonGridRecycler;

public class PlaylistSelectorDialog extends Dialog
        implements ButtonGridRecycler.ButtonClickListener, ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Static and read from theme colours 16 and 17 in onCreate, so every instance shares the
     * values from the last one created.
     */
    private static int normalColor;
    private static int highlightColor;
    private MediaActivityBase activity;
    private final int margin;
    private ButtonGridRecycler grid;
    private Playlist playlist;  // NULLED
    private final float highlightScale;
    private final float highlightScaleX;
    /**
     * Text size saved when a cell is highlighted and restored when that cell is styled as normal
     * again.
     */
    private float originalTextSize;
    /**
     * Guards against a second tap during the 333 ms before dismissal.
     */
    private boolean itemClicked;

    public PlaylistSelectorDialog(MediaActivityBase activity, int pageMargin) {
        super(activity, App.nightMode ? R.style.DarkAppTheme_Dialog_NoTitle :
                                        R.style.AppTheme_Dialog_NoTitle);
        this.activity = activity;
        this.margin = pageMargin;
        this.playlist = Playlist.getCurrent();
        final Resources res = activity.getResources();
        // Resource integers are percentages: hiLiteSize 20 gives a scale of 1.2.
        this.highlightScale = 1 + res.getInteger(R.integer.hiLiteSize) / 100F;
        this.highlightScaleX = 1 + res.getInteger(R.integer.hiLiteScale) / 100F;
        setOnDismissListener(ds -> clearReferences(ds));
    }

    private void clearReferences(DialogInterface ds) {
        this.playlist = null;
        this.grid = null;
        this.activity = null;
    }

    private void styleButton(final AppCompatButton button, int index) {
        // Highlight the current track's cell and restore any other highlighted cell
        final int color = button.getCurrentTextColor();
        int newColor;

        // The current text colour tells whether a cell is already highlighted, so a repeat call
        // for the same state returns without changing anything.
        if (index == playlist.getTrackIndex()) {
            if (color == highlightColor) return;
            originalTextSize = button.getTextSize();
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, originalTextSize * highlightScale);
            button.setTextScaleX(highlightScaleX);
            button.setTypeface(null, Typeface.BOLD_ITALIC);
            newColor = highlightColor;
        } else {
            if (color != highlightColor) return;
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, originalTextSize);
            button.setTextScaleX(1.0F);
            button.setTypeface(null, Typeface.NORMAL);
            newColor = normalColor;
        }
        button.setTextColor(newColor);
    }

    @Override
    public void onButtonClick(final Button button, final ButtonGridRecycler grid) {
        if (itemClicked) return; // already clicked
        itemClicked = true;

        // The tag holds the record's position in the playlist, which markerForRecIndex turns into
        // a marker.
        final int marker = playlist.getMarker();
        final int ref = playlist.markerForRecIndex((Integer)button.getTag(), true);
        // Above TRACK_MASK only the bits outside the mask are compared; otherwise the whole
        // markers must match.
        final boolean hasTrkIndexChanged = marker > Playlist.TRACK_MASK ?
                ((marker & ~Playlist.TRACK_MASK) != (ref & ~Playlist.TRACK_MASK)) : marker != ref;

        if (hasTrkIndexChanged) {
            playlist.setMarker(ref);
            Vrl item = playlist.getCurrentFile();
            // The new current file is passed on with manual play cleared.
            if (item != null) activity.updateItem(item.setManualPlay(false), true, 100);
        }
        else { // marker hasn't changed
            // Same track chosen: the UI is only refreshed, and only while the player is paused.
            StreamerClient player = activity.getAudioPlayer();
            if (player != null && player.getState() == PlaybackStateCompat.STATE_PAUSED)
                activity.refreshUi();
        }
        // Dismissal is delayed 333 ms after the tap.
        button.postDelayed( this::dismiss, 333L);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppLog.logDebug(savedInstanceState);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.playlist_selector);
        setTitle(R.string.playListSelector);

        highlightColor = App.getThemeColor(16);
        normalColor = App.getThemeColor(17);
        grid = findViewById(R.id.playListGrid);
        grid.setButtonClickListener(this);

        int width = 0;
        int p = 0;
        // One cell is inflated and reused only to measure each name and find the widest one.
        final int size = playlist.size();
        final List<String> names = new ArrayList<>(size);
        // The button tags are positions 0 to size - 1, which onButtonClick reads back as record
        // indices.
        final List<Integer> order = new ArrayList<>(size); // positions 0, 1, 2, etc.
        final Button cell = (AppCompatButton) getLayoutInflater().inflate(R.layout.dialog_cell_button, grid, false);
        final ViewGroup.LayoutParams layout = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        for (Playlist.Rec rec : playlist) {
            cell.setLayoutParams(layout);
            final String name = MenuDb.getReference(rec.getFile(), false);
            cell.setText(name);
            cell.measure(0, 0);
            width = Math.max(width, cell.getMeasuredWidth());
            names.add(name);
            order.add(p++);
        }
        grid.setButtons(R.layout.dialog_cell_button, names, order,
                    (cellButton, position) -> styleButton(cellButton, position));

        // Find width of title
        final TextView title = findViewById(R.id.playlistTitle);
        title.measure(0, 0);
        final int titleWidth = Math.max(width, title.getMeasuredWidth()); // text width of title
        // Width is the wider of the widest name and the title, plus 80 dp, capped below at screen
        // width minus 32 dp.
        final int naturalWidth = titleWidth + UiUtils.dpToPx(activity, 80);

        // Shrink our suggested size to allow for room around our box
        final Point dimens = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(dimens);

        final int outerMargin = UiUtils.dpToPx(activity, 32);
        // Example: screen height 1920 px, margin 100 px and a 60 px title give a natural height of
        // 300 and a window height of max(1720, 300) = 1720.
        final int naturalHeight = Math.min(title.getMeasuredHeight() * 5, dimens.y - outerMargin);
        getWindow().setLayout(Math.min(naturalWidth, dimens.x - outerMargin), Math.max(dimens.y - (margin * 2), naturalHeight));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Make dialog visible
        grid.setVisibility(View.VISIBLE);

        // Scroll the visible box so that the activated item is in
        // the middle, if not already at the top of the list.
        if (playlist.getTrackIndex() > 0) {
            final ViewTreeObserver observer = grid.getViewTreeObserver();
            observer.addOnGlobalLayoutListener(this);
        }
    }

    @Override
    public void onGlobalLayout() {
        // Once in the lifecycle of this dialog.
        final ViewTreeObserver observer = grid.getViewTreeObserver();
        // Removed first, so this runs only once per dialog.
        observer.removeOnGlobalLayoutListener(this);
        final LinearLayoutManager layoutManager = grid.getLayoutManager();
        final int columnHeight = layoutManager.findLastVisibleItemPosition()
                                - layoutManager.findFirstVisibleItemPosition() + 1;
        // Aims half a visible column past the current track, capped at the last index. Example:
        // track 20 with 11 visible rows scrolls to 25; when scrolling down from the top, that puts
        // track 20 near the middle.
        final int scroll = Math.min(playlist.getTrackIndex() + (columnHeight / 2), playlist.size() - 1);
        layoutManager.scrollToPosition(scroll);
    }
}
