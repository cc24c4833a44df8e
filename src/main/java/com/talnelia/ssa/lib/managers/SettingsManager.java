package com.talnelia.ssa.lib.managers;

import com.talnelia.ssa.lib.data.Version;
import com.talnelia.ssa.lib.drawing.data.Color4f;
import com.talnelia.ssa.lib.drawing.data.Margin;
import com.talnelia.ssa.lib.drawing.data.PointB;
import com.talnelia.ssa.lib.drawing.data.PointD;
import com.talnelia.ssa.lib.drawing.data.PointL;
import com.talnelia.ssa.lib.drawing.graphComponent.managers.interfaces.IDialogManager;
import com.talnelia.ssa.lib.entries.CalibrationData;
import com.talnelia.ssa.lib.entries.FeatureModel;
import com.talnelia.ssa.lib.events.Handler;
import com.talnelia.ssa.lib.managers.components.TrackingSettings;
import com.talnelia.ssa.lib.managers.dataManager.DataManager;
import com.talnelia.ssa.lib.renderers.data.FrequencyBand;
import com.talnelia.ssa.lib.renderers.data.FrequencyMerge;
import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

public class SettingsManager implements Serializable {
    //region Variables
    public static final String TAG = SettingsManager.class.getSimpleName();
    public static final double MAGIC_VALUE = 3.14;
    public boolean REQUEST_GENERATOR_LOG_ENABLE = false;
    public boolean DATA_MANAGER_LOG_ENABLE = true;
    public boolean DATA_MANAGER_LOG_STREAM_ENABLE = false;
    public boolean DATA_MANAGER_LOG_GET_VOLTAGE_ENABLE = false;
    public boolean SERVER_REQUEST_MANAGER_LOG_ENABLE = false;
    public boolean CALIBRATION_GRAPH_COMPONENT_LOG_ENABLE = false;
    public boolean TOUCH_EVENTS_LOG_ENABLE = false;
    public static final float FADE = 0.5f;
    public static boolean ANDROID = true;
    private static final long CHANGE_TIME_DEPENDENT_VARIABLES_TASK_TIME_OUT = 500;
    //region Events
    private Handler _needSaveHandler;
    private Handler _settingsChangedHandler;
    private Handler _viewInfoChangedHandler;
    private Handler _needUpdateMenuHandler;
    private Handler _traceEventHandler;
    private Handler _markerEventHandler;
    private Handler _peakEventHandler;
    private Handler _newVersionUpdateEventHandler;
    private Handler _getDeviceParamHandler;
    private Handler _diagnosticsHandler;
    private Handler _diagnosticsMessagesHandler;
    private Handler _enterSecretKeyHandler;
    private Handler _menuCoverGraphChangedHandler;
    private Handler _versionChangedHandlerHandler;
    private Handler _needUpdateMarkersHandler;
    private Handler _regionsLocationUpdatedEventHandler;
    private DataManager _dataManager = null;
    private IDialogManager _dialogManager;
    private ArrayList<Handler> _getVoltageHandler;
    private ArrayList<Handler> _updateStreamEventHandler;
    private ArrayList<Handler> _trackingGeneratorStateChangeHandler;
    private ArrayList<Handler> _featuresListCommitEventHandler;
    private ArrayList<Handler> _featuresTrialLeftUpdatedEventHandler;
    private ArrayList<Handler> _frequencyMergesSplitViewUpdatedEventHandler;
    private ArrayList<Handler> _frequencyMergesSplitRefLevelUpdatedEventHandler;
    private ArrayList<Handler> _showPanelOnSplitViewChangeHandler;
    private ArrayList<Handler> _activeFrequencyMergeChangeHandler;

    //endregion Events

    //region Setup

