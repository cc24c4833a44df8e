/*
 * Integer codes telling whether a Bluetooth link was connected or disconnected.
 */
package com.talnelia.ssa.lib.managers.enums;

public class BluetoothStatusChangeEnum
{
    public static final int CONNECTED = 0;

    public static final int DISCONNECTED = 1;
}
