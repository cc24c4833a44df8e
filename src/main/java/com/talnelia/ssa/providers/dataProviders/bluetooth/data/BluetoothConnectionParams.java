/*
 * Carries an address and an optional RemoteDevice into BluetoothDataProvider.connect. When the
 * device is absent, open obtains it from the opened connection.
 */
package com.talnelia.ssa.providers.dataProviders.bluetooth.data;

import javax.bluetooth.RemoteDevice;

public class BluetoothConnectionParams {
    private String _address;
    private RemoteDevice _remoteDevice;

    public void setAddress(String value) { _address = value; }
    public String getAddress() { return _address; }

    public void setRemoteDevice(RemoteDevice value) { _remoteDevice = value; }
    public RemoteDevice getRemoteDevice() { return _remoteDevice; }
}
