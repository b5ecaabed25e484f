package com.tordenix.rum.android.sdk.config;

import java.util.List;

/**
 * A URL rule: a plain text to find in the URL ({@code match}) or a regular expression
 * ({@code matchExp}); for tracing also on/off, baggage, sampling (0 to 100) and protocols.
 */
public class FilterRule {
    /**
     * Plain text found anywhere in the URL, unlike the regular expression in matchExp.
     */
    private String match;
    private String matchExp;
    /**
     * Defaults: enabled, no baggage, and sampling 100 so every matching request is kept.
     */
    private boolean enable = true;
    private boolean baggage;
    private double sampling = 100;
    /**
     * Null when the rule names no protocols.
     */
    private List<String> protocols;

    public String getMatch() {
        return match;
    }

    public void setMatch(String match) {
        this.match = match;
    }

    public String getMatchExp() {
        return matchExp;
    }

    public void setMatchExp(String matchExp) {
        this.matchExp = matchExp;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public boolean isBaggage() {
        return baggage;
    }

    public void setBaggage(boolean baggage) {
        this.baggage = baggage;
    }

    public double getSampling() {
        return sampling;
    }

    public void setSampling(double sampling) {
        this.sampling = sampling;
    }

    public List<String> getProtocols() {
        return protocols;
    }

    public void setProtocols(List<String> protocols) {
        this.protocols = protocols;
    }
}
