/*
 * Integer codes for peak events: a single run, an automatic change, or a changed multi-peak count.
 */
package com.talnelia.ssa.lib.drawing.enums;

public class PeakEventEnum
{
    public static final int SINGLE_RUN = 0;
    public static final int AUTO_CHANGED = 1;
    public static final int MULTI_PEAK_NUMBER_CHANGED = 2;
}
