package com.talnelia.ssa.managers;

import com.fazecast.jSerialComm.SerialPort;
import com.talnelia.ssa.lib.entries.DeviceType;
import com.talnelia.ssa.lib.events.Handler;
import com.talnelia.ssa.lib.managers.ProgramModeManager;
import com.talnelia.ssa.lib.utils.log.Log;
import com.talnelia.ssa.providers.dataProviders.bluetooth.BluetoothDataProvider;
import com.talnelia.ssa.providers.dataProviders.bluetooth.data.BluetoothConnectionParams;
import com.talnelia.ssa.providers.dataProviders.usb.UsbDataProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;

/**
 * The data manager of the desktop program: the device choice of the USB and Bluetooth dialogs.
 */
public class DataManager extends com.talnelia.ssa.lib.managers.dataManager.DataManager
{
    private static final String TAG = DataManager.class.getSimpleName();

    public DataManager()
    {
        super();
    }

    public ArrayList<RemoteDevice> getPairedBluetoothDevices()
    {
        try
        {
            RemoteDevice[] devices = LocalDevice.getLocalDevice().getDiscoveryAgent().retrieveDevices(DiscoveryAgent.PREKNOWN);
            if (devices == null)
            {
                return new ArrayList<>();
            }
            return new ArrayList<>(Arrays.asList(devices));
        }
        catch (BluetoothStateException e)
        {
            Log.e(TAG, e);
            return null;
        }
    }

    public void connectBluetooth(BluetoothConnectionParams connectionParams, Handler connectionCompleteHandler)
    {
        if (_bluetoothDataProvider != null)
        {
            ((BluetoothDataProvider) _bluetoothDataProvider).connect(connectionParams, connectionCompleteHandler);
        }
    }

    public SerialPort[] getUsbPorts()
    {
        return UsbDataProvider.getPorts();
    }

    /***
     * The USB ports named by the system property "ssa.usb.port".
     */
    public List<String> getConfiguredUsbPortPaths()
    {
        if (_usbDataProvider == null)
        {
            return new ArrayList<>();
        }
        return ((UsbDataProvider) _usbDataProvider).getConfiguredPortPaths();
    }

    /***
     * The paths of the open USB ports.
     */
    public List<String> getConnectedUsbPortPaths()
    {
        if (_usbDataProvider == null)
        {
            return new ArrayList<>();
        }
        return ((UsbDataProvider) _usbDataProvider).getConnectedPortPaths();
    }

    /***
     * Opens the USB port of a device, beside the devices connected already.
     * @param portPath    the port; null for the first port named by the system property "ssa.usb.port", "" for the first device port found
     */
    public void connectUsb(String portPath)
    {
        if (_usbDataProvider == null)
        {
            return;
        }

        int productId = ((UsbDataProvider) _usbDataProvider).connectPort(portPath);
        if (productId == 0)
        {
            return;
        }

        // the device's program mode is set before the device is asked for its identity,
        // because each command takes its device type from the program mode when it is queued
        _activeDataProvider = _usbDataProvider;
        ProgramModeManager.getInstance().onDeviceConnect(DeviceType.getDeviceType(productId));
        onConnect();
    }

    @Override
    public void connectUsb()
    {
        connectUsb(null);
    }

    /***
     * Closes the USB port of one device; the other devices stay connected.
     */
    public void disconnectUsb(String portPath)
    {
        if (_usbDataProvider != null)
        {
            ((UsbDataProvider) _usbDataProvider).disconnectPort(portPath);
        }
    }
}
