/*
 * Holds one Bluetooth device with a selection flag that the list dialog flips when its row is
 * clicked; accessors only, no validation.
 */
package com.talnelia.ssa.dialogs.bluetoothDialog;

import javax.bluetooth.RemoteDevice;

public class BluetoothDeviceModel {
    private RemoteDevice _remoteDevice;
    private boolean _isSelected;

    public void setRemoteDevice(RemoteDevice value) { _remoteDevice = value; }
    public RemoteDevice getRemoteDevice() { return _remoteDevice; }

    public void setIsSelected(boolean value) { _isSelected = value; }
    public boolean getIsSelected() { return _isSelected; }
}
