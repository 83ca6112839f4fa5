/*
 * Lists the entries of the history playlist (store id 0) with their listening progress, and lets
 * the user mark, expand, play or pause them. The chosen chapter's text appears in a side pane when
 * the layout has one. HistoryAdapter flattens the playlist into a SparseIntArray from list
 * position to marker, and book records can expand into sub rows. A tapped view leads back to its
 * marker through the view-holder tag. Playlist marker changes and StreamerClient state changes
 * both trigger row refreshes.
 */
package org.galrovia.ui;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.bible.tree.MenuDb;
import app.core.App;
import app.core.BaseActivity;
import app.core.Playlist;
import app.database.PlaylistStore;
import app.database.StatsDb;
import app.util.AppLog;
import app.util.Vrl;

import org.galrovia.bible.R;
import org.galrovia.streamer.StreamService;
import org.galrovia.streamer.StreamerClient;
import org.galrovia.widgets.RowDividerDecoration;

public class HistoryActivity extends BaseActivity
                               implements TextFragment.TextFragmentListener, Playlist.MarkerListener {

    /**
     * These are static, so the theme colors and the unhighlighted text size are shared by all
     * instances; baseTextSize stays 0 until the first row is bound.
     */
    private static int highlightColor;
    private static int normalColor;
    private static float baseTextSize;

    private StatsDb progressTracker;
    private HistoryAdapter adapter;
    private TextFragment textFragment;
    private LinearLayoutManager layoutManager;
    private PlaybackSnackHandler snackHandler;
    private StreamerClient player;
    private RecyclerView historyList;
    private Playlist history;
    private float hiLiteSizeFactor;
    private float hiLiteScaleFactor;
    private View sideFragContainer;
    /**
     * Shuffle state read in onResume and restored in onPause.
     */
    private boolean savedShuffle;
    private Intent pendingIntent;

    //================================
    // Internal methods
    //================================

    private int toMarker(int index) {
        // Adapter keys run 0..n-1 in list order, so a position is also the key for values.get.
        return adapter.values.get(index);
    }

    private int markerOf(View v) {
        // The tag set in bindTags leads from any clickable child view back to its holder and list
        // row.
        HistoryViewHolder vh = (HistoryViewHolder) v.getTag();
        return adapter.values.get(vh.getBindingAdapterPosition());
    }

    private int positionOf(View v) {
        HistoryViewHolder vh = (HistoryViewHolder) v.getTag();
        return vh.getBindingAdapterPosition();
    }

    /**
     * For a book the book numbers are compared; otherwise the item id has to equal
     * the Vrl hash.
     */
    private boolean isCurrentlyPlaying(Vrl vrl) {
        int queueItemId = player.getQueueItemId();
        return ((queueItemId != 0) && (vrl.isBook()))
                      ? (vrl.getBook() == new Vrl(queueItemId).getBook())
                      : queueItemId == vrl.hashCode();
    }

    private void updateMarkers(final int oldMarker, final int newMarker) {
        AppLog.logDebug("Marker changed from %s to %s",
                        Playlist.markerToString(oldMarker), Playlist.markerToString(newMarker));
        if (!isStarted())
            return;
        // indexOfValue returns an index into values, which equals the list position because
        // rebuild uses keys 0..n-1. A marker that is not listed, as in a collapsed group, gives -1
        // and is skipped.
        int position = adapter.values.indexOfValue(oldMarker);
        if (position >= 0) {
            adapter.notifyItemChanged(position);
            // a sub item also refreshes its group row
            if (oldMarker > Playlist.TRACK_MASK) {
                position = adapter.values.indexOfValue(oldMarker & ~Playlist.TRACK_MASK);
                if (position >= 0)
                    adapter.notifyItemChanged(position);
            }
        }
        position = adapter.values.indexOfValue(newMarker);
        if (position >= 0) {
            adapter.notifyItemChanged(position);
            // Scrolls to the row after the new one so that it comes into view too, unless the new
            // row is the last.
            if (++position < adapter.getItemCount())
                historyList.scrollToPosition(position);
        }
    }

    private void onExpandClicked(View view) {
        int position = positionOf(view);
        toggleExpanded(position);
    }

    private void toggleExpanded(final int position) {
        Playlist.Rec rec = history.recForMarker(toMarker(position));
        // Only book records have sub rows to show or hide.
        if (!rec.hasFlag(Playlist.Rec.IS_BOOK))
            return;
        // The flag is flipped and the rows after the group are announced as removed or inserted,
        // then rebuild recreates values with the new row count. For a book with 4 sub items at
        // position 2, rows 3 to 6 change.
        if (rec.hasFlag(Playlist.Rec.EXPANDED)) {
            rec.setFlag(Playlist.Rec.EXPANDED, false);
            adapter.notifyItemRangeRemoved(position+1, rec.getCount());
        }
        else {
            rec.setFlag(Playlist.Rec.EXPANDED, true);
            adapter.notifyItemRangeInserted(position + 1, rec.getCount());
        }
        adapter.rebuild();
    }

    private boolean expandSubItems(Playlist history) {
        boolean result = false;
        // getItemCount is read again on each pass, since rebuild inside the loop grows the list.
        for (int i = 0; i < adapter.getItemCount(); ++i) {
            Playlist.Rec rec = history.recForMarker(adapter.values.get(i));
            if (rec.hasFlag(Playlist.Rec.EXPANDED)) {
                adapter.notifyItemRangeInserted(i + 1, rec.getCount());
                adapter.rebuild();
                result = true;
            }
        }
        return result;
    }

    private void showText(Vrl vrl) {
        AppLog.logDebug("vrl=%s", vrl);
        if (vrl != null && sideFragContainer != null) {
            // A chapter unknown to MenuDb stops here when reportError returns true; otherwise the
            // text is still shown.
            if ((MenuDb.findById(vrl.getChapterId()) == null) &&
                    AppDialogs.reportError(37, R.string.internalErr)) {
                return;
            }
            // The fragment is looked up by its tag first, so one already held by the fragment
            // manager is reused instead of adding a second.
            if (textFragment == null)
                textFragment = (TextFragment) getSupportFragmentManager().findFragmentByTag("text");
            if (textFragment == null) {
                textFragment = TextFragment.newInstance(vrl, 0, 2);
                // commitAllowingStateLoss lets this run even after the activity state has been
                // saved.
                getSupportFragmentManager().beginTransaction().add(R.id.sideFrag,textFragment,"text")
                        .commitAllowingStateLoss();
            }
            else
                textFragment.showVerse(vrl, 0);
        }
    }

    //================================
    // Event handlers
    //================================

    private  final View.OnClickListener onMarkClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int marker = markerOf(v);
            // In the two-pane layout, marking an item other than the one playing pauses playback.
            if (sideFragContainer != null) {
                Vrl vrl = history.fileAt(marker);
                if (vrl == null) {
                    AppDialogs.reportError(33, R.string.trsErr);
                    return;
                }
                if (!isCurrentlyPlaying(vrl))
                    player.pause();
            }
            history.setMarker(marker);
            // Every row is redrawn because both the old and the new highlight change; the text
            // pane then follows the new current file.
            adapter.notifyDataSetChanged();
            showText(history.getCurrentFile());
        }
    };

    private  final View.OnClickListener onPlayClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int marker = markerOf(v);
            Vrl vrl = history.fileAt(marker);
            if (vrl == null) {
                AppDialogs.reportError(24, R.string.trsErr);
                return;
            }
            // Tapping the playing item toggles it: paused resumes, and any other state pauses.
            if (isCurrentlyPlaying(vrl)) {
                if (player.getState() == PlaybackStateCompat.STATE_PAUSED)
                    player.play();
                else
                    player.pause();
            }
            else {
                // Plays the whole chapter as a manual request, so "Tap to play" does not hold it.
                player.playMedia(vrl.setManualPlay(true).withVerse(false), false, 100);
            }
        }
    };

    private  final View.OnClickListener onExpandClick = this::onExpandClicked;

    //================================
    // Interfaces TextFragment.TextFragmentListener / Playlist.MarkerListener
    //================================

    @Override
    public void setChapterTitle(String title) {
    }

    @Override
    public void setSelectedVerse(@Nullable Vrl verse) {
    }

    @Override
    public void registerFragment(TextFragment fragment) {
    }

    @Override
    public void unregisterFragment(TextFragment fragment) {
    }

    /**
     * No player is offered to the text fragment, and the empty callbacks above ignore its title,
     * selection and registration.
     */
    @Nullable
    @Override
    public StreamerClient getAudioPlayer() {
        return null;
    }

    @Override
    public void onReferenceSelected(Vrl vrl) {
        AppLog.logDebug("vrl=%s", vrl);
        player.playMedia(vrl, true, 100);
    }

    @Override
    public void onPendingVerseCancelled(Vrl vrl) {
    }

    @Override
    public void onMarkerChanged(final Playlist pl, final int oldVal, final int newVal) {
        // The row refresh is moved to the UI thread, since the caller's thread is not known here.
        runOnUiThread(() -> updateMarkers(oldVal,newVal));
    }

    //================================
    // Overrides
    //================================

    @Override
    public void onBackPressed() {
        // pushPage runs before the base handling both here and for toolbar items; popPage is
        // called in onResume.
        pushPage();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle state) {
        AppLog.logDebug("savedInstanceState=%s", state);

        // The page id and theme are set before super.onCreate, and saved state is discarded.
        setPageId(3);
        setTheme(App.nightMode ? R.style.DarkAppTheme : R.style.AppTheme);
        super.onCreate(null);
        pendingIntent = StreamService.getLaunchIntent(this);
        // With a launch intent from StreamService nothing is set up, and onDestroy starts that
        // intent instead.
        if (pendingIntent != null) return;
        setContentView(R.layout.history_activity);

        highlightColor = App.getThemeColor(16);
        normalColor = App.getThemeColor(17);
        final int hiLiteSize = getResources().getInteger(R.integer.hiLiteSize);
        // Percent resources become multipliers: hiLiteSize 20 gives 1.2, so highlighted text is 20
        // percent larger.
        hiLiteSizeFactor = hiLiteSize / 100.0F + 1.0F;
        final int hiLiteScale = getResources().getInteger(R.integer.hiLiteScale);
        hiLiteScaleFactor = hiLiteScale / 100.0F + 1.0F;
        Toolbar toolbar = findViewById(R.id.histToolBar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Null when the layout has no sideFrag view; showText and onMarkClick check for it, so
        // text is shown only in that layout.
        sideFragContainer = findViewById(R.id.sideFrag);
        snackHandler = new PlaybackSnackHandler(this, true) {
            @Override
            public boolean onDownloadDone(Vrl vrl, boolean forceStream) {
                // When the base handler reports streaming and the player still exists, the item is
                // played at once.
                boolean stream = super.onDownloadDone(vrl, forceStream);
                if (stream && player != null)
                    player.playMedia(vrl, true, 0);
                return stream;
            }

            @Override
            public StreamService.StartGate createStartGate(Vrl streamVrl) {
                // The text pane moves to an item before its start gate is created, and to a
                // skipped item as well.
                showText(streamVrl);
                return super.createStartGate(streamVrl);
            }

            @Override
            public void onSkipped(Vrl vrl) {
                showText(vrl);
            }
        };

        player = new StreamerClient(this, snackHandler);
        player.addListener(new StreamerClient.StreamerListener() {
            @Override
            public void onConnected() {
            }

            @Override
            public void onStateChanged(int oldState, int newState, int trackId) {
                // Any playback state change redraws all rows so the play toggles match the player.
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        });

        progressTracker = StatsDb.getInstance();

        historyList = findViewById(R.id.histList);
        layoutManager = new LinearLayoutManager(this);
        historyList.setLayoutManager(layoutManager);
        historyList.setHasFixedSize(true);
        historyList.addItemDecoration(new RowDividerDecoration(this));
    }

    @Override
    protected void onDestroy() {
        if (pendingIntent != null) {
            startActivity(pendingIntent);
        }
        else {
            // The player and snack handler are released, and the adapter and layout manager are
            // detached from the list.
            player.release();
            player = null;
            snackHandler.release();
            snackHandler = null;
            historyList.setAdapter(null);
            historyList.setLayoutManager(null);
            historyList = null;
            adapter = null;
            layoutManager = null;
            textFragment = null;
            history = null;
            progressTracker = null;
            sideFragContainer = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        pushPage();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        AppLog.traceDebug();
        // Disconnects the player connected in onResume and restores the shuffle setting saved
        // there.
        player.disconnect();
        Playlist.setShuffle(savedShuffle);
        super.onPause();
    }

    @Override
    protected void onRestart() {
        AppLog.traceDebug();
        super.onRestart();
    }

    @Override
    protected void onResume() {
        AppLog.traceDebug();
        super.onResume();
        StreamService.setSaveState(false);
        // Shuffle is saved and switched off while this screen is in front.
        savedShuffle = Playlist.isShuffle();
        Playlist.setShuffle(false);
        player.connect(null);
        popPage();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        AppLog.logDebug(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        AppLog.traceDebug();
        super.onStart();

        // Makes store id 0 the current playlist and builds a new adapter on each start, so the
        // list reflects changes made while the screen was stopped.
        PlaylistStore.getInstance().setCurrentById(0);
        history = Playlist.getCurrent();
        history.addMarkerListener(this);
        adapter = new HistoryAdapter();
        historyList.setAdapter(adapter);

        int currentMarker = history.getMarker();
        // With a negative marker no record is expanded and no scroll is posted.
        if (currentMarker >= 0) {
            Playlist.Rec rec = history.recForMarker(currentMarker);
            // The record of the current marker is expanded when it is a book, so its sub rows are
            // listed.
            if (rec.hasFlag(Playlist.Rec.IS_BOOK))
                rec.setFlag(Playlist.Rec.EXPANDED, true);
            boolean expanded = expandSubItems(history);
            // The scroll is posted to the main handler so it runs after the adapter is attached.
            // positionOfValue falls back to the group row if the marker's own row is absent.
            App.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    final int marker = currentMarker;
                    layoutManager.scrollToPosition(adapter.positionOfValue(marker));
                    // scroll again once the expanded rows have been laid out
                    if (expanded)
                        historyList.addOnScrollListener(new RecyclerView.OnScrollListener() {
                            @Override
                            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                                // The listener removes itself, so this second scroll happens only
                                // once.
                                recyclerView.removeOnScrollListener(this);
                                layoutManager.scrollToPosition(adapter.positionOfValue(marker));
                            }
                        });
                }
            });
        }

        showText(history.getCurrentFile());
    }

    @Override
    protected void onStop() {
        AppLog.traceDebug();
        // The adapter stays attached, and the next onStart replaces it.
        history.removeMarkerListener(this);
        super.onStop();
    }

    //================================
    // HistoryViewHolder
    //================================

    private class HistoryViewHolder extends RecyclerView.ViewHolder {

        final AppCompatCheckBox playCheck;
        final AppCompatCheckBox expandCheck;
        final AppCompatImageView doneIcon;
        final AppCompatTextView nameText;
        final ProgressBar progressBar;

        /**
         * Every clickable child shares the activity's listeners: name, progress bar and done icon
         * mark the row, the play box toggles playback, and the expand box opens or closes a book.
         */
        HistoryViewHolder(View view) {
            super(view);
            doneIcon = view.findViewById(R.id.histDone);
            doneIcon.setOnClickListener(onMarkClick);
            nameText = view.findViewById(R.id.histName);
            nameText.setOnClickListener(onMarkClick);
            progressBar = view.findViewById(R.id.histCount);
            progressBar.setOnClickListener(onMarkClick);
            playCheck = view.findViewById(R.id.histPP);
            playCheck.setOnClickListener(onPlayClick);
            expandCheck = view.findViewById(R.id.histExpand);
            expandCheck.setOnClickListener(onExpandClick);
        }

        /**
         * The holder is stored as the tag of each child so the shared listeners can find its row.
         */
        void bindTags() {
            doneIcon.setTag(this);
            nameText.setTag(this);
            progressBar.setTag(this);
            playCheck.setTag(this);
            expandCheck.setTag(this);
        }
    }

    //================================
    // HistoryAdapter
    //================================

    private class HistoryAdapter extends RecyclerView.Adapter<HistoryViewHolder> {

        private final LayoutInflater inflater;
        /**
         * Maps list position to marker; the keys are 0..n-1 in order, and rebuild replaces the
         * whole map.
         */
        private SparseIntArray values;

        HistoryAdapter() {
            super();
            inflater = LayoutInflater.from(HistoryActivity.this);
            rebuild();
        }

        private int positionOfValue(int marker) {
            // A sub marker that is not listed, as when its group is collapsed, falls back to the
            // group's marker with the track bits cleared.
            int pos = values.indexOfValue(marker);
            if (pos < 0 && marker >= Playlist.IS_SUBPACKAGE)
                pos = values.indexOfValue(marker & ~Playlist.TRACK_MASK);
            return pos;
        }

        @NonNull
        @Override
        public HistoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            AppLog.logDebug("viewType= " + viewType);
            // View type 1 (sub rows, see getItemViewType) uses the sub-item layout; plain and
            // group rows share the main one.
            int rid = (viewType == 0)? R.layout.hist_item : R.layout.hist_item_sub;
            return new HistoryViewHolder(inflater.inflate(rid, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull HistoryViewHolder vh, int pos) {
            int marker = values.get(pos);
            vh.bindTags();
            AppLog.logDebug("vh=%s pos=%d mVal=%s marker=%s", vh, pos, Playlist.markerToString(marker),
                                    Playlist.markerToString(history.getMarker()));
            Vrl vrl;
            Playlist.Rec rec = history.recForMarker(marker);
            Vrl recFile = rec.getFile();
            // A marker above TRACK_MASK with no track bits is a group row, and one with track bits
            // is a sub row; markers up to TRACK_MASK are plain rows.
            boolean isGroup = marker > Playlist.TRACK_MASK && (marker & Playlist.TRACK_MASK) == 0,
                    isSub = marker > Playlist.TRACK_MASK && (marker & Playlist.TRACK_MASK) != 0;
            if (isGroup) {
                vh.expandCheck.setVisibility(View.VISIBLE);
                vh.expandCheck.setChecked(rec.hasFlag(Playlist.Rec.EXPANDED));
                vh.progressBar.setMax(100);
            }
            else {
                // Sub rows drop the expand box from the layout with GONE, while plain rows keep
                // its space with INVISIBLE.
                vh.expandCheck.setVisibility(isSub? View.GONE : View.INVISIBLE);
                // The done threshold is 100 for groups and 95 otherwise: progress 0.96 gives 96,
                // which marks a plain row done but not a group.
                vh.progressBar.setMax(95);
            }

            if (isSub)
                vrl = history.fileAt(marker);
            else
                vrl = recFile;
            // A row with no file reports error 23, and the rest of the binding is skipped.
            if (vrl == null) {
                AppDialogs.reportError(23, R.string.trsErr);
                return;
            }
            vh.nameText.setText(MenuDb.getReference(vrl,true));

            float pct = progressTracker.getProgress(vrl);
            int val = (int)(pct*100.0f);
            vh.progressBar.setProgress(val);
            vh.doneIcon.setVisibility((val >= vh.progressBar.getMax())? View.VISIBLE : View.INVISIBLE);

            // Measured once from the first bound row and reused to reset rows after highlighting,
            // since recycled holders may carry the enlarged size.
            if (baseTextSize == 0.0f)
                baseTextSize = vh.nameText.getTextSize();
            boolean isLighted;
            // Sub rows compare against the playlist marker, other rows against the track index.
            int current = isSub ? history.getMarker() : history.getTrackIndex();
            isLighted = marker == current;
            // Both branches set every style attribute, because holders are recycled between
            // highlighted and normal rows.
            if (isLighted) {
                vh.nameText.setTypeface(null, Typeface.BOLD_ITALIC);
                vh.nameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize * hiLiteSizeFactor);
                vh.nameText.setTextScaleX(hiLiteScaleFactor);
                vh.nameText.setTextColor(highlightColor);
                boolean isPlaying;
                if (isGroup) {
                    Vrl playing = StreamService.getCurrentVrl();
                    // A group counts as playing when the service's current item is in the group's
                    // book.
                    isPlaying = playing != null && playing.getBook() == recFile.getBook();
                }
                else
                    isPlaying = player.getQueueItemId() == vrl.hashCode();
                // Checked only when this row is the one playing and the player state is exactly
                // STATE_PLAYING.
                vh.playCheck.setChecked(isPlaying && player.getState() == PlaybackStateCompat.STATE_PLAYING);
                vh.playCheck.setVisibility(View.VISIBLE);
            }
            else {
                vh.nameText.setTypeface(null, Typeface.NORMAL);
                vh.nameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize);
                vh.nameText.setTextScaleX(1.0f);
                vh.nameText.setTextColor(normalColor);
                vh.playCheck.setVisibility(View.INVISIBLE);
            }
        }

        void rebuild() {
            // For 3 records with the second expanded into 2 sub items, values becomes 0→rec0,
            // 1→rec1, 2→sub, 3→sub, 4→rec2.
            int count = history.size();
            values = new SparseIntArray(count);
            int itemIdx = 0;
            for (int i = 0; i < count; ++i, ++itemIdx) {
                values.append(itemIdx,history.markerForRecIndex(i,false));
                Playlist.Rec rec = history.recForMarker(i);
                if (rec.hasFlag(Playlist.Rec.EXPANDED)) {
                    for (int subMarker : history.markerRangeOf(i)) {
                        values.append(++itemIdx, subMarker);
                    }
                }
            }
        }

        @Override
        public int getItemCount() {

            // Returns 0 while values has not been built.
            return values != null ? values.size() : 0;
        }

        @Override
        public int getItemViewType(int position) {
            int val = values.get(position);
            // Returns 1 only for sub markers; groups and plain rows return 0.
            if (val > Playlist.TRACK_MASK) {
                if ((val & Playlist.TRACK_MASK) != 0)
                    return 1;
            }
            return 0;
        }
    }

}
