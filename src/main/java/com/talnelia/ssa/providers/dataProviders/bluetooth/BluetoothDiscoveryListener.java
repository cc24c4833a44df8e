/*
 * Works with a thread that waits on the static lock. deviceDiscovered fills the list while an
 * inquiry runs, and inquiryCompleted wakes every waiter whatever the completion type. The
 * service-search callbacks do nothing.
 */
package com.talnelia.ssa.providers.dataProviders.bluetooth;

import java.util.ArrayList;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

/**
 * Collects the devices a device inquiry finds; {@link #_lock} is notified when the inquiry ends.
 */
public class BluetoothDiscoveryListener implements DiscoveryListener {
    /**
     * The lock is static, so all listener instances share it, and the end of one inquiry wakes
     * waiters of every listener.
     */
    public static final Object _lock = new Object();

    public ArrayList<RemoteDevice> devices = new ArrayList<>();

    @Override
    public void deviceDiscovered(RemoteDevice remoteDevice, DeviceClass deviceClass) {
        // contains compares with RemoteDevice.equals, so a device reported twice is kept once.
        if (!devices.contains(remoteDevice)) {
            devices.add(remoteDevice);
        }
    }

    @Override
    public void inquiryCompleted(int discType) {
        synchronized (_lock) {
            _lock.notifyAll();
        }
    }

    @Override
    public void servicesDiscovered(int transID, ServiceRecord[] serviceRecords) {
    }

    @Override
    public void serviceSearchCompleted(int transID, int respCode) {
    }
}
