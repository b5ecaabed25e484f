/*
 * Checks the custom reporting API: each call to set a custom event, record a log, or record a
 * Flutter or custom exception sends one event carrying the caller's values or defaults. After a
 * config closes the gate, only recordException still sends. Events are picked from the collector
 * by an "event_type" of "custom" or "exception", and their order follows the order of the calls.
 */
package com.tordenix.rum.capture.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tordenix.rum.RumTestSupport;
import com.tordenix.rum.config.ConfigManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Collector;

@RunWith(RobolectricTestRunner.class)
public class CustomSettingTest {
    private Collector collector;

    @After
    public void tearDown() {
        collector.close();
    }

    /**
     * Polls every 50 ms for up to 5000 ms and rebuilds the list from all collected events on each
     * pass. On timeout it returns what it has, which can be fewer than count. In the closed-gate
     * test, for example, it asks for 2, waits the full 5 s and returns 1.
     */
    private List<JSONObject> custom(int count) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (int waited = 0; found.size() < count && waited < 5000; waited += 50) {
            Thread.sleep(50);
            found.clear();
            for (JSONObject event : collector.events()) {
                String type = event.getJSONObject("attributes").optString("event_type");
                if (type.equals("custom") || type.equals("exception")) {
                    found.add(event);
                }
            }
        }
        return found;
    }

    @Test
    public void eachCallSendsOneEventWithTheCallersValuesAndDefaults() throws Exception {
        collector = RumTestSupport.startSdk(RumTestSupport.CONFIG);
        // The properties map reaches the event as a JSON string under "properties", which is
        // parsed again below.
        CustomSetting.setCustomEvent("checkout", "42", "shop", "cart=3", Map.of("coupon", "NEW"));
        // The empty second argument and null level turn into the name "default" and the log level
        // "info".
        CustomSetting.recordLog("started", "", null, null, null);
        // A Flutter exception gets the subtype "flutter", and its message becomes
        // exception.caused_by.
        CustomSetting.recordFlutterException("StateError", "bad state", "#0 main");
        // For a custom exception, its message becomes the event name and the exception type is
        // "custom".
        CustomSetting.recordCustomException("PayError", "declined", "at Pay.run");

        List<JSONObject> events = custom(4);
        assertEquals("checkout", events.get(0).getString("name"));
        JSONObject event = events.get(0).getJSONObject("attributes");
        assertEquals("42", event.getString("custom.value"));
        assertEquals("shop", event.getString("custom.group"));
        assertEquals("NEW", new JSONObject(event.getString("properties")).getString("coupon"));
        assertEquals("default", events.get(1).getString("name"));
        assertEquals("info", events.get(1).getJSONObject("attributes").getString("custom.log_level"));
        assertEquals("started", events.get(1).getJSONObject("attributes").getString("custom.log_content"));
        assertEquals("flutter", events.get(2).getJSONObject("attributes").getString("exception.subtype"));
        assertEquals("bad state", events.get(2).getJSONObject("attributes").getString("exception.caused_by"));
        assertEquals("declined", events.get(3).getString("name"));
        assertEquals("custom", events.get(3).getJSONObject("attributes").getString("exception.type"));
    }

    @Test
    public void aClosedGateStopsAllButRecordException() throws Exception {
        collector = RumTestSupport.startSdk(RumTestSupport.CONFIG);
        // Flips the first "true" in the config text. The assertions below show that this closes
        // the gate for custom events, logs and custom exceptions.
        ConfigManager.configCallback(RumTestSupport.CONFIG.replaceFirst("true", "false"), null, null);
        CustomSetting.setCustomEvent("checkout", "1", "shop", null, null);
        CustomSetting.recordLog("started", "app", "warn", null, null);
        CustomSetting.recordCustomException("PayError", "declined", null);
        CustomSetting.recordException("Crash", "java", "oops", null);

        // Asking for two events, when one is expected, proves that no second one arrives within
        // the 5 s wait.
        List<JSONObject> events = custom(2);
        assertEquals(1, events.size());
        assertEquals("Crash", events.get(0).getString("name"));
        // An event sent through recordException has no custom.type attribute and keeps the subtype
        // it was given.
        assertFalse(events.get(0).getJSONObject("attributes").has("custom.type"));
        assertTrue(events.get(0).getJSONObject("attributes").getString("exception.subtype").equals("java"));
    }
}
