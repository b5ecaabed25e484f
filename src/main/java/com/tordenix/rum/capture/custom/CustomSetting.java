/*
 * Builds custom events, custom logs and exception events and emits them through TelemetryProvider.
 * The event and log paths first return unless EventFeatureGate is enabled. They then merge the
 * global extra from Options with the caller's map, serialize the result with buildPropertiesString
 * and store it under "properties". The exception paths build a fixed set of "exception.*"
 * attributes instead, and recordFlutterException forwards to recordException with subtype
 * "flutter".
 */
package com.tordenix.rum.capture.custom;

import android.text.TextUtils;

import com.tordenix.rum.android.sdk.util.SdkUtils;
import com.tordenix.rum.android.sdk.log.LogUtils;
import com.tordenix.rum.android.sdk.telemetry.TelemetryProvider;
import com.tordenix.rum.android.sdk.feature.EventFeatureGate;
import com.tordenix.rum.android.sdk.time.Clock;
import com.tordenix.rum.android.sdk.options.Options;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import util.AttributeMap;

public class CustomSetting {

    public static String TAG = "CustomSetting";

    public static void setCustomEvent(String name, String value, String group,
                                                String snapshots, Map<String, Object> extra) {
        //<editor-fold desc="第一道关卡: 检查功能开关">
        if (!EventFeatureGate.isEnabled()) {
            LogUtils.info("AlibabaCloudRUM", "<setCustomEvent> feature is disabled");
            return;
        }
        //</editor-fold>

        //<editor-fold desc="第二道关卡: 合并外部 Extra + 全局通用 Extra">
        Map<String, Object> commonExtra = Options.OptionsHolder.getInstance().getGlobalExtra();
        // Global entries go in first, so a caller key with the same name overwrites them: global
        // {env: prod} plus extra {env: test} yields {env: test}.
        Map<String, Object> finalExtra = new HashMap<>();
        if (commonExtra != null) {
            finalExtra.putAll(commonExtra);
        }
        // When both maps are null or empty, the merged map is empty and is passed to serialization
        // as null rather than as an empty map.
        if (extra != null) {
            finalExtra.putAll(extra);
        }
        //</editor-fold>

        //<editor-fold desc="第三道关卡: Serialize Extra">
        String customExtraInfo = buildPropertiesString(finalExtra.isEmpty() ? null : finalExtra);
        //</editor-fold>

        //<editor-fold desc="第四道关卡: Debug Dump">
        LogUtils.debug(
                "AlibabaCloudRUM",
                "<setCustomEvent> custom.name: %s, custom.value: %s, custom.group: %s, custom.snapshots: %s, custom.extra: %s",
                name,
                value,
                group,
                snapshots,
                extra
        );
        //</editor-fold>

        //<editor-fold desc="第五道关卡: Emit Event">
        AbstractMap attribute = new AttributeMap(0);
        attribute.put("timestamp", Clock.now());
        attribute.put("event_type", "custom");
        attribute.put("custom.name", name);
        attribute.put("custom.value", value);
        attribute.put("custom.group", group);
        attribute.put("custom.snapshots", snapshots);
        attribute.put("custom.parent_type", "event");
        attribute.put("custom.type", "event");
        attribute.put("properties", customExtraInfo);

        // The caller's name serves both as the custom.name attribute and as the event name given
        // to emit.
        TelemetryProvider.emit(name, attribute);
        LogUtils.debug("AlibabaCloudRUM", "<setCustomEvent> end");
        //</editor-fold>
    }

