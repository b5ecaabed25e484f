package com.tordenix.rum.android.sdk.okhttp2;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.tordenix.rum.android.sdk.resource.ResourceReporter;
import com.tordenix.rum.android.sdk.time.Clock;
import com.tordenix.rum.capture.resource.customTrace.TraceContext;
import com.tordenix.rum.capture.resource.customTrace.TraceHeaderWriter;

import java.util.Map;

/**
 * Tracks an OkHttp 2 call: adds the trace headers that the tracing rules ask for (never over a
 * header already set) and records the response as a resource. The caller's client is left as it
 * is; the call runs on a copy of it.
 */
public final class OkHttp2Tracker {

    private OkHttp2Tracker() {
    }

    public static Call trackCall(OkHttpClient client, Request request) {
        Request.Builder builder = request.newBuilder();
        // The trace headers go on a rebuilt request; the given request is left unchanged.
        for (TraceContext context : TraceContext.forUrl(request.urlString())) {
            for (Map.Entry<String, String> header : TraceHeaderWriter.generateHeaders(context).entrySet()) {
                // Checked against the original request, so a header the caller set wins. When two
                // contexts give the same header, builder.header keeps the last one's value.
                if (request.header(header.getKey()) == null) {
                    builder.header(header.getKey(), header.getValue());
                }
            }
        }
        // Only the clone gets the interceptor, so calls made on the caller's client outside this
        // method are not recorded.
        OkHttpClient tracked = client.clone();
        tracked.interceptors().add(chain -> {
            long start = Clock.nanoTime();
            Request sent = chain.request();
            Response response = chain.proceed(sent);
            ResourceReporter.report("okhttp", sent.urlString(), sent.method(), response.code(), Clock.nanoTime() - start);
            return response;
        });
        return tracked.newCall(builder.build());
    }
}
