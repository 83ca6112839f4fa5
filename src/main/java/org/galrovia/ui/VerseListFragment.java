/*
 * Lists the tracks of one Playlist as rows showing a reference, verse text, a favorite checkbox
 * and a share button, and drives the host's StreamerClient when a row is tapped. The row at the
 * playlist's track index is drawn in the highlight colors. While the fragment is started, marker
 * changes from the playlist repaint the old and new rows and smooth-scroll to the new one. A
 * scroll request made before the view or playlist exists is kept in the static savedMarker and
 * applied from a post in onStart. newInstance or setPlaylist must supply the playlist before the
 * view is created, since onViewCreated and onStart read it.
 */
package org.galrovia.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.bible.tree.MenuDb;
import app.core.App;
import app.core.Playlist;
import app.database.PlaylistStore;
import app.database.VerseIndexDb;
import app.util.AppLog;
import app.util.DownloadManager;
import app.util.UiUtils;
import app.util.Vrl;
import app.util.VerseHtml;

import org.galrovia.bible.R;
import org.galrovia.streamer.DownloadQueue;
import org.galrovia.streamer.StreamService;
import org.galrovia.streamer.StreamerClient;
import org.galrovia.widgets.CenterSmoothScroller;

public class VerseListFragment extends Fragment
            implements Playlist.MarkerListener, Playlist.CurrentListener {
    /**
     * Static, so a marker requested while no view exists carries over to the next started
     * instance; -1 means none, and applySavedMarker resets it to -1.
     */
    private static int savedMarker = -1;
    private final PlaylistStore favorites = PlaylistStore.getInstance();
    private Parcelable savedLayoutState;
    private LinearLayoutManager layoutManager;
    private RecyclerView recyclerView;
    private RecyclerView.SmoothScroller smoothScroller;
    private VerseRowAdapter rowAdapter;
    /**
     * The highlight pair is used for the row at the playlist's track index and the normal pair for
     * all others; the two label values are hex strings passed into the verse markup.
     */
    private final int highlightColor = App.getThemeColor(16);
    private final int normalColor = App.getThemeColor(15);
    private final String normalLabel = UiUtils.colorToHex(App.getThemeColor(13));
    private final String highlightLabel = UiUtils.colorToHex(App.getThemeColor(14));
    private StreamerClient player;
    private Playlist playlist;
    /**
     * Set in onStart and cleared in onStop; marker callbacks are ignored while it is false.
     */
    private volatile boolean visible; // fragment visible to user
    /**
     * Verse text size multiplier: taken from fontScales when the useFontSize preference is on, and
     * 1 otherwise. Holders apply it when they are created.
     */
    private float fontScale;
    private StreamHost host;

    public interface StreamHost {
        @Nullable
        StreamerClient getAudioPlayer();
    }

    /**
     * For book entries the book numbers are compared; otherwise the queue item id is compared with the Vrl
     * hash. A queue id of 0 always uses the hash comparison.
     */
    private boolean isCurrentTrack(Vrl trackVrl) {
        // Example: a non-book Vrl matches queue id 7 only if its hashCode is 7. A book Vrl with a
        // nonzero id matches when the id, read as a Vrl, has the same book number.
        final int queueItemId = player.getQueueItemId();
        return (queueItemId != 0)
                && trackVrl.isBook()
                ? trackVrl.getBook() == (new Vrl(queueItemId).getBook())
                : queueItemId == trackVrl.hashCode();
    }

    /**
     * Runs on the main thread. The old row is refreshed only if it is a valid index, then the list
     * scrolls and the new row is redrawn with the current colors.
     */
    private void onMarkerMoved(final int oldMarker, final int newMarker) {
        AppLog.logDebug("Marker moved from %d to %d", oldMarker, newMarker);
        if (oldMarker >= 0)
            rowAdapter.notifyItemChanged(oldMarker);
        scrollToMarker(newMarker);
        rowAdapter.notifyItemChanged(newMarker);
    }

    @Override
    public void onCurrentChanged(@Nullable Playlist oldPlaylist, @NonNull Playlist newPlaylist) {
        // Only detaches from the old playlist; this fragment's own playlist field is not changed
        // here.
        if (oldPlaylist != null)
            oldPlaylist.removeMarkerListener(this);
    }

    @Override
    public void onMarkerChanged(
            final Playlist playlist, final int oldMarker, final int newMarker) {
        AppLog.logDebug("visible=%b frag list='%s' list='%s' oldPos=%d newPos=%d",
                visible, this.playlist.getName(), playlist.getName(), oldMarker, newMarker);
        // Events are dropped while stopped or when they come from a different Playlist object; the
        // check compares references, not names.
        if (!visible || this.playlist != playlist)
            return;
        // Row updates are posted to the main thread.
        UiUtils.runOnMainThread(() -> onMarkerMoved(oldMarker, newMarker));
    }

    /**
     * Indexed by the fontSize preference, default 2 (1.3); the stored value must stay within 0..3.
     */
    private static final float[] fontScales = {0.75f, 0.85f, 1.3f, 1.75f};

    private class VerseRowAdapter extends RecyclerView.Adapter<VerseRowAdapter.VerseRowHolder> {
        VerseRowAdapter() {
            // Clears the flag that makes onResume rebuild the adapter
            App.listStale = false;
        }

        @Override
        public void onBindViewHolder(@NonNull VerseRowHolder holder, int position) {
            Vrl vrl = playlist.fileAt(position);
            // A null track reports an error and skips binding.
            if (vrl == null) {
                AppDialogs.reportError(48, R.string.trsErr);
                return;
            }
            AppLog.logDebug("onBindViewHolder(%d) %s", position, vrl);
            // Tags are reset on every bind because holders are recycled, and the shared click
            // listeners find their row through the tag.
            holder.setTags();
            // The highlight follows the playlist's track index, not the bound position alone, so
            // rows are redrawn when that index moves.
            boolean isCurrentTrack = position == playlist.getTrackIndex();
            final int color = isCurrentTrack ? highlightColor : normalColor;
            holder.titleView.setTextColor(color);
            holder.titleView.setText(MenuDb.getReference(vrl, false));
            // Favorites are loaded on each bind to check membership.
            holder.checkBox.setChecked(favorites.loadFavorites().contains(vrl));
            holder.detailView.setTextColor(color);
            if (vrl.isBook()) {
                // a book has no verse text; a recycled row's text is cleared
                holder.detailView.setText("");
                return;
            }
            // Non-book rows get the verse text marked up with the label color that matches the row
            // highlight.
            holder.detailView.setText(VerseHtml.toSpanned(
                    VerseHtml.getVerseText(vrl, false,
                            isCurrentTrack ? highlightLabel : normalLabel)));
        }

        @Override
        @NonNull
        public VerseRowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            return new VerseRowHolder(inflater, parent);
        }

        @Override
        public int getItemCount() {
            // The row count is read from the playlist on each call; setPlaylist calls
            // notifyDataSetChanged when the list is replaced.
            return playlist.size();
        }

        class VerseRowHolder extends RecyclerView.ViewHolder {
            final AppCompatTextView titleView;
            final AppCompatCheckBox checkBox;
            final AppCompatImageButton shareButton;
            final AppCompatTextView detailView;

            VerseRowHolder(LayoutInflater inflater, ViewGroup parent) {
                super(inflater.inflate(R.layout.verse_item, parent, false));
                // The row, title and text share one click listener, so a tap anywhere except the
                // checkbox or share button plays the row.
                itemView.setOnClickListener(rowClickListener);
                titleView = itemView.findViewById(R.id.playlistVrlName);
                titleView.setOnClickListener(rowClickListener);
                checkBox = itemView.findViewById(R.id.playlistFavorite);
                checkBox.setOnClickListener(favoriteClickListener);
                shareButton = itemView.findViewById(R.id.playlistShare);
                shareButton.setOnClickListener(shareClickListener);
                detailView = itemView.findViewById(R.id.playlistVrlText);
                detailView.setOnClickListener(rowClickListener);
                // Scaled once per holder from its inflated size. Because holders are reused, a new
                // scale needs a new adapter, which onResume builds when listStale is set.
                detailView.setTextSize(
                        TypedValue.COMPLEX_UNIT_PX,
                        detailView.getTextSize() * fontScale);
            }

            void setTags() {
                itemView.setTag(this);
                titleView.setTag(this);
                checkBox.setTag(this);
                shareButton.setTag(this);
                detailView.setTag(this);
            }
        }
    }

    /**
     * Reads the holder from the view's tag; getBindingAdapterPosition returns
     * RecyclerView.NO_POSITION (-1) when the holder is no longer bound.
     */
    private int getRowPosition(View view) {
        VerseRowAdapter.VerseRowHolder holder =
                (VerseRowAdapter.VerseRowHolder)view.getTag();
        return holder.getBindingAdapterPosition();
    }

    /*
     * Scrolls to the marker, or keeps it until the list is ready.
     */
    public void scrollToMarker(final int markerPos) {
        // Before onViewCreated or without a playlist, the marker is saved for applySavedMarker to
        // apply.
        if (smoothScroller == null || playlist == null) {
            VerseListFragment.savedMarker = markerPos;
            return;
        }
        scrollToMarkerListener.setPosition(markerPos);
        // Rows are laid out, scroll now
        if (recyclerView.getChildAt(0) != null)
            scrollToMarkerListener.onScrolled(recyclerView, 0, 0);
        else
        {
            // Scroll once rows are laid out
            recyclerView.addOnScrollListener(scrollToMarkerListener);
        }
    }

    /**
     * One instance serves every scroll request, so a second request made before the first layout
     * overwrites the pending position.
     */
    private final VerseListFragment.ScrollToMarkerListener scrollToMarkerListener =
            new VerseListFragment.ScrollToMarkerListener() {
                @Override
                public void onScrolled(
                        @NonNull RecyclerView recyclerView, int dx, int dy)
                {
                    // Names the outer field explicitly because the parameter of the same name
                    // shadows it; removing the listener makes each request fire only once.
                    VerseListFragment.this.recyclerView.removeOnScrollListener(this);
                    // A negative request, such as -1 from applySavedMarker, falls back to the
                    // track index. A saved -1 with track index 5 scrolls to row 5, and a track
                    // index of -1 scrolls nowhere.
                    if (pendingPosition < 0)
                        pendingPosition = playlist.getTrackIndex();
                    if (pendingPosition < 0)
                        return;
                    // Scroll to requested position
                    smoothScroller.setTargetPosition(pendingPosition);
                    layoutManager.startSmoothScroll(smoothScroller);
                }
            };

    /**
     * Holds the target row for the anonymous listener; setPosition returns the listener so calls
     * can be chained.
     */
    private static class ScrollToMarkerListener extends RecyclerView.OnScrollListener {
        protected int pendingPosition;

        public ScrollToMarkerListener setPosition(int position) {
            pendingPosition = position;
            return this;
        }
    }

    private final View.OnClickListener rowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The marker is moved to the tapped row before the track is read with getCurrentFile.
            final int pos = getRowPosition(view);
            playlist.setMarker(pos);
            final Vrl trackVrl = playlist.getCurrentFile();
            if (trackVrl == null) {
                AppDialogs.reportError(49, R.string.trsErr);
                return;
            }
            AppLog.logDebug("active='%s' list='%s' pos=%d vrl=%s isPlaying=%s",
                    Playlist.getCurrent().getName(), playlist.getName(), pos, trackVrl,
                    StreamerClient.stateName(player.getState()));
            // When setCurrent returns true, the player is stopped and the tapped track is started
            // below. Otherwise, tapping the track already queued toggles play and pause and
            // returns without restarting it.
            if (Playlist.setCurrent(playlist))
                player.stop();
            else if (isCurrentTrack(trackVrl)) {
                if (player.getState() == PlaybackStateCompat.STATE_PAUSED)
                    player.play();
                else
                    player.pause();
                return;
            }
            // A StartGate on the track gets onUiReady(false) before playback is requested.
            if (trackVrl.getGate() instanceof StreamService.StartGate)
                ((StreamService.StartGate)trackVrl.getGate()).onUiReady(false);
            player.playMedia(trackVrl, false, 100);
        }
    };

    private final View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final int pos = getRowPosition(view);
            Vrl vrl = playlist.fileAt(pos);
            DownloadManager.share(getActivity(), vrl);
        }
    };

    private final View.OnClickListener favoriteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String vrl;
            final int position = getRowPosition(view);
            // The favorite is stored by the path string of the playlist record at this row.
            vrl = playlist.recAt(position).getPath();
            // A CheckBox flips its checked state before calling the click listener, so isChecked
            // is the new state: checked adds the path, unchecked removes it.
            if (((AppCompatCheckBox) view).isChecked()) {
                AppLog.logInfo("Add favorites vrl=%s", vrl);
                favorites.addVrl(favorites.loadFavorites(), vrl);
            } else {
                AppLog.logInfo("Remove favorites vrl=%s", vrl);
                favorites.removeVrl(favorites.loadFavorites(), vrl);
            }
        }
    };

    public static VerseListFragment newInstance(final String listName) {
        VerseListFragment f = new VerseListFragment();
        // The marker listener is registered here, before any view exists, and downloadAll is
        // started for the list.
        f.playlist = VerseIndexDb.getInstance().getListByName(listName).addMarkerListener(f);
        AppLog.logDebug("hash=%d list=%s", f.hashCode(), f.playlist);
        DownloadQueue.downloadAll(true, f.playlist);
        return f;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public VerseListFragment setPlaylist(final String listName) {
        AppLog.logDebug("old list='%s', new list='%s'",
                playlist == null ? null : playlist.getName(), listName);
        // Nothing happens when the name is unchanged. Otherwise the listener moves from the old
        // playlist to the new one, and rows are refreshed if an adapter exists.
        if (playlist == null || !listName.equals(playlist.getName())) {
            if (playlist != null) playlist.removeMarkerListener(this);
            playlist = VerseIndexDb.getInstance().getListByName(listName).addMarkerListener(this);
            DownloadQueue.downloadAll(true, playlist);
            if (rowAdapter != null) rowAdapter.notifyDataSetChanged();
        }
        return this;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        AppLog.traceDebug();
        super.onAttach(context);
        // The host must implement StreamHost and return a non-null player; either failure throws a
        // RuntimeException during attach.
        if (context instanceof StreamHost)
            host = (StreamHost) context;
        else
            throw new RuntimeException(
                    context + " must implement " + StreamHost.class.getSimpleName());
        player = host.getAudioPlayer();
        if (player == null)
            throw new RuntimeException(
                    context + " does not have a stream client");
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
        // Registered for current-playlist changes for the life of the view; onDestroyView removes
        // it.
        Playlist.addListener(this);
        return inflater.inflate(R.layout.verse_list_fragment, container, false);
    }

    @Override
    public void onDestroy() {
        AppLog.traceDebug();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        AppLog.traceDebug();
        Playlist.removeListener(this);
        recyclerView = null;
        // With smoothScroller null, later scrollToMarker calls store savedMarker instead of
        // scrolling.
        smoothScroller = null;
        layoutManager = null;
        rowAdapter = null;
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        AppLog.traceDebug();
        super.onDetach();
        player = null;
        host = null;
    }

    @Override
    public void onPause() {
        AppLog.traceDebug();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLog.traceDebug();
        StreamService.setSaveState(false);
        // A stale list gets a freshly computed font scale and a new adapter, so every holder is
        // inflated at the new size.
        if (App.listStale) {
            fontScale = App.prefs.getBoolean("useFontSize", false)
                    ? fontScales[App.prefs.getInt("fontSize", 2)] : 1;
            rowAdapter = new VerseRowAdapter();
            recyclerView.setAdapter(rowAdapter);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle state) {
        AppLog.logDebug(state);
        super.onSaveInstanceState(state);
    }

    @Override
    public void onStart() {
        super.onStart();
        AppLog.traceDebug();
        visible = true;
        // Listens again after onStop removed the listener; marker changes made while stopped are
        // not received.
        playlist.addMarkerListener(this);
        fontScale = App.prefs.getBoolean("useFontSize", false)
                ? fontScales[App.prefs.getInt("fontSize", 2)] : 1;
        // Posted so the saved marker is applied after this method returns; a value of -1 falls
        // back to the track index in the scroll listener.
        recyclerView.post(() -> applySavedMarker());
        // A layout saved in onStop takes priority; otherwise the list jumps to the current track
        // without animation.
        if (savedLayoutState != null) {
            layoutManager.onRestoreInstanceState(savedLayoutState);
            savedLayoutState = null;
        } else {
            layoutManager.scrollToPosition(playlist.getTrackIndex());
        }
    }

    private void applySavedMarker() {
        scrollToMarker(savedMarker);
        savedMarker = -1;
    }

    @Override
    public void onStop() {
        AppLog.traceDebug();
        playlist.removeMarkerListener(this);
        visible = false;
        // Saved here and restored in the next onStart.
        savedLayoutState = layoutManager.onSaveInstanceState();
        super.onStop();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle state) {
        AppLog.logDebug("list=%s instate=%s", playlist.getName(), state);
        super.onViewCreated(view, state);
        recyclerView = (RecyclerView)view;

        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // Once smoothScroller is set, scrollToMarker scrolls instead of storing savedMarker.
        smoothScroller = new CenterSmoothScroller(recyclerView.getContext());
        // The first adapter is built here; its constructor clears App.listStale, so onResume keeps
        // this adapter until the flag is set again.
        recyclerView.setAdapter(rowAdapter = new VerseRowAdapter());
    }
}
