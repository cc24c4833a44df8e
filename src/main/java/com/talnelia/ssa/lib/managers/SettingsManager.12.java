package com.talnelia.ssa.lib.managers;

import com.talnelia.ssa.lib.drawing.data.PointL;
import com.talnelia.ssa.lib.drawing.enums.OrientationEnum;
import com.talnelia.ssa.lib.entries.CalibrationData;
import com.talnelia.ssa.lib.events.Bundle;
import com.talnelia.ssa.lib.events.Handler;
import com.talnelia.ssa.lib.events.Message;
import com.talnelia.ssa.lib.managers.dataManager.DataManager;
import com.talnelia.ssa.lib.renderers.data.FrequencyMerge;
import java.io.Serializable;
import java.util.ArrayList;

public class SettingsManager implements Serializable {

    private DataManager _dataManager = null;

    private Handler _needUpdateMenuHandler;

    private ArrayList<Handler> _updateStreamEventHandler;

    private final PointL _min;

    private long _swp;

    private long _pst;

    private long _referenceClockValue;
    private long _referenceClockValueMin;
    private long _referenceClockValueMax;
    private long _referenceClockValueDefault;
    private ArrayList<Long> _referenceClockValueStepArray;
    private long _referenceClockMinDelta;

    private long _frequencyForReferenceClockCalibration;
    private long _frequencyForReferenceClockCalibrationMin;
    private long _frequencyForReferenceClockCalibrationMax;

    private boolean _useOldScanAlgorithm;
    private boolean _supportsNewScanAlgorithm;

    private boolean _firstScanRequest;
    private boolean _singleScanRequest;

    private boolean _useMaxValue;

    private boolean _testMode;

    private ArrayList<Long> _analyzerCalibrationFrequencyList;
    private ArrayList<Long> _analyzerCalibrationAmplitudeList;
    private ArrayList<CalibrationData> _analyzerCalibrationList;
    private long _calibrationAttenuation;
    private long _calibrationAttenuationMin;
    private long _calibrationAttenuationMax;

    private long _adcCalibrationPoint2GeneratorAmplitudeMax;
    private long _adcCalibrationPoint2AnalyzerAttenuation;
    private long _adcCalibrationPoint2AnalyzerAttenuationMin;
    private long _adcCalibrationPoint2AnalyzerAttenuationMax;

    private long _batteryVoltageReferenceValue;
    private long _batteryVoltageReferenceValueMin;
    private long _batteryVoltageReferenceValueMax;

    private long _fileRefOffset;
    private long _fileFrequencyOffset;
    private long _fileAttenuation;

    private int _trackingGeneratorAmplitude;

    private int _calibrationScanDeviceType;

    public double getMaxADCCalibrationPoint2GeneratorAmplitude() {
    	return (double)_adcCalibrationPoint2GeneratorAmplitudeMax / this.getDivider(OrientationEnum.VERTICAL);
    }
    
    public long getADCCalibrationPoint2AnalyzerAttenuationLongValue() {
        return _adcCalibrationPoint2AnalyzerAttenuation;
    }
    
    public double getADCCalibrationPoint2AnalyzerAttenuation() {
        return (double)_adcCalibrationPoint2AnalyzerAttenuation / this.getDivider(OrientationEnum.VERTICAL);
    }

    public void setADCCalibrationPoint2AnalyzerAttenuationLongValue(long value) {
        if (_adcCalibrationPoint2AnalyzerAttenuation == value) {
            return;
        }
        _adcCalibrationPoint2AnalyzerAttenuation = value;
        this.sendNeedUpdateMenuMessage();
        this.sendNeedSaveMessage();
    }

    public void setADCCalibrationPoint2AnalyzerAttenuation(double doubleValue) {
        this.setADCCalibrationPoint2AnalyzerAttenuationLongValue(Math.round(doubleValue * this.getDivider(OrientationEnum.VERTICAL)));
    }

