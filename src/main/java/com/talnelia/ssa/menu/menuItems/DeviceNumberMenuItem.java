package com.talnelia.ssa.menu.menuItems;

/**
 * The connected device's number (type 45, DeviceId); only shown.
 */
public class DeviceNumberMenuItem extends TextMenuItem {
    @Override
    protected boolean isReadOnly() {
        return true;
    }
}
