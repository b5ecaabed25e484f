/*
 * Tests the static hooks of TrackInstrument that instrumented app code calls for clicks, WebViews,
 * HTTP clients and start-up, and checks what reaches the SDK's collector. Each test starts the SDK
 * with every collector on and each event sent at once. A local HTTP server records the headers of
 * each request and answers "ok". The events method reads events back by polling the collector. The
 * trace method swaps the tracing rules mid-test by feeding a new config straight to ConfigManager.
 */
package com.tordenix.rum.android.sdk.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.MotionEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.tordenix.rum.RumTestSupport;
import com.tordenix.rum.config.ConfigManager;

import http.HttpClientConfig;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.chromium.net.ExperimentalCronetEngine;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import stubs.Collector;

@RunWith(RobolectricTestRunner.class)
public class TrackInstrumentTest {
    private Collector collector;
    private HttpServer server;
    /**
     * Synchronized because the server's handler thread adds to it while the test thread reads.
     * Requests are made one after another, so index i holds the i-th request.
     */
    private final List<Map<String, List<String>>> requestHeaders = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        collector = RumTestSupport.startSdk(RumTestSupport.CONFIG);
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            requestHeaders.add(exchange.getRequestHeaders());
            // A path of /missing answers 404 and every other path answers 200. The body is always
            // the two bytes "ok", which matches the declared length of 2.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, 2);
            exchange.getResponseBody().write("ok".getBytes());
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
        collector.close();
    }

    private String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    private void trace(String rules) {
        // Inserts a "tracing" entry just before "collectors" in the default config, so the
        // collectors and report settings stay the default ones.
        String config = RumTestSupport.CONFIG.replace("\"collectors\"", "\"tracing\":" + rules + ",\"collectors\"");
        ConfigManager.configCallback(config, null, null);
    }

    private List<JSONObject> events(String eventType, int count) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        // Polls every 50 ms for up to 5 s and rescans all collector events on each pass, until at
        // least count attributes of the event type are found. On timeout it returns what it has,
        // so callers check the size or index themselves.
        for (int waited = 0; waited < 5000 && found.size() < count; waited += 50) {
            // Only the first pass skips the sleep, since found is always empty when waited is 0.
            Thread.sleep(found.isEmpty() && waited == 0 ? 0 : 50);
            found.clear();
            for (JSONObject event : collector.events()) {
                if (event.getJSONObject("attributes").optString("event_type").equals(eventType)) {
                    found.add(event.getJSONObject("attributes"));
                }
            }
        }
        return found;
    }

    @Test
    public void clickEntryPointsReachTheActionCapture() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Button button = new Button(activity);
        // With no text set, this button appears in the expected list under the entry name of this
        // id, button1.
        button.setId(android.R.id.button1);
        RoboMenuItem item = new RoboMenuItem(3);
        item.setTitle("Share");
        AlertDialog dialog = new AlertDialog.Builder(activity).setNegativeButton("Cancel", null).create();
        dialog.show();

        TrackInstrument.clickView(Activity.class, "id", "name", "banner");
        TrackInstrument.trackViewOnClick(activity, button);
        // Seventeen calls are made in this block but fourteen names are expected, so three calls
        // add no action.
        TrackInstrument.trackViewOnClick(activity, null);
        button.setPressed(true);
        TrackInstrument.trackViewOnClick(activity, button);
        TrackInstrument.trackViewOnClick(button);
        TrackInstrument.trackMenuItem(activity, item);
        TrackInstrument.trackMenuItem(null, item);
        TrackInstrument.trackMenuItem(item);
        TrackInstrument.trackListView(new ListView(activity), button, 1);
        TrackInstrument.trackExpandableListViewOnChildClick(new ExpandableListView(activity), button, 0, 1);
        TrackInstrument.trackExpandableListViewOnGroupClick(new ExpandableListView(activity), button, 0);
        TrackInstrument.trackDialog(dialog, DialogInterface.BUTTON_NEGATIVE);
        TrackInstrument.trackRadioGroup(new RadioGroup(activity), 1);
        TrackInstrument.trackTabHost("tab_orders");
        TrackInstrument.trackViewOnTouch(button, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        Button pay = new Button(activity);
        pay.setText("Pay");
        pay.setPressed(true);
        TrackInstrument.trackViewOnClick(activity, pay);
        TextView header = new TextView(activity);
        header.setText("Fruit");
        TrackInstrument.trackExpandableListViewOnGroupClick(new ExpandableListView(activity), header, 0);

        List<String> names = new ArrayList<>();
        for (JSONObject action : events("action", 14)) {
            names.add(action.getString("action.name"));
        }
        // Names come from the view id, the menu item's title or its id 3 as "0x3", the dialog
        // button's text, the RadioGroup's class name since it has no id, the tab label, or a
        // view's text. The list is in order of arrival.
        assertEquals(List.of("banner", "button1", "button1", "0x3", "Share", "button1", "button1", "button1", "Cancel",
                "RadioGroup", "tab_orders", "button1", "Pay", "Fruit"), names);
    }

    @Test
    public void webViewHooksReachTheViewAndRecordThePageLoad() throws Exception {
        WebView webView = new WebView(RuntimeEnvironment.getApplication());
        WebViewClient client = new WebViewClient();
        WebChromeClient chrome = new WebChromeClient();
        TrackInstrument.setWebViewClient(webView, client);
        TrackInstrument.setWebChromeClient(webView, chrome);
        // The hooks set the given clients on the WebView unchanged.
        assertSame(client, shadowOf(webView).getWebViewClient());
        assertSame(chrome, shadowOf(webView).getWebChromeClient());

        TrackInstrument.loadUrl(webView, "https://shop.example/home", Map.of("X-A", "1"));
        assertEquals("https://shop.example/home", shadowOf(webView).getLastLoadedUrl());
        assertEquals(Map.of("X-A", "1"), shadowOf(webView).getLastAdditionalHttpHeaders());
        // Three pages are expected in all, so the progress of 60 records nothing by itself and the
        // page is recorded once progress reaches 100.
        TrackInstrument.onProgressChanged(webView, 60);
        TrackInstrument.onProgressChanged(webView, 100);
        // No progress update follows loadDataWithBaseURL before postUrl, and the expected second
        // page is the POST form.
        TrackInstrument.loadDataWithBaseURL(webView, "https://base.example/", "<p>", "text/html", "utf-8", null);
        assertEquals("https://base.example/", shadowOf(webView).getLastLoadDataWithBaseURL().baseUrl);
        TrackInstrument.postUrl(webView, "https://shop.example/form", new byte[]{1});
        TrackInstrument.onProgressChanged(webView, 100);

        // The X5 WebView goes the same way through its own hooks and is expected as the third
        // page.
        com.tencent.smtt.sdk.WebView x5 = new com.tencent.smtt.sdk.WebView(RuntimeEnvironment.getApplication());
        TrackInstrument.setX5WebViewClient(x5, new com.tencent.smtt.sdk.WebViewClient());
        TrackInstrument.loadX5Url(x5, "https://x5.example/");
        assertEquals("https://x5.example/", x5.getUrl());
        TrackInstrument.onX5ProgressChanged(x5, 100);

        List<JSONObject> pages = events("resource", 3);
        assertEquals("https://shop.example/home", pages.get(0).getString("resource.url"));
        assertEquals("webview", pages.get(0).getString("resource.type"));
        assertEquals("https://shop.example/form", pages.get(1).getString("resource.url"));
        assertEquals("POST", pages.get(1).getString("resource.method"));
        assertEquals("https://x5.example/", pages.get(2).getString("resource.url"));
    }

    @Test
    public void httpClientsWorkAreRecordedAndCarryTraceHeadersWhereARuleMatches() throws Exception {
        // There are two rules: /traced gets W3C and SkyWalking headers, and a path matching the
        // regex /sw[0-9]+$ gets SkyWalking only.
        trace("{\"enable\":true,\"rules\":[{\"match\":\"/traced\",\"protocols\":[\"w3c\",\"skywalking\"]},"
                + "{\"match_exp\":\"/sw[0-9]+$\",\"protocols\":[\"skywalking\"]}]}");

        com.squareup.okhttp.Response okhttp2 = TrackInstrument.trackOkHttp2Client(new com.squareup.okhttp.OkHttpClient(),
                new com.squareup.okhttp.Request.Builder().url(url("/traced")).header("traceparent", "mine").build()).execute();
        assertEquals("ok", okhttp2.body().string());
        okhttp3.Response okhttp3 = TrackInstrument.trackOkHttpBuilder(new HttpClientConfig(new okhttp3.OkHttpClient.Builder()))
                .getClient().newCall(new okhttp3.Request.Builder().url(url("/sw8")).build()).execute();
        assertEquals("ok", okhttp3.body().string());
        HttpURLConnection connection = (HttpURLConnection) TrackInstrument.trackHttpUrlConnection(new URL(url("/missing")).openConnection());
        assertEquals(404, connection.getResponseCode());
        HttpURLConnection plain = (HttpURLConnection) TrackInstrument.trackHttpUrlConnection(new URL(url("/plain")).openConnection());
        assertEquals(200, plain.getResponseCode());

        // The first request already had a traceparent, and the value sent is still "mine". An sw8
        // header is added that starts with the sample flag 1.
        assertEquals(List.of("mine"), requestHeaders.get(0).get("traceparent"));
        assertTrue(requestHeaders.get(0).get("sw8").get(0).startsWith("1-"));
        assertNull(requestHeaders.get(1).get("traceparent"));
        // /sw8 fits only the regex rule, so it carries an sw8 header of eight dash-separated
        // fields and no traceparent.
        assertEquals(8, requestHeaders.get(1).get("sw8").get(0).split("-").length);
        // The two URL connection requests fit no rule: /missing carries no traceparent and /plain
        // carries no sw8.
        assertNull(requestHeaders.get(2).get("traceparent"));
        assertNull(requestHeaders.get(3).get("sw8"));

        // There are four resources in request order: the OkHttp 2 call with its 200, the OkHttp 3
        // call as GET, the 404 of /missing, and /plain with a duration of zero or more.
        List<JSONObject> resources = events("resource", 4);
        assertEquals(url("/traced"), resources.get(0).getString("resource.url"));
        assertEquals(200, resources.get(0).getInt("resource.status_code"));
        assertEquals("GET", resources.get(1).getString("resource.method"));
        assertEquals(404, resources.get(2).getInt("resource.status_code"));
        assertTrue(resources.get(3).getLong("resource.duration") >= 0);

        // With tracing disabled, a rule that matches adds no header.
        trace("{\"enable\":false,\"rules\":[{\"match\":\"/traced\"}]}");
        TrackInstrument.trackOkHttp2Client(new com.squareup.okhttp.OkHttpClient(),
                new com.squareup.okhttp.Request.Builder().url(url("/traced")).build()).execute();
        assertNull(requestHeaders.get(4).get("traceparent"));

        // Turning the whole config off keeps requests working but records no resource. After 300
        // ms there are still exactly five, the fifth being the /traced call made while tracing was
        // off.
        ConfigManager.configCallback(RumTestSupport.CONFIG.replace("{\"enable\":true", "{\"enable\":false"), null, null);
        HttpURLConnection off = (HttpURLConnection) TrackInstrument.trackHttpUrlConnection(new URL(url("/off")).openConnection());
        assertEquals(200, off.getResponseCode());
        Thread.sleep(300);
        assertEquals(5, events("resource", 5).size());
    }

    @Test
    public void startAppChecksWithoutThrowingAndCronetBuildsTheEngine() {
        TrackInstrument.startApp(RuntimeEnvironment.getApplication());
        // A null application must not throw, and Cronet's builder goes through the hook and still
        // builds an engine.
        TrackInstrument.startApp(null);
        assertNotNull(TrackInstrument.trackCronetBuilder(new ExperimentalCronetEngine.Builder(RuntimeEnvironment.getApplication())));
    }
}
