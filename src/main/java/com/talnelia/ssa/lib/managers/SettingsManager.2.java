package com.talnelia.ssa.lib.managers;

import com.talnelia.ssa.lib.drawing.data.Color4f;
import com.talnelia.ssa.lib.drawing.data.PointB;
import com.talnelia.ssa.lib.drawing.data.PointD;
import com.talnelia.ssa.lib.drawing.data.PointL;
import com.talnelia.ssa.lib.drawing.graphComponent.managers.interfaces.IDialogManager;
import com.talnelia.ssa.lib.entries.FeatureModel;
import com.talnelia.ssa.lib.managers.components.TrackingSettings;
import com.talnelia.ssa.lib.managers.dataManager.DataManager;
import com.talnelia.ssa.lib.renderers.data.FrequencyBand;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class SettingsManager implements Serializable {
    private DataManager _dataManager = null;
    private IDialogManager _dialogManager;

    private final PointL _min = new PointL(0L, 0L);
    private final PointL _step = new PointL(0L, 0L);
    private final PointD _scaleFactor = new PointD(0, 0);

    //Default step
    private final PointL _defaultStep = new PointL(0L, 0L);
    private final PointD _defaultStepCount = new PointD(0, 0);

    //Limits
    private final PointL _minLimit = new PointL(0L, 0L);
    private final PointL _maxLimit = new PointL(0L, 0L);

    private final PointL _maxLimit_SSA = new PointL(0L, 0L);
    private final PointL _maxLimit_SSA_UNIV = new PointL(0L, 0L);

    //Span limits
    private final PointL _minSpan = new PointL(0L, 0L);
    private final PointL _maxSpan = new PointL(0L, 0L);

    private final PointL _maxSpan_SSA_UNIV = new PointL(0L, 0L);

    private final PointB _stepped = new PointB(false, true);

    private final PointL _divider = new PointL(0L, 0L);


    //Manager
    private final MarkersManager _markersManager = new MarkersManager();


    private ArrayList<FrequencyBand> _frequencyBands = new ArrayList<FrequencyBand>();
    private final ArrayList<FrequencyBand> _frequencyBandsFromFile = new ArrayList<FrequencyBand>();

    private boolean _useFrequencyBandsFromFile = false;

    {
        FrequencyBand.setFadeDelta(0.5f);
    }

    private boolean _fade = false;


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
    private final float[] _selectedMarkersFontColor = new float[]{1, 0.5f, 1, 1};
    private final float[] _defaultMarkersTableFontColor = new float[]{1, 1, 1, 1};
    private final float[] _selectedMarkersTableFontColor = new float[]{1, 0.5f, 1, 1};


    private final float[] _defaultMarkersFontFadeColor = new float[]{0.5f, 0.5f, 0.5f, 1};
    private final float[] _selectedMarkersFontFadeColor = new float[]{0.5f, 0.25f, 0.5f, 1};
    private final float[] _defaultMarkersTableFontFadeColor = new float[]{0.5f, 0.5f, 0.5f, 1};
    private final float[] _selectedMarkersTableFontFadeColor = new float[]{0.5f, 0.25f, 0.5f, 1};
    private final float[] _coordinateSystemLabelFontColor = new float[]{1, 1, 1, 1};

    private final float[] _coordinateSystemGeneratorLabelFontColor = new float[]{1.00f, 0.02f, 0.07f, 1};

    private final float[] _coordinateSystemLabelFontFadeColor = new float[]{0.5f, 0.5f, 0.5f, 1};
    private final float[] _coordinateSystemGeneratorLabelFontFadeColor = new float[]{0.5f, 0.01f, 0.035f, 1};

    protected boolean _verticalScaleEnable = true;

    protected boolean _isDesktopVersion = false;

    private boolean _generatorIsOn = false;

    private boolean _trackingGeneratorWorking = false;

    private boolean _trackingGenerator = false;

    private int _trackingGeneratorMeasurementType = 0;

    private long _trackingGeneratorFrequency = 0;

    private long _trackingGeneratorLastCenterFrequency = 0;



    private final ArrayList<FeatureModel> _featuresList = new ArrayList<>();
    private boolean _needUpdateFeaturesTrialLeft = false;
    private int _calibrationScanDeviceType = 0;

    private final TrackingSettings _trackingSettings;


    public SettingsManager() {
        _trackingSettings = new TrackingSettings();
        _trackingSettings.setSettingsManager(this);
        _trackingSettings.setHandler(_trackingSettingsEventsHandler);

        ProgramModeManager.getInstance().addProgramModeChangedHandler(_programModeChangedHandler);

        // Refresh time dependent values every 500 ms
        Timer time = new Timer();
        TimerTask changeTimeDependentVariablesTask = new TimerTask() {
            @Override
            public void run() {
                SettingsManager.this.changeTimeDependentVariables();
            }
        };
        time.schedule(changeTimeDependentVariablesTask, 0, 500);
    }

    public void initDataManager(DataManager dataManager)
    {
        _dataManager = dataManager;
    }

    public void initDialogManager(IDialogManager dialogManager)
    {
        _dialogManager = dialogManager;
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



}