    private ArrayList<Long> _xStepArray;
    private ArrayList<Long> _yStepArray;
    private ArrayList<Long> _yStepArrayForSWR;
    private double _bigSegmentationLength;
    private double _middleSegmentationLength;
    private double _minSegmentationLength;
    private double _gridLabelTitleWidth;
    private double _gridLabelTitleHeight;
    private Margin _totalMargin;
    private Margin _graphMargin;

    private final PointL _min;
    private final PointL _step;
    private final PointD _scaleFactor;

    //region Defaults
    private final PointL _defaultStep;
    private final PointD _defaultStepCount;
    private final PointL _minLimit;
    private final PointL _maxLimit;
    private final PointL _maxLimit_SSA;
    private final PointL _maxLimit_SSA_UNIV;
    private final PointL _minSpan;
    private final PointL _maxSpan;
    private final PointL _maxSpan_SSA_UNIV;
    private final PointB _stepped;
    private final PointL _divider;
    private long _noSignalAmplitudeLevel;
    //endregion Defaults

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
    private boolean _showRegions;
    private String _frequencyBandsLocation;
    private boolean _showMarkers;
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
    private boolean _average;
    private boolean _maxHold;
    private boolean _minHold;
    private boolean _spreadingPower;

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

    protected int _language;
    private boolean _showLeftPanelOnSplitView;
    private boolean _showBottomPanelOnSplitView;
    private boolean _showVerticalGridLines;
    private boolean _showHorizontalGridLines;
    private int _renderingType;
    private boolean _bluetoothAutoReconnect;
    private String _bluetoothConnectedAddress;
    private boolean _showPhantomSignal;
    //region Tracking Generator settings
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
    private int _maxVerticalLineCount;
    private int _maxHorizontalLineCount;
    private int _verticalGridLineCount;
    private int _horizontalGridLineCount;
    private int _activeFrequencyBandId;
    private int _tracingLevel;
    //endregion Tracking Generator settings

    protected String _fileRootDirectory;
    protected String _presetRootDirectory;
    protected String _regionRootDirectory;
    protected String _frequencyMergesRootDirectory;
    protected String _trackingGeneratorPresetRootDirectory;
    private boolean _frequencyMergesSplitView;
    private boolean _frequencyMergesSplitRefLevel;

    private long _swp;
    private long _pst;

    private File _loadedFile;
    private PointL _fileMinLimit;
    private PointL _fileMaxLimit;
    private PointL _generatorMinLimit;
    private PointL _generatorMaxLimit;
    private boolean _muteMode;
    private long _referenceClockValue;
    private long _referenceClockValueMin;
    private long _referenceClockValueMax;
    private long _referenceClockValueDefault;
    private ArrayList<Long> _referenceClockValueStepArray;
    private long _referenceClockMinDelta;
    private long _frequencyForReferenceClockCalibration;
    private long _frequencyForReferenceClockCalibrationMin;
    private long _frequencyForReferenceClockCalibrationMax;
    private long _frequencyGeneratorValue;
    private long _frequencyGeneratorValueMin;
    private long _frequencyGeneratorValueMax;
    private boolean _useOldScanAlgorithm;
    private boolean _supportsNewScanAlgorithm;
    private boolean _firstScanRequest;
    private boolean _singleScanRequest;
    private boolean _useMaxValue;
    private boolean _testMode;
    private boolean _notCalibrate;
    private int _frequencyLockTimeOut;
    private int _frequencyLockTimeOutMin;
    private int _frequencyLockTimeOutMax;
    private Color4f _graphBackgroundColor;
    protected int _drawerLockMode;
    private boolean _isSignalFrozen;
    private boolean _rebootMode;

    //Update Parts
    private int _updatePartsSize;
    private int _updatePartsCount;
    private int _currentUpdatePartsIndex;

