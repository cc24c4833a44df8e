/*
 * Integer codes for the availability and connection state of Bluetooth and USB links.
 */
package com.talnelia.ssa.lib.managers.enums;

public class ConnectionStateEnum
{
    /**
     * Means no state is set; it lies below every Bluetooth and USB code.
     */
    public static final int NONE = -1;

    public static final int BLUETOOTH_AVAILABLE = 0;

    public static final int BLUETOOTH_UNAVAILABLE = 1;

    public static final int BLUETOOTH_CONNECTED = 2;

    public static final int BLUETOOTH_DISCONNECTED = 3;

    public static final int USB_AVAILABLE = 5;

    public static final int USB_UNAVAILABLE = 6;

    public static final int USB_CONNECTED = 7;

    public static final int USB_DISCONNECTED = 8;
}
