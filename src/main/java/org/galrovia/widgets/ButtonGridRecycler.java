/*
 * A RecyclerView that shows a grid of inflated buttons, one per label, each tagged from a parallel
 * list, with clicks routed to a single listener. The constructor reads attributes once for span
 * count, spacing, item order and insets, then builds the grid layout manager and the divider
 * decoration from them. setButtons computes the row count and installs an adapter. When
 * column-major order is on, the adapter maps each row-major position to a label index before
 * binding. Every bound button's click reaches onClick, which passes the button and this grid to
 * the listener from setButtonClickListener.
 */
package org.galrovia.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.AppLog;

import java.util.List;

import org.galrovia.bible.R;
import org.galrovia.bible.StyleableIds;

public class ButtonGridRecycler extends RecyclerView implements View.OnClickListener {
    /**
     * Two columns by default, kept when there are no attributes or the span attribute is absent.
     */
    private int spanCount = 2;
    private int itemSpacing;
    private boolean columnMajor; // false = row major
    /**
     * Rows needed for the current labels, set by setButtons and read by colToRowMajor; 7 labels
     * over 3 columns give ceil(7/3) = 3.
     */
    private int rowCount;
    private LayoutInflater layoutInflater;
    private ButtonClickListener buttonClickListener;

    public interface ButtonClickListener {
        void onButtonClick(android.widget.Button v, ButtonGridRecycler grid);
    }

    public interface ButtonBinder {
        void bind(AppCompatButton button, int pos);
    }

    public ButtonGridRecycler(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setupRecycler(context, readPadding(context, attrs));
    }

    /**
     * Fills the span, order and spacing fields as a side effect and returns the insets. Without
     * attrs the defaults stay and an all-zero Rect is returned.
     */
    private Rect readPadding(Context context, AttributeSet attrs) {
        Rect padding = new Rect();
        if (attrs != null) {
            TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, StyleableIds.ButtonGridRecycler, 0, 0);
            try {
                spanCount = typedArray.getInt(5, spanCount);
                columnMajor = typedArray.getBoolean(6, false);
                itemSpacing = typedArray.getInt(4, 0);
                padding.left = typedArray.getDimensionPixelSize(1, 0);
                padding.top = typedArray.getDimensionPixelSize(3, 0);
                padding.right = typedArray.getDimensionPixelSize(2, 0);
                padding.bottom = typedArray.getDimensionPixelSize(0, 0);
            } finally {
                // Recycled in finally, so the TypedArray is released even if a read throws.
                typedArray.recycle();
            }
        }
        return padding;
    }

    private void setupRecycler(Context context, Rect padding) {
        layoutInflater = LayoutInflater.from(context);
        setHasFixedSize(true);
        setNestedScrollingEnabled(false);
        setLayoutManager(new GridLayoutManager(context, spanCount));
        GridDividerDecoration gridDividerDecoration = new GridDividerDecoration(context, itemSpacing);
        if (padding != null)
            gridDividerDecoration.setInsets(padding);
        addItemDecoration(gridDividerDecoration);
    }

    /**
     * Maps an adapter position laid out row by row onto an index into labels stored column by
     * column. With spanCount 2 and rowCount 3, position 3 (row 1, column 1) gives 1 + 1*3 = 4.
     * Where labels do not fill the last row, the columns past it hold one label less: 7 labels in
     * 3 columns fill columns of 3, 2 and 2, so position 5 (row 1, column 2) gives 1 + 2*3 - 1 = 6.
     */
    private int colToRowMajor(int position) {
        int column = position % spanCount;
        // getItemCount() - (rowCount - 1) * spanCount is how many labels the last row holds.
        // Columns at or past that count are one short, and this counts the short columns lying
        // before the current one.
        int shortBefore = Math.max(0, column - (getAdapter().getItemCount() - (rowCount - 1) * spanCount));
        return (position / spanCount) + (column * rowCount) - shortBefore;
    }

    /**
     * Scans adapter positions in order and returns the first whose view holder is bound and
     * reports a visible part through getLocalVisibleRect. Returns -1 with no adapter or no match.
     */
    public final int getPositionOfView(View child) {
        Rect recyclerBounds = new Rect();
        child.getHitRect(recyclerBounds);
        for (int position = 0, last = (getAdapter() != null) ? getAdapter().getItemCount() : 0; position < last; position++) {
            ViewHolder viewHolder = findViewHolderForAdapterPosition(position);
            if (viewHolder != null && viewHolder.itemView.getLocalVisibleRect(recyclerBounds))
                return position;
        }
        return -1;
    }

    public void setButtons(@LayoutRes int buttonLayout, List<? extends CharSequence> labels, List<?> tags, @Nullable ButtonBinder buttonBinder) {
        // Set before the adapter so column-major binding uses the row count for these labels; an
        // empty list gives 0.
        rowCount = (int) Math.ceil((double) labels.size() / spanCount);
        // Tags are read at the same index as labels, so tags needs at least as many entries as
        // labels.
        setAdapter(new GridAdapter(buttonLayout, labels, tags, buttonBinder));
    }

    @Override
    @Nullable
    public GridLayoutManager getLayoutManager() {
        return (GridLayoutManager) super.getLayoutManager();
    }

    @Nullable
    public final View getViewAt(int position) {
        ViewHolder viewHolder = findViewHolderForAdapterPosition(position);
        return viewHolder != null ? viewHolder.itemView : null;
    }

    @Override
    public void onClick(View v) {
        AppLog.logDebug("recycler=%s button=%s", getTag(), v.getTag());
        // The view is cast to Button; the adapter only attaches this listener to the
        // AppCompatButton it inflates.
        buttonClickListener.onButtonClick((Button) v, this);
    }

    public void setButtonClickListener(ButtonClickListener buttonClickListener) {
        this.buttonClickListener = buttonClickListener;
    }

    private class GridAdapter extends RecyclerView.Adapter<ButtonViewHolder> {
        final int layoutRes;
        final List<? extends CharSequence> labels;
        final List<?> tags;
        final ButtonBinder binder;

        GridAdapter(@LayoutRes int layoutRes, List<? extends CharSequence> labels, List<?> tags, @Nullable ButtonBinder binder) {
            this.layoutRes = layoutRes;
            this.labels = labels;
            this.tags = tags;
            this.binder = binder;
        }

        @Override
        public void onBindViewHolder(@NonNull ButtonViewHolder holder, int position) {
            // position is replaced here, so text, tag and binder all receive the label index
            // rather than the adapter position.
            if (columnMajor)
                position = colToRowMajor(position);
            holder.button.setText(labels.get(position));
            holder.button.setTag(tags.get(position));
            holder.button.setOnClickListener(ButtonGridRecycler.this);
            if (binder != null)
                binder.bind(holder.button, position);
        }

        @NonNull
        @Override
        public ButtonViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The inflated layout must contain a view with id grid_button, which ButtonViewHolder
            // looks up.
            return new ButtonViewHolder(layoutInflater.inflate(layoutRes, parent, false));
        }

        @Override
        public int getItemCount() {
            return this.labels.size();
        }
    }

    static class ButtonViewHolder extends ViewHolder {
        final AppCompatButton button;

        private ButtonViewHolder(View view) {
            super(view);
            button = view.findViewById(R.id.grid_button);
        }
    }
}
