/*
 * Integer codes for a rendering buffer's state: free, being updated, ready to draw, or drawing.
 */
package com.talnelia.ssa.lib.drawing.enums;

public class RenderingBufferStateEnum
{
    public static final int FREE = 0;
    public static final int UPDATE_IN_PROGRESS = 1;
    public static final int READY_TO_DRAW = 2;
    public static final int DRAWING = 3;
}
