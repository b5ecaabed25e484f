package com.tordenix.rum.android.sdk.config;

import java.util.List;

/**
 * The app config: on/off, session sampling (0 to 100), batching, the client IP and one collector
 * config per capture. An absent value keeps its default.
 */
public class AppConfig {
    /**
     * Defaults: enabled, and sampling 100 keeps every session.
     */
    private boolean enable = true;
    private double sampling = 100;
    private ReportConfig reportConfig;
    private String deviceIp;
    private List<CollectorConfig> collectors;
    private TracingConfig tracingConfig;

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public double getSampling() {
        return sampling;
    }

    public void setSampling(double sampling) {
        this.sampling = sampling;
    }

    public ReportConfig getReportConfig() {
        return reportConfig;
    }

    public void setReportConfig(ReportConfig reportConfig) {
        this.reportConfig = reportConfig;
    }

    public String getDeviceIp() {
        return deviceIp;
    }

    public void setDeviceIp(String deviceIp) {
        this.deviceIp = deviceIp;
    }

    public List<CollectorConfig> getCollectors() {
        return collectors;
    }

    public void setCollectors(List<CollectorConfig> collectors) {
        this.collectors = collectors;
    }

    /** Whether this config and the given collector of it are both enabled. */
    public boolean isCollectorEnabled(CollectorConfig collector) {
        // A disabled config turns every collector off, whatever the collector's own flag.
        return enable && collector != null && collector.isEnable();
    }

    /** The collector of the given name, or null. */
    public CollectorConfig getCollector(String name) {
        // With no list there is no collector. On duplicate names the first wins, and a collector
        // without a name never matches.
        if (collectors != null) {
            for (CollectorConfig collector : collectors) {
                if (name.equals(collector.getName())) {
                    return collector;
                }
            }
        }
        return null;
    }

    public TracingConfig getTracingConfig() {
        return tracingConfig;
    }

    public void setTracingConfig(TracingConfig tracingConfig) {
        this.tracingConfig = tracingConfig;
    }
}
