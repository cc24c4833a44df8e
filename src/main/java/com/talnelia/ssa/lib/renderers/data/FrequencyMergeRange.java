package com.talnelia.ssa.lib.renderers.data;

import java.io.Serializable;

/**
 * One frequency range of a frequency merge. Start and stop are read and written with the frequency offset applied;
 * the range itself keeps them without it, so that a new offset moves the range.
 */
public class FrequencyMergeRange implements Serializable {
    private long _start;
    private long _stop;
    private long _frequencyOffset;

    public FrequencyMergeRange() {
    }

    public long getStart() {
        return _start + _frequencyOffset;
    }

    public void setStart(long start) {
        _start = start - _frequencyOffset;
    }

    public long getStop() {
        return _stop + _frequencyOffset;
    }

    public void setStop(long stop) {
        _stop = stop - _frequencyOffset;
    }

    public long getFrequencyOffset() {
        return _frequencyOffset;
    }

    public void setFrequencyOffset(long frequencyOffset) {
        _frequencyOffset = frequencyOffset;
    }
}
