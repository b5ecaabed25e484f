package com.tordenix.rum.android.sdk.config;

import java.util.List;

/**
 * The config of one capture, found by its name: on/off, sampling (0 to 100), a threshold in ms
 * where the capture has one, and URL filters.
 */
public class CollectorConfig {
    private String name;
    /**
     * Defaults: on, with every event sampled.
     */
    private double sampling = 100;
    /**
     * 0 means unset; the long-task capture then uses the watchdog's default.
     */
    private int threshold;
    private boolean enable = true;
    private List<FilterRule> filters;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Read as getSamplingRate but written with setSampling.
     */
    public double getSamplingRate() {
        return sampling;
    }

    public void setSampling(double sampling) {
        this.sampling = sampling;
    }

    public int getThreshold() {
        return threshold;
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public List<FilterRule> getFilters() {
        return filters;
    }

    public void setFilters(List<FilterRule> filters) {
        this.filters = filters;
    }
}
