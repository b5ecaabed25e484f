/*
 * Wraps WebView calls so page loads can be timed. Each load method calls the matching method on
 * the platform or X5 WebView, then records a PageLoad for that view in a shared map. When a
 * progress callback reaches 100, it removes that entry and reports the elapsed time to
 * ResourceReporter. The client setters only pass the client on to the view.
 */
package com.tordenix.rum.android.sdk.webview;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tordenix.rum.android.sdk.resource.ResourceReporter;
import com.tordenix.rum.android.sdk.time.Clock;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Passes each load and client call on to the WebView, the platform's or X5's, unchanged, and
 * records a page load as a resource: from the load call to the progress reaching 100.
 */
public final class WebViewTracker {
    /**
     * Weak keys let an entry go once its view is no longer referenced elsewhere, and the wrapper
     * adds the locking that WeakHashMap itself lacks; each view holds at most one load.
     */
    private static final Map<View, PageLoad> pageLoads = Collections.synchronizedMap(new WeakHashMap<>());

    /** A page load under way: its URL, method and start. */
    private static final class PageLoad {
        final String url;
        final String method;
        /**
         * Taken when begin builds the record, which is after the view's load method has returned.
         */
        final long startNanos = Clock.nanoTime();

        PageLoad(String url, String method) {
            this.url = url;
            this.method = method;
        }
    }

    private WebViewTracker() {
    }

    public static void onProgressChanged(WebView webView, int newProgress) {
        progress(webView, newProgress);
    }

    public static void onX5ProgressChanged(com.tencent.smtt.sdk.WebView webView, int newProgress) {
        progress(webView, newProgress);
    }

    public static void setWebChromeClient(WebView webView, WebChromeClient client) {
        webView.setWebChromeClient(client);
    }

    public static void setX5WebChromeClient(com.tencent.smtt.sdk.WebView webView, com.tencent.smtt.sdk.WebChromeClient client) {
        webView.setWebChromeClient(client);
    }

    public static void setWebViewClient(WebView webView, WebViewClient client) {
        webView.setWebViewClient(client);
    }

    public static void setX5WebViewClient(com.tencent.smtt.sdk.WebView webView, com.tencent.smtt.sdk.WebViewClient client) {
        webView.setWebViewClient(client);
    }

    public static void loadData(View webView, String data, String mimeType, String encoding) {
        if (webView instanceof WebView) {
            ((WebView) webView).loadData(data, mimeType, encoding);
        } else if (webView instanceof com.tencent.smtt.sdk.WebView) {
            ((com.tencent.smtt.sdk.WebView) webView).loadData(data, mimeType, encoding);
        }
        // Loaded data has no URL, so the load is recorded under its MIME type: text/html becomes
        // data:text/html.
        begin(webView, "data:" + mimeType, "GET");
    }

    public static void loadDataWithBaseURL(View webView, String baseUrl, String data, String mimeType, String encoding,
                                           String historyUrl) {
        if (webView instanceof WebView) {
            ((WebView) webView).loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        } else if (webView instanceof com.tencent.smtt.sdk.WebView) {
            ((com.tencent.smtt.sdk.WebView) webView).loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        }
        // The base URL is recorded as the resource URL; the history URL is not used for tracking.
        begin(webView, baseUrl, "GET");
    }

    public static void postUrl(View webView, String url, byte[] postData) {
        if (webView instanceof WebView) {
            ((WebView) webView).postUrl(url, postData);
        } else if (webView instanceof com.tencent.smtt.sdk.WebView) {
            ((com.tencent.smtt.sdk.WebView) webView).postUrl(url, postData);
        }
        // Recorded with method POST; the post data itself is not reported.
        begin(webView, url, "POST");
    }

    /** Without headers the view's loadUrl(url) is called, with them loadUrl(url, headers). */
    public static void loadUrl(View webView, String url, Map<String, String> additionalHttpHeaders) {
        if (webView instanceof WebView) {
            // A null header map picks the one-argument overload; an empty map is passed on as it
            // is.
            if (additionalHttpHeaders == null) {
                ((WebView) webView).loadUrl(url);
            } else {
                ((WebView) webView).loadUrl(url, additionalHttpHeaders);
            }
        } else if (webView instanceof com.tencent.smtt.sdk.WebView) {
            if (additionalHttpHeaders == null) {
                ((com.tencent.smtt.sdk.WebView) webView).loadUrl(url);
            } else {
                ((com.tencent.smtt.sdk.WebView) webView).loadUrl(url, additionalHttpHeaders);
            }
        }
        begin(webView, url, "GET");
    }

    private static void begin(View webView, String url, String method) {
        if (webView != null) {
            // Replaces any earlier load of the same view that has not reached 100 yet, so only the
            // latest load is timed.
            pageLoads.put(webView, new PageLoad(url, method));
        }
    }

    private static void progress(View webView, int newProgress) {
        if (newProgress < 100) {
            return;
        }
        // Removing the entry reports each load once; later 100 callbacks for the same view find
        // nothing until the next load begins.
        PageLoad load = pageLoads.remove(webView);
        if (load != null) {
            // The duration is passed in nanoseconds: a load begun at 2,000,000,000 and finished at
            // 2,300,000,000 gives 300,000,000.
            ResourceReporter.report("webview", load.url, load.method, null, Clock.nanoTime() - load.startNanos);
        }
    }
}
