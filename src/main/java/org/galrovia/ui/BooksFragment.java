/*
 * Shows a scrolling list of testament cards, one for the New Testament and one for the Old
 * Testament when the menu holds it, and each card carries a grid of book buttons; tapping a book
 * hands its reference to the hosting activity. The root view and layout manager exist only between
 * onViewCreated and onDestroyView, and the adapter only between onStart and onStop. A scroll
 * request that arrives with no layout manager is parked and replayed on the next start. The saved
 * position, as "card|button" text, and the parked target live in static fields shared by every
 * instance of this class.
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
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.bible.tree.MenuDb;
import app.bible.tree.TreeNode;
import app.core.App;
import app.util.AppLog;
import app.util.UiUtils;
import app.util.VerseHtml;
import app.util.Vrl;

import java.util.ArrayList;
import java.util.List;

import org.galrovia.bible.R;
import org.galrovia.widgets.BlockingLinearLayout;
import org.galrovia.widgets.ButtonGridRecycler;
import org.galrovia.widgets.RecyclerViewX;

/**
 * Implements the grid's click callback, so a tap on any book button arrives in onButtonClick.
 */
public class BooksFragment extends Fragment implements ButtonGridRecycler.ButtonClickListener {

    /**
     * Implemented by the host activity; onAttach throws for any context that does not implement
     * it.
     */
    public interface ReferenceListener {
        void onBookSelected( final Vrl reference );
    }

    /**
     * Set in onAttach and cleared in onDetach, so it is null while the fragment is detached.
     */
    private ReferenceListener callback;

    /**
     * True from onStart until onStop; a delayed tap that lands outside that span is dropped.
     */
    private volatile boolean started;

    /**
     * Set in onStart and cleared in onStop and onDestroyView; currentPosition takes null to mean
     * there is no live list.
     */
    private TestamentAdapter adapter;
    private RecyclerViewX recycler;
    private LinearLayoutManager layoutManager;

    /**
     * Layout manager state saved in onStop, then restored and cleared in the next onStart, so the
     * list comes back at the same offset after the adapter is rebuilt.
     */
    private Parcelable layoutState;

    /**
     * Blocks the grid's parent layout at once so no further taps reach it, then acts on this tap
     * 333 ms later; the recycler's parent must be a BlockingLinearLayout or the cast throws.
     */
    @Override
    public void onButtonClick( Button button, ButtonGridRecycler recycler ) {
        final BlockingLinearLayout layout = (BlockingLinearLayout) recycler.getParent();
        layout.setBlocking( true );
        button.postDelayed( () -> selectButton( button, recycler ), 333L );
    }

    /**
     * Runs after the delay; if the fragment has stopped meanwhile it returns before touching the
     * layout or the host. Otherwise the button's tag, which must be a String, becomes the Vrl
     * handed to the host.
     */
    private void selectButton( Button button, ButtonGridRecycler recycler ) {
        AppLog.logDebug( "tag='%s'", button.getTag() );
        if( !started ) return;
        final BlockingLinearLayout layout = (BlockingLinearLayout) recycler.getParent();
        layout.setBlocking( false );
        callback.onBookSelected( new Vrl( (String) button.getTag() ) );
    }

    /**
     * Carries a card-and-button range: target.start is the card's position in the outer list and
     * target.end is the button's position inside that card's grid.
     */
    private static class PendingScrollListener extends RecyclerView.OnScrollListener {

        protected UiUtils.IntRange target;

        /**
         * Returns this so the call can be chained.
         */
        public PendingScrollListener setTarget( UiUtils.IntRange target ) {
            this.target = target;
            return this;
        }
    }

