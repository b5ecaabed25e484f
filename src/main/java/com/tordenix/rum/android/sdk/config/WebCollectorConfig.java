/*
 * Holds one on/off switch per web collector, so a web config can turn any of them off one by one.
 */
package com.tordenix.rum.android.sdk.config;

/**
 * Which web collectors run; each is on unless the web config turns it off.
 */
public class WebCollectorConfig {
    /**
     * Every switch starts true through its field initialiser. An instance built without setters
     * therefore runs all seven collectors, and only a setter given false turns one off.
     */
    private boolean perf = true;
    private boolean webVitals = true;
    private boolean api = true;
    private boolean staticResource = true;
    private boolean consoleError = true;
    private boolean jsError = true;
    /**
     * A missing action value keeps the action collector on, the same as for the other switches.
     */
    private boolean action = true;

    public boolean isPerf() {
        return perf;
    }

    public void setPerf(boolean perf) {
        this.perf = perf;
    }

    public boolean isWebVitals() {
        return webVitals;
    }

    public void setWebVitals(boolean webVitals) {
        this.webVitals = webVitals;
    }

    public boolean isApi() {
        return api;
    }

    public void setApi(boolean api) {
        this.api = api;
    }

    public boolean isStaticResource() {
        return staticResource;
    }

    public void setStaticResource(boolean staticResource) {
        this.staticResource = staticResource;
    }

    public boolean isConsoleError() {
        return consoleError;
    }

    public void setConsoleError(boolean consoleError) {
        this.consoleError = consoleError;
    }

    public boolean isJsError() {
        return jsError;
    }

    public void setJsError(boolean jsError) {
        this.jsError = jsError;
    }

    public boolean isAction() {
        return action;
    }

    public void setAction(boolean action) {
        this.action = action;
    }
}
