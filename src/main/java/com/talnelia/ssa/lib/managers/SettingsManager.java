/*
 * Central mutable settings store for a frequency/amplitude graph and its attached devices. It
 * holds the visible window, its limits and spans, device parameters, calibration values, frequency
 * bands and merges, markers and tracing modes. Values are kept as scaled longs (horizontal divider
 * 1,000,000, vertical 100), and most setters have a double twin that converts with
 * Math.round(value * divider). Changes go out to registered Handlers, and sendNeedSaveMessage asks
 * the owner to persist unless muted or a file is loaded. Device values are fetched lazily: while a
 * cached value holds its unknown marker, the getter asks the DataManager and a reply handler fills
 * it in. initDefaultValues must run before use.
 */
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
import java.util.Timer;
import java.util.TimerTask;
import com.talnelia.ssa.lib.drawing.data.Marker;
import com.talnelia.ssa.lib.drawing.enums.OrientationEnum;
import com.talnelia.ssa.lib.renderers.data.FrequencyMergeRange;
import com.talnelia.ssa.lib.drawing.dictionaryEnums.AmplitudeScaleEnum;
import com.talnelia.ssa.lib.drawing.dictionaryEnums.AmplitudeStepValueEnum;
import com.talnelia.ssa.lib.drawing.dictionaryEnums.AmplitudeStepValueForBPEnum;
import java.util.HashMap;
import com.talnelia.ssa.lib.drawing.dictionaryEnums.TrackingGeneratorMeasurementTypeEnum;
import com.talnelia.ssa.lib.utils.log.Log;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import org.apache.commons.io.FilenameUtils;
import com.talnelia.ssa.lib.drawing.dictionaryEnums.AnalyzerAttenuationForNormalizedTrackingEnum;
import com.talnelia.ssa.lib.drawing.dictionaryEnums.MarkerTypeEnum;
import com.talnelia.ssa.lib.drawing.dictionaryEnums.MarkerViewStyleEnum;
import com.talnelia.ssa.lib.drawing.dictionaryEnums.TrackingGeneratorAmplitudeEnum;
import com.talnelia.ssa.lib.events.Message;
import com.talnelia.ssa.lib.utils.JavaUtil;
import com.talnelia.ssa.lib.utils.Util;
import com.talnelia.ssa.lib.drawing.dictionaryEnums.LanguageEnum;
import com.talnelia.ssa.lib.drawing.dictionaryEnums.RenderingTypeEnum;
import com.talnelia.ssa.lib.drawing.dictionaryEnums.TracingTypeEnum;
import com.talnelia.ssa.lib.drawing.dictionaryEnums.GeneratorOutputPowerEnum;
import com.talnelia.ssa.lib.events.Bundle;
import com.talnelia.ssa.lib.managers.components.data.TrackingGeneratorMode;
import java.lang.reflect.Method;
import java.util.Date;

/**
 * Each instance registers a program-mode handler with the ProgramModeManager singleton and starts
 * its own Timer in the constructor. Creating a SettingsManager therefore has effects beyond its
 * own fields.
 */
public class SettingsManager implements Serializable {
    //region Variables
    public static final String TAG = SettingsManager.class.getSimpleName();
    public static final double MAGIC_VALUE = 3.14;
    /**
     * Public per-area logging switches. Despite their constant-style names they are plain mutable
     * instance fields, and only DATA_MANAGER_LOG_ENABLE starts out true.
     */
    public boolean REQUEST_GENERATOR_LOG_ENABLE = false;
    public boolean DATA_MANAGER_LOG_ENABLE = true;
    public boolean DATA_MANAGER_LOG_STREAM_ENABLE = false;
    public boolean DATA_MANAGER_LOG_GET_VOLTAGE_ENABLE = false;
    public boolean SERVER_REQUEST_MANAGER_LOG_ENABLE = false;
    public boolean CALIBRATION_GRAPH_COMPONENT_LOG_ENABLE = false;
    public boolean TOUCH_EVENTS_LOG_ENABLE = false;
    /**
     * Equals the 0.5 that is written out literally in the FrequencyBand.setFadeDelta call and in
     * the fade colors below. Those literals do not read this constant.
     */
    public static final float FADE = 0.5f;
    /**
     * Static switch read by setFrequencyMergeTitle. When true, a rename copies the file and
     * deletes the old one; otherwise it uses Files.move. Because it is static, it applies to every
     * instance at once.
     */
    public static boolean ANDROID = true;
    /**
     * Same period as the literal 500 in the constructor's timer schedule.
     */
    private static final long CHANGE_TIME_DEPENDENT_VARIABLES_TASK_TIME_OUT = 500;
    //region Events
    private Handler _needSaveHandler;
    /**
     * Single-listener targets. Each is set by its init or set method, and a second call replaces
     * the previous handler rather than adding to it. While a target is null, the matching send
     * method does nothing.
     */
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
    // the graph and the menu both follow marker changes
    private final ArrayList<Handler> _needUpdateMarkersHandlers = new ArrayList<>();
    private Handler _regionsLocationUpdatedEventHandler;
    /**
     * Null until initDataManager is called. Device calls below check for null, so settings still
     * change locally when no device is attached.
     */
    private DataManager _dataManager = null;
    /**
     * Set by initDialogManager, which also gives this manager back to the dialog manager.
     */
    private IDialogManager _dialogManager;
    /**
     * Multi-listener lists. Each is created on the first add call, and a send method returns early
     * while its list is still null.
     */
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
    /**
     * Allowed grid steps per axis, filled in initDefaultValues. While an SWR measurement runs
     * normalized, the SWR list replaces the vertical one in getStepArrayLength and
     * getStepArrayValue.
     */
    private ArrayList<Long> _yStepArray;
    private ArrayList<Long> _yStepArrayForSWR;
    private double _bigSegmentationLength;
    private double _middleSegmentationLength;
    private double _minSegmentationLength;
    private double _gridLabelTitleWidth;
    private double _gridLabelTitleHeight;
    /**
     * The total margin is reported with a 'margin' view info when set. The graph margin is stored
     * silently.
     */
    private Margin _totalMargin;
    private Margin _graphMargin;

    /**
     * Stored lower edge of the visible window per axis, without the frequency or reference offset.
     * getMin adds the offset back and setMin strips it again, so a change of offset moves the
     * displayed window without touching this field.
     */
    private final PointL _min = new PointL(0L, 0L);
    /**
     * Vertical step in scaled units, written by setAmplitudeStepLongValue. The x value stays -1
     * from initDefaultValues, and setMax is the only reader of the horizontal step.
     */
    private final PointL _step = new PointL(0L, 0L);
    /**
     * Zoom per axis. The visible span equals defaultStep * defaultStepCount / scaleFactor, so the
     * upper edge is derived from the min and this factor and is never stored. The factor is 0
     * until initDefaultValues sets 1.0, and getMax treats 0 as a request for the max limit.
     */
    private final PointD _scaleFactor = new PointD(0, 0);

    //Default step
    private final PointL _defaultStep = new PointL(0L, 0L);
    /**
     * Number of default steps the base span covers: 5 horizontally and 8 vertically. At scale 1
     * this gives 5 x 10,000,000 = 50,000,000 wide and 8 x 1,000 = 8,000 tall.
     */
    private final PointD _defaultStepCount = new PointD(0, 0);

    //Limits
    private final PointL _minLimit = new PointL(0L, 0L);
    /**
     * Base window bounds. getMinLimit and getMaxLimit fall back to these only when no file or
     * merge limits and no normalized tracking borders apply.
     */
    private final PointL _maxLimit = new PointL(0L, 0L);

    /**
     * Only its y value (0) is used: it is the vertical top outside generator and tracking modes.
     */
    private final PointL _maxLimit_SSA = new PointL(0L, 0L);
    /**
     * Only its x value is used, as the horizontal max limit when program mode bit 0x80 is set
     * (6,211 x divider instead of 6,000 x divider).
     */
    private final PointL _maxLimit_SSA_UNIV = new PointL(0L, 0L);

    //Span limits
    private final PointL _minSpan = new PointL(0L, 0L);
    /**
     * Base span bounds per axis. getMaxSpan narrows the x value further for files, merges and
     * tracking.
     */
    private final PointL _maxSpan = new PointL(0L, 0L);

    /**
     * Used in place of _maxSpan.x when program mode bit 0x80 is set.
     */
    private final PointL _maxSpan_SSA_UNIV = new PointL(0L, 0L);

    /**
     * x false, y true. It is only read through getStepped.
     */
    private final PointB _stepped = new PointB(false, true);

    /**
     * Scale between stored longs and displayed doubles: 1,000,000 for x and 100 for y after
     * initDefaultValues. Both are 0 before that call, so no conversion should run earlier.
     */
    private final PointL _divider = new PointL(0L, 0L);
    /**
     * Set to -30,000 (-300 displayed) by initDefaultValues and only returned by its getter.
     */
    private long _noSignalAmplitudeLevel;
    //endregion Defaults

    private long _frequencyOffset;
    private long _frequencyOffsetMax;
    /**
     * Live analyzer attenuation in vertical units, from -3,000 up to 0. getAttenuationLongValue
     * returns the file value instead while a file is loaded, and merge ranges can hold their own
     * values.
     */
    private long _attenuation;
    private long _attenuationMin;
    private long _attenuationMax;
    private long _refOffset;
    private long _refOffsetMin;
    private long _refOffsetMax;
    /**
     * 0, 1 or other; setAmplitudeScale turns it into a 10- or 5-unit vertical step.
     */
    private int _amplitudeScale;
    /**
     * Menu indices only; getAmplitudeStepValueLongValue and its BP twin map them to scaled steps.
     */
    private int _amplitudeStepValue;
    private int _amplitudeStepValueForBP;
    private boolean _showRegions;
    /**
     * Location handed to FrequencyBandsCreator by initFrequencyBands. It is changed through
     * setRegionsLocation, which also notifies the regions listener.
     */
    private String _frequencyBandsLocation;
    private boolean _showMarkers;
    private int _markerViewStyle;

    /**
     * Boxed Booleans, null until initDefaultValues assigns false. The peak setters compare them
     * with ==, which unboxes them, so those setters need initDefaultValues to have run.
     */
    private Boolean _singlePeak;
    private Boolean _singleSignalTrack;
    private Boolean _singleMultiPeak;
    private Boolean _autoPeak;
    private Boolean _autoSignalTrack;
    private Boolean _autoMultiPeak;

    /**
     * Defaults to 3, kept between 1 and 10 by the increment and decrement methods.
     */
    private int _multiPeakNumber;
    private int _multiPeakNumberMin;
    private int _multiPeakNumberMax;

    private int _tracingType;
    /**
     * The start methods stop all four modes before setting their own flag, so the start methods
     * leave at most one of these on.
     */
    private boolean _average = false;
    private boolean _maxHold = false;
    private boolean _minHold = false;
    private boolean _spreadingPower = false;

    /**
     * Tracing counts are stored as base-2 exponents, with count = 2^base. The default 3 means 8.
     */
    private int _averageBase;
    private int _maxHoldBase;
    private int _minHoldBase;
    private int _spreadingPowerBase;

    /**
     * Minimum exponent 2 (count 4). The maxima are 7 (128) for average and 8 (256) for the other
     * modes.
     */
    private int _averageBaseMin;
    private int _maxHoldBaseMin;
    private int _minHoldBaseMin;
    private int _spreadingPowerBaseMin;
    private int _averageBaseMax;
    private int _maxHoldBaseMax;
    private int _minHoldBaseMax;
    private int _spreadingPowerBaseMax;

    protected int _language;
    /**
     * Both split-view panel flags notify through the same event, code 20.
     */
    private boolean _showLeftPanelOnSplitView;
    private boolean _showBottomPanelOnSplitView;

    // Display
    private boolean _showVerticalGridLines = false;
    private boolean _showHorizontalGridLines = false;
    /**
     * Index into RenderingTypeEnum; a change is reported and saved.
     */
    private int _renderingType;
    private boolean _bluetoothAutoReconnect;
    /**
     * Last connected address. An empty string cannot overwrite a stored one, see
     * setBluetoothConnectedAddress.
     */
    private String _bluetoothConnectedAddress;
    private boolean _showPhantomSignal;
    //region Tracking Generator settings
    private boolean _trackingGeneratorFrequencyReSetting;
    /**
     * Analyzer IF, scaled like frequencies: 500,000 by default, allowed range 0 to 12,000,000.
     * Saved with a +500,000 shift, see getIntermediateFrequencyForAnalyzerLongValueForSave.
     */
    private long _intermediateFrequencyForAnalyzer;
    private long _intermediateFrequencyForAnalyzerMin;
    private long _intermediateFrequencyForAnalyzerMax;
    /**
     * Tracking-generator IF, 10,700,000 by default. getMinLimit and getMaxLimit in tracking and
     * universal modes narrow the horizontal range by this amount at each end.
     */
    private long _intermediateFrequencyForTrackingGenerator;
    private long _intermediateFrequencyForTrackingGeneratorMin;
    private long _intermediateFrequencyForTrackingGeneratorMax;
    /**
     * Program mode bit 0x2 selects _rbw_SSA in getRBWLongValue and updateRBWDivider.
     * setRBWLongValue writes only _rbw.
     */
    private long _rbw;
    private long _rbw_SSA;
    private long _rbwMin;
    private long _rbwMax;
    /**
     * Kept consistent with rbw / rbwDivider: updateMeteringStep derives the step from the divider,
     * and updateRBWDivider derives the divider back from the step.
     */
    private long _meteringStep;
    private long _meteringStepMin;
    private long _meteringStepMax;
    private int _rbwDivider;
    private int _rbwDividerMin;
    private int _rbwDividerMax;
    /**
     * In auto mode the sample count is left to the stream logic. The count itself defaults to 32,
     * within 1 to 200.
     */
    private boolean _samplesCountAutoMode;
    private int _samplesCount;
    private int _samplesCountMin;
    private int _samplesCountMax;
    /**
     * Vertical top above which updateAttenuation starts adding attenuation.
     * _attenuationStartForSSA takes its place when program mode bit 0x2 is set.
     */
    public long _attenuationStart;
    private long _attenuationStartMin;
    private long _attenuationStartMax;
    private long _attenuationStartForSSA;
    /**
     * Has its own getters and setters. updateAttenuation does not read it.
     */
    private long _attenuationStartForBP;
    private long _attenuationStartForBPMin;
    private long _attenuationStartForBPMax;
    /**
     * Grid line limits and counts; they are only exposed through getters.
     */
    private int _maxVerticalLineCount;
    private int _maxHorizontalLineCount;
    private int _verticalGridLineCount;
    private int _horizontalGridLineCount;
    /**
     * -1 means no band is selected. The region getters then return 0 or an empty string, and the
     * region setters do nothing.
     */
    private int _activeFrequencyBandId;
    /**
     * Reset to 0 by stopTracing and otherwise only changed through its own setters.
     */
    private int _tracingLevel;
    //endregion Tracking Generator settings

    protected String _fileRootDirectory;
    /**
     * Folder paths, all "" by default. Each setter ignores an unchanged value and otherwise
     * refreshes the menu and requests a save.
     */
    protected String _presetRootDirectory;
    protected String _regionRootDirectory;
    protected String _frequencyMergesRootDirectory;
    protected String _trackingGeneratorPresetRootDirectory;
    /**
     * Split-view flags for frequency merges. getFrequencyMergesSplitView also reports false when
     * the active merge has more than six ranges.
     */
    private boolean _frequencyMergesSplitView;
    private boolean _frequencyMergesSplitRefLevel;

    /**
     * Sweep values pushed in through setSwp and setPts. Both setters report under the 'swp' view
     * info name.
     */
    private long _swp;
    private long _pst;

    /**
     * Non-null while a file is displayed. This switches the offset and attenuation getters to the
     * _file* values and blocks sendNeedSaveMessage.
     */
    private File _loadedFile;
    /**
     * Created in initDefaultValues. In file or merge mode they replace the normal limits, and
     * setActiveFrequencyMerge fills them.
     */
    private PointL _fileMinLimit;
    private PointL _fileMaxLimit;
    private PointL _generatorMinLimit;
    private PointL _generatorMaxLimit;

    /**
     * While true, settings-changed, merge-change, marker-update, tracking-state, panel and
     * menu-cover messages are suppressed, and so are save requests. Menu, view-info, trace, peak
     * and stream messages still go out.
     */
    private boolean _muteMode = false;
    /**
     * 0 means not yet read; getReferenceClockValueLongValue then asks the device. The default used
     * elsewhere is 40,000,000, within 39,000,000 to 41,000,000.
     */
    private long _referenceClockValue;
    private long _referenceClockValueMin;
    private long _referenceClockValueMax;
    private long _referenceClockValueDefault;
    /**
     * Candidate adjustment steps for the reference clock, largest first: 500, 100, 20, 5.
     */
    private ArrayList<Long> _referenceClockValueStepArray;
    private long _referenceClockMinDelta;
    private long _frequencyForReferenceClockCalibration;
    private long _frequencyForReferenceClockCalibrationMin;
    private long _frequencyForReferenceClockCalibrationMax;
    private long _frequencyGeneratorValue;
    private long _frequencyGeneratorValueMin;
    private long _frequencyGeneratorValueMax;
    /**
     * User choice. getUseOldScanAlgorithm combines it with _supportsNewScanAlgorithm, which the
     * version reply sets.
     */
    private boolean _useOldScanAlgorithm;
    private boolean _supportsNewScanAlgorithm;
    /**
     * Plain flags with setters that do not notify anyone.
     */
    private boolean _firstScanRequest;
    private boolean _singleScanRequest;
    private boolean _useMaxValue;
    private boolean _testMode;
    private boolean _notCalibrate;
    /**
     * Frequency lock timeout, 200 by default, allowed range 0 to 100,000. A change rebuilds the
     * stream.
     */
    private int _frequencyLockTimeOut;
    private int _frequencyLockTimeOutMin;
    private int _frequencyLockTimeOutMax;
    /**
     * Null until setGraphBackgroundColor is called.
     */
    private Color4f _graphBackgroundColor;
    protected int _drawerLockMode;

    private boolean _isSignalFrozen = false;
    /**
     * Entered directly when the last update part is reached, or through setRebootMode.
     */
    private boolean _rebootMode;

    //Update Parts
    private int _updatePartsSize;
    /**
     * Progress counters for a firmware update sent in parts of _updatePartsSize (4,096).
     */
    private int _updatePartsCount;
    private int _currentUpdatePartsIndex;

    //Current Version
    private Version _version;
    /**
     * -1 means unknown. getVersionOnServerUpdated asks the device while it is -1.
     */
    private int _versionOnServerUpdated;
    /**
     * 0 means the device type is unknown; getDeviceType(true) asks the device while it is 0.
     */
    private int _deviceType;
    /**
     * "" means the device id is unknown; getDeviceId asks the device while it is empty.
     */
    private String _deviceId;
    /**
     * Voltages stored as double x 1,000 by the double setters. The long setters ignore 0 and
     * repeated values, so a field keeps its last nonzero reading.
     */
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
    /**
     * -1 means unknown. Reads and writes use seconds, allowed range 5 to 86,400, while the device
     * is given milliseconds.
     */
    private long _standByTimeOutInSeconds;
    private long _standByTimeOutInSecondsMin;
    private long _standByTimeOutInSecondsMax;

    //region CalibrationFields

    private ArrayList<Long> _analyzerCalibrationFrequencyList;
    /**
     * Analyzer calibration data. The frequency list and the calibration list are filled
     * asynchronously by the reply handlers, while the amplitude list is fixed in
     * initDefaultValues.
     */
    private ArrayList<Long> _analyzerCalibrationAmplitudeList;
    private ArrayList<CalibrationData> _analyzerCalibrationList;
    private ArrayList<CalibrationData> _generatorCalibrationList;
    private ArrayList<Long> _generatorCalibrationFrequencyList;
    private ArrayList<Long> _generatorCalibrationAmplitudeList;

    /**
     * Generator output frequency. The allowed range is 25,000,000 to 6,000,000,000, with
     * 6,200,000,000 used as the max under program mode bit 0x80.
     */
    private long _generatorFrequency;
    private long _generatorFrequencyMin;
    private long _generatorFrequencyMax;
    private long _generatorFrequencyMax_SSA_UNIV;
    private long _generatorCalibrationCurrentAttenuation;
    private long _generatorCalibrationCurrentAttenuationMin;
    private long _generatorCalibrationCurrentAttenuationMax;
    /**
     * Auto output power is sent to the device only in program modes with bit 0x8, 0x10 or 0x20.
     */
    private boolean _useGeneratorAutoOutputPower;
    private int _generatorOutputPower;
    /**
     * Entering or leaving calibration rebuilds the stream, and leaving it also clears
     * _shortTestFlag.
     */
    private boolean _calibrationFlag;
    private boolean _generatorAutoCalibration;
    private boolean _shortTestFlag;

    /**
     * Selected positions in the calibration frequency and amplitude lists. Each is saved when it
     * changes.
     */
    private int _analyzerCalibrationFrequencyListIndex;
    private int _analyzerCalibrationAmplitudeListIndex;
    private int _generatorCalibrationFrequencyListIndex;
    private int _generatorCalibrationAmplitudeListIndex;

    /**
     * Defaults to -1,000, allowed range -3,000 to 0.
     */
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

    /**
     * ADC calibration parameters, each with its own Min and Max. Only the two generator amplitude
     * setters enforce their range.
     */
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

    /**
     * Scaled by 10,000: 45,000 is read back as 4.5.
     */
    private long _batteryVoltageReferenceValue;
    private long _batteryVoltageReferenceValueMin;
    private long _batteryVoltageReferenceValueMax;

    /**
     * Generator attenuation, allowed range -6,000 to 0. The setters push the value to the device
     * without range checks.
     */
    private long _generatorAttenuation;
    private long _generatorAttenuationMin;
    private long _generatorAttenuationMax;


    //Manager
    private final MarkersManager _markersManager = new MarkersManager();


    /**
     * getFrequencyBands returns this live list. setFrequencyBands replaces the list object itself,
     * so references taken earlier keep pointing at the old list.
     */
    private ArrayList<FrequencyBand> _frequencyBands = new ArrayList<FrequencyBand>();
    /**
     * Bands read from a file, kept apart from _frequencyBands. Changes to this list never request
     * a save.
     */
    private final ArrayList<FrequencyBand> _frequencyBandsFromFile = new ArrayList<FrequencyBand>();

    private boolean _useFrequencyBandsFromFile = false;

    /**
     * The active merge drives the graph axis. The editable merge is a separate object that is only
     * stored, extended with ranges and flagged as changed.
     */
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
    /**
     * -1 marks the single saved-state slot as empty; see saveState and loadState.
     */
    private long _minXFrequencyMergeStart;
    private long _maxXFrequencyMergeStart;
    private long _amplitudeRefLevelFrequencyMergeStart;
    private long _amplitudeStepFrequencyMergeStart;
    private boolean _editableFrequencyMergeChanged;
    /**
     * Trace type reported for a loaded file; it has only a setter and a getter.
     */
    private int _fileTraceType;
    private long _fileRefOffset;
    private long _fileFrequencyOffset;
    private long _fileAttenuation;
    /**
     * Parsed in initDefaultValues from the string resource 'min_device_version'.
     */
    private Version _minDeviceVersion;

    /**
     * Switches every color getter to its fade variant.
     */
    private boolean _fade = false;


    /**
     * Base graph colors with four float components each. The fade colors below are built from
     * them.
     */
    private final Color4f _graphCoordinateSystemLinesColor = new Color4f(1, 1, 1, 1);
    private final Color4f _graphBorderColor = new Color4f(1, 1, 1, 1);
    private final Color4f _graphCoordinateSystemRangeSeparatorsLinesColor = new Color4f(0.3f, 1.00f, 0.3f, 1);
    private final Color4f _graphCoordinateSystemGeneratorCenterLinesColor = new Color4f(0.6f, 1.00f, 0.6f, 1);

