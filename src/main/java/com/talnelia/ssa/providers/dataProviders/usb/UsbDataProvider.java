package com.talnelia.ssa.providers.dataProviders.usb;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortInvalidPortException;
import com.talnelia.ssa.lib.entries.DeviceType;
import com.talnelia.ssa.lib.events.Handler;
import com.talnelia.ssa.lib.managers.dataManager.enums.UsbDeviceParamsEnum;
import com.talnelia.ssa.lib.managers.dataManager.receiver.StreamDataReceiver;
import com.talnelia.ssa.lib.managers.interfaces.IStreamDataManager;
import com.talnelia.ssa.lib.managers.interfaces.IUsbDataProvider;
import com.talnelia.ssa.lib.utils.log.Log;
import com.talnelia.ssa.managers.DataManager;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The device's USB link: the device is an STM32 virtual COM port (vendor 1155, products 22336..22343), opened with jSerialComm.
 * One device at a time: the port the user chose, otherwise the first device port found. A device port that appears is connected,
 * as is the port the system property "ssa.usb.port" names once it exists. A port without vendor and product id
 * (e.g. a pseudo-terminal) is taken as the device whose product id the system property "ssa.usb.productId" names
 * (default: the analyzer).
 */
public class UsbDataProvider implements IUsbDataProvider
{
    private static final String TAG = UsbDataProvider.class.getSimpleName();

    private static final int BAUD_RATE = 115200;
    private static final int READ_TIME_OUT = 100;
    private static final int READ_BUFFER_SIZE = 1024;
    private static final long DEVICE_SEARCH_TASK_TIME_OUT = 2000L;

    private final DataManager _dataManager;
    private final Object _connectionLock = new Object();

    private StreamDataReceiver _streamDataReceiver;
    private Handler _connectionStateHandler;

    private final String _configuredPortPath;
    private String _portPath;
    private String _connectedPortPath;
    private volatile SerialPort _serialPort;
    private int _productId;

    private final Set<String> _devicePortPaths = new HashSet<>();

    public UsbDataProvider(DataManager dataManager)
    {
        _dataManager = dataManager;
        _configuredPortPath = System.getProperty("ssa.usb.port", "").trim();
        _portPath = _configuredPortPath;

        Timer timer = new Timer(true);
        timer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                searchNewDevices();
            }
        }, DEVICE_SEARCH_TASK_TIME_OUT, DEVICE_SEARCH_TASK_TIME_OUT);
    }

    public static SerialPort[] getPorts()
    {
        return SerialPort.getCommPorts();
    }

    public static boolean isDevicePort(SerialPort port)
    {
        return port.getVendorID() == UsbDeviceParamsEnum.VENDOR_ID && DeviceType.getDeviceType(port.getProductID()) != 0;
    }

    public void setPortPath(String portPath)
    {
        _portPath = portPath == null ? "" : portPath.trim();
    }

    /***
     * The path of the open port, or null.
     */
    public String getConnectedPortPath()
    {
        return isConnected() ? _connectedPortPath : null;
    }

    public int getProductId()
    {
        return _productId;
    }

    @Override
    public void initStreamDataManager(IStreamDataManager streamDataManager)
    {
        _streamDataReceiver = new StreamDataReceiver(streamDataManager);
    }

    @Override
    public void initUsbConnectionStateHandler(Handler connectionStateHandler)
    {
        _connectionStateHandler = connectionStateHandler;
    }

    @Override
    public void connect()
    {
        synchronized (_connectionLock)
        {
            if (isConnected())
            {
                return;
            }

            SerialPort port = findPort();
            if (port == null)
            {
                Log.i(TAG, "No USB device found");
                return;
            }

            port.setComPortParameters(BAUD_RATE, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
            port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, READ_TIME_OUT, 0);
            if (!port.openPort())
            {
                Log.i(TAG, "Cannot open USB port " + _portPath);
                return;
            }
            port.setDTR();

            _productId = DeviceType.getDeviceType(port.getProductID()) != 0 ? port.getProductID()
                    : Integer.getInteger("ssa.usb.productId", UsbDeviceParamsEnum.ANALYZER_PRODUCT_ID);
            _connectedPortPath = _portPath;
            _serialPort = port;

            Thread readThread = new Thread(() -> read(port), TAG);
            readThread.setDaemon(true);
            readThread.start();

            Log.i(TAG, "USB device connected: " + _connectedPortPath + " (" + _productId + ")");
            sendConnectionStateMessage(7);
        }
    }

    @Override
    public void disconnect()
    {
        synchronized (_connectionLock)
        {
            SerialPort port = _serialPort;
            if (port == null)
            {
                return;
            }
            _serialPort = null;
            port.closePort();

            Log.i(TAG, "USB device disconnected: " + _connectedPortPath);
            sendConnectionStateMessage(8);
        }
    }

    @Override
    public boolean isEnabled()
    {
        return true;
    }

    @Override
    public boolean isConnected()
    {
        SerialPort port = _serialPort;
        return port != null && port.isOpen();
    }

    @Override
    public void write(int deviceType, boolean streamCommand, byte[] message)
    {
        SerialPort port = _serialPort;
        if (port == null)
        {
            return;
        }

        if (_streamDataReceiver != null)
        {
            _streamDataReceiver.onSendRequest(streamCommand);
        }

        if (port.writeBytes(message, message.length) < 0)
        {
            Log.i(TAG, "USB write failed");
        }
    }

    private SerialPort findPort()
    {
        if (!_portPath.isEmpty())
        {
            try
            {
                return SerialPort.getCommPort(_portPath);
            }
            catch (SerialPortInvalidPortException e)
            {
                Log.e(TAG, e);
                return null;
            }
        }

        for (SerialPort port : getPorts())
        {
            if (isDevicePort(port))
            {
                _portPath = port.getSystemPortPath();
                return port;
            }
        }

        return null;
    }

    private void read(SerialPort port)
    {
        byte[] buffer = new byte[READ_BUFFER_SIZE];

        while (_serialPort == port)
        {
            int length = port.readBytes(buffer, buffer.length);
            if (length < 0)
            {
                // the device is gone
                synchronized (_connectionLock)
                {
                    if (_serialPort == port)
                    {
                        disconnect();
                    }
                }
                return;
            }

            if (length > 0 && _streamDataReceiver != null)
            {
                _streamDataReceiver.receive(buffer, length);
            }
        }
    }

    private void searchNewDevices()
    {
        try
        {
            Set<String> devicePortPaths = new HashSet<>();
            for (SerialPort port : getPorts())
            {
                if (isDevicePort(port))
                {
                    devicePortPaths.add(port.getSystemPortPath());
                }
            }
            if (!_configuredPortPath.isEmpty() && new File(_configuredPortPath).exists())
            {
                devicePortPaths.add(_configuredPortPath);
            }

            for (String portPath : devicePortPaths)
            {
                if (!_devicePortPaths.contains(portPath) && !isConnected())
                {
                    setPortPath(portPath);
                    _dataManager.connectUsb();
                }
            }

            _devicePortPaths.clear();
            _devicePortPaths.addAll(devicePortPaths);
        }
        catch (Exception e)
        {
            Log.e(TAG, e);
        }
    }

    private void sendConnectionStateMessage(int state)
    {
        if (_connectionStateHandler != null)
        {
            _connectionStateHandler.obtainMessage(state, _productId, -1, null).sendToTarget();
        }
    }
}
