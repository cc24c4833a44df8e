/*
 * Integer codes marking the start and the end of a touch.
 */
package com.talnelia.ssa.lib.drawing.enums;

public class TouchEventEnum
{
    public static final int TOUCH_START = 0;
    public static final int TOUCH_END = 1;
}
