package com.talnelia.ssa.lib.managers;

import com.talnelia.ssa.lib.drawing.data.PointL;
import com.talnelia.ssa.lib.drawing.enums.OrientationEnum;
import com.talnelia.ssa.lib.events.Handler;
import com.talnelia.ssa.lib.events.Message;
import com.talnelia.ssa.lib.managers.dataManager.DataManager;
import java.io.Serializable;

public class SettingsManager implements Serializable {
    private boolean _trackingGeneratorFrequencyReSetting;
    private long _intermediateFrequencyForAnalyzer;
    private long _intermediateFrequencyForAnalyzerMin;
    private long _intermediateFrequencyForAnalyzerMax;

    private long _intermediateFrequencyForTrackingGenerator;
    private long _intermediateFrequencyForTrackingGeneratorMin;
    private long _intermediateFrequencyForTrackingGeneratorMax;

    private long _rbw;
    private long _rbw_SSA;
    private long _rbwMin;
    private long _rbwMax;

    private long _meteringStep;
    private long _meteringStepMin;
    private long _meteringStepMax;

    private int _rbwDivider;
    private int _rbwDividerMin;
    private int _rbwDividerMax;

    private boolean _samplesCountAutoMode;
    private int _samplesCount;
    private int _samplesCountMin;
    private int _samplesCountMax;

    public long _attenuationStart;
    private long _attenuationStartMin;
    private long _attenuationStartMax;
    private long _attenuationStartForSSA;

    private long _attenuationStartForBP;
    private long _attenuationStartForBPMin;
    private long _attenuationStartForBPMax;

    private boolean _notCalibrate;

    private int _frequencyLockTimeOut;
    private int _frequencyLockTimeOutMin;
    private int _frequencyLockTimeOutMax;

    private int _deviceType;

    private long _analyzer_voltage_bat;
    private long _analyzer_voltage_usb;
    private long _analyzer_voltage_3v3;
    private long _analyzer_voltage_5v0;
    private long _generator_voltage_bat;
    private long _generator_voltage_usb;
    private long _generator_voltage_3v3;
    private long _generator_voltage_5v0;

    private long _trackingGenerator_voltage_bat;
    private long _trackingGenerator_voltage_usb;
    private long _trackingGenerator_voltage_3v3;
    private long _trackingGenerator_voltage_5v0;

    private long _trackingGeneratorBP_voltage_bat;
    private long _trackingGeneratorBP_voltage_usb;

    private long _standByTimeOutInSeconds;
    private long _standByTimeOutInSecondsMin;
    private long _standByTimeOutInSecondsMax;

    private DataManager _dataManager = null;

    private final PointL _divider;

    public void setTrackingGeneratorFrequencyReSetting(boolean value) {
        _trackingGeneratorFrequencyReSetting = value;
        if (_dataManager != null) _dataManager.setTrackingGeneratorFrequencyReSetting(_trackingGeneratorFrequencyReSetting);
    }

    public long getIntermediateFrequency() {
        if (getDeviceType() != 9 &&
                getDeviceType() != 12 &&
                getDeviceType() != 15 &&
                getDeviceType() != 18 &&
                getDeviceType() != 21 &&
                getDeviceType() != 24)
            {
                return getIntermediateFrequencyForAnalyzerLongValue();
            }
        return getIntermediateFrequencyForTrackingGeneratorLongValue();
    }

    public long getIntermediateFrequencyForAnalyzerLongValueForSave() {
        return _intermediateFrequencyForAnalyzer + Math.round(0.5 * _divider.x);
    }

    public void setIntermediateFrequencyForAnalyzerLongValueOnResume(long value) {
        if (value == 0) return;
        setIntermediateFrequencyForAnalyzerLongValue(value - Math.round(0.5 * _divider.x));
    }

    public long getIntermediateFrequencyForTrackingGeneratorLongValueForSave() {
        return _intermediateFrequencyForTrackingGenerator + Math.round(0.5 * _divider.x);
    }

    public void setIntermediateFrequencyForTrackingGeneratorLongValueOnResume(long value) {
        if (value == 0) return;
        setIntermediateFrequencyForTrackingGeneratorLongValue(value - Math.round(0.5 * _divider.x));
    }

    public long getIntermediateFrequencyForAnalyzerLongValue() {
        return _intermediateFrequencyForAnalyzer;
    }

    public double getIntermediateFrequencyForAnalyzer() {
        return (double)_intermediateFrequencyForAnalyzer / getDivider(OrientationEnum.HORIZONTAL);
    }

