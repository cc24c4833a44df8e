package com.talnelia.ssa.lib.managers;

import com.talnelia.ssa.lib.data.Version;
import com.talnelia.ssa.lib.drawing.enums.OrientationEnum;
import com.talnelia.ssa.lib.events.Handler;
import com.talnelia.ssa.lib.events.Message;
import com.talnelia.ssa.lib.managers.components.TrackingSettings;
import com.talnelia.ssa.lib.managers.dataManager.DataManager;
import com.talnelia.ssa.lib.renderers.data.FrequencyMerge;
import java.io.Serializable;
import java.util.ArrayList;

public class SettingsManager implements Serializable {

    private ArrayList<Handler> _getVoltageHandler;
    private long _attenuation;
    // lower bound for the computed attenuation
    private long _attenuationMin;
    public long _attenuationStart;

    private boolean _analyzer_battery_charge;
    private boolean _generator_battery_charge;
    private boolean _trackingGenerator_battery_charge;

    private long _trackingGeneratorBP_voltage_3v3;
    private long _trackingGeneratorBP_voltage_5v0;
    private boolean _trackingGeneratorBP_battery_charge;

    private long _trackingGeneratorCalibrator_voltage_bat;
    private long _trackingGeneratorCalibrator_voltage_usb;
    private long _trackingGeneratorCalibrator_voltage_3v3;
    private long _trackingGeneratorCalibrator_voltage_5v0;
    private boolean _trackingGeneratorCalibrator_battery_charge;

    private long _trackingGeneratorWithoutAmplifier_voltage_bat;
    private long _trackingGeneratorWithoutAmplifier_voltage_usb;
    private long _trackingGeneratorWithoutAmplifier_voltage_3v3;
    private long _trackingGeneratorWithoutAmplifier_voltage_5v0;
    private boolean _trackingGeneratorWithoutAmplifier_battery_charge;

    private long _universalDevice_voltage_bat;
    private long _universalDevice_voltage_usb;
    private long _universalDevice_voltage_3v3;
    private long _universalDevice_voltage_5v0;
    private boolean _universalDevice_battery_charge;

    private long _universalCalibratorDevice_voltage_bat;
    private long _universalCalibratorDevice_voltage_usb;
    private long _universalCalibratorDevice_voltage_3v3;
    private long _universalCalibratorDevice_voltage_5v0;
    private boolean _universalCalibratorDevice_battery_charge;

    private long _standByTimeOutInSeconds;

    private final TrackingSettings _trackingSettings;

    public void setTrackingGeneratorBPVoltageUSB(double val) {
        long longValue = Math.round(val * 1000d);
        setTrackingGeneratorBPVoltageUSBLongValue(longValue);
    }

    public long getTrackingGeneratorBPVoltage3V3LongValue() { return _trackingGeneratorBP_voltage_3v3; }
    public double getTrackingGeneratorBPVoltage3V3() { return _trackingGeneratorBP_voltage_3v3 / 1000d; }
    public void setTrackingGeneratorBPVoltage3V3LongValue(long val) {
        if((_trackingGeneratorBP_voltage_3v3 == val) || (val == 0)) {
            return;
        }
        _trackingGeneratorBP_voltage_3v3 = val;
    }
    public void setTrackingGeneratorBPVoltage3V3(double val) {
        long longValue = Math.round(val * 1000d);
        setTrackingGeneratorBPVoltage3V3LongValue(longValue);
    }

    public long getTrackingGeneratorBPVoltage5V0LongValue() { return _trackingGeneratorBP_voltage_5v0; }
    public double getTrackingGeneratorBPVoltage5V0() { return _trackingGeneratorBP_voltage_5v0 / 1000d; }
    public void setTrackingGeneratorBPVoltage5V0LongValue(long val) {
        if((_trackingGeneratorBP_voltage_5v0 == val) || (val == 0)) {
            return;
        }
        _trackingGeneratorBP_voltage_5v0 = val;
    }
    public void setTrackingGeneratorBPVoltage5V0(double val) {
        long longValue = Math.round(val * 1000d);
        setTrackingGeneratorBPVoltage5V0LongValue(longValue);
    }

    public long getTrackingGeneratorCalibratorVoltageBatLongValue() { return _trackingGeneratorCalibrator_voltage_bat; }
    public double getTrackingGeneratorCalibratorVoltageBat() { return BatteryStateDetectManager.getInstance().getTrackingGeneratorCalibratorBatteryVoltage(); }
    public void setTrackingGeneratorCalibratorVoltageBatLongValue(long val) {
        if((_trackingGeneratorCalibrator_voltage_bat == val) || (val == 0)) {
            return;
        }
        _trackingGeneratorCalibrator_voltage_bat = val;
    }
    public void setTrackingGeneratorCalibratorVoltageBat(double val) {
        long longValue = Math.round(val * 1000d);
        setTrackingGeneratorCalibratorVoltageBatLongValue(longValue);
    }

