/*
 * Draws the system list divider as a line under each visible row except the last, spanning the
 * recycler's width inside its horizontal padding. No item offsets are reserved, so each line is
 * painted over whatever lies just below a row's bottom margin.
 */
package org.galrovia.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Horizontal divider for linear lists.
 */
public class RowDividerDecoration extends RecyclerView.ItemDecoration {
    private final Drawable divider;

    public RowDividerDecoration(Context context) {
        // use the system default divider drawable
        final var ta = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        divider = ta.getDrawable(0);
        ta.recycle();
    }

    @Override
    public void onDrawOver(@NonNull Canvas canvas, RecyclerView parent, @NonNull RecyclerView.State state) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();
        // One short of the child count, so the bottom visible child gets no line; with zero or one
        // child nothing is drawn.
        final int lastRow = parent.getChildCount() - 1;
        int h = divider.getIntrinsicHeight();

        for (int i = 0; i < lastRow; i += 1) {
            final View child = parent.getChildAt(i);
            if (child != null) {
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                // The line starts just past the child's bottom margin and is as tall as the
                // divider's intrinsic height.
                final int top = child.getBottom() + params.bottomMargin;
                divider.setBounds(left, top, right, top + h);
                divider.draw(canvas);
            }
        }
    }
}
