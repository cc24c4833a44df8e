/*
 * Holds one mode object for each tracking generator measurement type and routes normalization work
 * to whichever one the settings manager currently selects. getActiveTrackingGeneratorMode is the
 * central lookup. It returns null unless a settings manager is attached, the tracking generator is
 * enabled and the generator is on; otherwise it picks a mode by measurement type. Most public
 * methods then either do nothing or return a neutral value. setSettingsManager must be called
 * before lookups can succeed, and setHandler wires an internal handler that records the vertical
 * maximum whenever any mode sends message 7.
 */
package com.talnelia.ssa.lib.managers.components;

import com.talnelia.ssa.lib.drawing.enums.OrientationEnum;
import com.talnelia.ssa.lib.events.Handler;
import com.talnelia.ssa.lib.events.Message;
import com.talnelia.ssa.lib.managers.SettingsManager;
import com.talnelia.ssa.lib.managers.components.data.S11TrackingGeneratorMode;
import com.talnelia.ssa.lib.managers.components.data.S21TrackingGeneratorMode;
import com.talnelia.ssa.lib.managers.components.data.SwrTrackingGeneratorMode;
import com.talnelia.ssa.lib.managers.components.data.TrackingGeneratorMode;
import com.talnelia.ssa.lib.managers.components.data.enums.NormalizationType;

import java.io.Serializable;

public class TrackingSettings implements Serializable {

    /**
     * Transient, so it is null after deserialization until setSettingsManager runs again; until
     * then no mode is ever active.
     */
    private transient SettingsManager _settingsManager;

    private final S21TrackingGeneratorMode _s21TrackingGeneratorMode;
    private final S11TrackingGeneratorMode _s11TrackingGeneratorMode;
    private final SwrTrackingGeneratorMode _swrTrackingGeneratorMode;
    /**
     * Long.MAX_VALUE means no value has been recorded yet; message 7 replaces it with the vertical
     * maximum, and resetMaxXBeforeNormalized restores it.
     */
    private long _maxXBeforeNormalized = Long.MAX_VALUE;

    // Measurement types: 0 = S21, 1 = S11, 2 = SWR.
    public TrackingSettings(){
        _s21TrackingGeneratorMode = new S21TrackingGeneratorMode(0);
        _s11TrackingGeneratorMode = new S11TrackingGeneratorMode(1);
        _swrTrackingGeneratorMode = new SwrTrackingGeneratorMode(2);
    }

    /**
     * All three modes get the same manager, so they read the same settings this class uses to
     * choose among them.
     */
    public void setSettingsManager(SettingsManager settingsManager){
        _settingsManager = settingsManager;
        _s21TrackingGeneratorMode.setSettingsManager(_settingsManager);
        _s11TrackingGeneratorMode.setSettingsManager(_settingsManager);
        _swrTrackingGeneratorMode.setSettingsManager(_settingsManager);
    }

    public void onMeteringStreamBegin(){
        TrackingGeneratorMode  activeTrackingGeneratorMode = getActiveTrackingGeneratorMode();
        if (activeTrackingGeneratorMode == null) {
            return;
        }
        activeTrackingGeneratorMode.onMeteringStreamBegin();
    }

    /**
     * Unlike onMeteringStreamBegin, the end of a stream is forwarded only while the active mode
     * reports a normalization in progress.
     */
    public void onMeteringStreamEnd(){
        TrackingGeneratorMode  activeTrackingGeneratorMode = getActiveTrackingGeneratorMode();
        if (activeTrackingGeneratorMode == null || !activeTrackingGeneratorMode.isNormalizationInProgress()) {
            return;
        }
        activeTrackingGeneratorMode.onMeteringStreamEnd();
    }

    /**
     * Example: tracking generator enabled, generator on and type 1 give the S11 mode. With the
     * generator off the result is null whatever the type, and type 3 also gives null.
     */
    private TrackingGeneratorMode getActiveTrackingGeneratorMode(){
        if (_settingsManager == null || !_settingsManager.getTrackingGenerator() || !_settingsManager.getGeneratorIsOn()) {
            return null;
        }
        if (_settingsManager.getTrackingGeneratorMeasurementType() == 0) {
            return _s21TrackingGeneratorMode;
        }
        if (_settingsManager.getTrackingGeneratorMeasurementType() == 1) {
            return _s11TrackingGeneratorMode;
        }
        if (_settingsManager.getTrackingGeneratorMeasurementType() == 2) {
            return _swrTrackingGeneratorMode;
        }
        return null;
    }

    /**
     * Besides the caller's handler, the internal handler is added to every mode, so the
     * vertical-maximum capture runs whichever mode sends message 7.
     */
    public void setHandler(Handler handler){
        _s21TrackingGeneratorMode.addHandler(handler);
        _s11TrackingGeneratorMode.addHandler(handler);
        _swrTrackingGeneratorMode.addHandler(handler);
        _s21TrackingGeneratorMode.addHandler(_trackingSettingsEventsHandler);
        _s11TrackingGeneratorMode.addHandler(_trackingSettingsEventsHandler);
        _swrTrackingGeneratorMode.addHandler(_trackingSettingsEventsHandler);
    }

