/*
 * Lists one card per book, Old Testament books first when the menu holds them, and each card has a
 * grid of chapter buttons and a download button; tapping a chapter hands its reference to the
 * hosting activity. While started, it listens to the download manager, the file size cap and the
 * stream service, and each of their events leads through refresh to a rebind on the main thread,
 * of every card or of the one book named. Scroll targets are "card|button" text, and
 * scrollToReference turns a book and chapter into that form. The view and its helpers exist only
 * between onViewCreated and onDestroyView, the adapter only between onStart and onStop, and static
 * fields keep the saved and pending positions.
 */
package org.galrovia.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.bible.tree.MenuDb;
import app.bible.tree.TreeNode;
import app.core.App;
import app.util.AppLog;
import app.util.DownloadManager;
import app.util.UiUtils;
import app.util.Vrl;

import java.util.ArrayList;
import java.util.List;

import org.galrovia.bible.R;
import org.galrovia.streamer.DownloadQueue;
import org.galrovia.streamer.FileSizeCap;
import org.galrovia.streamer.StreamService;
import org.galrovia.widgets.BlockingLinearLayout;
import org.galrovia.widgets.ButtonGridRecycler;
import org.galrovia.widgets.RecyclerViewX;

public class ChaptersFragment extends Fragment implements ButtonGridRecycler.ButtonClickListener {

    /**
     * Implemented by the host activity; onAttach throws for any context that does not implement
     * it.
     */
    public interface ChapterListener {
        void onReferenceSelected( final Vrl reference );
    }

    /**
     * Held from onAttach to onDetach.
     */
    private ChapterListener callback;

    private RecyclerViewX recycler;
    private ChapterAdapter adapter;
    private LinearLayoutManager layoutManager;

    /**
     * True between onStart and onStop; gates reloads, delayed taps and download clicks.
     */
    private volatile boolean started;

    /**
     * Scroll state saved in onStop and applied in the next onStart, once the new adapter is set.
     */
    private Parcelable layoutState;

    /**
     * Blocks the grid's parent layout right away and acts on the tap 333 ms later in selectButton;
     * the parent must be a BlockingLinearLayout.
     */
    @Override
    public void onButtonClick( Button button, ButtonGridRecycler recycler ) {
        final BlockingLinearLayout layout = (BlockingLinearLayout) recycler.getParent();
        layout.setBlocking( true );
        button.postDelayed( () -> selectButton( recycler, button ), 333L );
    }

    /**
     * Carries the target range: start is the book card's position and end is the chapter button's
     * position in that card's grid.
     */
    private static class ChapterScrollListener extends RecyclerView.OnScrollListener {

        protected UiUtils.IntRange target;

        public ChapterScrollListener setTarget( UiUtils.IntRange target ) {
            this.target = target;
            return this;
        }
    }

    /**
     * Fires on the first scroll after a coarse jump and removes itself first, so each request is
     * served once. The offset is the button's top inside the card: content y plus grid y plus
     * button y. With 0, 48 and 96, the card is moved up by 144 so that row sits at the top. A card
     * not yet laid out ends the request, and any other failure is swallowed.
     */
    private final ChapterScrollListener scrollListener = new ChapterScrollListener() {
        @Override
        public void onScrolled( @NonNull RecyclerView recyclerView, int dx, int dy ) {
            recycler.removeOnScrollListener( this );
            try {
                final ViewGroup cell = (ViewGroup) recycler.getViewAt( target.start );
                if( cell == null ) {
                    return;
                }
                final ViewGroup content = (ViewGroup) cell.getChildAt( 0 );
                final float ytop = content.getY();
                final ButtonGridRecycler grid = (ButtonGridRecycler) content.getChildAt( 1 );
                final View button = grid.getViewAt( target.end );
                // bring the target button's row to the top of the list
                final float ybot = ytop + grid.getY() + button.getY();
                final int yoff = (int) ybot;
                // Copied to locals so the posted task uses this moment's values and not fields
                // that onDestroyView may null before it runs.
                final int card = target.start;
                final LinearLayoutManager manager = layoutManager;
                // asked for once the layout pass that calls this has ended, which drops a request made in it
                recyclerView.post( () -> manager.scrollToPositionWithOffset( card, -yoff ) );
            }
            catch( Exception e ) {
            }
        }
    };