    public void setIntermediateFrequencyForAnalyzerLongValue(long value) {
        _intermediateFrequencyForAnalyzer = value;
        sendSettingsChangeMessage();
        sendNeedSaveMessage();
        sendUpdateStreamEventMessage();
    }

    public void setIntermediateFrequencyForAnalyzer(double doubleValue) {
        long value = Math.round(doubleValue * getDivider(OrientationEnum.HORIZONTAL));
        setIntermediateFrequencyForAnalyzerLongValue(value);
    }

    public double getMinIntermediateFrequencyForAnalyzer() {
        return (double)_intermediateFrequencyForAnalyzerMin / getDivider(OrientationEnum.HORIZONTAL);
    }

    public double getMaxIntermediateFrequencyForAnalyzer() {
        return (double)_intermediateFrequencyForAnalyzerMax / getDivider(OrientationEnum.HORIZONTAL);
    }

    public long getIntermediateFrequencyForTrackingGeneratorLongValue() {
        return _intermediateFrequencyForTrackingGenerator;
    }

    public double getIntermediateFrequencyForTrackingGenerator() {
        return (double)_intermediateFrequencyForTrackingGenerator / getDivider(OrientationEnum.HORIZONTAL);
    }

    public void setIntermediateFrequencyForTrackingGeneratorLongValue(long value) {
        _intermediateFrequencyForTrackingGenerator = value;
        sendSettingsChangeMessage();
        sendNeedSaveMessage();
        sendUpdateStreamEventMessage();
    }

    public void setIntermediateFrequencyForTrackingGenerator(double doubleValue) {
        long value = Math.round(doubleValue * getDivider(OrientationEnum.HORIZONTAL));
        setIntermediateFrequencyForTrackingGeneratorLongValue(value);
    }

    public double getMinIntermediateFrequencyForTrackingGenerator() {
        return (double)_intermediateFrequencyForTrackingGeneratorMin / getDivider(OrientationEnum.HORIZONTAL);
    }

    public double getMaxIntermediateFrequencyForTrackingGenerator() {
        return (double)_intermediateFrequencyForTrackingGeneratorMax / getDivider(OrientationEnum.HORIZONTAL);
    }

    public long getRBWLongValue() {
        long result = 0;
        int programMode = ProgramModeManager.getInstance().getProgramMode();
        if ((programMode & 2) != 0) {
            result = _rbw_SSA;
        } else {
            result = _rbw;
        }
        return result;
    }

    public double getRBW() {
        return (double)_rbw / getDivider(OrientationEnum.HORIZONTAL);
    }

    public void setRBWLongValue(long value) {
        if (_rbw == value || value == 0) return;

        _rbw = value;
        updateMeteringStep();
        sendNeedSaveMessage();
    }

    public void setRBW(double doubleValue) {
        long value = Math.round(doubleValue * getDivider(OrientationEnum.HORIZONTAL));
        setRBWLongValue(value);
    }

    public double getMinRBW() {
        return (double)_rbwMin / getDivider(OrientationEnum.HORIZONTAL);
    }

    public double getMaxRBW() {
        return (double)_rbwMax / getDivider(OrientationEnum.HORIZONTAL);
    }

    public void setRBWDivider(int value) {
        if (value == _rbwDivider) return;

        _rbwDivider = value;
        updateMeteringStep();
        sendNeedSaveMessage();
    }

    public int getRBWDivider() {
        return _rbwDivider;
    }

    public void incRBWDivider() {
        if (_rbwDivider >= _rbwDividerMax) return;
        ++_rbwDivider;
    }

    public void decRBWDivider() {
        if (_rbwDivider <= _rbwDividerMin) return;
        --_rbwDivider;
    }

    public int getRBWDividerMin() {
        return _rbwDividerMin;
    }

    public int getRBWDividerMax() {
        return _rbwDividerMax;
    }

    public long getMeteringStepLongValue() {
        return _meteringStep;
    }

    public double getMeteringStep() {
        return (double)_meteringStep / getDivider(OrientationEnum.HORIZONTAL);
    }

    public void setMeteringStepLongValue(long value) {
        if (_meteringStep == value || value == 0) return;
        _meteringStep = value;
        updateRBWDivider();
        sendNeedSaveMessage();
    }

    public void setMeteringStep(double doubleValue) {
        long value = Math.round(doubleValue * getDivider(OrientationEnum.HORIZONTAL));
        setMeteringStepLongValue(value);
    }

    public double getMinMeteringStep() {
        return (double)_meteringStepMin / getDivider(OrientationEnum.HORIZONTAL);
    }

    public double getMaxMeteringStep() {
        return (double)_meteringStepMax / getDivider(OrientationEnum.HORIZONTAL);
    }

