/*
 * Shows a single scrolling card whose button grid lists every name from VerseIndexDb, and reports
 * the tapped name to the host activity through VerseSelectListener. A tap blocks the grid's parent
 * layout, waits 333 ms, and delivers the name only while the fragment is started. The adapter
 * exists only between onStart and onStop, and the layout state is saved in onStop and restored in
 * onStart. A scroll requested before the view exists is held in the static pendingScrollVerse
 * until onStart posts it. Between onResume and onPause it listens to StreamService and sets the
 * keep-screen-on flag from the playing state.
 */
package org.galrovia.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.database.VerseIndexDb;
import app.util.AppLog;
import app.util.UiUtils;
import app.util.Vrl;
import app.util.VerseHtml;

import java.util.ArrayList;
import java.util.List;

import org.galrovia.bible.R;
import org.galrovia.streamer.StreamService;
import org.galrovia.widgets.BlockingLinearLayout;
import org.galrovia.widgets.ButtonGridRecycler;
import org.galrovia.widgets.RecyclerViewX;

public class ChapterGridFragment extends Fragment implements StreamService.PlayerListener, ButtonGridRecycler.ButtonClickListener {
    /**
     * Static, so the verse read in onPause outlives this instance. getCurrentVerse returns it
     * whenever no grid is bound or the position can't be read.
     */
    private static String savedVerse;
    /**
     * Static verse string that scrollToVerse stores when no layout manager exists yet; onStart
     * posts it and applyPendingScroll clears it.
     */
    private static String pendingScrollVerse;
    /**
     * True only between onStart and onStop; the delayed click runnable and the keep-awake update
     * both read it.
     */
    private volatile boolean started; // volatile := need not be locked
    private LinearLayoutManager layoutManager;
    private RecyclerViewX gridView;
    private VerseAdapter gridAdapter;
    /**
     * Layout manager state saved in onStop, then applied and cleared in the next onStart, so the
     * scroll offset survives the adapter being dropped.
     */
    private Parcelable savedLayoutState;
    private VerseSelectListener verseCallback;

    /**
     * The screen stays on unless audio is playing while the fragment is started: playing=true with
     * started=true gives false, and every other pair gives true.
     */
    private void updateKeepAwake(boolean isPlaying) {
        UiUtils.setKeepScreenOn(getActivity(), !isPlaying || !started);
    }

    @Override
    public void onTrackChanged(Vrl vrl) {
    }

    @Override
    public void onPlayingChanged(boolean isPlaying) {
        // Hops to the main thread before touching the window flag; onResume also calls this with
        // the current playing state.
        UiUtils.runOnMainThread(() -> updateKeepAwake(isPlaying));
    }

    @Override
    public void onButtonClick(Button button, ButtonGridRecycler grid) {
        ((BlockingLinearLayout)grid.getParent()).setBlocking(true);
        final int pause = 333; // ms
        // The selection runs 333 ms later from the button's message queue, not inside this click.
        button.postDelayed(() -> onGridButtonClicked(button, grid), pause);
    }

    private void onGridButtonClicked(Button button, ButtonGridRecycler grid) {
        final Object tag = button.getTag();
        AppLog.logDebug("tag='%s'", tag);
        // Dropped if the fragment stopped during the delay.
        if (!started) return;
        ((BlockingLinearLayout)grid.getParent()).setBlocking(false);
        // The button tag must be a String; it is passed on unchanged as the selected verse.
        verseCallback.onVerseSelected((String)tag);
    }

    @Override
    public void onParentDownloadChanged(String name) {
    }

    @Override
    public void onPlaylistEnded() {}

    @Override
    public void onAttach(@NonNull Context context) {
        AppLog.traceDebug();
        super.onAttach(context);
        // The host activity must implement VerseSelectListener; otherwise attaching throws a
        // RuntimeException.
        if (context instanceof VerseSelectListener) {
            verseCallback = (VerseSelectListener)context;
        }
        else {
            throw new RuntimeException(
                    context.toString() + " must implement " + VerseSelectListener.class.getSimpleName());
        }
    }

