/*
 * Loads RUM configuration through native libraries, turns its JSON into AppConfig and WebConfig
 * objects, and pushes changes to listeners. init(Options, TelemetryProvider) loads the two native
 * libraries and starts the native layer with a per-app cache directory. start() then reads the
 * stored config, falling back to a bundled asset, puts it into options and requests a fetch.
 * Fetched config enters through the static configCallback and goes on to onHandleResponse, which
 * updates options and notifies registered ConfigListeners and the Flutter plugin. The singleton's
 * options must be set by init or initForTest before start, updateConfig or onHandleResponse run,
 * because those methods dereference it.
 */
package com.tordenix.rum.config;

import hook.NativeInitHook;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.VisibleForTesting;

import com.tordenix.rum.android.sdk.util.SdkUtils;
import com.tordenix.rum.android.sdk.log.LogUtils;
import com.tordenix.rum.android.sdk.telemetry.TelemetryProvider;
import com.tordenix.rum.android.sdk.runtime.SdkRuntime;
import com.tordenix.rum.android.sdk.options.Options;
import com.tordenix.rum.android.sdk.config.AppConfig;
import com.tordenix.rum.android.sdk.config.CollectorConfig;
import com.tordenix.rum.android.sdk.config.ConfigListener;
import com.tordenix.rum.android.sdk.config.FilterRule;
import com.tordenix.rum.android.sdk.config.ReportConfig;
import com.tordenix.rum.android.sdk.config.TracingConfig;
import com.tordenix.rum.android.sdk.config.WebCollectorConfig;
import com.tordenix.rum.android.sdk.config.WebConfig;
import com.tordenix.rum.android.sdk.context.ContextHelper;
import com.tordenix.rum.android.sdk.device.DeviceInfo;
import com.tordenix.rum.android.sdk.network.ClientIpStore;
import com.tordenix.rum.flutter_plugin.AlibabaCloudRUMFlutterPlugin;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigManager {
  private static final String TAG = "ConfigManager";
  /**
   * Static so tests can replace it through setNativeLibraryLoader; init asks it to load both
   * libraries before any native method is called.
   */
  private static NativeLibraryLoader nativeLibraryLoader = new DefaultNativeLibraryLoader();
  /**
   * Becomes true only after both libraries load, so later init calls skip loading; resetInitState
   * clears it so the next init loads again.
   */
  private static boolean isInit = false;

  /**
   * Any Throwable thrown here is caught by init, logged, and rethrown as an Exception.
   */
  public interface NativeLibraryLoader {
        void loadLibrary(String libraryName) throws UnsatisfiedLinkError;
    }

  private Options options;
  private TelemetryProvider otel;

  /**
   * Copy-on-write, so notifyConfigChanged walks a snapshot and listeners can register or remove
   * themselves during a notification without a ConcurrentModificationException.
   */
  private final List<ConfigListener> configableList = new CopyOnWriteArrayList<>();

  public static void resetInitState() {
    isInit = false;
  }

  public void setNativeInitHook(NativeInitHook nativeInitHook) {
  }

  private NativeInitHook nativeInitHook;

  private ConfigManager() {}

  /**
   * Lets init declare only Exception while still surfacing Errors such as UnsatisfiedLinkError; a
   * Throwable that is already an Exception passes through with its original type.
   */
  private Exception asException(Throwable t) {
    if (t instanceof Exception) {
      return (Exception) t;
    }
    return new Exception(t);
  }

  /**
   * Holder idiom: INSTANCE is built when the holder class is first initialized, which the JVM does
   * lazily and once.
   */
  private static class ConfigManagerHolder {
    public static final ConfigManager INSTANCE =
        new ConfigManager();
  }

  public static synchronized ConfigManager getInstance() {
    return ConfigManagerHolder.INSTANCE;
  }

  @VisibleForTesting
  public static void setNativeLibraryLoader(NativeLibraryLoader loader) {
        nativeLibraryLoader = loader;
  }
  @VisibleForTesting
  public static void resetNativeLibraryLoader() {
    nativeLibraryLoader = new DefaultNativeLibraryLoader();
  }

  /**
   * Errors from the native call, including an unbound native method, propagate to init(Options,
   * TelemetryProvider), which logs and rethrows them.
   */
  public void nativeInit(
          final String endpoint,
          final String accessKey,
          final String appId,
          final String deviceId,
          String path,
          String[] localConfigKey) {
    init(endpoint, accessKey, appId, deviceId, path, localConfigKey);
  }

  /**
   * An empty or unparsable string only logs. When remote config is disabled, the parsed result is
   * dropped and options keep the local config. Otherwise the app config, its report config and any
   * nonempty device IP are stored before listeners run, so a listener reading options sees the new
   * values.
   */
  public void onHandleResponse(String config) {
    LogUtils.d(TAG, "onHandleResponse: config : %s", config);
    AppConfig appConfig = ConfigManager.parseConfig(config);
    if (appConfig != null) {
      LogUtils.d(TAG, "onHandleResponse: config body %s; config ip: %s", config, appConfig.getDeviceIp());
      if (options.isRemoteConfigDisabled()) {
        return;
      }
      options.setAppConfig(appConfig);
      options.setReportConfig(appConfig.getReportConfig());
      if (!TextUtils.isEmpty(appConfig.getDeviceIp())) {
        ClientIpStore.save(appConfig.getDeviceIp());
      }
      notifyConfigChanged(appConfig);
    } else {
      LogUtils.d(TAG, "onHandleResponse: config is null");
    }
  }

  /**
   * Static entry kept from shrinking, through which config reaches Java code. Each argument is
   * used only when nonempty, in the order IP, web config, app config. A web config that fails to
   * parse is stored as null, and an empty app config leaves the current one untouched.
   */
  @Keep
  @SuppressWarnings("unused")
  public static void configCallback(String config, String deviceIp, String webConfig) {
    LogUtils.d(TAG, "configCallback: clientiP : %s, configJson : %s, webConfig : %s", deviceIp, config, webConfig);
    if (!TextUtils.isEmpty(deviceIp)) {
      ClientIpStore.save(deviceIp);
    }
    if (!TextUtils.isEmpty(webConfig)) {
      WebConfig webConfigObj = ConfigManager.getInstance().parseWebConfig(webConfig);
      Options.OptionsHolder.getInstance().setWebConfig(webConfigObj);
    }
    if (!TextUtils.isEmpty(config)) {
      ConfigManager.getInstance().onHandleResponse(config);
    }
  }

  /**
   * Java listeners run first, in registration order, then the Flutter side; an exception from one
   * listener stops the ones after it and the Flutter update.
   */
  public void notifyConfigChanged(AppConfig config) {
    for (ConfigListener configListener : configableList) {
      configListener.onConfigChanged(config);
    }
      notifyFlutterConfigChanged(config);
  }

    /**
     * Looks up the plugin's static setNetworkTraceConfig(Map) by reflection and invokes it with a
     * null receiver. Any failure, such as the method being absent, is logged as a warning and
     * swallowed. Nothing is sent when the config has no tracing section.
     */
    private void notifyFlutterConfigChanged(AppConfig config) {
        Map<String, Object> traceConfig = getNetworkTraceConfig(config);
        if (traceConfig == null) {
          return;
        }
        try {
            Method method = AlibabaCloudRUMFlutterPlugin.class.getDeclaredMethod("setNetworkTraceConfig", Map.class);
            method.setAccessible(true);
            method.invoke(null, traceConfig);
        } catch (Throwable throwable) {
            LogUtils.w("AlibabaCloudRUM", "<notifyFlutterConfigChanged> error. error: %s", throwable.getMessage());
        }
    }

    /**
     * Reads the config currently held in options; returns null before one is set.
     */
    public Map<String, Object> getNetworkTraceConfig() {
      return getNetworkTraceConfig(options.getAppConfig());
    }

    /**
     * Flattens the tracing config into plain maps and lists for the Flutter side. For example,
     * tracing enabled with one rule matching "/api" at sampling 0.5 and no protocols gives
     * {"enable": true, "rules": [{"match": "/api", "enable": ..., "baggage": ..., "sampling":
     * 0.5}]}. Empty match strings are left out, "rules" is omitted for a null or empty list, and
     * protocols are copied into a new list.
     */
    public Map<String, Object> getNetworkTraceConfig(AppConfig config) {
      if (config == null) {
        return null;
      }
      TracingConfig tracingConfig = config.getTracingConfig();
      if (tracingConfig == null) {
        return null;
      }
      HashMap<String, Object> result = new HashMap<>();
      result.put("enable", tracingConfig.isEnable());
      List<FilterRule> rules = tracingConfig.getRules();
      if (rules != null && !rules.isEmpty()) {
        ArrayList<Map<String, Object>> rulesMapList = new ArrayList<>();
        for (FilterRule rule : rules) {
          HashMap<String, Object> ruleMap = new HashMap<>();
          if (!TextUtils.isEmpty(rule.getMatch())) {
            ruleMap.put("match", rule.getMatch());
          }
          if (!TextUtils.isEmpty(rule.getMatchExp())) {
            ruleMap.put("match_exp", rule.getMatchExp());
          }
          ruleMap.put("enable", rule.isEnable());
          ruleMap.put("baggage", rule.isBaggage());
          ruleMap.put("sampling", rule.getSampling());
          List<String> protocols = rule.getProtocols();
          if (protocols != null && !protocols.isEmpty()) {
            ruleMap.put("protocols", new ArrayList<>(protocols));
          }
          rulesMapList.add(ruleMap);
        }
        result.put("rules", rulesMapList);
      }
      return result;
    }

    /**
     * These native methods resolve only after init has loaded the libraries; calling them earlier
     * throws UnsatisfiedLinkError.
     */
    private static native void init(
          String endpoint, String accessKey, String appId, String deviceID, String path, String[] localConfigKey);
  /**
   * getLocalConfig reads index 0 as the app config and index 1 as the web config.
   */
  private static native String[] getConfig(String localConfigKey);
  private static native void fetchConfig();

    /**
     * lng_config loads before config-sdk. If either fails, isInit stays false, so the next call
     * retries the loading. Options and telemetry are stored before the context check, so start and
     * updateConfig still find options when a missing context skips native setup without an error.
     */
    public void init(Options options, TelemetryProvider telemetryProvider) throws Exception {
      if (!isInit) {
        try {
          nativeLibraryLoader.loadLibrary("lng_config");
            nativeLibraryLoader.loadLibrary("config-sdk");
          isInit = true;
        } catch (Throwable t) {
          LogUtils.e(TAG, "loadLibrary config-sdk error: " + t.getMessage());
          throw asException(t);
        }
      }
      this.options = options;
      this.otel = telemetryProvider;

      Context context = options.getContext();
      if (context == null) {
        LogUtils.e(TAG, "ConfigManager init failed: Context is null, skip native initialization");
        return;
      }
      File dir = context.getFilesDir();
      // One cache directory per app id under the app's files directory, so app id "demo" gives
      // files/demo/cache; the mkdirs result is not checked.
      File subDir = new File(dir, options.getAppId() + "/cache");
      if (!subDir.exists()) {
        subDir.mkdirs();
      }
      DeviceInfo info = ContextHelper.getInstance(context).getDeviceInfo();
      // The DeviceInfo id takes priority; the device IP from options is used only when that is
      // null or empty.
      String deviceID = info.getDeviceId();
      if (TextUtils.isEmpty(deviceID)) {
        deviceID = options.getDeviceIp();
      }
      try {
        // Both keys are handed to the native layer; getLocalConfig later asks for
        // "rum_app_config".
        nativeInit(options.getEndpoint(), options.getAccessKey(), options.getAppId(), deviceID, subDir.getAbsolutePath(),
                new String[]{"rum_app_config", "rum_web_config"});
      } catch (Throwable t) {
        LogUtils.e(TAG, "nativeInit error: %s", t.getMessage());
        throw asException(t);
      }
    }

  @VisibleForTesting
  public void initForTest(Options options, TelemetryProvider telemetryProvider) {
    this.options = options;
    this.otel = telemetryProvider;
  }

  /**
   * With remote config disabled, no fetch happens and only local or default config applies.
   */
  public void updateConfig() {
    if (options.isRemoteConfigDisabled()) {
      return;
    }
    LogUtils.d(TAG, "start to fetch config");
    ConfigManager.fetchConfig();
  }

  /**
   * getLocalConfig returns null when a stored config fails to parse, so the bundled asset is tried
   * next. The config is placed in options before SdkRuntime.initRuntime and the fetch, so both see
   * it. If both sources fail, null is returned and options are left unchanged.
   */
  public AppConfig start() {
    AppConfig loadConfig = getLocalConfig();

    if (loadConfig == null) {
      LogUtils.w(TAG, "getLocalConfig returns null, fallback to default config");
      loadConfig = loadDefault();
    }
    if (loadConfig == null) {
      LogUtils.w(TAG, "loadDefault returns null, stop start safely");
      return null;
    }
    options.setAppConfig(loadConfig);
    SdkRuntime.initRuntime();
    updateConfig();
    if (!TextUtils.isEmpty(loadConfig.getDeviceIp())) {
      ClientIpStore.save(loadConfig.getDeviceIp());
    }
    return loadConfig;
  }

  /**
   * Missing or empty asset content makes parseConfig return null.
   */
  private AppConfig loadDefault() {
    String config = SdkUtils.readFile(options.getContext(), "rum_android_config.json");
    return parseConfig(config);
  }

  /**
   * The stored app config is used only when the array exists and its first entry is nonempty. A
   * nonempty web config is applied alongside it. Otherwise the bundled asset is parsed instead.
   */
  public AppConfig getLocalConfig() {
    String[] configArray = ConfigManager.getConfig("rum_app_config");
    if (configArray != null && !TextUtils.isEmpty(configArray[0])) {
      LogUtils.d(TAG, "getLocalConfig: config is :" + configArray[0] + " webConfig is :" + configArray[1]);
      String config = configArray[0];
      String webConfig = configArray[1];
      AppConfig configObj = !TextUtils.isEmpty(config) ? ConfigManager.parseConfig(config) : null;
      if (!TextUtils.isEmpty(webConfig)) {
        WebConfig webConfigObj = parseWebConfig(webConfig);
        Options.OptionsHolder.getInstance().setWebConfig(webConfigObj);
      }
      return configObj;
    }
    LogUtils.d(TAG, "getLocalConfig: config is empty");
    return loadDefault();
  }

  @VisibleForTesting
  public WebConfig parseWebConfig(String webConfig) {
    if (TextUtils.isEmpty(webConfig)) {
      LogUtils.d(TAG, "parseWebConfig: webConfig is null or empty");
      return null;
    }
    WebConfig webConfigObj = new WebConfig();
    try {
      JSONObject webConfigJson = new JSONObject(webConfig);
      if (webConfigJson.has("collectors")) {
        JSONArray collectorsJson = webConfigJson.getJSONArray("collectors");
        if (collectorsJson != null) {
          WebCollectorConfig collectorConfig = new WebCollectorConfig();
          for (int i = 0; i < collectorsJson.length(); i++) {
            JSONObject collectorJson = collectorsJson.getJSONObject(i);
            // Each known name sets one flag from "enable"; "view" sets spaMode instead, and
            // unknown names are ignored. For example,
            // [{"name":"api","enable":false},{"name":"view","spaMode":"history"}] sets api to
            // false and spaMode to "history".
            switch (collectorJson.getString("name")) {
              case "perf":
                collectorConfig.setPerf(collectorJson.getBoolean("enable"));
                break;
              case "webVitals":
                collectorConfig.setWebVitals(collectorJson.getBoolean("enable"));
                break;
              case "api":
                collectorConfig.setApi(collectorJson.getBoolean("enable"));
                break;
              case "staticResource":
                collectorConfig.setStaticResource(collectorJson.getBoolean("enable"));
                break;
              case "consoleError":
                collectorConfig.setConsoleError(collectorJson.getBoolean("enable"));
                break;
              case "jsError":
                collectorConfig.setJsError(collectorJson.getBoolean("enable"));
                break;
              case "action":
                collectorConfig.setAction(collectorJson.getBoolean("enable"));
                break;
              case "view":
                webConfigObj.setSpaMode(collectorJson.getString("spaMode"));
                break;
            }
          }
          webConfigObj.setCollectors(collectorConfig);
        }
      }
    } catch (Exception e) {
      LogUtils.d(TAG, "parseWebConfig: parse json error");
      return null;
    }

    return webConfigObj;
  }

  public void clearConfigableList() {
    this.configableList.clear();
  }

  public int getConfigableListSize() {
    return this.configableList.size();
  }

  /**
   * Duplicates, judged by equals, are ignored, so each listener is called once per change.
   */
  public void registerConfigChanged(ConfigListener configListener) {
    if (configableList.contains(configListener)) {
      return;
    }
    configableList.add(configListener);
  }

  public void removeConfigChanged(ConfigListener configListener) {
    if (!configableList.contains(configListener)) {
      return;
    }
    configableList.remove(configListener);
  }

  @VisibleForTesting
  public static AppConfig parseConfig(String config) {
    if (TextUtils.isEmpty(config)) {
      LogUtils.d(TAG, "parseConfig: configJson is null or empty");
      return null;
    }
    AppConfig appConfig = new AppConfig();
    try {
      JSONObject configJson = new JSONObject(config);
      if (configJson.has("enable")) {
        appConfig.setEnable(configJson.getBoolean("enable"));
      }
      if (configJson.has("session")) {
        if (configJson.getJSONObject("session").has("sampling")) {
          appConfig.setSampling(configJson.getJSONObject("session").getDouble("sampling"));
        }
      }
      if (configJson.has("report")) {
        // A "report" object with neither key still replaces the report config with a default
        // ReportConfig.
        ReportConfig reportConfig = new ReportConfig();
        if (configJson.getJSONObject("report").has("flush_interval")) {
          reportConfig.setFlushInterval(configJson.getJSONObject("report").getLong("flush_interval"));
        }
        if (configJson.getJSONObject("report").has("max_batch_count")) {
          reportConfig.setMaxBatchCount(configJson.getJSONObject("report").getLong("max_batch_count"));
        }
        appConfig.setReportConfig(reportConfig);
      }
      if (configJson.has("device_ip")) {
        appConfig.setDeviceIp(configJson.getString("device_ip"));
      }
      if (configJson.has("collectors")) {
        JSONArray collectors = configJson.getJSONArray("collectors");
        ArrayList<CollectorConfig> collectorConfigs = new ArrayList<>();
        for (int i = 0; i < collectors.length(); i++) {
          JSONObject collector = collectors.getJSONObject(i);
          CollectorConfig collectorConfig = new CollectorConfig();
          if (collector.has("name")) {
            collectorConfig.setName(collector.getString("name"));
          }
          if (collector.has("sampling")) {
            collectorConfig.setSampling(collector.getDouble("sampling"));
          }
          if (collector.has("threshold")) {
            collectorConfig.setThreshold(collector.getInt("threshold"));
          }
          if (collector.has("enable")) {
            collectorConfig.setEnable(collector.getBoolean("enable"));
          }
          // Collector filters read only match and match_exp; tracing rules below also read enable,
          // baggage, sampling and protocols.
          if (collector.has("filters")) {
            JSONArray filters = collector.getJSONArray("filters");
            ArrayList<FilterRule> filterRules = new ArrayList<>();
            for (int j = 0; j < filters.length(); j++) {
              JSONObject filter = filters.getJSONObject(j);
              FilterRule filterRule = new FilterRule();
              if (filter.has("match")) {
                filterRule.setMatch(filter.getString("match"));
              }
              if (filter.has("match_exp")) {
                filterRule.setMatchExp(filter.getString("match_exp"));
              }
              filterRules.add(filterRule);
            }
            collectorConfig.setFilters(filterRules);
          }
          collectorConfigs.add(collectorConfig);
        }
        appConfig.setCollectors(collectorConfigs);
      }
      // A "tracing" object with no keys still sets a default TracingConfig, which makes
      // getNetworkTraceConfig return a map instead of null.
      if (configJson.has("tracing")) {
        JSONObject tracing = configJson.getJSONObject("tracing");
        TracingConfig tracingConfig = new TracingConfig();
        if (tracing.has("enable")) {
          tracingConfig.setEnable(tracing.getBoolean("enable"));
        }
        if (tracing.has("rules")) {
          JSONArray tracingRules = tracing.getJSONArray("rules");
          ArrayList<FilterRule> filterRules = new ArrayList<>();
          for (int i = 0;i < tracingRules.length(); i++) {
            JSONObject rule = tracingRules.getJSONObject(i);
            FilterRule filterRule = new FilterRule();
            if (rule.has("match")) {
              filterRule.setMatch(rule.getString("match"));
            }
            if (rule.has("match_exp")) {
              filterRule.setMatchExp(rule.getString("match_exp"));
            }
            if (rule.has("enable")) {
              filterRule.setEnable(rule.getBoolean("enable"));
            }
            if (rule.has("baggage")) {
              filterRule.setBaggage(rule.getBoolean("baggage"));
            }
            if (rule.has("sampling")) {
              filterRule.setSampling(rule.getDouble("sampling"));
            }
            if (rule.has("protocols")) {
              JSONArray protocolArray = rule.getJSONArray("protocols");
              ArrayList<String> protocols = new ArrayList<>();
              for (int j = 0; j < protocolArray.length(); j++) {
                protocols.add(protocolArray.getString(j));
              }
              filterRule.setProtocols(protocols);
            }
            filterRules.add(filterRule);
          }
          tracingConfig.setRules(filterRules);
        }
        appConfig.setTracingConfig(tracingConfig);
      }
    } catch (JSONException e) {
      LogUtils.e(TAG, "parseConfig error: %s", e.getMessage());
      return null;
    }

    return appConfig;
  }

}