    /**
     * Built by a field initializer, which runs before the constructor body, so it already exists
     * when setHandler adds it. It returns true for every message but acts only on code 7.
     */
    private final Handler _trackingSettingsEventsHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 7:
                    _maxXBeforeNormalized = _settingsManager.getMax(OrientationEnum.VERTICAL);
                    break;
            }
            return true;
        }
    });

    public S21TrackingGeneratorMode getS21TrackingGeneratorMode(){
        return _s21TrackingGeneratorMode;
    }

    public S11TrackingGeneratorMode getS11TrackingGeneratorMode(){
        return _s11TrackingGeneratorMode;
    }

    public SwrTrackingGeneratorMode getSwrTrackingGeneratorMode(){
        return _swrTrackingGeneratorMode;
    }

    /**
     * Resets all three modes, not only the active one, and needs no settings manager.
     */
    public void resetAllNormalizations(){
        _s21TrackingGeneratorMode.resetNormalization();
        _s11TrackingGeneratorMode.resetNormalization();
        _swrTrackingGeneratorMode.resetNormalization();
    }

    /**
     * S11 and SWR share calibrations. With type 1, S11 clears its normalization data and then
     * copies from SWR; type 2 does the reverse, and type 0 does nothing. The type is read
     * directly, so this works even when the generator is off.
     */
    public void copyCalibrations(){
        if(_settingsManager.getTrackingGeneratorMeasurementType() == 1){
            _s11TrackingGeneratorMode.clearNormalizationData();
            _s11TrackingGeneratorMode.copyCalibrations(_swrTrackingGeneratorMode);
        }else if(_settingsManager.getTrackingGeneratorMeasurementType() == 2){
            _swrTrackingGeneratorMode.clearNormalizationData();
            _swrTrackingGeneratorMode.copyCalibrations(_s11TrackingGeneratorMode);
        }
    }

    public void resetNormalization(NormalizationType normalizationType){
        TrackingGeneratorMode  activeTrackingGeneratorMode = getActiveTrackingGeneratorMode();
        if (activeTrackingGeneratorMode == null) {
            return;
        }
        activeTrackingGeneratorMode.resetNormalization(normalizationType);
    }

    /**
     * Reports only whether a mode is active, that is, tracking generator enabled, generator on and
     * a type from 0 to 2. It does not show whether any sample has been measured.
     */
    public boolean isTrackingMeasurementInProcess(){
        TrackingGeneratorMode  activeTrackingGeneratorMode = getActiveTrackingGeneratorMode();
        if (activeTrackingGeneratorMode != null) {
            return true;
        }
        return false;
    }

    public boolean isS21MeasurementInProcess(){
        return isTrackingMeasurementInProcess(0);
    }

    public boolean isS11MeasurementInProcess(){
        return isTrackingMeasurementInProcess(1);
    }

    public boolean isSwrMeasurementInProcess(){
        return isTrackingMeasurementInProcess(2);
    }

    /**
     * Unlike the active-mode lookup, this does not require the generator to be on. Example:
     * tracking generator enabled, generator off and type 2 make isSwrMeasurementInProcess true but
     * isTrackingMeasurementInProcess false.
     */
    private boolean isTrackingMeasurementInProcess(int processedTrackingGeneratorMeasurementType){
        if(_settingsManager != null && _settingsManager.getTrackingGenerator() && _settingsManager.getTrackingGeneratorMeasurementType() == processedTrackingGeneratorMeasurementType){
            return true;
        }
        return false;
    }

    /**
     * Accepts any normalization type. The needStart*CalibrationProgress methods reach the same
     * mode call with a fixed short, open or load type.
     */
    public void startNormalizingProgress(NormalizationType normalizationType, int normalizationStepMaxCount){
        TrackingGeneratorMode  activeTrackingGeneratorMode = getActiveTrackingGeneratorMode();
        if (activeTrackingGeneratorMode == null) {
            return;
        }
        activeTrackingGeneratorMode.needStartNormalization(normalizationType, normalizationStepMaxCount);
    }

    public void stopNormalizingProgress(){
        TrackingGeneratorMode  activeTrackingGeneratorMode = getActiveTrackingGeneratorMode();
        if (activeTrackingGeneratorMode == null) {
            return;
        }
        activeTrackingGeneratorMode.stopNormalizingProgress();
    }

    public boolean isNormalizingInProgress(){
        TrackingGeneratorMode  activeTrackingGeneratorMode = getActiveTrackingGeneratorMode();
        if (activeTrackingGeneratorMode != null && activeTrackingGeneratorMode.isNormalizationInProgress()) {
            return true;
        }
        return false;
    }

    public boolean isTrackingGeneratorModeNormalized(){
        TrackingGeneratorMode  activeTrackingGeneratorMode = getActiveTrackingGeneratorMode();
        if (activeTrackingGeneratorMode != null && activeTrackingGeneratorMode.isNormalized()) {
            return true;
        }
        return false;
    }

    // Short/open/load normalizations only apply to the S11 and SWR modes.
    private boolean isCompositeNormalizationInProgress(NormalizationType normalizationType){
        TrackingGeneratorMode  activeTrackingGeneratorMode = getActiveTrackingGeneratorMode();
        if (activeTrackingGeneratorMode == null) {
            return false;
        }
        // Type 0 (S21) always gives false here, even while the S21 mode reports a normalization in
        // progress.
        if ((activeTrackingGeneratorMode.getType() != 1 && activeTrackingGeneratorMode.getType() != 2) ||
                !activeTrackingGeneratorMode.isNormalizationInProgress(normalizationType)) {
            return false;
        }
        return true;
    }

    private boolean isCompositeNormalizationComplete(NormalizationType normalizationType){
        TrackingGeneratorMode  activeTrackingGeneratorMode = getActiveTrackingGeneratorMode();
        if (activeTrackingGeneratorMode == null) {
            return false;
        }
        // Completion is asked of the mode for this single normalization type, so short can report
        // complete while open and load do not.
        if ((activeTrackingGeneratorMode.getType() != 1 && activeTrackingGeneratorMode.getType() != 2) ||
                !activeTrackingGeneratorMode.isNormalized(normalizationType)) {
            return false;
        }
        return true;
    }

    public boolean isShortNormalizationInProgress(){
        return isCompositeNormalizationInProgress(NormalizationType.ShortNormalization);
    }

    public boolean isShortNormalizationComplete(){
        return isCompositeNormalizationComplete(NormalizationType.ShortNormalization);
    }

    public boolean isOpenNormalizationInProgress(){
        return isCompositeNormalizationInProgress(NormalizationType.OpenNormalization);
    }

    public boolean isOpenNormalizationComplete(){
        return isCompositeNormalizationComplete(NormalizationType.OpenNormalization);
    }

    public boolean isLoadNormalizationInProgress(){
        return isCompositeNormalizationInProgress(NormalizationType.LoadNormalization);
    }

    public boolean isLoadNormalizationComplete(){
        return isCompositeNormalizationComplete(NormalizationType.LoadNormalization);
    }

    public void needStartShortCalibrationProgress(int normalizationStepMaxCount){
        needStartNormalizationProgress(NormalizationType.ShortNormalization, normalizationStepMaxCount);
    }

    public void needStartOpenCalibrationProgress(int normalizationStepMaxCount){
        needStartNormalizationProgress(NormalizationType.OpenNormalization, normalizationStepMaxCount);
    }

    public void needStartLoadCalibrationProgress(int normalizationStepMaxCount){
        needStartNormalizationProgress(NormalizationType.LoadNormalization, normalizationStepMaxCount);
    }

    private void needStartNormalizationProgress(NormalizationType normalizationType, int normalizationStepMaxCount){
        TrackingGeneratorMode  activeTrackingGeneratorMode = getActiveTrackingGeneratorMode();
        if (activeTrackingGeneratorMode == null) {
            return;
        }
        activeTrackingGeneratorMode.needStartNormalization(normalizationType, normalizationStepMaxCount);
    }

    /**
     * Samples go only to the currently selected mode; with no active mode they are dropped.
     */
    public void updateNormalizationData(long frequency, long amplitude){
        TrackingGeneratorMode trackingGeneratorMode = getActiveTrackingGeneratorMode();
        if (trackingGeneratorMode == null) {
            return;
        }
        trackingGeneratorMode.updateNormalizationData(frequency, amplitude);
    }

    public void clearNormalizationData(){
        TrackingGeneratorMode trackingGeneratorMode = getActiveTrackingGeneratorMode();
        if(trackingGeneratorMode == null){
            return;
        }
        trackingGeneratorMode.clearNormalizationData();
    }

    /**
     * With no active mode the amplitude comes back unchanged, so callers can pass every sample
     * through whether or not a normalization exists.
     */
    public long getNormalizedAmplitude(long frequency, long amplitude){
        TrackingGeneratorMode trackingGeneratorMode = getActiveTrackingGeneratorMode();
        if (trackingGeneratorMode == null) {
            return amplitude;
        }
        return trackingGeneratorMode.getNormalizedAmplitude(frequency, amplitude);
    }

    /**
     * Returns 0 when no mode is active, the same neutral value a caller sees for an absent
     * normalization.
     */
    public long getNormalization(long frequency, NormalizationType normalizationType){
        TrackingGeneratorMode trackingGeneratorMode = getActiveTrackingGeneratorMode();
        if (trackingGeneratorMode == null) {
            return 0;
        }
        return trackingGeneratorMode.getNormalization(frequency, normalizationType);
    }

    public long getMaxXBeforeNormalized(){
        return _maxXBeforeNormalized;
    }

    public void resetMaxXBeforeNormalized(){
        _maxXBeforeNormalized = Long.MAX_VALUE;
    }

}
