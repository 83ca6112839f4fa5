package app.util;

import android.view.animation.Interpolator;

/**
 * A {@link Interpolator} base class with an internal state that can be updated
 */

public abstract class BaseInterpolator implements Interpolator {
    /**
     * Updates the internal state of the interpolator
     */
    public abstract void reset();
}
