/*
 * Static hooks that forward UI callbacks, WebView loads and HTTP client creation to tracking code.
 * Click paths take one of two routes: some hand their arguments straight to a CaptureActionService
 * handler, and others build a target string with ViewInfoExtractor and pass it through clickView
 * to recordCustomAction. WebView methods wrap a WebViewTracker call in start and end debug logs.
 * The OkHttp methods ask a tracker for an instrumented object and fall back to the plain one when
 * it returns null. No state is kept between calls, and no method depends on another having run
 * first.
 */
package com.tordenix.rum.android.sdk.track;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.RadioGroup;

import com.tordenix.rum.android.sdk.util.ClassUtils;
import com.tordenix.rum.android.sdk.util.ApplicationChecker;
import com.tordenix.rum.android.sdk.util.ViewInfoExtractor;
import com.tordenix.rum.android.sdk.log.LogUtils;
import com.tordenix.rum.android.sdk.webview.WebViewTracker;
import com.tordenix.rum.android.sdk.app.AppContextProvider;
import com.tordenix.rum.android.sdk.urlconnection.UrlConnectionTracker;
import com.tordenix.rum.android.sdk.okhttp2.OkHttp2Tracker;
import com.tordenix.rum.android.sdk.okhttp.OkHttpBuilderTracker;
import com.tordenix.rum.capture.action.CaptureActionService;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import android.webkit.WebView;

import http.HttpClientConfig;
import http.TrackedHttpClient;

import java.net.URLConnection;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import org.chromium.net.ExperimentalCronetEngine;

public class TrackInstrument {

    /**
     * Log tag passed to every LogUtils call in this class.
     */
    public static final String TAG = "TrackInstrument";

    /**
     * Only logs a warning; the class argument is never read and nothing is recorded.
     */
    public static void activityOnCreate(Class<?> cls) {
        LogUtils.warn(TAG, "activity on create deprecated!");
    }

    public static void activityOnDestroy(Class<?> cls) {
        LogUtils.warn(TAG, "activity on destroy deprecated!");
    }

    public static void startActivityByWay(Boolean way, Intent intent) {

    }

    /**
     * Hands back the same Runnable instance, so the caller runs its own object unchanged.
     */
    public static Runnable wrapRunnable(Runnable runnable) {
        return runnable;
    }

    /**
     * Only tracker is used: it is logged at warn level and recorded as a custom action of type
     * "click". The cls, id and viewName arguments are not read here, so callers that extract them
     * only spend the work of extracting them.
     */
    public static void clickView(Class<?> cls, String id, String viewName, String tracker) {
        LogUtils.warn(TAG, "The vtp of current action event is: %s", tracker);
        CaptureActionService.recordCustomAction(tracker, "click");
    }

    /**
     * Both arguments are checked before any extraction. Any exception from ViewInfoExtractor or
     * from recording is caught and logged, so it never reaches the menu callback that made the
     * call. The menu item's id string becomes the recorded tracker.
     */
    public static void trackMenuItem(Object className, MenuItem menuItem) {
        try {
            if (className == null || menuItem == null) {
                LogUtils.error(TAG, "trace menu failed, object or menuItem is null.");
                return;
            }
            clickView(
                ViewInfoExtractor.getTargetClass(className),
                ViewInfoExtractor.getTargetId(className),
                ViewInfoExtractor.getTargetName(className),
                ViewInfoExtractor.getMenuItemId(menuItem));
        } catch (Exception e) {
            LogUtils.error(TAG, "trace menu failed, e: %s", e.getMessage());
        }
    }

    /**
     * This overload skips clickView and the extractor entirely and passes the item straight to the
     * capture service.
     */
    public static void trackMenuItem(MenuItem menuItem) {
        CaptureActionService.onMenuItemClick(menuItem);
    }

    public static void trackTabHost(String tabId) {
        CaptureActionService.recordClickAction(tabId);
    }

    /**
     * Reads the pressed state from the view, so only clicks on a pressed view are recorded. A null
     * view throws inside the try and is logged rather than thrown to the caller.
     */
    public static void trackViewOnClick(Object className, View view) {
        try {
            trackViewOnClick(className, view, view.isPressed());
        } catch (Exception e) {
            LogUtils.error(TAG, "trace view on click failed, e: %s", e.getMessage());
        }
    }