    public double getMinADCCalibrationPoint2AnalyzerAttenuation() {
        return (double)_adcCalibrationPoint2AnalyzerAttenuationMin / this.getDivider(OrientationEnum.VERTICAL);
    }

    public double getMaxADCCalibrationPoint2AnalyzerAttenuation() {
        return (double)_adcCalibrationPoint2AnalyzerAttenuationMax / this.getDivider(OrientationEnum.VERTICAL);
    }

    public long getReferenceClockValueLongValue()
    {
        if (_referenceClockValue == 0 && _dataManager != null) {
            _dataManager.getReferenceClockValue(_getReferenceClkValueHandler);
        }
        return _referenceClockValue;
    }

    public double getReferenceClockValue()
    {
        return (double)_referenceClockValue / this.getDivider(OrientationEnum.HORIZONTAL);
    }

    public void setReferenceClockValueLongValue(long value)
    {
        _referenceClockValue = value;
        if (_dataManager != null)
        {
            _dataManager.setReferenceClockValue(value);
        }
        this.sendNeedUpdateMenuMessage();
        this.sendNeedSaveMessage();
    }

    public void setReferenceClockValue(double doubleValue)
    {
        long value = Math.round(doubleValue * this.getDivider(OrientationEnum.HORIZONTAL));
        setReferenceClockValueLongValue(value);
    }

    public double getMinReferenceClockValue()
    {
        return (double)_referenceClockValueMin / this.getDivider(OrientationEnum.HORIZONTAL);
    }

    public double getMaxReferenceClockValue()
    {
        return (double)_referenceClockValueMax / this.getDivider(OrientationEnum.HORIZONTAL);
    }

    public long getReferenceClockDefaultValueLongValue()
    {
        return _referenceClockValueDefault;
    }

    public ArrayList<Long> getReferenceClockValueStepArray()
    {
        return _referenceClockValueStepArray;
    }

    public long getReferenceClockMinDeltaLongValue()
    {
        return _referenceClockMinDelta;
    }

    public long getFrequencyForReferenceClockCalibrationLongValue()
    {
        return _frequencyForReferenceClockCalibration;
    }

    public double getFrequencyReferenceClockCalibration()
    {
        return (double)_frequencyForReferenceClockCalibration / this.getDivider(OrientationEnum.HORIZONTAL);
    }

    public void setFrequencyForReferenceClockCalibrationLongValue(long value)
    {
        _frequencyForReferenceClockCalibration = value;
        this.sendNeedSaveMessage();
    }

    public void setFrequencyForReferenceClockCalibration(double doubleValue)
    {
        long value = Math.round(doubleValue * this.getDivider(OrientationEnum.HORIZONTAL));
        setFrequencyForReferenceClockCalibrationLongValue(value);
    }

    public double getMinFrequencyForReferenceClockCalibration()
    {
        return (double)_frequencyForReferenceClockCalibrationMin / this.getDivider(OrientationEnum.HORIZONTAL);
    }

    public double getMaxFrequencyForReferenceClockCalibration()
    {
        return (double)_frequencyForReferenceClockCalibrationMax / this.getDivider(OrientationEnum.HORIZONTAL);
    }

