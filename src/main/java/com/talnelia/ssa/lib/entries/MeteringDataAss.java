/*
 * Holds a frequency and amplitude, plus the frequency and amplitude at the left and right borders.
 */
package com.talnelia.ssa.lib.entries;

public class MeteringDataAss {

    public long frequency;
    public long amplitude;

    public long leftBorderFrequency;
    public long leftBorderAmplitude;

    public long rightBorderFrequency;
    public long rightBorderAmplitude;

}
