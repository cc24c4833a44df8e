/*
 * A daemon timer calls searchNewDevices every two seconds. That method collects the device ports
 * and the configured paths that exist, and passes each path that is new or lost and not open to
 * DataManager.connectUsb. connectPort opens a port under _connectionLock, stores a DeviceLink by
 * device type, sends state 7 and starts a daemon read thread. That thread feeds bytes to the
 * link's StreamDataReceiver until a read fails, then marks the path lost and closes it. close
 * removes the link first and sends state 8. All access to the maps and sets holds _connectionLock;
 * write's port I/O runs outside it.
 */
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
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The devices' USB links: a device is an STM32 virtual COM port (vendor 1155, products 22336..22343), opened with jSerialComm.
 * One port per device type, so that e.g. an analyzer and a generator work together; a request goes to the port of its
 * device type. Connecting opens the port the user chose, otherwise the first device port found that is not open yet.
 * A device port that appears is connected, as are the ports the system property "ssa.usb.port" names (one path, or
 * several separated by commas) once they exist, and again when they come back after the device went away.
 * A port without vendor and product id (e.g. a pseudo-terminal) is taken as the device whose product id the system property
 * "ssa.usb.productId" names: one id, or one per path of "ssa.usb.port" in the same order (default: the analyzer).
 */
public class UsbDataProvider implements IUsbDataProvider
{
    private static final String TAG = UsbDataProvider.class.getSimpleName();

    /**
     * connectPort sets 115200 baud, 8 data bits, one stop bit and no parity.
     */
    private static final int BAUD_RATE = 115200;
    /**
     * A semi-blocking read returns after at most 100 ms, with 0 bytes when nothing came, so the
     * read loop rechecks isOpen at least that often.
     */
    private static final int READ_TIME_OUT = 100;
    private static final int READ_BUFFER_SIZE = 1024;
    /**
     * Serves as both the first delay and the period of the device search, in milliseconds.
     */
    private static final long DEVICE_SEARCH_TASK_TIME_OUT = 2000L;
    private static final String LIST_SEPARATOR = ",";

    /***
     * An open device port.
     */
    private static class DeviceLink
    {
        final SerialPort port;
        final String path;
        final int productId;
        final StreamDataReceiver receiver;

        DeviceLink(SerialPort port, String path, int productId, StreamDataReceiver receiver)
        {
            this.port = port;
            this.path = path;
            this.productId = productId;
            this.receiver = receiver;
        }
    }

    private final DataManager _dataManager;
    private final Object _connectionLock = new Object();

    private IStreamDataManager _streamDataManager;
    private Handler _connectionStateHandler;

    /**
     * Filled once in the constructor. A path and the product id at the same index belong together.
     */
    private final List<String> _configuredPortPaths = new ArrayList<>();
    private final List<Integer> _configuredProductIds = new ArrayList<>();

    // the open ports by device type
    private final Map<Integer, DeviceLink> _deviceLinks = new LinkedHashMap<>();

    /**
     * Device port paths seen by the previous search. A path is connected only on the first search
     * that sees it, unless it has been marked lost.
     */
    private final Set<String> _devicePortPaths = new HashSet<>();
    // ports whose device went away, to connect again when it is back
    private final Set<String> _lostPortPaths = new HashSet<>();

    public UsbDataProvider(DataManager dataManager)
    {
        _dataManager = dataManager;
        // Blank entries are dropped: "a, ,b" gives the paths a and b, and an unset property gives
        // none.
        for (String portPath : System.getProperty("ssa.usb.port", "").split(LIST_SEPARATOR))
        {
            if (!portPath.trim().isEmpty())
            {
                _configuredPortPaths.add(portPath.trim());
            }
        }
        for (String productId : System.getProperty("ssa.usb.productId", "").split(LIST_SEPARATOR))
        {
            if (!productId.trim().isEmpty())
            {
                // A non-numeric entry throws NumberFormatException out of the constructor.
                _configuredProductIds.add(Integer.parseInt(productId.trim()));
            }
        }

        // The timer is a daemon, so it does not keep the JVM running.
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
        // The vendor id must match, and the product id must map to a nonzero device type.
        return port.getVendorID() == UsbDeviceParamsEnum.VENDOR_ID && DeviceType.getDeviceType(port.getProductID()) != 0;
    }

    /***
     * The paths the system property "ssa.usb.port" names.
     */
    public List<String> getConfiguredPortPaths()
    {
        // Returns the field itself rather than a copy.
        return _configuredPortPaths;
    }

    /***
     * The paths of the open ports, in the order they were opened.
     */
    public List<String> getConnectedPortPaths()
    {
        synchronized (_connectionLock)
        {
            // Built under the lock, so the caller gets a snapshot that later connects and closes
            // do not change.
            List<String> portPaths = new ArrayList<>();
            for (DeviceLink deviceLink : _deviceLinks.values())
            {
                portPaths.add(deviceLink.path);
            }
            return portPaths;
        }
    }

    @Override
    public void initStreamDataManager(IStreamDataManager streamDataManager)
    {
        _streamDataManager = streamDataManager;
    }