    public long getTrackingGeneratorCalibratorVoltageUSBLongValue() { return _trackingGeneratorCalibrator_voltage_usb; }
    public double getTrackingGeneratorCalibratorVoltageUSB() { return _trackingGeneratorCalibrator_voltage_usb / 1000d; }
    public void setTrackingGeneratorCalibratorVoltageUSBLongValue(long val) {
        if((_trackingGeneratorCalibrator_voltage_usb == val) || (val == 0)) {
            return;
        }
        _trackingGeneratorCalibrator_voltage_usb = val;
    }
    public void setTrackingGeneratorCalibratorVoltageUSB(double val) {
        long longValue = Math.round(val * 1000d);
        setTrackingGeneratorCalibratorVoltageUSBLongValue(longValue);
    }

    public long getTrackingGeneratorCalibratorVoltage3V3LongValue() { return _trackingGeneratorCalibrator_voltage_3v3; }
    public double getTrackingGeneratorCalibratorVoltage3V3() { return _trackingGeneratorCalibrator_voltage_3v3 / 1000d; }
    public void setTrackingGeneratorCalibratorVoltage3V3LongValue(long val) {
        if((_trackingGeneratorCalibrator_voltage_3v3 == val) || (val == 0)) {
            return;
        }
        _trackingGeneratorCalibrator_voltage_3v3 = val;
    }
    public void setTrackingGeneratorCalibratorVoltage3V3(double val) {
        long longValue = Math.round(val * 1000d);
        setTrackingGeneratorCalibratorVoltage3V3LongValue(longValue);
    }

    public long getTrackingGeneratorCalibratorVoltage5V0LongValue() { return _trackingGeneratorCalibrator_voltage_5v0; }
    public double getTrackingGeneratorCalibratorVoltage5V0() { return _trackingGeneratorCalibrator_voltage_5v0 / 1000d; }
    public void setTrackingGeneratorCalibratorVoltage5V0LongValue(long val) {
        if((_trackingGeneratorCalibrator_voltage_5v0 == val) || (val == 0)) {
            return;
        }
        _trackingGeneratorCalibrator_voltage_5v0 = val;
    }
    public void setTrackingGeneratorCalibratorVoltage5V0(double val) {
        long longValue = Math.round(val * 1000d);
        setTrackingGeneratorCalibratorVoltage5V0LongValue(longValue);
    }

    public long getTrackingGeneratorWithoutAmplifierVoltageBatLongValue() { return _trackingGeneratorWithoutAmplifier_voltage_bat; }
    public double getTrackingGeneratorWithoutAmplifierVoltageBat() { return BatteryStateDetectManager.getInstance().getTrackingGeneratorWithoutAmplifierBatteryVoltage(); }
    public void setTrackingGeneratorWithoutAmplifierVoltageBatLongValue(long val) {
        if((_trackingGeneratorWithoutAmplifier_voltage_bat == val) || (val == 0)) {
            return;
        }
        _trackingGeneratorWithoutAmplifier_voltage_bat = val;
    }
    public void setTrackingGeneratorWithoutAmplifierVoltageBat(double val) {
        long longValue = Math.round(val * 1000d);
        setTrackingGeneratorWithoutAmplifierVoltageBatLongValue(longValue);
    }

    public long getTrackingGeneratorWithoutAmplifierVoltageUSBLongValue() { return _trackingGeneratorWithoutAmplifier_voltage_usb; }
    public double getTrackingGeneratorWithoutAmplifierVoltageUSB() { return _trackingGeneratorWithoutAmplifier_voltage_usb / 1000d; }
    public void setTrackingGeneratorWithoutAmplifierVoltageUSBLongValue(long val) {
        if((_trackingGeneratorWithoutAmplifier_voltage_usb == val) || (val == 0)) {
            return;
        }
        _trackingGeneratorWithoutAmplifier_voltage_usb = val;
    }
    public void setTrackingGeneratorWithoutAmplifierVoltageUSB(double val) {
        long longValue = Math.round(val * 1000d);
        setTrackingGeneratorWithoutAmplifierVoltageUSBLongValue(longValue);
    }

