package com.talnelia.ssa.lib.managers;

import com.talnelia.ssa.lib.data.Version;
import com.talnelia.ssa.lib.drawing.data.Color4f;
import com.talnelia.ssa.lib.entries.CalibrationData;
import com.talnelia.ssa.lib.events.Handler;
import com.talnelia.ssa.lib.events.Message;
import com.talnelia.ssa.lib.managers.components.TrackingSettings;
import com.talnelia.ssa.lib.managers.components.data.TrackingGeneratorMode;
import com.talnelia.ssa.lib.managers.dataManager.DataManager;
import com.talnelia.ssa.lib.utils.log.Log;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;

public class SettingsManager implements Serializable {

    public static final String TAG = SettingsManager.class.getSimpleName();

    private DataManager _dataManager = null;

    private Handler _newVersionUpdateEventHandler;

    private ArrayList<CalibrationData> _analyzerCalibrationList;
    private ArrayList<CalibrationData> _generatorCalibrationList;

    private Handler _diagnosticsHandler;
    private Handler _diagnosticsMessagesHandler;

    private boolean _calibrationFlag;
    private boolean _generatorAutoCalibration;
    private boolean _shortTestFlag;
    private int _analyzerCalibrationFrequencyListIndex;
    private int _analyzerCalibrationAmplitudeListIndex;
    private int _generatorCalibrationFrequencyListIndex;
    private int _generatorCalibrationAmplitudeListIndex;

    private Version _minDeviceVersion;

    private boolean _fade;

    private final Color4f _graphCoordinateSystemLinesColor;
    private final Color4f _graphBorderColor;
    private final Color4f _graphCoordinateSystemRangeSeparatorsLinesColor;
    private final Color4f _graphCoordinateSystemGeneratorCenterLinesColor;
    private final Color4f _graphPolygonLineColor;
    private final Color4f _graphAVGHoldPolygonLineColor;
    private final Color4f _graphMinHoldPolygonLineColor;
    private final Color4f _graphMaxHoldPolygonLineColor;
    private final Color4f _graphPhantomPolygonLineColor;
    private final Color4f _markersPolygonLineColor;

    private final Color4f _graphCoordinateSystemLinesFadeColor;
    private final Color4f _graphBorderFadeColor;
    private final Color4f _graphCoordinateSystemRangeSeparatorsLinesFadeColor;
    private final Color4f _graphCoordinateSystemGeneratorCenterLinesFadeColor;
    private final Color4f _graphPolygonLineFadeColor;
    private final Color4f _graphAVGHoldPolygonLineFadeColor;
    private final Color4f _graphMinHoldPolygonLineFadeColor;
    private final Color4f _graphMaxHoldPolygonLineFadeColor;
    private final Color4f _graphPhantomPolygonLineFadeColor;
    private final Color4f _markersPolygonLineFadeColor;

    private final float _defaultMarkersFontColor[];
    private final float _selectedMarkersFontColor[];
    private final float _defaultMarkersTableFontColor[];
    private final float _selectedMarkersTableFontColor[];
    private final float _coordinateSystemLabelFontColor[];
    private final float _coordinateSystemGeneratorLabelFontColor[];

    private final float _defaultMarkersFontFadeColor[];
    private final float _selectedMarkersFontFadeColor[];
    private final float _defaultMarkersTableFontFadeColor[];
    private final float _selectedMarkersTableFontFadeColor[];
    private final float _coordinateSystemLabelFontFadeColor[];
    private final float _coordinateSystemGeneratorLabelFontFadeColor[];


    private boolean _isMenuOpened;

    protected boolean _verticalScaleEnable;

    protected boolean _isDesktopVersion;


    private int _analyzerAttenuationForNormalizedTrackingIndex;
    private int _trackingGeneratorAmplitude;

    private boolean _dynamicRangeExceeded;
    private long _dynamicRangeExceededStartTime;
    private long _dynamicRangeExceededShowTimeInMilliseconds;

    private final TrackingSettings _trackingSettings;



    /*----------------------------------------------------------------
     *                     New version update methods
     *----------------------------------------------------------------*/

