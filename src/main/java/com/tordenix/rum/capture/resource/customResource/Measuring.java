/*
 * Mutable holder for one resource request's size and its timing breakdown: total, connect, SSL,
 * DNS, redirect, first-byte and download durations. Every field starts at zero, so an instance can
 * be filled in one shot through the full constructor or piece by piece through setters. toString
 * prints the durations with an "ms" suffix and the size with "B".
 */
package com.tordenix.rum.capture.resource.customResource;

public class Measuring {
    /**
     * Defaults of zero mean any phase that is never set reads as 0 rather than as missing, so a
     * zero cannot be told apart from "not measured".
     */
    private long duration = 0;
    private long size = 0;
    private long connectDuration = 0;
    private long sslDuration = 0;
    private long dnsDuration = 0;
    private long redirectDuration = 0;
    private long firstByteDuration = 0;
    private long downloadDuration = 0;

    public Measuring() {
    }

    /**
     * All eight arguments are positional longs in the order duration, size, connect, SSL, DNS,
     * redirect, first byte, download. The compiler cannot catch two swapped values, so check call
     * sites against this order.
     */
    public Measuring(long duration, long size, long connectDuration, long sslDuration, long dnsDuration, long redirectDuration, long firstByteDuration, long downloadDuration) {
        this.duration = duration;
        this.size = size;
        this.connectDuration = connectDuration;
        this.sslDuration = sslDuration;
        this.dnsDuration = dnsDuration;
        this.redirectDuration = redirectDuration;
        this.firstByteDuration = firstByteDuration;
        this.downloadDuration = downloadDuration;
    }

    public long getConnectDuration() {
        return connectDuration;
    }

    public long getDnsDuration() {
        return dnsDuration;
    }

    public long getDownloadDuration() {
        return downloadDuration;
    }

    public long getDuration() {
        return duration;
    }

    public long getFirstByteDuration() {
        return firstByteDuration;
    }

    public long getRedirectDuration() {
        return redirectDuration;
    }

    public long getSize() {
        return size;
    }

    public long getSslDuration() {
        return sslDuration;
    }

    public void setConnectDuration(long connectDuration) {
        this.connectDuration = connectDuration;
    }

    public void setDnsDuration(long dnsDuration) {
        this.dnsDuration = dnsDuration;
    }

    public void setDownloadDuration(long downloadDuration) {
        this.downloadDuration = downloadDuration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setFirstByteDuration(long firstByteDuration) {
        this.firstByteDuration = firstByteDuration;
    }

    public void setRedirectDuration(long redirectDuration) {
        this.redirectDuration = redirectDuration;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setSslDuration(long sslDuration) {
        this.sslDuration = sslDuration;
    }

    @Override
    public String toString() {
        // Units are only attached here for display; the stored fields are plain longs with no unit
        // checks.
        return "Measuring{" +
                "duration=" + duration + "ms" +
                ", size=" + size + "B" +
                ", connectDuration=" + connectDuration + "ms" +
                ", sslDuration=" + sslDuration + "ms" +
                ", dnsDuration=" + dnsDuration + "ms" +
                ", redirectDuration=" + redirectDuration + "ms" +
                ", firstByteDuration=" + firstByteDuration + "ms" +
                ", downloadDuration=" + downloadDuration + "ms" +
                '}';
    }
}
