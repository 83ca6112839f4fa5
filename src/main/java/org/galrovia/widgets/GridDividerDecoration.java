/*
 * Reserves gaps and draws the system list divider between cells of a grid. Bit 1 of the flags
 * turns on row dividers and bit 2 turns on column dividers. getItemOffsets adds the shared insets
 * to every cell. It then adds room above each cell that is not in the first row and left of each
 * cell that is not in the first column. onDrawOver paints lines below every row except the last
 * and right of every column except the last, measured from the children currently laid out.
 */
package org.galrovia.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws dividers for any GridLayoutManager.
 * Flags: 1 = dividers between rows, 2 = dividers between columns.
 */
public class GridDividerDecoration extends RecyclerView.ItemDecoration {
    private final Drawable divider;
    private final int dividerFlags;
    /**
     * Extra offset for every cell, also added to each divider's position; setInsets keeps the
     * given Rect itself rather than a copy.
     */
    private Rect insets;

    public GridDividerDecoration(Context context, int flags) {
        // use the system default divider drawable
        final var ta = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        divider = ta.getDrawable(0);
        // The typed array must be recycled once the drawable has been read.
        ta.recycle();
        dividerFlags = flags;
        insets = new Rect();
    }

    private void drawHorizontal(Canvas canvas, RecyclerView parent) {

        var layoutManager = (GridLayoutManager) parent.getLayoutManager();
        if (layoutManager == null) {
            return;
        }

        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        final int spans = layoutManager.getSpanCount();

        // This is the index of the first child in the last row; when the children fill their rows
        // exactly it steps back one row. With 3 spans, 7 children give 6 and 6 children give 3, so
        // no divider is drawn under the last row.
        int lastRow = (childCount / spans) * spans;
        if (lastRow == childCount) {
            lastRow -= spans;
        }

        int h = divider.getIntrinsicHeight();

        // Only the first child of each row is measured, so that child alone sets where the row's
        // line goes.
        for (int i = 0; i < lastRow; i += spans) {
            final View child = parent.getChildAt(i);
            if (child != null) {
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                // Margin and inset move the line into the gap that getItemOffsets reserved above
                // the next row.
                final int top = child.getBottom() + params.bottomMargin + insets.bottom;
                divider.setBounds(left, top, right, top + h);
                divider.draw(canvas);
            }
        }
    }

    private void drawVertical(Canvas canvas, RecyclerView parent) {

        var layoutManager = (GridLayoutManager) parent.getLayoutManager();
        if (layoutManager == null) {
            return;
        }

        final int top = parent.getPaddingTop();
        final int bottom = parent.getHeight() - parent.getPaddingBottom();

        // Columns are measured from the first laid-out row only: children 0 to spanCount-2 each
        // draw a full-height line at their right edge, so the last column gets none.
        final int lastCol = layoutManager.getSpanCount() - 1;
        int w = divider.getIntrinsicWidth();
        for (int i = 0; i < lastCol; i++) {
            final View child = parent.getChildAt(i);
            if (child != null) {
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                final int left = child.getRight() + params.rightMargin + insets.right;
                divider.setBounds(left, top, left + w, bottom);
                divider.draw(canvas);
            }
        }
    }

    /**
     * Replaces the insets used by both offsets and drawing; the recycler applies them when it next
     * asks for item offsets.
     */
    public void setInsets(Rect insets) {
        this.insets = insets;
    }

    @Override
    public void getItemOffsets(Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // Starts every cell from the insets, then adds divider room below.
        outRect.set(insets);

        var layoutManager = (GridLayoutManager) parent.getLayoutManager();
        if (layoutManager == null) {
            return;
        }

        int spanCount = layoutManager.getSpanCount();
        // Guards the division and modulo below against a zero span count.
        if (spanCount == 0) {
            return;
        }

        // get the position within the list
        final int pos = parent.getChildAdapterPosition(view);

        // The row comes from the adapter position: with 3 spans, position 4 is in row 1 and gets
        // room above, while positions 0 to 2 do not.
        if ((dividerFlags & 1) != 0) {
            // if the cell is on the top row, don't draw a line above
            if ((pos / spanCount) != 0) {
                // draw a line above
                outRect.top += divider.getIntrinsicHeight();
            }
        }

        // With 3 spans, position 4 is column 1 and gets room on its left, while positions 0, 3 and
        // 6 do not.
        if ((dividerFlags & 2) != 0) {
            // if the cell is on first column, don't draw a line to the left
            if (pos % spanCount != 0) {
                // draw a line to the left
                outRect.left += divider.getIntrinsicWidth();
            }
        }
    }

    /**
     * Drawing over the children keeps the lines visible on top of cell content.
     */
    @Override
    public void onDrawOver(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        if ((dividerFlags & 1) != 0) {
            drawHorizontal(canvas, parent);
        }
        if ((dividerFlags & 2) != 0) {
            drawVertical(canvas, parent);
        }
    }
}