    /**
     * Waits for the first scroll after a coarse jump, when the target card is laid out, and then
     * refines the offset. It removes itself first, so it acts once per request. A card that is
     * still not laid out ends the request. Any other failure, such as a missing button or a child
     * of an unexpected type, is swallowed, and the list stays where the coarse jump left it.
     */
    private final PendingScrollListener scrollListener = new PendingScrollListener() {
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
                // The offset is the button's top within the card: content y plus grid y plus
                // button y. For example, 8, 40 and 120 give 168, and an offset of -168 puts that
                // row at the top of the list.
                final int yoff = (int) ybot;
                layoutManager.scrollToPositionWithOffset( target.start, -yoff );
            }
            catch( Exception e ) {
            }
        }
    };

    /**
     * Last position taken in onPause; currentPosition returns it when there is no adapter or the
     * visible cells cannot be read.
     */
    private static String savedPosition;
    /**
     * A target asked for while no layout manager existed; onStart posts it and applyPendingTarget
     * clears it.
     */
    private static String pendingTarget;

    /**
     * Must run only once a layout manager exists; otherwise scrollToTarget parks the value again,
     * and the next line clears it and loses it.
     */
    private void applyPendingTarget() {
        scrollToTarget( pendingTarget );
        pendingTarget = null;
    }

    /**
     * Builds the card list on each onStart from the menu tree: codes holds the menu ids of the
     * testaments shown, and titles holds their paths. When the NT node is missing, it reports an
     * error and leaves both arrays null, so getItemCount returns zero.
     */
    private class TestamentAdapter extends RecyclerView.Adapter<TestamentAdapter.TestamentHolder> {

        private String[] titles;
        private String[] codes;

        TestamentAdapter() {
            TreeNode parent = MenuDb.findById( "NT" );
            if( parent == null ) {
                AppDialogs.reportError( 19, R.string.trsErr );
                return;
            }
            final TreeNode oldtest = MenuDb.findById( "OT" );
            if( oldtest != null ) {
                // show both testaments
                titles = new String[2];
                titles[0] = oldtest.getPath( true );
                titles[1] = parent.getPath( true );
                codes = new String[2];
                codes[0] = "OT";
                codes[1] = "NT";
            }
            else {
                // hide old testament
                titles = new String[1];
                titles[0] = parent.getPath( true );
                codes = new String[1];
                codes[0] = "NT";
            }
        }

        /**
         * Looks the testament node up again on every bind. When the lookup fails, it reports an
         * error after the title is set and leaves the grid as it was.
         */
        @Override
        public void onBindViewHolder( @NonNull final TestamentHolder holder, final int position ) {
            holder.titleView.setText( titles[position] );
            holder.itemView.setTag( titles[position] );
            final TreeNode parent = MenuDb.findById( codes[position] );
            if( parent == null ) {
                AppDialogs.reportError( 20, R.string.trsErr );
                return;
            }
            List<String> buttons = parent.getChildKeys();
            // With book numbers on, each label becomes the child name without its first character,
            // a hyphen, then the key. Keys and names are paired by index, so both lists must be
            // the same length.
            if( App.showBookNumbers ) {
                // Let's show book numbers as well
                final int xsize = buttons.size();
                final List<String> renum = new ArrayList<>( xsize );
                final List<String> old = parent.getChildNames();
                for( int i = 0; i < xsize; ++i )
                    renum.add( old.get( i ).substring( 1 ) + "-" + buttons.get( i ) );
                buttons = renum;
            }
            // convert the labels to spanned text
            final List<Spanned> sigs = new ArrayList<>( buttons.size() );
            for( final String bs : buttons ) sigs.add( VerseHtml.toSpanned( bs ) );
            holder.buttonsView.setTag( parent.getPath( true ) );
            holder.buttonsView.setButtons( R.layout.grid_cell, sigs, parent.getChildNames(), null );
            // The fragment itself receives every tap, which leads to onButtonClick.
            holder.buttonsView.setButtonClickListener( BooksFragment.this );
        }

        @NonNull
        @Override
        public TestamentHolder onCreateViewHolder( @NonNull ViewGroup parent, int viewType ) {
            final LayoutInflater inflater = LayoutInflater.from( parent.getContext() );
            return new TestamentHolder( inflater, parent );
        }

        @Override
        public int getItemCount() { return codes != null ? codes.length : 0; }

        private class TestamentHolder extends RecyclerView.ViewHolder {

            private final AppCompatTextView titleView;
            private final ButtonGridRecycler buttonsView;

            private TestamentHolder( LayoutInflater inflater, ViewGroup parent ) {
                super( inflater.inflate( R.layout.books_card, parent, false ) );
                itemView.setTag( this );
                titleView = itemView.findViewById( R.id.testamentTitle );
                buttonsView = itemView.findViewById( R.id.testamentButtons );
            }
        }
    }

    public static BooksFragment newInstance() {
        final BooksFragment instance = new BooksFragment();
        AppLog.logDebug( "hash=%d", instance.hashCode() );
        return instance;
    }

    /**
     * Returns "card|button" for the first visible card and a button read from its grid through
     * getPositionOfView, where a negative answer means none was found. In that case the next card
     * is tried. If that card also gives none, or any lookup or cast fails, savedPosition is
     * returned. For example, card 1 with button 12 gives "1|12".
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

    /**
     * Throws a RuntimeException naming the context when the host is not a ReferenceListener, so a
     * host without the callback fails at attach time, not at the first tap.
     */
    @Override
    public void onAttach( @NonNull Context context ) {
        AppLog.traceDebug();
        super.onAttach( context );
        if( context instanceof ReferenceListener )
            callback = (ReferenceListener) context;
        else
            throw new RuntimeException( context.toString() +
                " must implement " + ReferenceListener.class.getSimpleName() );
    }

    @Override
    public void onCreate( Bundle savedState ) {
        AppLog.traceDebug();
        super.onCreate( savedState );
    }

    @Override
    public View onCreateView( @NonNull LayoutInflater inflater, ViewGroup parent, Bundle savedState ) {
        AppLog.logDebug( savedState );
        return inflater.inflate( R.layout.fragment, parent, false );
    }

    @Override
    public void onDestroy() {
        AppLog.traceDebug();
        super.onDestroy();
    }

    /**
     * Drops the references to the old view and its helpers; until the next onViewCreated,
     * scrollToTarget parks its target instead of scrolling.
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
        AppLog.traceDebug();
        super.onDetach();
        callback = null;
    }

    /**
     * Takes the position while the adapter still exists; onStop clears the adapter later.
     */
    @Override
    public void onPause() {
        AppLog.traceDebug();
        savedPosition = currentPosition();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLog.traceDebug();
    }

    @Override
    public void onSaveInstanceState( @NonNull Bundle outState ) {
        AppLog.traceDebug();
        super.onSaveInstanceState( outState );
    }

    /**
     * Sets started, then builds a fresh adapter from the current menu. The pending target is
     * posted, so it runs after this method, including after the layout state restored below, and
     * it takes precedence over that state.
     */
    @Override
    public void onStart() {
        AppLog.traceDebug();
        super.onStart();
        started = true;
        recycler.setAdapter( adapter = new TestamentAdapter() );
        if( pendingTarget != null )
            recycler.post( this::applyPendingTarget );
        if( layoutState != null ) {
            layoutManager.onRestoreInstanceState( layoutState );
            layoutState = null;
        }
    }

    /**
     * Saves the scroll state before the adapter is removed and the list empties. Clearing started
     * makes any delayed tap return early.
     */
    @Override
    public void onStop() {
        AppLog.traceDebug();
        layoutState = layoutManager.onSaveInstanceState();
        recycler.setAdapter( adapter = null );
        started = false;
        super.onStop();
    }

    /**
     * The inflated root must be a RecyclerViewX, since it is cast directly. Each new view gets a
     * fresh LinearLayoutManager, so scroll state carries over only through layoutState.
     */
    @Override
    public void onViewCreated( @NonNull View view, @Nullable Bundle savedState ) {
        AppLog.logDebug( savedState );
        super.onViewCreated( view, savedState );
        recycler = (RecyclerViewX) view;
        recycler.setHasFixedSize( true );
        recycler.setSmoothScrollDisabled( true );
        recycler.setLayoutManager( layoutManager = new LinearLayoutManager( getActivity() ) );
    }

    /**
     * Does nothing when the text does not parse. If the card is already laid out, the listener's
     * refinement runs at once. Otherwise a coarse scrollToPosition brings the card in and the
     * listener refines on the next scroll. With no layout manager, the target is parked for the
     * next onStart and replaces any target parked before.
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

}
