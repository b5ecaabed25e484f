package com.tordenix.rum.android.sdk.config;

import java.util.List;

/**
 * Trace header propagation: on/off and the rules that pick the requests that carry headers.
 */
public class TracingConfig {
    /**
     * On by default; rules stay null when the config gives none.
     */
    private boolean enable = true;
    private List<FilterRule> rules;

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public List<FilterRule> getRules() {
        return rules;
    }

    public void setRules(List<FilterRule> rules) {
        this.rules = rules;
    }
}
