package com.tordenix.rum.android.sdk.okhttp;

import com.tordenix.rum.android.sdk.resource.ResourceReporter;
import com.tordenix.rum.android.sdk.time.Clock;
import com.tordenix.rum.capture.resource.customTrace.TraceContext;
import com.tordenix.rum.capture.resource.customTrace.TraceHeaderWriter;

import http.HttpClientConfig;
import http.TrackedHttpClient;

import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Tracks the OkHttp 3 clients built from a config: each request gets the trace headers that the
 * tracing rules ask for (never over a header already set) and is recorded as a resource.
 */
public final class OkHttpBuilderTracker {

    private OkHttpBuilderTracker() {
    }

    /**
     * This adds an application interceptor to the config's builder, so it must run before the
     * client is built. Each call adds one more interceptor.
     */
    public static TrackedHttpClient trackBuilder(HttpClientConfig config)
            throws KeyStoreException, NoSuchAlgorithmException {
        config.getBuilder().addInterceptor(chain -> {
            Request.Builder builder = chain.request().newBuilder();
            for (TraceContext context : TraceContext.forUrl(chain.request().url().toString())) {
                TraceHeaderWriter.setTraceHeaders(builder, context);
            }
            Request request = builder.build();
            long start = Clock.nanoTime();
            // If proceed throws, nothing is reported and the exception reaches the caller.
            Response response = chain.proceed(request);
            // The duration covers the rest of the chain up to the response headers, not the
            // reading of the body.
            ResourceReporter.report("okhttp", request.url().toString(), request.method(), response.code(),
                    Clock.nanoTime() - start);
            return response;
        });
        return new TrackedHttpClient(config);
    }
}
