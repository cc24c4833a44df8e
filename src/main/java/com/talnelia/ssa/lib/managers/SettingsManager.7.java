package com.talnelia.ssa.lib.managers;

import com.talnelia.ssa.lib.drawing.data.Marker;
import com.talnelia.ssa.lib.drawing.data.PointL;
import com.talnelia.ssa.lib.drawing.dictionaryEnums.AnalyzerAttenuationForNormalizedTrackingEnum;
import com.talnelia.ssa.lib.drawing.dictionaryEnums.MarkerTypeEnum;
import com.talnelia.ssa.lib.drawing.dictionaryEnums.MarkerViewStyleEnum;
import com.talnelia.ssa.lib.drawing.dictionaryEnums.TrackingGeneratorAmplitudeEnum;
import com.talnelia.ssa.lib.drawing.enums.OrientationEnum;
import com.talnelia.ssa.lib.events.Handler;
import com.talnelia.ssa.lib.events.Message;
import com.talnelia.ssa.lib.managers.components.TrackingSettings;
import com.talnelia.ssa.lib.managers.dataManager.DataManager;
import com.talnelia.ssa.lib.utils.JavaUtil;
import com.talnelia.ssa.lib.utils.Util;
import com.talnelia.ssa.lib.utils.log.Log;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class SettingsManager implements Serializable {
    public static final String TAG = SettingsManager.class.getSimpleName();

    private DataManager _dataManager = null;

    private Handler _peakEventHandler;
    private Handler _needUpdateMarkersHandler;

    private ArrayList< Handler > _trackingGeneratorStateChangeHandler;

    // Поле делителя
    private final PointL _divider;

        private boolean _showMarkers;
        // Стиль отображения маркеров
        private int _markerViewStyle;

        private Boolean _singlePeak;
        private Boolean _singleSignalTrack;
        private Boolean _singleMultiPeak;
        private Boolean _autoPeak;
        private Boolean _autoSignalTrack;
        private Boolean _autoMultiPeak;
        private int _multiPeakNumber;
        private int _multiPeakNumberMin;
        private int _multiPeakNumberMax;

        private int _tracingType;

        protected String _trackingGeneratorPresetRootDirectory;

        private boolean _muteMode;
        // Минимальная частота генератора
        private long _generatorFrequencyMin;

        private final MarkersManager _markersManager;
        // Частота трекинг-генератора
        private long _trackingGeneratorFrequency;
        private long _trackingGeneratorLastCenterFrequency;

        private int _analyzerAttenuationForNormalizedTrackingIndex;

        private int _analyzerAttenuationForTrackingIndex;

        private int _trackingGeneratorAmplitude;

        private long _trackingGeneratorLastAmplitude;

        private boolean _showRelativePowerInMarkerTable;

        private final TrackingSettings _trackingSettings;

    /**
     * Возвращает частоту выходного сигнала трекинг-генератора
     */
    public long getTrackingGeneratorFrequencyLongValue() {
        if (_trackingGeneratorFrequency == 0) {
            _trackingGeneratorFrequency = getCenterLongValue();
        }
        return _trackingGeneratorFrequency;
    }

    public double getTrackingGeneratorFrequency() {
        return (double)getTrackingGeneratorFrequencyLongValue() / getDivider(OrientationEnum.HORIZONTAL);
    }

    public void setTrackingGeneratorFrequency(double aValue) {
        setTrackingGeneratorFrequencyLongValue((long) (aValue * getDivider(OrientationEnum.HORIZONTAL)));
    }

    public void setTrackingGeneratorFrequencyLongValue(long aValue) {
        // Проверяем если программа генератор, то эти значения выкидываются на Центр
        int programMode = ProgramModeManager.getInstance().getProgramMode();
        if (ProgramModeManager.isGenerator(programMode)) {
            setCenter((double) aValue / getDivider(OrientationEnum.HORIZONTAL));
        }

        // А эти можно менять всегда
        _trackingGeneratorFrequency = aValue;
        _trackingGeneratorLastCenterFrequency = _trackingGeneratorFrequency;

        if (_dataManager != null) {
            if (
                    ((programMode & 8) != 0 && (programMode & 0x20) != 0) ||
                    ((programMode & 0x10) != 0 && (programMode & 0x20) != 0) ||
                    ((programMode & 0x40) != 0 && (programMode & 0x20) != 0) ||
                    ((programMode & 0x80) != 0 && (programMode & 0x20) != 0)) {
                _dataManager.setTrackingGeneratorFrequency(_trackingGeneratorFrequency, null, 15);
            }
            else if (
                    ((programMode & 8) != 0 && (programMode & 0x100) != 0) ||
                    ((programMode & 0x10) != 0 && (programMode & 0x100) != 0) ||
                    ((programMode & 0x40) != 0 && (programMode & 0x100) != 0) ||
                    ((programMode & 0x80) != 0 && (programMode & 0x100) != 0)) {
                _dataManager.setTrackingGeneratorFrequency(_trackingGeneratorFrequency, null, 24);
            }
            else if (
                    ((programMode & 8) != 0 && (programMode & 4) != 0) ||
                    ((programMode & 0x10) != 0 && (programMode & 4) != 0) ||
                    ((programMode & 0x40) != 0 && (programMode & 4) != 0) ||
                    ((programMode & 0x80) != 0 && (programMode & 4) != 0)) {
                _dataManager.setTrackingGeneratorFrequency(_trackingGeneratorFrequency, null, 6);
            } else {
                _dataManager.setTrackingGeneratorFrequency(_trackingGeneratorFrequency, null);
            }
        }

        sendSettingsChangeMessage();
    }

    /**
     * Минимальная частота сигнала трекинг-генератора
     */
    public double getMinTrackingGeneratorFrequency() {
        return _generatorFrequencyMin / _divider.x;
    }

    public double getMaxTrackingGeneratorFrequency() {
        if ((getActiveFrequencyMerge() == null))
            return getMaxCenter();
        else
            return Util.virtualFrequencyToReal(this, (long) (getMaxCenter() * getDivider(OrientationEnum.HORIZONTAL))) / (double)getDivider(OrientationEnum.HORIZONTAL);
    }

    public int getAnalyzerAttenuationForNormalizedTracking() {
        return _analyzerAttenuationForNormalizedTrackingIndex;
    }

    public long getAnalyzerAttenuationForNormalizedTrackingLongValue() {
        return getAmplitudeLongValueByAnalyzerAttenuationForNormalizedTrackingEnum(_analyzerAttenuationForNormalizedTrackingIndex);
    }

    private long getAmplitudeLongValueByAnalyzerAttenuationForNormalizedTrackingEnum(int value) {
        return value * -1 * getDivider(OrientationEnum.VERTICAL);
    }

    public void setAnalyzerAttenuationForNormalizedTracking(int aValue) {
        _analyzerAttenuationForNormalizedTrackingIndex = aValue;
        checkTrackingGeneratorLevel();

        sendUpdateStreamEventMessage();
        sendNeedUpdateMenuMessage();
        sendViewInfoChangeMessage("att");
    }

    public HashMap<Integer, String> getAnalyzerAttenuationForNormalizedTrackingEnum() {
        return AnalyzerAttenuationForNormalizedTrackingEnum.getDictionary();
    }

    public int getAnalyzerAttenuationForTracking() {
        return _analyzerAttenuationForTrackingIndex;
    }

    public long getAnalyzerAttenuationForTrackingLongValue() {
        return getAmplitudeLongValueByAnalyzerAttenuationForTrackingEnum(_analyzerAttenuationForTrackingIndex);
    }

    private long getAmplitudeLongValueByAnalyzerAttenuationForTrackingEnum(int value) {
        return value * -1 * getDivider(OrientationEnum.VERTICAL);
    }

    public void setAnalyzerAttenuationForTracking(int aValue) {
        _analyzerAttenuationForTrackingIndex = aValue;
        checkTrackingGeneratorLevel();

        sendUpdateStreamEventMessage();
        sendNeedUpdateMenuMessage();
        sendViewInfoChangeMessage("att");
    }

    public HashMap<Integer, String> getAnalyzerAttenuationForTrackingEnum() {
        return AnalyzerAttenuationForNormalizedTrackingEnum.getDictionary();
    }

    public int getTrackingGeneratorAmplitude() {
        return _trackingGeneratorAmplitude;
    }

    /**
     * Уровень сигнала трекинг-генератора
     */
    public long getTrackingGeneratorAmplitudeLongValue() {
        if (_trackingSettings.isS11MeasurementInProcess() || _trackingSettings.isSwrMeasurementInProcess()) {
            return -15L * getDivider(OrientationEnum.VERTICAL);
        }
        return getAmplitudeLongValueByTrackingGeneratorAmplitudeEnum(_trackingGeneratorAmplitude);
    }

    private long getAmplitudeLongValueByTrackingGeneratorAmplitudeEnum(int value) {
        switch (value) {
            default:
                return 0L;
            case 0:
                return -15L * getDivider(OrientationEnum.VERTICAL);
            case 1:
                return -16L * getDivider(OrientationEnum.VERTICAL);
            case 2:
                return -17L * getDivider(OrientationEnum.VERTICAL);
            case 3:
                return -18L * getDivider(OrientationEnum.VERTICAL);
            case 4:
                return -19L * getDivider(OrientationEnum.VERTICAL);
            case 5:
                return -20L * getDivider(OrientationEnum.VERTICAL);
            case 6:
                return -21L * getDivider(OrientationEnum.VERTICAL);
            case 7:
                return -22L * getDivider(OrientationEnum.VERTICAL);
            case 8:
                return -23L * getDivider(OrientationEnum.VERTICAL);
            case 9:
                return -24L * getDivider(OrientationEnum.VERTICAL);
            case 10:
                return -25L * getDivider(OrientationEnum.VERTICAL);
        }
    }

    public void setTrackingGeneratorAmplitude(int aValue) {
        // Если программа генератор, значение передаётся в максимум по вертикали
        int programMode = ProgramModeManager.getInstance().getProgramMode();
        if (ProgramModeManager.isGenerator(programMode)) {
            setMax(OrientationEnum.VERTICAL, aValue);
        } else {
            _trackingGeneratorAmplitude = aValue;
            _trackingGeneratorLastAmplitude = _trackingGeneratorAmplitude;
            long mVAmplitude = getAmplitudeLongValueByTrackingGeneratorAmplitudeEnum(_trackingGeneratorAmplitude);
            mVAmplitude = 15L * getDivider(OrientationEnum.VERTICAL) + mVAmplitude;

            if (_dataManager != null) {
                if (
                        ((programMode & 8) != 0 && (programMode & 0x20) != 0) ||
                                ((programMode & 0x10) != 0 && (programMode & 0x20) != 0) ||
                                ((programMode & 0x40) != 0 && (programMode & 0x20) != 0) ||
                                ((programMode & 0x80) != 0 && (programMode & 0x20) != 0)) {
                    _dataManager.setGeneratorAttenuation(mVAmplitude, 15);
                } else if (
                        ((programMode & 8) != 0 && (programMode & 0x100) != 0) ||
                                ((programMode & 0x10) != 0 && (programMode & 0x100) != 0) ||
                                ((programMode & 0x40) != 0 && (programMode & 0x100) != 0) ||
                                ((programMode & 0x80) != 0 && (programMode & 0x100) != 0)) {
                    _dataManager.setGeneratorAttenuation(mVAmplitude, 24);
                } else {
                    _dataManager.setGeneratorAttenuation(mVAmplitude);
                }
            }
        }
        sendSettingsChangeMessage();
        // Сохраняем последнее значение
        sendNeedSaveMessage();
        checkTrackingGeneratorLevel();
    }

    public HashMap<Integer, String> getTrackingGeneratorAmplitudeEnum() {
        return TrackingGeneratorAmplitudeEnum.getDictionary();
    }

    private void checkTrackingGeneratorLevel() {
    }


    public void setShowRelativePowerInMarkerTable(boolean aValue) {
        if (_showRelativePowerInMarkerTable != aValue) {
            _showRelativePowerInMarkerTable = aValue;
            sendNeedSaveMessage();
        }
    }

    public boolean getShowRelativePowerInMarkerTable() {
        return _showRelativePowerInMarkerTable;
    }

    public void updateTrackingGeneratorFrequency() {
        long center = getCenterLongValue();
        long span = getSpanLongValue();


        if (Math.abs(_trackingGeneratorLastCenterFrequency - center) > 10) {
            _trackingGeneratorLastCenterFrequency = center;

            long tgFrequency;
            if (span > 10 * getDivider(OrientationEnum.HORIZONTAL)) {
                tgFrequency = Math.round((double) center / getDivider(OrientationEnum.HORIZONTAL));
                tgFrequency *= getDivider(OrientationEnum.HORIZONTAL);
            } else if (span > 5 * getDivider(OrientationEnum.HORIZONTAL)) {
                tgFrequency = Math.round((double) center / (0.1 * getDivider(OrientationEnum.HORIZONTAL)));
                tgFrequency *= (long) (0.1 * getDivider(OrientationEnum.HORIZONTAL));
            } else if (span > getDivider(OrientationEnum.HORIZONTAL)) {
                tgFrequency = Math.round((double) center / (0.01 * getDivider(OrientationEnum.HORIZONTAL)));
                tgFrequency *= (long) (0.01 * getDivider(OrientationEnum.HORIZONTAL));
            } else {
                tgFrequency = Math.round((double) center / (0.001 * getDivider(OrientationEnum.HORIZONTAL)));
                tgFrequency *= (long) (0.001 * getDivider(OrientationEnum.HORIZONTAL));
            }

            if (_trackingGeneratorFrequency != tgFrequency) {
                _trackingGeneratorFrequency = tgFrequency;
                if (_dataManager != null)
                    _dataManager.setGeneratorFrequency(_trackingGeneratorFrequency, null);
            }
        }
    }

    private boolean updateTrackingGeneratorAmplitude() {

        long currentAmplitude = getAmplitudeRefLevelLongValue();

        if (_trackingGeneratorLastAmplitude != currentAmplitude) {
            _trackingGeneratorLastAmplitude = currentAmplitude;
            long currentAmplitudeDb = Math.round((double)currentAmplitude / getDivider(OrientationEnum.VERTICAL));
            int tgAmplitude = 0;
            if (currentAmplitudeDb >= -15) {
                tgAmplitude = 0;
            } else if (currentAmplitudeDb == -16) {
                tgAmplitude = 1;
            } else if (currentAmplitudeDb == -17) {
                tgAmplitude = 2;
            } else if (currentAmplitudeDb == -18) {
                tgAmplitude = 3;
            } else if (currentAmplitudeDb == -19) {
                tgAmplitude = 4;
            } else if (currentAmplitudeDb == -20) {
                tgAmplitude = 5;
            } else if (currentAmplitudeDb == -21) {
                tgAmplitude = 6;
            } else if (currentAmplitudeDb == -22) {
                tgAmplitude = 7;
            } else if (currentAmplitudeDb == -23) {
                tgAmplitude = 8;
            } else if (currentAmplitudeDb == -24) {
                tgAmplitude = 9;
            } else if (currentAmplitudeDb <= -25) {
                tgAmplitude = 10;
            }

            if (_trackingGeneratorAmplitude != tgAmplitude) {
                _trackingGeneratorAmplitude = tgAmplitude;
                return true;
            }
        }
        return false;
    }

    private final Handler _programModeChangedHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message aMessage) {
            int programMode = ProgramModeManager.getInstance().getProgramMode();
            if (ProgramModeManager.isGenerator(programMode)
                    || ProgramModeManager.isTrackingGenerator(programMode)
                    || ProgramModeManager.isTrackingGeneratorBP(programMode)
                    || ProgramModeManager.isTrackingGeneratorCalibrator(programMode)
                    || ProgramModeManager.isTrackingGeneratorWithoutAmplifier(programMode)
                    || ProgramModeManager.isUniversalDevice(programMode)
                    || ProgramModeManager.isUniversalCalibratorDevice(programMode)
            ) {
                JavaUtil.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setGeneratorIsOn(getGeneratorIsOn());
                        setTrackingGeneratorAmplitude(getTrackingGeneratorAmplitude());
                    }
                }, 500L);
            }
            return true;
        }
    });

    public void addTrackingGeneratorStateChangeHandler(Handler aHandler) {
        if (_trackingGeneratorStateChangeHandler == null) {
            _trackingGeneratorStateChangeHandler = new ArrayList<Handler>( );
        }
        _trackingGeneratorStateChangeHandler.add(aHandler);
    }

    private void sendTrackingGeneratorStateChange() {
        if (_trackingGeneratorStateChangeHandler != null && !_muteMode) {
            for (int i = 0; i < _trackingGeneratorStateChangeHandler.size(); i++) {
                try {
                    Handler aHandler = _trackingGeneratorStateChangeHandler.get(i);
                    aHandler.sendEmptyMessage(14);
                } catch (Exception e) {
                    Log.e(TAG, e);
                }
            }
        }
    }

    public void setTrackingGeneratorPresetRootDirectory(String aValue) {
        if ((_trackingGeneratorPresetRootDirectory != null)
            && (_trackingGeneratorPresetRootDirectory.contentEquals(aValue)))
            return;
        _trackingGeneratorPresetRootDirectory = aValue;
        sendNeedUpdateMenuMessage();
        sendNeedSaveMessage();
    }

    public String getTrackingGeneratorPresetRootDirectory() {
        return _trackingGeneratorPresetRootDirectory;
    }

    public String getTrackingGeneratorPresetRootDirectoryDefault() {
        return "";
    }

    /**
     * Показывать маркеры или нет на экране
     */
    public void setShowMarkers(boolean showMarkers) {
        if (_showMarkers != showMarkers) {
            _showMarkers = showMarkers;
            sendNeedUpdateMenuMessage();
            sendNeedSaveMessage();
        }
    }

    /**
     * Показывать маркеры или нет на экране
     */
    public boolean getShowMarkers() {
        return _showMarkers;
    }

    /**
     * Стиль отображения маркеров
     * @param markerViewStyle
     */
    public void setMarkerViewStyle(int markerViewStyle) {
        if (markerViewStyle == _markerViewStyle) {
            return;
        }
        _markerViewStyle = markerViewStyle;
        sendNeedUpdateMarkers();
        sendNeedSaveMessage();
    }

    public int getMarkerViewStyle() {
        return _markerViewStyle;
    }

    public HashMap<Integer, String> getMarkerViewStyleEnum() {
        return MarkerViewStyleEnum.getDictionary();
    }

    /**
     * Тип отображения маркеров
     * @param markerType
     */
    public void setMarkerType(int markerType) {
        if (markerType == _markersManager.getMarkerType()) {
            return;
        }
        _markersManager.setMarkerType(markerType);
        int markerId = 0;
        int key = getMinMarkerId();
        while (key != Integer.MAX_VALUE) { // Пока не дошли до конца
            Marker marker = getMarkerById(key); // Полученный маркер
            key = getNextMarkerId(key); // Ключ следующего маркера
            marker.id = markerId;
            markerId++;
        }
        sendNeedUpdateMarkers();
        sendNeedSaveMessage();
    }

    public int getMarkerType() {
        if (getAutoPeak() || getAutoMultiPeak()) {
            return 0;
        }
        return _markersManager.getMarkerType();
    }

    public HashMap<Integer, String> getMarkerTypeEnum() {
        return MarkerTypeEnum.getDictionary();
    }


    public void initNeedUpdateMarkersHandler(Handler aHandler) {
        _needUpdateMarkersHandler = aHandler;
    }

    private void sendNeedUpdateMarkers(){
        if (_needUpdateMarkersHandler != null && !_muteMode) {
				_needUpdateMarkersHandler.sendEmptyMessage(13);
        }
    }

    public void setMultiPeakNumber(int value) {
        if (value == _multiPeakNumber) {
            return;
        }
        _multiPeakNumber = value;
        sendNeedSaveMessage();
    }

    public int getMultiPeakNumber() {
        return _multiPeakNumber;
    }

    public void incMultiPeakNumber() {
        if (_multiPeakNumber >= _multiPeakNumberMax) {
            return;
        }
        _multiPeakNumber++;
        sendNeedSaveMessage();
        sendPeakEventMessage(2);
    }

    public void decMultiPeakNumber() {
        if (_multiPeakNumber <= _multiPeakNumberMin) {
            return;
        }
        _multiPeakNumber--;
        sendNeedSaveMessage();
        sendPeakEventMessage(2);
    }

    public int getMultiPeakNumberMin() {
        return _multiPeakNumberMin;
    }

    public int getMultiPeakNumberMax() {
        return _multiPeakNumberMax;
    }

    // Включить режим Перейти к пику
    public void peak() {
        setSinglePeak(true);
    }

    // Включить режим Перейти к пику
    public void setSinglePeak(boolean singlePeak) {
        if (_singlePeak == singlePeak) {
            return;
        }
        setShowMarkers(true);
        _singlePeak = singlePeak;
        _singleMultiPeak = false;
        _autoPeak = false;
        _autoMultiPeak = false;
        sendNeedUpdateMenuMessage();
        sendPeakEventMessage(1);
        sendPeakEventMessage(0);
    }

    public boolean getSinglePeak() {
        return _singlePeak;
    }


    // Включить режим Автоматический Перейти к пику
    public void setAutoPeak(boolean autoPeak) {
        if (_autoPeak == autoPeak) {
            return;
        }
        setShowMarkers(true);
        _singlePeak = false;
        _singleMultiPeak = false;
        _autoPeak = autoPeak;
        _autoMultiPeak = false;
        sendNeedUpdateMenuMessage();
        sendPeakEventMessage(1);
    }

    public boolean getAutoPeak() {
        return _autoPeak;
    }


    public void signalTrack() {
        setSingleSignalTrack(true);
    }

    public void setSingleSignalTrack(boolean singleSignalTrack) {
        if (_singleSignalTrack == singleSignalTrack) {
            return;
        }
        _singleSignalTrack = singleSignalTrack;
        _autoSignalTrack = false;
        stopTracing();
        sendPeakEventMessage(0);
    }

    public boolean getSingleSignalTrack() {
        return _singleSignalTrack;
    }


    public void setAutoSignalTrack(boolean autoSignalTrack) {
        if(_autoSignalTrack == autoSignalTrack){
            return;
        }
        _autoSignalTrack = autoSignalTrack;
        sendPeakEventMessage(1);
    }

    public boolean getAutoSignalTrack() {
        return _autoSignalTrack;
    }


    public void multiPeak() {
        setSingleMultiPeak(true);
    }

    public void setSingleMultiPeak(boolean value) {
        if (_singleMultiPeak == value) {
            return;
        }
        setShowMarkers(true);
        _singlePeak = false;
        _singleMultiPeak = value;
        _autoPeak = false;
        _autoMultiPeak = false;
        sendNeedUpdateMenuMessage();
        sendPeakEventMessage(1);
        sendPeakEventMessage(0);
    }

    public boolean getSingleMultiPeak() {
        return _singleMultiPeak;
    }

    public void setAutoMultiPeak(boolean value) {
        if (_autoMultiPeak == value) {
            return;
        }
        setShowMarkers(true);
        _singlePeak = false;
        _singleMultiPeak = false;
        _autoPeak = false;
        _autoMultiPeak = value;
        sendNeedUpdateMenuMessage();
        sendPeakEventMessage(1);
    }

    public boolean getAutoMultiPeak() {
        return _autoMultiPeak;
    }

    public void initPeakEventHandler(Handler aHandler) {
        _peakEventHandler = aHandler;
    }

    private void sendPeakEventMessage(int peakMessageCode){
        if (_peakEventHandler == null) {
            return;
        }
        _peakEventHandler.sendEmptyMessage(peakMessageCode);
    }

    public void setTracingType(int value) {
        if (value == _tracingType) {
            return;
        }
        _tracingType = value;
        sendNeedSaveMessage();
        sendTraceEventMessage(7);
    }

}
