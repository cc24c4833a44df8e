/*
 * Holds two integer state constants, FREE as 0 and IN_PROGRESS as 1.
 */
package com.talnelia.ssa.lib.managers.enums;

public class DataManagerStateEnum {
    public static final int FREE = 0;
    public static final int IN_PROGRESS = 1;
}