    public long getTrackingGeneratorWithoutAmplifierVoltage3V3LongValue() { return _trackingGeneratorWithoutAmplifier_voltage_3v3; }
    public double getTrackingGeneratorWithoutAmplifierVoltage3V3() { return _trackingGeneratorWithoutAmplifier_voltage_3v3 / 1000d; }
    public void setTrackingGeneratorWithoutAmplifierVoltage3V3LongValue(long val) {
        if((_trackingGeneratorWithoutAmplifier_voltage_3v3 == val) || (val == 0)) {
            return;
        }
        _trackingGeneratorWithoutAmplifier_voltage_3v3 = val;
    }
    public void setTrackingGeneratorWithoutAmplifierVoltage3V3(double val) {
        long longValue = Math.round(val * 1000d);
        setTrackingGeneratorWithoutAmplifierVoltage3V3LongValue(longValue);
    }

    public long getTrackingGeneratorWithoutAmplifierVoltage5V0LongValue() { return _trackingGeneratorWithoutAmplifier_voltage_5v0; }
    public double getTrackingGeneratorWithoutAmplifierVoltage5V0() { return _trackingGeneratorWithoutAmplifier_voltage_5v0 / 1000d; }
    public void setTrackingGeneratorWithoutAmplifierVoltage5V0LongValue(long val) {
        if((_trackingGeneratorWithoutAmplifier_voltage_5v0 == val) || (val == 0)) {
            return;
        }
        _trackingGeneratorWithoutAmplifier_voltage_5v0 = val;
    }
    public void setTrackingGeneratorWithoutAmplifierVoltage5V0(double val) {
        long longValue = Math.round(val * 1000d);
        setTrackingGeneratorWithoutAmplifierVoltage5V0LongValue(longValue);
    }

    public long getUniversalDeviceVoltageBatLongValue() { return _universalDevice_voltage_bat; }
    public double getUniversalDeviceVoltageBat() { return BatteryStateDetectManager.getInstance().getUniversalDeviceBatteryVoltage(); }
    public void setUniversalDeviceVoltageBatLongValue(long val) {
        if((_universalDevice_voltage_bat == val) || (val == 0)) {
            return;
        }
        _universalDevice_voltage_bat = val;
    }
    public void setUniversalDeviceVoltageBat(double val) {
        long longValue = Math.round(val * 1000d);
        setUniversalDeviceVoltageBatLongValue(longValue);
    }

    public long getUniversalDeviceVoltageUSBLongValue() { return _universalDevice_voltage_usb; }
    public double getUniversalDeviceVoltageUSB() { return _universalDevice_voltage_usb / 1000d; }
    public void setUniversalDeviceVoltageUSBLongValue(long val) {
        if((_universalDevice_voltage_usb == val) || (val == 0)) {
            return;
        }
        _universalDevice_voltage_usb = val;
    }
    public void setUniversalDeviceVoltageUSB(double val) {
        long longValue = Math.round(val * 1000d);
        setUniversalDeviceVoltageUSBLongValue(longValue);
    }

    public long getUniversalDeviceVoltage3V3LongValue() { return _universalDevice_voltage_3v3; }
    public double getUniversalDeviceVoltage3V3() { return _universalDevice_voltage_3v3 / 1000d; }
    public void setUniversalDeviceVoltage3V3LongValue(long val) {
        if((_universalDevice_voltage_3v3 == val) || (val == 0)) {
            return;
        }
        _universalDevice_voltage_3v3 = val;
    }
    public void setUniversalDeviceVoltage3V3(double val) {
        long longValue = Math.round(val * 1000d);
        setUniversalDeviceVoltage3V3LongValue(longValue);
    }

    public long getUniversalDeviceVoltage5V0LongValue() { return _universalDevice_voltage_5v0; }
    public double getUniversalDeviceVoltage5V0() { return _universalDevice_voltage_5v0 / 1000d; }
    public void setUniversalDeviceVoltage5V0LongValue(long val) {
        if((_universalDevice_voltage_5v0 == val) || (val == 0)) {
            return;
        }
        _universalDevice_voltage_5v0 = val;
    }
    public void setUniversalDeviceVoltage5V0(double val) {
        long longValue = Math.round(val * 1000d);
        setUniversalDeviceVoltage5V0LongValue(longValue);
    }

