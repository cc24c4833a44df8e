package com.talnelia.ssa.lib.managers;

import com.talnelia.ssa.lib.data.Version;
import com.talnelia.ssa.lib.drawing.dictionaryEnums.LanguageEnum;
import com.talnelia.ssa.lib.drawing.dictionaryEnums.RenderingTypeEnum;
import com.talnelia.ssa.lib.drawing.dictionaryEnums.TracingTypeEnum;
import com.talnelia.ssa.lib.drawing.enums.OrientationEnum;
import com.talnelia.ssa.lib.events.Handler;
import com.talnelia.ssa.lib.events.Message;
import com.talnelia.ssa.lib.managers.dataManager.DataManager;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class SettingsManager implements Serializable {
    private DataManager _dataManager = null;
    private Handler _traceEventHandler;
    private Handler _menuCoverGraphChangedHandler;

    private Boolean _autoSignalTrack;
    
    private int _tracingType;
    private boolean _average = false;
    private boolean _maxHold = false;
    private boolean _minHold = false;
    private boolean _spreadingPower = false;
    private int _averageBase;
    private int _maxHoldBase;
    private int _minHoldBase;
    private int _spreadingPowerBase;
    private int _averageBaseMin;
    private int _maxHoldBaseMin;
    private int _minHoldBaseMin;
    private int _spreadingPowerBaseMin;
    private int _averageBaseMax;
    private int _maxHoldBaseMax;
    private int _minHoldBaseMax;
    private int _spreadingPowerBaseMax;
    private int _tracingLevel;

    // Language
    protected int _language;

    // Display
    private boolean _showVerticalGridLines = false;
    private boolean _showHorizontalGridLines = false;
    private int _renderingType;

    // Device
    private boolean _bluetoothAutoReconnect;
    private String _bluetoothConnectedAddress;
    private boolean _trackingGeneratorFrequencyReSetting;
    private boolean _supportsNewScanAlgorithm;
    private Version _version;
    private int _versionOnServerUpdated;
    private int _deviceType;
    private String _deviceId;
    private boolean _menuCoverGraph;
    private int _useDeviceStandBy;

    public int getTracingType() {
        return _tracingType;
    }

    public HashMap<Integer, String> getTracingTypeEnum() {
        return TracingTypeEnum.getDictionary();
    }
        
    //region Average

    public void startAverage() {
        stopTracing(true); // Stop tracing
        sendTraceEventMessage(1);
        _average = true;
        _autoSignalTrack = false;
    }

    public void stopAverage() {
        sendTraceEventMessage(0);
        _average = false;
    }

    public boolean getAverage() {
        return _average;
    }

    public int getAverageCount() {
        return (int)Math.pow(2, (double)_averageBase);
    }

    public void setAverageCount(int value) {
        _averageBase = log2(value);
    }

    public int getAverageMinCount() {
        return (int)Math.pow(2, (double)_averageBaseMin);
    }

    public int getAverageMaxCount() {
        return (int)Math.pow(2, (double)_averageBaseMax);
    }

    public void incAverageBase() {
        if(_averageBase + 1 > _averageBaseMax)
            return;
        ++_averageBase;
        sendNeedSaveMessage();
        sendTraceEventMessage(5);
    }

    public void decAverageBase() {
        if((_averageBase) == _averageBaseMin)
            return;
        --_averageBase;
        sendNeedSaveMessage();
        sendTraceEventMessage(6);
    }
    //endregion
    
    //region MaxHold

    public void startMaxHold() {
        stopTracing(true); // Stop tracing
        sendTraceEventMessage(2);
        _maxHold = true;
        _autoSignalTrack = false;
    }

    public void stopMaxHold() {
        sendTraceEventMessage(0);
        _maxHold = false;
    }

    public boolean getMaxHold() {
        return _maxHold;
    }

    public int getMaxHoldCount() {
        return (int)Math.pow(2, (double)_maxHoldBase);
    }

    public void setMaxHoldCount(int value) {
        _maxHoldBase = log2(value);
    }

    public int getMaxHoldMinCount() {
        return (int)Math.pow(2, (double)_maxHoldBaseMin);
    }

    public int getMaxHoldMaxCount() {
        return (int)Math.pow(2, (double)_maxHoldBaseMax);
    }

    public void incMaxHoldBase() {
        if(_maxHoldBase + 1 > _maxHoldBaseMax)
            return;
        ++_maxHoldBase;
        sendNeedSaveMessage();
        sendTraceEventMessage(5);
    }

    public void decMaxHoldBase() {
        if((_maxHoldBase) == _maxHoldBaseMin)
            return;
        --_maxHoldBase;
        sendNeedSaveMessage();
        sendTraceEventMessage(6);
    }
    //endregion

    //region MinHold

    public void startMinHold() {
        stopTracing(true); // Stop tracing
        sendTraceEventMessage(3);
        _minHold = true;
        _autoSignalTrack = false;
    }

    public void stopMinHold() {
        sendTraceEventMessage(0);
        _minHold = false;
    }

    public boolean getMinHold() {
        return _minHold;
    }

    public int getMinHoldCount() {
        return (int)Math.pow(2, (double)_minHoldBase);
    }

    public void setMinHoldCount(int value) {
        _minHoldBase = log2(value);
    }

    public int getMinHoldMinCount() {
        return (int)Math.pow(2, (double)_minHoldBaseMin);
    }

    public int getMinHoldMaxCount() {
        return (int)Math.pow(2, (double)_minHoldBaseMax);
    }

    public void incMinHoldBase() {
        if(_minHoldBase + 1 > _minHoldBaseMax)
            return;
        ++_minHoldBase;
        sendNeedSaveMessage();
        sendTraceEventMessage(5);
    }

    public void decMinHoldBase() {
        if((_minHoldBase) == _minHoldBaseMin)
            return;
        --_minHoldBase;
        sendNeedSaveMessage();
        sendTraceEventMessage(6);
    }
    //endregion

    //region SpreadingPower

    public void startSpreadingPower() {
        stopTracing(true); // Stop tracing
        _spreadingPower = true;
        _autoSignalTrack = false;
        sendTraceEventMessage(4);
    }

    public void stopSpreadingPower() {
        _spreadingPower = false;
        sendTraceEventMessage(0);
    }

    public boolean getSpreadingPower() {
        return _spreadingPower;
    }

    public int getSpreadingPowerCount() {
        return (int)Math.pow(2, (double)_spreadingPowerBase);
    }

    public void setSpreadingPowerCount(int value) {
        _spreadingPowerBase = log2(value);
    }

    public int getSpreadingPowerMaxCount() {
        return (int)Math.pow(2, (double)_spreadingPowerBaseMax);
    }

    public int getSpreadingPowerMinCount() {
        return (int)Math.pow(2, (double)_spreadingPowerBaseMin);
    }

    public void incSpreadingPowerBase() {
        if(_spreadingPowerBase + 1 > _spreadingPowerBaseMax)
            return;
        ++_spreadingPowerBase;
        sendNeedSaveMessage();
        sendTraceEventMessage(5);
    }

    public void decSpreadingPowerBase() {
        if((_spreadingPowerBase) == _spreadingPowerBaseMin)
            return;
        --_spreadingPowerBase;
        sendNeedSaveMessage();
        sendTraceEventMessage(5);
    }
    //endregion

    public void stopTracing() {
        stopTracing(false);
    }

    public void stopTracing(boolean muteMode) {
        _tracingLevel = 0;
        stopAverage();
        stopMaxHold();
        stopMinHold();
        stopSpreadingPower();
        if(!muteMode)
            sendTraceEventMessage(0);
    }

    public void incTracingLevel() {
        ++_tracingLevel;
    }

    public void setTracingLevel(int value) {
        _tracingLevel = value;
    }

    public int getTracingLevel() {
        return _tracingLevel;
    }

    private int log2(int value) {
        switch(value) {
            case 2:
                return 1;
            case 4:
                return 2;
            case 8:
                return 3;
            case 16:
                return 4;
            case 32:
                return 5;
            case 64:
                return 6;
            case 128:
                return 7;
            case 256:
                return 8;
            case 512:
                return 9;
            case 1024:
                return 0;
        }
        return 3;
    }
    
    public int getTraceMaxCount() {
        int aCount = 1, aMaxCount = 1;
        if(getAverage()) {
            aCount = getAverageCount();
            aMaxCount = getAverageMaxCount();
        }
        else if(getMaxHold()) {
            aCount = getMaxHoldCount();
            aMaxCount = getMaxHoldMaxCount();
        }
        else if(getMinHold()) {
            aCount = getMinHoldCount();
            aMaxCount = getMinHoldMaxCount();
        }
        else if(getSpreadingPower()) {
            aCount = getSpreadingPowerCount();
            aMaxCount = getSpreadingPowerMaxCount();
        }
        if(!getAverage() && aCount == aMaxCount)
            aCount = -1;
        return aCount;
    }
    
    public void initTraceEventHandler(Handler value) {
        _traceEventHandler = value;
    }

    private void sendTraceEventMessage(int value) {
        if(_traceEventHandler == null)
            return;
        _traceEventHandler.sendEmptyMessage(value);
    }

    private boolean _isSignalFrozen = false;
    public void setSignalFrozen(boolean value) {
        if(_isSignalFrozen != value) {
            _isSignalFrozen = value;
            if(_dataManager == null)
                return;
            if(_isSignalFrozen) {
                // Freeze signal
                _dataManager.pauseStreamTack();
            }
            else {
                // Unfreeze signal
                _dataManager.resumeStreamTack();
            }
        }
    }

    public boolean getSignalFrozen() {
        return _isSignalFrozen;
    }

    public void singleScan() {
        if(_dataManager == null)
            return;
        _dataManager.singleScan();
    }

    // <editor-fold desc="Language settings">
    public void setLanguage(int value) {
        if(value == _language)
            return;
        _language = value;
        sendNeedSaveMessage();
    }

    public int getLanguage() {
        return _language;
    }

    public HashMap<Integer, String> getLanguageEnum() {
        return LanguageEnum.getDictionary();
    }
    // </editor-fold>

    //region Display settings

    //region Left panel settings
    private boolean _showLeftPanelOnSplitView;
    private boolean _showBottomPanelOnSplitView;

    public void setShowLeftPanelOnSplitView(boolean value) {
        if(_showLeftPanelOnSplitView != value) {
            _showLeftPanelOnSplitView = value;
            sendShowLeftPanelOnSplitViewChange();
        }
    }

    public boolean getShowLeftPanelOnSplitView() {
        return _showLeftPanelOnSplitView;
    }

    public void setShowBottomPanelOnSplitView(boolean value) {
        if(_showBottomPanelOnSplitView != value) {
            _showBottomPanelOnSplitView = value;
            sendShowLeftPanelOnSplitViewChange();
        }
    }

    public boolean getShowBottomPanelOnSplitView() {
        return _showBottomPanelOnSplitView;
    }

    private ArrayList<Handler> _showPanelOnSplitViewChangeHandler;
    
    public void addShowPanelOnSplitViewChangeHandler(Handler value) {
        if(_showPanelOnSplitViewChangeHandler == null)
            _showPanelOnSplitViewChangeHandler = new ArrayList<Handler>();
        _showPanelOnSplitViewChangeHandler.add(value);
    }

    public void removeAllShowLeftPanelOnSplitViewChangeHandlers() {
        if(_showPanelOnSplitViewChangeHandler == null)
            _showPanelOnSplitViewChangeHandler = new ArrayList<Handler>();
        _showPanelOnSplitViewChangeHandler.clear();
    }

    private void sendShowLeftPanelOnSplitViewChange() {
        if(_muteMode)
            return;
        for(int i = 0; i < _showPanelOnSplitViewChangeHandler.size(); ++i) {
            Handler handler = _showPanelOnSplitViewChangeHandler.get(i);
            handler.sendEmptyMessage(20);
        }
    }
    //endregion

    public void setShowVerticalGridLines(boolean value) {
        if(_showVerticalGridLines != value) {
            _showVerticalGridLines = value;
            sendSettingsChangeMessage();
        }
    }

    public boolean getShowVerticalGridLines() {
        return _showVerticalGridLines;
    }

    public void setShowHorizontalGridLines(boolean value) {
        if(_showHorizontalGridLines != value) {
            _showHorizontalGridLines = value;
            sendSettingsChangeMessage();
        }
    }

    public boolean getShowHorizontalGridLines() {
        return _showHorizontalGridLines;
    }

    public void setRenderingType(int value) {
        if(value == _renderingType)
            return;
        _renderingType = value;
        sendSettingsChangeMessage();
        sendNeedSaveMessage();
    }

    public int getRenderingType() {
        return _renderingType;
    }

    public HashMap<Integer, String> getRenderingTypeEnum() {
        return RenderingTypeEnum.getDictionary();
    }
    //endregion

    //region Device settings

    public void setUseDeviceStandBy(int value) {
        if(_useDeviceStandBy != value) {
            _useDeviceStandBy = value;
            if(_dataManager != null)
                _dataManager.setUseStandBy(_useDeviceStandBy);
            sendNeedSaveMessage();
        }
    }

    public int getUseDeviceStandBy() {
        // -1 means the value is not known yet, so ask the device
        if(_useDeviceStandBy == -1 && _dataManager != null)
            _dataManager.getUseStandBy(_getUseStandByHandler);
        return _useDeviceStandBy;
    }

    public void setBluetoothAutoReconnect(boolean value) {
        if(_bluetoothAutoReconnect != value) {
            _bluetoothAutoReconnect = value;
            sendNeedSaveMessage();
        }
    }

    public boolean getBluetoothAutoReconnect() {
        return _bluetoothAutoReconnect;
    }

    public void setMenuCoverGraph(boolean value) {
        if(_menuCoverGraph != value) {
            _menuCoverGraph = value;
            sendNeedSaveMessage();
            sendMenuCoverGraphChangedMessage();
        }
    }

    public boolean getMenuCoverGraph() {
        return _menuCoverGraph;
    }

    public void setBluetoothConnectedAddress(String value) {
        if(value == null)
            return;
        if(_bluetoothConnectedAddress == null
                || !_bluetoothConnectedAddress.contentEquals(value) && !value.contentEquals("")) {
            _bluetoothConnectedAddress = value;
            sendNeedSaveMessage();
        }
    }

    public String getBluetoothConnectedAddress() {
        return _bluetoothConnectedAddress;
    }

    private final Handler _getUseStandByHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            if(message.arg1 != -1)
                _useDeviceStandBy = message.arg1;
            sendNeedUpdateMenuMessage();
            return true;
        }
    });

    public void initMenuCoverGraphChangedHandler(Handler value) {
        _menuCoverGraphChangedHandler = value;
    }

    private void sendMenuCoverGraphChangedMessage() {
        if(_menuCoverGraphChangedHandler != null && !_muteMode)
            _menuCoverGraphChangedHandler.sendEmptyMessage(11);
    }

    private boolean _muteMode = false;

    protected String _presetRootDirectory;

    public String getPresetRootDirectory() {
        return _presetRootDirectory;
    }

    public void setPresetRootDirectory(String value) {
        if (_presetRootDirectory != null && _presetRootDirectory.contentEquals(value)) {
            return;
        }
        _presetRootDirectory = value;
        sendNeedUpdateMenuMessage();
        sendNeedSaveMessage();
    }

    public String getPresetRootDirectoryDefault() {
        return "";
    }

    protected String _fileRootDirectory;

    public String getFileRootDirectory() {
        return _fileRootDirectory;
    }

    public void setFileRootDirectory(String value) {
        if (_fileRootDirectory != null && _fileRootDirectory.contentEquals(value)) {
            return;
        }
        _fileRootDirectory = value;
        sendNeedUpdateMenuMessage();
        sendNeedSaveMessage();
    }

    public String getFileRootDirectoryDefault() {
        return "";
    }

    private boolean _showPhantomSignal;

    public void setShowPhantomSignal(boolean value) {
        if(_showPhantomSignal != value) {
            _showPhantomSignal = value;
            sendNeedSaveMessage();
            sendUpdateStreamEventMessage();
            if (_showPhantomSignal) {
                // Resume signal trace
                if(_dataManager == null)
                    return;
                _dataManager.resumeStreamTack();
            }
        }
    }

    public boolean getShowPhantomSignal() {
        return _showPhantomSignal;
    }

    private String _featuresStoreEMail;

    public String getFeaturesStoreEMail() {
        return _featuresStoreEMail;
    }

    public void setFeaturesStoreEMail(String value) {
        _featuresStoreEMail = value;
        sendNeedSaveMessage();
    }
    //endregion

    //region Device info

    public Version getVersion() {
        String deviceId = getDeviceId();
        // Request the version once a device is known and the version is not yet read
        if(deviceId != null && !deviceId.isEmpty() && _version.getMajor() == -1 && _dataManager != null)
            _dataManager.getVersion(_getVersionHandler);
        return _version;
    }

    public void clearVersion() {
        _version = new Version();
        _versionOnServerUpdated = -1;
        _supportsNewScanAlgorithm = false;
    }

    public int getDeviceType() {
        return getDeviceType(true);
    }

    public int getDeviceType(boolean sendRequestToDevice) {
        int programMode = ProgramModeManager.getInstance().getProgramMode();
        if(_deviceType == 0 && sendRequestToDevice && programMode != 1 && _dataManager != null)
            _dataManager.getDeviceType(_getDeviceTypeHandler);
        return _deviceType;
    }

    public String getDeviceId() {
        if(_deviceId != null && _deviceId.contentEquals("") && _dataManager != null)
            _dataManager.getDeviceId(_getDeviceIdHandler);
        return _deviceId;
    }

    public int getVersionOnServerUpdated() {
        if(_versionOnServerUpdated == -1 && _dataManager != null)
            _dataManager.getVersionUpdated(_getVersionUpdatedHandler);
        return _versionOnServerUpdated;
    }

    public void setVersionOnServerUpdated() {
        _versionOnServerUpdated = 1;
        if(_dataManager != null)
            _dataManager.setVersionUpdated(1);
    }

    public void updateVersion() {
        if(_dataManager != null)
            _dataManager.getVersion(_getVersionHandler);
    }

    public void resetVersionOnServerUpdated() {
        if(_dataManager != null)
            _dataManager.getVersionUpdated(_getVersionUpdatedHandler);
    }

    void resetDeviceType() {
        _deviceType = 0;
        if(_dataManager != null)
            _dataManager.getDeviceType(_getDeviceTypeHandler);
    }

    public void resetDeviceParams() {
        _deviceType = 0;
        _deviceId = "";
        _version = new Version();
        _versionOnServerUpdated = -1;
        _useDeviceStandBy = -1;
        clearFeaturesList();
        sendFeaturesTrialLeftUpdatedEventMessage();
        _supportsNewScanAlgorithm = false;
        if(_dataManager != null)
            _dataManager.clearCommandList();
        sendVersionChangedMessage();
        sendNeedUpdateMenuMessage();
    }

    private final Handler _getVersionHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            if(message.obj != null) {
                _version.parseVersionString(message.obj.toString());
                if(_version.supportsNewScanAlgorithm())
                    sendUpdateStreamEventMessage();
                _supportsNewScanAlgorithm = _version.supportsNewScanAlgorithm();
                sendVersionChangedMessage();
                sendGetVersionMessage();
                sendNeedUpdateMenuMessage();
            }
            return true;
        }
    });

    private final Handler _getDeviceTypeHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            int value = message.arg1;
            if(_deviceType == 0 || _deviceType != value) {
                _deviceType = value;
                if(_dataManager != null)
                    _dataManager.updateCommandList();
                sendGetDeviceTypeMessage();
            }
            return true;
        }
    });

    private final Handler _getDeviceIdHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            if(message.obj != null) {
                String value = message.obj.toString();
                if(_deviceId.contentEquals("") || !_deviceId.contentEquals(value)) {
                    _deviceId = value;
                    sendGetDeviceIdMessage();
                }
            }
            return true;
        }
    });

    private final Handler _getVersionUpdatedHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            if(message.arg1 != -1) {
                _versionOnServerUpdated = message.arg1;
                sendGetVersionUpdatedMessage();
            }
            return true;
        }
    });
    //endregion

    public void initGetDeviceParamHandler(Handler value) {
        _getDeviceParamHandler = value;
    }

    private Handler _getDeviceParamHandler;

    private void sendGetVersionMessage() {
        sendDeviceInfoMessage(4);
    }

    private void sendGetDeviceTypeMessage() {
        sendDeviceInfoMessage(6);
    }

    private void sendGetDeviceIdMessage() {
        sendDeviceInfoMessage(7);
    }

    private void sendGetVersionUpdatedMessage() {
        sendDeviceInfoMessage(8);
    }

    private void sendDeviceInfoMessage(int message) {
        if (_getDeviceParamHandler == null)
            return;
        _getDeviceParamHandler.sendEmptyMessage(message);
    }

