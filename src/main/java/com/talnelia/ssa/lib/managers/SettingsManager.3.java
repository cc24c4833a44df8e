package com.talnelia.ssa.lib.managers;

import com.talnelia.ssa.lib.data.Version;
import com.talnelia.ssa.lib.drawing.data.PointD;
import com.talnelia.ssa.lib.drawing.data.PointL;
import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

public class SettingsManager  implements Serializable {
	// This class is for getting or setting user specific settings.

	private ArrayList<Long> _xStepArray;
	private ArrayList<Long> _yStepArray;
	private ArrayList<Long> _yStepArrayForSWR;

	private double _bigSegmentationLength;
	private double _middleSegmentationLength;
	private double _minSegmentationLength;
	private double _gridLabelTitleWidth;
	private double _gridLabelTitleHeight;

	private final PointL _min;
	private final PointL _step;
	private final PointD _scaleFactor;
	private final PointL _defaultStep;
	private final PointD _defaultStepCount;
	private final PointL _minLimit;
	private final PointL _maxLimit;
	private final PointL _maxLimit_SSA;
	private final PointL _maxLimit_SSA_UNIV;
	private final PointL _minSpan;
	private final PointL _maxSpan;
	private final PointL _maxSpan_SSA_UNIV;
	private final PointL _divider;
	private long _noSignalAmplitudeLevel;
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

	private boolean _showLeftPanelOnSplitView;
	private boolean _showBottomPanelOnSplitView;

	private boolean _showVerticalGridLines;
	private boolean _showHorizontalGridLines;

	private int _renderingType;

	private boolean _bluetoothAutoReconnect;

	private String _bluetoothConnectedAddress;

	private boolean _showPhantomSignal;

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

	private int _maxVerticalLineCount;
	private int _maxHorizontalLineCount;
	private int _verticalGridLineCount;
	private int _horizontalGridLineCount;

	private int _activeFrequencyBandId;

	protected String _fileRootDirectory;
	protected String _presetRootDirectory;
	protected String _regionRootDirectory;
	protected String _frequencyMergesRootDirectory;
	protected String _trackingGeneratorPresetRootDirectory;

	private boolean _frequencyMergesSplitView;
	private boolean _frequencyMergesSplitRefLevel;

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

	private Version _version;

