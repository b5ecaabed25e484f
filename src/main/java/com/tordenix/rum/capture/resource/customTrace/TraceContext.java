package com.tordenix.rum.capture.resource.customTrace;

import android.text.TextUtils;

import com.tordenix.rum.android.sdk.config.AppConfig;
import com.tordenix.rum.android.sdk.config.FilterRule;
import com.tordenix.rum.android.sdk.config.TracingConfig;
import com.tordenix.rum.android.sdk.options.Options;
import com.tordenix.rum.android.sdk.util.SdkUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * A new trace for one request: its protocol, trace id, span id and sampled flag (1 or 0).
 */
public class TraceContext {
    private final TraceProtocol protocol;
    private final String traceId;
    private final String spanId;
    private final int sampled;

    public TraceContext(TraceProtocol protocol, String traceId, String spanId, int sampled) {
        this.protocol = protocol;
        this.traceId = traceId;
        this.spanId = spanId;
        this.sampled = sampled;
    }

    public TraceProtocol getProtocol() {
        return protocol;
    }

    public String getTraceId() {
        return traceId;
    }

    public String getSpanId() {
        return spanId;
    }

    public int getSampled() {
        return sampled;
    }

    /**
     * One context per protocol of the first enabled tracing rule that matches the URL (its text
     * found in the URL, or its regular expression found in it); W3C when the rule names none;
     * unknown protocol names are skipped.
     * Empty when tracing is off or no rule matches.
     */
    public static List<TraceContext> forUrl(String url) {
        Options options = Options.OptionsHolder.getInstance();
        AppConfig config = options != null ? options.getAppConfig() : null;
        TracingConfig tracing = config != null ? config.getTracingConfig() : null;
        // A null URL, no tracing config, tracing off or no rules: no contexts.
        if (url == null || tracing == null || !tracing.isEnable() || tracing.getRules() == null) {
            return Collections.emptyList();
        }
        for (FilterRule rule : tracing.getRules()) {
            // Pattern.compile runs for every rule reached, enabled or not; a bad expression throws
            // PatternSyntaxException out of forUrl.
            boolean matches = (!TextUtils.isEmpty(rule.getMatch()) && url.contains(rule.getMatch()))
                    || (!TextUtils.isEmpty(rule.getMatchExp()) && Pattern.compile(rule.getMatchExp()).matcher(url).find());
            if (!rule.isEnable() || !matches) {
                continue;
            }
            // One draw per request: every protocol's context shares the same sampled flag.
            int sampled = SdkUtils.isSampled(rule.getSampling()) ? 1 : 0;
            List<String> names = rule.getProtocols() != null && !rule.getProtocols().isEmpty()
                    ? rule.getProtocols() : Collections.singletonList(TraceProtocol.W3C.name());
            // Only the first matching enabled rule counts; later rules are not tried.
            List<TraceContext> contexts = new ArrayList<>();
            for (String name : names) {
                TraceProtocol protocol;
                try {
                    // Names are case-insensitive, e.g. "skywalking" gives SKYWALKING.
                    protocol = TraceProtocol.valueOf(name.toUpperCase(Locale.ROOT));
                } catch (IllegalArgumentException unknown) {
                    continue;
                }
                contexts.add(new TraceContext(protocol, TraceIdGenerator.generateTraceId(protocol),
                        TraceIdGenerator.generateSpanId(protocol), sampled));
            }
            // Empty when every named protocol is unknown; no later rule is tried then.
            return contexts;
        }
        return Collections.emptyList();
    }
}
