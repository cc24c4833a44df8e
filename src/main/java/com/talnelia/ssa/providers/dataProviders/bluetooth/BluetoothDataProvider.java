/*
 * Keeps RFCOMM serial links to Bluetooth devices, one per address, in a concurrent map. connect
 * opens a link on its own thread and accepts it only if the remote device's name maps to a known
 * device type. It then starts a daemon thread that hands every read chunk to the link's
 * StreamDataReceiver. write finds the link by device type and sends through its output stream. End
 * of stream, read or write errors and disconnect all go through close, which removes the map entry
 * first so each link is torn down and reported once. Connects and disconnects are reported to the
 * state and status handlers.
 */
package com.talnelia.ssa.providers.dataProviders.bluetooth;

import com.talnelia.ssa.lib.entries.DeviceType;
import com.talnelia.ssa.lib.events.Handler;
import com.talnelia.ssa.lib.managers.SettingsManager;
import com.talnelia.ssa.lib.managers.dataManager.enums.DataManagerConnectionStatusEnum;
import com.talnelia.ssa.lib.managers.dataManager.receiver.StreamDataReceiver;
import com.talnelia.ssa.lib.managers.interfaces.IBluetoothDataProvider;
import com.talnelia.ssa.lib.managers.interfaces.IStreamDataManager;
import com.talnelia.ssa.lib.utils.log.Log;
import com.talnelia.ssa.providers.dataProviders.bluetooth.data.BluetoothConnectionParams;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * The device's Bluetooth link: a serial port profile (RFCOMM) connection, one per device, kept by device address.
 */
public class BluetoothDataProvider implements IBluetoothDataProvider
{
    private static final String TAG = BluetoothDataProvider.class.getSimpleName();

    /**
     * Fixed RFCOMM channel placed in the btspp URL; no service search is done to find it.
     */
    private static final int SERIAL_PORT_CHANNEL = 1;
    /**
     * Size of the read buffer; one read hands at most this many bytes to the receiver.
     */
    private static final int READ_BUFFER_SIZE = 1024;

    private Handler _connectionStatusChangedHandler;
    private Handler _connectionStateHandler;
    private IStreamDataManager _streamDataManager;
    private SettingsManager _settingsManager;

    /**
     * Open links by device address. The map is concurrent because connect threads, read threads
     * and callers all add to, remove from or scan it.
     */
    private final Map<String, BluetoothConnection> _connections = new ConcurrentHashMap<>();

    public BluetoothDataProvider()
    {
    }

    public void initSettingsManager(SettingsManager settingsManager)
    {
        _settingsManager = settingsManager;
    }

    @Override
    public void setConnectionStatusChangedHandler(Handler connectionStatusChangedHandler)
    {
        _connectionStatusChangedHandler = connectionStatusChangedHandler;
    }

    @Override
    public void initConnectionStateHandler(Handler connectionStateHandler)
    {
        _connectionStateHandler = connectionStateHandler;
    }

    @Override
    public void initStreamDataManager(IStreamDataManager streamDataManager)
    {
        _streamDataManager = streamDataManager;
    }

    @Override
    public void connect(String address, Handler connectionCompleteHandler)
    {
        // Carries no RemoteDevice, so open obtains the device from the opened connection.
        BluetoothConnectionParams connectionParams = new BluetoothConnectionParams();
        connectionParams.setAddress(address);
        connect(connectionParams, connectionCompleteHandler);
    }

    public void connect(BluetoothConnectionParams connectionParams, Handler connectionCompleteHandler)
    {
        String address = connectionParams.getAddress();
        // A null or empty address returns without any message to connectionCompleteHandler.
        if (address == null || address.isEmpty())
        {
            return;
        }

        // Opening blocks, so it runs on its own thread. An address already in the map counts as
        // success without opening a second link.
        Thread connectThread = new Thread(() -> {
            boolean connected = isBluetoothDeviceConnected(address) || open(connectionParams);
            if (connectionCompleteHandler != null)
            {
                connectionCompleteHandler.sendEmptyMessage(connected ? DataManagerConnectionStatusEnum.CONNECTION_SUCCESS
                        : DataManagerConnectionStatusEnum.CONNECTION_FAIL);
            }
        }, TAG);
        connectThread.start();
    }