    //Current Version
    private Version _version;
    private int _versionOnServerUpdated;
    private int _deviceType;
    private String _deviceId;
    private long _analyzer_voltage_bat;
    private long _analyzer_voltage_usb;
    private long _analyzer_voltage_3v3;
    private long _analyzer_voltage_5v0;
    private boolean _analyzer_battery_charge;
    private long _generator_voltage_bat;
    private long _generator_voltage_usb;
    private long _generator_voltage_3v3;
    private long _generator_voltage_5v0;
    private boolean _generator_battery_charge;
    private long _trackingGenerator_voltage_bat;
    private long _trackingGenerator_voltage_usb;
    private long _trackingGenerator_voltage_3v3;
    private long _trackingGenerator_voltage_5v0;
    private boolean _trackingGenerator_battery_charge;
    private long _trackingGeneratorBP_voltage_bat;
    private long _trackingGeneratorBP_voltage_usb;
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

    //Universal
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
    private long _standByTimeOutInSecondsMin;
    private long _standByTimeOutInSecondsMax;

    //region CalibrationFields

    private ArrayList<Long> _analyzerCalibrationFrequencyList;
    private ArrayList<Long> _analyzerCalibrationAmplitudeList;
    private ArrayList<CalibrationData> _analyzerCalibrationList;
    private ArrayList<CalibrationData> _generatorCalibrationList;
    private ArrayList<Long> _generatorCalibrationFrequencyList;
    private ArrayList<Long> _generatorCalibrationAmplitudeList;

    private long _generatorFrequency;
    private long _generatorFrequencyMin;
    private long _generatorFrequencyMax;
    private long _generatorFrequencyMax_SSA_UNIV;
    private long _generatorCalibrationCurrentAttenuation;
    private long _generatorCalibrationCurrentAttenuationMin;
    private long _generatorCalibrationCurrentAttenuationMax;
    private boolean _useGeneratorAutoOutputPower;
    private int _generatorOutputPower;
    private boolean _calibrationFlag;
    private boolean _generatorAutoCalibration;
    private boolean _shortTestFlag;

    private int _analyzerCalibrationFrequencyListIndex;
    private int _analyzerCalibrationAmplitudeListIndex;
    private int _generatorCalibrationFrequencyListIndex;
    private int _generatorCalibrationAmplitudeListIndex;

    private long _calibrationAttenuation;
    private long _calibrationAttenuationMin;
    private long _calibrationAttenuationMax;

    private long _calibrationSpan;
    private long _calibrationSpanMin;
    private long _calibrationSpanMax;

    private long _calibrationMeteringStep;
    private long _calibrationMeteringStepMin;
    private long _calibrationMeteringStepMax;

    private int _calibrationMeteringNumber;
    private int _calibrationMeteringNumberMin;
    private int _calibrationMeteringNumberMax;

    private long _adcCalibrationFrequency;
    private long _adcCalibrationFrequencyMin;
    private long _adcCalibrationFrequencyMax;

    private long _adcCalibrationMechanicalAttenuation;
    private long _adcCalibrationMechanicalAttenuationMin;
    private long _adcCalibrationMechanicalAttenuationMax;

    private long _adcCalibrationPoint1GeneratorAttenuation;
    private long _adcCalibrationPoint1GeneratorAttenuationMin;
    private long _adcCalibrationPoint1GeneratorAttenuationMax;
    private long _adcCalibrationPoint1GeneratorAmplitude;
    private long _adcCalibrationPoint1GeneratorAmplitudeMin;
    private long _adcCalibrationPoint1GeneratorAmplitudeMax;
    private long _adcCalibrationPoint1AnalyzerAttenuation;
    private long _adcCalibrationPoint1AnalyzerAttenuationMin;
    private long _adcCalibrationPoint1AnalyzerAttenuationMax;

    private long _adcCalibrationPoint2GeneratorAttenuation;
    private long _adcCalibrationPoint2GeneratorAttenuationMin;
    private long _adcCalibrationPoint2GeneratorAttenuationMax;
    private long _adcCalibrationPoint2GeneratorAmplitude;
    private long _adcCalibrationPoint2GeneratorAmplitudeMin;
    private long _adcCalibrationPoint2GeneratorAmplitudeMax;
    private long _adcCalibrationPoint2AnalyzerAttenuation;
    private long _adcCalibrationPoint2AnalyzerAttenuationMin;
    private long _adcCalibrationPoint2AnalyzerAttenuationMax;