    public static void trackViewOnClick(View view) {
        CaptureActionService.onViewClick(view);
    }

    /**
     * When isPressed is false the method returns without recording. For example, a call with false
     * records nothing, while the same call with true records the getViewTarget string as a "click"
     * action.
     */
    public static void trackViewOnClick(Object className, View view, boolean isPressed) {
        if (isPressed) {
            try {
                clickView(
                    ViewInfoExtractor.getTargetClass(className),
                    ViewInfoExtractor.getTargetId(className),
                    ViewInfoExtractor.getTargetName(className),
                    ViewInfoExtractor.getViewTarget(view));
            } catch (Exception e) {
                LogUtils.error(TAG, "trace view on click failed, e: %s", e.getMessage());
            }
        }
    }

    public static void trackViewOnTouch(View view, MotionEvent motionEvent) {
        CaptureActionService.onViewTouch(view, motionEvent);
    }

    public static void trackListView(AdapterView<?> adapterView, View view, int position) {
        CaptureActionService.onItemClick(adapterView, view, position);
    }

    public static void trackExpandableListViewOnChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition) {
        CaptureActionService.onChildClick(parent, view, groupPosition, childPosition);
    }

    public static void trackExpandableListViewOnGroupClick(ExpandableListView parent, View view, int position) {
        // Passes true for the pressed flag, so a group click is recorded without checking the
        // view's state. The parent and position arguments are not forwarded.
        trackViewOnClick(null, view, true);
    }

    public static void trackDialog(DialogInterface dialog, int which) {
        CaptureActionService.onDialogClick(dialog, which);
    }

    public static void trackRadioGroup(RadioGroup radioGroup, int checkId) {
        CaptureActionService.onRadioCheckChanged(radioGroup, checkId);
    }

    public static void onProgressChanged(WebView webView, int newProgress) {
        WebViewTracker.onProgressChanged(webView, newProgress);
    }

    /**
     * The X5 view goes to a tracker method separate from the one for android.webkit.WebView.
     */
    public static void onX5ProgressChanged(com.tencent.smtt.sdk.WebView webView, int newProgress) {
        WebViewTracker.onX5ProgressChanged(webView, newProgress);
    }

    public static void setWebChromeClient(WebView webView, WebChromeClient webChromeClient) {
        WebViewTracker.setWebChromeClient(webView, webChromeClient);
    }

    /**
     * The X5 client types differ from the platform ones, so each setter has its own tracker
     * method.
     */
    public static void setX5WebChromeClient(com.tencent.smtt.sdk.WebView webView, com.tencent.smtt.sdk.WebChromeClient webChromeClient) {
        WebViewTracker.setX5WebChromeClient(webView, webChromeClient);
    }

    public static void setWebViewClient(WebView webView, WebViewClient webViewClient) {
        WebViewTracker.setWebViewClient(webView, webViewClient);
    }

    public static void setX5WebViewClient(com.tencent.smtt.sdk.WebView webView, com.tencent.smtt.sdk.WebViewClient webViewClient) {
        WebViewTracker.setX5WebViewClient(webView, webViewClient);
    }

    /**
     * The start and end logs bracket the tracker call, so a "start" with no matching "end" in the
     * log shows that the tracker call threw.
     */
    public static void loadData(View webView, String data, String mimeType, String encoding) {
        LogUtils.debug(TAG, "<loadData> start");
        WebViewTracker.loadData(webView, data, mimeType, encoding);
        LogUtils.debug(TAG, "<loadData> end");
    }

    public static void loadDataWithBaseURL(View webView, String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        LogUtils.debug(TAG, "<loadDataWithBaseURL> start, url: %s", baseUrl);
        WebViewTracker.loadDataWithBaseURL(webView, baseUrl, data, mimeType, encoding, historyUrl);
        LogUtils.debug(TAG, "<loadDataWithBaseURL> end");
    }

    public static void postUrl(View webView, String url, byte[] postData) {
        LogUtils.debug(TAG, "<postUrl> start, url: %s", url);
        WebViewTracker.postUrl(webView, url, postData);
        LogUtils.debug(TAG, "<postUrl> end");
    }

    public static void loadUrl(View webView, String url) {
        // Forwards null as the header map, so both loadUrl forms reach the tracker through one
        // path.
        loadUrl(webView, url, null);
    }

    public static void loadUrl(View webView, String url, Map<String, String> additionalHttpHeaders) {
        LogUtils.debug(TAG, "<loadUrl> start, url: %s", url);
        WebViewTracker.loadUrl(webView, url, additionalHttpHeaders);
        LogUtils.debug(TAG, "<loadUrl> end");
    }

    public static void loadX5Url(com.tencent.smtt.sdk.WebView webView, String url) {
        // Forwards null headers, in the same way as the View overload.
        loadX5Url(webView, url, null);
    }

    public static void loadX5Url(com.tencent.smtt.sdk.WebView webView, String url,
                                 Map<String, String> additionalHttpHeaders) {
        LogUtils.debug(TAG, "<loadX5Url> start, url: %s", url);
        // Reuses the same WebViewTracker.loadUrl that the View overload calls, with only the log
        // text differing.
        WebViewTracker.loadUrl(webView, url, additionalHttpHeaders);
        LogUtils.debug(TAG, "<loadX5Url> end");
    }

    public static void loadX5Data(com.tencent.smtt.sdk.WebView webView, String data, String mimeType, String encoding) {
        LogUtils.debug(TAG, "<loadX5Data> start");
        // Goes to the same WebViewTracker.loadData as the View overload.
        WebViewTracker.loadData(webView, data, mimeType, encoding);
        LogUtils.debug(TAG, "<loadX5Data> end");
    }

    public static void loadX5DataWithBaseURL(com.tencent.smtt.sdk.WebView webView, String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        LogUtils.debug(TAG, "<loadX5DataWithBaseURL> start, url: %s", baseUrl);
        WebViewTracker.loadDataWithBaseURL(webView, baseUrl, data, mimeType, encoding, historyUrl);
        LogUtils.debug(TAG, "<loadX5DataWithBaseURL> end");
    }

    public static void postX5Url(com.tencent.smtt.sdk.WebView webView, String url, byte[] postData) {
        LogUtils.debug(TAG, "<postX5Url> start, url: %s", url);
        WebViewTracker.postUrl(webView, url, postData);
        LogUtils.debug(TAG, "<postX5Url> end");
    }

    /**
     * Builds and returns the engine from the given builder with no tracking added here.
     */
    public static ExperimentalCronetEngine trackCronetBuilder(ExperimentalCronetEngine.Builder builder) {
        return builder.build();
    }

    public static Call trackOkHttp2Client(OkHttpClient okHttpClient, Request request) {
        // A null result from the tracker means no instrumented call was made. The fallback to
        // okHttpClient.newCall keeps the caller's request working either way.
        Call result = OkHttp2Tracker.trackCall(okHttpClient, request);
        return result != null ? result : okHttpClient.newCall(request);
    }

    public static TrackedHttpClient trackOkHttpBuilder(HttpClientConfig config)
            throws KeyStoreException, NoSuchAlgorithmException {
        // When the tracker returns null, a plain TrackedHttpClient is built from the same config.
        // The declared checked exceptions propagate to the caller instead of being logged.
        TrackedHttpClient client = OkHttpBuilderTracker.trackBuilder(config);
        return client != null ? client : new TrackedHttpClient(config);
    }

    public static URLConnection trackHttpUrlConnection(URLConnection connection) {
        // Returns whatever the tracker returns with no null fallback, unlike the two OkHttp
        // methods above.
        return UrlConnectionTracker.trackConnection(connection);
    }

    public static void startApp(Application application) {
        try {
            // When the argument is null, the application comes from AppContextProvider instead.
            Application currentApplication = application;
            if (currentApplication == null) {
                currentApplication = AppContextProvider.getApplication();
            }
            // Proceeds only for an application that passes ApplicationChecker, whether it was
            // passed in or looked up.
            if (currentApplication != null && ApplicationChecker.isValidApplication(currentApplication)) {
                Class<?> applicationClass = ClassUtils.findClass();
                // Only the passed-in application is checked; the result of the check is not used.
                if (application != null && applicationClass != null) {
                    applicationClass.isInstance(application);
                }
            }
        } catch (Exception e) {
            // Every exception in startApp is caught and only logged, so a failure here never stops
            // the caller's startup code.
            LogUtils.error(TAG, "start app failed, err: %s", e.getMessage());
        }
    }

}
