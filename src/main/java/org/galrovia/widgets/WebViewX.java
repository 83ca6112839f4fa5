/*
 * Extends WebView with JavaScript enabled and a bridge object exposed to page scripts as android,
 * through which scripts pass numeric or string results back to Java. Each resolve call registers a
 * callback under a fresh id in a static table and embeds that id in a javascript: URL. The
 * matching bridge method removes the callback by id, stores the value in it and posts it to the UI
 * handler, or to the view's own queue if none is set. A loaded flag tracks page loads, an
 * after-load callback runs once when a page finishes, and a touch listener can swallow touch
 * events.
 */
package org.galrovia.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;
import androidx.collection.SparseArrayCompat;

import app.util.AppLog;

/**
 * WebView with a JS bridge that hands results back to Java callbacks.
 * <li> Using the bridge we implement {@link #loadUrlThen} and the resolve methods for JS callbacks.
 * <li> Using an onTouch listener touch events can be blocked.
 */
public class WebViewX extends WebView {

    /**
     * Shared by all instances and locked on itself, because bridge methods are called on a WebView
     * background thread rather than the UI thread.
     */
    private static final SparseArrayCompat<WebViewCallback> callbacks = new SparseArrayCompat<>();
    /**
     * Next callback id; it is only read and incremented while holding the callbacks lock, so ids
     * are unique across instances.
     */
    private static int nextId;

    /**
     * When null, callbacks are posted with the view's own post.
     */
    private Handler uiHandler;
    private WebViewCallback afterLoad;
    private DoubleCallback verseCallback;
    /**
     * Cleared by loadUrl for non-javascript URLs and set again in onPageFinished.
     */
    private boolean pageLoaded;
    private boolean blockTouch;

    public WebViewX(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSettings();
    }

    /**
     * Sets the callback's webView before posting, so run() can reach the view that produced the
     * result.
     */
    private void postToUi(WebViewCallback callback) {
        callback.webView = this;
        if (uiHandler == null) {
            post(callback);
        } else {
            uiHandler.post(callback);
        }
    }