    private boolean open(BluetoothConnectionParams connectionParams)
    {
        String address = connectionParams.getAddress();
        StreamConnection streamConnection = null;

        try
        {
            // The btspp URL holds the address, the fixed channel, no authentication or encryption,
            // and master=false, so the local side does not demand the master role.
            streamConnection = (StreamConnection) Connector.open("btspp://" + address + ":" + SERIAL_PORT_CHANNEL
                    + ";authenticate=false;encrypt=false;master=false");

            // A RemoteDevice given in the params is used as is; otherwise it is obtained from the
            // open connection.
            RemoteDevice remoteDevice = connectionParams.getRemoteDevice() != null ? connectionParams.getRemoteDevice()
                    : RemoteDevice.getRemoteDevice(streamConnection);
            // With false, the stack may return a cached name instead of asking the device again.
            String name = remoteDevice.getFriendlyName(false);
            int deviceType = DeviceType.getDeviceType(name);
            // A name DeviceType does not know gives 0. Such a link is closed, and the connect
            // counts as failed.
            if (deviceType == 0)
            {
                Log.i(TAG, "Not a known device: " + name);
                streamConnection.close();
                return false;
            }

            BluetoothConnection connection = new BluetoothConnection();
            connection.address = address;
            connection.name = name;
            connection.deviceType = deviceType;
            connection.streamConnection = streamConnection;
            // Both streams are opened once here and held in the connection, so the read, write and
            // close paths share them.
            connection.inputStream = streamConnection.openInputStream();
            connection.outputStream = streamConnection.openOutputStream();
            connection.streamDataReceiver = new StreamDataReceiver(_streamDataManager);
            // The link is put in the map before its read thread starts, so read's identity check
            // and close both find it.
            _connections.put(address, connection);

            Thread readThread = new Thread(() -> read(connection), TAG);
            // The thread is a daemon, so a read blocked on a silent device does not keep the JVM
            // alive.
            readThread.setDaemon(true);
            readThread.start();

            Log.i(TAG, "Bluetooth device connected: " + name + " " + address);

            // the device (and so the program mode) must be known before the connection is used
            if (_connectionStateHandler != null)
            {
                // Message 2 carries the device name as its object; both int arguments are -1.
                _connectionStateHandler.obtainMessage(2, -1, -1, name).sendToTarget();
            }
            if (_connectionStatusChangedHandler != null)
            {
                // Status 0 is sent on connect; close sends 1.
                _connectionStatusChangedHandler.sendEmptyMessage(0);
            }
            if (_settingsManager != null)
            {
                // The connected address is recorded in the settings.
                _settingsManager.setBluetoothConnectedAddress(address);
            }

            return true;
        }
        catch (IOException e)
        {
            Log.e(TAG, e);
            // A link opened before the failure is closed here, so it is not left open after a
            // failed name lookup or stream open.
            if (streamConnection != null)
            {
                try
                {
                    streamConnection.close();
                }
                catch (IOException ignored)
                {
                }
            }
            return false;
        }
    }

    private void read(BluetoothConnection connection)
    {
        byte[] buffer = new byte[READ_BUFFER_SIZE];

        try
        {
            while (true)
            {
                // read blocks until data arrives. A result of -1 means the remote side closed the
                // stream, which ends the loop and closes the link.
                int length = connection.inputStream.read(buffer);
                if (length < 0)
                {
                    break;
                }
                connection.streamDataReceiver.receive(buffer, length);
            }
        }
        catch (IOException e)
        {
            // The error is logged only if this link is still the mapped one. After close has shut
            // the streams, the failing read is expected and is not logged.
            if (_connections.get(connection.address) == connection)
            {
                Log.e(TAG, e);
            }
        }

        // Reached on end of stream or on error. close does nothing if the link was already
        // removed.
        close(connection);
    }

    @Override
    public void disconnect(String address)
    {
        if (address == null)
        {
            return;
        }

        BluetoothConnection connection = _connections.get(address);
        if (connection != null)
        {
            close(connection);
        }
    }

    @Override
    public void disconnect()
    {
        // Iterates a snapshot of the values while close removes entries.
        for (BluetoothConnection connection : new ArrayList<>(_connections.values()))
        {
            close(connection);
        }
    }

    private void close(BluetoothConnection connection)
    {
        // remove(key, value) succeeds for only one caller. So when read, write and disconnect
        // race, the link is closed and reported once, and a newer link under the same address is
        // left alone.
        if (!_connections.remove(connection.address, connection))
        {
            return;
        }

        // the link is released only once the connection and both of its streams are closed
        try
        {
            connection.outputStream.close();
            connection.inputStream.close();
            connection.streamConnection.close();
        }
        catch (IOException e)
        {
            Log.e(TAG, e);
        }

        Log.i(TAG, "Bluetooth device disconnected: " + connection.name + " " + connection.address);

        if (_connectionStateHandler != null)
        {
            // Message 3 carries "name@address" as its object.
            _connectionStateHandler.obtainMessage(3, -1, -1, connection.name + "@" + connection.address).sendToTarget();
        }
        if (_connectionStatusChangedHandler != null)
        {
            // Status 1 signals a disconnect, matching the 0 sent on connect.
            _connectionStatusChangedHandler.sendEmptyMessage(1);
        }
    }

    @Override
    public void write(int deviceType, boolean streamCommand, byte[] message)
    {
        // Writes go to a link found by device type, not by address.
        BluetoothConnection connection = getConnection(deviceType);
        if (connection == null)
        {
            return;
        }

        // The receiver learns of the request, and whether it is a stream command, before the bytes
        // are written.
        connection.streamDataReceiver.onSendRequest(streamCommand);

        try
        {
            connection.outputStream.write(message);
            connection.outputStream.flush();
        }
        catch (IOException e)
        {
            Log.e(TAG, e);
            // A failed write drops the link, which also sends the disconnect messages.
            close(connection);
        }
    }

    private BluetoothConnection getConnection(int deviceType)
    {
        // Returns the first link of that type in the map's iteration order, or null if there is
        // none.
        for (BluetoothConnection connection : _connections.values())
        {
            if (connection.deviceType == deviceType)
            {
                return connection;
            }
        }
        return null;
    }

    @Override
    public boolean isEnabled()
    {
        // Reports whether the local adapter is powered on, using the JSR-82 LocalDevice.
        return LocalDevice.isPowerOn();
    }

    @Override
    public boolean isConnected()
    {
        // True when at least one link is open, whatever its device type.
        return !_connections.isEmpty();
    }

    @Override
    public boolean isBluetoothDeviceConnected(String address)
    {
        return address != null && _connections.containsKey(address);
    }

    /**
     * State of one open link. open sets every field before the link is put in the map; the read,
     * write and close paths only read them.
     */
    private static class BluetoothConnection
    {
        String address;
        String name;
        int deviceType;
        StreamConnection streamConnection;
        InputStream inputStream;
        OutputStream outputStream;
        StreamDataReceiver streamDataReceiver;
    }
}