	public void initDefaultValues() {
		_divider.x = 1_000_000L;

		// Base (initial) values.
		_min.x = 1_790L * _divider.x;
		_step.x = -1L;
		_scaleFactor.x = 1.0;

		// Default values.
		_defaultStep.x = 10L * _divider.x; // MHz
		_defaultStepCount.x = 5;

		// Limitations.
		_minLimit.x = 25L * _divider.x;
		_maxLimit.x = 6_000L * _divider.x;
		_maxLimit_SSA_UNIV.x = 6_211L * _divider.x;
		_minSpan.x = (long)Math.round(0.5 * _divider.x);
		_maxSpan.x = _maxLimit.x - _minLimit.x;
		_maxSpan_SSA_UNIV.x = _maxLimit_SSA_UNIV.x - _minLimit.x;

		_divider.y = 100L;

		_min.y = -110L * _divider.y;
		_step.y = -1L;
		_scaleFactor.y = 1.0;

		// Default values.
		_defaultStep.y = 10L * _divider.y; // dB
		_defaultStepCount.y = 8.0;

		// Limitations.
		_minLimit.y = -110L * _divider.y;
		_maxLimit.y = 10L * _divider.y;
		_maxLimit_SSA.y = 0L * _divider.y;
		_minSpan.y = 5L * _divider.y;
		_maxSpan.y = 140L * _divider.y;

		// initiate xStep array

		_xStepArray = new ArrayList<Long>();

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
		_yStepArray.add((long)Math.round(10.0 * _divider.y));

		_yStepArrayForSWR = new ArrayList<Long>();

		//fixed step array
		_yStepArrayForSWR.add((long)Math.round(1.0 * _divider.y));

		// Default values.
		_noSignalAmplitudeLevel = -300L * _divider.y;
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
		_attenuationMin = -30L * _divider.y;
		_attenuationMax = 0L;

		_refOffset = 0L;
		_refOffsetMin = -99L * _divider.y;
		_refOffsetMax = 99L * _divider.y;

		_trackingGeneratorFrequencyReSetting = true;

		// Analyzer
		_intermediateFrequencyForAnalyzer = Math.round(0.5 * _divider.x);
		_intermediateFrequencyForAnalyzerMin = Math.round(0.0 * _divider.x);
		_intermediateFrequencyForAnalyzerMax = Math.round(12.0 * _divider.x);

		// Tracking generator
        _intermediateFrequencyForTrackingGenerator = Math.round(10.7 * _divider.x);
		_intermediateFrequencyForTrackingGeneratorMin = Math.round(0.0 * _divider.x);
		_intermediateFrequencyForTrackingGeneratorMax = Math.round(12.0 * _divider.x);

		_rbw = Math.round(0.4 * _divider.x);
        _rbw_SSA = Math.round(0.4 * _divider.x);
		_rbwMin = Math.round(0.001 * _divider.x);
		_rbwMax = _divider.x;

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

		updateRBWDivider();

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
		_markersManager.setMarkerType(0);

		_renderingType = 0;

		_activeFrequencyBandId = -1;
		_showRegions = false;
		_frequencyBandsLocation = "";

		_average = false;
		_maxHold = false;
		_minHold = false;
		_spreadingPower = false;

		_averageBase = 3;
		_maxHoldBase = 3;
		_minHoldBase = 3;
		_spreadingPowerBase = 3;

		_averageBaseMin = 2;
		_maxHoldBaseMin = 2;
		_minHoldBaseMin = 2;
		_spreadingPowerBaseMin = 2;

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

        _frequencyForReferenceClockCalibration = 5_900L * _divider.x;
        _frequencyForReferenceClockCalibrationMin = 25L * _divider.x;
        _frequencyForReferenceClockCalibrationMax = 6_000L * _divider.x;

        _frequencyGeneratorValue = Math.round(1_500.0 * _divider.x);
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

        _version = new Version();
		_versionOnServerUpdated = -1;

		_deviceType = 0;
		_deviceId = "";

		_rebootMode = false;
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

		_standByTimeOutInSeconds = -1L;
		_standByTimeOutInSecondsMin = 5L;
		_standByTimeOutInSecondsMax = 86400L;

        // Make generator frequency to be default to minimal value.
        _generatorFrequency = 25L * _divider.x;

		_generatorFrequencyMin = 25L * _divider.x;
		_generatorFrequencyMax = 6_000L * _divider.x;
		_generatorFrequencyMax_SSA_UNIV = 6_200L * _divider.x;

		_generatorCalibrationCurrentAttenuation = 0L;
		_generatorCalibrationCurrentAttenuationMin = -40L * _divider.y;
		_generatorCalibrationCurrentAttenuationMax = 40L * _divider.y;

		// Calibration window.
		_calibrationAttenuation = -10L * _divider.y;
		_calibrationAttenuationMin = -30L * _divider.y;
		_calibrationAttenuationMax = 0L;
		_useGeneratorAutoOutputPower = true;
		_generatorOutputPower = 0;
		_analyzerCalibrationFrequencyListIndex = 0;
		_analyzerCalibrationAmplitudeListIndex = 3;
		_calibrationFlag = false;
		_generatorAutoCalibration = false;
		_shortTestFlag = false;

        _generatorCalibrationFrequencyListIndex = 6;
        _generatorCalibrationAmplitudeListIndex = 5;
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

		_calibrationSpan = (long)Math.round(1.0 * _divider.x);
		_calibrationSpanMin = (long)Math.round(0.1 * _divider.x);
		_calibrationSpanMax = (long)Math.round(10.0 * _divider.x);
		_calibrationMeteringStep = (long)Math.round(0.01 * _divider.x);
		_calibrationMeteringStepMin = (long)Math.round(0.001 * _divider.x);
		_calibrationMeteringStepMax = (long)Math.round(0.5 * _divider.x);

		_calibrationMeteringNumber = 5;
		_calibrationMeteringNumberMin = 1;
		_calibrationMeteringNumberMax = 20;

		// ADC calibration window
		_adcCalibrationMechanicalAttenuation = -20L * _divider.y;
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

		_adcCalibrationFrequency = Math.round(1_000L * _divider.x);
		_adcCalibrationFrequencyMin = Math.round(25L * _divider.x);
		_adcCalibrationFrequencyMax = Math.round(6_000L * _divider.x);

		_batteryVoltageReferenceValue = 45_000L;
		_batteryVoltageReferenceValueMin = 0L;
		_batteryVoltageReferenceValueMax = 100_000L;

		_generatorAttenuation = 0L;
		_generatorAttenuationMin = -60L * _divider.y;
		_generatorAttenuationMax = 0L;

		_fileMinLimit = new PointL();
		_fileMaxLimit = new PointL();
		_generatorMinLimit = new PointL();
		_generatorMaxLimit = new PointL();

		_activeFrequencyMerge = null;
		_editableFrequencyMerge = null;

		_activeFrequencyMergeFile = null;
		_editableFrequencyMergeFile = null;

		_minXFrequencyMergeStart = -1;
		_maxXFrequencyMergeStart = -1;

		_amplitudeRefLevelFrequencyMergeStart = 0L;
		_amplitudeStepFrequencyMergeStart = 0L;

		_frequencyMergeRangeStart = 0L;

		_frequencyMergeRangeStartMin = _minLimit.x;
		_frequencyMergeRangeStartMax = _maxLimit.x - _minSpan.x;

		_frequencyMergeRangeStop = 0L;

		_frequencyMergeRangeStopMin = _minLimit.x + _minSpan.x;
		_frequencyMergeRangeStopMax = _maxLimit.x;

		_editableFrequencyMergeChanged = false;

		String minDeviceVersionString = StringManager.instance().getString("min_device_version");

		_minDeviceVersion = new Version();
		_minDeviceVersion.parseVersionString(minDeviceVersionString);

		_isMenuOpened = true;

		_menuCoverGraph = false;

		_useDeviceStandBy = -1;

		_trackingGeneratorAmplitude = 0;

		_analyzerAttenuationForNormalizedTrackingIndex = 10;
		_analyzerAttenuationForTrackingIndex = 0;

		_featuresStoreEMail = "";

		_dynamicRangeExceededShowTimeInMilliseconds = 3_000L;
	}
}
