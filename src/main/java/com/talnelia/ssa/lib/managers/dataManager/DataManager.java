/*
 * Connects the command pipeline to Bluetooth and USB data providers and turns their connection
 * events into program-mode, battery and settings updates and broadcasts to registered handlers.
 * Setting a provider registers this object's handlers on it. Bluetooth status 0 switches
 * _activeDataProvider and starts the stream, while connectUsb switches it directly. Provider state
 * messages pass through _connectionStateHandler to onConnectionStateChanged, which resolves the
 * device type and dispatches by state. A timer, started once, polls both providers every two
 * seconds and broadcasts their codes to the same listeners.
 */
package com.talnelia.ssa.lib.managers.dataManager;

import com.talnelia.ssa.lib.entries.DeviceType;
import com.talnelia.ssa.lib.events.Handler;
import com.talnelia.ssa.lib.events.Message;
import com.talnelia.ssa.lib.managers.BatteryStateDetectManager;
import com.talnelia.ssa.lib.managers.ProgramModeManager;
import com.talnelia.ssa.lib.managers.ServerRequestManager;
import com.talnelia.ssa.lib.managers.enums.DataManagerEventEnum;
import com.talnelia.ssa.lib.managers.interfaces.IBluetoothDataProvider;
import com.talnelia.ssa.lib.managers.interfaces.IUsbDataProvider;
import com.talnelia.ssa.lib.utils.log.Log;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class DataManager extends StateMachineDataManager
{
    protected static final String TAG = DataManager.class.getSimpleName();

    private static DataManager _instance;

    /**
     * Creates the shared instance on the first call and returns that same instance afterwards;
     * init is not called here.
     */
    public static DataManager getInstance()
    {
        if(_instance == null)
        {
            _instance = new DataManager();
        }
        return _instance; 
    } 

    private static final long CHECK_CONNECTIONS_TASK_TIME_OUT = 2000; //time-out for usb & bluetooth connections check
    public static final boolean USE_OLD_BLUETOOTH_CONNECTION = false;

    protected IBluetoothDataProvider _bluetoothDataProvider;
    protected IUsbDataProvider _usbDataProvider;

    /**
     * Persistent connection-loss listeners; each gets what 2 with the address as obj, until it is
     * removed.
     */
    private ArrayList<Handler> _connectionLostHandlerList;
    /**
     * One-shot connection-loss listeners; the list is emptied after each broadcast.
     */
    private ArrayList<Handler> _connectionLostSingletonHandlerList;
    /**
     * Listeners that get each connection state code as the what of an empty message.
     */
    private ArrayList<Handler> _connectionStateChangedHandlerList;
    /**
     * Guards startCheckConnectionsTask so the single TimerTask is scheduled at most once;
     * scheduling a TimerTask a second time throws IllegalStateException.
     */
    private boolean _checkConnectionsTaskStarted;

    public DataManager()
    {
        _checkConnectionsTaskStarted = false;
    }

    /**
     * Registers the status handler, the state handler and this manager as stream sink before any
     * auto-reconnect, so events from that connection attempt are handled. The reconnect uses the
     * stored address and only runs once init has supplied settings.
     */
    public void setBluetoothDataProvider(IBluetoothDataProvider dataProvider)
    {
        _bluetoothDataProvider = dataProvider;
        _bluetoothDataProvider.setConnectionStatusChangedHandler(_onBluetoothConnectionStatusChangedHandler);
        _bluetoothDataProvider.initConnectionStateHandler(_connectionStateHandler);
        _bluetoothDataProvider.initStreamDataManager(this);
        if (_settingsManager != null && _settingsManager.getBluetoothAutoReconnect())
        {
            connectBluetooth(_settingsManager.getBluetoothConnectedAddress());
        }
    }

    public void connectBluetooth(String address)
    {   
        if(_bluetoothDataProvider != null)
        {
            _bluetoothDataProvider.connect(address, null);
        }        
    }

    public void connectBluetooth(String address, Handler connectionCompleteHandler)
    {
        if (_bluetoothDataProvider != null)
        {
            _bluetoothDataProvider.connect(address, connectionCompleteHandler);
        }
    }

    /**
     * Battery state is reset even when no Bluetooth provider is set.
     */
    public void disconnectBluetooth(String address)
    {
        if(_bluetoothDataProvider != null)
        {
            _bluetoothDataProvider.disconnect(address);
        }
        BatteryStateDetectManager.getInstance().onDisconnect();
    }

    /**
     * what 0 makes Bluetooth the active provider, runs onConnect and then starts the stream; what
     * 1 and any other value change nothing. The message is always reported as handled.
     */
    protected final Handler _onBluetoothConnectionStatusChangedHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) 
        {  
            switch (msg.what) 
            {
                case 0:
                    _activeDataProvider = _bluetoothDataProvider;
                    onConnect();
                    changeState(DataManagerEventEnum.START_STREAM_COMMAND);
                break;
                case 1:
                break;
            }
            
            return true;
        }
    }); 
    
    public void setUsbDataProvider(IUsbDataProvider dataProvider)
    {
        _usbDataProvider = dataProvider;
        _usbDataProvider.initStreamDataManager(this);
        _usbDataProvider.initUsbConnectionStateHandler(_connectionStateHandler);
    }

    /**
     * Switches to USB as the active provider right after requesting the connection, without
     * waiting for a state message. Does nothing if no USB provider is set.
     */
    public void connectUsb()
    {
        if(_usbDataProvider != null)
        {
            _usbDataProvider.connect();
            _activeDataProvider = _usbDataProvider;
            onConnect();
        }
    }

    /**
     * Schedules checkConnections on a new Timer thread immediately and then every
     * CHECK_CONNECTIONS_TASK_TIME_OUT ms (2000). Later calls return early.
     */
    public void startCheckConnectionsTask()
    {
        if(_checkConnectionsTaskStarted)
        {
            return;
        }

        _checkConnectionsTaskStarted = true;

        Timer time = new Timer();
        time.schedule(_checkConnectionsTask, 0, CHECK_CONNECTIONS_TASK_TIME_OUT);
    }

    /**
     * Broadcasts two codes per call. Bluetooth gives 2 when connected, 0 when enabled but not
     * connected, and 1 when absent or disabled; USB gives 7, 5 or 6 in the same pattern. These
     * reach the same listeners as provider state changes, so listeners see the same codes again on
     * every poll.
     */
    public void checkConnections()
    {
        //bluetooth connection check
        if(_bluetoothDataProvider != null 
            && _bluetoothDataProvider.isEnabled())
        {
            if(_bluetoothDataProvider.isConnected())
            {
                sendConnectionStateEventMessage(2);
            }
            else
            {
                sendConnectionStateEventMessage(0);
            }
        }
        else
        {
            sendConnectionStateEventMessage(1);
        }

        //usb connection check
        if(_usbDataProvider != null 
            && _usbDataProvider.isEnabled())
        {
            if(_usbDataProvider.isConnected())
            {
                sendConnectionStateEventMessage(7);
            }
            else
            {     
                sendConnectionStateEventMessage(5);
            }
        }
        else
        {
            sendConnectionStateEventMessage(6);
        }
    }

    private final TimerTask _checkConnectionsTask = new TimerTask()
    {
        @Override
        public void run() 
        {     
            checkConnections();
        }
    };

    /**
     * Extracts a name, address or product id from the message according to its state code. Any
     * other code keeps the empty strings and 0 and is still forwarded.
     */
    protected final Handler _connectionStateHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) 
        {  
            String deviceName = "";
            String deviceAddress = "";
            int productId = 0;

            switch(msg.what)
            {
                // bluetooth device disconnected, obj holds "name@address"
                case 3:
                    String param = (String)msg.obj;
                    String[] paramParts = param.split("@");
                    // Only a single "@" gives a usable split, e.g. "Dev@X1" yields name "Dev" and
                    // address "X1"; otherwise both stay empty.
                    if(paramParts.length == 2)
                    {
                        deviceName = paramParts[0];
                        deviceAddress = paramParts[1];
                    }
                    break;

                // bluetooth device connected, obj holds the device name
                case 2:
                    deviceName = (String)msg.obj;
                    break;

                // usb device connected / disconnected, arg1 holds the product id
                case 7:
                    productId = msg.arg1;
                    break;

                case 8:
                    productId = msg.arg1;
                    break;
            }

            onConnectionStateChanged(msg.what, deviceName, deviceAddress, productId);

            return true;
        }
    }); 

    /**
     * Resolves the device type from the name when one is given, otherwise from the product id.
     * Type 0 stops here, so neither settings nor listeners hear of the change. For known types,
     * the settings stream update and the listener broadcast run for every state code, including
     * codes with no case below.
     */
    private void onConnectionStateChanged(int connectionState, String deviceName, String deviceAddress, int productId)
    {
        int deviceType;

        if(deviceName != null && !deviceName.isEmpty())
        {
            deviceType = DeviceType.getDeviceType(deviceName);
        }
        else
        {
             deviceType = DeviceType.getDeviceType(productId);
        }

        // unknown device
        if(deviceType == 0)
        {
            return;
        }

        switch(connectionState)
        {
            case 2:
                onBluetoothDeviceConnected(deviceType);

                break;

            case 3:
                onBluetoothDeviceDisconnected(deviceType, deviceAddress);

                break;

            case 7:
                onUsbDeviceConnected(deviceType);

                break;

            case 8:
                onUsbDeviceDisconnected(deviceType);

                break;
        }

        _settingsManager.sendUpdateStreamEventMessage();

        sendConnectionStateEventMessage(connectionState);
    }

    private void onBluetoothDeviceConnected(int deviceType)
    {
        ProgramModeManager.getInstance().onDeviceConnect(deviceType);
    }

    /**
     * Notifies loss listeners before program mode is updated. The tracking generator is turned off
     * when the remaining mode is not analyzer-and-generator.
     */
    private void onBluetoothDeviceDisconnected(int deviceType, String deviceAddress)
    {
        if(deviceAddress != null)
        {
            sendConnectionLostEventMessage(deviceAddress);
        }

        ProgramModeManager.getInstance().onDeviceDisconnect(deviceType);

        int programMode = ProgramModeManager.getInstance().getProgramMode();

        if(!ProgramModeManager.isAnalyzerAndGenerator(programMode))
        {
            _settingsManager.setTrackingGenerator(false);
        }
    }

    /**
     * Resumes a stream flagged for restart before program mode learns of the device.
     */
    private void onUsbDeviceConnected(int deviceType)
    {
        if (_needStreamRestart)
        {
            changeState(DataManagerEventEnum.RESUME_STREAM_COMMAND);
        }
        ProgramModeManager.getInstance().onDeviceConnect(deviceType);
    }

    /**
     * Besides the program mode and battery updates, resets stored device parameters; the tracking
     * generator is cleared in the same way as on Bluetooth loss.
     */
    private void onUsbDeviceDisconnected(int deviceType)
    {
        ProgramModeManager.getInstance().onDeviceDisconnect(deviceType);
        BatteryStateDetectManager.getInstance().onDisconnect();

        _settingsManager.resetDeviceParams();

        int programMode = ProgramModeManager.getInstance().getProgramMode();

        if(!ProgramModeManager.isAnalyzerAndGenerator(programMode))
        {
            _settingsManager.setTrackingGenerator(false);
        }
    }

    /**
     * The list is created on the first add, and indexOf compares by equals, so a handler already
     * present is not added twice.
     */
    public void addConnectionLostHandler(Handler connectionLostHandler)
    {
        if(_connectionLostHandlerList == null)
        {
            _connectionLostHandlerList = new ArrayList<>();
        }

        if(_connectionLostHandlerList.indexOf(connectionLostHandler) == -1)
        {
            _connectionLostHandlerList.add(connectionLostHandler);
        }
    }

    public void removeConnectionLostHandler(Handler connectionLostHandler)
    {
        if(_connectionLostHandlerList == null)
        {
            _connectionLostHandlerList = new ArrayList<>();
        }

        if(_connectionLostHandlerList.indexOf(connectionLostHandler) != -1)
        {
            _connectionLostHandlerList.remove(connectionLostHandler);
        }
    }

    /**
     * Sends to each persistent listener first, then hands the same address to the one-shot
     * listeners.
     */
    private void sendConnectionLostEventMessage(String address)
    {
        if(_connectionLostHandlerList != null)
        {
            for(int i = 0; i < _connectionLostHandlerList.size(); i++)
            {
                Handler connectionLostHandler = _connectionLostHandlerList.get(i);

                connectionLostHandler.obtainMessage(2, -1, -1, address).sendToTarget();
            }
        }
        
        sendConnectionLostSingletonEventMessage(address);
    }
    
    public void addConnectionLostSingletonHandler(Handler connectionLostHandler)
    {
        if(_connectionLostSingletonHandlerList == null)
        {
            _connectionLostSingletonHandlerList = new ArrayList<>();
        }

        if(_connectionLostSingletonHandlerList.indexOf(connectionLostHandler) == -1)
        {
            _connectionLostSingletonHandlerList.add(connectionLostHandler);
        }
    }
    
    /**
     * Clearing after the loop makes each one-shot handler fire only for the first loss after it
     * was added.
     */
    private void sendConnectionLostSingletonEventMessage(String address)
    {
        if(_connectionLostSingletonHandlerList != null)
        {
            for(int i = 0; i < _connectionLostSingletonHandlerList.size(); i++)
            {
                Handler connectionLostHandler = _connectionLostSingletonHandlerList.get(i);

                connectionLostHandler.obtainMessage(2, -1, -1, address).sendToTarget();
            }

            _connectionLostSingletonHandlerList.clear();
        }
    }

    public void addConnectionStateHandler(Handler connectionStateHandler)
    {
        if(_connectionStateChangedHandlerList == null)
        {
            _connectionStateChangedHandlerList = new ArrayList<>();
        }

        if(_connectionStateChangedHandlerList.indexOf(connectionStateHandler) == -1)
        {
            _connectionStateChangedHandlerList.add(connectionStateHandler);
        }
    }

    /**
     * Does nothing until a state handler has been added.
     */
    private void sendConnectionStateEventMessage(int event)
    {
        if(_connectionStateChangedHandlerList != null)
        {
            for(int i = 0; i < _connectionStateChangedHandlerList.size(); i++)
            {
                Handler connectionStateChangedHandler = _connectionStateChangedHandlerList.get(i);

                connectionStateChangedHandler.sendEmptyMessage(event);
            }
        }
    }

    public boolean isBluetoothDeviceConnected(String address)
    {
        return _bluetoothDataProvider != null && _bluetoothDataProvider.isBluetoothDeviceConnected(address);
    }

    /**
     * Skipped when settings are absent; otherwise asks the server request manager to check the
     * device state.
     */
    protected void onConnect()
    {
        if(_settingsManager == null)
        {
            return;
        }
        
        ServerRequestManager.instance().checkDeviceState();

        _settingsManager.getUseDeviceStandBy();
    }

    /**
     * Each provider is disconnected inside its own try, so a failure in one, a missing provider
     * included, still lets the other disconnect and the mode and battery updates run.
     */
    public void disconnect()
    {
        try
        {
            _bluetoothDataProvider.disconnect();
        }
        catch (Exception ex)
        {
            Log.e(TAG, ex);
        }

        try
        {
            _usbDataProvider.disconnect();
        }
        catch (Exception ex)
        {
            Log.e(TAG, ex);
        }

        // The device type comes from the no-argument lookup, not from either provider.
        int deviceType = DeviceType.getDeviceType();
        ProgramModeManager.getInstance().onDeviceDisconnect(deviceType);

        BatteryStateDetectManager.getInstance().onDisconnect();
    }
}
