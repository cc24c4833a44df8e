package com.talnelia.ssa.lib.entries.dataList;

import java.io.Serializable;

/**
 * One frequency of a {@link DataList}: the last amplitude measured there and the trace values built from it.
 */
public class DataListItem implements Serializable {

    public long frequency;

    public transient DataListItem prev;
    public transient DataListItem next;

    long amplitude;
    double avgAmplitude;
    long minHoldAmplitude;
    long maxHoldAmplitude;

    // Updates counted into the trace values since the trace was (re)started.
    int traceCount;
    // The sweep of the list in which the item was last updated.
    long sweep;

    DataListItem(long frequency, long amplitude) {
        this.frequency = frequency;
        this.amplitude = amplitude;
        this.avgAmplitude = amplitude;
        this.minHoldAmplitude = amplitude;
        this.maxHoldAmplitude = amplitude;
    }

    DataListItem(DataListItem src) {
        frequency = src.frequency;
        amplitude = src.amplitude;
        avgAmplitude = src.avgAmplitude;
        minHoldAmplitude = src.minHoldAmplitude;
        maxHoldAmplitude = src.maxHoldAmplitude;
        traceCount = src.traceCount;
        sweep = src.sweep;
    }

    public long getFrequency() {
        return frequency;
    }

    public long getAmplitude() {
        return amplitude;
    }

    public long getAVGAmplitude() {
        return Math.round(avgAmplitude);
    }

    public long getMinHoldAmplitude() {
        return minHoldAmplitude;
    }

    public long getMaxHoldAmplitude() {
        return maxHoldAmplitude;
    }
}