    /**
     * Read in onBindViewHolder to decide whether a book's download is offered.
     */
    private final FileSizeCap sizeCap = FileSizeCap.getInstance();

    /**
     * Any change of online state rebinds every card, since the download buttons depend on it.
     */
    private final DownloadManager.StatusListener downloadListener
        = this::onOnlineChanged;

    /**
     * The flag itself is not used; the rebind reads App.online again in onBindViewHolder.
     */
    private void onOnlineChanged( final boolean online ) {
        UiUtils.runOnMainThread( this::scheduleReload );
    }

    /**
     * Cap changes and file deletions rebind every card, so each download button is decided again
     * against the new cap and download state.
     */
    private final FileSizeCap.CapListener capListener = new FileSizeCap.CapListener() {
        @Override
        public void onCapStateChanged( final boolean isExceeded ) {
            scheduleReload();
        }

        @Override
        public void onFilesDeleted() {
            scheduleReload();
        }
    };

    /**
     * Moves to the main thread and reloads only if still started, so an event queued before onStop
     * does nothing once it runs.
     */
    private void scheduleReload() { UiUtils.runOnMainThread( ChaptersFragment.this::reloadIfStarted ); }

    /**
     * Passing null to refresh rebinds every card.
     */
    private void reloadIfStarted() {
        if( !started ) return;
        refresh( null );
    }



    /**
     * Only parent download changes are acted on; the name given picks the one card to rebind, so
     * its download button is decided again.
     */
    private final StreamService.PlayerListener streamListener
        = new StreamService.PlayerListener() {

        @Override
        public void onTrackChanged( Vrl newTrack ) {

        }

        @Override
        public void onPlayingChanged( boolean playWhenReady ) {

        }

        @Override
        public void onParentDownloadChanged( final String name ) {
            refresh( name );
        }

        @Override
        public void onPlaylistEnded() {

        }
    };

    /**
     * May be called from any thread, since the work moves to the main thread. A null code rebinds
     * all cards; otherwise only the card whose book code matches is rebound.
     */
    public void refresh( @Nullable final String code ) {
        UiUtils.runOnMainThread( () -> refreshAfterDelay( code ) );
    }

    /**
     * Does nothing without an adapter, as between onStop and onStart. RecyclerView throws if
     * notified during a layout pass, so while one is running, the request is retried through
     * refresh after 100 ms, and again until the pass is over.
     */
    private void refreshAfterDelay( final String code ) {
        if( adapter == null ) return;
        if( recycler.isComputingLayout() ) {
            // retry once the layout pass is over
            App.mainHandler.postDelayed( () -> refresh( code ), 100L );
        }
        else if( code == null )
            adapter.notifyDataSetChanged();
        else
            adapter.notifyItemChanged( adapter.codes.indexOf( code ) );
    }

    /**
     * Fails at attach time with a RuntimeException naming the context if the host lacks
     * ChapterListener.
     */
    @Override
    public void onAttach( @NonNull Context context ) {
        AppLog.logDebug( "hash=%d", hashCode() );
        super.onAttach( context );
        if( context instanceof ChapterListener ) {
            callback = (ChapterListener) context;
        }
        else {
            throw new RuntimeException( context.toString() + " must implement " + ChapterListener.class.getSimpleName() );
        }
    }

    @Override
    public void onCreate( Bundle savedState ) {
        AppLog.logDebug( "%s hash=%d", savedState, hashCode() );
        super.onCreate( savedState );
    }

    @Override
    public View onCreateView( @NonNull LayoutInflater inflater, ViewGroup parent, Bundle savedState ) {
        AppLog.logDebug( "%s hash=%d", savedState, hashCode() );
        return inflater.inflate( R.layout.fragment, parent, false );
    }

    @Override
    public void onDestroy() {
        AppLog.logDebug( "hash=%d", hashCode() );
        super.onDestroy();
    }