    public long getUniversalCalibratorDeviceVoltageBatLongValue() { return _universalCalibratorDevice_voltage_bat; }
    public double getUniversalCalibratorDeviceVoltageBat() { return BatteryStateDetectManager.getInstance().getUniversalCalibratorDeviceBatteryVoltage(); }
    public void setUniversalCalibratorDeviceVoltageBatLongValue(long val) {
        if((_universalCalibratorDevice_voltage_bat == val) || (val == 0)) {
            return;
        }
        _universalCalibratorDevice_voltage_bat = val;
    }
    public void setUniversalCalibratorDeviceVoltageBat(double val) {
        long longValue = Math.round(val * 1000d);
        setUniversalCalibratorDeviceVoltageBatLongValue(longValue);
    }

    public long getUniversalCalibratorDeviceVoltageUSBLongValue() { return _universalCalibratorDevice_voltage_usb; }
    public double getUniversalCalibratorDeviceVoltageUSB() { return _universalCalibratorDevice_voltage_usb / 1000d; }
    public void setUniversalCalibratorDeviceVoltageUSBLongValue(long val) {
        if((_universalCalibratorDevice_voltage_usb == val) || (val == 0)) {
            return;
        }
        _universalCalibratorDevice_voltage_usb = val;
    }
    public void setUniversalCalibratorDeviceVoltageUSB(double val) {
        long longValue = Math.round(val * 1000d);
        setUniversalCalibratorDeviceVoltageUSBLongValue(longValue);
    }

    public long getUniversalCalibratorDeviceVoltage3V3LongValue() { return _universalCalibratorDevice_voltage_3v3; }
    public double getUniversalCalibratorDeviceVoltage3V3() { return _universalCalibratorDevice_voltage_3v3 / 1000d; }
    public void setUniversalCalibratorDeviceVoltage3V3LongValue(long val) {
        if((_universalCalibratorDevice_voltage_3v3 == val) || (val == 0)) {
            return;
        }
        _universalCalibratorDevice_voltage_3v3 = val;
    }
    public void setUniversalCalibratorDeviceVoltage3V3(double val) {
        long longValue = Math.round(val * 1000d);
        setUniversalCalibratorDeviceVoltage3V3LongValue(longValue);
    }

    public long getUniversalCalibratorDeviceVoltage5V0LongValue() { return _universalCalibratorDevice_voltage_5v0; }
    public double getUniversalCalibratorDeviceVoltage5V0() { return _universalCalibratorDevice_voltage_5v0 / 1000d; }
    public void setUniversalCalibratorDeviceVoltage5V0LongValue(long val) {
        if((_universalCalibratorDevice_voltage_5v0 == val) || (val == 0)) {
            return;
        }
        _universalCalibratorDevice_voltage_5v0 = val;
    }
    public void setUniversalCalibratorDeviceVoltage5V0(double val) {
        long longValue = Math.round(val * 1000d);
        setUniversalCalibratorDeviceVoltage5V0LongValue(longValue);
    }


    public boolean getAnalyzerBatteryCharge() {
        return _analyzer_battery_charge;
    }

    public void setAnalyzerBatteryCharge(boolean val) { _analyzer_battery_charge = val; }

    public boolean getGeneratorBatteryCharge() {
        return _generator_battery_charge;
    }

    public void setGeneratorBatteryCharge(boolean val) {
        _generator_battery_charge = val;
    }

    public boolean getTrackingGeneratorBatteryCharge() {
        return _trackingGenerator_battery_charge;
    }

    public void setTrackingGeneratorBatteryCharge(boolean val) {
        _trackingGenerator_battery_charge = val;
    }

    public boolean getTrackingGeneratorBPBatteryCharge() {
        return _trackingGeneratorBP_battery_charge;
    }

    public void setTrackingGeneratorBPBatteryCharge(boolean val) {
        _trackingGeneratorBP_battery_charge = val;
    }

    public boolean getTrackingGeneratorCalibratorBatteryCharge() {
        return _trackingGeneratorCalibrator_battery_charge;
    }

    public void setTrackingGeneratorCalibratorBatteryCharge(boolean val) {
        _trackingGeneratorCalibrator_battery_charge = val;
    }

    public boolean getTrackingGeneratorWithoutAmplifierBatteryCharge() {
        return _trackingGeneratorWithoutAmplifier_battery_charge;
    }

    public void setTrackingGeneratorWithoutAmplifierBatteryCharge(boolean val) {
        _trackingGeneratorWithoutAmplifier_battery_charge = val;
    }

    public boolean getUniversalDeviceBatteryCharge() {
        return _universalDevice_battery_charge;
    }

    public void setUniversalDeviceBatteryCharge(boolean val) {
        _universalDevice_battery_charge = val;
    }

    public boolean getUniversalCalibratorDeviceBatteryCharge() {
        return _universalCalibratorDevice_battery_charge;
    }

