/*
 * Callback that hands back a single boolean result.
 */
package org.galrovia.ui;

public interface BooleanCallback {
    void onResult(boolean result);
}
