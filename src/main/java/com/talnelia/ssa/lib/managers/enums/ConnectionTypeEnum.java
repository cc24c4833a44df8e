/*
 * Integer codes naming which link, Bluetooth or USB, a connection uses.
 */
package com.talnelia.ssa.lib.managers.enums;

public class ConnectionTypeEnum {
    public static final int BLUETOOTH = 0;

    public static final int USB = 1;
}
