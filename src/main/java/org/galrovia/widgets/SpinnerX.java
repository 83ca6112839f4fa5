/*
 * An AppCompatSpinner that, once a reselection listener is set, turns setSelection with the
 * already-selected position into a callback instead. Without a listener, or for a different
 * position, selection proceeds as usual.
 */
package org.galrovia.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSpinner;

public class SpinnerX extends AppCompatSpinner {
    private OnReselectedListener touchedListener;

    public interface OnReselectedListener {
        void onReselected(int position);
    }

    @Override
    public void setSelection(int position) {
        if (this.touchedListener == null || position != getSelectedItemPosition()) {
            super.setSelection(position);
        } else {
            this.touchedListener.onReselected(position);
        }
    }

    public void setTouchedListener(OnReselectedListener onReselectedListener) {
        this.touchedListener = onReselectedListener;
    }

    public SpinnerX(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }
}