    public void initNewVersionUpdateEventHandler(Handler newVersionUpdateEventHandler) {
        _newVersionUpdateEventHandler = newVersionUpdateEventHandler;
    }

    private void sendNewVersionUpdateEventMessage() {
        if (_newVersionUpdateEventHandler == null)
            return;
        _newVersionUpdateEventHandler.sendEmptyMessage(0);
    }

    private void sendNewVersionUpdateCompleteEventMessage() {
        if (_newVersionUpdateEventHandler == null)
            return;
        _newVersionUpdateEventHandler.sendEmptyMessage(1);
    }

    /*----------------------------------------------------------------
     *                     Calibration list methods
     *----------------------------------------------------------------*/

    public void setAnalyzerCalibrationFrequencyListIndex(int index) {
        if (_analyzerCalibrationFrequencyListIndex != index) {
            _analyzerCalibrationFrequencyListIndex = index;
            sendNeedSaveMessage();
        }
    }

    public int getAnalyzerCalibrationFrequencyListIndex() {
        return _analyzerCalibrationFrequencyListIndex;
    }

    public void setAnalyzerCalibrationAmplitudeListIndex(int index) {
        if (_analyzerCalibrationAmplitudeListIndex != index) {
            _analyzerCalibrationAmplitudeListIndex = index;
            sendNeedSaveMessage();
        }
    }

    public int getAnalyzerCalibrationAmplitudeListIndex() {
        return _analyzerCalibrationAmplitudeListIndex;
    }

    public void setGeneratorCalibrationFrequencyListIndex(int index) {
        if (_generatorCalibrationFrequencyListIndex != index) {
            _generatorCalibrationFrequencyListIndex = index;
            sendNeedSaveMessage();
        }
    }

    public int getGeneratorCalibrationFrequencyListIndex() {
        return _generatorCalibrationFrequencyListIndex;
    }

    public void setGeneratorCalibrationAmplitudeListIndex(int index) {
        if (_generatorCalibrationAmplitudeListIndex != index) {
            _generatorCalibrationAmplitudeListIndex = index;
            sendNeedSaveMessage();
        }
    }

    public int getGeneratorCalibrationAmplitudeListIndex() {
        return _generatorCalibrationAmplitudeListIndex;
    }

    public void setCalibrationFlag(boolean value) {
        if (_calibrationFlag != value) {
            _calibrationFlag = value;
            sendUpdateStreamEventMessage();
        }
        // Leaving calibration also ends a running short test
        if (!_calibrationFlag && _shortTestFlag)
            setShortTestFlag(false);
    }

    public boolean getCalibrationFlag() {
        return _calibrationFlag;
    }

    public void setGeneratorAutoCalibrationFlag(boolean value) {
        if (_generatorAutoCalibration != value) {
            _generatorAutoCalibration = value;
            sendUpdateStreamEventMessage();
        }
    }

    public boolean getGeneratorAutoCalibrationFlag() {
        return _generatorAutoCalibration;
    }

    public void setShortTestFlag(boolean value) {
        if (_shortTestFlag != value) {
            _shortTestFlag = value;
        }
    }

    public boolean getShortTestFlag() {
        return _shortTestFlag;
    }

    public void sendCalibrationUpdated() {
        sendNeedUpdateMenuMessage();
    }

    public void writeAnalyzerCalibration() {
        ArrayList<CalibrationData> changedCalibrationList = new ArrayList<>();
        for (int i = 0; i < _analyzerCalibrationList.size(); i++) {
            CalibrationData calibData = _analyzerCalibrationList.get(i);
            if (calibData.changed) {
                changedCalibrationList.add(calibData);
            }
        }
        if (changedCalibrationList.size() != 0) {
            if (_dataManager != null)
                _dataManager.writeAnalyzerCalibration(_writeCalibrationHandler, changedCalibrationList);
        }
    }

