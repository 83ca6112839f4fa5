package org.galrovia.topsnackbar;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorListenerAdapter;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import app.core.App;
import app.util.AppLog;
import app.util.UiUtils;

import com.google.android.material.behavior.SwipeDismissBehavior;

import org.galrovia.bible.R;

/**
 * <p> A specialized Snackbar that shows at top of the screen.
 * Uses method chaining; need to call show() at the end of chain.
 * Eg.
 * TopSnackbar.make(view, msg, 5000)
 * .setData(data)
 * .setAction(actionText, listener)
 * .show();
 */
@SuppressWarnings({"unused", "UnusedReturnValue"})
public final class TopSnackbar {
    // ==============================
    // ========= [ CLASSES ] ========
    // ==============================

    /**
     * Visibility callbacks of a snackbar.
     */
    public interface Callback {
        /**
         * Called when shown.
         *
         * @param snack instance
         */
        void onShown(TopSnackbar snack);

        /**
         * Called when hidden with reason.
         *
         * @param snack instance
         * @param event event
         */
        void onDismissed(TopSnackbar snack, int event);
    }

    /**
     * PreShow callback.
     */
    public interface PreShowCallback {
        /**
         * Called before showing.
         *
         * @param snack instance
         * @return proceed (if false, wont continue more showing)
         */
        boolean onPreShow(TopSnackbar snack);
    }

    /**
     * Root view of R.layout.tsnackbar: the message and the action button in a row.
     */
    public static class TSnackLayout extends LinearLayout {
        /** Widest the snack may be, in dp; 0 or less for no limit. */
        int maxWidth;
        private LayoutStartingListener layoutStartingListener;

        /** Told on each layout pass, so a deferred slide-in can start once the height is known. */
        interface LayoutStartingListener {
            void onLayoutStarting(View layout);
        }