    /**
     * Drops the view, adapter and layout manager; until the next onViewCreated, scrollToTarget
     * parks its target and refreshAfterDelay returns at once.
     */
    @Override
    public void onDestroyView() {
        AppLog.logDebug( "hash=%d", hashCode() );
        adapter = null;
        layoutManager = null;
        recycler = null;
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        AppLog.logDebug( "hash=%d", hashCode() );
        super.onDetach();
        callback = null;
    }

    /**
     * Takes the position while the adapter still exists, before onStop clears it.
     */
    @Override
    public void onPause() {
        AppLog.logDebug( "hash=%d", hashCode() );
        savedPosition = currentPosition();
        super.onPause();
    }

    /**
     * Rebinds every card on resume, so online, cap and download state are read again.
     */
    @Override
    public void onResume() {
        AppLog.logDebug( "hash=%d", hashCode() );
        super.onResume();
        refresh( null );
    }

    /**
     * Registers the three listeners only for the started span and builds a fresh adapter each
     * time. The pending target is posted, so it runs after this method, including after the layout
     * state restored below, and it takes precedence over that state.
     */
    @Override
    public void onStart() {
        AppLog.logDebug( "hash=%d", hashCode() );
        super.onStart();
        started = true;

        DownloadManager.addStatusListener( downloadListener );
        FileSizeCap.getInstance().addListener( capListener );

        recycler.setAdapter( adapter = new ChapterAdapter() );
        StreamService.addListener( streamListener );
        if( pendingTarget != null )
            recycler.post( this::applyPendingTarget );
        if( layoutState != null ) {
            layoutManager.onRestoreInstanceState( layoutState );
            layoutState = null;
        }
    }

    /**
     * Saves the scroll state before the adapter is removed, then unregisters each listener added
     * in onStart. Clearing started makes delayed taps, download clicks and queued reloads return
     * early.
     */
    @Override
    public void onStop() {
        AppLog.logDebug( "hash=%d", hashCode() );
        layoutState = layoutManager.onSaveInstanceState();
        StreamService.removeListener( streamListener );
        recycler.setAdapter( adapter = null );

        DownloadManager.removeStatusListener( downloadListener );
        FileSizeCap.getInstance().removeListener( capListener );

        started = false;
        super.onStop();
    }

    /**
     * The inflated root must be a RecyclerViewX. Each view gets a fresh LinearLayoutManager, so
     * scroll state carries over only through layoutState.
     */
    @Override
    public void onViewCreated( @NonNull View view, @Nullable Bundle savedState ) {
        AppLog.logDebug( "%s hash=%d", savedState, hashCode() );
        super.onViewCreated( view, savedState );
        recycler = (RecyclerViewX) view;
        recycler.setHasFixedSize( true );
        recycler.setSmoothScrollDisabled( true );
        recycler.setLayoutManager( layoutManager = new LinearLayoutManager( getActivity() ) );
    }

    /**
     * Static, so shared by every instance: the last position taken in onPause, and a target asked
     * for while no layout manager existed.
     */
    private static String savedPosition;
    private static String pendingTarget;

    /**
     * Does nothing when the text does not parse with '|'. A card that is already laid out is
     * refined at once; otherwise a coarse jump brings it in and the listener refines on the next
     * scroll. With no layout manager, the target waits in pendingTarget for onStart and replaces
     * any earlier target.
     */
    public void scrollToTarget( String pos ) {
        // Position format is "card|button", as made by currentPosition().
        if( layoutManager != null ) {
            UiUtils.IntRange gopos = UiUtils.IntRange.parseRange( pos, 124 ); // '|'
            if( gopos == null ) return;
            scrollListener.setTarget( gopos );
            if( recycler.getViewAt( gopos.start ) != null )
                scrollListener.onScrolled( recycler, 0, 0 );
            else {
                layoutManager.scrollToPosition( gopos.start );
                recycler.addOnScrollListener( scrollListener );
            }
        }
        else pendingTarget = pos;
    }

