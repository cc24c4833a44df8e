/*
 * Integer codes distinguishing the source, prepared and phantom metering data lists.
 */
package com.talnelia.ssa.lib.managers.enums;

public class MeteringDataListTypeEnum
{
    public static final int SOURCE = 0;

    public static final int PREPARED = 1;

    public static final int PHANTOM = 2;
}
