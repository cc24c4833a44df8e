/*
 * Each value except NONE is a distinct power of two, so several changed items can be combined with
 * bitwise OR and tested with AND.
 */
package com.talnelia.ssa.lib.drawing.enums;

public class ChangedItemEnum
{
    public static final int NONE = 0;
    public static final int BORDER = 1;
    public static final int COORDINATE_SYSTEM = 2;
    public static final int HORIZONTAL_STEP = 4;
    public static final int VERTICAL_STEP = 8;
    public static final int FREQUENCY_BANDS = 16;
    public static final int METERING_DATA = 32;
    public static final int MARKERS = 64;
    public static final int PEAKS = 128;
}
