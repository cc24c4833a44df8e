/*
 * Holds one frequency point's amplitude readings (current, average, min hold, max hold) and four
 * normalization values, all as longs.
 */
package com.talnelia.ssa.lib.entries;

public class MeteringData {

    public long frequency;

    public long amplitude;
    public long avgAmplitude;
    public long minHoldAmplitude;
    public long maxHoldAmplitude;

    public long s21Normalization;
    public long shortNormalization;
    public long openNormalization;
    public long loadNormalization;

}