//region Frequency generator

    private long _frequencyGeneratorValue;
    private long _frequencyGeneratorValueMin;
    private long _frequencyGeneratorValueMax;

    public long getFrequencyGeneratorLongValue() {
        return _frequencyGeneratorValue;
    }

    public double getFrequencyGenerator() {
        return (double)_frequencyGeneratorValue/getDivider(OrientationEnum.HORIZONTAL);
    }

    public void setFrequencyGeneratorLongValue(long value) {
        _frequencyGeneratorValue = value;
        if (_dataManager != null) {
            _dataManager.setFrequency(value);
        }
        sendSettingsChangeMessage();
        sendNeedSaveMessage();
    }

    public void setFrequencyGenerator(double doubleValue) {
        long value = Math.round(doubleValue * getDivider(OrientationEnum.HORIZONTAL));
        setFrequencyGeneratorLongValue(value);
    }

    public double getMinFrequencyGenerator() {
        return (double)_frequencyGeneratorValueMin/getDivider(OrientationEnum.HORIZONTAL);
    }

    public double getMaxFrequencyGenerator() {
        return (double)_frequencyGeneratorValueMax/getDivider(OrientationEnum.HORIZONTAL);
    }

    public boolean getTrackingGeneratorFrequencyReSetting() {
        return _trackingGeneratorFrequencyReSetting;
    }

    //endregion

}