    @SuppressLint({"AddJavascriptInterface", "SetJavaScriptEnabled", "ClickableViewAccessibility"})
    private void initSettings() {
        // Skips WebView setup in the layout editor preview.
        if (isInEditMode()) {
            return;
        }
        var s = getSettings();

        s.setAllowFileAccess(true);             // allow load of file:// url
        s.setJavaScriptEnabled(true);           // permit JS to execute
        s.setAllowContentAccess(true);          // allow load of content:// url
        s.setAllowFileAccessFromFileURLs(true);
        s.setAllowUniversalAccessFromFileURLs(false);

        // Page scripts call the JsBridge methods as android.name(...), which is how the
        // javascript: URLs built by the resolve methods report back here.
        addJavascriptInterface(new JsBridge(), "android");

        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                pageLoaded = true;
                if (afterLoad != null) {
                    // Cleared before running so it fires for one page load only; a callback that
                    // sets a new afterLoad inside run() keeps it for the next page.
                    WebViewCallback callback = afterLoad;
                    afterLoad = null;
                    callback.webView = WebViewX.this;
                    callback.run();
                }
            }
        });

        // When blockTouch is true the listener consumes every touch event before the WebView
        // handles it.
        setOnTouchListener((WebViewX.this::handleTouch));
    }

    private boolean handleTouch(View v, MotionEvent event) {
        return blockTouch;
    }

    private int registerCallback(WebViewCallback cb) {
        synchronized (callbacks) {
            int id = nextId++;
            callbacks.put(id, cb);
            return id;
        }
    }

    @Nullable
    private WebViewCallback takeCallback(int id) {
        synchronized (callbacks) {
            // Getting and then removing makes each id resolvable once; a second result for the
            // same id finds null and is dropped by the bridge.
            var  cb = callbacks.get(id);
            callbacks.remove(id);
            return cb;
        }
    }

    @Override
    public void destroy() {
        AppLog.logDebug("tag=%s", getTag());
        clearHistory();
        clearCache(true);
        // Goes through super.loadUrl, so the pageLoaded flag is not touched here.
        super.loadUrl("about:blank");
        super.destroy();
    }

    public void resolveDouble(String jsExpression, DoubleCallback callback) {
        // jsExpression is pasted verbatim into the script, so it must be a valid JS expression:
        // window.scrollY with id 5 becomes javascript:android.jsDblResult(window.scrollY,5).
        // Because super.loadUrl is used, pageLoaded stays as it is.
        super.loadUrl("javascript:android.jsDblResult(" + jsExpression + "," + registerCallback(callback) + ")");
    }

    public void resolveDoubleArray(String jsExpression, DoubleArrayCallback callback) {
        // Follows the same pattern as resolveDouble but is answered by jsDblArrResult into a
        // DoubleArrayCallback.
        super.loadUrl("javascript:android.jsDblArrResult(" + jsExpression + "," + registerCallback(callback) + ")");
    }

    public boolean isPageLoaded() {
        return pageLoaded;
    }

    // any url other than a javascript: call starts a new page load
    @Override
    public void loadUrl(String url) {
        if (!url.startsWith("javascript:")) {
            pageLoaded = false;
        }
        super.loadUrl(url);
    }

    public void loadUrlThen(String url, @Nullable WebViewCallback callback) {
        AppLog.logDebug("url=%s", url);
        // Set before loading, so this load's onPageFinished picks it up and clears it; passing
        // null cancels any pending callback.
        afterLoad = callback;
        loadUrl(url);
    }

    /**
     * Starts no load, unlike loadUrlThen; the callback waits for the next onPageFinished.
     */
    public void setAfterLoad(WebViewCallback afterLoad) {
        this.afterLoad = afterLoad;
    }

    public void setBlock(boolean block) {
        blockTouch = block;
    }

    public void setUiHandler(Handler handler) {
        uiHandler = handler;
    }

    public void setVerseSelected(DoubleCallback verseSelected) {
        this.verseCallback = verseSelected;
    }

    /*
        JS ==> Java
    */
    private class JsBridge {
        @SuppressWarnings("unused")
        @JavascriptInterface
        public void jsDblArrResult(double[] result, int cbId) {
            // The id must come from resolveDoubleArray, whose callback has this type; the callback
            // object itself carries the value to the UI thread.
            var cb = (DoubleArrayCallback) takeCallback(cbId);
            if (cb != null) {
                cb.values = result;
                postToUi(cb);
            }
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void jsDblResult(double result, int cbId) {
            var cb = (DoubleCallback) takeCallback(cbId);
            if (cb != null) {
                cb.value = result;
                postToUi(cb);
            }
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void jsStrArrResult(String[] result, int cbId) {
            var cb = (StringArrayCallback) takeCallback(cbId);
            if (cb != null) {
                cb.values = result;
                postToUi(cb);
            }
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void jsStrResult(String result, int cbId) {
            var cb = (StringCallback) takeCallback(cbId);
            if (cb != null) {
                cb.value = result;
                postToUi(cb);
            }
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void log(String debug) {
            // Tags the log line with the view's tag so output from different instances can be told
            // apart.
            AppLog.logMessage("JS(%s)>%s", getTag(), debug);
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void verseSelected(double verseNo) {
            // Unlike resolve results, this one callback stays set and is reused, so each selection
            // overwrites value and posts it again.
            if (verseCallback != null) {
                verseCallback.value = verseNo;
                postToUi(verseCallback);
            }
        }
    }

    /*
      Callback classes
    */
    public abstract static class StringArrayCallback extends WebViewCallback {
        protected String[] values;
    }

    public abstract static class StringCallback extends WebViewCallback {
        protected String value;
    }

    public abstract static class DoubleArrayCallback extends WebViewCallback {
        protected double[] values;
    }

    public abstract static class DoubleCallback extends WebViewCallback {
        protected double value;
    }

    /**
     * Base for all result callbacks: run() executes on the UI handler or the view's queue, with
     * webView set to the view that reported the result.
     */
    public abstract static class WebViewCallback implements Runnable {
        protected WebViewX webView;
    }
}