    private long _batteryVoltageReferenceValue;
    private long _batteryVoltageReferenceValueMin;
    private long _batteryVoltageReferenceValueMax;

    private long _generatorAttenuation;
    private long _generatorAttenuationMin;
    private long _generatorAttenuationMax;

    //endregion CalibrationFields

    private final MarkersManager _markersManager;
    private ArrayList<FrequencyBand> _frequencyBands;
    private final ArrayList<FrequencyBand> _frequencyBandsFromFile;
    private boolean _useFrequencyBandsFromFile;

    private FrequencyMerge _activeFrequencyMerge;
    private FrequencyMerge _editableFrequencyMerge;
    private File _activeFrequencyMergeFile;
    private File _editableFrequencyMergeFile;
    private long _frequencyMergeRangeStart;
    private long _frequencyMergeRangeStartMin;
    private long _frequencyMergeRangeStartMax;
    private long _frequencyMergeRangeStop;
    private long _frequencyMergeRangeStopMin;
    private long _frequencyMergeRangeStopMax;
    private long _minXFrequencyMergeStart;
    private long _maxXFrequencyMergeStart;
    private long _amplitudeRefLevelFrequencyMergeStart;
    private long _amplitudeStepFrequencyMergeStart;
    private boolean _editableFrequencyMergeChanged;
    private int _fileTraceType;
    private long _fileRefOffset;
    private long _fileFrequencyOffset;
    private long _fileAttenuation;
    private Version _minDeviceVersion;

    //region colors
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

    private final float[] _defaultMarkersFontColor;
    private final float[] _selectedMarkersFontColor;
    private final float[] _defaultMarkersTableFontColor;
    private final float[] _selectedMarkersTableFontColor;
    private final float[] _defaultMarkersFontFadeColor;
    private final float[] _selectedMarkersFontFadeColor;
    private final float[] _defaultMarkersTableFontFadeColor;
    private final float[] _selectedMarkersTableFontFadeColor;

    private final float[] _coordinateSystemLabelFontColor;
    private final float[] _coordinateSystemLabelFontFadeColor;
    private final float[] _coordinateSystemGeneratorLabelFontColor;
    private final float[] _coordinateSystemGeneratorLabelFontFadeColor;
    //endregion colors

    private boolean _isMenuOpened;
    private boolean _menuCoverGraph;
    //region PowerSave

    private int _useDeviceStandBy;

    //endregion PowerSave
    protected boolean _verticalScaleEnable;
    protected boolean _isDesktopVersion;

    //region Tracking Generator Fields
    private boolean _generatorIsOn;
    private boolean _trackingGeneratorWorking;
    private boolean _trackingGenerator;
    private int _trackingGeneratorMeasurementType;
    private long _trackingGeneratorFrequency;
    private long _trackingGeneratorLastCenterFrequency;
    private int _analyzerAttenuationForNormalizedTrackingIndex;
    private int _analyzerAttenuationForTrackingIndex;
    private int _trackingGeneratorAmplitude;
    private long _trackingGeneratorLastAmplitude;

    //endregion Tracking Generator Fields

    private boolean _showRelativePowerInMarkerTable;

    private final ArrayList<FeatureModel> _featuresList;
    private boolean _needUpdateFeaturesTrialLeft;
    private int _calibrationScanDeviceType;
    private String _featuresStoreEMail;
    private ArrayList<Double> _secretKeys;
    private ArrayList<Double> _enteredSecretKeys;
    private boolean _dynamicRangeExceeded;
    private long _dynamicRangeExceededStartTime;
    private long _dynamicRangeExceededShowTimeInMilliseconds;
    private final TrackingSettings _trackingSettings;
}