    /**
     * Needs a layout manager to exist; otherwise the target that scrollToTarget parks is cleared
     * on the next line and lost.
     */
    private void applyPendingTarget() {
        scrollToTarget( pendingTarget );
        pendingTarget = null;
    }

    /**
     * Turns a reference into "card|button" text. The loop counts audio parents until one's name
     * matches the reference's book id, and a book that is never found leaves the count at the
     * number of parents walked. Chapters are one-based, so chapter 5 of the third book gives
     * "2|4", and a chapter of zero or below maps to the first button. A null reference is ignored.
     */
    public void scrollToReference( final Vrl where ) {
        AppLog.logDebug( where );
        if( where == null )
            return;
        // Zero-based card index: the number of books before this one in the menu, so a menu that
        // lacks some books (the bundled KJV has four) still finds the card.
        int bookidx = 0; // count books starting with zero
        for( TreeNode book = MenuDb.getFirstAudioParent(); book != null && !book.getName().equals( where.getBookId() ); book = book.getNext() )
            bookidx++;
        final int chapnum = where.getChapter() - 1;
        final int button = chapnum >= 0 ? chapnum : 0;
        scrollToTarget( "" + bookidx + "|" + button );
    }

    /**
     * Returns early if the fragment stopped during the delay. Otherwise it unblocks the grid's
     * layout and hands the host a reference built from the button's String tag, marked as coming
     * from the chapter list.
     */
    private void selectButton( ButtonGridRecycler recycler, Button button ) {
        if( !started ) return;
        final BlockingLinearLayout layout = (BlockingLinearLayout) recycler.getParent();
        layout.setBlocking( false );
        callback.onReferenceSelected( new Vrl( (String) button.getTag() ).setFromChapterList( true ) );
    }

    /**
     * Reads the first visible card and asks its grid for a button position through
     * getPositionOfView. A negative answer means none, and then the next card is tried. If that
     * card also gives none, or a lookup or cast fails, the last saved position is kept. For
     * example, card 3 with button 7 gives "3|7".
     */
    public String currentPosition() {
        // Without an adapter the last saved position stands.
        if( adapter == null ) return savedPosition;
        try {
            int major = layoutManager.findFirstVisibleItemPosition();
            final ViewGroup cell = (ViewGroup) recycler.getViewAt( major );
            ViewGroup content = (ViewGroup) cell.getChildAt( 0 );
            ButtonGridRecycler buttons = (ButtonGridRecycler) content.getChildAt( 1 );
            int minor = buttons.getPositionOfView( recycler );
            if( minor < 0 ) {
                major++;
                final ViewGroup nextCell = (ViewGroup) recycler.getViewAt( major );
                content = (ViewGroup) nextCell.getChildAt( 0 );
                buttons = (ButtonGridRecycler) content.getChildAt( 1 );
                minor = buttons.getPositionOfView( recycler );
                if( minor < 0 ) return savedPosition;
            }
            return major + "|" + minor;
        }
        catch( Exception e ) {
            // Keep previous position.
        }
        return savedPosition;
    }

    public static ChaptersFragment newInstance() {
        final ChaptersFragment instance = new ChaptersFragment();
        AppLog.logDebug( "hash=%d", instance.hashCode() );
        return instance;
    }

    /**
     * Flattens the testaments into parallel lists, titles for labels and codes for the books' menu
     * ids, so index i names the same book in both. When NT is missing, it reports an error and
     * leaves both lists null, which gives zero items.
     */
    private class ChapterAdapter extends RecyclerView.Adapter<ChapterAdapter.ChapterHolder> {

        private List<String> titles;
        private List<String> codes;