    @Override
    public void onCreate(Bundle state) {
        AppLog.traceDebug();
        super.onCreate(state);
    }

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, ViewGroup container, Bundle state) {
        AppLog.logDebug(state);
        return inflater.inflate(R.layout.fragment, container, false);
    }

    public String getCurrentVerse() {
        int position;

        // With no adapter (not started, or the view is gone), the stored verse is returned.
        if (gridAdapter == null)
            return savedVerse;

        try {
            // Walks card, then its first child, then its child at 1 (after the spacer, as the
            // scroll listener reads it) to reach the ButtonGridRecycler; any missing or
            // differently typed view lands in the catch.
            position = ((ButtonGridRecycler)((ViewGroup)((ViewGroup)gridView.getViewAt(0))
                            .getChildAt(0)).getChildAt(1)).getPositionOfView(gridView);
            // A negative position means the grid view was not found inside the button grid, so the
            // stored verse is used instead.
            if (position < 0)
                return savedVerse;
        }
        catch (Exception e) {
            return savedVerse;
        }
        // The verse is reported as a decimal index, e.g. position 12 gives "12", the same form
        // scrollToVerse parses back.
        return String.valueOf(position);
    }

    @Override
    public void onDestroy() {
        AppLog.traceDebug();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        AppLog.logDebug("hash=%d", hashCode());
        // With the views dropped, scrollToVerse stores a pending verse and getCurrentVerse falls
        // back to savedVerse until a new view exists.
        gridAdapter = null;
        layoutManager = null;
        gridView = null;
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        AppLog.traceDebug();
        super.onDetach();
        // Cleared on detach; onAttach sets it again for the next host.
        verseCallback = null;
    }

    @Override
    public void onPause() {
        AppLog.traceDebug();
        // Read before the listener is removed and before onStop drops the adapter, while the grid
        // can still be inspected.
        savedVerse = getCurrentVerse();
        StreamService.removeListener(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLog.traceDebug();
        // Applies the current playing state right away rather than waiting for the next
        // onPlayingChanged callback.
        onPlayingChanged(StreamService.isPlaying());
        StreamService.addListener(this);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle state) {
        AppLog.traceDebug();
        super.onSaveInstanceState(state);
    }

    @Override
    public void onStart() {
        AppLog.traceDebug();
        super.onStart();
        started = true;
        // A fresh adapter is built on every start, so the name list is reloaded from VerseIndexDb
        // each time.
        gridView.setAdapter(gridAdapter = new VerseAdapter());
        if (pendingScrollVerse != null) {
            // Posted to the view's queue so it runs after this method returns; applyPendingScroll
            // then clears the pending value.
            gridView.post(() -> applyPendingScroll());
        }
        if (savedLayoutState != null) {
            layoutManager.onRestoreInstanceState(savedLayoutState);
            savedLayoutState = null;
        }
    }

    @Override
    public void onStop() {
        AppLog.traceDebug();
        // Saved while the adapter is still attached, just before it is removed.
        savedLayoutState = layoutManager.onSaveInstanceState();
        gridView.setAdapter(gridAdapter = null);
        started = false;
        super.onStop();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle state) {
        AppLog.logDebug(state);
        super.onViewCreated(view, state);
        gridView = (RecyclerViewX)view;
        gridView.setHasFixedSize(true);
        gridView.setSmoothScrollDisabled(true);
        // Once the layout manager is set, scrollToVerse scrolls instead of storing the verse as
        // pending.
        gridView.setLayoutManager(layoutManager = new LinearLayoutManager(getActivity()));
    }

    private void applyPendingScroll() {
        scrollToVerse(pendingScrollVerse);
        // Cleared after use so a later onStart does not repeat the scroll.
        pendingScrollVerse = null;
    }

    /*
     * Scrolls to the verse, or keeps it pending until the view exists.
     */
    public void scrollToVerse(final String verse) {
        // A null layout manager means onViewCreated has not run, or onDestroyView has; the verse
        // is then stored for onStart.
        if (layoutManager != null) {
            if (verse == null)
                return;
            // The verse must be a decimal integer string; Integer.parseInt throws
            // NumberFormatException otherwise.
            final int pos = Integer.parseInt(verse);
            scrollListener.setPosition(pos);
            // If a child is already laid out, the offset is computed at once. Otherwise the list
            // is moved to item 0 and the listener waits for RecyclerView's next onScrolled, which
            // is also sent with 0,0 after a layout.
            if (gridView.getChildAt(0) != null)
                scrollListener.onScrolled(gridView, 0, 0);
            else {
                layoutManager.scrollToPosition(0);
                gridView.addOnScrollListener(scrollListener);
            }
            return;
        }
        pendingScrollVerse = verse;
    }

    private final ChapterGridFragment.PendingScrollListener scrollListener =
            new ChapterGridFragment.PendingScrollListener() {
                @Override
                public void onScrolled(
                        @NonNull RecyclerView recyclerView, int dx, int dy) {
                    // Remove extra scroll listener
                    gridView.removeOnScrollListener(this);
                    try {
                        // get scroll view
                        ViewGroup view = (ViewGroup)gridView.getViewAt(0);
                        if (view == null) return;
                        ViewGroup child = (ViewGroup) view.getChildAt(0);
                        // Adds the card child's Y, the button grid's Y within it and the button's
                        // Y within the grid to get the button's top relative to the card.
                        float parentY = child.getY();
                        // get recycler view
                        child = (ViewGroup)child.getChildAt(1);
                        parentY += child.getY();
                        ButtonGridRecycler recycle = (ButtonGridRecycler)child;
                        // get grid view
                        View button = recycle.getViewAt(position);
                        parentY += button.getY();
                        // Negated so item 0 is shifted up by that amount. For example, child 10 +
                        // grid 40 + button 200 gives offset -250, which puts the button at the top
                        // of the list.
                        int scrollPos = -(int)parentY;
                        layoutManager.scrollToPositionWithOffset(0, scrollPos);
                    }
                    catch (Exception e) {}
                }
            };

    /**
     * Carries the target index into the anonymous listener; setPosition returns the listener so
     * calls can be chained.
     */
    private static class PendingScrollListener extends RecyclerView.OnScrollListener {
        protected int position;

        public PendingScrollListener setPosition(int position) {
            this.position = position;
            return this;
        }
    }

    public static ChapterGridFragment newInstance() {
        ChapterGridFragment frag = new ChapterGridFragment();
        AppLog.logDebug("hash=%d", frag.hashCode());
        return frag;
    }

    public interface VerseSelectListener {
        void onVerseSelected(final String verse);
    }

    // Single card holding the verse buttons
    private class VerseAdapter extends RecyclerView.Adapter<VerseAdapter.VerseHolder> {
        /**
         * Loaded once per adapter, and onStart recreates the adapter on each start.
         */
        private final List<String> verses = VerseIndexDb.getInstance().getNames();

        VerseAdapter() {
        }

        private class VerseHolder extends RecyclerView.ViewHolder {
            private final ButtonGridRecycler verseButtons;

            private VerseHolder(LayoutInflater inflater, ViewGroup parent) {
                super(inflater.inflate(R.layout.verses_card, parent, false));
                verseButtons = itemView.findViewById(R.id.verseButtons);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull VerseHolder holder, int position) {
            // Each name is turned into a Spanned label; the raw names are passed alongside as the
            // second list.
            List<Spanned> labels = new ArrayList<>(verses.size());
            for (String label : verses) 
                labels.add(VerseHtml.toSpanned(label));
            holder.verseButtons.setButtons(R.layout.grid_cell, labels, verses,null);
            // This fragment receives every button click and starts the delayed selection.
            holder.verseButtons.setButtonClickListener(ChapterGridFragment.this);
        }

        @Override
        @NonNull
        public VerseHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            return new VerseHolder(inflater, parent);
        }

        @Override
        public int getItemCount() {
            // Always one item, the single card holding the whole button grid; scroll offsets
            // therefore target position 0.
            return 1;
        }
    }

}
