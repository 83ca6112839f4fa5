/*
 * A RecyclerView that reports when its first visible item changes during scrolling and can make
 * smoothScrollBy do nothing. Setting a top-item listener installs a scroll listener that sums
 * vertical scroll distance. After more than 100 pixels either way, or on a zero-dy callback, it
 * asks the LinearLayoutManager for the first visible position and reports it together with the
 * previous one. setAdapter resets the remembered top position to -1, so the next check on new data
 * reports any visible item.
 */
package org.galrovia.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class RecyclerViewX extends RecyclerView {
    private int scrollPosition = -1;
    private int lastTopPosition;
    private OnScrollListener topItemScrollListener;
    private OnTopItemChangedListener topItemListener;
    /**
     * Vertical pixels scrolled since the last check; it goes back to 0 each time a check runs.
     */
    private int scrollAccumulator;
    private LinearLayoutManager layoutManager;
    private boolean smoothScrollDisabled;


    public interface OnTopItemChangedListener {
        void onTopItemChanged(int position, int lastTopPosition);
    }

    public RecyclerViewX(Context context, @Nullable AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public final int getScrollPosition() {
        return this.scrollPosition;
    }

    public void setSmoothScrollDisabled(boolean disabled) {
        this.smoothScrollDisabled = disabled;
    }

    @Nullable
    public final View getViewAt(int position) {
        RecyclerView.ViewHolder viewHolder = findViewHolderForAdapterPosition(position);
        if (viewHolder != null) {
            return viewHolder.itemView;
        }
        return null;
    }

    @Override
    public void setAdapter(RecyclerView.Adapter adapter) {
        this.lastTopPosition = -1;
        super.setAdapter(adapter);
    }

    public void setOnTopItemChangedListener(@Nullable OnTopItemChangedListener onTopItemChangedListener) {
        if (onTopItemChangedListener == null) {
            if (this.topItemScrollListener != null) {
                removeOnScrollListener(this.topItemScrollListener);
                this.topItemScrollListener = null;
            }
            this.topItemListener = null;
            this.layoutManager = null;
            return;
        }
        this.topItemListener = onTopItemChangedListener;
        // A listener set again replaces the scroll listener of the earlier one.
        if (this.topItemScrollListener != null) {
            removeOnScrollListener(this.topItemScrollListener);
        }
        // The layout manager must be a LinearLayoutManager or a subclass, or this cast throws.
        this.layoutManager = (LinearLayoutManager) getLayoutManager();
        // Records where the list stands now, so the first report compares against the current top;
        // -1 when no layout manager is set yet.
        this.lastTopPosition = this.layoutManager != null ? this.layoutManager.findFirstVisibleItemPosition() : -1;
        this.topItemScrollListener = new OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                RecyclerViewX.this.scrollAccumulator += dy;
                // RecyclerView sends dy = 0 after a layout pass, so such callbacks check at once.
                // Otherwise small scrolls accumulate: 60 then 50 makes 110 > 100, which triggers a
                // check and restarts the sum at 0.
                if (dy == 0 || RecyclerViewX.this.scrollAccumulator > 100 || RecyclerViewX.this.scrollAccumulator < -100) {
                    RecyclerViewX.this.scrollAccumulator = 0;
                    // Read here, since the layout manager may be set after the listener.
                    RecyclerViewX.this.layoutManager = (LinearLayoutManager) getLayoutManager();
                    int topPosition = RecyclerViewX.this.layoutManager.findFirstVisibleItemPosition();
                    if (topPosition != RecyclerViewX.this.lastTopPosition) {
                        RecyclerViewX.this.topItemListener.onTopItemChanged(topPosition, RecyclerViewX.this.lastTopPosition);
                        RecyclerViewX.this.lastTopPosition = topPosition;
                    }
                }
            }
        };
        addOnScrollListener(this.topItemScrollListener);
    }

    @Override
    public void smoothScrollBy(int dx, int dy) {
        // While disabled the request is dropped and no scroll happens at all.
        if (!this.smoothScrollDisabled) {
            super.smoothScrollBy(dx, dy);
        }
    }
}