    public void setSamplesCountAutoMode(boolean value) {
        if (_samplesCountAutoMode == value) return;
        _samplesCountAutoMode = value;
        sendNeedSaveMessage();
        sendUpdateStreamEventMessage();
    }

    public boolean getSamplesCountAutoMode() {
        return _samplesCountAutoMode;
    }

    public double getSamplesCount() {
        return _samplesCount;
    }

    public void setSamplesCount(double value) {
        _samplesCount = (int)value;
        sendNeedSaveMessage();
        sendUpdateStreamEventMessage();
    }

    public double getMinSamplesCount() {
        return _samplesCountMin;
    }

    public double getMaxSamplesCount() {
        return _samplesCountMax;
    }

    public double getFrequencySetTimeOut() {
        return _frequencyLockTimeOut;
    }

    public void setFrequencySetTimeOut(double value) {
        _frequencyLockTimeOut = (int)value;
        sendNeedSaveMessage();
        sendUpdateStreamEventMessage();
    }

    public double getMinFrequencySetTimeOut() {
        return _frequencyLockTimeOutMin;
    }

    public double getMaxFrequencySetTimeOut() {
        return _frequencyLockTimeOutMax;
    }

    public void setNoCalibrationMode(boolean value) {
        if (_notCalibrate == value) return;
        _notCalibrate = value;
        sendNeedSaveMessage();
        sendUpdateStreamEventMessage();

        int deviceType = getDeviceType();
        if (deviceType == 6) {
            setGeneratorFrequencyLongValue(getGeneratorFrequencyLongValue());
        }
    }

    public boolean getNoCalibrationMode() {
        return _notCalibrate;
    }

    public long getAttenuationStartLongValue() {
        long result = 0;
        int programMode = ProgramModeManager.getInstance().getProgramMode();
        if ((programMode & 2) != 0) {
            result = _attenuationStartForSSA;
        } else {
            result = _attenuationStart;
        }
        return result;
    }

    public double getAttenuationStart() {
        long result = 0;
        int programMode = ProgramModeManager.getInstance().getProgramMode();
        if ((programMode & 2) != 0) {
            result = _attenuationStartForSSA;
        } else {
            result = _attenuationStart;
        }
        return (double)result / getDivider(OrientationEnum.VERTICAL);
    }

    public void setAttenuationStartLongValue(long value) {
        if (_attenuationStart == value) return;
        _attenuationStart = value;
        updateAttenuation();
        sendNeedSaveMessage();
    }

    public void setAttenuationStart(double doubleValue) {
        setAttenuationStartLongValue(Math.round(doubleValue * getDivider(OrientationEnum.VERTICAL)));
    }

    public double getMinAttenuationStart() {
        return (double)_attenuationStartMin / getDivider(OrientationEnum.VERTICAL);
    }

    public double getMaxAttenuationStart() {
        return (double)_attenuationStartMax / getDivider(OrientationEnum.VERTICAL);
    }

    public long getAttenuationStartForBPLongValue() {
        return _attenuationStartForBP;
    }

    public double getAttenuationStartForBP() {
        return (double)_attenuationStartForBP / getDivider(OrientationEnum.VERTICAL);
    }

    public void setAttenuationStartForBPLongValue(long value) {
        if (_attenuationStartForBP == value) return;
        _attenuationStartForBP = value;
        updateAttenuation();
        sendNeedSaveMessage();
    }

    public void setAttenuationStartForBP(double doubleValue) {
        setAttenuationStartForBPLongValue(Math.round(doubleValue * getDivider(OrientationEnum.VERTICAL)));
    }

    public double getMinAttenuationStartForBP() {
        return (double)_attenuationStartForBPMin / getDivider(OrientationEnum.VERTICAL);
    }

    public double getMaxAttenuationStartForBP() {
        return (double)_attenuationStartForBPMax / getDivider(OrientationEnum.VERTICAL);
    }

    public double getDeviceStandByTimeOut() {
        if (_standByTimeOutInSeconds == -1) {
            if (_deviceType == 3) {
                if(_dataManager != null) {
                    _dataManager.getStandByTimeOut(_getStandByTimeOutHandler);
                }
            }
        }
        return _standByTimeOutInSeconds;
    }

    public void setDeviceStandByTimeOut(double value) {
        _standByTimeOutInSeconds = (long)value;
        if (_deviceType == 3) {
            if(_dataManager != null) {
                _dataManager.setStandByTimeOut(_standByTimeOutInSeconds * 1000);
            }
        }
    }

