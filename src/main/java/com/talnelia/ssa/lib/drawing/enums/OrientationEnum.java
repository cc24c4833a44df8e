/*
 * Integer codes for the horizontal and vertical orientations, passed as plain ints.
 */
package com.talnelia.ssa.lib.drawing.enums;

public class OrientationEnum
{
    public static int HORIZONTAL = 0;
    public static int VERTICAL = 1;
}