        public TSnackLayout(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        TextView getMessageView() {
            return findViewById(R.id.snackText);
        }

        TextView getActionView() {
            return findViewById(R.id.snackAction);
        }

        void setLayoutStartingListener(@Nullable LayoutStartingListener listener) {
            layoutStartingListener = listener;
        }

        /** True until the view has been laid out once, while its height is still unknown. */
        boolean isLayoutPending() {
            return !ViewCompat.isLaidOut(this);
        }

        /** Fades the children in while the container slides (see animateIn). */
        void animateChildrenIn(int delay, int duration) {
            fadeChildren(0f, 1f, delay, duration);
        }

        void animateChildrenOut(int delay, int duration) {
            fadeChildren(1f, 0f, delay, duration);
        }

        private void fadeChildren(float from, float to, int delay, int duration) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                child.setAlpha(from);
                ViewCompat.animate(child).alpha(to).setStartDelay(delay).setDuration(duration).start();
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            final int maxPx = (int) (maxWidth * getResources().getDisplayMetrics().density);
            if (maxPx > 0 && MeasureSpec.getSize(widthMeasureSpec) > maxPx)
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxPx, MeasureSpec.EXACTLY);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            super.onLayout(changed, l, t, r, b);
            if (layoutStartingListener != null)
                layoutStartingListener.onLayoutStarting(this);
        }
    }

    // ==============================
    // ======= [ CONSTANTS ] ========
    // ==============================
    static final int STATE_CLOSED = 0;
    // Lifecycle is CLOSED -> OPENING -> OPENED -> CLOSING -> CLOSED; values double as indexes into
    // stateNames, so order and range 0..3 must be kept.
    static final int STATE_OPENING = 1;
    static final int STATE_OPENED = 2;
    static final int STATE_CLOSING = 3;

    // hide reasons, indexes into hideReasons
    static final int HIDE_SWIPE = 1;
    // Hide reasons start at 1 because index 0 of hideReasons is a placeholder; adding a reason
    // means appending to both the constant list and the array.
    static final int HIDE_ACTION_BUTTON = 2;
    static final int HIDE_TIMEOUT = 3;
    static final int HIDE_MANUAL = 4;
    // Used when a newer snack replaces this one; for an indefinite snack the manager keeps it on
    // the stack so it can come back.
    static final int HIDE_OVERLAID = 5;

    private static final int ANIM_DURATION = 250;
    static final String[] hideReasons = {
            "HIDE_NONE", // not needed
            "HIDE_SWIPE",
            "HIDE_ACTION_BUTTON",
            "HIDE_TIMEOUT",
            "HIDE_MANUAL",
            "HIDE_OVERLAID"
    };
    static final String[] stateNames = {
            "CLOSED",
            "OPENING",
            "OPENED",
            "CLOSING"
    };

    // ==============================
    // ========= [ FIELDS ] =========
    // ==============================
    private final boolean invalid;

    // Shared by every snack; reset() nulls it, so snacks animated after reset() get a null
    // interpolator.
    public static Interpolator interpolator = new FastOutSlowInInterpolator();
    private ViewGroup parentView;
    private Context context;
    // current time minus duration, recorded for indefinite snacks when shown or updated
    long dismissTime;
    private TSnackLayout view;
    long showStartMillis;
    long hideStartMillis;
    private int state;
    private Callback callback;
    /**
     * Arbitrary data can be attached to each topSnackbar
     */
    private Object data;
    /**
     * Arbitrary tag. Not used internally
     */
    private String tag;
    PreShowCallback preShowCallback;
    Runnable timeoutRunnable;
    int duration;

    /**
     * Ctor
     *
     * @param parent   view
     * @param duration <= 0 for indefinite
     */
    private TopSnackbar(@Nullable ViewGroup parent, int duration) {
        // A snack made without a usable parent is inert: every public method checks this flag and
        // returns without touching the null view.
        invalid = parent == null;
        if (invalid) return; // not to be used

        this.context = parent.getContext();
        this.parentView = parent;
        this.duration = duration;
        // Inflated with the parent for layout params but not attached; attachment happens later in
        // showView(), so the params type decides whether swipe-to-dismiss is set up.
        this.view = ((TSnackLayout) LayoutInflater.from(context).inflate(R.layout.tsnackbar, parentView, false));
    }

    // ==============================
    // ============== [ CREATORS ] ==============
    // ==============================
    /**
     * Ctor
     *
     * @param view     location
     * @param text     message
     * @param duration <= 0 for indefinite
     * @return instance
     */
    @NonNull
    public static TopSnackbar make(@Nullable View view, @NonNull CharSequence text, int duration) {
        // findSuitableParent may still return null when no FrameLayout or CoordinatorLayout is an
        // ancestor, which also yields an invalid snack.
        return new TopSnackbar(view != null ? findSuitableParent(view) : null, duration).setMessage(text);
    }

    // ==============================
    // ============== [ METHODS ] ==============
    // ==============================
    private TopSnackbar setMessage(@NonNull CharSequence text) {
        if (invalid) return this;
        view.getMessageView().setText(text);
        return this;
    }

    static String stateName(int state) {
        // Throws ArrayIndexOutOfBoundsException for any state outside 0..3.
        return stateNames[state];
    }

    /**
     * Animates in
     */
    private void animateIn() {
        // Starts fully above its final spot; with height 0 (not yet measured) the slide is
        // invisible, which is why showView defers until layout.
        view.setTranslationY(-view.getHeight());
        ViewCompat.animate(view)
                .translationY(0f)
                .setInterpolator(interpolator)
                .setDuration(ANIM_DURATION)
                .setListener(new ViewPropertyAnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(View view) {
                        // Children start 70 ms into the 250 ms slide and finish with it, taking
                        // 180 ms.
                        TopSnackbar.this.view.animateChildrenIn(
                                70, // matches animate in delay
                                ANIM_DURATION - 70
                        );
                    }

                    @Override
                    public void onAnimationEnd(View view) {
                        // Manager is told before the client callback so the state is already
                        // OPENED when onShown runs.
                        SnackbarManager.getInstance().onShown(TopSnackbar.this);
                        if (callback != null) {
                            callback.onShown(TopSnackbar.this);
                        }
                    }
                })
                .start();
    }

    /**
     * Animates out
     *
     * @param reason for dismissing
     */
    private void animateOut(final int reason) {
        ViewCompat.animate(view)
                .translationY(-view.getHeight())
                .setInterpolator(interpolator)
                .setDuration(ANIM_DURATION)
                .setListener(new ViewPropertyAnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(View view) {
                        // Children fade over 180 ms of the 250 ms slide, so they are gone before
                        // the container finishes moving.
                        TopSnackbar.this.view.animateChildrenOut(0, 180);
                    }

                    @Override
                    public void onAnimationEnd(View view) {
                        dispatchDismiss(reason);
                    }
                })
                .start();
    }

    /**
     * After effects of dismissed
     *
     * @param reason dismissed by
     */
    private void dispatchDismiss(int reason) {
        // Client callback runs before the view is detached and before the manager advances, so a
        // new snack shown by the next one is not yet competing.
        final Callback cb = this.callback;
        if (cb != null) {
            cb.onDismissed(TopSnackbar.this, reason);
        }
        final ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
        }
        // Must be last: the manager may immediately show the next snack into the same parent.
        SnackbarManager.getInstance().onDismissed(this, reason);
    }

    /**
     * Destroy statics
     */
    public static void reset() {
        SnackbarManager.clearInstance();
        // Later getInstance() builds a fresh manager, dropping any queued or pending snacks.
        interpolator = null;
    }

    /**
     * Finds suitable parent for us.
     *
     * @param view located
     * @return parent
     */
    private static ViewGroup findSuitableParent(View view) {
        ViewGroup fallback = null;
        do {
            if (view instanceof CoordinatorLayout) {
                // We've found a CoordinatorLayout, use it
                return (ViewGroup) view;
            } else if (view instanceof FrameLayout) {
                // The activity content frame ends the search; an outer FrameLayout is never
                // preferred over it.
                if (view.getId() == android.R.id.content) {
                    // If we've hit the decor content view, then we didn't find a CoL in the
                    // hierarchy, so use it.
                    return (ViewGroup) view;
                } else {
                    // It's not the content view but we'll use it as our fallback
                    fallback = (ViewGroup) view;
                }
            } else if (view instanceof Toolbar) {
                // For a toolbar, the first ViewGroup sibling after it is used so the snack shows
                // below the toolbar rather than over it.
                Toolbar tb = (Toolbar) view;
                if (tb.getParent() instanceof ViewGroup) {
                    ViewGroup parent = (ViewGroup) tb.getParent();
                    if (parent.getChildCount() > 1) {
                        final int count = parent.getChildCount();
                        for (int i = 0; i < count; i++) {
                            if (parent.getChildAt(i) == tb) {
                                if (i < (count - 1)) {
                                    for (int j = i; j < count; j++) {
                                        // j + 1 can reach count on the last pass, where getChildAt
                                        // returns null and the instanceof check simply fails.
                                        final View sibling = parent.getChildAt(j + 1);
                                        if (sibling instanceof ViewGroup) {
                                            return (ViewGroup) sibling;
                                        }
                                    }
                                }
                                break;
                            }
                        }
                    }
                }
            }

            if (view != null) {
                // Else, we will loop and crawl up the view hierarchy and try to find a parent
                final ViewParent parent = view.getParent();
                // The walk stops at the root, whose parent is not a View.
                view = (parent instanceof View) ? (View) parent : null;
            }
        } while (view != null);
        // If we reach here then we didn't find a CoL or a suitable content view so we'll fallback
        return fallback;
    }

    /**
     * Checks the swipe behavior's drag state.
     *
     * @return whether a swipe is in progress
     */
    private boolean isBeingSwiped() {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp instanceof CoordinatorLayout.LayoutParams) {
            CoordinatorLayout.Behavior behavior =
                    ((CoordinatorLayout.LayoutParams) lp).getBehavior();
            // A drag state other than idle means the user is moving the view, so an exit animation
            // would fight the gesture.
            return behavior instanceof SwipeDismissBehavior
                    && ((SwipeDismissBehavior<?>) behavior).getDragState() != SwipeDismissBehavior.STATE_IDLE;
        }
        return false;
    }

    private void requestManualDismiss() {
        // Manual dismiss goes through the manager so a snack still opening is closed only once it
        // has opened.
        SnackbarManager.getInstance().setPending(this, HIDE_MANUAL);
    }
    // ==============================
    // =============== [ EVENTS ] ===============
    // ==============================
    private void enqueue() {
        SnackbarManager.getInstance().showOrQueue(this);
    }

    private void onActionClick(View.OnClickListener listener, boolean dismiss, View v) {
        listener.onClick(v);
        if (dismiss) {
            // The listener runs first, so it still sees the snack in its shown state.
            SnackbarManager.getInstance().setPending(this, HIDE_ACTION_BUTTON);
        }
    }

    private void onLayoutStarting(View layout) {
        AppLog.logDebug("layoutStarting snack=%s", this);
        // One-shot: cleared before animating so a later layout pass cannot slide the snack in
        // again.
        view.setLayoutStartingListener(null);
        animateIn();
    }

    private void setTextAndRefresh(CharSequence text) {
        setMessage(text);
        // Only matters for indefinite snacks, whose dismissTime is refreshed on text change.
        SnackbarManager.getInstance().recordDismissTime(this);
    }

    public TopSnackbar show() {
        AppLog.logObject(this);
        if (invalid) return this;

        // Queueing and view work must happen on the main thread; show() may be called from any
        // thread.
        UiUtils.runOnMainThread(this::enqueue);
        return this;
    }

    // ==============================
    // =========== [ SETTERS ] ===========
    // ==============================
    public TopSnackbar setAction(CharSequence text, View.OnClickListener listener) {
        return setActionWithDismiss(text, true, listener);
    }

    /**
     * A slightly modified version of SnackBar#setAction(CharSequence text, View.OnClickListener listener)
     * This one triggers dismissal of snackbar after user click.
     *
     * @param text             label of action btn
     * @param mustDismissOnUse true to dismiss on when action btn clicked (explicitly)
     * @param listener         of action btn
     * @return instance
     */
    public TopSnackbar setActionWithDismiss(CharSequence text, boolean mustDismissOnUse, View.OnClickListener listener) {
        if (invalid) return this;

        TextView actionView = view.getActionView();
        final View.OnClickListener onButtonClickListener;
        // Empty text or null listener hides the button and removes any earlier click handler.
        if (TextUtils.isEmpty(text) || listener == null) {
            actionView.setVisibility(View.GONE);
            onButtonClickListener = null;
        } else {
            actionView.setVisibility(View.VISIBLE);
            actionView.setText(text);
            onButtonClickListener = (view) -> onActionClick(listener, mustDismissOnUse, view);
        }

        actionView.setOnClickListener(onButtonClickListener);
        return this;
    }

    public TopSnackbar setActionTextColor(@ColorInt int color) {
        if (invalid) return this;

        view.getActionView().setTextColor(color);
        return this;
    }

    public TopSnackbar setMaxWidth(int widthDp) {
        if (invalid) return this;

        view.maxWidth = widthDp;
        return this;
    }

    // Entering OPENING or CLOSING stamps the start time and clears the other stamp; OPENED and
    // CLOSED clear both. Non-zero stamps are what the stuck check looks at.
    final void setState(int state) {
        this.state = state;
        switch (state) {
            case STATE_CLOSING:
                this.hideStartMillis = System.currentTimeMillis();
                // fall-through
            case STATE_OPENED:
                this.showStartMillis = 0;
                break;
            case STATE_OPENING:
                this.showStartMillis = System.currentTimeMillis();
                // fall-through
            case STATE_CLOSED:
                this.hideStartMillis = 0;
                break;
            default:
                break;
        }
    }

    public TopSnackbar setTag(String tag) {
        if (invalid) return this;

        this.tag = tag;
        return this;
    }

    /**
     * Attach a data object to the topSnackbar.
     *
     * @param data of interest
     * @return topSnackbar object
     */
    public TopSnackbar setData(Object data) {
        if (invalid) return this;

        this.data = data;
        return this;
    }

    /**
     * Attach a pre-show callback to the topSnackbar.
     *
     * @param callback to attach
     * @return topSnackbar object
     */
    public TopSnackbar setPreShowCallback(PreShowCallback callback) {
        if (invalid) return this;

        this.preShowCallback = callback;
        return this;
    }


    /**
     * Adds the view to its parent and animates it in;
     * Should be in synch with {@link TSnackLayout#animateChildrenIn(int, int)}
     */
    final void showView() {
        // Add our custom-views to the CoordinatorLayout/FrameLayout
        if (view.getParent() == null) {
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            if (lp instanceof CoordinatorLayout.LayoutParams) {
                // If our LayoutParams are from a CoordinatorLayout, we'll setup our Behavior
                SwipeDismissBehavior<TSnackLayout> behavior = new SwipeDismissBehavior<>();
                // Swipe begins fading at 10% of the width and is fully faded at 60%.
                behavior.setStartAlphaSwipeDistance(0.1f);
                behavior.setEndAlphaSwipeDistance(0.6f);
                behavior.setSwipeDirection(SwipeDismissBehavior.SWIPE_DIRECTION_START_TO_END);
                behavior.setListener(new SwipeDismissBehavior.OnDismissListener() {
                    @Override
                    public void onDragStateChanged(int state) {
                        // empty
                    }

                    @Override
                    public void onDismiss(View view) {
                        // re-inflate the view as it is on a transition
                        view = LayoutInflater.from(context).inflate(R.layout.tsnackbar, parentView, false);
                        TopSnackbar.this.view = (TSnackLayout) view;
                        SnackbarManager.getInstance().setPending(TopSnackbar.this, HIDE_SWIPE);
                    }
                });
                ((CoordinatorLayout.LayoutParams) lp).setBehavior(behavior);
            }

            parentView.addView(view);
        }

        // A view added this pass has no height yet, so the slide waits for layout.
        if (view.isLayoutPending()) {
            // If the view is going to be laid out then defer
            view.setLayoutStartingListener(this::onLayoutStarting);
        } else {
            // Otherwise, we can animate in here
            animateIn();
        }
    }

    /**
     * Updates text.
     *
     * @param text new text
     * @return instance
     */
    public TopSnackbar updateText(@NonNull CharSequence text) {
        if (invalid) return this;

        // fixme do we really need to post on UI thread?
        UiUtils.runOnMainThread(() -> setTextAndRefresh(text));
        return this;
    }

    /**
     * dismiss the bar
     *
     * @return instance
     */
    public TopSnackbar dismiss() {
        AppLog.logObject(this);
        if (invalid) return this;

        UiUtils.runOnMainThread(this::requestManualDismiss);
        return this;
    }

    /**
     * Called when being recycled
     */
    final void recycle() {
        // refresh old view data
        final ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
        }
        view.setVisibility(View.INVISIBLE);
        // A fresh view is needed because the old one may hold swipe offsets or animation state;
        // the snack can then be shown again.
        view = ((TSnackLayout) LayoutInflater.from(context).inflate(R.layout.tsnackbar, parentView, false));
        setState(STATE_CLOSED);
    }

    // ==============================
    // =========== [ GETTERS ] ===========
    // ==============================
    final int getState() {
        return state;
    }

    @Nullable
    public Object getData() {
        return data;
    }

    /**
     * Dismisses the topSnackbar, animating it out when it is visible and not being swiped
     *
     * @param dismissType reason
     */
    final void dismissWithAnimation(int dismissType) {
        // Handle the case where the topSnackbar is already gone, but the manager so far
        // still thinks it's shown. This can happen during transitions
        // in which it is being dismissed as user closes the page
        if (view.getVisibility() != View.VISIBLE || isBeingSwiped()) {
            dispatchDismiss(dismissType);
        } else {
            animateOut(dismissType);
        }
    }

    @Override
    public String toString() {
        // App.locale keeps number and text formatting fixed for log output.
        return invalid ? "[INVALID]" : String.format(App.locale, "[tag:%s state:%s]", tag, stateName(state));
    }

}
