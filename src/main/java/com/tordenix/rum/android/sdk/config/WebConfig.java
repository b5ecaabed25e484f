package com.tordenix.rum.android.sdk.config;

/**
 * The config of the web pages shown in WebViews: the SPA mode and which web collectors run.
 */
public class WebConfig {
    private String spaMode;
    /**
     * Null when the config has none, unlike the flags inside it, which default to on.
     */
    private WebCollectorConfig collectors;

    public String getSpaMode() {
        return spaMode;
    }

    public void setSpaMode(String spaMode) {
        this.spaMode = spaMode;
    }

    public WebCollectorConfig getCollectors() {
        return collectors;
    }

    public void setCollectors(WebCollectorConfig collectors) {
        this.collectors = collectors;
    }
}