    private final Color4f _graphPolygonLineColor = new Color4f(1, 1, 0, 1);
    private final Color4f _graphAVGHoldPolygonLineColor = new Color4f(1, 0.84f, 0, 1);
    private final Color4f _graphMinHoldPolygonLineColor = new Color4f(0, 1, 0.49f, 1);
    private final Color4f _graphMaxHoldPolygonLineColor = new Color4f(1, 0.14f, 0, 1);
    private final Color4f _graphPhantomPolygonLineColor = new Color4f(0.7f, 0.7f, 0.7f, 1);


    private final Color4f _markersPolygonLineColor = new Color4f(1, 0.5f, 0, 1);

    //FADE
    private final Color4f _graphCoordinateSystemLinesFadeColor = new Color4f(_graphCoordinateSystemLinesColor, 0.5f);
    /**
     * Fade variants, each built from the matching base color and 0.5.
     */
    private final Color4f _graphBorderFadeColor = new Color4f(_graphBorderColor, 0.5f);
    private final Color4f _graphCoordinateSystemRangeSeparatorsLinesFadeColor = new Color4f(_graphCoordinateSystemRangeSeparatorsLinesColor, 0.5f);
    private final Color4f _graphCoordinateSystemGeneratorCenterLinesFadeColor = new Color4f(_graphCoordinateSystemGeneratorCenterLinesColor, 0.5f);

    private final Color4f _graphPolygonLineFadeColor = new Color4f(_graphPolygonLineColor, 0.5f);
    private final Color4f _graphAVGHoldPolygonLineFadeColor = new Color4f(_graphAVGHoldPolygonLineColor, 0.5f);
    private final Color4f _graphMinHoldPolygonLineFadeColor = new Color4f(_graphMinHoldPolygonLineColor, 0.5f);
    private final Color4f _graphMaxHoldPolygonLineFadeColor = new Color4f(_graphMaxHoldPolygonLineColor, 0.5f);
    private final Color4f _graphPhantomPolygonLineFadeColor = new Color4f(_graphPhantomPolygonLineColor, 0.5f);

    private final Color4f _markersPolygonLineFadeColor = new Color4f(_markersPolygonLineColor, 0.5f);

    //Font colors
    private final float[] _defaultMarkersFontColor = new float[]{1, 1, 1, 1};
    /**
     * The font color getters return these arrays themselves, not copies.
     */
    private final float[] _selectedMarkersFontColor = new float[]{1, 0.5f, 1, 1};
    private final float[] _defaultMarkersTableFontColor = new float[]{1, 1, 1, 1};
    private final float[] _selectedMarkersTableFontColor = new float[]{1, 0.5f, 1, 1};


    /**
     * Fade font colors: the RGB parts of the matching normal colors halved, alpha kept at 1.
     */
    private final float[] _defaultMarkersFontFadeColor = new float[]{0.5f, 0.5f, 0.5f, 1};
    private final float[] _selectedMarkersFontFadeColor = new float[]{0.5f, 0.25f, 0.5f, 1};
    private final float[] _defaultMarkersTableFontFadeColor = new float[]{0.5f, 0.5f, 0.5f, 1};
    private final float[] _selectedMarkersTableFontFadeColor = new float[]{0.5f, 0.25f, 0.5f, 1};
    private final float[] _coordinateSystemLabelFontColor = new float[]{1, 1, 1, 1};

    private final float[] _coordinateSystemLabelFontFadeColor = new float[]{0.5f, 0.5f, 0.5f, 1};

    private final float[] _coordinateSystemGeneratorLabelFontColor = new float[]{1.00f, 0.02f, 0.07f, 1};
    private final float[] _coordinateSystemGeneratorLabelFontFadeColor = new float[]{0.5f, 0.01f, 0.035f, 1};
    //endregion colors

    private boolean _isMenuOpened;
    /**
     * When this changes, a save is requested and the menu-cover handler receives what 11.
     */
    private boolean _menuCoverGraph;
    //region PowerSave

    private int _useDeviceStandBy;

    /**
     * Protected flags that are only read here; their values come from outside this class.
     */
    protected boolean _verticalScaleEnable = true;

    protected boolean _isDesktopVersion = false;

    /**
     * Generator power state. setGeneratorIsOn pushes it to the device even when the value is
     * unchanged.
     */
    private boolean _generatorIsOn = false;

    /**
     * Generator running state. Its setter also switches the generator on or off.
     */
    private boolean _trackingGeneratorWorking = false;

    /**
     * Tracking generator enabled. Turning it off resets normalizations and may switch the
     * generator off.
     */
    private boolean _trackingGenerator = false;

    /**
     * 0 is special: switching to or from it resets normalizations instead of copying calibrations.
     */
    private int _trackingGeneratorMeasurementType = 0;

    /**
     * 0 means unset. getTrackingGeneratorFrequencyLongValue replaces it with the current center on
     * first read.
     */
    private long _trackingGeneratorFrequency = 0;

    /**
     * Center at the last retune. updateTrackingGeneratorFrequency acts only when the center has
     * moved more than 10 units away from it.
     */
    private long _trackingGeneratorLastCenterFrequency = 0;
    /**
     * Indices into the attenuation dictionaries. Index n stands for -n x 100, so the default 10 is
     * -1,000.
     */
    private int _analyzerAttenuationForNormalizedTrackingIndex;
    private int _analyzerAttenuationForTrackingIndex;
    /**
     * Index 0..10 into the tracking amplitude table, where index n stands for -(15 + n) x 100.
     */
    private int _trackingGeneratorAmplitude;
    /**
     * Last value compared by updateTrackingGeneratorAmplitude, so the index is only recomputed
     * when that value changes.
     */
    private long _trackingGeneratorLastAmplitude;

    //endregion Tracking Generator Fields

    private boolean _showRelativePowerInMarkerTable;



    /**
     * Final and created up front. It is filled through addFeature and announced with
     * commitFeatureList.
     */
    private final ArrayList<FeatureModel> _featuresList = new ArrayList<>();
    private boolean _needUpdateFeaturesTrialLeft = false;
    /**
     * Plain stored value with a getter and a setter.
     */
    private int _calibrationScanDeviceType = 0;
    private String _featuresStoreEMail;
    /**
     * Lists of double keys, created on first use. Lookups use indexOf, which compares the boxed
     * values with Double.equals.
     */
    private ArrayList<Double> _secretKeys;
    private ArrayList<Double> _enteredSecretKeys;
    /**
     * Set by setDynamicRangeExceeded. The timer task clears it once
     * _dynamicRangeExceededShowTimeInMilliseconds has passed (3,000 after initDefaultValues).
     */
    private boolean _dynamicRangeExceeded;
    private long _dynamicRangeExceededStartTime;
    private long _dynamicRangeExceededShowTimeInMilliseconds;
    /**
     * Created in the constructor and given this manager and _trackingSettingsEventsHandler.
     * TrackingSettings reports state changes, settings changes, stop requests and ref updates
     * through that handler.
     */
    private final TrackingSettings _trackingSettings;

    /**
     * Registered with ProgramModeManager in the constructor. After a switch into any generator,
     * tracking-generator or universal-device mode, it re-applies the current generator state and
     * tracking amplitude 500 ms later. Other modes are left as they are.
     */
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
                        // setGeneratorIsOn talks to the DataManager even when the value is
                        // unchanged, so passing the current value re-sends it to the device.
                        setGeneratorIsOn(getGeneratorIsOn());
                        setTrackingGeneratorAmplitude(getTrackingGeneratorAmplitude());
                    }
                }, 500L);
            }
            return true;
        }
    });

    /**
     * Reply to DataManager.getUseStandBy. arg1 -1 carries no value and leaves _useDeviceStandBy
     * unchanged, but the menu is refreshed either way.
     */
    private final Handler _getUseStandByHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            if(message.arg1 != -1)
                _useDeviceStandBy = message.arg1;
            sendNeedUpdateMenuMessage();
            return true;
        }
    });

    /**
     * Reply to DataManager.getVersion, with the version string in obj. A null obj is ignored
     * completely, with no messages sent.
     */
    private final Handler _getVersionHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            if(message.obj != null) {
                _version.parseVersionString(message.obj.toString());
                // When the parsed version supports the new scan algorithm, stream listeners are
                // told to rebuild. The flag stored next is the one getUseOldScanAlgorithm checks.
                if(_version.supportsNewScanAlgorithm())
                    sendUpdateStreamEventMessage();
                _supportsNewScanAlgorithm = _version.supportsNewScanAlgorithm();
                sendVersionChangedMessage();
                // sendGetVersionMessage sends device-info code 4 to the device-param listener,
                // followed by a menu refresh.
                sendGetVersionMessage();
                sendNeedUpdateMenuMessage();
            }
            return true;
        }
    });

    /**
     * Reply to DataManager.getDeviceType, with the type in arg1. A first answer or a changed type
     * is stored; only then is the DataManager's command list rebuilt and code 6 sent. Repeated
     * identical replies are ignored.
     */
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

    /**
     * Reply with the device id in obj. A non-null id replaces an empty or different stored id and
     * is followed by device-info code 7.
     */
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

    /**
     * arg1 -1 means no answer. Any other value is cached as the server-update flag and device-info
     * code 8 is sent.
     */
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

    private final Handler _getStandByTimeOutHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            if (msg.arg1 != -1) {
                // The device reports milliseconds. Integer division keeps whole seconds, so 30,500
                // is stored as 30.
                _standByTimeOutInSeconds = msg.arg1 / 1000;
            }
            sendNeedUpdateMenuMessage();
            return true;
        }
    });
