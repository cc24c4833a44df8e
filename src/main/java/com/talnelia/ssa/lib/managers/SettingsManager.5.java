package com.talnelia.ssa.lib.managers;

import com.talnelia.ssa.lib.drawing.dictionaryEnums.AmplitudeScaleEnum;
import com.talnelia.ssa.lib.drawing.dictionaryEnums.AmplitudeStepValueEnum;
import com.talnelia.ssa.lib.drawing.dictionaryEnums.AmplitudeStepValueForBPEnum;
import com.talnelia.ssa.lib.drawing.enums.OrientationEnum;
import com.talnelia.ssa.lib.events.Handler;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class SettingsManager implements Serializable {
    private ArrayList<Handler> _featuresTrialLeftUpdatedEventHandler;
    private final com.talnelia.ssa.lib.drawing.data.PointL _minLimit;
    private final com.talnelia.ssa.lib.drawing.data.PointL _divider;
    private long _frequencyOffset;
    private long _frequencyOffsetMax;
    private long _attenuation;
    private long _attenuationMin;
    private long _attenuationMax;
    private long _refOffset;
    private long _refOffsetMin;
    private long _refOffsetMax;
    private int _amplitudeScale;
    private int _amplitudeStepValue;
    private int _amplitudeStepValueForBP;
    private long _intermediateFrequencyForTrackingGenerator;
    protected String _frequencyMergesRootDirectory;
    private boolean _frequencyMergesSplitView;
    private boolean _frequencyMergesSplitRefLevel;
    private com.talnelia.ssa.lib.renderers.data.FrequencyMerge _activeFrequencyMerge;
    private long _fileRefOffset;
    private long _fileFrequencyOffset;
    private long _fileAttenuation;
    private boolean _needUpdateFeaturesTrialLeft;

    /*+ FeaturesTrialLeftUpdatedEvent +*/
    public void addFeaturesTrialLeftUpdatedEventHandler(Handler eventHandler) {
        if (_featuresTrialLeftUpdatedEventHandler == null)
            _featuresTrialLeftUpdatedEventHandler = new ArrayList<>();
        _featuresTrialLeftUpdatedEventHandler.add(eventHandler);
    }

    public void sendFeaturesTrialLeftUpdatedEventMessage() {
        ArrayList<Handler> handlers = _featuresTrialLeftUpdatedEventHandler;
        if (handlers == null) return;

        for (int i = 0; i < handlers.size(); i++) {
            Handler handler = handlers.get(i);
            handler.sendEmptyMessage(16);
        }
    }

    public void setNeedUpdateFeaturesTrialLeft(boolean update) {
        _needUpdateFeaturesTrialLeft = update;
    }

    public boolean getNeedUpdateFeaturesTrialLeft() {
        return _needUpdateFeaturesTrialLeft;
    }

    /*+ Center +*/
    public long getCenterLongValue() {
        return getMin(OrientationEnum.HORIZONTAL) + Math.round((double) (getMax(OrientationEnum.HORIZONTAL) - getMin(OrientationEnum.HORIZONTAL)) / 2);
    }

    public double getCenter() {
        long centerLongValue = getCenterLongValue();
        return ((double) centerLongValue) / getDivider(OrientationEnum.HORIZONTAL);
    }

    public void setCenter(double value) {
        setCenter(value, false);
    }

    public void setCenter(double value, boolean noEvent) {
        long newLongValue = Math.round(value * getDivider(OrientationEnum.HORIZONTAL));
        //get span
        long longSpan = Math.round(getSpan() * getDivider(OrientationEnum.HORIZONTAL));
        //compute new min
        long newMin = newLongValue - Math.round((double) longSpan / 2);
        //keep on limits
        if (newMin < getMinLimit(OrientationEnum.HORIZONTAL))
            newMin = getMinLimit(OrientationEnum.HORIZONTAL);
        if (newMin + longSpan > getMaxLimit(OrientationEnum.HORIZONTAL))
            newMin = getMaxLimit(OrientationEnum.HORIZONTAL) - longSpan;
        if (getMin(OrientationEnum.HORIZONTAL) == newMin) return;
        setMin(OrientationEnum.HORIZONTAL, newMin);
        if (!noEvent) {
            sendSettingsChangeMessage();
        }
        sendNeedSaveMessage();
    }

    public double getMinCenter() {
        long longMinCenter = getMinLimit(OrientationEnum.HORIZONTAL) + Math.round((double) getSpan() / 2);
        return ((double) longMinCenter) / getDivider(OrientationEnum.HORIZONTAL);
    }

    public double getMaxCenter() {
        long longMaxCenter = getMaxLimit(OrientationEnum.HORIZONTAL) - Math.round((double) getSpan() / 2);
        return ((double) longMaxCenter) / getDivider(OrientationEnum.HORIZONTAL);
    }

    /*+ Span +*/
    public long getSpanLongValue() {
        return getMax(OrientationEnum.HORIZONTAL) - getMin(OrientationEnum.HORIZONTAL);
    }

    public double getSpan() {
        long span = getMax(OrientationEnum.HORIZONTAL) - getMin(OrientationEnum.HORIZONTAL);
        return (double) span / getDivider(OrientationEnum.HORIZONTAL);
    }

    public void setSpan(double doubleValue) {
        setSpan(doubleValue, false);
    }

    public void setSpan(double doubleValue, boolean noEvent) {
        long longValue = Math.round(doubleValue * getDivider(OrientationEnum.HORIZONTAL));
        setSpanLongValue(longValue, noEvent);
    }

    public void setSpanLongValue(long doubleValue, boolean noEvent) {
        long longValue = doubleValue;
        //Keep on limits
        if (longValue < getMinSpan(OrientationEnum.HORIZONTAL))
            longValue = getMinSpan(OrientationEnum.HORIZONTAL);
        if (longValue > getMaxSpan(OrientationEnum.HORIZONTAL))
            longValue = getMaxSpan(OrientationEnum.HORIZONTAL);

        //Current center
        long oldCenterLongValue = Math.round(getCenter() * getDivider(OrientationEnum.HORIZONTAL));
        //Default step
        long defaultStep = getDefaultStep(OrientationEnum.HORIZONTAL);
        //Default step count
        double defaultStepCount = getDefaultStepCount(OrientationEnum.HORIZONTAL);
        //Current scaleFactor
        double oldScaleFactor = getScaleFactor(OrientationEnum.HORIZONTAL);
        //Old span
        long oldSpan = Math.round(defaultStep * defaultStepCount / oldScaleFactor);
        //compute new scaleFactor
        double newScaleFactor = oldScaleFactor / ((double) longValue / (double) oldSpan);
        //update scaleFactor
        setScaleFactor(OrientationEnum.HORIZONTAL, newScaleFactor);
        //compute new span
        long newSpan = Math.round((defaultStep * defaultStepCount) / newScaleFactor);
        //compute new min
        long newMin = oldCenterLongValue - Math.round((double) longValue / 2);
        //keep on limits
        if (newMin < getMinLimit(OrientationEnum.HORIZONTAL))
            newMin = getMinLimit(OrientationEnum.HORIZONTAL);
        long maxLimit = getMaxLimit(OrientationEnum.HORIZONTAL);
        if (newMin + newSpan > maxLimit)
            newMin = maxLimit - newSpan;
        setMin(OrientationEnum.HORIZONTAL, newMin);
        if (noEvent) return;
        sendSettingsChangeMessage();
        sendNeedSaveMessage();
        sendViewInfoChangeMessage("span");
    }

    public double getMinSpan() {
        return (double) getMinSpan(OrientationEnum.HORIZONTAL) / getDivider(OrientationEnum.HORIZONTAL);
    }

    public double getMaxSpan() {
        return (double) getMaxSpan(OrientationEnum.HORIZONTAL) / getDivider(OrientationEnum.HORIZONTAL);
    }

    /*+ Start +*/
    public long getStartLongValue() {
        return getMin(OrientationEnum.HORIZONTAL);
    }

    public double getStart() {
        return (double) getMin(OrientationEnum.HORIZONTAL) / getDivider(OrientationEnum.HORIZONTAL);
    }

    public void setStart(double value) {
        long longValue = Math.round(value * getDivider(OrientationEnum.HORIZONTAL));
        //Keep on limits
        if (longValue < getMinLimit(OrientationEnum.HORIZONTAL))
            longValue = getMinLimit(OrientationEnum.HORIZONTAL);
        if (longValue > getMaxLimit(OrientationEnum.HORIZONTAL) - getMinSpan(OrientationEnum.HORIZONTAL))
            longValue = getMaxLimit(OrientationEnum.HORIZONTAL) - getMinSpan(OrientationEnum.HORIZONTAL);
        long spanValue = getMax(OrientationEnum.HORIZONTAL) - longValue;
        setSpanLongValue(spanValue, false);
        setMin(OrientationEnum.HORIZONTAL, longValue);
        sendSettingsChangeMessage();
        sendNeedSaveMessage();
    }

    public double getMinStart() {
        return (double) getMinLimit(OrientationEnum.HORIZONTAL) / getDivider(OrientationEnum.HORIZONTAL);
    }

    public double getMaxStart() {
        return (getMaxLimit(OrientationEnum.HORIZONTAL) / getDivider(OrientationEnum.HORIZONTAL)) - getSpan();
    }

    /*+ Stop +*/
    public long getStopLongValue() {
        return getMax(OrientationEnum.HORIZONTAL);
    }

    public double getStop() {
        return ((double) getMax(OrientationEnum.HORIZONTAL) / getDivider(OrientationEnum.HORIZONTAL));
    }

    public void setStop(double value) {
        long longValue = Math.round(value * getDivider(OrientationEnum.HORIZONTAL));
        long spanValue = longValue - getMin(OrientationEnum.HORIZONTAL);
        long newMinValue = getMin(OrientationEnum.HORIZONTAL);
        if (spanValue < getMinSpan(OrientationEnum.HORIZONTAL)) {
            spanValue = getMinSpan(OrientationEnum.HORIZONTAL);
            newMinValue = longValue - getMinSpan(OrientationEnum.HORIZONTAL);
        } else if (spanValue > getMaxSpan(OrientationEnum.HORIZONTAL)) {
            spanValue = getMaxSpan(OrientationEnum.HORIZONTAL);
            newMinValue = longValue - getMaxSpan(OrientationEnum.HORIZONTAL);
        }
        setSpanLongValue(spanValue, false);
        setMin(OrientationEnum.HORIZONTAL, newMinValue);
        sendSettingsChangeMessage();
        sendNeedSaveMessage();
    }

    public double getMinStop() {
        long longMaxValue = getMinLimit(OrientationEnum.HORIZONTAL) + getMinSpan(OrientationEnum.HORIZONTAL);
        return (double) longMaxValue / getDivider(OrientationEnum.HORIZONTAL);
    }

    public double getMaxStop() {
        return (double) getMaxLimit(OrientationEnum.HORIZONTAL) / getDivider(OrientationEnum.HORIZONTAL);
    }

    /*+ FrequencyOffset +*/
    public long getFrequencyOffsetLongValue() {
        return (getFileLoaded()) ? _fileFrequencyOffset : _frequencyOffset;
    }

    public double getFrequencyOffset() {
        long frequencyOffsetLongValue = getFrequencyOffsetLongValue();
        return (double) frequencyOffsetLongValue / getDivider(OrientationEnum.HORIZONTAL);
    }

    public void setFrequencyOffset(double value) {
        long longValue = Math.round(value * getDivider(OrientationEnum.HORIZONTAL));
        setFrequencyOffsetLongValue(longValue);
    }

    public void setFrequencyOffsetLongValue(long value) {
        if (_frequencyOffset == value) return;
        _frequencyOffset = value;
        if (_activeFrequencyMerge != null) {
            _activeFrequencyMerge.setFrequencyOffset(_frequencyOffset);
        }
        sendSettingsChangeMessage();
        sendNeedSaveMessage();
        sendViewInfoChangeMessage("frequencyOffset");
        sendUpdateStreamEventMessage();
    }

    public double getMinFrequencyOffset() {
        long longMinValue = getMinLimit(OrientationEnum.HORIZONTAL) - getMin(OrientationEnum.HORIZONTAL);
        longMinValue = longMinValue - _minLimit.x - _intermediateFrequencyForTrackingGenerator;
        return (double) longMinValue / getDivider(OrientationEnum.HORIZONTAL);
    }

    public double getMaxFrequencyOffset() {
        return (double) _frequencyOffsetMax / getDivider(OrientationEnum.HORIZONTAL);
    }

    public long getMaxFrequencyOffsetLongValue() {
        return _frequencyOffsetMax;
    }

    /*+ AmplitudeRefLevel +*/
    public double getAmplitudeRefLevel() {
        return (double) getMax(OrientationEnum.VERTICAL) / getDivider(OrientationEnum.VERTICAL);
    }

    public long getAmplitudeRefLevelLongValue() {
        long longMaxValue = getMax(OrientationEnum.VERTICAL);
        return longMaxValue;
    }

    public void setAmplitudeRefLevel(double value) {
        long longValue = Math.round(value * getDivider(OrientationEnum.VERTICAL));
        setAmplitudeRefLevelLongValue(longValue);
    }

    public void setAmplitudeRefLevelLongValue(long value) {
        long localMin = getMin(OrientationEnum.VERTICAL);
        long localMax = getMax(OrientationEnum.VERTICAL);
        long localSpan = localMax - localMin;
        long newMax = value;
        if (newMax - localSpan < getMinLimit(OrientationEnum.VERTICAL)) {
            newMax = getMinLimit(OrientationEnum.VERTICAL) + localSpan;
        }
        setMin(OrientationEnum.VERTICAL, newMax - localSpan);
        sendUpdateStreamEventMessage();
        sendSettingsChangeMessage();
        sendNeedSaveMessage();
    }

    public double getMinAmplitudeRefLevel() {
        long localMin = getMin(OrientationEnum.VERTICAL);
        long localMax = getMax(OrientationEnum.VERTICAL);
        long localSpan = localMax - localMin;
        long longValue = getMinLimit(OrientationEnum.VERTICAL) + localSpan;
        return (double) longValue / getDivider(OrientationEnum.VERTICAL);
    }

    public double getMaxAmplitudeRefLevel() {
        return (double) getMaxLimit(OrientationEnum.VERTICAL) / getDivider(OrientationEnum.VERTICAL);
    }

    /*+ AmplitudeScale +*/
    public void setAmplitudeScale(int amplitudeScale) {
        if (amplitudeScale == _amplitudeScale) return;
        _amplitudeScale = amplitudeScale;
        if (_amplitudeScale == 0)
            setAmplitudeStep(10);
        else if (_amplitudeScale == 1)
            setAmplitudeStep(5);
        else
            setAmplitudeStep(10);
        sendSettingsChangeMessage();
        sendNeedSaveMessage();
        updateAttenuation(true);
        sendViewInfoChangeMessage("ref");
    }

    public int getAmplitudeScale() {
        return _amplitudeScale;
    }

    public HashMap<Integer, String> getAmplitudeScaleEnum() {
        return AmplitudeScaleEnum.getDictionary();
    }

    /*+ AmplitudeStep Menu value +*/
    public void setAmplitudeStepValue(int amplitudeScale) {
        if (amplitudeScale == _amplitudeStepValue) return;
        _amplitudeStepValue = amplitudeScale;
        sendSettingsChangeMessage();
        sendNeedSaveMessage();
    }

    public int getAmplitudeStepValue() {
        return _amplitudeStepValue;
    }

    public HashMap<Integer, String> getAmplitudeStepValueEnum() {
        return AmplitudeStepValueEnum.getDictionary();
    }

    public long getAmplitudeStepValueLongValue() {
        switch (_amplitudeStepValue) {
            case 0:
                return 10 * _divider.y;
            case 1:
                return 5 * _divider.y;
            case 2:
                return 1 * _divider.y;
        }
        return 10 * _divider.y;
    }

    public void setAmplitudeStepValueForBP(int amplitudeScale) {
        if (amplitudeScale == _amplitudeStepValueForBP) return;
        _amplitudeStepValueForBP = amplitudeScale;
        sendSettingsChangeMessage();
        sendNeedSaveMessage();
    }

    public int getAmplitudeStepValueForBP() {
        return _amplitudeStepValueForBP;
    }

    public HashMap<Integer, String> getAmplitudeStepValueForBPEnum() {
        return AmplitudeStepValueForBPEnum.getDictionary();
    }

    public long getAmplitudeStepValueForBPLongValue() {
        switch (_amplitudeStepValueForBP) {
            case 1:
                return 5 * _divider.y;
            case 2:
                return 1 * _divider.y;
        }
        return 5 * _divider.y;
    }

    /*+ AmplitudeStep +*/
    public double getAmplitudeStep() {
        long step = getStep(OrientationEnum.VERTICAL);
        return (double) step / getDivider(OrientationEnum.VERTICAL);
    }

    public void setAmplitudeStep(double newStepDouble) {
        long newStep = Math.round(newStepDouble * getDivider(OrientationEnum.VERTICAL));
        setAmplitudeStepLongValue(newStep);
    }

    public void setAmplitudeStepLongValue(long lnewStep) {
        //Current max value
        long localMax = getMax(OrientationEnum.VERTICAL);
        //Default step count
        double defaultStepCount = getDefaultStepCount(OrientationEnum.VERTICAL);
        double defaultStep = getDefaultStep(OrientationEnum.VERTICAL);
        long minSpan = getMinSpan(OrientationEnum.VERTICAL);
        long maxSpan = getMaxSpan(OrientationEnum.VERTICAL);
        long minLimit = getMinLimit(OrientationEnum.VERTICAL);

        long newSpan = Math.round(lnewStep * defaultStepCount);
        //keep on limit
        if (newSpan < minSpan) {
            lnewStep = (long) Math.round((double) minSpan / defaultStepCount);
        }
        if (newSpan > maxSpan) {
            lnewStep = (long) Math.round((double) maxSpan / defaultStepCount);
        }
        if (localMax - newSpan < minLimit) {
            newSpan = (long) Math.abs(minLimit - localMax);
        }
        long newMin = localMax - newSpan;
        //compute new scaleFactor
        double newScaleFactor = (double) defaultStep / lnewStep;

        setMin(OrientationEnum.VERTICAL, newMin);
        setStep(OrientationEnum.VERTICAL, lnewStep);
        setScaleFactor(OrientationEnum.VERTICAL, newScaleFactor);
        sendSettingsChangeMessage();
        sendNeedSaveMessage();
    }

    public double getMinAmplitudeStep() {
        long minSpan = getMinSpan(OrientationEnum.VERTICAL);
        //Default step count
        double defaultStepCount = getDefaultStepCount(OrientationEnum.VERTICAL);

        return (double) Math.round((double) minSpan / defaultStepCount) / getDivider(OrientationEnum.VERTICAL);
    }

    public double getMaxAmplitudeStep() {
        long maxSpan = getMaxSpan(OrientationEnum.VERTICAL);
        //Default step count
        double defaultStepCount = getDefaultStepCount(OrientationEnum.VERTICAL);

        return (double) Math.round((double) maxSpan / defaultStepCount) / getDivider(OrientationEnum.VERTICAL);
    }

    public long getAttenuationLongValue() {
        return (getFileLoaded()) ? _fileAttenuation : _attenuation;
    }

    public long getAttenuationLongValue(int rangeIndex) {
        long attenuation = (getFileLoaded()) ? _fileAttenuation : _attenuation;
        com.talnelia.ssa.lib.renderers.data.FrequencyMerge fm = getActiveFrequencyMerge();
        if (fm != null && fm.ranges != null && fm.ranges.size() > 1 && rangeIndex >= 0 && rangeIndex < fm.refLevels.size() && getFrequencyMergesSplitView() && getFrequencyMergesSplitRefLevel()) {
            try {
                attenuation = fm.attenuation.get(rangeIndex);
            } catch (Exception e) {
            }
        }
        return attenuation;
    }

    public double getAttenuation() {
        long attenuationLongValue = getAttenuationLongValue();
        return (double) attenuationLongValue / getDivider(OrientationEnum.VERTICAL);
    }

    public void setAttenuationLongValue(long value) {
        if (_attenuation == value) return;
        _attenuation = value;
        sendSettingsChangeMessage();
        sendNeedSaveMessage();
        sendViewInfoChangeMessage("att");
    }

    public double getMinAttenuation() {
        return (double) _attenuationMin / getDivider(OrientationEnum.VERTICAL);
    }

    public double getMaxAttenuation() {
        return (double) _attenuationMax / getDivider(OrientationEnum.VERTICAL);
    }

    /*+ RefOffset +*/
    public long getRefOffsetLongValue() {
        return (getFileLoaded()) ? _fileRefOffset : _refOffset;
    }

    public double getRefOffset() {
        long refOffsetLongValue = getRefOffsetLongValue();
        return (double) refOffsetLongValue / getDivider(OrientationEnum.VERTICAL);
    }

    public void setRefOffsetLongValue(long value) {
        if (_refOffset == value) return;
        _refOffset = value;
        sendSettingsChangeMessage();
        sendNeedSaveMessage();
        sendViewInfoChangeMessage("refOffset");
    }

    public void setRefOffset(double value) {
        long longValue = Math.round((double) value * getDivider(OrientationEnum.VERTICAL));
        setRefOffsetLongValue(longValue);
    }

    public double getMinRefOffset() {
        return (double) _refOffsetMin / getDivider(OrientationEnum.VERTICAL);
    }

    public double getMaxRefOffset() {
        return (double) _refOffsetMax / getDivider(OrientationEnum.VERTICAL);
    }

    /* Frequency Merges Root Directory */
    public String getFrequencyMergesRootDirectory() {
        return _frequencyMergesRootDirectory;
    }

    public void setFrequencyMergesRootDirectory(String value) {
        if (_frequencyMergesRootDirectory != null && _frequencyMergesRootDirectory.contentEquals(value))
            return;
        _frequencyMergesRootDirectory = value;
        sendNeedUpdateMenuMessage();
        sendNeedSaveMessage();
    }

    public String getFrequencyMergesRootDirectoryDefault() {
        return "";
    }

    /* FrequencyMergesSplitView */
    public void setFrequencyMergesSplitView(boolean value) {
        if (_frequencyMergesSplitView != value) {
            _frequencyMergesSplitView = value;
            if (_frequencyMergesSplitView) {
                if (_activeFrequencyMerge != null) {
                    getMinLimit(OrientationEnum.HORIZONTAL);
                    getMaxLimit(OrientationEnum.HORIZONTAL);
                    setStart(getMinLimit(OrientationEnum.HORIZONTAL) / _divider.x);
                    setStop(getMaxLimit(OrientationEnum.HORIZONTAL) / _divider.x);
                }
            }
            sendNeedSaveMessage();
            sendFrequencyMergesSplitViewUpdatedEventMessage();
            sendNeedUpdateMenuMessage();
        }
    }

    public boolean getFrequencyMergesSplitView() {
        // Split view is disabled for merges with more than 6 ranges
        if (_frequencyMergesSplitView && _activeFrequencyMerge != null && _activeFrequencyMerge.ranges.size() > 6) {
            return false;
        }
        return _frequencyMergesSplitView;
    }

    /* FrequencyMergesSplitRefLevel */
    public void setFrequencyMergesSplitRefLevel(boolean value) {
        if (_frequencyMergesSplitRefLevel != value) {
            _frequencyMergesSplitRefLevel = value;
            com.talnelia.ssa.lib.renderers.data.FrequencyMerge fm = getActiveFrequencyMerge();
            if (fm != null) {
                if (_frequencyMergesSplitRefLevel) {
                    long refLevel = getMin(OrientationEnum.VERTICAL);
                    long attenuation = getAttenuationLongValue();
                    _activeFrequencyMerge.refLevels.clear();
                    _activeFrequencyMerge.attenuation.clear();
                    for (int i = 0; i < _activeFrequencyMerge.ranges.size(); i++) {
                        _activeFrequencyMerge.refLevels.add(refLevel);
                        _activeFrequencyMerge.attenuation.add(attenuation);
                    }
                } else {
                    if (_activeFrequencyMerge != null && _activeFrequencyMerge.refLevels != null && !_activeFrequencyMerge.refLevels.isEmpty())
                        setMin(OrientationEnum.VERTICAL, _activeFrequencyMerge.refLevels.get(0));
                }
            }
            sendViewInfoChangeMessage("ref");
            sendViewInfoChangeMessage("att");
            sendNeedSaveMessage();
            sendNeedUpdateMenuMessage();
            sendFrequencyMergesSplitRefLevelUpdatedEventMessage();
            sendSettingsChangeMessage();
        }
    }
}