    public void writeGeneratorCalibration() {
        ArrayList<CalibrationData> changedCalibrationList = new ArrayList<>();
        for (int i = 0; i < _generatorCalibrationList.size(); i++) {
            CalibrationData calibData = _generatorCalibrationList.get(i);
            if (calibData.changed) {
                changedCalibrationList.add(calibData);
            }
        }
        if (changedCalibrationList.size() != 0) {
            if (_dataManager != null)
                _dataManager.writeGeneratorCalibration(_writeCalibrationHandler, changedCalibrationList);
        }
    }

    private final Handler _writeCalibrationHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            sendNeedUpdateMenuMessage();
            return true;
        }
    });

    public void resetAnalyzerCalibrationList() {
        if (_dataManager != null)
            _dataManager.resetAnalyzerCalibrationList(_analyzerCalibrationListResetHandler);
    }

    private final Handler _analyzerCalibrationListResetHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            _analyzerCalibrationList = null;
            getAnalyzerCalibrationList();
            sendNeedUpdateMenuMessage();
            return true;
        }
    });

    public void resetGeneratorCalibrationList() {
        if (_dataManager != null)
            _dataManager.resetGeneratorCalibrationList(_generatorCalibrationListResetHandler);
    }

    private final Handler _generatorCalibrationListResetHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            _generatorCalibrationList = null;
            getGeneratorCalibrationList();
            sendNeedUpdateMenuMessage();
            return true;
        }
    });

    /*----------------------------------------------------------------
     *                     Diagnostics methods
     *----------------------------------------------------------------*/

    public void initDiagnosticsHandler(Handler diagnosticsHandler) {
        _diagnosticsHandler = diagnosticsHandler;
        if (_dataManager != null)
            _dataManager.initDiagnosticsHandler(_dataManagerDiagnosticsHandler);
    }

    public void initDiagnosticsMessagesHandler(Handler diagnosticsMessagesHandler) {
        _diagnosticsMessagesHandler = diagnosticsMessagesHandler;
    }

    private final Handler _dataManagerDiagnosticsHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case -1:
                case 0:
                case 1:
                    sendDiagnosticsMessage(message.what);
                    break;
                case 2:
                    // Console text: obj holds the text, arg1 its position
                    sendDiagnosticsMessage((String) message.obj, message.arg1);
                    break;
            }
            return true;
        }
    });

    private void sendDiagnosticsMessage(int event) {
        if (_diagnosticsHandler != null) {
            _diagnosticsHandler.sendEmptyMessage(event);
        }
    }

    private void sendDiagnosticsMessage(String message, int position) {
        if (_diagnosticsMessagesHandler != null) {
            _diagnosticsMessagesHandler.obtainMessage(2, position, -1, message).sendToTarget();
        }
    }

    public void clearDiagnosticsConsole() {
        if (_diagnosticsMessagesHandler != null) {
            _diagnosticsMessagesHandler.sendEmptyMessage(3);
        }
    }

    public void startDiagnostics() {
        if (_dataManager != null)
            _dataManager.startDiagnostics();
    }

    public void startTrackingGeneratorDiagnosticButtonClick() {
        if (_dataManager != null)
            _dataManager.startTrackingGeneratorDiagnosticButtonClick();
    }

    public void startTrackingGeneratorLockDiagnosticButtonClick() {
        if (_dataManager != null)
            _dataManager.startTrackingGeneratorLockDiagnosticButtonClick();
    }

    public Version getMinDeviceVersion() {
        return _minDeviceVersion;
    }

    /*----------------------------------------------------------------
     *                      colors methods
     *----------------------------------------------------------------*/

    public void setFade(boolean fade) {
        _fade = fade;
    }

    public boolean getFade() {
        return _fade;
    }

    public Color4f getGraphCoordinateSystemLinesColor() {
        return (_fade) ? _graphCoordinateSystemLinesFadeColor : _graphCoordinateSystemLinesColor;
    }

    public Color4f getGraphBorderColor() {
        return (_fade) ? _graphBorderFadeColor : _graphBorderColor;
    }

    public Color4f getGraphCoordinateSystemRangeSeparatorsLinesColor() {
        return (_fade) ? _graphCoordinateSystemRangeSeparatorsLinesFadeColor : _graphCoordinateSystemRangeSeparatorsLinesColor;
    }

    public Color4f getGraphCoordinateSystemGeneratorCenterLinesColor() {
        return (_fade) ? _graphCoordinateSystemGeneratorCenterLinesFadeColor : _graphCoordinateSystemGeneratorCenterLinesColor;
    }

    public Color4f getGraphPolygonLineColor() {
        return (_fade) ? _graphPolygonLineFadeColor : _graphPolygonLineColor;
    }

    public Color4f getGraphAVGHoldPolygonLineColor() {
        return (_fade) ? _graphAVGHoldPolygonLineFadeColor : _graphAVGHoldPolygonLineColor;
    }

    public Color4f getGraphMinHoldPolygonLineColor() {
        return (_fade) ? _graphMinHoldPolygonLineFadeColor : _graphMinHoldPolygonLineColor;
    }

    public Color4f getGraphMaxHoldPolygonLineColor() {
        return (_fade) ? _graphMaxHoldPolygonLineFadeColor : _graphMaxHoldPolygonLineColor;
    }

    public Color4f getGraphPhantomPolygonLineColor() {
        return (_fade) ? _graphPhantomPolygonLineFadeColor : _graphPhantomPolygonLineColor;
    }

    public Color4f getMarkersPolygonLineColor() {
        return (_fade) ? _markersPolygonLineFadeColor : _markersPolygonLineColor;
    }

    public float[] getDefaultMarkersFontColor() {
        return _fade ? _defaultMarkersFontFadeColor : _defaultMarkersFontColor;
    }

    public float[] getSelectedMarkersFontColor() {
        return _fade ? _selectedMarkersFontFadeColor : _selectedMarkersFontColor;
    }

    public float[] getDefaultMarkersTableFontColor() {
        return _fade ? _defaultMarkersTableFontFadeColor : _defaultMarkersTableFontColor;
    }

    public float[] getSelectedMarkersTableFontColor() {
        return _fade ? _selectedMarkersTableFontFadeColor : _selectedMarkersTableFontColor;
    }

    public float[] getCoordinateSystemLabelFontColor() {
        return _fade ? _coordinateSystemLabelFontFadeColor : _coordinateSystemLabelFontColor;
    }

    public float[] getCoordinateSystemGeneratorLabelFontColor() {
        return _fade ? _coordinateSystemGeneratorLabelFontFadeColor : _coordinateSystemGeneratorLabelFontColor;
    }

    /*----------------------------------------------------------------
     *                      Menu state methods
     *----------------------------------------------------------------*/

    public boolean getIsMenuOpened() {
        return _isMenuOpened;
    }

    public void setIsMenuOpened(boolean value) {
        if (_isMenuOpened != value) {
            _isMenuOpened = value;
        }
    }


    /*----------------------------------------------------------------
     *                      Get Data using reflection methods
     *----------------------------------------------------------------*/

    public float getFloatValue(String paramName) {
        Method getFloatValueMethod = null;
        try {
            getFloatValueMethod = getClass().getMethod("get" + paramName);
        } catch (Exception e) {
            Log.i(TAG, e.toString());
        }

        float value = Float.MIN_VALUE;
        if (getFloatValueMethod != null)
            try {
                //noinspection ConstantConditions
                value = (float) getFloatValueMethod.invoke(this);
            } catch (Exception e) {
                Log.i(TAG, e.toString());
            }
        return (int) (value * 1000.f) / 1000.f;
    }

    public double getDoubleValue(String paramName) {
        Method methodToFind = null;
        try {
            methodToFind = SettingsManager.class.getMethod("get" + paramName, (Class[]) null);
        } catch (Exception e) {
            Log.i(TAG, e.toString());
        }

        double value = Double.MIN_VALUE;
        if (methodToFind != null)
            try {
                //noinspection ConstantConditions
                value = (double) methodToFind.invoke(this, (Object[]) null);
            } catch (Exception e) {
                Log.i(TAG, e.toString());
            }
        return (int) (value * 1000.) / 1000.;
    }

    public int getIntegerValue(String paramName) {
        Method methodToFind = null;
        try {
            methodToFind = SettingsManager.class.getMethod("get" + paramName, (Class[]) null);
        } catch (Exception e) {
            Log.i(TAG, e.toString());
        }

        int value = Integer.MIN_VALUE;
        if (methodToFind != null)
            try {
                //noinspection ConstantConditions
                value = (int) methodToFind.invoke(this, (Object[]) null);
            } catch (Exception e) {
                Log.i(TAG, e.toString());
            }

        return value;
    }

    public long getLongValue(String paramName) {
        Method methodToFind = null;
        try {
            methodToFind = SettingsManager.class.getMethod("get" + paramName + "LongValue", (Class[]) null);
        } catch (Exception e) {
            Log.i(TAG, e.toString());
        }

        long value = Long.MIN_VALUE;
        if (methodToFind != null)
            try {
                //noinspection ConstantConditions
                value = (long) methodToFind.invoke(this, (Object[]) null);
            } catch (Exception e) {
                Log.i(TAG, e.toString());
            }

        return value;
    }

    public String getStringValue(String paramName) {
        Method methodToFind = null;
        try {
            methodToFind = SettingsManager.class.getMethod("get" + paramName, (Class[]) null);
        } catch (Exception e) {
            Log.i(TAG, e.toString());
        }

        String value = "";
        if (methodToFind != null)
            try {
                //noinspection ConstantConditions
                value = (String) methodToFind.invoke(this, (Object[]) null);
            } catch (Exception e) {
            }

        return value;
    }

    /*----------------------------------------------------------------
     *                      Get other data methods
     *----------------------------------------------------------------*/

    public boolean getVerticalScaleEnable() {
        return _verticalScaleEnable;
    }

    public boolean getIsDesktopVersion() {
        return _isDesktopVersion;
    }

    /*----------------------------------------------------------------
     *                      Tracking settings methods
     *----------------------------------------------------------------*/

    public TrackingSettings getTrackingSettings() {
        return _trackingSettings;
    }

    private final Handler _trackingSettingsEventsHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case 3:
                    sendTrackingGeneratorStateChange();
                    break;
                case 4:
                    sendSettingsChangeMessage();
                    break;
                case 5:
                    stopTracing();
                    break;
                case 6:
                    sendViewInfoChangeMessage("ref");
                    break;
            }

            return true;
        }
    });

    public long getTrackingGeneratorNormalizedAmplitudeDelta() {
        if (_trackingSettings.isTrackingGeneratorModeNormalized()) {
            TrackingGeneratorMode trackingGeneratorMode = null;
            if (_trackingSettings.isS21MeasurementInProcess())
                trackingGeneratorMode = _trackingSettings.getS21TrackingGeneratorMode();
            else if (_trackingSettings.isS11MeasurementInProcess())
                trackingGeneratorMode = _trackingSettings.getS11TrackingGeneratorMode();
            else if (_trackingSettings.isSwrMeasurementInProcess())
                trackingGeneratorMode = _trackingSettings.getSwrTrackingGeneratorMode();

            if (trackingGeneratorMode != null)
                return trackingGeneratorMode.getNormalizationTrackingGeneratorAmplitude() - getAmplitudeLongValueByTrackingGeneratorAmplitudeEnum(_trackingGeneratorAmplitude);
        }

        return 0L;
    }

    public long getAnalyzerAttenuationForNormalizedTrackingDelta() {
        return getAnalyzerAttenuationForTrackingLongValue() - getAmplitudeLongValueByAnalyzerAttenuationForNormalizedTrackingEnum(_analyzerAttenuationForNormalizedTrackingIndex);
    }

    public void setDynamicRangeExceeded() {
        _dynamicRangeExceeded = true;
        _dynamicRangeExceededStartTime = new Date().getTime();
        sendSettingsChangeMessage();
    }

    public boolean isDynamicRangeExceeded() {
        return _dynamicRangeExceeded;
    }

    private void changeTimeDependentVariables() {
        if (_dynamicRangeExceeded) {
            long now = new Date().getTime();
            if (now - _dynamicRangeExceededStartTime >= _dynamicRangeExceededShowTimeInMilliseconds) {
                _dynamicRangeExceeded = false;
                sendSettingsChangeMessage();
            }
        }
    }
}