        ChapterAdapter() {
            final TreeNode parent = MenuDb.findById( "NT" );
            if( parent == null ) {
                AppDialogs.reportError( 21, R.string.trsErr );
                return;
            }
            final TreeNode oldtest = MenuDb.findById( "OT" );
            if( oldtest != null ) {
                titles = oldtest.getChildKeys();
                titles.addAll( parent.getChildKeys() );
                codes = oldtest.getChildNames();
                codes.addAll( parent.getChildNames() );
            }
            else {
                titles = parent.getChildKeys();
                codes = parent.getChildNames();
            }
            // With book numbers on, each title becomes the code without its first character, a
            // hyphen, then the old title.
            if( App.showBookNumbers ) {
                // Let's show book numbers as well
                final int xsize = titles.size();
                final List<String> renum = new ArrayList<>( xsize );
                for( int i = 0; i < xsize; ++i )
                    renum.add( codes.get( i ).substring( 1 ) + "-" + titles.get( i ) );
                titles = renum;
            }
            // Ids are the positions, which stay stable because the lists do not change during the
            // adapter's life.
            setHasStableIds( true );
        }

        /**
         * Looks the book node up on every bind, so chapters and download state are current; a
         * failed lookup reports an error and leaves the holder as it was.
         */
        @Override
        public void onBindViewHolder( @NonNull final ChapterHolder holder, final int position ) {
            final String code = codes.get( position );
            final TreeNode parent = MenuDb.findById( code );
            if( parent == null ) {
                AppDialogs.reportError( 22, R.string.trsErr );
                return;
            }
            final String book = titles.get( position );
            holder.titleView.setText( book );
            final List<String> chaps = parent.getChildKeys();
            final int xfill = chaps.size();
            // no more columns than there are chapters
            holder.buttonsView.getLayoutManager()
                .setSpanCount( Math.min( xfill, holder.spanCount ) );
            holder.buttonsView.setButtons( R.layout.grid_cell, chaps, parent.getChildNames(), null );
            holder.buttonsView.setButtonClickListener( ChaptersFragment.this );
            holder.downloadButton.setTag( code );
            // The download button shows only when online, under the size cap and with the book not
            // yet downloaded; its tag carries the book code for onDownloadClicked.
            if( App.online && !sizeCap.isCapExceeded() && !parent.isDownloaded() ) {
                holder.downloadButton.setVisibility( View.VISIBLE );
                holder.downloadButton.setOnClickListener( downloadClickListener );
            }
            else
                holder.downloadButton.setVisibility( View.GONE );
        }

        @NonNull
        @Override
        public ChapterHolder onCreateViewHolder( @NonNull ViewGroup parent, int viewType ) {
            final LayoutInflater inflater = LayoutInflater.from( parent.getContext() );
            return new ChapterHolder( inflater, parent );
        }

        @Override
        public int getItemCount() { return titles != null ? titles.size() : 0; }

        @Override
        public long getItemId( int position ) {
            return position;
        }

        private class ChapterHolder extends RecyclerView.ViewHolder {

            final AppCompatTextView titleView;
            final AppCompatImageButton downloadButton;
            final ButtonGridRecycler buttonsView;
            /**
             * The column count the layout gave the grid when it was inflated, kept because binds
             * lower the grid's own count and a recycled holder must be able to widen again. With 6
             * here, a book of 4 chapters shows 4 columns and a book of 50 shows 6.
             */
            final int spanCount;

            ChapterHolder( LayoutInflater inflater, ViewGroup parent ) {
                super( inflater.inflate( R.layout.chaps_card, parent, false ) );
                itemView.setTag( this );
                titleView = itemView.findViewById( R.id.chapterTitle );
                downloadButton = itemView.findViewById( R.id.downloadChapter );
                buttonsView = itemView.findViewById( R.id.chapterButtons );
                spanCount = buttonsView.getLayoutManager().getSpanCount();
            }
        }

    }

    /**
     * One listener shared by every card; the book comes from the clicked view's tag.
     */
    private final View.OnClickListener downloadClickListener = this::onDownloadClicked;

    /**
     * Ignored once stopped. Asks DownloadQueue to fetch the book whose code is in the tag, and the
     * callback it is given hides the button while keeping its space in the row.
     */
    private void onDownloadClicked( final View view ) {
        if( !started ) return;
        final String code = (String) view.getTag();
        DownloadQueue.downloadById( code, () -> {
            view.setVisibility( View.INVISIBLE );
        } );
    }

}