    public double getMinDeviceStandByTimeOut() {
        return _standByTimeOutInSecondsMin;
    }

    public double getMaxDeviceStandByTimeOut() {
        return _standByTimeOutInSecondsMax;
    }

    public long getAnalyzerVoltageBatLongValue() {
        return _analyzer_voltage_bat;
    }

    public double getAnalyzerVoltageBat() {
        return BatteryStateDetectManager.getInstance().getAnalyzerBatteryVoltage();
    }

    public void setAnalyzerVoltageBatLongValue(long value) {
        if (_analyzer_voltage_bat == value || value == 0) return;
        _analyzer_voltage_bat = value;
    }

    public void setAnalyzerVoltageBat(double doubleValue) {
        long value = Math.round(doubleValue * 1000.0);
        setAnalyzerVoltageBatLongValue(value);
    }

    public long getAnalyzerVoltageUSBLongValue() {
        return _analyzer_voltage_usb;
    }

    public double getAnalyzerVoltageUSB() {
        return (double)_analyzer_voltage_usb / 1000.0;
    }

    public void setAnalyzerVoltageUSBLongValue(long value) {
        if (_analyzer_voltage_usb == value || value == 0) return;
        _analyzer_voltage_usb = value;
    }

    public void setAnalyzerVoltageUSB(double doubleValue) {
        long value = Math.round(doubleValue * 1000.0);
        setAnalyzerVoltageUSBLongValue(value);
    }

    public long getAnalyzerVoltage3V3LongValue() {
        return _analyzer_voltage_3v3;
    }

    public double getAnalyzerVoltage3V3() {
        return (double)_analyzer_voltage_3v3 / 1000.0;
    }

    public void setAnalyzerVoltage3V3LongValue(long value) {
        if (_analyzer_voltage_3v3 == value || value == 0) return;
        _analyzer_voltage_3v3 = value;
    }

    public void setAnalyzerVoltage3V3(double doubleValue) {
        long value = Math.round(doubleValue * 1000.0);
        setAnalyzerVoltage3V3LongValue(value);
    }

    public long getAnalyzerVoltage5V0LongValue() {
        return _analyzer_voltage_5v0;
    }

    public double getAnalyzerVoltage5V0() {
        return (double)_analyzer_voltage_5v0 / 1000.0;
    }

    public void setAnalyzerVoltage5V0LongValue(long value) {
        if (_analyzer_voltage_5v0 == value || value == 0) return;
        _analyzer_voltage_5v0 = value;
    }

    public void setAnalyzerVoltage5V0(double doubleValue) {
        long value = Math.round(doubleValue * 1000.0);
        setAnalyzerVoltage5V0LongValue(value);
    }

    public long getGeneratorVoltageBatLongValue() {
        return _generator_voltage_bat;
    }

    public double getGeneratorVoltageBat() {
        return BatteryStateDetectManager.getInstance().getGeneratorBatteryVoltage();
    }

    public void setGeneratorVoltageBatLongValue(long value) {
        if (_generator_voltage_bat == value || value == 0) return;
        _generator_voltage_bat = value;
    }

    public void setGeneratorVoltageBat(double doubleValue) {
        long value = Math.round(doubleValue * 1000.0);
        setGeneratorVoltageBatLongValue(value);
    }

    public long getGeneratorVoltageUSBLongValue() {
        return _generator_voltage_usb;
    }

    public double getGeneratorVoltageUSB() {
        return (double)_generator_voltage_usb / 1000.0;
    }

    public void setGeneratorVoltageUSBLongValue(long value) {
        if (_generator_voltage_usb == value || value == 0) return;
        _generator_voltage_usb = value;
    }

    public void setGeneratorVoltageUSB(double doubleValue) {
        long value = Math.round(doubleValue * 1000.0);
        setGeneratorVoltageUSBLongValue(value);
    }

    public long getGeneratorVoltage3V3LongValue() {
        return _generator_voltage_3v3;
    }

    public double getGeneratorVoltage3V3() {
        return (double)_generator_voltage_3v3 / 1000.0;
    }

    public void setGeneratorVoltage3V3LongValue(long value) {
        if (_generator_voltage_3v3 == value || value == 0) return;
        _generator_voltage_3v3 = value;
    }

    public void setGeneratorVoltage3V3(double doubleValue) {
        long value = Math.round(doubleValue * 1000.0);
        setGeneratorVoltage3V3LongValue(value);
    }

    public long getGeneratorVoltage5V0LongValue() {
        return _generator_voltage_5v0;
    }

    public double getGeneratorVoltage5V0() {
        return (double)_generator_voltage_5v0 / 1000.0;
    }

