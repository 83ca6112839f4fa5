/*
 * A LinearLayout whose blocking flag, while on, keeps children from receiving touches by
 * intercepting every event. It then consumes those events itself through a listener that always
 * returns true.
 */
package org.galrovia.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public class BlockingLinearLayout extends LinearLayout {
    private boolean blocking;

    public BlockingLinearLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        return this.blocking || super.onInterceptTouchEvent(motionEvent);
    }

    @SuppressLint("ClickableViewAccessibility")
    private final View.OnTouchListener blockingTouchListener = (view, motionEvent) -> true;

    public void setBlocking(boolean blocking) {
        this.blocking = blocking;
        // Clearing the listener with null when unblocked restores the layout's normal touch
        // handling.
        setOnTouchListener(blocking ? blockingTouchListener : null);
    }
}