    @Override
    public void initUsbConnectionStateHandler(Handler connectionStateHandler)
    {
        _connectionStateHandler = connectionStateHandler;
    }

    @Override
    public void connect()
    {
        connectPort(null);
    }

    /***
     * Opens a port unless it is open already.
     * @param portPath    the port; null for the first port "ssa.usb.port" names, "" or null without it for the first device port found
     * @return    the product id of the device connected, 0 when none was
     */
    public int connectPort(String portPath)
    {
        // For example, with ssa.usb.port=A,B, connectPort(null) tries A. Without the property, ""
        // means take the first free device port.
        if (portPath == null)
        {
            portPath = _configuredPortPaths.isEmpty() ? "" : _configuredPortPaths.get(0);
        }
        portPath = portPath.trim();

        synchronized (_connectionLock)
        {
            // findPort also gives null for a path that is already open, so connecting an open port
            // returns 0.
            SerialPort port = findPort(portPath);
            if (port == null)
            {
                Log.i(TAG, "No USB device found");
                return 0;
            }

            if (portPath.isEmpty())
            {
                // A found port takes its system path, which is what isPortOpen, disconnectPort and
                // the search compare against.
                portPath = port.getSystemPortPath();
            }
            // A port that reports a known product id uses it. Otherwise the configured id for its
            // path is used; getConfiguredProductId has a worked example.
            int productId = DeviceType.getDeviceType(port.getProductID()) != 0 ? port.getProductID() : getConfiguredProductId(portPath);
            int deviceType = DeviceType.getDeviceType(productId);
            // One link per device type: a second port of a type already open is refused, and the
            // first stays open.
            if (_deviceLinks.containsKey(deviceType))
            {
                Log.i(TAG, "A device of type " + deviceType + " is connected already: " + portPath + " is not opened");
                return 0;
            }

            port.setComPortParameters(BAUD_RATE, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
            port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, READ_TIME_OUT, 0);
            // Nothing is recorded when opening fails, so the path is not counted as open.
            if (!port.openPort())
            {
                Log.i(TAG, "Cannot open USB port " + portPath);
                return 0;
            }
            port.setDTR();

            // A reopened path is no longer lost, so the search does not connect it again.
            _lostPortPaths.remove(portPath);
            // The receiver is null if no stream manager was set before connecting. Incoming bytes
            // are then dropped, and write skips the notice.
            DeviceLink deviceLink = new DeviceLink(port, portPath, productId, _streamDataManager != null ? new StreamDataReceiver(_streamDataManager) : null);
            _deviceLinks.put(deviceType, deviceLink);

            // Each link gets its own daemon read thread, which ends once the link leaves the map.
            Thread readThread = new Thread(() -> read(deviceLink), TAG);
            readThread.setDaemon(true);
            readThread.start();

            Log.i(TAG, "USB device connected: " + portPath + " (" + productId + ")");
            // State 7 carries the product id as arg1.
            sendConnectionStateMessage(7, productId);

            return productId;
        }
    }

    @Override
    public void disconnect()
    {
        synchronized (_connectionLock)
        {
            // Iterates a copy, because close removes entries from the LinkedHashMap, which would
            // otherwise throw ConcurrentModificationException.
            for (DeviceLink deviceLink : new ArrayList<>(_deviceLinks.values()))
            {
                close(deviceLink);
            }
        }
    }

    /***
     * Closes one port, the other devices stay connected.
     */
    public void disconnectPort(String portPath)
    {
        synchronized (_connectionLock)
        {
            // Every link on that path is closed; an unknown path closes nothing.
            for (DeviceLink deviceLink : new ArrayList<>(_deviceLinks.values()))
            {
                if (deviceLink.path.equals(portPath))
                {
                    close(deviceLink);
                }
            }
        }
    }

    @Override
    public boolean isEnabled()
    {
        // USB has no adapter that can be switched off, so this is always true.
        return true;
    }

    @Override
    public boolean isConnected()
    {
        synchronized (_connectionLock)
        {
            return !_deviceLinks.isEmpty();
        }
    }

    @Override
    public void write(int deviceType, boolean streamCommand, byte[] message)
    {
        DeviceLink deviceLink;
        synchronized (_connectionLock)
        {
            // Only the lookup holds the lock. The port write runs outside it, so it does not hold
            // up connects and closes on other threads.
            deviceLink = _deviceLinks.get(deviceType);
        }
        if (deviceLink == null)
        {
            Log.i(TAG, "No USB device of type " + deviceType);
            return;
        }

        if (deviceLink.receiver != null)
        {
            deviceLink.receiver.onSendRequest(streamCommand);
        }

        // writeBytes returns a negative count on failure. The failure is only logged, and the link
        // stays in the map.
        if (deviceLink.port.writeBytes(message, message.length) < 0)
        {
            Log.i(TAG, "USB write failed");
        }
    }

