package com.tordenix.rum.android.sdk.util;

import android.content.Context;

import com.tordenix.rum.android.sdk.log.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Small helpers: bundled assets, sampling, the monotonic clock and JSON.
 */
public final class SdkUtils {
    private static final String TAG = "SdkUtils";

    private SdkUtils() {
    }

    /** The text of the asset, or null when there is none. */
    public static String readFile(Context context, String name) {
        try (InputStream in = context.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // read returns -1 at the end of the stream; with a non-empty buffer it does not return
            // 0.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            // The bytes are decoded as UTF-8 whatever the asset's own encoding.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A missing asset also lands here, as a logged warning and null.
            LogUtils.w(TAG, "readFile %s failed: %s", name, e.getMessage());
            return null;
        }
    }

    /** True for a share of the calls given by rate, from 0 (never) to 100 (always). */
    public static boolean isSampled(double rate) {
        // Rates of 100 and above always sample; 0, negatives and NaN never do.
        if (rate >= 100) {
            return true;
        }
        // A draw from [0, 100) below the rate passes, e.g. rate 25 passes about one call in four.
        return rate > 0 && ThreadLocalRandom.current().nextDouble(100) < rate;
    }

    /** Monotonic nanoseconds, the same clock as {@code Clock.nanoTime()}. */
    public static long currentNanos() {
        return System.nanoTime();
    }

    /** The map as a JSON object (nested maps and lists too), or null for null. */
    public static JSONObject toJson(Map<String, ?> map) throws JSONException {
        if (map == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            // wrap turns nested maps, collections and arrays into JSON objects and arrays.
            json.put(entry.getKey(), JSONObject.wrap(entry.getValue()));
        }
        return json;
    }

    /** The bean's public fields (strings, numbers, booleans) as a JSON object; null fields are left out. */
    public static JSONObject fieldsToJson(Object bean) throws JSONException {
        JSONObject json = new JSONObject();
        try {
            // getFields lists public fields only, inherited ones included.
            for (Field field : bean.getClass().getFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && !field.getName().startsWith("__")) {
                    // put with a null value removes the name, which is how null fields are left
                    // out.
                    json.put(field.getName(), field.get(bean));
                }
            }
        } catch (IllegalAccessException e) {
            // Wrapped so callers handle a single exception type.
            throw new JSONException(e.toString());
        }
        return json;
    }

    /** Sets the bean's public fields from the JSON object made by {@link #fieldsToJson}; returns the bean. */
    public static <T> T fieldsFromJson(String text, T bean) throws JSONException {
        JSONObject json = new JSONObject(text);
        try {
            for (Field field : bean.getClass().getFields()) {
                // Names absent from the JSON keep the bean's current value.
                if (Modifier.isStatic(field.getModifiers()) || !json.has(field.getName())) {
                    continue;
                }
                Class<?> type = field.getType();
                String name = field.getName();
                // Only long, int and boolean get typed reads; any other field must accept a
                // String, or set throws IllegalArgumentException.
                if (type == long.class) {
                    field.setLong(bean, json.getLong(name));
                } else if (type == int.class) {
                    field.setInt(bean, json.getInt(name));
                } else if (type == boolean.class || type == Boolean.class) {
                    // getBoolean also accepts the strings "true" and "false".
                    field.set(bean, json.getBoolean(name));
                } else {
                    // getString gives a JSON number as its text.
                    field.set(bean, json.getString(name));
                }
            }
        } catch (IllegalAccessException e) {
            throw new JSONException(e.toString());
        }
        return bean;
    }
}
