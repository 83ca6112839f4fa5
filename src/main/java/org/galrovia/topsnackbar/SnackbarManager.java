package org.galrovia.topsnackbar;

import android.annotation.SuppressLint;

import app.core.App;
import app.util.AppLog;

import java.util.Stack;

/**
 * SnackBar queue and dispatch.
 */
class SnackbarManager {

  /**
   * Reason to apply when the pending snack finishes its current transition.
   */
  private int pendingReason;
  /**
   * Top of the stack is the snack on screen; lower entries are overlaid indefinite snacks waiting
   * to return.
   */
  private final Stack<TopSnackbar> queue = new Stack<>();

  /**
   * Snack in transition
   */
  private TopSnackbar pending;
  private static SnackbarManager instance;
  /**
   * Currently showing snack
   */
  private TopSnackbar current;

  private SnackbarManager() {
  }

  private void checkStuck(final TopSnackbar snack) {
    // A snack still OPENING or CLOSING after 10 s is treated as stuck; for example a hide stamped
    // at t=1000 is stuck once now passes 11000.
    long now = System.currentTimeMillis() - 10000L;
    if ((snack.hideStartMillis != 0 && snack.hideStartMillis < now)
      || (snack.showStartMillis != 0 && snack.showStartMillis < now)) {
      AppLog.logError("snack = %s FAILED ", snack);
      // Everything is dropped so the next show starts from a clean, empty state.
      snack.recycle();
      if (current != null) {
        current.recycle();
        current = null;
      }
      if (pending != null) {
        pending.recycle();
        pending = null;
      }
      queue.clear();
    }
  }

  static void clearInstance() {
    instance = null;
  }

  public static SnackbarManager getInstance() {
    if (instance == null) {
      instance = new SnackbarManager();
    }
    return instance;
  }

  private void timeoutExpired(final TopSnackbar snack) {
    snack.timeoutRunnable = null;
    setPending(snack, TopSnackbar.HIDE_TIMEOUT);
  }

  @SuppressLint("SwitchIntDef")
  synchronized void setPending(TopSnackbar snack, int dismissType) {
    // return if no snack
    switch (snack.getState()) {
      // A closed snack has nothing to hide; an opened one can animate out right away.
      case TopSnackbar.STATE_CLOSED:
        return;
      case TopSnackbar.STATE_OPENED:
        snack.setState(TopSnackbar.STATE_CLOSING);
        snack.dismissWithAnimation(dismissType);
        return;
      // Mid-transition snacks are only marked; onShown or onDismissed carries the request out once
      // the animation ends.
      case TopSnackbar.STATE_OPENING:
        break;
      case TopSnackbar.STATE_CLOSING:
        break;
      default:
        return;
    }
    // this needs to be the dismissed
    pending = snack;
    pendingReason = dismissType;
  }

  synchronized void onDismissed(TopSnackbar snack, int event) {
    snack.setState(TopSnackbar.STATE_CLOSED);
    // A recorded request outranks the reason the animation itself reported.
    if (snack == pending) {
      // dismissal was requested earlier, so use its reason
      event = pendingReason;
    }
    pending = null;
    // An indefinite snack overlaid by another stays on the stack so it reappears after the newer
    // one is dismissed.
    if (event != TopSnackbar.HIDE_OVERLAID
      || snack.duration > 0) {
      // don't remove the snack if indefinite and only kept for its state
      queue.remove(snack);
    }

    final TopSnackbar next;
    // A snack waiting to replace this one goes first; otherwise an overlaid dismissal ends here,
    // and anything else brings back the snack beneath.
    if (current != null) {
      next = current;
      current = null;
    } else if (event == TopSnackbar.HIDE_OVERLAID) {
      return;
    } else if (queue.isEmpty()) {
      return;
    } else {
      next = queue.pop();
    }
    showOrQueue(next);
  }

  synchronized void onShown(TopSnackbar snack) {
    snack.setState(TopSnackbar.STATE_OPENED);
    // dismiss after the specified time
    if (snack.duration > 0) {
      snack.timeoutRunnable = () -> timeoutExpired(snack);
      // Timed snacks close after duration ms; the runnable is kept so it can be identified later.
      App.mainHandler.postDelayed(snack.timeoutRunnable, snack.duration);
    } else {
      recordDismissTime(snack);
    }
    // a dismissal requested while opening is carried out now
    if (pending != null) {
      // Cleared first because setPending may store it again if the snack is no longer OPENED.
      var pendingNonNull = pending;
      pending = null;
      setPending(pendingNonNull, pendingReason);
    }
  }

  /**
   * Shows or queues up
   */
  @SuppressLint("SwitchIntDef")
  synchronized void showOrQueue(TopSnackbar newSnack) {
    // Stuck snacks are cleared before the state checks, so a snack frozen mid-animation cannot
    // block the queue.
    checkStuck(newSnack);
    if (!queue.isEmpty()) {
      checkStuck(queue.peek());
    }

    switch (newSnack.getState()) {
      case TopSnackbar.STATE_CLOSED:
        // we have a closed snack, so try to see if we are shown
        TopSnackbar shownSnack = queue.isEmpty() ? null : queue.peek();
        // Nothing visible on top, so this snack is shown now unless the pre-show callback refuses.
        if (shownSnack == null || shownSnack.getState() == TopSnackbar.STATE_CLOSED) {
          // no shown so SHOW it!
          if (newSnack.preShowCallback == null
            || newSnack.preShowCallback.onPreShow(newSnack)) {
            newSnack.setState(TopSnackbar.STATE_OPENING);
            queue.push(newSnack);
            newSnack.showView();
          }
        } else {
          if (shownSnack.getState() == TopSnackbar.STATE_OPENED) {
            // animate existing out and set pending
            current = newSnack;
            // The new snack waits in current until the shown one is dismissed.
            setPending(shownSnack, TopSnackbar.HIDE_OVERLAID);
          } else if (shownSnack.getState() == TopSnackbar.STATE_OPENING) {
            // we never try to close if we are not OPENED
            // so we replace with a requeued current
            current = newSnack;
            // A snack still opening cannot close yet; onShown applies this overlay once it is
            // OPENED.
            pending = shownSnack;
            pendingReason = TopSnackbar.HIDE_OVERLAID;
          } else {
            // the shown snack is closing, show this one after it
            current = newSnack;
          }
        }
        break;
      case TopSnackbar.STATE_CLOSING:
        // same snack is closing, so show it again once dismissed
        current = newSnack;
        break;
      default:
        break;
    }
  }

  /**
   * record if not updated since beginning
   *
   * @param snack target
   */
  synchronized void recordDismissTime(TopSnackbar snack) {
    // Duration is 0 or negative here, so dismissTime is now or slightly later; for example
    // duration -1 at t=5000 gives 5001.
    snack.dismissTime = System.currentTimeMillis() - snack.duration;
  }

}
