package com.talnelia.ssa.lib.managers;

import com.talnelia.ssa.lib.drawing.dictionaryEnums.GeneratorOutputPowerEnum;
import com.talnelia.ssa.lib.drawing.enums.OrientationEnum;
import com.talnelia.ssa.lib.entries.CalibrationData;
import com.talnelia.ssa.lib.events.Handler;
import com.talnelia.ssa.lib.events.Message;
import com.talnelia.ssa.lib.managers.dataManager.DataManager;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class SettingsManager implements Serializable{

    //===============================DataManager object===============================================
    private DataManager          _dataManager     = null;
    //===============================================================================================


    //---------------------------------settings fields-----------------------------------------------
    // Generator Calibration
    private ArrayList<CalibrationData> _generatorCalibrationList;
    private ArrayList<Long> _generatorCalibrationFrequencyList;
    private ArrayList<Long> _generatorCalibrationAmplitudeList;
    private long            _generatorFrequency;
    private long            _generatorFrequencyMin;
    private long            _generatorFrequencyMax;
    private long            _generatorFrequencyMax_SSA_UNIV;

    private long            _generatorCalibrationCurrentAttenuation;
    private long            _generatorCalibrationCurrentAttenuationMin;
    private long            _generatorCalibrationCurrentAttenuationMax;

    // Generator
    private boolean         _useGeneratorAutoOutputPower;
    private int             _generatorOutputPower;

    // Calibration
    private long            _calibrationSpan;
    private long            _calibrationSpanMin;
    private long            _calibrationSpanMax;
    private long            _calibrationMeteringStep;
    private long            _calibrationMeteringStepMin;
    private long            _calibrationMeteringStepMax;
    private int             _calibrationMeteringNumber;
    private int             _calibrationMeteringNumberMin;
    private int             _calibrationMeteringNumberMax;

    // ADC Calibration
    private long            _adcCalibrationFrequency;
    private long            _adcCalibrationFrequencyMin;
    private long            _adcCalibrationFrequencyMax;

    private long            _adcCalibrationMechanicalAttenuation;
    private long            _adcCalibrationMechanicalAttenuationMin;
    private long            _adcCalibrationMechanicalAttenuationMax;

    private long            _adcCalibrationPoint1GeneratorAttenuation;
    private long            _adcCalibrationPoint1GeneratorAttenuationMin;
    private long            _adcCalibrationPoint1GeneratorAttenuationMax;

    private long            _adcCalibrationPoint1GeneratorAmplitude;
    private long            _adcCalibrationPoint1GeneratorAmplitudeMin;
    private long            _adcCalibrationPoint1GeneratorAmplitudeMax;

    private long            _adcCalibrationPoint1AnalyzerAttenuation;
    private long            _adcCalibrationPoint1AnalyzerAttenuationMin;
    private long            _adcCalibrationPoint1AnalyzerAttenuationMax;

    private long            _adcCalibrationPoint2GeneratorAttenuation;
    private long            _adcCalibrationPoint2GeneratorAttenuationMin;
    private long            _adcCalibrationPoint2GeneratorAttenuationMax;

    private long            _adcCalibrationPoint2GeneratorAmplitude;
    private long            _adcCalibrationPoint2GeneratorAmplitudeMin;
    private long            _adcCalibrationPoint2GeneratorAmplitudeMax;


    private long            _generatorAttenuation;
    private long            _generatorAttenuationMin;
    private long            _generatorAttenuationMax;
    //-----------------------------------------------------------------------------------------------






    //--------------------SettingsManagerCalibration---------------------------------------------

    public void setCalibrationMeteringNumber(int value){
        if ( value == _calibrationMeteringNumber) return;

        _calibrationMeteringNumber = value;
        sendNeedSaveMessage();
    }

    public int getCalibrationMeteringNumber(){
        return _calibrationMeteringNumber;
    }

    public void incCalibrationMeteringNumber(){
        if ( _calibrationMeteringNumber >= _calibrationMeteringNumberMax) return;

        _calibrationMeteringNumber++;
        sendNeedSaveMessage();
    }

    public void decCalibrationMeteringNumber(){
        if ( _calibrationMeteringNumber <= _calibrationMeteringNumberMin) return;

        _calibrationMeteringNumber--;
        sendNeedSaveMessage();
    }

    public int getCalibrationMeteringNumberMin(){
        return _calibrationMeteringNumberMin;
    }

    public int getCalibrationMeteringNumberMax(){
        return _calibrationMeteringNumberMax;
    }






    public long getCalibrationSpanLongValue(){
        return _calibrationSpan;
    }
    public void setCalibrationSpanLongValue(long value) {
        if (_calibrationSpan == value) return;

        _calibrationSpan = value;
        sendNeedSaveMessage();
        sendUpdateStreamEventMessage();
    }
    public double getCalibrationSpan() {
        return (double)_calibrationSpan / getDivider(OrientationEnum.HORIZONTAL);
    }
    public void setCalibrationSpan(double doubleValue) {

        long value = Math.round(doubleValue * getDivider(OrientationEnum.HORIZONTAL));

        if (_calibrationSpan == value) return;

        _calibrationSpan = value;
        sendNeedSaveMessage();
        sendUpdateStreamEventMessage();
    }
    public double getMinCalibrationSpan() {
        return (double)_calibrationSpanMin / getDivider(OrientationEnum.HORIZONTAL);
    }
    public double getMaxCalibrationSpan() {
        return (double)_calibrationSpanMax / getDivider(OrientationEnum.HORIZONTAL);
    }






    public long getCalibrationMeteringStepLongValue(){
        return _calibrationMeteringStep;
    }
    public void setCalibrationMeteringStepLongValue(long value) {
        if (_calibrationMeteringStep == value) return;

        _calibrationMeteringStep = value;
        sendNeedSaveMessage();
        sendUpdateStreamEventMessage();
    }
    public double getCalibrationMeteringStep() {
        return (double)_calibrationMeteringStep / getDivider(OrientationEnum.HORIZONTAL);
    }
    public void setCalibrationMeteringStep(double doubleValue) {

        long value = Math.round(doubleValue * getDivider(OrientationEnum.HORIZONTAL));
        setCalibrationMeteringStepLongValue(value);
    }
    public double getMinCalibrationMeteringStep() {
        return (double)_calibrationMeteringStepMin / getDivider(OrientationEnum.HORIZONTAL);
    }
    public double getMaxCalibrationMeteringStep() {
        return (double)_calibrationMeteringStepMax / getDivider(OrientationEnum.HORIZONTAL);
    }
//-----------------------------------------------------------------------------------------------



    //--------------------SettingsManagerGenerator-----------------------------------------------

    //GeneratorCalibration
    public ArrayList<Long> getGeneratorCalibrationFrequencyList(){
        if ((_generatorCalibrationFrequencyList == null ||
                _generatorCalibrationFrequencyList.size() < 10) && _dataManager != null) {
            _dataManager.getGeneratorCalibrationFrequencyList(_getGeneratorCalibrationFrequencyListHandler);
        }

        return _generatorCalibrationFrequencyList;
    }
    public ArrayList<CalibrationData> getGeneratorCalibrationList(){
        if (_generatorCalibrationList == null && _dataManager != null) {
            _dataManager.getGeneratorCalibrationList(_getGeneratorCalibrationListHandler);
        }

        return _generatorCalibrationList;
    }

    public ArrayList<Long> getGeneratorCalibrationAmplitudeList(){
        return _generatorCalibrationAmplitudeList;
    }

    //Generator
    public long getGeneratorFrequencyLongValue(){
        return _generatorFrequency;
    }

    public void setGeneratorFrequencyLongValue(long value) {
        setGeneratorFrequencyLongValue(value, null);
    }

    public void setGeneratorFrequencyLongValue(long value, Handler completeHandler, int deviceType) {
        _generatorFrequency = value;
        if (_dataManager != null) {

            if (getNoCalibrationMode()) {
                _dataManager.setGeneratorFrequencyWithoutCalibration(_generatorFrequency, completeHandler, deviceType);
            } else {
                _dataManager.setGeneratorFrequency(_generatorFrequency, completeHandler, deviceType);
            }

        }
    }

    public void setGeneratorFrequencyLongValue(long value, Handler completeHandler) {
        _generatorFrequency = value;
        if (_dataManager != null) {

            if (getNoCalibrationMode()) {
                _dataManager.setGeneratorFrequencyWithoutCalibration(_generatorFrequency, completeHandler);
            } else {
                _dataManager.setGeneratorFrequency(_generatorFrequency, completeHandler);
            }

        }
    }

    public double getGeneratorFrequency() {
        return (double)_generatorFrequency / getDivider(OrientationEnum.HORIZONTAL);
    }

    public void setGeneratorFrequency(double doubleValue) {

        long value = Math.round(doubleValue * getDivider(OrientationEnum.HORIZONTAL));
        setGeneratorFrequencyLongValue(value);
    }

    public double getMinGeneratorFrequency() {
        return (double)_generatorFrequencyMin / getDivider(OrientationEnum.HORIZONTAL);
    }

    public double getMaxGeneratorFrequency() {

        int programMode = ProgramModeManager.getInstance().getProgramMode();
        if ((programMode & 0x80) != 0) {
            return (double)_generatorFrequencyMax_SSA_UNIV / getDivider(OrientationEnum.HORIZONTAL);
        }

        return (double)_generatorFrequencyMax / getDivider(OrientationEnum.HORIZONTAL);
    }

    public void setUseGeneratorAutoOutputPower(boolean value){

        if ( _useGeneratorAutoOutputPower != value) {
            _useGeneratorAutoOutputPower = value;
            int programMode = ProgramModeManager.getInstance().getProgramMode();

            if (((programMode & 8) != 0 ||
                    (programMode & 0x10) != 0 ||
                    (programMode & 0x20) != 0) &&
                    _dataManager != null) {
                _dataManager.setUseGeneratorAutoOutputPower(_useGeneratorAutoOutputPower ? 1L : 0L);
            }
            sendNeedUpdateMenuMessage();
        }
    }

    public boolean getUseGeneratorAutoOutputPower(){
        return _useGeneratorAutoOutputPower;
    }

    public void setGeneratorOutputPower(int value){

        if (value == _generatorOutputPower) {return;}

        _generatorOutputPower = value;
        if (_dataManager != null) {
            _dataManager.setGeneratorOutputPower (_generatorOutputPower);
        }
        sendNeedSaveMessage();
    }
    public int getGeneratorOutputPower(){
        return _generatorOutputPower;
    }
    public HashMap<Integer, String> getGeneratorOutputPowerEnum(){
        return GeneratorOutputPowerEnum.getDictionary();
    }


    public long getGeneratorCalibrationCurrentAttenuationLongValue(){

        return _generatorCalibrationCurrentAttenuation;
    }
    public double getGeneratorCalibrationCurrentAttenuation(){

        return (double)_generatorCalibrationCurrentAttenuation / getDivider(OrientationEnum.VERTICAL);
    }

    public void setGeneratorCalibrationCurrentAttenuationLongValue(long value) {
        if (_generatorCalibrationCurrentAttenuation == value) return;

        _generatorCalibrationCurrentAttenuation = value;

        sendNeedSaveMessage();
    }

    public void setGeneratorCalibrationCurrentAttenuation(double doubleValue) {

        long value = Math.round(doubleValue * getDivider(OrientationEnum.VERTICAL));

        setGeneratorCalibrationCurrentAttenuationLongValue(value);
    }

    public double getMinGeneratorCalibrationCurrentAttenuation() {

        return (double)_generatorCalibrationCurrentAttenuationMin / getDivider(OrientationEnum.VERTICAL);
    }

    public double getMaxGeneratorCalibrationCurrentAttenuation() {

        return (double)_generatorCalibrationCurrentAttenuationMax / getDivider(OrientationEnum.VERTICAL);
    }


    public long getGeneratorAttenuationLongValue(){

        return _generatorAttenuation;
    }
    public double getGeneratorAttenuation(){

        return (double)_generatorAttenuation / getDivider(OrientationEnum.VERTICAL);
    }
    public void setGeneratorAttenuationLongValue(long value, int deviceType){
        _generatorAttenuation = value;
        if (_dataManager != null) {
            _dataManager.setGeneratorAttenuation(_generatorAttenuation, deviceType);
        }
        sendNeedSaveMessage();
    }
    public void setGeneratorAttenuationLongValue(long value){
        _generatorAttenuation = value;
        if (_dataManager != null) {
            _dataManager.setGeneratorAttenuation(_generatorAttenuation);
        }
        sendNeedSaveMessage();
    }
    public void setGeneratorAttenuation(double value, int deviceType){

        long longValue = Math.round(value * getDivider(OrientationEnum.VERTICAL));
        setGeneratorAttenuationLongValue(longValue, deviceType);
    }
    public void setGeneratorAttenuation(double value){

        long longValue = Math.round(value * getDivider(OrientationEnum.VERTICAL));
        setGeneratorAttenuationLongValue(longValue);
    }
    public double getMinGeneratorAttenuation(){

        return (double)_generatorAttenuationMin / getDivider(OrientationEnum.VERTICAL);
    }
    public double getMaxGeneratorAttenuation(){

        return (double)_generatorAttenuationMax / getDivider(OrientationEnum.VERTICAL);
    }
//-----------------------------------------------------------------------------------------------






    //-------------------Calibration handlers (Private)-----------------------------------------------------------------
    private final Handler _getGeneratorCalibrationFrequencyListHandler = new Handler(
            new Handler.Callback(){
                @Override
                public boolean handleMessage(Message message) {

                    if (message != null && message.obj != null && message.obj instanceof ArrayList) {
                        _generatorCalibrationFrequencyList = (ArrayList<Long>)message.obj;
                    }
                    sendNeedUpdateMenuMessage();
                    return true;
                }
            }
    );

    private final Handler _getGeneratorCalibrationListHandler = new Handler(
            new Handler.Callback(){
                @Override
                public boolean handleMessage(Message message) {

                    if (message != null && message.obj != null && message.obj instanceof ArrayList) {
                        _generatorCalibrationList = (ArrayList<CalibrationData>)message.obj;
                    }
                    sendNeedUpdateMenuMessage();
                    return true;
                }
            }
    );
    //----------------------------------------------------------------------------------------------------------------------






    //--------------------ADC Calibration---------------------------------------------

    public long getADCCalibrationFrequencyLongValue(){
        return _adcCalibrationFrequency;
    }
    public void setADCCalibrationFrequencyLongValue(long value) {
        if (_adcCalibrationFrequency == value) return;

        _adcCalibrationFrequency = value;
        sendNeedSaveMessage();
        sendUpdateStreamEventMessage();
    }
    public double getADCCalibrationFrequency() {
        return (double)_adcCalibrationFrequency / getDivider(OrientationEnum.HORIZONTAL);
    }
    public void setADCCalibrationFrequency(double doubleValue) {

        long value = Math.round(doubleValue * getDivider(OrientationEnum.HORIZONTAL));
        setADCCalibrationFrequencyLongValue(value);
    }
    public double getMinADCCalibrationFrequency() {
        return (double)_adcCalibrationFrequencyMin / getDivider(OrientationEnum.HORIZONTAL);
    }
    public double getMaxADCCalibrationFrequency() {
        return (double)_adcCalibrationFrequencyMax / getDivider(OrientationEnum.HORIZONTAL);
    }






    public long getADCCalibrationMechanicalAttenuationLongValue(){
        return _adcCalibrationMechanicalAttenuation;
    }
    public double getADCCalibrationMechanicalAttenuation() {
        return (double)_adcCalibrationMechanicalAttenuation / getDivider(OrientationEnum.VERTICAL);
    }
    public void setADCCalibrationMechanicalAttenuationLongValue(long value) {
        if (_adcCalibrationMechanicalAttenuation == value) return;

        _adcCalibrationMechanicalAttenuation = value;

        sendNeedUpdateMenuMessage();
        sendNeedSaveMessage();
    }
    public void setADCCalibrationMechanicalAttenuation(double doubleValue) {

        long value = Math.round(doubleValue * getDivider(OrientationEnum.VERTICAL));
        setADCCalibrationMechanicalAttenuationLongValue(value);
    }
    public double getMinADCCalibrationMechanicalAttenuation() {
        return (double)_adcCalibrationMechanicalAttenuationMin / getDivider(OrientationEnum.VERTICAL);
    }
    public double getMaxADCCalibrationMechanicalAttenuation() {
        return (double)_adcCalibrationMechanicalAttenuationMax / getDivider(OrientationEnum.VERTICAL);
    }






    public long getADCCalibrationPoint1GeneratorAttenuationLongValue(){
        return _adcCalibrationPoint1GeneratorAttenuation;
    }
    public double getADCCalibrationPoint1GeneratorAttenuation() {
        return (double)_adcCalibrationPoint1GeneratorAttenuation / getDivider(OrientationEnum.VERTICAL);
    }
    public void setADCCalibrationPoint1GeneratorAttenuationLongValue(long value) {
        if (_adcCalibrationPoint1GeneratorAttenuation == value) return;

        _adcCalibrationPoint1GeneratorAttenuation = value;

        sendNeedUpdateMenuMessage();
        sendNeedSaveMessage();
    }
    public void setADCCalibrationPoint1GeneratorAttenuation(double doubleValue) {

        long value = Math.round(doubleValue * getDivider(OrientationEnum.VERTICAL));
        setADCCalibrationPoint1GeneratorAttenuationLongValue(value);
    }
    public double getMinADCCalibrationPoint1GeneratorAttenuation() {
        return (double)_adcCalibrationPoint1GeneratorAttenuationMin / getDivider(OrientationEnum.VERTICAL);
    }
    public double getMaxADCCalibrationPoint1GeneratorAttenuation() {
        return (double)_adcCalibrationPoint1GeneratorAttenuationMax / getDivider(OrientationEnum.VERTICAL);
    }






    public long getADCCalibrationPoint1GeneratorAmplitudeLongValue(){
        return _adcCalibrationPoint1GeneratorAmplitude;
    }
    public double getADCCalibrationPoint1GeneratorAmplitude() {
        return (double)_adcCalibrationPoint1GeneratorAmplitude / getDivider(OrientationEnum.VERTICAL);
    }
    public void setADCCalibrationPoint1GeneratorAmplitudeLongValue(long value) {
        if (_adcCalibrationPoint1GeneratorAmplitude == value) return;

        if (value >= _adcCalibrationPoint1GeneratorAmplitudeMin && value  <= _adcCalibrationPoint1GeneratorAmplitudeMax) {
            _adcCalibrationPoint1GeneratorAmplitude = value;

            sendNeedUpdateMenuMessage();
            sendNeedSaveMessage();
        }
    }
    public void setADCCalibrationPoint1GeneratorAmplitude(double doubleValue) {

        long value = Math.round(doubleValue * getDivider(OrientationEnum.VERTICAL));
        setADCCalibrationPoint1GeneratorAmplitudeLongValue(value);
    }
    public double getMinADCCalibrationPoint1GeneratorAmplitude() {
        return (double)_adcCalibrationPoint1GeneratorAmplitudeMin / getDivider(OrientationEnum.VERTICAL);
    }
    public double getMaxADCCalibrationPoint1GeneratorAmplitude() {
        return (double)_adcCalibrationPoint1GeneratorAmplitudeMax / getDivider(OrientationEnum.VERTICAL);
    }






    public long getADCCalibrationPoint1AnalyzerAttenuationLongValue(){
        return _adcCalibrationPoint1AnalyzerAttenuation;
    }
    public double getADCCalibrationPoint1AnalyzerAttenuation() {
        return (double)_adcCalibrationPoint1AnalyzerAttenuation / getDivider(OrientationEnum.VERTICAL);
    }
    public void setADCCalibrationPoint1AnalyzerAttenuationLongValue(long value) {
        if (_adcCalibrationPoint1AnalyzerAttenuation == value) return;

        _adcCalibrationPoint1AnalyzerAttenuation = value;

        sendNeedUpdateMenuMessage();
        sendNeedSaveMessage();
    }
    public void setADCCalibrationPoint1AnalyzerAttenuation(double doubleValue) {

        long value = Math.round(doubleValue * getDivider(OrientationEnum.VERTICAL));
        setADCCalibrationPoint1AnalyzerAttenuationLongValue(value);
    }
    public double getMinADCCalibrationPoint1AnalyzerAttenuation() {
        return (double)_adcCalibrationPoint1AnalyzerAttenuationMin / getDivider(OrientationEnum.VERTICAL);
    }
    public double getMaxADCCalibrationPoint1AnalyzerAttenuation() {
        return (double)_adcCalibrationPoint1AnalyzerAttenuationMax / getDivider(OrientationEnum.VERTICAL);
    }






    public long getADCCalibrationPoint2GeneratorAttenuationLongValue(){
        return _adcCalibrationPoint2GeneratorAttenuation;
    }
    public double getADCCalibrationPoint2GeneratorAttenuation() {
        return (double)_adcCalibrationPoint2GeneratorAttenuation / getDivider(OrientationEnum.VERTICAL);
    }
    public void setADCCalibrationPoint2GeneratorAttenuationLongValue(long value) {
        if (_adcCalibrationPoint2GeneratorAttenuation == value) return;

        _adcCalibrationPoint2GeneratorAttenuation = value;

        sendNeedUpdateMenuMessage();
        sendNeedSaveMessage();
    }
    public void setADCCalibrationPoint2GeneratorAttenuation(double doubleValue) {

        long value = Math.round(doubleValue * getDivider(OrientationEnum.VERTICAL));
        setADCCalibrationPoint2GeneratorAttenuationLongValue(value);
    }
    public double getMinADCCalibrationPoint2GeneratorAttenuation() {
        return (double)_adcCalibrationPoint2GeneratorAttenuationMin / getDivider(OrientationEnum.VERTICAL);
    }
    public double getMaxADCCalibrationPoint2GeneratorAttenuation() {
        return (double)_adcCalibrationPoint2GeneratorAttenuationMax / getDivider(OrientationEnum.VERTICAL);
    }







    public long getADCCalibrationPoint2GeneratorAmplitudeLongValue(){
        return _adcCalibrationPoint2GeneratorAmplitude;
    }
    public double getADCCalibrationPoint2GeneratorAmplitude() {
        return (double)_adcCalibrationPoint2GeneratorAmplitude / getDivider(OrientationEnum.VERTICAL);
    }
    public void setADCCalibrationPoint2GeneratorAmplitudeLongValue(long value) {
        if (_adcCalibrationPoint2GeneratorAmplitude == value) return;

        if (value >= _adcCalibrationPoint2GeneratorAmplitudeMin && value  <= _adcCalibrationPoint2GeneratorAmplitudeMax) {
            _adcCalibrationPoint2GeneratorAmplitude = value;

            sendNeedUpdateMenuMessage();
            sendNeedSaveMessage();
        }
    }
    public void setADCCalibrationPoint2GeneratorAmplitude(double doubleValue) {

        long value = Math.round(doubleValue * getDivider(OrientationEnum.VERTICAL));
        setADCCalibrationPoint2GeneratorAmplitudeLongValue(value);
    }
    public double getMinADCCalibrationPoint2GeneratorAmplitude() {
        return (double)_adcCalibrationPoint2GeneratorAmplitudeMin / getDivider(OrientationEnum.VERTICAL);
    }
    //-----------------------------------------------------------------------------------------------



}
