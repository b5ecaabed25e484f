/*
 * Turns a TraceContext into distributed-trace request headers chosen by its protocol: W3C yields a
 * "traceparent" value and SkyWalking an "sw8" value. Any other protocol yields no header, as an
 * empty map or null. The two setTraceHeaders overloads share generateHeaders and add each header
 * only when the request does not already carry it, so a trace header set by the caller wins.
 * Building sw8 reads the service name and instance through the context held by
 * Options.OptionsHolder.
 */
package com.tordenix.rum.capture.resource.customTrace;

import android.util.Base64;

import com.tordenix.rum.android.sdk.app.AppInfoProvider;
import com.tordenix.rum.android.sdk.options.Options;

import okhttp3.Headers;
import okhttp3.Request;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class TraceHeaderWriter {

    // Base64 编码工具
    private static String base64Encode(String value) {
        if (value == null) {
            return "";
        }
        return Base64.encodeToString(value.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * 生成请求头
     */
    public static Map<String, String> generateHeaders(TraceContext context) {
        Map<String, String> headers = new HashMap<>();

        switch (context.getProtocol()) {
            case W3C:
                headers.put("traceparent", generateW3CTraceParent(context));
                break;
            case SKYWALKING:
                headers.put("sw8", generateSkyWalkingHeader(context));
                break;
            // Unhandled protocols leave the map empty, so the setTraceHeaders methods add nothing.
            default:
                break;
        }
        return headers;
    }

    /**
     * 生成单个头部 (traceparent 或 sw8)
     */
    public static String generateSingleHeader(TraceContext context) {
        switch (context.getProtocol()) {
            case W3C:
                return generateW3CTraceParent(context);
            case SKYWALKING:
                return generateSkyWalkingHeader(context);
            default:
                // Callers must handle null here for protocols other than W3C and SkyWalking.
                return null;
        }
    }

    /**
     * 生成 SkyWalking sw8 头部
     * 格式: Sample-TraceId-SegmentId-SpanId-PeerService-PeerInstance-PeerOperation-PeerAddress
     */
    public static String generateSkyWalkingHeader(TraceContext context) {
        // Any nonzero sampled value collapses to 1, so sampled 3 produces a leading "1".
        int sampleFlag = context.getSampled() == 0 ? 0 : 1;
        // The context's span id goes into the segment slot, the span slot is fixed at "0", and
        // peer operation and address are fixed values. Every slot except the sample flag is Base64
        // encoded.
        return sampleFlag + // Sample 标志
                "-" + base64Encode(context.getTraceId()) + // TraceId
                "-" + base64Encode(context.getSpanId()) + // SegmentId
                "-" + "0" + // SpanId
                "-" + base64Encode(AppInfoProvider.getServiceName(Options.OptionsHolder.getInstance().getContext())) + // PeerService
                "-" + base64Encode(AppInfoProvider.getServiceInstance(Options.OptionsHolder.getInstance().getContext())) + // PeerInstance
                "-" + base64Encode("/") + // PeerOperation
                "-" + base64Encode("0.0.0.0");                          // PeerAddress
    }

    /**
     * 生成 W3C traceparent 头部
     * 格式: 00-TraceId-SpanId-Flags
     */
    public static String generateW3CTraceParent(TraceContext context) {
        // Unlike sw8, the value is not collapsed: sampled 1 gives "01", 0 gives "00" and 3 gives
        // "03".
        String flags = String.format("%02x", context.getSampled());
        // The version is fixed at "00", and the trace and span ids are inserted as they are,
        // without any format check here.
        return "00-" + context.getTraceId() + "-" + context.getSpanId() + "-" + flags;
    }

    /**
     * 为 OkHttp Request.Builder 添加头部
     */
    public static void setTraceHeaders(Request.Builder requestBuilder, TraceContext context) {
        Map<String, String> headers = generateHeaders(context);
        // The builder is built once only to read its current headers, so the builder must already
        // be complete enough for OkHttp's build() to succeed.
        Headers existingHeaders = requestBuilder.build().headers();
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            // addHeader would append a second value, so an existing header of the same name is
            // left untouched.
            if (existingHeaders.get(entry.getKey()) == null) {
                requestBuilder.addHeader(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * 为 HttpURLConnection 添加头部
     */
    public static void setTraceHeaders(HttpURLConnection connection, TraceContext context) {
        Map<String, String> headers = generateHeaders(context);

        for (Map.Entry<String, String> entry : headers.entrySet()) {
            // HttpURLConnection throws IllegalStateException once the connection is open. Catching
            // it means the header is silently skipped if this runs too late.
            try {
                if (connection.getRequestProperty(entry.getKey()) == null) {
                    connection.setRequestProperty(entry.getKey(), entry.getValue());
                }
            } catch (IllegalStateException ignored) {}

        }
    }

}