//-----------------------------------------------------------------------------------------------






    //-------------------Calibration handlers (Private)-----------------------------------------------------------------
    private final Handler _getGeneratorCalibrationFrequencyListHandler = new Handler(
            new Handler.Callback(){
                @Override
                public boolean handleMessage(Message message) {

                    // Accepted only when obj is an ArrayList. The cast is unchecked, so the
                    // element types are whatever the DataManager put in the list.
                    if (message != null && message.obj != null && message.obj instanceof ArrayList) {
                        _generatorCalibrationFrequencyList = (ArrayList<Long>)message.obj;
                    }
                    // The menu refresh is sent whether or not a list arrived.
                    sendNeedUpdateMenuMessage();
                    return true;
                }
            }
    );

    private final Handler _getGeneratorCalibrationListHandler = new Handler(
            new Handler.Callback(){
                @Override
                public boolean handleMessage(Message message) {

                    // Same acceptance rule as the frequency list, this time for the generator's
                    // CalibrationData entries.
                    if (message != null && message.obj != null && message.obj instanceof ArrayList) {
                        _generatorCalibrationList = (ArrayList<CalibrationData>)message.obj;
                    }
                    sendNeedUpdateMenuMessage();
                    return true;
                }
            }
    );

	private final Handler _getReferenceClkValueHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message message) {
			// arg1 -1 means no value. Otherwise the int from arg1 is widened and stored as the
			// reference clock.
			if (message.arg1 != -1)
			{
				_referenceClockValue = message.arg1;
			}
            SettingsManager.this.sendNeedUpdateMenuMessage();
			return true;
		}
		
	});

	private final Handler _getAnalyzerCalibrationFrequencyListHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message message) {
			// Stores the analyzer calibration frequency list. getAnalyzerCalibrationFrequencyList
			// asks again while the list is missing or shorter than 10 entries.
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
			// Stores the analyzer CalibrationData list. writeAnalyzerCalibration later sends back
			// the entries flagged as changed.
			if (message != null && message.obj != null && message.obj instanceof ArrayList<?>)
			{
				_analyzerCalibrationList = (ArrayList<CalibrationData>)message.obj;
			}
            SettingsManager.this.sendNeedUpdateMenuMessage();
			return true;
		}
		
	});

    /**
     * A write completion only refreshes the menu. The written entries' changed flags are left as
     * they are.
     */
    private final Handler _writeCalibrationHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            sendNeedUpdateMenuMessage();
            return true;
        }
    });

    private final Handler _analyzerCalibrationListResetHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // After the device resets its analyzer calibration, the cached list is dropped.
            // getAnalyzerCalibrationList then sees null and asks the device again, and the reply
            // lands in _getCalibrationListHandler.
            _analyzerCalibrationList = null;
            getAnalyzerCalibrationList();
            sendNeedUpdateMenuMessage();
            return true;
        }
    });

    private final Handler _generatorCalibrationListResetHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // Same reset-and-refetch sequence for the generator list, answered by
            // _getGeneratorCalibrationListHandler.
            _generatorCalibrationList = null;
            getGeneratorCalibrationList();
            sendNeedUpdateMenuMessage();
            return true;
        }
    });

    private final Handler _dataManagerDiagnosticsHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message message) {
            // Relays DataManager diagnostics. what -1, 0 and 1 go unchanged to the diagnostics
            // handler, what 2 goes to the console messages handler, and any other code is dropped.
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

    private final Handler _trackingSettingsEventsHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // Codes from TrackingSettings: 3 sends a tracking-state change, 4 a settings change, 5
            // stops tracing and 6 sends 'ref' view info. Any other code is ignored.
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

    {
        // Instance initializer. It runs for every new SettingsManager, before the constructor
        // body, and calls the static FrequencyBand.setFadeDelta with 0.5.
        FrequencyBand.setFadeDelta(0.5f);
    }


    public SettingsManager() {
        // The tracking settings are wired first. They receive a back reference and the handler
        // they report through.
        _trackingSettings = new TrackingSettings();
        _trackingSettings.setSettingsManager(this);
        _trackingSettings.setHandler(_trackingSettingsEventsHandler);

        // From here on, every program-mode change reaches _programModeChangedHandler.
        ProgramModeManager.getInstance().addProgramModeChangedHandler(_programModeChangedHandler);

        // Refresh time dependent values every 500 ms
        Timer time = new Timer();
        // Runs on the Timer's background thread; its only job is expiring the dynamic-range flag.
        TimerTask changeTimeDependentVariablesTask = new TimerTask() {
            @Override
            public void run() {
                SettingsManager.this.changeTimeDependentVariables();
            }
        };
        // The first run is immediate and the task then repeats every 500 ms. The task is scheduled
        // before initDefaultValues has run, and _dynamicRangeExceeded is false until then.
        time.schedule(changeTimeDependentVariablesTask, 0, 500);
    }

    /**
     * Until this is called, device calls are skipped and the lazy getters keep returning their
     * unknown markers.
     */
    public void initDataManager(DataManager dataManager)
    {
        _dataManager = dataManager;
    }

    public void initDialogManager(IDialogManager dialogManager)
    {
        _dialogManager = dialogManager;
        // Passing null clears the dialog manager without a callback. A non-null one gets this
        // manager through initSettingsManager.
        if (_dialogManager != null)
        {
            _dialogManager.initSettingsManager(this);
        }
    }

    public IDialogManager getDialogManager() {
        return _dialogManager;
    }

    public DataManager getDataManager()
    {
        return _dataManager;
    }

	/**
	 * Fills the defaults in scaled units. On each axis the divider must be set first, because
	 * every later value is a multiple of it; for example _min.x = 1,790 x 1,000,000 =
	 * 1,790,000,000. The constructor does not call this method.
	 */
	public void initDefaultValues() {
		_divider.x = 1_000_000L;

		// Base (initial) values.
		_min.x = 1_790L * _divider.x;
		// Stays -1: the horizontal window is driven by the scale factor, and only setMax reads the
		// horizontal step.
		_step.x = -1L;
		_scaleFactor.x = 1.0;

		// Default values.
		_defaultStep.x = 10L * _divider.x; // MHz
		_defaultStepCount.x = 5;

		// Limitations.
		_minLimit.x = 25L * _divider.x;
		_maxLimit.x = 6_000L * _divider.x;
		_maxLimit_SSA_UNIV.x = 6_211L * _divider.x;
		// Math.round(0.5 x 1,000,000) = 500,000 is the narrowest horizontal window.
		_minSpan.x = (long)Math.round(0.5 * _divider.x);
		// The widest span is the whole range: 6,000,000,000 - 25,000,000 = 5,975,000,000. The UNIV
		// span uses 6,211,000,000 as its top instead.
		_maxSpan.x = _maxLimit.x - _minLimit.x;
		_maxSpan_SSA_UNIV.x = _maxLimit_SSA_UNIV.x - _minLimit.x;

		_divider.y = 100L;

		// With min -11,000 (-110 x 100), 8 steps of 1,000 and scale 1, the window top is -3,000,
		// which displays as -30.
		_min.y = -110L * _divider.y;
		_step.y = -1L;
		_scaleFactor.y = 1.0;

		// Default values.
		_defaultStep.y = 10L * _divider.y; // dB
		_defaultStepCount.y = 8.0;

		// Limitations.
		_minLimit.y = -110L * _divider.y;
		_maxLimit.y = 10L * _divider.y;
		// 0 is the vertical top outside generator and tracking modes, while tracking modes use
		// _maxLimit.y (1,000).
		_maxLimit_SSA.y = 0L * _divider.y;
		_minSpan.y = 5L * _divider.y;
		_maxSpan.y = 140L * _divider.y;

		// initiate xStep array

		_xStepArray = new ArrayList<Long>();

		// Candidate horizontal grid steps in ascending order, from 5,000 (0.005 x 1,000,000) up to
		// 2,000,000,000.
		_xStepArray.add((long)Math.round(0.005 * _divider.x));
		_xStepArray.add((long)Math.round(0.01 * _divider.x));
		_xStepArray.add((long)Math.round(0.025 * _divider.x));
		_xStepArray.add((long)Math.round(0.05 * _divider.x));
		_xStepArray.add((long)Math.round(0.1 * _divider.x));
		_xStepArray.add((long)Math.round(0.25 * _divider.x));
		_xStepArray.add((long)Math.round(0.5 * _divider.x));
		_xStepArray.add((long)Math.round(1.0 * _divider.x));
		_xStepArray.add((long)Math.round(2.0 * _divider.x));
		_xStepArray.add((long)Math.round(5.0 * _divider.x));
		_xStepArray.add((long)Math.round(10.0 * _divider.x));
		_xStepArray.add((long)Math.round(20.0 * _divider.x));
		_xStepArray.add((long)Math.round(35.0 * _divider.x));
		_xStepArray.add((long)Math.round(50.0 * _divider.x));
		_xStepArray.add((long)Math.round(100.0 * _divider.x));
		_xStepArray.add((long)Math.round(200.0 * _divider.x));
		_xStepArray.add((long)Math.round(300.0 * _divider.x));
		_xStepArray.add((long)Math.round(500.0 * _divider.x));
		_xStepArray.add((long)Math.round(1000.0 * _divider.x));
		_xStepArray.add((long)Math.round(2000.0 * _divider.x));

		// initiate yStep array

		_yStepArray = new ArrayList<Long>();

		//fixed step array
		_yStepArray.add((long)Math.round(5.0 * _divider.y));
		// Together with the add above, this offers vertical steps of 500 and 1,000 (5 and 10
		// displayed). The SWR list below holds only 100.
		_yStepArray.add((long)Math.round(10.0 * _divider.y));

		_yStepArrayForSWR = new ArrayList<Long>();

		//fixed step array
		_yStepArrayForSWR.add((long)Math.round(1.0 * _divider.y));

		// Default values.
		_noSignalAmplitudeLevel = -300L * _divider.y;
		// Frequency offset starts at 0. The max is 999,999 x 1,000,000, and the min is computed on
		// demand by getMinFrequencyOffset.
		_frequencyOffset = 0L;
		_frequencyOffsetMax = (999_999L) * _divider.x;

		_amplitudeScale = 0;
		_amplitudeStepValue = 1;
		_amplitudeStepValueForBP = 1;

		_bigSegmentationLength = 20.0; // mm
		_middleSegmentationLength = 15.0; // mm
		_minSegmentationLength = 10.0; // mm
		_gridLabelTitleWidth = 0.0;
		_gridLabelTitleHeight = 0.0;

		_maxVerticalLineCount = 20;
		_maxHorizontalLineCount = 20;

		_showLeftPanelOnSplitView = false;
		_showBottomPanelOnSplitView = false;

		_showVerticalGridLines = true;
		_showHorizontalGridLines = true;

		_bluetoothAutoReconnect = true;
		_bluetoothConnectedAddress = "";

		_showPhantomSignal = true;

		_horizontalGridLineCount = 1;
		_verticalGridLineCount = 1;

		_attenuation = 0L;
		// Attenuation ranges from -3,000 (-30 displayed) up to 0.
		_attenuationMin = -30L * _divider.y;
		_attenuationMax = 0L;

		_refOffset = 0L;
		// Reference offset is allowed between -9,900 and 9,900 (±99 displayed), but only the Min
		// and Max getters report these bounds.
		_refOffsetMin = -99L * _divider.y;
		_refOffsetMax = 99L * _divider.y;

		_trackingGeneratorFrequencyReSetting = true;

		// Analyzer
		_intermediateFrequencyForAnalyzer = Math.round(0.5 * _divider.x);
		// Analyzer IF bounds run from 0 to 12,000,000, and the default set above is 500,000.
		_intermediateFrequencyForAnalyzerMin = Math.round(0.0 * _divider.x);
		_intermediateFrequencyForAnalyzerMax = Math.round(12.0 * _divider.x);

		// Tracking generator
        _intermediateFrequencyForTrackingGenerator = Math.round(10.7 * _divider.x);
		// Tracking-generator IF bounds also run from 0 to 12,000,000, and the default set above is
		// 10,700,000.
		_intermediateFrequencyForTrackingGeneratorMin = Math.round(0.0 * _divider.x);
		_intermediateFrequencyForTrackingGeneratorMax = Math.round(12.0 * _divider.x);

		// RBW 400,000 by default, allowed range 1,000 to 1,000,000. The SSA variant starts equal
		// to it.
		_rbw = Math.round(0.4 * _divider.x);
        _rbw_SSA = Math.round(0.4 * _divider.x);
		_rbwMin = Math.round(0.001 * _divider.x);
		_rbwMax = _divider.x;

		// Metering step 200,000, so the default RBW divides into it exactly 2 times, which matches
		// the minimum divider.
		_meteringStep = Math.round(0.2 * _divider.x);
		_meteringStepMin = Math.round(0.001 * _divider.x);
		_meteringStepMax = _divider.x;

        _rbwDivider = 2;
        _rbwDividerMin = 2;
        _rbwDividerMax = 200;

        _samplesCountAutoMode = true;

        _samplesCountMin = 1;
        _samplesCount = 32;

        // Samples count dialog options.
        _samplesCountMax = 200;

		// Must come after _rbw, _rbw_SSA and _meteringStep are set, because it divides by them.
		// With the defaults, 400,000 / 200,000 gives divider 2 and the step stays 200,000. It also
		// reads the current program mode.
		updateRBWDivider();

		// Attenuation starts at -2,000 (-20 displayed), allowed range -2,000 to 1,000. The SSA
		// variant is -3,000.
		_attenuationStart = -20L * _divider.y;

		_attenuationStartMin = -20L * _divider.y;
		_attenuationStartMax = 10L * _divider.y;

		_attenuationStartForSSA = -30L * _divider.y;

		_markerViewStyle = 0;
		_multiPeakNumber = 3;
		_multiPeakNumberMin = 1;
		_multiPeakNumberMax = 10;

		_singlePeak = false;
		_singleSignalTrack = false;
		_singleMultiPeak = false;

		_autoPeak = false;
		_autoSignalTrack = false;
		_autoMultiPeak = false;

		_showMarkers = true;
		// The marker type is set directly on the MarkersManager, which bypasses setMarkerType's
		// renumbering and events.
		_markersManager.setMarkerType(0);

		_renderingType = 0;

		// No band is selected at start, regions are hidden and the band location is empty.
		_activeFrequencyBandId = -1;
		_showRegions = false;
		_frequencyBandsLocation = "";

		_average = false;
		_maxHold = false;
		_minHold = false;
		_spreadingPower = false;

		// All tracing modes start at base 3 (count 8).
		_averageBase = 3;
		_maxHoldBase = 3;
		_minHoldBase = 3;
		_spreadingPowerBase = 3;

		_averageBaseMin = 2;
		_maxHoldBaseMin = 2;
		_minHoldBaseMin = 2;
		_spreadingPowerBaseMin = 2;

		// Average may reach base 7 (count 128); the other modes may reach 8 (count 256).
		_averageBaseMax = 7;
		_maxHoldBaseMax = 8;
		_minHoldBaseMax = 8;
		_spreadingPowerBaseMax = 8;

		_fileRootDirectory = "";
		_presetRootDirectory = "";
		_regionRootDirectory = "";
		_frequencyMergesRootDirectory = "";
		_trackingGeneratorPresetRootDirectory = "";

		_frequencyMergesSplitView = false;
		_frequencyMergesSplitRefLevel = false;
		_loadedFile = null;

        // Off by default.
		_muteMode = false;

		// 0 makes the first read of the reference clock query the device. The allowed range is
		// 39,000,000 to 41,000,000.
		_referenceClockValue = 0L;
		_referenceClockValueMin = Math.round(39.0 * _divider.x);
		_referenceClockValueMax = Math.round(41.0 * _divider.x);
        _referenceClockValueDefault = Math.round(40.0 * _divider.x);
        _referenceClockValueStepArray = new ArrayList<Long>();
        _referenceClockValueStepArray.add(500L);
        _referenceClockValueStepArray.add(100L);
        _referenceClockValueStepArray.add(20L);
        _referenceClockValueStepArray.add(5L);
        _referenceClockMinDelta = 10L; // 10 Hz is minimum delta for reference clock.

        // Frequency used for reference clock calibration: 5,900,000,000, allowed range 25,000,000
        // to 6,000,000,000.
        _frequencyForReferenceClockCalibration = 5_900L * _divider.x;
        _frequencyForReferenceClockCalibrationMin = 25L * _divider.x;
        _frequencyForReferenceClockCalibrationMax = 6_000L * _divider.x;

        _frequencyGeneratorValue = Math.round(1_500.0 * _divider.x);
        // The generator value limits reuse the horizontal limits set above, so they must stay
        // after those assignments.
        _frequencyGeneratorValueMin = _minLimit.x;
        _frequencyGeneratorValueMax = _maxLimit.x;

        _useOldScanAlgorithm = false;

		_supportsNewScanAlgorithm = false;

        _firstScanRequest = false;
        _singleScanRequest = false;

        _useMaxValue = false;

        _testMode = false;
        _notCalibrate = false;
		_frequencyLockTimeOut = 200;
		_frequencyLockTimeOutMin = 0;
		_frequencyLockTimeOutMax = 100_000;

		_drawerLockMode = 0;

        _isSignalFrozen = false;

        // getVersion asks the device while this Version reports major -1.
        _version = new Version();
		_versionOnServerUpdated = -1;

		// Unknown markers that make getDeviceType and getDeviceId query the device.
		_deviceType = 0;
		_deviceId = "";

		_rebootMode = false;
		// Firmware update chunk size; the part counters start at 0.
		_updatePartsSize = 4096;
		_updatePartsCount = 0;
		_currentUpdatePartsIndex = 0;

        // Analyzer
		_analyzer_voltage_bat = 0L;
        _analyzer_voltage_usb = 0L;
        _analyzer_voltage_3v3 = 0L;
        _analyzer_voltage_5v0 = 0L;

        // Generator
		_generator_voltage_bat = 0L;
        _generator_voltage_usb = 0L;
        _generator_voltage_3v3 = 0L;
        _generator_voltage_5v0 = 0L;

		// Tracking generator
		_trackingGenerator_voltage_bat = 0L;
		_trackingGenerator_voltage_usb = 0L;
		_trackingGenerator_voltage_3v3 = 0L;
		_trackingGenerator_voltage_5v0 = 0L;
		_trackingGenerator_battery_charge = false;

        _trackingGeneratorBP_voltage_bat = 0L;
        _trackingGeneratorBP_voltage_usb = 0L;
        _trackingGeneratorBP_voltage_3v3 = 0L;
        _trackingGeneratorBP_voltage_5v0 = 0L;
        _trackingGeneratorBP_battery_charge = false;

        _trackingGeneratorCalibrator_voltage_bat = 0L;
        _trackingGeneratorCalibrator_voltage_usb = 0L;
        _trackingGeneratorCalibrator_voltage_3v3 = 0L;
        _trackingGeneratorCalibrator_voltage_5v0 = 0L;
        _trackingGeneratorCalibrator_battery_charge = false;

		_trackingGeneratorWithoutAmplifier_voltage_bat = 0L;
		_trackingGeneratorWithoutAmplifier_voltage_usb = 0L;
		_trackingGeneratorWithoutAmplifier_voltage_3v3 = 0L;
		_trackingGeneratorWithoutAmplifier_voltage_5v0 = 0L;
		_trackingGeneratorWithoutAmplifier_battery_charge = false;

		// Universal tracking generator
		_universalDevice_voltage_bat = 0L;
		_universalDevice_voltage_usb = 0L;
		_universalDevice_voltage_3v3 = 0L;
		_universalDevice_voltage_5v0 = 0L;
		_universalDevice_battery_charge = false;

		_universalCalibratorDevice_voltage_bat = 0L;
		_universalCalibratorDevice_voltage_usb = 0L;
		_universalCalibratorDevice_voltage_3v3 = 0L;
		_universalCalibratorDevice_voltage_5v0 = 0L;
		_universalCalibratorDevice_battery_charge = false;

		// -1 makes getDeviceStandByTimeOut ask the device, which it does for device type 3 only.
		_standByTimeOutInSeconds = -1L;
		_standByTimeOutInSecondsMin = 5L;
		_standByTimeOutInSecondsMax = 86400L;

        // Make generator frequency to be default to minimal value.
        _generatorFrequency = 25L * _divider.x;

		// Generator frequency range; the UNIV max is 6,200 x divider.
		_generatorFrequencyMin = 25L * _divider.x;
		_generatorFrequencyMax = 6_000L * _divider.x;
		_generatorFrequencyMax_SSA_UNIV = 6_200L * _divider.x;

		_generatorCalibrationCurrentAttenuation = 0L;
		// Current generator calibration attenuation: 0 by default, bounds -4,000 to 4,000.
		_generatorCalibrationCurrentAttenuationMin = -40L * _divider.y;
		_generatorCalibrationCurrentAttenuationMax = 40L * _divider.y;

		// Calibration window.
		_calibrationAttenuation = -10L * _divider.y;
		_calibrationAttenuationMin = -30L * _divider.y;
		_calibrationAttenuationMax = 0L;
		_useGeneratorAutoOutputPower = true;
		_generatorOutputPower = 0;
		_analyzerCalibrationFrequencyListIndex = 0;
		// Index 3 of the analyzer amplitude list below selects -45.
		_analyzerCalibrationAmplitudeListIndex = 3;
		_calibrationFlag = false;
		_generatorAutoCalibration = false;
		_shortTestFlag = false;

        // With the generator amplitude list below, index 5 selects -35.
        _generatorCalibrationFrequencyListIndex = 6;
        _generatorCalibrationAmplitudeListIndex = 5;
        // These amplitude lists hold plain whole values from -60 to 0 in steps of 5, not values
        // multiplied by the vertical divider.
        _analyzerCalibrationAmplitudeList = new ArrayList<Long>();
        _analyzerCalibrationAmplitudeList.add(-60L);
        _analyzerCalibrationAmplitudeList.add(-55L);
        _analyzerCalibrationAmplitudeList.add(-50L);
        _analyzerCalibrationAmplitudeList.add(-45L);
        _analyzerCalibrationAmplitudeList.add(-40L);
        _analyzerCalibrationAmplitudeList.add(-35L);
        _analyzerCalibrationAmplitudeList.add(-30L);
        _analyzerCalibrationAmplitudeList.add(-25L);
        _analyzerCalibrationAmplitudeList.add(-20L);
        _analyzerCalibrationAmplitudeList.add(-15L);
        _analyzerCalibrationAmplitudeList.add(-10L);
        _analyzerCalibrationAmplitudeList.add(-5L);
        _analyzerCalibrationAmplitudeList.add(0L);

        _generatorCalibrationAmplitudeList = new ArrayList<Long>();
        _generatorCalibrationAmplitudeList.add(-60L);
        _generatorCalibrationAmplitudeList.add(-55L);
        _generatorCalibrationAmplitudeList.add(-50L);
        _generatorCalibrationAmplitudeList.add(-45L);
        _generatorCalibrationAmplitudeList.add(-40L);
        _generatorCalibrationAmplitudeList.add(-35L);
        _generatorCalibrationAmplitudeList.add(-30L);
        _generatorCalibrationAmplitudeList.add(-25L);
        _generatorCalibrationAmplitudeList.add(-20L);
        _generatorCalibrationAmplitudeList.add(-15L);
        _generatorCalibrationAmplitudeList.add(-10L);
        _generatorCalibrationAmplitudeList.add(-5L);
        _generatorCalibrationAmplitudeList.add(0L);

		// Calibration span 1,000,000, allowed range 100,000 to 10,000,000. The calibration
		// metering step is 10,000, allowed range 1,000 to 500,000.
		_calibrationSpan = (long)Math.round(1.0 * _divider.x);
		_calibrationSpanMin = (long)Math.round(0.1 * _divider.x);
		_calibrationSpanMax = (long)Math.round(10.0 * _divider.x);
		_calibrationMeteringStep = (long)Math.round(0.01 * _divider.x);
		_calibrationMeteringStepMin = (long)Math.round(0.001 * _divider.x);
		_calibrationMeteringStepMax = (long)Math.round(0.5 * _divider.x);

		// Number of calibration measurements: 5 by default, kept between 1 and 20 by the increment
		// and decrement methods.
		_calibrationMeteringNumber = 5;
		_calibrationMeteringNumberMin = 1;
		_calibrationMeteringNumberMax = 20;

		// ADC calibration window
		_adcCalibrationMechanicalAttenuation = -20L * _divider.y;
		// ADC calibration attenuations use ±4,000 bounds, and the generator amplitudes use -10,000
		// to 0.
		_adcCalibrationMechanicalAttenuationMin = -40L * _divider.y;
		_adcCalibrationMechanicalAttenuationMax = 40L * _divider.y;

		_adcCalibrationPoint1GeneratorAttenuation = 0L;
		_adcCalibrationPoint1GeneratorAttenuationMin = -40L * _divider.y;
		_adcCalibrationPoint1GeneratorAttenuationMax = 40L * _divider.y;

		_adcCalibrationPoint1GeneratorAmplitude = -10L * _divider.y;
		_adcCalibrationPoint1GeneratorAmplitudeMin = -100L * _divider.y;
		_adcCalibrationPoint1GeneratorAmplitudeMax = 0L;

		_adcCalibrationPoint1AnalyzerAttenuation = 0L;
		_adcCalibrationPoint1AnalyzerAttenuationMin = -40L * _divider.y;
		_adcCalibrationPoint1AnalyzerAttenuationMax = 40L * _divider.y;

		_adcCalibrationPoint2GeneratorAttenuation = -15L * _divider.y;
		_adcCalibrationPoint2GeneratorAttenuationMin = -40L * _divider.y;
		_adcCalibrationPoint2GeneratorAttenuationMax = 40L * _divider.y;

		_adcCalibrationPoint2GeneratorAmplitude = -40L * _divider.y;
		_adcCalibrationPoint2GeneratorAmplitudeMin = -100L * _divider.y;
		_adcCalibrationPoint2GeneratorAmplitudeMax = 0L;

		_adcCalibrationPoint2AnalyzerAttenuation = -15L * _divider.y;
		_adcCalibrationPoint2AnalyzerAttenuationMin = -40L * _divider.y;
		_adcCalibrationPoint2AnalyzerAttenuationMax = 40L * _divider.y;

		// Math.round is applied to a long product here, so the value is simply 1,000 x 1,000,000.
		_adcCalibrationFrequency = Math.round(1_000L * _divider.x);
		_adcCalibrationFrequencyMin = Math.round(25L * _divider.x);
		_adcCalibrationFrequencyMax = Math.round(6_000L * _divider.x);

		// Battery reference value 45,000, read back as 4.5 through the /10,000 getter.
		_batteryVoltageReferenceValue = 45_000L;
		_batteryVoltageReferenceValueMin = 0L;
		_batteryVoltageReferenceValueMax = 100_000L;

		_generatorAttenuation = 0L;
		_generatorAttenuationMin = -60L * _divider.y;
		_generatorAttenuationMax = 0L;

		// Created empty here and filled later by setActiveFrequencyMerge and by the setFile and
		// setGenerator limit setters.
		_fileMinLimit = new PointL();
		_fileMaxLimit = new PointL();
		_generatorMinLimit = new PointL();
		_generatorMaxLimit = new PointL();

		_activeFrequencyMerge = null;
		_editableFrequencyMerge = null;

		_activeFrequencyMergeFile = null;
		_editableFrequencyMergeFile = null;

		// -1 leaves the saved-state slot empty.
		_minXFrequencyMergeStart = -1;
		_maxXFrequencyMergeStart = -1;

		_amplitudeRefLevelFrequencyMergeStart = 0L;
		_amplitudeStepFrequencyMergeStart = 0L;

		_frequencyMergeRangeStart = 0L;

		// A merge range start may go from 25,000,000 up to the max limit minus the min span. The
		// stop may go from the min limit plus the min span up to 6,000,000,000.
		_frequencyMergeRangeStartMin = _minLimit.x;
		_frequencyMergeRangeStartMax = _maxLimit.x - _minSpan.x;

		_frequencyMergeRangeStop = 0L;

		_frequencyMergeRangeStopMin = _minLimit.x + _minSpan.x;
		_frequencyMergeRangeStopMax = _maxLimit.x;

		_editableFrequencyMergeChanged = false;

		// The minimum supported device version is read from the string resource
		// 'min_device_version' and parsed into its own Version object.
		String minDeviceVersionString = StringManager.instance().getString("min_device_version");

		_minDeviceVersion = new Version();
		_minDeviceVersion.parseVersionString(minDeviceVersionString);

		// The menu starts open, and the menu does not cover the graph.
		_isMenuOpened = true;

		_menuCoverGraph = false;

		// -1 makes getUseDeviceStandBy ask the device.
		_useDeviceStandBy = -1;

		_trackingGeneratorAmplitude = 0;

		// Index 10 stands for -1,000 in the normalized tracking attenuation mapping.
		_analyzerAttenuationForNormalizedTrackingIndex = 10;
		_analyzerAttenuationForTrackingIndex = 0;

		_featuresStoreEMail = "";

		// How long the dynamic-range warning stays set after setDynamicRangeExceeded.
		_dynamicRangeExceededShowTimeInMilliseconds = 3_000L;
	}

    /**
     * Rebuilds the bands from _frequencyBandsLocation. The current list is cleared first
     * (requesting a save), FrequencyBandsCreator builds new bands using the horizontal divider,
     * and setFrequencyBands installs them and assigns levels.
     */
    public void initFrequencyBands() {
		clearFrequencyBands();

		FrequencyBandsCreator fbc = new FrequencyBandsCreator();
		ArrayList<FrequencyBand> frequencyBands = fbc.initFrequencyBandsList(_frequencyBandsLocation, getDivider(OrientationEnum.HORIZONTAL));

		setFrequencyBands(frequencyBands);
	}

	public ArrayList<FrequencyBand> getFrequencyBands() {
		return _frequencyBands;
	}

	/**
	 * Clears the list in place, so callers holding the list see it empty.
	 */
	public void clearFrequencyBands() {
		_frequencyBands.clear();
		sendNeedSaveMessage();
	}

	public void addFrequencyBand(FrequencyBand frequencyBand) {
		// A new band's id is the highest existing id plus 1, or 1 for an empty list. With ids 1,
		// 2, 3, removing 2 still gives the next band id 4.
		int maxId = 0;
		for (int i = 0; i < _frequencyBands.size(); i++) {
			FrequencyBand currentRegion = _frequencyBands.get(i);
			if (maxId < currentRegion.id) {
				maxId = currentRegion.id;
			}
		}

		// level 0 is only a placeholder; updateFrequencyBandsLevels overwrites it.
		frequencyBand.level = 0;
		frequencyBand.id = maxId + 1;
		// A null or empty title becomes 'Frequency band #<id>'.
		if ((frequencyBand.title == null) || (frequencyBand.title.contentEquals(""))) {
			frequencyBand.title = "Frequency band #" + Integer.toString(frequencyBand.id);
		}

		_frequencyBands.add(frequencyBand);
		// Levels are recomputed for the whole list, because the new band may overlap existing
		// ones.
		updateFrequencyBandsLevels(_frequencyBands);
		sendNeedSaveMessage();
	}

	public void removeFrequencyBand() {
		// Does nothing when no band is selected or the selected id no longer matches a band. After
		// a removal the selection is cleared.
		if (_activeFrequencyBandId == -1) {
			return;
		}

		FrequencyBand frequencyBand = getFrequencyBandById(_activeFrequencyBandId);
		if (frequencyBand == null) {
			return;
		}

		removeFrequencyBand(frequencyBand);
		_activeFrequencyBandId = -1;
	}

	public void removeFrequencyBand(FrequencyBand frequencyBand) {
		// Matching uses equals on FrequencyBand. A band that is not in the list is ignored and no
		// save is requested.
		if (_frequencyBands.indexOf(frequencyBand) == -1) {
			return;
		}
		_frequencyBands.remove(frequencyBand);

		updateFrequencyBandsLevels(_frequencyBands);
		sendNeedSaveMessage();
	}

	public FrequencyBand getFrequencyBandById(int id) {
		// Linear search that returns the first band with the id, or null.
		for (int i = 0; i < _frequencyBands.size(); i++) {
			FrequencyBand frequencyBand = _frequencyBands.get(i);
			if (frequencyBand.id == id) {
				return frequencyBand;
			}
		}
		return null;
	}

	public void setActiveFrequencyBand(int id) {
		// Any id is accepted without checking that a band has it; the region getters then return
		// their defaults.
		_activeFrequencyBandId = id;
	}

	public void setFrequencyBands(ArrayList<FrequencyBand> frequencyBands) {
		// Adopts the caller's list object itself, then normalizes its bands in place (swapped
		// edges, new levels).
		_frequencyBands = frequencyBands;
		updateFrequencyBandsLevels(_frequencyBands);
		sendNeedSaveMessage();
	}

	public FrequencyBand copyFrequencyBand(FrequencyBand src) {
		// Copies title, range and color channels but not id or level, which addFrequencyBand
		// assigns. ' (copy)' is appended to the title.
		FrequencyBand newFrequencyBand = new FrequencyBand();

		newFrequencyBand.title = src.title + " (copy)";
		newFrequencyBand.startFrequency = src.startFrequency;
		newFrequencyBand.stopFrequency = src.stopFrequency;
		newFrequencyBand.alpha = src.alpha;
		newFrequencyBand.red = src.red;
		newFrequencyBand.green = src.green;
		newFrequencyBand.blue = src.blue;

		addFrequencyBand(newFrequencyBand);

		return newFrequencyBand;
	}

	/**
	 * updateFrequencyBandsLevels - recalculate levels to prevent frequency bands overlap each other
	 *
	 * @param frequencyBands - frequency range list to calculate levels
	 */
	private void updateFrequencyBandsLevels(ArrayList<FrequencyBand> frequencyBands) {
		// Set each band level to -1
		for (int i = 0; i < frequencyBands.size(); i++) {
			// Every band is first marked -1 (unassigned). The searches below only pick bands still
			// at -1, which is how the loop knows which bands are left.
			FrequencyBand frequencyBand = frequencyBands.get(i);
			// Null entries are skipped here and in the searches, so they never receive a level.
			if (frequencyBand != null) {
				frequencyBand.level = -1;

				// swap start and stop values if start > stop
				if (frequencyBand.startFrequency > frequencyBand.stopFrequency) {
					// A reversed band is put in order in place, so a setter such as setRegionStop
					// can leave start > stop and rely on this swap.
					long temp = frequencyBand.startFrequency;
					frequencyBand.startFrequency = frequencyBand.stopFrequency;
					frequencyBand.stopFrequency = temp;
				}
			}
		}

		// Total number of levels
		int currentLevel = 0;

		// Greedy packing. Each level starts with the band that has the lowest start (the widest on
		// a tie), then keeps taking the next band that starts at or after the previous stop. When
		// none fits, the level is closed and the search restarts from 0 for the next level.
		// Example: A[100,200], B[150,300] and C[250,400] give A and C level 0 and B level 1. The
		// loop ends when a fresh search from 0 finds nothing.
		FrequencyBand currentRegion = getNextFrequencyBand(frequencyBands, 0);

		// Going through full range list
		while (currentRegion != null) {
			// Set current level for found current region
			currentRegion.level = currentLevel;

			// Find next region
			currentRegion = getNextFrequencyBand(frequencyBands, currentRegion.stopFrequency);

			// If we don't have next region at this level
			if (currentRegion == null) {
				// Go next level
				currentLevel++;

				// And search next region at next level
				currentRegion = getNextFrequencyBand(frequencyBands, 0);
			}
		}
	}

	/**
	 * getNextFrequencyBand - find frequency band in source list with maximum band width
	 *
	 * @param source   - range list to search
	 * @param minLimit - minimum left frequency limit. Frequency bands started at left frequency less than this value ignored.
	 * @return found frequency range
	 */
	private FrequencyBand getNextFrequencyBand(ArrayList<FrequencyBand> source, double minLimit) {
		// list of frequency bands with the same left frequency value
		ArrayList<FrequencyBand> list = getNextFrequencyBands(source, minLimit);

		// search for max band width
		double maxDelta = 0;
		// maxDelta starts at 0 and '<=' lets a zero-width band count, so a list holding one such
		// band still returns it.
		for (int i = 0; i < list.size(); i++) {
			FrequencyBand frequencyBand = list.get(i);
			if (frequencyBand != null) {
				if (maxDelta <= frequencyBand.stopFrequency - frequencyBand.startFrequency) {
					maxDelta = frequencyBand.stopFrequency - frequencyBand.startFrequency;
				}
			}
		}

		// search for frequency band with found max band width
		for (int i = 0; i < list.size(); i++) {
			// The second pass returns the first band with the maximum width, so among equal widths
			// the list order decides.
			FrequencyBand frequencyBand = list.get(i);
			if (frequencyBand != null) {
				if (maxDelta == frequencyBand.stopFrequency - frequencyBand.startFrequency) {
					return frequencyBand;
				}
			}
		}

		// Null when no unassigned band starts at or above minLimit.
		return null;
	}

	/**
	 * getNextFrequencyBands - find list of frequency bands with min left frequency value not less than minLimit
	 *
	 * @param frequencyBands - range list to search
	 * @param minLimit       - minimum left frequency limit
	 * @return list of frequency range
	 */
	private ArrayList<FrequencyBand> getNextFrequencyBands(ArrayList<FrequencyBand> frequencyBands, double minLimit) {
		// Max x range
		double minFrequency = getMaxLimit(OrientationEnum.HORIZONTAL, true);

		// Search minimum frequency in range list
		for (int i = 0; i < frequencyBands.size(); i++) {
			// The search starts from the absolute horizontal max limit, so a band starting above
			// that limit is never picked and keeps level -1.
			FrequencyBand frequencyBand = frequencyBands.get(i);
			if (frequencyBand != null) {
				if (frequencyBand.level == -1) {
					// minLimit is the previous band's stop, so a band starting exactly there joins
					// the same level: touching bands do not count as overlapping.
					if (minFrequency >= frequencyBand.startFrequency && frequencyBand.startFrequency >= minLimit) {
						minFrequency = frequencyBand.startFrequency;
					}
				}
			}
		}

		ArrayList<FrequencyBand> list = new ArrayList<FrequencyBand>();

		// get all bands with this frequency to found max band width at next step
		for (int i = 0; i < frequencyBands.size(); i++) {
			FrequencyBand frequencyBand = frequencyBands.get(i);
			if (frequencyBand != null) {
				// Collects every unassigned band that shares the lowest start. If nothing
				// qualified above, minFrequency is still the max limit and only bands starting
				// exactly there are collected.
				if (frequencyBand.startFrequency == minFrequency && frequencyBand.level == -1) {
					list.add(frequencyBand);
				}
			}
		}

		return list;
	}

	public void setUseFrequencyBandsFromFile(boolean value) {
		_useFrequencyBandsFromFile = value;
	}

	/**
	 * Plain flag with no notification or save.
	 */
	public boolean getUseFrequencyBandsFromFile() {
		return _useFrequencyBandsFromFile;
	}

	/**
	 * Returns the live final list.
	 */
	public ArrayList<FrequencyBand> getFrequencyBandsFromFile() {
		return _frequencyBandsFromFile;
	}

	public void clearFrequencyBandsFromFile() {
		// Unlike clearFrequencyBands, this sends no save request.
		_frequencyBandsFromFile.clear();
	}

	public void addFrequencyBandFromFile(FrequencyBand frequencyBand) {
		// Same id and title rules as addFrequencyBand, applied to the from-file list and without a
		// save request.
		int maxId = 0;
		for (int i = 0; i < _frequencyBandsFromFile.size(); i++) {
			FrequencyBand currentRegion = _frequencyBandsFromFile.get(i);
			if (maxId < currentRegion.id) {
				maxId = currentRegion.id;
			}
		}

		frequencyBand.level = 0;
		frequencyBand.id = maxId + 1;
		if ((frequencyBand.title == null) || (frequencyBand.title.contentEquals(""))) {
			frequencyBand.title = "Frequency band #" + Integer.toString(frequencyBand.id);
		}

		_frequencyBandsFromFile.add(frequencyBand);
		updateFrequencyBandsFromFileLevels();
	}

	/**
	 * Same greedy level packing as updateFrequencyBandsLevels, but on _frequencyBandsFromFile and
	 * without swapping reversed start and stop values.
	 */
	private void updateFrequencyBandsFromFileLevels() {
		// Set each band level to -1
		for (int i = 0; i < _frequencyBandsFromFile.size(); i++) {
			FrequencyBand frequencyBand = _frequencyBandsFromFile.get(i);
			if (frequencyBand != null) {
				frequencyBand.level = -1;
			}
		}

		// Total number of levels
		int currentLevel = 0;

		FrequencyBand currentRegion = getNextFrequencyBandFromFile(0);

		// Going through full range list
		while (currentRegion != null) {
			// Set current level for found current region
			currentRegion.level = currentLevel;

			// Find next region
			currentRegion = getNextFrequencyBandFromFile(currentRegion.stopFrequency);

			// If we don't have next region at this level
			if (currentRegion == null) {
				// Go next level
				currentLevel++;

				// And search next region at next level
				currentRegion = getNextFrequencyBandFromFile(0);
			}
		}
	}

	/**
	 * Mirror of getNextFrequencyBand for the from-file list: widest band among those with the
	 * lowest qualifying start.
	 */
	private FrequencyBand getNextFrequencyBandFromFile(double minLimit) {
		// list of frequency bands with the same left frequency value
		ArrayList<FrequencyBand> list = getNextFrequencyBandsFromFile(minLimit);

		// search for max band width
		double maxDelta = 0;
		for (int i = 0; i < list.size(); i++) {
			FrequencyBand frequencyBand = list.get(i);
			if (frequencyBand != null) {
				if (maxDelta <= frequencyBand.stopFrequency - frequencyBand.startFrequency) {
					maxDelta = frequencyBand.stopFrequency - frequencyBand.startFrequency;
				}
			}
		}

		// search for frequency band with found max band width
		for (int i = 0; i < list.size(); i++) {
			FrequencyBand frequencyBand = list.get(i);
			if (frequencyBand != null) {
				if (maxDelta == frequencyBand.stopFrequency - frequencyBand.startFrequency) {
					return frequencyBand;
				}
			}
		}

		return null;
	}

	/**
	 * Mirror of getNextFrequencyBands for the from-file list, starting the search from the
	 * absolute horizontal max limit.
	 */
	private ArrayList<FrequencyBand> getNextFrequencyBandsFromFile(double minLimit) {
		// Max x range
		double minFrequency = getMaxLimit(OrientationEnum.HORIZONTAL, true);

		// Search minimum frequency in range list
		for (int i = 0; i < _frequencyBandsFromFile.size(); i++) {
			FrequencyBand frequencyBand = _frequencyBandsFromFile.get(i);
			if (frequencyBand != null) {
				if (frequencyBand.level == -1) {
					if (minFrequency >= frequencyBand.startFrequency && frequencyBand.startFrequency >= minLimit) {
						minFrequency = frequencyBand.startFrequency;
					}
				}
			}
		}

		ArrayList<FrequencyBand> list = new ArrayList<FrequencyBand>();

		// get all bands with this frequency to found max band width at next step
		for (int i = 0; i < _frequencyBandsFromFile.size(); i++) {
			FrequencyBand frequencyBand = _frequencyBandsFromFile.get(i);
			if (frequencyBand != null) {
				if (frequencyBand.startFrequency == minFrequency && frequencyBand.level == -1) {
					list.add(frequencyBand);
				}
			}
		}

		return list;
	}

	public ArrayList<Marker> getMarkers() {
		// Returns the MarkersManager's list as it is, in whatever order its last sort left.
		return _markersManager.getMarkers();
	}

	public void clearMarkers() {
		// Sends marker event 0, which first notifies the update-markers handlers. No save is
		// requested.
		_markersManager.clearMarkers();
		sendMarkerEventMessage(0);
	}

	public void addMarker(long markerFrequency) {
		// Wraps a frequency in a new Marker and adds it with a full update.
		Marker marker = new Marker();
		marker.setFrequency(markerFrequency);
		addMarker(marker);
	}

	public void addMarker(Marker marker) {
		addMarker(marker, true);
	}

	public void addMarker(Marker marker, boolean needUpdate) {
		// With needUpdate, a manual marker also switches off auto peak and auto multi-peak,
		// re-sorts the markers and requests a save. Without it, as in bulk adds, only the marker
		// event goes out and sorting is left to the caller.
		_markersManager.addMarker(marker);

		if (needUpdate) {
			_autoPeak = false;
			_autoMultiPeak = false;
			sortMarkers();
			sendNeedSaveMessage();
		}

		sendMarkerEventMessage(0);
	}

	public void removeMarker(Marker marker) {
		// Removal re-sorts the markers but, unlike adding, requests no save.
		_markersManager.removeMarker(marker);
		sortMarkers();

		sendMarkerEventMessage(0);
	}

	public void sortMarkers() {
		_markersManager.sortMarkers();
	}

	public void sortMarkersById(ArrayList<Marker> value) {
		_markersManager.sortMarkersById(value);
	}

	public int getMinMarkerId() {
		return _markersManager.getMinMarkerId();
	}

	public int getNextMarkerId(int id) {
		return _markersManager.getNextMarkerId(id);
	}

	public Marker getMarkerById(int id) {
		return _markersManager.getMarkerById(id);
	}

	public void initMarkerEventHandler(Handler handler) {
		_markerEventHandler = handler;
	}

	private void sendMarkerEventMessage(int what) {
		// The update-markers handlers are notified first (skipped in mute mode), then the single
		// marker handler receives what.
		sendNeedUpdateMarkers();
		if (_markerEventHandler == null) {
			return;
		}
		_markerEventHandler.sendEmptyMessage(what);
	}

	public File getEditableFrequencyMergeFile() {
		return _editableFrequencyMergeFile;
	}

	public void setEditableFrequencyMergeFile(File file) {
		// Only stores the file; nothing is loaded or announced.
		_editableFrequencyMergeFile = file;
	}

	public void setEditableFrequencyMerge(FrequencyMerge frequencyMerge) {
		// Stores the merge without setting the changed flag or notifying anyone.
		_editableFrequencyMerge = frequencyMerge;
	}

	public FrequencyMerge getEditableFrequencyMerge() {
		return _editableFrequencyMerge;
	}

	public FrequencyMerge getActiveFrequencyMerge() {
		return _activeFrequencyMerge;
	}

	public File getActiveFrequencyMergeFile() {
		return _activeFrequencyMergeFile;
	}

	public void setActiveFrequencyMergeFile(File file) {
		// A non-null file is loaded into a new FrequencyMerge, given the current frequency offset
		// and then activated. A null file deactivates the current merge.
		_activeFrequencyMergeFile = file;
		if (_activeFrequencyMergeFile == null) {
			setActiveFrequencyMerge(null);
		} else {
			FrequencyMerge renderer = new FrequencyMerge(_activeFrequencyMergeFile);
			renderer.setFrequencyOffset(getFrequencyOffsetLongValue());
			setActiveFrequencyMerge(renderer);
		}
	}

	/**
	 * Switches the axis between live mode and a frequency merge. Clearing when nothing is active
	 * only notifies listeners. Otherwise markers are cleared, the attenuation is recomputed when
	 * leaving, and when entering with at least one range the window is set to a virtual axis whose
	 * length is the sum of the range lengths. It ends by notifying ProgramModeManager, requesting
	 * a save and sending event 21.
	 */
	public void setActiveFrequencyMerge(FrequencyMerge frequencyMerge) {
		if (_activeFrequencyMerge == null && frequencyMerge == null) {
			sendActiveFrequencyMergeChange();
			return;
		}

		_activeFrequencyMerge = frequencyMerge;
		clearMarkers();
		// Split ref-level listeners receive code 18, because per-range ref levels are rebuilt
		// below.
		sendFrequencyMergesSplitRefLevelUpdatedEventMessage();

		long attenuation = 0L;

		if (_activeFrequencyMerge == null) {
			// Back in live mode, the attenuation follows the ref level again and is pushed to the
			// device.
			updateAttenuation(true);

			sendUpdateStreamEventMessage();
			sendViewInfoChangeMessage("ref");
			sendViewInfoChangeMessage("att");
		} else {
			if (_activeFrequencyMerge.ranges.size() > 0) {
				long refLevel = getMin(OrientationEnum.VERTICAL);
				attenuation = getAttenuationLongValue();
				// refLevels is cleared and refilled with the current vertical min, one entry per
				// range. attenuation receives one current value per range, appended without
				// clearing the list first.
				_activeFrequencyMerge.refLevels.clear();
				for (int i = 0; i < _activeFrequencyMerge.ranges.size(); i++) {
					_activeFrequencyMerge.refLevels.add(refLevel);
					_activeFrequencyMerge.attenuation.add(attenuation);
				}

				// Example: ranges 100-200 and 500-550 (display units) give a total length of 150,
				// so the axis runs 150 units from the first range's start.
				long total_length = getActiveFrequencyMergeTotalLength();
				double total_length_mhz = (double) total_length / getDivider(OrientationEnum.HORIZONTAL);

				// The file limits exclude the first range's frequency offset; getMinLimit and
				// getMaxLimit add the current frequency offset back when they read them.
				setFileMinLimit(OrientationEnum.HORIZONTAL, _activeFrequencyMerge.ranges.get(0).getStart() - _activeFrequencyMerge.ranges.get(0).getFrequencyOffset());
				setFileMaxLimit(OrientationEnum.HORIZONTAL, _activeFrequencyMerge.ranges.get(0).getStart() - _activeFrequencyMerge.ranges.get(0).getFrequencyOffset() + total_length);

				// Vertical file limits: the base min, and as top _maxLimit_SSA.y (0) when program
				// mode bit 0x2 is set, or _maxLimit.y (1,000) otherwise.
				setFileMinLimit(OrientationEnum.VERTICAL, _minLimit.y);
				int programMode = ProgramModeManager.getInstance().getProgramMode();
				if ((programMode & 2) != 0) {
					setFileMaxLimit(OrientationEnum.VERTICAL, _maxLimit_SSA.y);
				} else {
					setFileMaxLimit(OrientationEnum.VERTICAL, _maxLimit.y);
				}

				// The first range's start is converted to display units, so 100,000,000 becomes
				// 100.0.
				double start = (double) _activeFrequencyMerge.ranges.get(0).getStart() / getDivider(OrientationEnum.HORIZONTAL);
				double stop = start + total_length_mhz;

				// The span is set first, so the window already has the merged length when start
				// and stop are applied. All three are clamped against the file limits set above.
				setSpan(total_length_mhz);
				setStart(start);
				setStop(stop);
			}
		}

		if (_activeFrequencyMerge == null) {
			ProgramModeManager.getInstance().onFrequencyMergeUnloaded();
		} else {
			// Loading a merge hides the left split-view panel.
			setShowLeftPanelOnSplitView(false);

			ProgramModeManager.getInstance().onFrequencyMergeLoaded();
		}

		sendNeedSaveMessage();
		sendActiveFrequencyMergeChange();
	}

	/**
	 * Remembers the horizontal window without the frequency offset, plus the vertical top and
	 * step, so loadState can restore them with whatever offset applies at that point.
	 */
	public void saveState() {
		// Only one state is stored at a time,
		// so it is not saved again until loadState has restored it
		if (_minXFrequencyMergeStart != -1)
			return;

		// getMin includes the offset and subtracting it gives the stored _min.x back. With _min.x
		// 1,780,000,000 and offset 10,000,000, getMin is 1,790,000,000 and 1,780,000,000 is saved.
		_minXFrequencyMergeStart = getMin(OrientationEnum.HORIZONTAL) - getFrequencyOffsetLongValue();
		_maxXFrequencyMergeStart = getMax(OrientationEnum.HORIZONTAL) - getFrequencyOffsetLongValue();
		_amplitudeRefLevelFrequencyMergeStart = getMax(OrientationEnum.VERTICAL);
		_amplitudeStepFrequencyMergeStart = getStep(OrientationEnum.VERTICAL);
	}

	public void loadState() {
		// Adds the current offset back and converts to display units. These divisions are between
		// longs, so each edge is truncated to whole display units: 1,234,500,000 becomes 1234.
		setSpan((_maxXFrequencyMergeStart + getFrequencyOffsetLongValue()) / getDivider(OrientationEnum.HORIZONTAL) - (_minXFrequencyMergeStart + getFrequencyOffsetLongValue()) / getDivider(OrientationEnum.HORIZONTAL));
		setStart((_minXFrequencyMergeStart + getFrequencyOffsetLongValue()) / getDivider(OrientationEnum.HORIZONTAL));
		setStop((_maxXFrequencyMergeStart + getFrequencyOffsetLongValue()) / getDivider(OrientationEnum.HORIZONTAL));

		// The step is restored before the ref level. setAmplitudeStepLongValue keeps the current
		// top, and setAmplitudeRefLevelLongValue then moves the window to the saved top.
		setAmplitudeStepLongValue(_amplitudeStepFrequencyMergeStart);
		setAmplitudeRefLevelLongValue(_amplitudeRefLevelFrequencyMergeStart);

		// Only the min field is reset to -1, which is enough to mark the slot empty for the next
		// saveState.
		_minXFrequencyMergeStart = -1;
	}

	public long getMinXFrequencyMergeStart() {
		return _minXFrequencyMergeStart;
	}

	public void setMinXFrequencyMergeStart(long value) {
		_minXFrequencyMergeStart = value;
	}

	public long getMaxXFrequencyMergeStart() {
		return _maxXFrequencyMergeStart;
	}

	public void setMaxXFrequencyMergeStart(long value) {
		_maxXFrequencyMergeStart = value;
	}

	public long getAmplitudeRefLevelFrequencyMergeStart() {
		return _amplitudeRefLevelFrequencyMergeStart;
	}

	public void setAmplitudeRefLevelFrequencyMergeStart(long value) {
		_amplitudeRefLevelFrequencyMergeStart = value;
	}

	public long getAmplitudeStepFrequencyMergeStart() {
		return _amplitudeStepFrequencyMergeStart;
	}

	public void setAmplitudeStepFrequencyMergeStart(long value) {
		_amplitudeStepFrequencyMergeStart = value;
	}

	public void addRangeToEditableFrequencyMerge(FrequencyMergeRange range) {
		// Ignored when no editable merge is set. Otherwise the range is appended to sourceRanges
		// and the merge is flagged as changed.
		if (_editableFrequencyMerge == null) {
			return;
		}
		_editableFrequencyMerge.sourceRanges.add(range);
		_editableFrequencyMergeChanged = true;
	}

	public void setIsEditableFrequencyMergeChanged(boolean value) {
		_editableFrequencyMergeChanged = value;
	}

	public boolean getIsEditableFrequencyMergeChanged() {
		return _editableFrequencyMergeChanged;
	}

	private long getActiveFrequencyMergeTotalLength() {
		// Sum of stop - start over the non-null ranges, in scaled units. Returns 0 when no merge
		// is active.
		if (_activeFrequencyMerge == null) {
			return 0;
		}
		long result = 0;
		for (int i = 0; i < _activeFrequencyMerge.ranges.size(); i++) {
			FrequencyMergeRange range = _activeFrequencyMerge.ranges.get(i);
			if (range != null) {
				result += range.getStop() - range.getStart();
			}
		}
		return result;
	}

	public void addActiveFrequencyMergeChangeHandler(Handler handler) {
		// The list is created lazily and the same handler can be added twice.
		if (_activeFrequencyMergeChangeHandler == null) {
			_activeFrequencyMergeChangeHandler = new ArrayList<Handler>();
		}
		_activeFrequencyMergeChangeHandler.add(handler);
	}

	public void removeAllActiveFrequencyMergeChangeHandlers() {
		// Empties the listener list, creating it first if needed.
		if (_activeFrequencyMergeChangeHandler == null) {
			_activeFrequencyMergeChangeHandler = new ArrayList<Handler>();
		}
		_activeFrequencyMergeChangeHandler.clear();
	}

	private void sendActiveFrequencyMergeChange() {
		// Sends 21 to each listener unless muted. A null list means nobody has registered yet.
		if (_activeFrequencyMergeChangeHandler == null) {
			return;
		}
		if (_muteMode) {
			return;
		}

		for (int i = 0; i < _activeFrequencyMergeChangeHandler.size(); i++) {
			Handler handler = _activeFrequencyMergeChangeHandler.get(i);
			handler.sendEmptyMessage(21);
		}
	}

	/**
	 * FEATURES LIST MANIPULATION METHODS
	 */
	public void clearFeaturesList() {
		if (_featuresList != null) {
			_featuresList.clear();
		}
    }

    public void addFeature(FeatureModel feature) {
		// Null features are ignored.
		if (_featuresList == null || feature == null) {
			return;
		}

		_featuresList.add(feature);
    }

	public void commitFeatureList() {
		// Only notifies listeners with code 15. The list is live, and features are added directly
		// by addFeature.
		sendFeaturesListCommitEventMessage();
    }

	public ArrayList<FeatureModel> getFeaturesList() {
		return _featuresList;
    }

	public FeatureModel getFeatureModelById(int featureId) {
		// Returns the first feature with the id, or null.
		if (_featuresList == null) {
			return null;
		}

		for (FeatureModel feature : _featuresList) {
			if (feature.id == featureId) {
				return feature;
			}
		}

		return null;
    }

	public boolean haveAvailableFeatures() {
		// True when any feature has featureAvailable set; an empty list gives false.
		if (_featuresList == null) {
			return false;
		}

		boolean available = false;
		for (FeatureModel feature : _featuresList) {
			available |= feature.featureAvailable;
		}

		return available;
    }

	public void addFeaturesListCommitEventHandler(Handler _h) {
		if (_featuresListCommitEventHandler == null) {
			_featuresListCommitEventHandler = new ArrayList<Handler>();
		}
		_featuresListCommitEventHandler.add(_h);
	}

	public void sendFeaturesListCommitEventMessage() {
		if (_featuresListCommitEventHandler == null) {
			return;
		}

		for (int i = 0; i < _featuresListCommitEventHandler.size(); i++) {
			Handler handler = _featuresListCommitEventHandler.get(i);
			handler.sendEmptyMessage(15);
		}
	}

    /*+ FeaturesTrialLeftUpdatedEvent +*/
    public void addFeaturesTrialLeftUpdatedEventHandler(Handler eventHandler) {
        if (_featuresTrialLeftUpdatedEventHandler == null)
            _featuresTrialLeftUpdatedEventHandler = new ArrayList<>();
        _featuresTrialLeftUpdatedEventHandler.add(eventHandler);
    }

    /**
     * Copies the list reference to a local, then sends 16 to each handler.
     */
    public void sendFeaturesTrialLeftUpdatedEventMessage() {
        ArrayList<Handler> handlers = _featuresTrialLeftUpdatedEventHandler;
        if (handlers == null) return;

        for (int i = 0; i < handlers.size(); i++) {
            Handler handler = handlers.get(i);
            handler.sendEmptyMessage(16);
        }
    }

    public void setNeedUpdateFeaturesTrialLeft(boolean update) {
        // Plain flag; nothing is notified.
        _needUpdateFeaturesTrialLeft = update;
    }

    public boolean getNeedUpdateFeaturesTrialLeft() {
        return _needUpdateFeaturesTrialLeft;
    }

    /*+ Center +*/
    public long getCenterLongValue() {
        // Center = min + round(span / 2). Example: min 1,790,000,000 and max 1,840,000,000 give
        // 1,815,000,000. Both edges include the frequency offset.
        return getMin(OrientationEnum.HORIZONTAL) + Math.round((double) (getMax(OrientationEnum.HORIZONTAL) - getMin(OrientationEnum.HORIZONTAL)) / 2);
    }

    public double getCenter() {
        long centerLongValue = getCenterLongValue();
        return ((double) centerLongValue) / getDivider(OrientationEnum.HORIZONTAL);
    }

    public void setCenter(double value) {
        // Same as the two-argument version with the settings-changed event enabled.
        setCenter(value, false);
    }

    public void setCenter(double value, boolean noEvent) {
        // Keeps the span and moves only the min, clamped so the window stays within the limits.
        // Example: center 1,000.0 with span 50.0 gives a min of 975,000,000 before clamping.
        long newLongValue = Math.round(value * getDivider(OrientationEnum.HORIZONTAL));
        //get span
        long longSpan = Math.round(getSpan() * getDivider(OrientationEnum.HORIZONTAL));
        //compute new min
        long newMin = newLongValue - Math.round((double) longSpan / 2);
        //keep on limits
        if (newMin < getMinLimit(OrientationEnum.HORIZONTAL))
            newMin = getMinLimit(OrientationEnum.HORIZONTAL);
        // The max-limit clamp runs second, so it wins when both limits conflict.
        if (newMin + longSpan > getMaxLimit(OrientationEnum.HORIZONTAL))
            newMin = getMaxLimit(OrientationEnum.HORIZONTAL) - longSpan;
        // An unchanged min sends no events and requests no save.
        if (getMin(OrientationEnum.HORIZONTAL) == newMin) return;
        setMin(OrientationEnum.HORIZONTAL, newMin);
        // noEvent suppresses only the settings-changed message. The save request and setMin's
        // start and center view info still go out.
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
        // Width of the visible window, including no offset because the offset cancels out.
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
        // Converts the display span to scaled units and delegates.
        long longValue = Math.round(doubleValue * getDivider(OrientationEnum.HORIZONTAL));
        setSpanLongValue(longValue, noEvent);
    }

    /**
     * Zooms around the current center. The span is clamped to [min span, max span], the new scale
     * factor comes from the ratio to the current span, and the min is placed so the window stays
     * centered within the limits. Example: default step 10,000,000 x 5 at scale 1.0 is a
     * 50,000,000 span, and asking for 100,000,000 gives scale 0.5 and min = center - 50,000,000.
     */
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
        // The limit clamp uses newSpan, which is rebuilt from the new scale factor.
        // oldCenterLongValue was read before setScaleFactor, because getCenter reads getMax, which
        // depends on the factor.
        long maxLimit = getMaxLimit(OrientationEnum.HORIZONTAL);
        if (newMin + newSpan > maxLimit)
            newMin = maxLimit - newSpan;
        // setMin sends 'start' and 'center' view info even when noEvent is set.
        setMin(OrientationEnum.HORIZONTAL, newMin);
        // noEvent skips the settings-changed message, the save request and the 'span' view info,
        // although setScaleFactor may already have sent 'span'.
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
        // The start is the min edge, offset included.
        return getMin(OrientationEnum.HORIZONTAL);
    }

    public double getStart() {
        return (double) getMin(OrientationEnum.HORIZONTAL) / getDivider(OrientationEnum.HORIZONTAL);
    }

    public void setStart(double value) {
        // Moves the start while keeping the stop: span = current max - new start goes through
        // setSpanLongValue, which recenters, and setMin then pins the min to the requested start.
        // Example: start 1,800.0 with stop 1,840.0 gives a span of 40,000,000 and a min of
        // 1,800,000,000.
        long longValue = Math.round(value * getDivider(OrientationEnum.HORIZONTAL));
        //Keep on limits
        if (longValue < getMinLimit(OrientationEnum.HORIZONTAL))
            longValue = getMinLimit(OrientationEnum.HORIZONTAL);
        // The start can go no higher than the max limit minus the min span, which leaves room for
        // the narrowest window.
        if (longValue > getMaxLimit(OrientationEnum.HORIZONTAL) - getMinSpan(OrientationEnum.HORIZONTAL))
            longValue = getMaxLimit(OrientationEnum.HORIZONTAL) - getMinSpan(OrientationEnum.HORIZONTAL);
        long spanValue = getMax(OrientationEnum.HORIZONTAL) - longValue;
        // If the span gets clamped the stop moves; the start is set exactly either way.
        setSpanLongValue(spanValue, false);
        setMin(OrientationEnum.HORIZONTAL, longValue);
        // setSpanLongValue already sent these once; they go out again after the min is final.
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
        // Keeps the min unless the resulting span leaves [min span, max span]; then the min moves
        // so the span sits exactly at that bound below the requested stop. Example: min
        // 1,790,000,000 and stop 1,790,200,000 give a span of 200,000 < 500,000, so the min
        // becomes 1,789,700,000.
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
        // Lowest allowed stop: min limit plus min span.
        long longMaxValue = getMinLimit(OrientationEnum.HORIZONTAL) + getMinSpan(OrientationEnum.HORIZONTAL);
        return (double) longMaxValue / getDivider(OrientationEnum.HORIZONTAL);
    }

    public double getMaxStop() {
        return (double) getMaxLimit(OrientationEnum.HORIZONTAL) / getDivider(OrientationEnum.HORIZONTAL);
    }

    /*+ FrequencyOffset +*/
    public long getFrequencyOffsetLongValue() {
        // The file offset replaces the live one while a file is loaded.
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
        // Writes only the live offset, even while a file is loaded, and passes it to the active
        // merge as well. Stream listeners are told to rebuild.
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
        // Example in plain analyzer mode with offset 0: (25,000,000 - 1,790,000,000) - 25,000,000
        // - 10,700,000 = -1,800,700,000, which is -1800.7.
        long longMinValue = getMinLimit(OrientationEnum.HORIZONTAL) - getMin(OrientationEnum.HORIZONTAL);
        longMinValue = longMinValue - _minLimit.x - _intermediateFrequencyForTrackingGenerator;
        return (double) longMinValue / getDivider(OrientationEnum.HORIZONTAL);
    }

    public double getMaxFrequencyOffset() {
        // Only the upper bound is fixed; the lower one depends on the current window.
        return (double) _frequencyOffsetMax / getDivider(OrientationEnum.HORIZONTAL);
    }

    public long getMaxFrequencyOffsetLongValue() {
        return _frequencyOffsetMax;
    }

    /*+ AmplitudeRefLevel +*/
    public double getAmplitudeRefLevel() {
        // The reference level is the top of the vertical window, with the ref offset included.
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
        // Keeps the vertical span and moves the window so its top equals value, raised if the
        // bottom would fall below the min limit. Example: span 8,000 and value -2,000 give min
        // -10,000; value -4,000 would put the bottom at -12,000 < -11,000, so the top becomes
        // -3,000. There is no upper clamp here.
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
        // Lowest top that keeps the bottom at the min limit: min limit + current span, for example
        // -11,000 + 8,000 = -3,000, which is -30.0.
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
        // Scale 1 selects a 5-unit vertical step and any other scale 10 units (display values).
        // The attenuation is then recomputed and sent to the device, and 'ref' is refreshed.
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
        // Only records the menu choice; the step value comes from getAmplitudeStepValueLongValue.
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
        // 0 maps to 1,000, 1 to 500 and 2 to 100 (10, 5 and 1 displayed). Any other index falls
        // back to 1,000.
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
        // Menu index for the BP step. It is saved and reported but not applied to the window here.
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
        // 1 maps to 500 and 2 to 100. Any other index, 0 included, gives 500.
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
        // Current vertical step in display units.
        long step = getStep(OrientationEnum.VERTICAL);
        return (double) step / getDivider(OrientationEnum.VERTICAL);
    }

    public void setAmplitudeStep(double newStepDouble) {
        // Converts to scaled units with rounding and delegates.
        long newStep = Math.round(newStepDouble * getDivider(OrientationEnum.VERTICAL));
        setAmplitudeStepLongValue(newStep);
    }

    /**
     * Changes the vertical step while keeping the top fixed: span = step x default step count, the
     * step is clamped so the span fits [min span, max span], the bottom is raised to the min limit
     * if needed, and scale = default step / step. Example: step 500 with 8 steps gives span 4,000
     * and scale 2.0, and getMax then returns min + 8,000 / 2.
     */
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
        // If the bottom would drop below the min limit, the span is cut to the distance between
        // the top and that limit. Example: top -3,000 with span 10,000 becomes span 8,000.
        if (localMax - newSpan < minLimit) {
            newSpan = (long) Math.abs(minLimit - localMax);
        }
        long newMin = localMax - newSpan;
        //compute new scaleFactor
        double newScaleFactor = (double) defaultStep / lnewStep;

        // Step and scale are set first, so the setMin that follows sends 'ref' and recomputes the
        // attenuation against the new scale.
        setStep(OrientationEnum.VERTICAL, lnewStep);
        setScaleFactor(OrientationEnum.VERTICAL, newScaleFactor);
        setMin(OrientationEnum.VERTICAL, newMin);
        sendSettingsChangeMessage();
        sendNeedSaveMessage();
    }

    public double getMinAmplitudeStep() {
        // Min span divided by the step count: 500 / 8 = 62.5, which rounds to 63 and displays as
        // 0.63.
        long minSpan = getMinSpan(OrientationEnum.VERTICAL);
        //Default step count
        double defaultStepCount = getDefaultStepCount(OrientationEnum.VERTICAL);

        return (double) Math.round((double) minSpan / defaultStepCount) / getDivider(OrientationEnum.VERTICAL);
    }

    public double getMaxAmplitudeStep() {
        // Max span divided by the step count: 14,000 / 8 = 1,750, which displays as 17.5.
        long maxSpan = getMaxSpan(OrientationEnum.VERTICAL);
        //Default step count
        double defaultStepCount = getDefaultStepCount(OrientationEnum.VERTICAL);

        return (double) Math.round((double) maxSpan / defaultStepCount) / getDivider(OrientationEnum.VERTICAL);
    }

    public long getAttenuationLongValue() {
        // The file attenuation replaces the live value while a file is loaded.
        return (getFileLoaded()) ? _fileAttenuation : _attenuation;
    }

    public long getAttenuationLongValue(int rangeIndex) {
        // A per-range attenuation is used only when a merge with more than one range is active,
        // rangeIndex is within refLevels, and both split view and split ref level are on. If the
        // attenuation list is shorter, the exception is swallowed and the shared value is
        // returned.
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
        // Stores the live value and notifies; the device is not updated here.
        if (_attenuation == value) return;
        _attenuation = value;
        sendSettingsChangeMessage();
        sendNeedSaveMessage();
        sendViewInfoChangeMessage("att");
    }

    public double getMinAttenuation() {
        // Display bounds from the scaled min and max set in initDefaultValues.
        return (double) _attenuationMin / getDivider(OrientationEnum.VERTICAL);
    }

    public double getMaxAttenuation() {
        return (double) _attenuationMax / getDivider(OrientationEnum.VERTICAL);
    }

    /*+ RefOffset +*/
    public long getRefOffsetLongValue() {
        // The file ref offset replaces the live one while a file is loaded.
        return (getFileLoaded()) ? _fileRefOffset : _refOffset;
    }

    public double getRefOffset() {
        long refOffsetLongValue = getRefOffsetLongValue();
        return (double) refOffsetLongValue / getDivider(OrientationEnum.VERTICAL);
    }

    public void setRefOffsetLongValue(long value) {
        // The ref offset shifts every vertical value read through getMin and getMax, so both
        // 'refOffset' and 'ref' view updates are sent.
        if (_refOffset == value) return;
        _refOffset = value;
        sendSettingsChangeMessage();
        sendNeedSaveMessage();
        sendViewInfoChangeMessage("refOffset");
        sendViewInfoChangeMessage("ref");
    }

    public void setRefOffset(double value) {
        // Rounds to scaled units and delegates, without clamping to the ref offset bounds.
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
        // An unchanged value is ignored; a change refreshes the menu and requests a save.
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
        // When split view is turned on with a merge active, the window resets to the full merged
        // axis: start at the min limit and stop at the max limit. Both are converted by long
        // division, so fractions of a display unit are dropped.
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
            // The save request, split-view event 17 and menu refresh are sent on every real
            // change, whether or not a merge is active.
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
        // The stored flag is returned unless the active merge has too many ranges.
        return _frequencyMergesSplitView;
    }

    /* FrequencyMergesSplitRefLevel */
    public void setFrequencyMergesSplitRefLevel(boolean value) {
        // Enabling copies the current vertical min and attenuation into every range, so each range
        // starts from the shared view. Disabling takes range 0's ref level back as the shared
        // vertical min. Either way 'ref' and 'att', the menu, split-ref listeners (18) and
        // settings listeners are notified.
        if (_frequencyMergesSplitRefLevel != value) {
            _frequencyMergesSplitRefLevel = value;
            com.talnelia.ssa.lib.renderers.data.FrequencyMerge fm = getActiveFrequencyMerge();
            if (fm != null) {
                if (_frequencyMergesSplitRefLevel) {
                    // refLevels stores getMin values, which include the ref offset; setMin strips
                    // it again when a level is read back.
                    long refLevel = getMin(OrientationEnum.VERTICAL);
                    long attenuation = getAttenuationLongValue();
                    _activeFrequencyMerge.refLevels.clear();
                    _activeFrequencyMerge.attenuation.clear();
                    for (int i = 0; i < _activeFrequencyMerge.ranges.size(); i++) {
                        _activeFrequencyMerge.refLevels.add(refLevel);
                        _activeFrequencyMerge.attenuation.add(attenuation);
                    }
                } else {
                    // Only range 0's level survives the switch back. The lists are rebuilt the
                    // next time split ref level is enabled.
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

    public boolean getFrequencyMergesSplitRefLevel() {
        return _frequencyMergesSplitRefLevel;
    }

    public void addFrequencyMergesSplitViewUpdatedEventHandler(Handler frequencyMergesSplitViewUpdatedEventHandler) {
        // The list is created on first add; code 17 is sent when split view changes.
        if (_frequencyMergesSplitViewUpdatedEventHandler == null) {
            _frequencyMergesSplitViewUpdatedEventHandler = new ArrayList<>();
        }
        _frequencyMergesSplitViewUpdatedEventHandler.add(frequencyMergesSplitViewUpdatedEventHandler);
    }

    /**
     * Not suppressed by mute mode, unlike the merge-change event.
     */
    private void sendFrequencyMergesSplitViewUpdatedEventMessage() {
        if (_frequencyMergesSplitViewUpdatedEventHandler == null) return;
        for (int i = 0; i<_frequencyMergesSplitViewUpdatedEventHandler.size(); i++) {
            Handler handler = _frequencyMergesSplitViewUpdatedEventHandler.get(i);
            handler.sendEmptyMessage(17);
        }
    }

    public void addFrequencyMergesSplitRefLevelUpdatedEventHandler(Handler frequencyMergesSplitRefLevelUpdatedEventHandler) {
        // The list is created on first add; code 18 is sent when per-range ref levels change.
        if (_frequencyMergesSplitRefLevelUpdatedEventHandler == null) {
            _frequencyMergesSplitRefLevelUpdatedEventHandler = new ArrayList<>();
        }
        _frequencyMergesSplitRefLevelUpdatedEventHandler.add(frequencyMergesSplitRefLevelUpdatedEventHandler);
    }

    private void sendFrequencyMergesSplitRefLevelUpdatedEventMessage() {
        if (_frequencyMergesSplitRefLevelUpdatedEventHandler == null) return;
        for (int i = 0; i<_frequencyMergesSplitRefLevelUpdatedEventHandler.size(); i++) {
            Handler handler = _frequencyMergesSplitRefLevelUpdatedEventHandler.get(i);
            handler.sendEmptyMessage(18);
        }
    }
    public String getFrequencyMergeTitle() {
        // Base name of the editable merge file without its extension, or "" when there is no file.
        if (_editableFrequencyMergeFile == null) return "";
        return FilenameUtils.getBaseName(_editableFrequencyMergeFile.getName());
    }

    public void setFrequencyMergeTitle(String value) {
        // Renames the editable merge file to <merges root>/<value>.fmf. Nothing happens when there
        // is no file, the name is unchanged, or the target already exists. Failures are only
        // logged.
        if (_editableFrequencyMergeFile == null) return;
        String oldName = FilenameUtils.getBaseName(_editableFrequencyMergeFile.getName());
        String oldPath = _editableFrequencyMergeFile.getPath();
        if (oldName.contentEquals(value)) return;
        File newFile = new File(getFrequencyMergesRootDirectory()+"/"+value+".fmf");
        // An existing target is left untouched, so a name already used by another merge is
        // refused.
        if (newFile.exists()) return;
        try {
            if (!ANDROID) {
                // Off Android, Files.move is used, and the field switches to the new file only
                // after the move succeeds.
                Files.move(_editableFrequencyMergeFile.toPath(),newFile.toPath());
                _editableFrequencyMergeFile = newFile;
            } else {
                // On Android the file is copied line by line and the old one removed
                StringBuilder text = new StringBuilder();
                // On the Android path the text is re-read line by line and written with CRLF after
                // each line, so the copy ends with CRLF and uses CRLF line endings throughout.
                FileInputStream fileInputStream = new FileInputStream(_editableFrequencyMergeFile.getPath());
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(fileInputStream));
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    text.append(line);
                    text.append("\r\n");
                }
                bufferedReader.close();
                // createNewFile returns false if the file appeared in the meantime; then nothing
                // is written or deleted.
                boolean success = newFile.createNewFile();
                if (success) {
                    FileOutputStream fileOutputStream = new FileOutputStream(newFile);
                    OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream);
                    outputStreamWriter.append(text.toString());
                    outputStreamWriter.close();
                    fileOutputStream.close();
                    // The field points at the new file only if deleting the old one succeeded. The
                    // delete below tries the old path once more.
                    success = _editableFrequencyMergeFile.delete();
                    if (success) {
                        _editableFrequencyMergeFile = newFile;
                    }
                    File fileForRemove = new File(oldPath);
                    if (fileForRemove.exists()) {
                        fileForRemove.delete();
                    }
                }
            }
        } catch (Exception e) {
            Log.i(TAG,e.toString());
        }
    }

    public long getFrequencyMergeRangeStartLongValue() {
        return _frequencyMergeRangeStart;
    }

    public double getFrequencyMergeRangeStart() {
        return (double) _frequencyMergeRangeStart/getDivider(OrientationEnum.HORIZONTAL);
    }

    public void setFrequencyMergeRangeStartLongValue(long value) {
        // No range check here; the Min and Max getters only report the bounds.
        _frequencyMergeRangeStart = value;
        sendNeedSaveMessage();
    }

    public void setFrequencyMergeRangeStart(double value) {
        // value is reused to hold the rounded scaled number before the cast.
        value = Math.round(value * getDivider(OrientationEnum.HORIZONTAL));
        setFrequencyMergeRangeStartLongValue((long) value);
    }

    public double getMinFrequencyMergeRangeStart() {
        return (double) _frequencyMergeRangeStartMin/getDivider(OrientationEnum.HORIZONTAL);
    }

    public double getMaxFrequencyMergeRangeStart() {
        return (double) _frequencyMergeRangeStartMax/getDivider(OrientationEnum.HORIZONTAL);
    }

    public long getFrequencyMergeRangeStopLongValue() {
        return _frequencyMergeRangeStop;
    }

    public double getFrequencyMergeRangeStop() {
        return (double) _frequencyMergeRangeStop/getDivider(OrientationEnum.HORIZONTAL);
    }

    public void setFrequencyMergeRangeStopLongValue(long value) {
        // Like the start setter, this stores the stop without checking it against the start or the
        // bounds.
        _frequencyMergeRangeStop = value;
        sendNeedSaveMessage();
    }

    public void setFrequencyMergeRangeStop(double value) {
        value = Math.round(value * getDivider(OrientationEnum.HORIZONTAL));
        setFrequencyMergeRangeStopLongValue((long) value);
    }

    public double getMinFrequencyMergeRangeStop() {
        return (double) _frequencyMergeRangeStopMin/getDivider(OrientationEnum.HORIZONTAL);
    }

    public double getMaxFrequencyMergeRangeStop() {
        return (double) _frequencyMergeRangeStopMax/getDivider(OrientationEnum.HORIZONTAL);
    }

    public void setShowRegions(boolean value) {
        // A change requests a save; no view event is sent.
        if (_showRegions != value) {
            _showRegions = value;
            sendNeedSaveMessage();
        }
    }

    public boolean getShowRegions() {
        return _showRegions;
    }

    public void setRegionsLocation(String value) {
        // A null stored location counts as different. A change requests a save and sends 19 to the
        // regions-location listener.
        if (_frequencyBandsLocation == null || !_frequencyBandsLocation.contentEquals(value)) {
            _frequencyBandsLocation = value;
            sendNeedSaveMessage();
            sendRegionsLocationUpdatedEventMessage();
        }
    }

    public String getRegionsLocation() {
        return _frequencyBandsLocation;
    }

    public void setRegionsLocationUpdatedEventHandler(Handler regionsLocationUpdatedEventHandler) {
        _regionsLocationUpdatedEventHandler = regionsLocationUpdatedEventHandler;
    }

    private void sendRegionsLocationUpdatedEventMessage() {
        if (_regionsLocationUpdatedEventHandler == null) return;
        _regionsLocationUpdatedEventHandler.sendEmptyMessage(19);
    }

    public String getRegionTitle() {
        // Title of the selected band, or "" when none is selected or found.
        if (_activeFrequencyBandId == -1) return "";
        FrequencyBand frequencyBand = getFrequencyBandById(_activeFrequencyBandId);
        if (frequencyBand == null) return "";
        return frequencyBand.title;
    }

    public void setRegionTitle(String value) {
        if (_activeFrequencyBandId == -1) return;
        FrequencyBand frequencyBand = getFrequencyBandById(_activeFrequencyBandId);
        if (frequencyBand == null) return;
        frequencyBand.title = value;
        sendNeedSaveMessage();
    }

    public long getRegionCenterLongValue() {
        // start + round((stop - start) / 2.0); for example 100,000,000 to 300,000,000 gives
        // 200,000,000. Returns 0 when nothing is selected.
        if (_activeFrequencyBandId == -1) return 0;
        FrequencyBand frequencyBand = getFrequencyBandById(_activeFrequencyBandId);
        if (frequencyBand == null) return 0;
        long startFrequency = frequencyBand.startFrequency;
        long stopFrequency = frequencyBand.stopFrequency;
        return startFrequency+(long)Math.round((stopFrequency-startFrequency)/2.0);
    }

    public double getRegionCenter() {
        long value = getRegionCenterLongValue();
        return (double) value/getDivider(OrientationEnum.HORIZONTAL);
    }

    public void setRegionCenter(double value) {
        // Keeps the band width and centers the band on value, shifted to stay within the
        // horizontal limits. Levels are then recomputed, because overlaps may have changed.
        if (_activeFrequencyBandId == -1) return;
        value = Math.round(value*getDivider(OrientationEnum.HORIZONTAL));
        FrequencyBand frequencyBand = getFrequencyBandById(_activeFrequencyBandId);
        if (frequencyBand == null) return;
        long startFrequency = frequencyBand.startFrequency;
        long stopFrequency = frequencyBand.stopFrequency;
        long oldSpan = stopFrequency-startFrequency;
        // Example: center 200.0 with a width of 100,000,000 gives a start of 150,000,000.
        long start = (long)value-(long)Math.round(oldSpan/2.0);
        if (start < getMinLimit(OrientationEnum.HORIZONTAL)) start = getMinLimit(OrientationEnum.HORIZONTAL);
        if (start+oldSpan > getMaxLimit(OrientationEnum.HORIZONTAL)) start = getMaxLimit(OrientationEnum.HORIZONTAL)-oldSpan;
        frequencyBand.startFrequency = start;
        frequencyBand.stopFrequency = start+oldSpan;
        updateFrequencyBandsLevels(_frequencyBands);
        sendNeedSaveMessage();
    }

    public double getMinRegionCenter() {
        // Lowest center that keeps the band inside the limits: (min limit + width / 2) / divider.
        if (_activeFrequencyBandId == -1) return 0;
        FrequencyBand frequencyBand = getFrequencyBandById(_activeFrequencyBandId);
        if (frequencyBand == null) return 0;
        double startFrequency = frequencyBand.startFrequency;
        double stopFrequency = frequencyBand.stopFrequency;
        double oldSpan = stopFrequency-startFrequency;
        return (getMinLimit(OrientationEnum.HORIZONTAL)+oldSpan/2.0)/getDivider(OrientationEnum.HORIZONTAL);
    }

    public double getMaxRegionCenter() {
        // Highest center that keeps the band inside the limits: (max limit - width / 2) / divider.
        if (_activeFrequencyBandId == -1) return 0;
        FrequencyBand frequencyBand = getFrequencyBandById(_activeFrequencyBandId);
        if (frequencyBand == null) return 0;
        double startFrequency = frequencyBand.startFrequency;
        double stopFrequency = frequencyBand.stopFrequency;
        double oldSpan = stopFrequency-startFrequency;
        return (getMaxLimit(OrientationEnum.HORIZONTAL)-oldSpan/2.0)/getDivider(OrientationEnum.HORIZONTAL);
    }

    public long getRegionSpanLongValue() {
        // Width of the selected band in scaled units, or 0.
        if (_activeFrequencyBandId == -1) return 0;
        FrequencyBand frequencyBand = getFrequencyBandById(_activeFrequencyBandId);
        if (frequencyBand == null) return 0;
        long start = frequencyBand.startFrequency;
        long stop = frequencyBand.stopFrequency;
        return stop-start;
    }

    public double getRegionSpan() {
        long value = getRegionSpanLongValue();
        return (double) value/getDivider(OrientationEnum.HORIZONTAL);
    }

    public void setRegionSpan(double value) {
        // Resizes around the current center. The width is rounded and clamped to [0, max limit -
        // min limit], the start is raised to the min limit if needed, and if the band would then
        // pass the max limit the width is reduced instead of the start being moved.
        if (_activeFrequencyBandId == -1) return;
        value = Math.round(value*getDivider(OrientationEnum.HORIZONTAL));
        if (value < 0) value = 0;
        FrequencyBand frequencyBand = getFrequencyBandById(_activeFrequencyBandId);
        if (frequencyBand == null) return;
        long startFrequency = frequencyBand.startFrequency;
        long stopFrequency = frequencyBand.stopFrequency;
        long minLimit = getMinLimit(OrientationEnum.HORIZONTAL);
        long maxLimit = getMaxLimit(OrientationEnum.HORIZONTAL);
        long max = (maxLimit-minLimit);
        if (value > max) value = max;
        long center = startFrequency+(long)Math.round((stopFrequency-startFrequency)/2.0);
        long start = center-(long)Math.round(value/2.0);
        if (start < minLimit) start = minLimit;
        // Example: with max limit 6,000,000,000, start 5,950,000,000 and width 100,000,000, the
        // width becomes 50,000,000.
        if (start+value > maxLimit) value = maxLimit-start;
        frequencyBand.startFrequency = start;
        frequencyBand.stopFrequency = start+(long)value;
        updateFrequencyBandsLevels(_frequencyBands);
        sendNeedSaveMessage();
    }

    public double getMinRegionSpan() {
        return 0;
    }

    public double getMaxRegionSpan() {
        // Widest band allowed: the whole horizontal limit range.
        double minLimit = getMinLimit(OrientationEnum.HORIZONTAL);
        double maxLimit = getMaxLimit(OrientationEnum.HORIZONTAL);
        return (maxLimit-minLimit)/getDivider(OrientationEnum.HORIZONTAL);
    }

    public long getRegionStartLongValue() {
        if (_activeFrequencyBandId == -1) return 0;
        FrequencyBand frequencyBand = getFrequencyBandById(_activeFrequencyBandId);
        if (frequencyBand == null) return 0;
        return frequencyBand.startFrequency;
    }

    public double getRegionStart() {
        long value = getRegionStartLongValue();
        return (double) value/getDivider(OrientationEnum.HORIZONTAL);
    }

    public void setRegionStart(double value) {
        // Moves the band while keeping its width, clamped to the horizontal limits.
        if (_activeFrequencyBandId == -1) return;
        FrequencyBand frequencyBand = getFrequencyBandById(_activeFrequencyBandId);
        if (frequencyBand == null) return;
        long startFrequency = frequencyBand.startFrequency;
        long stopFrequency = frequencyBand.stopFrequency;
        long oldSpan = stopFrequency-startFrequency;
        long start = (long) Math.round(value*getDivider(OrientationEnum.HORIZONTAL));
        if (start < getMinLimit(OrientationEnum.HORIZONTAL)) start = getMinLimit(OrientationEnum.HORIZONTAL);
        if (start+oldSpan > getMaxLimit(OrientationEnum.HORIZONTAL)) start = getMaxLimit(OrientationEnum.HORIZONTAL)-oldSpan;
        frequencyBand.startFrequency = start;
        frequencyBand.stopFrequency = start+oldSpan;
        updateFrequencyBandsLevels(_frequencyBands);
        sendNeedSaveMessage();
    }

    public double getMinRegionStart() {
        // Lowest allowed start: the horizontal min limit.
        return (double) getMinLimit(OrientationEnum.HORIZONTAL)/getDivider(OrientationEnum.HORIZONTAL);
    }

    public double getMaxRegionStart() {
        // Highest start that keeps the current width inside: max limit - width.
        if (_activeFrequencyBandId == -1) return 0;
        FrequencyBand frequencyBand = getFrequencyBandById(_activeFrequencyBandId);
        if (frequencyBand == null) return 0;
        double startFrequency = frequencyBand.startFrequency;
        double stopFrequency = frequencyBand.stopFrequency;
        double oldSpan = stopFrequency-startFrequency;
        return (getMaxLimit(OrientationEnum.HORIZONTAL)-oldSpan)/getDivider(OrientationEnum.HORIZONTAL);
    }

    public long getRegionStopLongValue() {
        if (_activeFrequencyBandId == -1) return 0;
        FrequencyBand frequencyBand = getFrequencyBandById(_activeFrequencyBandId);
        if (frequencyBand == null) return 0;
        return frequencyBand.stopFrequency;
    }

    public double getRegionStop() {
        long value = getRegionStopLongValue();
        return (double) value/getDivider(OrientationEnum.HORIZONTAL);
    }

    public void setRegionStop(double value) {
        // Only the stop changes, and only the max limit is enforced. A stop below the start is
        // swapped into order by updateFrequencyBandsLevels.
        if (_activeFrequencyBandId == -1) return;
        FrequencyBand frequencyBand = getFrequencyBandById(_activeFrequencyBandId);
        if (frequencyBand == null) return;
        long stop = (long) Math.round(value*getDivider(OrientationEnum.HORIZONTAL));
        if (stop > getMaxLimit(OrientationEnum.HORIZONTAL)) stop = getMaxLimit(OrientationEnum.HORIZONTAL);
        frequencyBand.stopFrequency = stop;
        updateFrequencyBandsLevels(_frequencyBands);
        sendNeedSaveMessage();
    }

    public double getMinRegionStop() {
        // Min limit + current width. The stop setter does not enforce this bound.
        if (_activeFrequencyBandId == -1) return 0;
        FrequencyBand frequencyBand = getFrequencyBandById(_activeFrequencyBandId);
        if (frequencyBand == null) return 0;
        double startFrequency = frequencyBand.startFrequency;
        double stopFrequency = frequencyBand.stopFrequency;
        double oldSpan = stopFrequency-startFrequency;
        return (getMinLimit(OrientationEnum.HORIZONTAL)+oldSpan)/getDivider(OrientationEnum.HORIZONTAL);
    }

    public double getMaxRegionStop() {
        return getMaxLimit(OrientationEnum.HORIZONTAL)/getDivider(OrientationEnum.HORIZONTAL);
    }

    public int getRegionColor() {
        // Packed color of the selected band, or 0 when none is selected.
        if (_activeFrequencyBandId == -1) return 0;
        FrequencyBand frequencyBand = getFrequencyBandById(_activeFrequencyBandId);
        if (frequencyBand == null) return 0;
        return frequencyBand.getColor();
    }

    public void setRegionColor(int value) {
        // Changes the band's color and requests a save; levels are unaffected.
        if (_activeFrequencyBandId == -1) return;
        FrequencyBand frequencyBand = getFrequencyBandById(_activeFrequencyBandId);
        if (frequencyBand == null) return;
        frequencyBand.setColor(value);
        sendNeedSaveMessage();
    }

    public String getRegionRootDirectory() {
        return _regionRootDirectory;
    }

    public void setRegionRootDirectory(String value) {
        // An unchanged directory is ignored; a change refreshes the menu and requests a save.
        if (_regionRootDirectory != null && _regionRootDirectory.contentEquals(value)) return;
        _regionRootDirectory = value;
        sendNeedUpdateMenuMessage();
        sendNeedSaveMessage();
    }

    public String getRegionRootDirectoryDefault() {
        return "";
    }

    public void setGeneratorIsOn(boolean value) {
        // Re-applies the state even when it is unchanged. Turning off also turns the tracking
        // generator off; turning on pushes generator-on, the tracking frequency and the current
        // amplitude to the device. _programModeChangedHandler depends on this re-send.
        if (_generatorIsOn != value) {
            _generatorIsOn = value;
        }
        // setTrackingGenerator(false) returns at once when the tracking generator is already off,
        // which ends the mutual call between the two setters.
        if (!_generatorIsOn) setTrackingGenerator(false);
        if (_dataManager != null) {
            if (_generatorIsOn) {
                _dataManager.generatorOn();
                _dataManager.setTrackingGeneratorFrequency(getTrackingGeneratorFrequencyLongValue(),null);
                setTrackingGeneratorAmplitude(getTrackingGeneratorAmplitude());
            } else {
                _dataManager.generatorOff();
            }
        }
        sendSettingsChangeMessage();
        sendNeedUpdateMenuMessage();
    }

    public boolean getGeneratorIsOn() {
        return _generatorIsOn;
    }

    public void setTrackingGeneratorWorking(boolean value) {
        // As with setGeneratorIsOn, the comparison only guards the assignment; the device and
        // listeners are updated on every call.
        if (_trackingGeneratorWorking != value) {
            _trackingGeneratorWorking = value;
        }
        if (_dataManager != null) {
            if (_trackingGeneratorWorking) {
                _dataManager.generatorOn();
            } else {
                _dataManager.generatorOff();
            }
        }
        sendTrackingGeneratorStateChange();
        sendSettingsChangeMessage();
        sendNeedUpdateMenuMessage();
    }

    public boolean getTrackingGeneratorWorking() {
        return _trackingGeneratorWorking;
    }

    public void setTrackingGenerator(boolean value) {
        // Acts only on a real change. When turning off, normalizations are reset; if the generator
        // was not 'working' it is switched off and the working flag set back to true; if the
        // generator is still on, the tracking frequency is re-sent; and the span is trimmed to the
        // new max span. When turning on, the generator is switched on and marked working.
        if (_trackingGenerator != value) {
            _trackingGenerator = value;
            // The field is updated before setGeneratorIsOn is called, so its nested
            // setTrackingGenerator(false) sees no change and returns.
            if (!_trackingGenerator) {
                _trackingSettings.resetAllNormalizations();
                if (!_trackingGeneratorWorking) {
                    setGeneratorIsOn(false);
                    _trackingGeneratorWorking = true;
                }
                if (getGeneratorIsOn()) {
                    if (_dataManager != null) _dataManager.setTrackingGeneratorFrequency(getTrackingGeneratorFrequencyLongValue(),null);
                }
                // updateSpan shrinks the horizontal span if it now exceeds getMaxSpan.
                updateSpan();
            } else {
                setGeneratorIsOn(true);
                _trackingGeneratorWorking = true;
            }
            sendViewInfoChangeMessage("ref");
            sendViewInfoChangeMessage("att");
            sendTrackingGeneratorStateChange();
            sendNeedUpdateMenuMessage();
            sendSettingsChangeMessage();
            checkTrackingGeneratorLevel();
        }
    }

    public boolean getTrackingGenerator() {
        return _trackingGenerator;
    }

    public void setTrackingGeneratorMeasurementType(int measurementType) {
        // Switching to or from type 0 discards normalizations, while switching between two nonzero
        // types keeps them by copying calibrations. While an S11 or SWR measurement runs, the
        // analyzer, generator and tracking attenuations are zeroed.
        if (measurementType == _trackingGeneratorMeasurementType) return;
        boolean needCopyCalibration = false;
        if (_trackingGeneratorMeasurementType == 0 || measurementType == 0) {
            _trackingGeneratorMeasurementType = measurementType;
            _trackingSettings.resetAllNormalizations();
        } else {
            _trackingGeneratorMeasurementType = measurementType;
            needCopyCalibration = true;
        }
        if (needCopyCalibration) _trackingSettings.copyCalibrations();
        // The zeroing only happens with a DataManager attached; without one, even the stored
        // tracking attenuation index stays as it is.
        if (_trackingSettings.isS11MeasurementInProcess() || _trackingSettings.isSwrMeasurementInProcess()) {
            if (_dataManager != null) {
                _dataManager.setAttenuation(0L);
                _dataManager.setGeneratorAttenuation(0L);
                setAnalyzerAttenuationForTracking(0);
            }
        }
        sendViewInfoChangeMessage("att");
        sendTrackingGeneratorStateChange();
        sendSettingsChangeMessage();
        sendNeedSaveMessage();
    }

    public int getTrackingGeneratorMeasurementType() {
        return _trackingGeneratorMeasurementType;
    }

    public HashMap<Integer,String> getTrackingGeneratorMeasurementTypeEnum() {
        return TrackingGeneratorMeasurementTypeEnum.getDictionary();
    }

    /**
     * Возвращает частоту выходного сигнала трекинг-генератора
     */
    public long getTrackingGeneratorFrequencyLongValue() {
        // 0 means unset: the first read adopts the current center and keeps it.
        if (_trackingGeneratorFrequency == 0) {
            _trackingGeneratorFrequency = getCenterLongValue();
        }
        return _trackingGeneratorFrequency;
    }

    public double getTrackingGeneratorFrequency() {
        // Display value of the tracking frequency, which may trigger the lazy center adoption
        // above.
        return (double)getTrackingGeneratorFrequencyLongValue() / getDivider(OrientationEnum.HORIZONTAL);
    }

    public void setTrackingGeneratorFrequency(double aValue) {
        // The cast truncates rather than rounds, unlike most double setters here: 1.9999999 x
        // 1,000,000 gives 1,999,999.
        setTrackingGeneratorFrequencyLongValue((long) (aValue * getDivider(OrientationEnum.HORIZONTAL)));
    }

    /**
     * Stores the frequency and sends it to the device with a device-type argument chosen from
     * program-mode bits. Any of 0x8, 0x10, 0x40 or 0x80 combined with 0x20 gives 15, combined with
     * 0x100 gives 24, and combined with 0x4 gives 6; otherwise the plain call is used. In
     * generator mode the window is also recentered on the value.
     */
    public void setTrackingGeneratorFrequencyLongValue(long aValue) {
        // Проверяем если программа генератор, то эти значения выкидываются на Центр
        int programMode = ProgramModeManager.getInstance().getProgramMode();
        if (ProgramModeManager.isGenerator(programMode)) {
            setCenter((double) aValue / getDivider(OrientationEnum.HORIZONTAL));
        }

        // А эти можно менять всегда
        _trackingGeneratorFrequency = aValue;
        // The last center is set to this value, so updateTrackingGeneratorFrequency compares later
        // centers against it.
        _trackingGeneratorLastCenterFrequency = _trackingGeneratorFrequency;

        if (_dataManager != null) {
            // The first matching group wins, so a mode with both 0x20 and 0x100 gets 15.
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
        // With a merge active, the max center is on the virtual axis, and
        // Util.virtualFrequencyToReal maps it to a real frequency.
        if ((getActiveFrequencyMerge() == null))
            return getMaxCenter();
        else
            return Util.virtualFrequencyToReal(this, (long) (getMaxCenter() * getDivider(OrientationEnum.HORIZONTAL))) / (double)getDivider(OrientationEnum.HORIZONTAL);
    }

    public int getAnalyzerAttenuationForNormalizedTracking() {
        // Returns the index, not the scaled attenuation.
        return _analyzerAttenuationForNormalizedTrackingIndex;
    }

    public long getAnalyzerAttenuationForNormalizedTrackingLongValue() {
        return getAmplitudeLongValueByAnalyzerAttenuationForNormalizedTrackingEnum(_analyzerAttenuationForNormalizedTrackingIndex);
    }

    private long getAmplitudeLongValueByAnalyzerAttenuationForNormalizedTrackingEnum(int value) {
        // Index n maps to -n x 100; for example 10 gives -1,000 (-10 displayed).
        return value * -1 * getDivider(OrientationEnum.VERTICAL);
    }

    public void setAnalyzerAttenuationForNormalizedTracking(int aValue) {
        // No save request; the stream, the menu and the 'att' view are refreshed.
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
        // Same -n x 100 mapping for the non-normalized tracking index.
        return getAmplitudeLongValueByAnalyzerAttenuationForTrackingEnum(_analyzerAttenuationForTrackingIndex);
    }

    private long getAmplitudeLongValueByAnalyzerAttenuationForTrackingEnum(int value) {
        return value * -1 * getDivider(OrientationEnum.VERTICAL);
    }

    public void setAnalyzerAttenuationForTracking(int aValue) {
        // Like the normalized setter: stored without a save request, then the stream, menu and
        // 'att' view are refreshed.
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
        // During an S11 or SWR measurement the level is fixed at -1,500, whatever index is chosen.
        if (_trackingSettings.isS11MeasurementInProcess() || _trackingSettings.isSwrMeasurementInProcess()) {
            return -15L * getDivider(OrientationEnum.VERTICAL);
        }
        return getAmplitudeLongValueByTrackingGeneratorAmplitudeEnum(_trackingGeneratorAmplitude);
    }

    private long getAmplitudeLongValueByTrackingGeneratorAmplitudeEnum(int value) {
        // Index n from 0 to 10 maps to -(15 + n) x 100; for example 5 gives -2,000. Any other
        // index returns 0.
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

    /**
     * Outside generator mode, stores the index and sends the device a generator attenuation of
     * 1,500 plus the table level, so index 0 sends 0 and index 5 sends -500. The device-type
     * argument follows the same 0x20 and 0x100 bit groups as the frequency setter (15, 24 or
     * none). In generator mode, aValue is passed to setMax as the vertical top instead.
     */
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
        // A change requests a save but sends no view event.
        if (_showRelativePowerInMarkerTable != aValue) {
            _showRelativePowerInMarkerTable = aValue;
            sendNeedSaveMessage();
        }
    }

    public boolean getShowRelativePowerInMarkerTable() {
        return _showRelativePowerInMarkerTable;
    }

    /**
     * Makes the generator follow the window center (setMin calls this in generator mode). It
     * retunes only when the center has moved more than 10 units, rounding to a grid that gets
     * finer as the span shrinks: 1,000,000 above a 10,000,000 span, 100,000 above 5,000,000,
     * 10,000 above 1,000,000, otherwise 1,000. Example: center 1,234,567,890 with span 3,000,000
     * gives 1,234,570,000.
     */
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

            // The device is told only when the rounded value differs, and through
            // setGeneratorFrequency rather than the tracking-frequency call.
            if (_trackingGeneratorFrequency != tgFrequency) {
                _trackingGeneratorFrequency = tgFrequency;
                if (_dataManager != null)
                    _dataManager.setGeneratorFrequency(_trackingGeneratorFrequency, null);
            }
        }
    }

    /**
     * Maps the vertical top, rounded to whole display units, onto the 0..10 index: -15 or above
     * gives 0, -16 to -24 give 1 to 9, and -25 or below gives 10. Returns true only when the index
     * changed, which tells setMin to push it. Example: -1,560 rounds to -16 (index 1), and -1,550
     * rounds to -15 (index 0).
     */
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

    public void addTrackingGeneratorStateChangeHandler(Handler aHandler) {
        // The list is created on first add; the same handler may be added twice.
        if (_trackingGeneratorStateChangeHandler == null) {
            _trackingGeneratorStateChangeHandler = new ArrayList<Handler>( );
        }
        _trackingGeneratorStateChangeHandler.add(aHandler);
    }

    private void sendTrackingGeneratorStateChange() {
        // Sends 14 unless muted. A handler that throws is logged, and the remaining handlers are
        // still notified.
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
        // A null stored value counts as different; a change refreshes the menu and requests a
        // save.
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
        // A change refreshes the menu and requests a save.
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
        // Sends the update-markers event (13) instead of the marker event.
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
        // After switching type, renumbers the markers 0, 1, 2 and so on in their current id order.
        if (markerType == _markersManager.getMarkerType()) {
            return;
        }
        _markersManager.setMarkerType(markerType);
        int markerId = 0;
        int key = getMinMarkerId();
        // getNextMarkerId is called with the old key before the marker's id is overwritten, so the
        // walk follows the original order. Integer.MAX_VALUE marks the end of the walk.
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
        // While auto peak or auto multi-peak is on, type 0 is reported whatever type is stored.
        if (getAutoPeak() || getAutoMultiPeak()) {
            return 0;
        }
        return _markersManager.getMarkerType();
    }

    public HashMap<Integer, String> getMarkerTypeEnum() {
        return MarkerTypeEnum.getDictionary();
    }


    public void initNeedUpdateMarkersHandler(Handler aHandler) {
        // Adds to the list without a duplicate check, so a handler added twice is notified twice.
        _needUpdateMarkersHandlers.add(aHandler);
    }

    private void sendNeedUpdateMarkers(){
        // Sends 13 to each handler unless muted.
        if (_muteMode) return;
        for (Handler handler : _needUpdateMarkersHandlers) {
            handler.sendEmptyMessage(13);
        }
    }

    public void setMultiPeakNumber(int value) {
        // No bounds check here, unlike the increment and decrement methods.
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
        // Capped at the max. A change requests a save and sends peak event 2.
        if (_multiPeakNumber >= _multiPeakNumberMax) {
            return;
        }
        _multiPeakNumber++;
        sendNeedSaveMessage();
        sendPeakEventMessage(2);
    }

    public void decMultiPeakNumber() {
        // Floored at the min, with the same save request and peak event 2.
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
        // Turning any peak mode on or off also shows markers and clears the other peak flags. Peak
        // events 1 and then 0 are sent.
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
        // Auto peak clears the single and multi-peak flags and sends only peak event 1.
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
        // Signal tracking stops any running trace and clears auto signal track; the peak flags are
        // left alone.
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
        // Only the flag changes and peak event 1 is sent; markers and the other flags are
        // untouched.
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
        // Single multi-peak follows the same exclusive pattern as single peak, sending events 1
        // and then 0.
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
        // Auto multi-peak clears the other peak flags and sends peak event 1.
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
        // Does nothing until initPeakEventHandler has set a handler.
        if (_peakEventHandler == null) {
            return;
        }
        _peakEventHandler.sendEmptyMessage(peakMessageCode);
    }

    public void setTracingType(int value) {
        // A change requests a save and sends trace event 7.
        if (value == _tracingType) {
            return;
        }
        _tracingType = value;
        sendNeedSaveMessage();
        sendTraceEventMessage(7);
    }

    public int getTracingType() {
        return _tracingType;
    }

    public HashMap<Integer, String> getTracingTypeEnum() {
        return TracingTypeEnum.getDictionary();
    }
        
    //region Average

    public void startAverage() {
        // The other tracing modes are stopped first with the final code 0 suppressed; then code 1
        // is sent, the flag set and auto signal track switched off. Each stop method inside
        // stopTracing still sends its own 0.
        stopTracing(true); // Stop tracing
        sendTraceEventMessage(1);
        _average = true;
        _autoSignalTrack = false;
    }

    public void stopAverage() {
        // Sends 0 before clearing the flag, even when average was not running.
        sendTraceEventMessage(0);
        _average = false;
    }

    public boolean getAverage() {
        return _average;
    }

    public int getAverageCount() {
        // 2^base: the default base 3 gives 8.
        return (int)Math.pow(2, (double)_averageBase);
    }

    public void setAverageCount(int value) {
        // Counts map back through log2; a count that is not one of its powers of two sets base 3.
        _averageBase = log2(value);
    }

    public int getAverageMinCount() {
        return (int)Math.pow(2, (double)_averageBaseMin);
    }

    public int getAverageMaxCount() {
        return (int)Math.pow(2, (double)_averageBaseMax);
    }

    public void incAverageBase() {
        // Capped at the max base. A change requests a save and sends trace event 5; the decrement
        // below sends 6.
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
        // Same start sequence as average, sending code 2 for max hold.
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
        // 2^base, like the other tracing counts.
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
        // Same start sequence, sending code 3 for min hold.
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
        // Same start sequence, except that the flag is set before code 4 is sent.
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
        // 2^base for spreading power.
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
        // stopTracing with the final code 0 enabled.
        stopTracing(false);
    }

    public void stopTracing(boolean muteMode) {
        // Resets the tracing level and stops all four modes. Each stop method sends 0, and
        // muteMode only drops the extra 0 at the end.
        _tracingLevel = 0;
        stopAverage();
        stopMaxHold();
        stopMinHold();
        stopSpreadingPower();
        if(!muteMode)
            sendTraceEventMessage(0);
    }

    public void incTracingLevel() {
        // Only counts; nothing is notified.
        ++_tracingLevel;
    }

    public void setTracingLevel(int value) {
        _tracingLevel = value;
    }

    public int getTracingLevel() {
        return _tracingLevel;
    }

    private int log2(int value) {
        // Maps 2 to 512 to exponents 1 to 9, 1024 to 0, and any other value to 3.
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
        // Returns the active mode's count. For max hold, min hold and spreading power it returns
        // -1 once the count reaches that mode's max: base 8 gives 256, which equals the max, so
        // -1. With no mode active both counts are 1, so the result is also -1. Average does not
        // return -1.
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
        // Does nothing until initTraceEventHandler has set a handler.
        if(_traceEventHandler == null)
            return;
        _traceEventHandler.sendEmptyMessage(value);
    }
    public void setSignalFrozen(boolean value) {
        // Without a DataManager the flag still changes but no pause or resume is sent, and a later
        // call with the same value will not send it either.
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
        // Asks the DataManager for one scan; does nothing without one.
        if(_dataManager == null)
            return;
        _dataManager.singleScan();
    }

    // <editor-fold desc="Language settings">
    public void setLanguage(int value) {
        // A change requests a save; no other listener is notified.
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

    public void setShowLeftPanelOnSplitView(boolean value) {
        // Both panel flags report through event 20, sent by sendShowLeftPanelOnSplitViewChange.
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
    
    public void addShowPanelOnSplitViewChangeHandler(Handler value) {
        // The list is created on first add; duplicates are allowed.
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
        // Sends 20 to each handler unless muted.
        if(_showPanelOnSplitViewChangeHandler == null || _muteMode)
            return;
        for(int i = 0; i < _showPanelOnSplitViewChangeHandler.size(); ++i) {
            Handler handler = _showPanelOnSplitViewChangeHandler.get(i);
            handler.sendEmptyMessage(20);
        }
    }
    //endregion

    public void setShowVerticalGridLines(boolean value) {
        // A change sends a settings change but no save request.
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
        // A change sends a settings change and requests a save.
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
        // Sent to the device when a DataManager is present; a save is requested either way.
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
        // Only stored and saved.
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
        // A null argument is ignored. An empty string replaces the stored value only when that
        // value is null, so "" does not erase a stored address.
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

    public void initMenuCoverGraphChangedHandler(Handler value) {
        _menuCoverGraphChangedHandler = value;
    }

    private void sendMenuCoverGraphChangedMessage() {
        // Sends 11 unless muted.
        if(_menuCoverGraphChangedHandler != null && !_muteMode)
            _menuCoverGraphChangedHandler.sendEmptyMessage(11);
    }

    public String getPresetRootDirectory() {
        return _presetRootDirectory;
    }

    public void setPresetRootDirectory(String value) {
        // Null-safe against the stored value; a change refreshes the menu and requests a save.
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

    public String getFileRootDirectory() {
        return _fileRootDirectory;
    }

    public void setFileRootDirectory(String value) {
        // Same rule as the preset directory.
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

    public void setShowPhantomSignal(boolean value) {
        // Turning it on also resumes the stream. Turning it off only saves and notifies stream
        // listeners.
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

    public String getFeaturesStoreEMail() {
        return _featuresStoreEMail;
    }

    public void setFeaturesStoreEMail(String value) {
        // Stored and saved without an equality check.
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
        // Resets the version state without notifying anyone; resetDeviceParams is the notifying
        // variant.
        _version = new Version();
        _versionOnServerUpdated = -1;
        _supportsNewScanAlgorithm = false;
    }

    public int getDeviceType() {
        return getDeviceType(true);
    }

    public int getDeviceType(boolean sendRequestToDevice) {
        int programMode = ProgramModeManager.getInstance().getProgramMode();
        // The type is requested only while it is unknown (0), when asked to, when the program mode
        // is not 1, and when a DataManager exists. The reply arrives later through
        // _getDeviceTypeHandler.
        if(_deviceType == 0 && sendRequestToDevice && programMode != 1 && _dataManager != null)
            _dataManager.getDeviceType(_getDeviceTypeHandler);
        return _deviceType;
    }

    public String getDeviceId() {
        // Same lazy pattern for the id; a null id is not requested.
        if(_deviceId != null && _deviceId.contentEquals("") && ProgramModeManager.getInstance().getProgramMode() != 1 && _dataManager != null)
            _dataManager.getDeviceId(_getDeviceIdHandler);
        return _deviceId;
    }

    public int getVersionOnServerUpdated() {
        // While -1, each read asks the device again until a reply is cached.
        if(_versionOnServerUpdated == -1 && _dataManager != null)
            _dataManager.getVersionUpdated(_getVersionUpdatedHandler);
        return _versionOnServerUpdated;
    }

    public void setVersionOnServerUpdated() {
        // Marks the server update flag as 1 both locally and on the device.
        _versionOnServerUpdated = 1;
        if(_dataManager != null)
            _dataManager.setVersionUpdated(1);
    }

    public void updateVersion() {
        // Requests the version unconditionally, unlike getVersion.
        if(_dataManager != null)
            _dataManager.getVersion(_getVersionHandler);
    }

    public void resetVersionOnServerUpdated() {
        // Asks the device again regardless of the cached value.
        if(_dataManager != null)
            _dataManager.getVersionUpdated(_getVersionUpdatedHandler);
    }

    void resetDeviceType() {
        // Package-private: forgets the type and asks the device again.
        _deviceType = 0;
        if(_dataManager != null)
            _dataManager.getDeviceType(_getDeviceTypeHandler);
    }

    public void resetDeviceParams() {
        // Returns every device-derived value to its unknown marker, so the lazy getters ask again.
        // The feature list and the DataManager's command list are emptied, and trial-left (16),
        // version-changed (12) and menu listeners are notified.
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
    //endregion

    public void initGetDeviceParamHandler(Handler value) {
        _getDeviceParamHandler = value;
    }

    private void sendGetVersionMessage() {
        // Each of these maps a device-info event to its code (4, 6, 7, 8) for the device-param
        // handler.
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
        // Does nothing until initGetDeviceParamHandler has set a handler.
        if (_getDeviceParamHandler == null)
            return;
        _getDeviceParamHandler.sendEmptyMessage(message);
    }

    public long getFrequencyGeneratorLongValue() {
        return _frequencyGeneratorValue;
    }

    public double getFrequencyGenerator() {
        return (double)_frequencyGeneratorValue/getDivider(OrientationEnum.HORIZONTAL);
    }

    public void setFrequencyGeneratorLongValue(long value) {
        // Stored and sent to the device without range checks.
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

    public void setTrackingGeneratorFrequencyReSetting(boolean value) {
        // Forwarded to the DataManager without a save request.
        _trackingGeneratorFrequencyReSetting = value;
        if (_dataManager != null) _dataManager.setTrackingGeneratorFrequencyReSetting(_trackingGeneratorFrequencyReSetting);
    }

    public long getIntermediateFrequency() {
        // Device types 9, 12, 15, 18, 21 and 24 use the tracking-generator IF, and all other types
        // the analyzer IF. getDeviceType() may send a device request while the type is still 0.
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
        // Saved with a +500,000 shift, so a real value of 0 is stored as 500,000 and a saved 0 can
        // only mean no value, which the resume method skips.
        return _intermediateFrequencyForAnalyzer + Math.round(0.5 * _divider.x);
    }

    public void setIntermediateFrequencyForAnalyzerLongValueOnResume(long value) {
        // 0 means nothing was saved. Otherwise the 500,000 shift is removed: 1,000,000 becomes
        // 500,000.
        if (value == 0) return;
        setIntermediateFrequencyForAnalyzerLongValue(value - Math.round(0.5 * _divider.x));
    }

    public long getIntermediateFrequencyForTrackingGeneratorLongValueForSave() {
        // Same +500,000 shift for the tracking-generator IF.
        return _intermediateFrequencyForTrackingGenerator + Math.round(0.5 * _divider.x);
    }

    public void setIntermediateFrequencyForTrackingGeneratorLongValueOnResume(long value) {
        // Removes the shift again and skips a saved 0.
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
        // No range check. A change is reported, saved and makes stream listeners rebuild.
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
        // Same as the analyzer IF setter; the min and max limits read this value on each call.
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
        // Program mode bit 0x2 selects the SSA value.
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
        // Zero and unchanged values are ignored. The metering step is recomputed as rbw / divider
        // and the stream refreshed. Only _rbw is written.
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
        // A divider change keeps the rbw and recomputes the step: 400,000 / 4 = 100,000.
        if (value == _rbwDivider) return;

        _rbwDivider = value;
        updateMeteringStep();
        sendNeedSaveMessage();
    }

    public int getRBWDivider() {
        return _rbwDivider;
    }

    public void incRBWDivider() {
        // Kept within 2 to 200, with the same step recomputation.
        if (_rbwDivider >= _rbwDividerMax) return;
        ++_rbwDivider;
        updateMeteringStep();
        sendNeedSaveMessage();
    }

    public void decRBWDivider() {
        if (_rbwDivider <= _rbwDividerMin) return;
        --_rbwDivider;
        updateMeteringStep();
        sendNeedSaveMessage();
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
        // Zero is ignored. A new step recomputes the divider through updateRBWDivider, which may
        // also snap the step.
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
        // A change is saved and rebuilds the stream.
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
        // The fraction is dropped by the int cast, and no bounds are applied.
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
        // Truncated to int with no bounds; the change is saved and rebuilds the stream.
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
        // For device type 6 the generator frequency is re-sent, so the device receives it through
        // the calibrated or uncalibrated call that matches the new mode.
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
        // Program mode bit 0x2 selects the SSA start.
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
        // Writes only _attenuationStart, not the SSA value, and recomputes the attenuation without
        // pushing it to the device.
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
        // updateAttenuation is still called, although it reads only _attenuationStart or
        // _attenuationStartForSSA.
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
        // -1 means unknown. Only device type 3 is asked, so other types keep reporting -1.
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
        // Stored as given in seconds and sent as milliseconds (seconds x 1,000), to device type 3
        // only. No save is requested.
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
        // Raw stored reading, scaled by 1,000.
        return _analyzer_voltage_bat;
    }

    public double getAnalyzerVoltageBat() {
        // The displayed battery voltage comes from BatteryStateDetectManager, not from
        // _analyzer_voltage_bat, which only the long getter returns.
        return BatteryStateDetectManager.getInstance().getAnalyzerBatteryVoltage();
    }

    public void setAnalyzerVoltageBatLongValue(long value) {
        // Zero and repeated values are ignored, so a reading cannot be cleared back to 0 through
        // this setter.
        if (_analyzer_voltage_bat == value || value == 0) return;
        _analyzer_voltage_bat = value;
    }

    public void setAnalyzerVoltageBat(double doubleValue) {
        // Scaled by 1,000 with rounding: 3.3 becomes 3,300.
        long value = Math.round(doubleValue * 1000.0);
        setAnalyzerVoltageBatLongValue(value);
    }

    public long getAnalyzerVoltageUSBLongValue() {
        return _analyzer_voltage_usb;
    }

    public double getAnalyzerVoltageUSB() {
        // Dividing by 1,000 reverses the setter's scale: 5,000 becomes 5.0.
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
        // Like the analyzer group, the generator's battery voltage comes from
        // BatteryStateDetectManager.
        return BatteryStateDetectManager.getInstance().getGeneratorBatteryVoltage();
    }

    public void setGeneratorVoltageBatLongValue(long value) {
        // Same rule: zero and repeated values are ignored.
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
        // The tracking generator's battery reading also comes from BatteryStateDetectManager.
        return BatteryStateDetectManager.getInstance().getTrackingGeneratorBatteryVoltage();
    }

    public void setTrackingGeneratorVoltageBatLongValue(long value) {
        // Same setter rule as the other voltage groups.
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
        // The BP battery reading is taken from BatteryStateDetectManager too.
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

    public void setTrackingGeneratorBPVoltageUSB(double val) {
        long longValue = Math.round(val * 1000d);
        setTrackingGeneratorBPVoltageUSBLongValue(longValue);
    }

    public long getTrackingGeneratorBPVoltage3V3LongValue() { return _trackingGeneratorBP_voltage_3v3; }
    /**
     * 3,300 stored becomes 3.3 displayed.
     */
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
    /**
     * The calibrator's battery reading comes from BatteryStateDetectManager, not from the stored
     * field.
     */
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
    /**
     * Same pattern for the variant without amplifier.
     */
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
    /**
     * Universal device battery reading from BatteryStateDetectManager.
     */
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
    /**
     * Universal calibrator battery reading from BatteryStateDetectManager.
     */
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
        // Charge flags are plain stored booleans, set without any checks or events.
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

    /**
     * Snaps the metering step so it divides the rbw evenly and derives the divider: step = rbw /
     * round(rbw / step), divider = round(rbw / step), raised to the minimum 2 if needed. Example:
     * rbw 400,000 and step 150,000 give 400,000 / 150,000 = 2 (long division), so the step becomes
     * 200,000 and the divider 2. Program mode bit 0x2 selects which rbw is used.
     */
    public void updateRBWDivider()
    {
        int programMode = ProgramModeManager.getInstance().getProgramMode();
        long rbw = 0L;
        if(((programMode & 2) != 0)) {
            rbw = this._rbw_SSA;
        } else {
            rbw = this._rbw;
        }
        // Both divisions are integer divisions, so the step is truncated to a whole unit: rbw
        // 400,000 with a step of 3,000 gives 400,000 / 133 = 3,007.
        _meteringStep = rbw / Math.round(rbw / _meteringStep);
        _rbwDivider = Math.round(rbw / _meteringStep);
        // Example: a step of 300,000 gives 400,000 / 300,000 = 1, so the step becomes 400,000 and
        // the divider 1 < 2; the divider is then set to 2 and the step to 200,000.
        if(_rbwDivider < _rbwDividerMin) {
            _rbwDivider = _rbwDividerMin;
            _meteringStep = rbw / (long)_rbwDivider;
        }
        sendUpdateStreamEventMessage();
    }

    private void updateMeteringStep()
    {
        // Uses getRBWLongValue, so in SSA mode the step is _rbw_SSA / divider: 400,000 / 2 =
        // 200,000.
        _meteringStep = getRBWLongValue() / getRBWDivider();
        sendUpdateStreamEventMessage();
    }


    public void updateAttenuation() {
        // Recomputes without sending anything to the device.
        updateAttenuation(false);
    }
    public void updateAttenuation(boolean updateDevice) {
        // -1 selects the shared value rather than a merge range.
        updateAttenuation(updateDevice, -1);
    }

    /**
     * Derives the analyzer attenuation from the vertical top. It is 0 while the top, truncated to
     * whole display units, is at or below attenuation start + ref offset, and otherwise start +
     * offset - top, floored at the attenuation minimum. Example with start -2,000 and offset 0:
     * top -2,550 gives 0, top 0 gives -2,000, and top 1,500 gives -3,500, clamped to -3,000. df
     * selects a merge range.
     */
    public void updateAttenuation(boolean updateDevice, int df) {
        int programMode = ProgramModeManager.getInstance().getProgramMode();
        // Generator mode zeroes the attenuation but still sends the 'att' view info below.
        if (ProgramModeManager.isGenerator(programMode)) {
            // GENERATOR
            this._attenuation = 0L;
        } else {
            // SPECTRUM
            double refLevel = (double) getMax(OrientationEnum.VERTICAL, df) / getDivider(OrientationEnum.VERTICAL);

            // (long) truncates toward zero before rescaling: -25.5 becomes -25, so a top of -2,550
            // is treated as -2,500.
            long refLevelStep = (long) refLevel * getDivider(OrientationEnum.VERTICAL);

            boolean hasTrackingGenerator = getTrackingGenerator();
            boolean enabledTrackingGeneratorMeasurement = hasTrackingGenerator ? _trackingSettings.isTrackingMeasurementInProcess() : false;
            // While a tracking measurement runs, the attenuation is left as it is and even the
            // 'att' view info is skipped.
            if (enabledTrackingGeneratorMeasurement) {
                return;
            }

            // Program mode bit 0x2 selects the SSA start (-3,000 by default instead of -2,000).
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

            // getVersion may itself send a version request to the device.
            Version deviceSoftWareVersion = getVersion();
            boolean oldScanAlgorithm = !deviceSoftWareVersion.supportsNewScanAlgorithm() ||
                                       getUseOldScanAlgorithm();

            FrequencyMerge activeRange = getActiveFrequencyMerge();

            // A per-range attenuation is written only with a multi-range merge, a valid df and
            // split ref level on; otherwise the shared field changes.
            if((activeRange != null) && (activeRange.ranges != null) && (activeRange.ranges.size() > 1) && (df >= 0) &&
                (df < activeRange.refLevels.size()) && getFrequencyMergesSplitRefLevel()) {
                activeRange.attenuation.set(df, attenuation);
            } else {
                this._attenuation = attenuation;
            }

            // With the old scan algorithm the device receives the shared _attenuation. With the
            // new one only a stream update is sent.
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
        // Each handler is added once; indexOf keeps out duplicates.
        if(_getVoltageHandler == null) {
            _getVoltageHandler = new ArrayList<Handler>();
        }
        if(_getVoltageHandler.indexOf(handler) == -1) {
            _getVoltageHandler.add(handler);
        }
    }

    public void removeUpdateVoltageHandler(Handler handler) {
        // Removing an unknown handler does nothing.
        if(_getVoltageHandler == null) {
            _getVoltageHandler = new ArrayList<Handler>();
        }
        _getVoltageHandler.remove(handler);
    }

    public void sendUpdateVoltageMessage() {
        // Sends code 5 to each voltage listener.
        if(_getVoltageHandler == null) {
            return;
        }

        for(int i = 0; i < _getVoltageHandler.size(); i++) {
            Handler handler = _getVoltageHandler.get(i);
            handler.sendEmptyMessage(5);
        }
    }
    //-----------------------------------------------------------------------------------------------






    //--------------------SettingsManagerCalibration---------------------------------------------

    public void setCalibrationMeteringNumber(int value){
        // No bounds check here; the increment and decrement methods keep the count between 1 and
        // 20.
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
        // No bounds check. A change is saved and rebuilds the stream.
        if (_calibrationSpan == value) return;

        _calibrationSpan = value;
        sendNeedSaveMessage();
        sendUpdateStreamEventMessage();
    }
    public double getCalibrationSpan() {
        return (double)_calibrationSpan / getDivider(OrientationEnum.HORIZONTAL);
    }
    public void setCalibrationSpan(double doubleValue) {

        // Repeats the long setter's logic instead of delegating to it.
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
        // No bounds check; a change is saved and rebuilds the stream.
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
        // Returns the cached list at once, possibly null, and asks the device again while it is
        // missing or has fewer than 10 entries. The reply replaces the list and refreshes the
        // menu.
        if ((_generatorCalibrationFrequencyList == null ||
                _generatorCalibrationFrequencyList.size() < 10) && _dataManager != null) {
            _dataManager.getGeneratorCalibrationFrequencyList(_getGeneratorCalibrationFrequencyListHandler);
        }

        return _generatorCalibrationFrequencyList;
    }
    public ArrayList<CalibrationData> getGeneratorCalibrationList(){
        // Requested only while null. After a reset handler nulls the list, the next read fetches
        // it again.
        if (_generatorCalibrationList == null && _dataManager != null) {
            _dataManager.getGeneratorCalibrationList(_getGeneratorCalibrationListHandler);
        }

        return _generatorCalibrationList;
    }

    public ArrayList<Long> getGeneratorCalibrationAmplitudeList(){
        // The fixed list from initDefaultValues, holding plain whole values.
        return _generatorCalibrationAmplitudeList;
    }

    //Generator
    public long getGeneratorFrequencyLongValue(){
        return _generatorFrequency;
    }

    public void setGeneratorFrequencyLongValue(long value) {
        // Delegates without a completion handler.
        setGeneratorFrequencyLongValue(value, null);
    }

    public void setGeneratorFrequencyLongValue(long value, Handler completeHandler, int deviceType) {
        // Stores the value, then uses the uncalibrated device call when no-calibration mode is on.
        // This overload passes deviceType through.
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
        // Same choice between the calibrated and uncalibrated call, without a device type.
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

        // Rounds to scaled units; the min and max getters are not enforced here.
        long value = Math.round(doubleValue * getDivider(OrientationEnum.HORIZONTAL));
        setGeneratorFrequencyLongValue(value);
    }

    public double getMinGeneratorFrequency() {
        return (double)_generatorFrequencyMin / getDivider(OrientationEnum.HORIZONTAL);
    }

    public double getMaxGeneratorFrequency() {

        int programMode = ProgramModeManager.getInstance().getProgramMode();
        // Program mode bit 0x80 raises the max to 6,200,000,000.
        if ((programMode & 0x80) != 0) {
            return (double)_generatorFrequencyMax_SSA_UNIV / getDivider(OrientationEnum.HORIZONTAL);
        }

        return (double)_generatorFrequencyMax / getDivider(OrientationEnum.HORIZONTAL);
    }

    public void setUseGeneratorAutoOutputPower(boolean value){

        // Sent to the device as 1 or 0 only in program modes with bit 0x8, 0x10 or 0x20; otherwise
        // it is just stored. Only the menu is refreshed, with no save request.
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

        // An unchanged value is ignored; a change is sent to the device and saved.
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
        // No bounds check; a change is saved.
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
        // No bounds check; the value is pushed to the device with the given type and saved.
        _generatorAttenuation = value;
        if (_dataManager != null) {
            _dataManager.setGeneratorAttenuation(_generatorAttenuation, deviceType);
        }
        sendNeedSaveMessage();
    }
    public void setGeneratorAttenuationLongValue(long value){
        // Same as above without a device type.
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
    //----------------------------------------------------------------------------------------------------------------------






    //--------------------ADC Calibration---------------------------------------------

    public long getADCCalibrationFrequencyLongValue(){
        return _adcCalibrationFrequency;
    }
    public void setADCCalibrationFrequencyLongValue(long value) {
        // A change is saved and rebuilds the stream.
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
        // No bounds check; a change refreshes the menu and is saved.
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
        // Same pattern as the mechanical attenuation: no bounds check, menu refresh and save.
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
        // Values outside -10,000 to 0 are dropped silently, with no message sent.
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
        // No bounds check; a change refreshes the menu and is saved.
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
        // Same unchecked pattern for point 2's generator attenuation.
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
        // Point 2 amplitude uses the same silent -10,000 to 0 range filter.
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
        // No bounds check; a change refreshes the menu and is saved.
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
        // 0 means not yet read, so the device is asked. The cached value is returned at once.
        if (_referenceClockValue == 0 && _dataManager != null) {
            _dataManager.getReferenceClockValue(_getReferenceClkValueHandler);
        }
        return _referenceClockValue;
    }

    public double getReferenceClockValue()
    {
        // Display value of the cached field, without triggering a device read.
        return (double)_referenceClockValue / this.getDivider(OrientationEnum.HORIZONTAL);
    }

    public void setReferenceClockValueLongValue(long value)
    {
        // No range check; the 39,000,000 to 41,000,000 bounds are only reported by the Min and Max
        // getters. The value is sent to the device immediately.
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
        // Returns the live list 500, 100, 20, 5.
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
        // Stored and saved without a range check.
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
	
    public ArrayList<Long> getAnalyzerCalibrationFrequencyList()
    {
        // Asked for again while missing or shorter than 10 entries, like the generator list.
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
        // Requested only while null; the reply arrives through _getCalibrationListHandler.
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
        getAnalyzerCalibrationList(); // the analyzer calibration page reads its list when it opens
        return (double)_calibrationAttenuation / this.getDivider(OrientationEnum.VERTICAL);
    }

    public void setCalibrationAttenuationLongValue(long value)
    {
        // An unchanged value is ignored. A change recomputes the attenuation and is saved.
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
    // Battery Voltage
    public double getBatteryVoltageReferenceValue()
    {
        // Stored x 10,000: 45,000 is read back as 4.5.
        return (double)_batteryVoltageReferenceValue / 10000d;
    }

    public long getBatteryVoltageReferenceValueLongValue() {
        return _batteryVoltageReferenceValue;
    }

    public void setBatteryVoltageReferenceValue(double value)
    {
        // The cast truncates: 4.56789 becomes 45,678.
        this.setBatteryVoltageReferenceValueLongValue((long)(value * 10000d));
    }

    public void setBatteryVoltageReferenceValueLongValue(long value) {
        // No range check; the value is saved directly.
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
        // A change is saved and rebuilds the stream.
        if (_useOldScanAlgorithm != value) {
            _useOldScanAlgorithm = value;
            this.sendNeedSaveMessage();
            this.sendUpdateStreamEventMessage();
        }
    }

    public boolean getUseOldScanAlgorithm() {
        // True only when the user chose the old algorithm and the device supports the new one. On
        // devices without the new algorithm, updateAttenuation treats the old one as in use
        // anyway.
        return _useOldScanAlgorithm && _supportsNewScanAlgorithm;
    }

    public void setFirstScanRequest(boolean value) {
        // These scan request flags are only stored; nothing is notified.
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
        // A change is saved and rebuilds the stream.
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
        // Same save-and-rebuild pattern for test mode.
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
        // Same value as getAmplitudeRefLevel: the vertical top in display units.
        long max = this.getMax(OrientationEnum.VERTICAL);
        return (double) max / this.getDivider(OrientationEnum.VERTICAL);
    }

    public void setSwp(long value) {
        // Both sweep setters report under the 'swp' view info name.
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
        // File values request no save; only the view info is sent.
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

    public void setMuteMode(boolean value)
    {
        if (_muteMode && !value) // unmute
        {
            _muteMode = false;
            this.sendSettingsChangeMessage();
        }
        _muteMode = value;
    }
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
                        long trackingGeneratorAmplitude = 10 * this.getDivider(OrientationEnum.VERTICAL) + getAmplitudeLongValueByTrackingGeneratorAmplitudeEnum(_trackingGeneratorAmplitude);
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
                            long trackingGeneratorAmplitude = 10 * this.getDivider(OrientationEnum.VERTICAL) + getAmplitudeLongValueByTrackingGeneratorAmplitudeEnum(_trackingGeneratorAmplitude);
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

	public long getMinLimit(int orientation, boolean absolute) {
		if (_minLimit == null) {
			return 0;
		}

		if (!absolute && (getFileLoaded() || getActiveFrequencyMerge() != null)) {
			if (orientation == OrientationEnum.HORIZONTAL) {
				return _fileMinLimit.x + getFrequencyOffsetLongValue();
			}

			if (_trackingSettings.isSwrMeasurementInProcess()) {
				return Math.round(0.9 * getDivider(OrientationEnum.VERTICAL));
			} else {
				return _fileMinLimit.y + getRefOffsetLongValue();
			}
		} else {
			if (_trackingSettings.isTrackingGeneratorModeNormalized()) {
				TrackingGeneratorMode trackingGeneratorMode = null;
				if (_trackingSettings.isS21MeasurementInProcess()) {
					trackingGeneratorMode = _trackingSettings.getS21TrackingGeneratorMode();
				} else if (_trackingSettings.isS11MeasurementInProcess()) {
					trackingGeneratorMode = _trackingSettings.getS11TrackingGeneratorMode();
				} else if (_trackingSettings.isSwrMeasurementInProcess()) {
					trackingGeneratorMode = _trackingSettings.getSwrTrackingGeneratorMode();
				}

				if (trackingGeneratorMode != null) {
					if (orientation == OrientationEnum.HORIZONTAL) {
						return trackingGeneratorMode.getNormalizationBorderMinLimitX() + getFrequencyOffsetLongValue();
					}

					if (_trackingSettings.isSwrMeasurementInProcess()) {
						return Math.round(0.9 * getDivider(OrientationEnum.VERTICAL));
					} else {
						return _minLimit.y + getRefOffsetLongValue();
					}
				}
			}


			int programMode = ProgramModeManager.getInstance().getProgramMode();
			if (ProgramModeManager.isGenerator(programMode)) {
				if (orientation == OrientationEnum.HORIZONTAL) {
					return _minLimit.x + getFrequencyOffsetLongValue();
				}

				return _generatorMinLimit.y + getRefOffsetLongValue();
			} else if (ProgramModeManager.isTrackingGenerator(programMode) ||
					ProgramModeManager.isTrackingGeneratorBP(programMode) ||
					ProgramModeManager.isTrackingGeneratorCalibrator(programMode) ||
					ProgramModeManager.isTrackingGeneratorWithoutAmplifier(programMode) ||
					ProgramModeManager.isUniversalDevice(programMode) ||
					ProgramModeManager.isUniversalCalibratorDevice(programMode)) {
				if (orientation == OrientationEnum.HORIZONTAL) {
					long left = _minLimit.x + getFrequencyOffsetLongValue() +
							getIntermediateFrequencyForTrackingGeneratorLongValue();

					return left;
				}

				return _minLimit.y + getRefOffsetLongValue();
			} else {
				if (orientation == OrientationEnum.HORIZONTAL) {
					return _minLimit.x + getFrequencyOffsetLongValue();
				}

				return _minLimit.y + getRefOffsetLongValue();
			}
		}
	}

	public long getMaxLimit(int orientation) {
		return getMaxLimit(orientation, false);
	}

	public long getMaxLimit(int orientation, boolean absolute) {
		if (_maxLimit == null) {
			return 0;
		}

		long maxLimitX = 0;
		int programMode = ProgramModeManager.getInstance().getProgramMode();
		// universal device modes use their own horizontal limit
		if ((programMode & 0x80) != 0) {
			maxLimitX = _maxLimit_SSA_UNIV.x;
		} else {
			maxLimitX = _maxLimit.x;
		}

		if (!absolute && (getFileLoaded() || getActiveFrequencyMerge() != null)) {
			if (orientation == OrientationEnum.HORIZONTAL) {
				return _fileMaxLimit.x + getFrequencyOffsetLongValue();
			} else {
				if (_trackingSettings.isTrackingGeneratorModeNormalized()) {
					if (_trackingSettings.isSwrMeasurementInProcess()) {
						return 6 * getDivider(OrientationEnum.VERTICAL);
					} else {
						return 100 * getDivider(OrientationEnum.VERTICAL);
					}
				} else {
					return _fileMaxLimit.y + getRefOffsetLongValue();
				}
			}
		} else {
			if (_trackingSettings.isTrackingGeneratorModeNormalized()) {
				TrackingGeneratorMode trackingGeneratorMode = null;
				if (_trackingSettings.isS21MeasurementInProcess()) {
					trackingGeneratorMode = _trackingSettings.getS21TrackingGeneratorMode();
				} else if (_trackingSettings.isS11MeasurementInProcess()) {
					trackingGeneratorMode = _trackingSettings.getS11TrackingGeneratorMode();
				} else if (_trackingSettings.isSwrMeasurementInProcess()) {
					trackingGeneratorMode = _trackingSettings.getSwrTrackingGeneratorMode();
				}

				if (trackingGeneratorMode != null) {
					if (orientation == OrientationEnum.HORIZONTAL) {
						return trackingGeneratorMode.getNormalizationBorderMaxLimitX() +
								getFrequencyOffsetLongValue();
					} else {
						if (_trackingSettings.isSwrMeasurementInProcess()) {
							return 6 * getDivider(OrientationEnum.VERTICAL);
						} else {
							return 100 * getDivider(OrientationEnum.VERTICAL);
						}
					}
				}
			}


			if (ProgramModeManager.isGenerator(programMode)) {
				if (orientation == OrientationEnum.HORIZONTAL) {
					return maxLimitX + getFrequencyOffsetLongValue();
				}
				return _generatorMaxLimit.y + getRefOffsetLongValue();
			} else if (ProgramModeManager.isTrackingGenerator(programMode) ||
					ProgramModeManager.isTrackingGeneratorBP(programMode) ||
					ProgramModeManager.isTrackingGeneratorCalibrator(programMode) ||
					ProgramModeManager.isTrackingGeneratorWithoutAmplifier(programMode) ||
					ProgramModeManager.isUniversalDevice(programMode) ||
					ProgramModeManager.isUniversalCalibratorDevice(programMode)) {
				if (orientation == OrientationEnum.HORIZONTAL) {
					return maxLimitX + getFrequencyOffsetLongValue() -
							getIntermediateFrequencyForTrackingGeneratorLongValue();
				}

				return _maxLimit.y + getRefOffsetLongValue();
			} else {
				if (orientation == OrientationEnum.HORIZONTAL) {
					return maxLimitX + getFrequencyOffsetLongValue();
				}

				return _maxLimit_SSA.y + getRefOffsetLongValue();
			}
		}
	}

	public long getMinSpan(int orientation) {
		if (_minSpan == null) {
			return 0;
		}

		return orientation == OrientationEnum.HORIZONTAL ?
				_minSpan.x :
				_minSpan.y;
	}

	public long getMaxSpan(int orientation) {
		if (_maxSpan == null) {
			return 0;
		}

		long maxSpanX = 0;
		int programMode = ProgramModeManager.getInstance().getProgramMode();
		// universal device modes use their own horizontal span
		if ((programMode & 0x80) != 0) {
			maxSpanX = _maxSpan_SSA_UNIV.x;
		} else {
			maxSpanX = _maxSpan.x;
		}

		if (getFileLoaded()) {
			if (orientation == OrientationEnum.HORIZONTAL) {
				long fileSpan = _fileMaxLimit.x - _fileMinLimit.x;
				if (maxSpanX < fileSpan) {
					return maxSpanX;
				}

				return fileSpan;
			} else {
				long fileSpan = _fileMaxLimit.y - _fileMinLimit.y;

				return _maxSpan.y < fileSpan ?
						_maxSpan.y :
						fileSpan;
			}
		} else {
			if (_trackingSettings.isTrackingGeneratorModeNormalized()) {
				TrackingGeneratorMode trackingGeneratorMode = null;
				if (_trackingSettings.isS21MeasurementInProcess()) {
					trackingGeneratorMode = _trackingSettings.getS21TrackingGeneratorMode();
				} else if (_trackingSettings.isS11MeasurementInProcess()) {
					trackingGeneratorMode = _trackingSettings.getS11TrackingGeneratorMode();
				} else if (_trackingSettings.isSwrMeasurementInProcess()) {
					trackingGeneratorMode = _trackingSettings.getSwrTrackingGeneratorMode();
				}

				if (trackingGeneratorMode != null) {
					if (orientation == OrientationEnum.HORIZONTAL) {
						long normalizationSpan =  trackingGeneratorMode.getNormalizationBorderMaxLimitX() -
								trackingGeneratorMode.getNormalizationBorderMinLimitX();
						long trackingSpan = getMaxLimit(OrientationEnum.HORIZONTAL) - getMinLimit(OrientationEnum.HORIZONTAL);
						if (trackingSpan < normalizationSpan) {
							return trackingSpan;
						}

						return normalizationSpan;
					} else {
						return _maxSpan.y;
					}
				}
			}


			if (getTrackingGenerator() &&
					orientation == OrientationEnum.HORIZONTAL) {
				return getMaxLimit(OrientationEnum.HORIZONTAL) - getMinLimit(OrientationEnum.HORIZONTAL);
			} else {
				if (orientation == OrientationEnum.HORIZONTAL &&
						getActiveFrequencyMerge() != null) {
					long totalSpan = getActiveFrequencyMergeTotalLength();

					if (maxSpanX < totalSpan) {
						return maxSpanX;
					} else {
						return totalSpan;
					}
				}

				return orientation == OrientationEnum.HORIZONTAL ?
						maxSpanX :
						_maxSpan.y;
			}
		}
	}

	public void updateSpan() {
		long span = getSpanLongValue();
		long maxSpan = getMaxSpan(OrientationEnum.HORIZONTAL);
		if (span > maxSpan) {
			setSpan(maxSpan / getDivider(OrientationEnum.HORIZONTAL));
		}
	}

	public PointD getScaleFactor() {
		if (_scaleFactor == null) {
			return new PointD(1.0, 1.0);
		}

		return _scaleFactor;
	}

	public double getScaleFactor(int orientation) {
		if (_scaleFactor == null) {
			return 1.0;
		}

		return orientation == OrientationEnum.HORIZONTAL ?
				_scaleFactor.x :
				_scaleFactor.y;
	}

	public void setScaleFactor(int orientation, double scaleFactor) {
		if (getScaleFactor(orientation) != scaleFactor) {
			if (orientation == OrientationEnum.HORIZONTAL) {
				if (_scaleFactor.x != scaleFactor) {
					_scaleFactor.x = scaleFactor;
				}
			} else {
				if (_scaleFactor.y != scaleFactor) {
					_scaleFactor.y = scaleFactor;
				}
			}

			sendViewInfoChangeMessage("span");
		}
	}

	public PointL getStep() {
		if (_step == null) {
			return new PointL(0, 0);
		}

		return _step;
	}

	public long getStep(int orientation) {
		if (_step == null) {
			return getDefaultStep(orientation);
		}

		return orientation == OrientationEnum.HORIZONTAL ?
				_step.x :
				_step.y;
	}

	public void setStep(int orientation, long step) {
		if (orientation == OrientationEnum.HORIZONTAL) {
			_step.x = step;
		} else {
			_step.y = step;
			sendViewInfoChangeMessage("scale");
		}
	}

	public PointL getDefaultStep() {
		if (_defaultStep == null) {
			return new PointL(0, 0);
		}

		return _defaultStep;
	}

	public long getDefaultStep(int orientation) {
		if (_defaultStep == null) {
			return 0;
		}

		return orientation == OrientationEnum.HORIZONTAL ?
				_defaultStep.x :
				_defaultStep.y;
	}

	public PointD getDefaultStepCount() {
		if (_defaultStepCount == null) {
			return new PointD(0, 0);
		}

		double x = getDefaultStepCount(OrientationEnum.HORIZONTAL);
		double y = getDefaultStepCount(OrientationEnum.VERTICAL);

		return new PointD(x, y);
	}

	public double getDefaultStepCount(int orientation) {
		if (_defaultStepCount == null) {
			return 5;
		}

		if (_trackingSettings.isSwrMeasurementInProcess() &&
				_trackingSettings.isTrackingGeneratorModeNormalized()) {
			return orientation == OrientationEnum.HORIZONTAL ?
					_defaultStepCount.x :
					5.1;
		} else {
			return orientation == OrientationEnum.HORIZONTAL ?
					_defaultStepCount.x :
					_defaultStepCount.y;
		}
	}


	public boolean getStepped(int orientation) {
		if (_stepped == null) {
			return false;
		}

		return orientation == OrientationEnum.HORIZONTAL ?
				_stepped.x :
				_stepped.y;
	}

	public int getMaxVerticalLineCount() {
		return _maxVerticalLineCount;
	}

	public int getMaxHorizontalLineCount() {
		return _maxHorizontalLineCount;
	}

	public int getHorizontalGridLineCount() {
		return _horizontalGridLineCount;
	}

	public int getVerticalGridLineCount() {
		return _verticalGridLineCount;
	}

	public double getBigSegmentationLength() {
		return _bigSegmentationLength;
	}

	public double getMiddleSegmentationLength() {
		return _middleSegmentationLength;
	}

	public double getMinSegmentationLength() {
		return _minSegmentationLength;
	}

	public void setGridLabelTitleWidth(double gridTitleWidth) {
		_gridLabelTitleWidth = gridTitleWidth;
	}

	public double getGridLabelTitleWidth() {
		return _gridLabelTitleWidth;
	}

	public void setGridLabelTitleHeight(double gridTitleHeight) {
		_gridLabelTitleHeight = gridTitleHeight;
	}

	public double getGridLabelTitleHeight() {
		return _gridLabelTitleHeight;
	}


	public long getDivider(int orientation) {
		return orientation == OrientationEnum.HORIZONTAL ?
				_divider.x :
				_divider.y;
	}

	public int getStepArrayLength(int orientation) {
		if (_trackingSettings.isSwrMeasurementInProcess() &&
				_trackingSettings.isTrackingGeneratorModeNormalized()) {
			return orientation == OrientationEnum.HORIZONTAL ?
					_xStepArray.size() :
					_yStepArrayForSWR.size();
		} else {
			return orientation == OrientationEnum.HORIZONTAL ?
					_xStepArray.size() :
					_yStepArray.size();
		}
	}

	public long getStepArrayValue(int orientation, int index) {
		if (_trackingSettings.isSwrMeasurementInProcess() &&
				_trackingSettings.isTrackingGeneratorModeNormalized()) {
			return orientation == OrientationEnum.HORIZONTAL ?
					_xStepArray.get(index) :
					_yStepArrayForSWR.get(index);
		} else {
			return orientation == OrientationEnum.HORIZONTAL ?
					_xStepArray.get(index) :
					_yStepArray.get(index);
		}
	}

	public long getNoSignalAmplitudeLevel() {
		return _noSignalAmplitudeLevel;
	}

	public Margin getTotalMargin() {
		return _totalMargin;
	}

	public void setTotalMargin(Margin totalMargin) {
		_totalMargin = totalMargin;

		sendViewInfoChangeMessage("margin");
	}

	public Margin getGraphMargin() {
		return _graphMargin;
	}

	public void setGraphMargin(Margin graphMargin) {
		_graphMargin = graphMargin;
	}


	public void initSaveHandler(Handler handler) {
		_needSaveHandler = handler;
	}

	public void saveSettings() {
		sendNeedSaveMessage();
	}

	private void sendNeedSaveMessage() {
		if (_needSaveHandler == null || _muteMode || getFileLoaded()) {
			return;
		}

		Message msg = _needSaveHandler.obtainMessage(1);
		Bundle bundle = new Bundle();

		msg.setData(bundle);

		_needSaveHandler.sendMessage(msg);
	}


	public boolean getFileLoaded() {
		return _loadedFile != null;
	}

	public File getLoadedFile() {
		return _loadedFile;
	}

	public boolean isLoadedFile(String fileName) {
		return _loadedFile != null && _loadedFile.getName().contentEquals(fileName);
	}

	public void setLoadedFile(File file) {
		_loadedFile = file;

		if (_loadedFile == null) {
			sendViewInfoChangeMessage("att");
			sendViewInfoChangeMessage("ref");
			sendViewInfoChangeMessage("refOffset");
			sendViewInfoChangeMessage("frequencyOffset");
		}

		if (_loadedFile == null) {
			ProgramModeManager.getInstance().onFileUnloaded();
		} else {
			ProgramModeManager.getInstance().onFileLoaded();
		}

		sendNeedUpdateMenuMessage();
	}

	public void setFileMinLimit(int orientation, long limit) {
		if (orientation == OrientationEnum.HORIZONTAL) {
			_fileMinLimit.x = limit;
		} else {
			_fileMinLimit.y = limit;
		}
	}

	public void setFileMaxLimit(int orientation, long limit) {
		if (orientation == OrientationEnum.HORIZONTAL) {
			_fileMaxLimit.x = limit;
		} else {
			_fileMaxLimit.y = limit;
		}
	}

	public void setGeneratorMinLimit(int orientation, long limit) {
		if (orientation == OrientationEnum.HORIZONTAL) {
			_generatorMinLimit.x = limit;
		} else {
			_generatorMinLimit.y = limit;
		}
	}

	public void setGeneratorMaxLimit(int orientation, long limit) {
		if (orientation == OrientationEnum.HORIZONTAL) {
			_generatorMaxLimit.x = limit;
		} else {
			_generatorMaxLimit.y = limit;
		}
	}


	public int getFileTraceType() {
		return _fileTraceType;
	}

	public void setFileTraceType(int fileTraceType) {
		_fileTraceType = fileTraceType;
	}


	public void addSecretKey(double secretKey) {
		if (_secretKeys == null) {
			_secretKeys = new ArrayList<>();
		}

		if (_secretKeys.indexOf(secretKey) == -1) {
			_secretKeys.add(secretKey);
		}
	}

	public boolean isSecretKey(double secretKey) {
		if (_secretKeys == null) {
			_secretKeys = new ArrayList<>();
		}

		return _secretKeys.indexOf(secretKey) != -1;
	}

	public void enterSecretKey(double secretKey) {
		if (_enteredSecretKeys == null) {
			_enteredSecretKeys = new ArrayList<>();
		}

		if (_enteredSecretKeys.indexOf(secretKey) == -1) {
			_enteredSecretKeys.add(secretKey);
		}

		sendEnterSecretKeyMessage();
	}

	public boolean isEnteredSecretKey(double secretKey) {
		if (_enteredSecretKeys == null) {
			_enteredSecretKeys = new ArrayList<>();
		}

		return _enteredSecretKeys.indexOf(secretKey) != -1;
	}


	public void initEnterSecretKeyHandler(Handler handler) {
		_enterSecretKeyHandler = handler;
	}

	private void sendEnterSecretKeyMessage() {
		if (_enterSecretKeyHandler == null) {
			return;
		}

		Message msg = _enterSecretKeyHandler.obtainMessage(10);
		_enterSecretKeyHandler.sendMessage(msg);
	}


	public void initVersionChangedHandler(Handler handler) {
		_versionChangedHandlerHandler = handler;
	}

	private void sendVersionChangedMessage() {
		if (_versionChangedHandlerHandler == null) {
			return;
		}

		Message msg = _versionChangedHandlerHandler.obtainMessage(12);
		_versionChangedHandlerHandler.sendMessage(msg);
	}


	public void setGraphBackgroundColor(Color4f value) {
		_graphBackgroundColor = value;
	}

	public Color4f getGraphBackgroundColor() {
		return _graphBackgroundColor;
	}

	public int getDrawerLockMode() {
		return _drawerLockMode;
	}

	public void setDrawerLockMode(int drawerLockMode) {
		_drawerLockMode = drawerLockMode;
	}

	public int getUpdatePartsSize() {
		return _updatePartsSize;
	}

	public void setRebootMode(boolean value) {
		if (_rebootMode &&
				!value) {
			sendSettingsChangeMessage();
		}

		_rebootMode = value;

		if (!_rebootMode) {
			sendNewVersionUpdateCompleteEventMessage();
		} else {
			sendNewVersionUpdateEventMessage();
		}
	}

	public boolean getRebootMode() {
		return _rebootMode;
	}

	public int getUpdatePartsCount() {
		return _updatePartsCount;
	}

	public void setUpdatePartsCount(int updatePartsCount) {
		_updatePartsCount = updatePartsCount;

		sendNewVersionUpdateEventMessage();
	}

	public int getCurrentUpdatePartsIndex() {
		return _currentUpdatePartsIndex;
	}

	public void setCurrentUpdatePartsIndex(int currentUpdatePartsIndex) {
		_currentUpdatePartsIndex = currentUpdatePartsIndex;

		if (_currentUpdatePartsIndex == _updatePartsCount &&
				_updatePartsCount != 0) {
			_rebootMode = true;
		}

		sendNewVersionUpdateEventMessage();
	}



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

    public void resetAnalyzerCalibrationList() {
        if (_dataManager != null)
            _dataManager.resetAnalyzerCalibrationList(_analyzerCalibrationListResetHandler);
    }

    public void resetGeneratorCalibrationList() {
        if (_dataManager != null)
            _dataManager.resetGeneratorCalibrationList(_generatorCalibrationListResetHandler);
    }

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
