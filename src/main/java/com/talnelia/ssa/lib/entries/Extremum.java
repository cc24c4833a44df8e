/*
 * Holds one extremum: a frequency, an amplitude and an integer kind code.
 */
package com.talnelia.ssa.lib.entries;

public class Extremum {
    public long frequency;
    public long amplitude;
    public int extremumType;
}
