package org.galrovia.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSpinner;

/**
 * Spinner that reports reselecting the current item to the listener instead of ignoring it.
 */
public class SpinnerX extends AppCompatSpinner {
    private OnReselectedListener touchedListener;

    public interface OnReselectedListener {
        void onReselected(int i);
    }

    @Override
    public void setSelection(int i) {
        if (this.touchedListener == null || i != getSelectedItemPosition()) {
            super.setSelection(i);
        } else {
            this.touchedListener.onReselected(i);
        }
    }

    public void setTouchedListener(OnReselectedListener onReselectedListener) {
        this.touchedListener = onReselectedListener;
    }

    public SpinnerX(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }
}