    public void setGeneratorVoltage5V0LongValue(long value) {
        if (_generator_voltage_5v0 == value || value == 0) return;
        _generator_voltage_5v0 = value;
    }

    public void setGeneratorVoltage5V0(double doubleValue) {
        long value = Math.round(doubleValue * 1000.0);
        setGeneratorVoltage5V0LongValue(value);
    }

    public long getTrackingGeneratorVoltageBatLongValue() {
        return _trackingGenerator_voltage_bat;
    }

    public double getTrackingGeneratorVoltageBat() {
        return BatteryStateDetectManager.getInstance().getTrackingGeneratorBatteryVoltage();
    }

    public void setTrackingGeneratorVoltageBatLongValue(long value) {
        if (_trackingGenerator_voltage_bat == value || value == 0) return;
        _trackingGenerator_voltage_bat = value;
    }

    public void setTrackingGeneratorVoltageBat(double doubleValue) {
        long value = Math.round(doubleValue * 1000.0);
        setTrackingGeneratorVoltageBatLongValue(value);
    }

    public long getTrackingGeneratorVoltageUSBLongValue() {
        return _trackingGenerator_voltage_usb;
    }

    public double getTrackingGeneratorVoltageUSB() {
        return (double)_trackingGenerator_voltage_usb / 1000.0;
    }

    public void setTrackingGeneratorVoltageUSBLongValue(long value) {
        if (_trackingGenerator_voltage_usb == value || value == 0) return;
        _trackingGenerator_voltage_usb = value;
    }

    public void setTrackingGeneratorVoltageUSB(double doubleValue) {
        long value = Math.round(doubleValue * 1000.0);
        setTrackingGeneratorVoltageUSBLongValue(value);
    }

    public long getTrackingGeneratorVoltage3V3LongValue() {
        return _trackingGenerator_voltage_3v3;
    }

    public double getTrackingGeneratorVoltage3V3() {
        return (double)_trackingGenerator_voltage_3v3 / 1000.0;
    }

    public void setTrackingGeneratorVoltage3V3LongValue(long value) {
        if (_trackingGenerator_voltage_3v3 == value || value == 0) return;
        _trackingGenerator_voltage_3v3 = value;
    }

    public void setTrackingGeneratorVoltage3V3(double doubleValue) {
        long value = Math.round(doubleValue * 1000.0);
        setTrackingGeneratorVoltage3V3LongValue(value);
    }

    public long getTrackingGeneratorVoltage5V0LongValue() {
        return _trackingGenerator_voltage_5v0;
    }

    public double getTrackingGeneratorVoltage5V0() {
        return (double)_trackingGenerator_voltage_5v0 / 1000.0;
    }

    public void setTrackingGeneratorVoltage5V0LongValue(long value) {
        if (_trackingGenerator_voltage_5v0 == value || value == 0) return;
        _trackingGenerator_voltage_5v0 = value;
    }

    public void setTrackingGeneratorVoltage5V0(double doubleValue) {
        long value = Math.round(doubleValue * 1000.0);
        setTrackingGeneratorVoltage5V0LongValue(value);
    }

    public long getTrackingGeneratorBPVoltageBatLongValue() {
        return _trackingGeneratorBP_voltage_bat;
    }

    public double getTrackingGeneratorBPVoltageBat() {
        return BatteryStateDetectManager.getInstance().getTrackingGeneratorBPBatteryVoltage();
    }

    public void setTrackingGeneratorBPVoltageBatLongValue(long value) {
        if (_trackingGeneratorBP_voltage_bat == value || value == 0) return;
        _trackingGeneratorBP_voltage_bat = value;
    }

    public void setTrackingGeneratorBPVoltageBat(double doubleValue) {
        long value = Math.round(doubleValue * 1000.0);
        setTrackingGeneratorBPVoltageBatLongValue(value);
    }

    public long getTrackingGeneratorBPVoltageUSBLongValue() {
        return _trackingGeneratorBP_voltage_usb;
    }

    public double getTrackingGeneratorBPVoltageUSB() {
        return (double)_trackingGeneratorBP_voltage_usb / 1000.0;
    }

    public void setTrackingGeneratorBPVoltageUSBLongValue(long value) {
        if (_trackingGeneratorBP_voltage_usb == value || value == 0) return;
        _trackingGeneratorBP_voltage_usb = value;
    }

    private final Handler _getStandByTimeOutHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            if (msg.arg1 != -1) {
                _standByTimeOutInSeconds = msg.arg1 / 1000;
            }
            sendNeedUpdateMenuMessage();
            return true;
        }
    });
}