    private SerialPort findPort(String portPath)
    {
        // A named path is refused if already open. Otherwise jSerialComm builds the port from the
        // path, and an invalid path is logged and gives null.
        if (!portPath.isEmpty())
        {
            if (isPortOpen(portPath))
            {
                return null;
            }
            try
            {
                return SerialPort.getCommPort(portPath);
            }
            catch (SerialPortInvalidPortException e)
            {
                Log.e(TAG, e);
                return null;
            }
        }

        // Without a path, takes the first device port not yet open, in jSerialComm's listing
        // order.
        for (SerialPort port : getPorts())
        {
            if (isDevicePort(port) && !isPortOpen(port.getSystemPortPath()))
            {
                return port;
            }
        }

        return null;
    }

    private boolean isPortOpen(String portPath)
    {
        // Compares paths one by one; every caller holds _connectionLock.
        for (DeviceLink deviceLink : _deviceLinks.values())
        {
            if (deviceLink.path.equals(portPath))
            {
                return true;
            }
        }
        return false;
    }

    // the product id given for a port without one
    private int getConfiguredProductId(String portPath)
    {
        // Example: with ssa.usb.port=A,B,C and ssa.usb.productId=X,Y, A gets X and B gets Y. C
        // (index 2, past the ids) gets the last id, Y, and so does a path not in the list (index
        // -1). With no ids at all, the analyzer's product id is used.
        if (_configuredProductIds.isEmpty())
        {
            return UsbDeviceParamsEnum.ANALYZER_PRODUCT_ID;
        }
        int index = _configuredPortPaths.indexOf(portPath);
        return _configuredProductIds.get(index >= 0 && index < _configuredProductIds.size() ? index : _configuredProductIds.size() - 1);
    }

    private void close(DeviceLink deviceLink)
    {
        synchronized (_connectionLock)
        {
            // Removal succeeds once, so a link closed by both its read thread and disconnect is
            // closed and reported once.
            if (!_deviceLinks.values().remove(deviceLink))
            {
                return;
            }
            // After the port closes, the read thread either fails its isOpen check or gets a
            // failing read. It then finds the link unmapped, so the path is not marked lost.
            deviceLink.port.closePort();

            Log.i(TAG, "USB device disconnected: " + deviceLink.path);
            sendConnectionStateMessage(8, deviceLink.productId);
        }
    }

    private void read(DeviceLink deviceLink)
    {
        byte[] buffer = new byte[READ_BUFFER_SIZE];

        // Loops while the link is in the map. A read that times out returns 0 and is skipped.
        while (isOpen(deviceLink))
        {
            int length = deviceLink.port.readBytes(buffer, buffer.length);
            if (length < 0)
            {
                // the device is gone: connect it again when it comes back
                synchronized (_connectionLock)
                {
                    // Only a link that is still mapped counts as lost. A link already closed by
                    // disconnect or disconnectPort is not reconnected by the search.
                    if (_deviceLinks.containsValue(deviceLink))
                    {
                        _lostPortPaths.add(deviceLink.path);
                    }
                    close(deviceLink);
                }
                return;
            }

            if (length > 0 && deviceLink.receiver != null)
            {
                deviceLink.receiver.receive(buffer, length);
            }
        }
    }

    private boolean isOpen(DeviceLink deviceLink)
    {
        synchronized (_connectionLock)
        {
            return _deviceLinks.containsValue(deviceLink);
        }
    }

    private void searchNewDevices()
    {
        try
        {
            Set<String> devicePortPaths = new HashSet<>();
            // Paths present now: device ports found by their USB ids, plus configured paths that
            // exist on disk.
            for (SerialPort port : getPorts())
            {
                if (isDevicePort(port))
                {
                    devicePortPaths.add(port.getSystemPortPath());
                }
            }
            for (String portPath : _configuredPortPaths)
            {
                // File.exists finds ports without USB ids, such as pseudo-terminals, once they
                // appear.
                if (new File(portPath).exists())
                {
                    devicePortPaths.add(portPath);
                }
            }

            for (String portPath : devicePortPaths)
            {
                boolean connect;
                synchronized (_connectionLock)
                {
                    // A path is connected if it is new since the last search or was lost, and is
                    // not open. So a device re-plugged within one period still reconnects through
                    // the lost set, while a port closed by disconnectPort is not reopened.
                    connect = (!_devicePortPaths.contains(portPath) || _lostPortPaths.contains(portPath)) && !isPortOpen(portPath);
                }
                if (connect)
                {
                    // connectUsb is called outside the lock.
                    _dataManager.connectUsb(portPath);
                }
            }

            synchronized (_connectionLock)
            {
                // The set is replaced with this round's paths, so a port that vanishes and
                // reappears counts as new when it returns.
                _devicePortPaths.clear();
                _devicePortPaths.addAll(devicePortPaths);
            }
        }
        catch (Exception e)
        {
            // Exceptions are logged here, because an uncaught exception would end the Timer thread
            // and stop every later search.
            Log.e(TAG, e);
        }
    }

    private void sendConnectionStateMessage(int state, int productId)
    {
        if (_connectionStateHandler != null)
        {
            // arg1 carries the product id; the open path sends state 7 and close sends state 8.
            _connectionStateHandler.obtainMessage(state, productId, -1, null).sendToTarget();
        }
    }
}