    public void setUniversalCalibratorDeviceBatteryCharge(boolean val) {
        _universalCalibratorDevice_battery_charge = val;
    }

    private DataManager _dataManager = null;

    private long _attenuationStartForSSA;


    private long _rbw;
    private int _rbwDivider;
    private int _rbwDividerMin;

    private long _rbw_SSA;

    public void updateRBWDivider()
    {
        int programMode = ProgramModeManager.getInstance().getProgramMode();
        long rbw = 0L;
        if(((programMode & 2) != 0)) {
            rbw = this._rbw_SSA;
        } else {
            rbw = this._rbw;
        }
        _meteringStep = rbw / Math.round(rbw / _meteringStep);
        _rbwDivider = Math.round(rbw / _meteringStep);
        if(_rbwDivider < _rbwDividerMin) {
            _rbwDivider = _rbwDividerMin;
            _meteringStep = rbw / (long)_rbwDivider;
        }
        sendUpdateStreamEventMessage();
    }

    private void updateMeteringStep()
    {
        _meteringStep = getRBWLongValue() / getRBWDivider();
        sendUpdateStreamEventMessage();
    }

    private long _meteringStep;


    public void updateAttenuation() {
        updateAttenuation(false);
    }
    public void updateAttenuation(boolean updateDevice) {
        updateAttenuation(updateDevice, -1);
    }

    public void updateAttenuation(boolean updateDevice, int df) {
        int programMode = ProgramModeManager.getInstance().getProgramMode();
        if (ProgramModeManager.isGenerator(programMode)) {
            // GENERATOR
            this._attenuation = 0L;
        } else {
            // SPECTRUM
            double refLevel = (double) getMax(OrientationEnum.VERTICAL, df) / getDivider(OrientationEnum.VERTICAL);

            long refLevelStep = (long) refLevel * getDivider(OrientationEnum.VERTICAL);

            boolean hasTrackingGenerator = getTrackingGenerator();
            boolean enabledTrackingGeneratorMeasurement = hasTrackingGenerator ? _trackingSettings.isTrackingMeasurementInProcess() : false;
            if (enabledTrackingGeneratorMeasurement) {
                return;
            }

            long attenuationStart = ((programMode & 2) != 0) ? _attenuationStartForSSA : _attenuationStart;
            long attenuation;
            if (refLevelStep <= (attenuationStart + getRefOffsetLongValue())) {
                attenuation = 0L;
            } else {
                attenuation = (attenuationStart + getRefOffsetLongValue()) - (long) refLevelStep;
            }
            if (attenuation < _attenuationMin) {
                attenuation = _attenuationMin;
            }

            Version deviceSoftWareVersion = getVersion();
            boolean oldScanAlgorithm = !deviceSoftWareVersion.supportsNewScanAlgorithm() ||
                                       getUseOldScanAlgorithm();

            FrequencyMerge activeRange = getActiveFrequencyMerge();

            if((activeRange != null) && (activeRange.ranges != null) && (activeRange.ranges.size() > 1) && (df >= 0) &&
                (df < activeRange.refLevels.size()) && getFrequencyMergesSplitRefLevel()) {
                activeRange.attenuation.set(df, attenuation);
            } else {
                this._attenuation = attenuation;
            }

            if(updateDevice && (_dataManager != null)) {
                if (oldScanAlgorithm) {
                    _dataManager.setAttenuation(this._attenuation);
                } else {
                    sendUpdateStreamEventMessage();
                }
            }
        }

        this.sendViewInfoChangeMessage("att");
    }

    public void addUpdateVoltageHandler(Handler handler) {
        if(_getVoltageHandler == null) {
            _getVoltageHandler = new ArrayList<Handler>();
        }
        if(_getVoltageHandler.indexOf(handler) == -1) {
            _getVoltageHandler.add(handler);
        }
    }

    public void removeUpdateVoltageHandler(Handler handler) {
        if(_getVoltageHandler == null) {
            _getVoltageHandler = new ArrayList<Handler>();
        }
        _getVoltageHandler.remove(handler);
    }

    public void sendUpdateVoltageMessage() {
        if(_getVoltageHandler == null) {
            return;
        }

        for(int i = 0; i < _getVoltageHandler.size(); i++) {
            Handler handler = _getVoltageHandler.get(i);
            handler.sendEmptyMessage(5);
        }
    }

    private final Handler _getStandByTimeOutHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if(msg.arg1 != -1) {
                _standByTimeOutInSeconds = msg.arg1 / 1000;
            }
            // ask for the menu to be refreshed
            sendNeedUpdateMenuMessage();
            return true;
        }
    });

}
