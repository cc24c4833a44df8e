/*
 * Holds one calibration point: a frequency with a base amplitude and a current amplitude, all
 * stored as longs.
 */
package com.talnelia.ssa.lib.entries;

public class CalibrationData {

    private long _frequency;
    private long _base_amplitude;
    private long _current_amplitude;
    /**
     * The setters leave this flag untouched, so it changes only when other code assigns it
     * directly.
     */
    public boolean changed = false;

    public long getFrequency() {
        return _frequency;
    }

    public void setFrequency(long frequency) {
        _frequency = frequency;
    }

    public long getBaseAmplitude() {
        return _base_amplitude;
    }

    public void setBaseAmplitude(long baseAmplitude) {
        _base_amplitude = baseAmplitude;
    }

    public long getCurrentAmplitude() {
        return _current_amplitude;
    }

    public void setCurrentAmplitude(long currentAmplitude) {
        _current_amplitude = currentAmplitude;
    }
}