	private final Handler _getReferenceClkValueHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message message) {
			if (message.arg1 != -1)
			{
				_referenceClockValue = message.arg1;
			}
            SettingsManager.this.sendNeedUpdateMenuMessage();
			return true;
		}
		
	});
	
    public ArrayList<Long> getAnalyzerCalibrationFrequencyList()
    {
        if ((_analyzerCalibrationFrequencyList == null || _analyzerCalibrationFrequencyList.size() < 10) && _dataManager != null) {
            _dataManager.getAnalyzerCalibrationFrequencyList(_getAnalyzerCalibrationFrequencyListHandler);
        }
        return _analyzerCalibrationFrequencyList;
    }

    public ArrayList<Long> getAnalyzerCalibrationAmplitudeList()
    {
        return _analyzerCalibrationAmplitudeList;
    }

    public ArrayList<CalibrationData> getAnalyzerCalibrationList()
    {
        if (_analyzerCalibrationList == null && _dataManager != null) {
            _dataManager.getAnalyzerCalibrationList(_getCalibrationListHandler);
        }
        return _analyzerCalibrationList;
    }

    public long getCalibrationAttenuationLongValue()
    {
        return _calibrationAttenuation;
    }

    public double getCalibrationAttenuation()
    {
        return (double)_calibrationAttenuation / this.getDivider(OrientationEnum.VERTICAL);
    }

    public void setCalibrationAttenuationLongValue(long value)
    {
        if (_calibrationAttenuation == value) {
            return;
        }
        _calibrationAttenuation = value;
        this.updateAttenuation();
        this.sendNeedSaveMessage();
    }

    public void setCalibrationAttenuation(double doubleValue)
    {
        this.setCalibrationAttenuationLongValue(Math.round(doubleValue * this.getDivider(OrientationEnum.VERTICAL)));
    }

    public double getMinCalibrationAttenuation()
    {
        return (double)_calibrationAttenuationMin / this.getDivider(OrientationEnum.VERTICAL);
    }

    public double getMaxCalibrationAttenuation()
    {
        return (double)_calibrationAttenuationMax / this.getDivider(OrientationEnum.VERTICAL);
    }

	private final Handler _getAnalyzerCalibrationFrequencyListHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message message) {
			if (message != null && message.obj != null && message.obj instanceof ArrayList<?>)
			{
				_analyzerCalibrationFrequencyList = (ArrayList<Long>)message.obj;
			}
            SettingsManager.this.sendNeedUpdateMenuMessage();
			return true;
		}
		
	});

	private final Handler _getCalibrationListHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message message) {
			if (message != null && message.obj != null && message.obj instanceof ArrayList<?>)
			{
				_analyzerCalibrationList = (ArrayList<CalibrationData>)message.obj;
			}
            SettingsManager.this.sendNeedUpdateMenuMessage();
			return true;
		}
		
	});
    // Battery Voltage
    public double getBatteryVoltageReferenceValue()
    {
        return (double)_batteryVoltageReferenceValue / 10000d;
    }

    public long getBatteryVoltageReferenceValueLongValue() {
        return _batteryVoltageReferenceValue;
    }

    public void setBatteryVoltageReferenceValue(double value)
    {
        this.setBatteryVoltageReferenceValueLongValue((long)(value * 10000d));
    }

    public void setBatteryVoltageReferenceValueLongValue(long value) {
        _batteryVoltageReferenceValue = value;
        this.sendNeedSaveMessage();
    }

    public double getMinBatteryVoltageReferenceValue()
    {
        return (double)_batteryVoltageReferenceValueMin / 10000d;
    }

    public double getMaxBatteryVoltageReferenceValue()
    {
        return (double)_batteryVoltageReferenceValueMax / 10000d;
    }

    public void setUseOldScanAlgorithm(boolean value) {
        if (_useOldScanAlgorithm != value) {
            _useOldScanAlgorithm = value;
            this.sendNeedSaveMessage();
            this.sendUpdateStreamEventMessage();
        }
    }

    public boolean getUseOldScanAlgorithm() {
        return _useOldScanAlgorithm && _supportsNewScanAlgorithm;
    }

    public void setFirstScanRequest(boolean value) {
        if (_firstScanRequest != value) {
            _firstScanRequest = value;
        }
    }
    
    public boolean getFirstScanRequest() {
        return _firstScanRequest;
    }

    public void setSingleScanRequest(boolean value) {
        if (_singleScanRequest != value) {
            _singleScanRequest = value;
        }
    }

    public boolean getSingleScanRequest() {
        return _singleScanRequest;
    }

    public void setUseMaxValue(boolean value) {
        if (_useMaxValue != value) {
            _useMaxValue = value;
            this.sendNeedSaveMessage();
            this.sendUpdateStreamEventMessage();
        }
    }

    public boolean getUseMaxValue() {
        return _useMaxValue;
    }

    public void setTestMode(boolean value) {
        if (_testMode != value) {
            _testMode = value;
            this.sendNeedSaveMessage();
            this.sendUpdateStreamEventMessage();
        }
    }

    public boolean getTestMode() {
        return _testMode;
    }

    public double getRef() {
        long max = this.getMax(OrientationEnum.VERTICAL);
        return (double) max / this.getDivider(OrientationEnum.VERTICAL);
    }

    public void setSwp(long value) {
        if (_swp != value) {
            _swp = value;
            this.sendViewInfoChangeMessage("swp");
        }
    }

    public long getSwp() {
        return _swp;
    }

    public void setPts(long value) {
        if (_pst != value) {
            _pst = value;
            this.sendViewInfoChangeMessage("swp");
        }
    }

    public long getPts() {
        return _pst;
    }
    
    public long getFileRefOffsetLongValue() { return _fileRefOffset; }

    public double getFileRefOffset() {
        return (double)_fileRefOffset / this.getDivider(OrientationEnum.VERTICAL);
    }

    public void setFileRefOffsetLongValue(long value) {
        if (_fileRefOffset == value) {
            return;
        }

        _fileRefOffset = value;

        this.sendViewInfoChangeMessage("refOffset");
    }

    public void setFileRefOffset(double doubleValue) {
        this.setFileRefOffsetLongValue(Math.round(doubleValue * this.getDivider(OrientationEnum.VERTICAL)));
    }

    public long getFileFrequencyOffsetLongValue() {
        return _fileFrequencyOffset;
    }

    public double getFileFrequencyOffset() {
        return (double)_fileFrequencyOffset / this.getDivider(OrientationEnum.HORIZONTAL);
    }

    public void setFileFrequencyOffsetLongValue(long value) {
        if (_fileFrequencyOffset == value) {
            return;
        }

        _fileFrequencyOffset = value;

        this.sendViewInfoChangeMessage("frequencyOffset");
    }

    public void setFileFrequencyOffset(double doubleValue) {
        this.setFileFrequencyOffsetLongValue(Math.round(doubleValue * this.getDivider(OrientationEnum.HORIZONTAL)));
    }

    public long getFileAttenuationLongValue() {
        return _fileAttenuation;
    }

    public double getFileAttenuation() {
        return (double)_fileAttenuation / this.getDivider(OrientationEnum.VERTICAL);
    }

    public void setFileAttenuationLongValue(long value) {
        if (_fileAttenuation == value) {
            return;
        }

        _fileAttenuation = value;

        this.sendViewInfoChangeMessage("att");
    }

    public void setFileAttenuation(double doubleValue) {
        this.setFileAttenuationLongValue(Math.round(doubleValue * this.getDivider(OrientationEnum.VERTICAL)));
    }

    public void setCalibrationScanDeviceType(int deviceType) {
        _calibrationScanDeviceType = deviceType;
    }

    public int getCalibrationScanDeviceType() {
        return _calibrationScanDeviceType;
    }

    public void addUpdateStreamEventHandler(Handler handler) {
        if(_updateStreamEventHandler == null){
            _updateStreamEventHandler = new ArrayList<>();
        }
        _updateStreamEventHandler.add(handler);
    }

    public void sendUpdateStreamEventMessage() {
        if (_updateStreamEventHandler == null) {
            return;
        }
        for(int i = 0; i < _updateStreamEventHandler.size(); i++) {
            Handler handler = _updateStreamEventHandler.get(i);
            handler.sendEmptyMessage(1);
        }
    }

    public void startStreamTack() {
        if (_dataManager != null) {
            _dataManager.startStreamTack();
        }
    }

    private boolean _muteMode = false;

    public void setMuteMode(boolean value)
    {
        if (_muteMode && !value) // unmute
        {
            this.sendSettingsChangeMessage();
        }
        _muteMode = value;
    }
    
    private Handler _settingsChangedHandler;
    /**
     * init settings changed handler
     */
    public void initSettingsChangedHandler(Handler settingsChangedHandler) {
        _settingsChangedHandler = settingsChangedHandler;
    }
    
    /**
     * sending settings changed message
     */
    private void sendSettingsChangeMessage()
    {
        if (_settingsChangedHandler != null && !_muteMode) {
            _settingsChangedHandler.sendEmptyMessage(0);
        }
    }
    
    public void initNeedUpdateMenuHandler(Handler needUpdateMenuHandler) {
        _needUpdateMenuHandler = needUpdateMenuHandler;
    }
    
    private void sendNeedUpdateMenuMessage()
    {
        if (_needUpdateMenuHandler != null) {
            _needUpdateMenuHandler.sendEmptyMessage(3);
        }
    }

    private Handler _viewInfoChangedHandler;
    /**
     * init view info changed handler
     */
    public void initViewInfoChangedHandler(Handler viewInfoChangedHandler) {
        _viewInfoChangedHandler = viewInfoChangedHandler;
    }

    /**
     * sending view info changed message
     */
    public void sendViewInfoChangeMessage(String paramName) {
        if (_viewInfoChangedHandler == null) {
            return;
        }
        Message message = _viewInfoChangedHandler.obtainMessage(2);

        Bundle bundle = new Bundle();
        bundle.putString("viewInfoParamName", paramName);
        message.setData(bundle);

        _viewInfoChangedHandler.sendMessage(message);
    }

    public long getMin(int orientation) {
        if (_min == null) {
            return 0;
        }
        return orientation == OrientationEnum.HORIZONTAL ?
                _min.x + this.getFrequencyOffsetLongValue() : _min.y + this.getRefOffsetLongValue();
    }

    public long getMin(int orientation, int rangeIndex) {
        if (_min == null) {
            return 0;
        }
        long result = orientation == OrientationEnum.HORIZONTAL ?
                _min.x + this.getFrequencyOffsetLongValue() : _min.y + this.getRefOffsetLongValue();
        FrequencyMerge activeFrequencyMerge = this.getActiveFrequencyMerge();
        if (orientation == OrientationEnum.VERTICAL && activeFrequencyMerge != null &&
                activeFrequencyMerge.ranges != null && activeFrequencyMerge.ranges.size() > 1 &&
                rangeIndex >= 0 && rangeIndex < activeFrequencyMerge.refLevels.size() && this
                .getFrequencyMergesSplitRefLevel()) {
            try {
                result = activeFrequencyMerge.refLevels.get(rangeIndex);
            } catch (Exception e) {
            }
        }
        return result;
    }
    
    public void setMin(int orientation, long min) {
        if (orientation == OrientationEnum.HORIZONTAL) {
            _min.x = min - this.getFrequencyOffsetLongValue();

            int programMode = ProgramModeManager.getInstance().getProgramMode();
            if (ProgramModeManager.isGenerator(programMode)) {
                this.updateTrackingGeneratorFrequency();
            }

            this.sendViewInfoChangeMessage("start");
            this.sendViewInfoChangeMessage("center");
        } else {
            if (_min.y != min - this.getRefOffsetLongValue()) {
                _min.y = min - this.getRefOffsetLongValue();

                int programMode = ProgramModeManager.getInstance().getProgramMode();
                if (ProgramModeManager.isGenerator(programMode)) {
                    boolean updated = this.updateTrackingGeneratorAmplitude();
                    if (updated) {
                        long trackingGeneratorAmplitude = 10 * this.getDivider(OrientationEnum.VERTICAL) + _trackingGeneratorAmplitude;
                        if (_dataManager != null) {
                            _dataManager.setGeneratorAttenuation(trackingGeneratorAmplitude);
                        }
                    }
                }

                this.sendViewInfoChangeMessage("ref");
                this.updateAttenuation();
            }
        }
    }

    public void setMin(int orientation, long min, int rangeIndex) {
        if (orientation == OrientationEnum.HORIZONTAL) {
            _min.x = min - this.getFrequencyOffsetLongValue();

            int programMode = ProgramModeManager.getInstance().getProgramMode();
            if (ProgramModeManager.isGenerator(programMode)) {
                this.updateTrackingGeneratorFrequency();
            }
        } else {
            FrequencyMerge activeFrequencyMerge = this.getActiveFrequencyMerge();
            if (activeFrequencyMerge != null && activeFrequencyMerge.ranges != null && activeFrequencyMerge.ranges.size
                    () > 1 && rangeIndex >= 0 && rangeIndex < activeFrequencyMerge.refLevels.size() && this
                    .getFrequencyMergesSplitRefLevel()) {

                long oldLongValue = activeFrequencyMerge.refLevels.get(rangeIndex);
                if (oldLongValue != min - this.getRefOffsetLongValue()) {
                    activeFrequencyMerge.refLevels.set(rangeIndex, min - this.getRefOffsetLongValue());
                    this.sendViewInfoChangeMessage("ref");
                    this.updateAttenuation(false, rangeIndex);
                }
            } else {
                if (_min.y != min - this.getRefOffsetLongValue()) {
                    double oldValue = _min.y / this.getDivider(OrientationEnum.VERTICAL);
                    double newValue = (min - this.getRefOffsetLongValue()) / this.getDivider(OrientationEnum.VERTICAL);
                    boolean needSendUpdateParam = oldValue != newValue;

                    _min.y = min - this.getRefOffsetLongValue();

                    int programMode = ProgramModeManager.getInstance().getProgramMode();
                    if (ProgramModeManager.isGenerator(programMode)) {
                        boolean updated = this.updateTrackingGeneratorAmplitude();
                        if (updated) {
                            long trackingGeneratorAmplitude = 10 * this.getDivider(OrientationEnum.VERTICAL) + _trackingGeneratorAmplitude;
                            if (_dataManager != null) {
                                _dataManager.setGeneratorAttenuation(trackingGeneratorAmplitude);
                            }
                        }
                    }

                    if (needSendUpdateParam) {
                        this.sendViewInfoChangeMessage("ref");
                        this.updateAttenuation();
                    }
                }
            }
        }
    }

    public long getMax(int orientation) {
        long defaultStep = this.getDefaultStep(orientation);
        double defaultStepCount = this.getDefaultStepCount(orientation);
        double scaleFactor = this.getScaleFactor(orientation);
        if (scaleFactor == 0) {
            return this.getMaxLimit(orientation);
        } else {
            long min = this.getMin(orientation);
            return min + Math.round(((defaultStep * defaultStepCount) / scaleFactor));
        }
    }

    public long getMax(int orientation, int rangeIndex) 
    {
        long defaultStep = this.getDefaultStep(orientation);
        double defaultStepCount = this.getDefaultStepCount(orientation);
        double scaleFactor = this.getScaleFactor(orientation);
        long min = this.getMin(orientation, rangeIndex);
        return min + Math.round(((defaultStep * defaultStepCount) / scaleFactor));
    }
    
    public void setMax(int orientation, long max) {
        //get step value
        long step = this.getStep(orientation);
        //get default step count
        double defaultStepCount = this.getDefaultStepCount(orientation);
        if (orientation == OrientationEnum.HORIZONTAL) {
            //get min value as difference between max and default step step count
            this.setMin(orientation, Math.round(max - (step * defaultStepCount)));
        } else {
            this.setMin(orientation, Math.round(max - (step * defaultStepCount)));
            if (this.getMin(OrientationEnum.VERTICAL) < this.getMinLimit(OrientationEnum.VERTICAL)) {
                this.setMin(orientation, this.getMinLimit(OrientationEnum.VERTICAL));
            }
        }
        this.sendViewInfoChangeMessage("start");
        this.sendViewInfoChangeMessage("center");
    }

    public long getMinLimit(int orientation)
    {
        return this.getMinLimit(orientation, false);
    }

}