    public static void recordLog(
            String logContent,
            String group,
            String logLevel,
            String snapshots,
            Map<String, Object> properties) {
        //<editor-fold desc="第一道关卡: 检查功能开关">
        if (!EventFeatureGate.isEnabled()) {
            return;
        }
        //</editor-fold>

        //<editor-fold desc="第二道关卡: 合并外部 Extra + 全局通用 Extra">
        if (TextUtils.isEmpty(group)) {
            // A null or empty group falls back to "default", which then fills custom.name and is
            // also used as the event name.
            group = "default";
        }
        // A null or empty level becomes "info".
        if (TextUtils.isEmpty(logLevel)) {
            logLevel = "info";
        }
        Map<String, Object> commonExtra = Options.OptionsHolder.getInstance().getGlobalExtra();
        // Same merge rule as setCustomEvent: keys in properties override global entries with equal
        // keys.
        Map<String, Object> finalExtra = new HashMap<>();
        if (commonExtra != null) {
            finalExtra.putAll(commonExtra);
        }
        if (properties != null) {
            finalExtra.putAll(properties);
        }
        //</editor-fold>

        //<editor-fold desc="第三道关卡: Serialize Extra">
        String customExtraInfo = buildPropertiesString(finalExtra.isEmpty() ? null : finalExtra);
        //</editor-fold>

        //<editor-fold desc="第五道关卡: Emit Event">
        AbstractMap attribute = new AttributeMap(0);
        attribute.put("timestamp", Clock.now());
        attribute.put("event_type", "custom");
        attribute.put("custom.name", group);
        attribute.put("custom.snapshots", snapshots);
        attribute.put("custom.parent_type", "log");
        attribute.put("custom.type", "log");
        attribute.put("custom.log_level", logLevel);
        attribute.put("custom.log_content", logContent);
        attribute.put("properties", customExtraInfo);

        TelemetryProvider.emit(group, attribute);
        //</editor-fold>
    }

    public static void recordFlutterException(String name, String reason, String stack) {
        recordException(name, "flutter", reason, stack);
    }

    /**
     * Emits without checking EventFeatureGate, unlike the other recorders here. It marks the
     * exception as not escaped, with type "crash".
     */
    public static void recordException(
            String name,
            String subtype,
            String message,
            String stack) {
        AbstractMap attribute = new AttributeMap(0);
        attribute.put("timestamp", Clock.now());
        attribute.put("event_type", "exception");
        attribute.put("exception.escaped", Boolean.FALSE);
        attribute.put("exception.type", "crash");
        attribute.put("exception.subtype", subtype);
        attribute.put("exception.name", name);
        attribute.put("exception.message", message);
        // The message is reused as the cause; no separate cause is taken.
        attribute.put("exception.caused_by", message);
        attribute.put("exception.stack", stack);

        TelemetryProvider.emit(name, attribute);
    }

    /**
     * Gated by EventFeatureGate; returns without emitting when it is off.
     */
    public static void recordCustomException(
            String errorName,
            String errorMessage,
            String stack) {
        // Log 功能开关
        if (!EventFeatureGate.isEnabled()) {
            return;
        }

        // Unlike recordException, this sets custom.type to "exception" and exception.type to
        // "custom", and records no subtype.
        AbstractMap attribute = new AttributeMap(0);
        attribute.put("timestamp", Clock.now());
        attribute.put("event_type", "exception");
        attribute.put("custom.type", "exception");
        attribute.put("exception.escaped", Boolean.FALSE);
        attribute.put("exception.type", "custom");
        attribute.put("exception.name", errorName);
        attribute.put("exception.message", errorMessage);
        attribute.put("exception.caused_by", errorMessage);
        attribute.put("exception.stack", stack);

        // The event is emitted under the error message, not under the error name.
        TelemetryProvider.emit(errorMessage, attribute);
    }

    /**
     * Converts the map to JSON text with SdkUtils.toJson. It returns null when toJson gives null
     * or throws JSONException; a JSON error is logged and not rethrown.
     */
    public static String buildPropertiesString(Map<String, Object> userAttributes) {
        String customExtraInfo = null;
        try {
            JSONObject params = SdkUtils.toJson(userAttributes);
            if (params == null) {
                customExtraInfo = null;
            } else {
                customExtraInfo = params.toString();
            }
        } catch (JSONException e) {
            LogUtils.error(TAG, "getFinalCustomExtraInfoString JSONException " + e.getMessage());
            customExtraInfo = null;
        }

        return customExtraInfo;
    }
}
