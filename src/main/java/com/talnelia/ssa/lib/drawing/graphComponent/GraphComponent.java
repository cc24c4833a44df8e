/*
 * Draws a spectrum graph made of frequency-band regions, metering traces (main, average, min-hold,
 * max-hold and phantom) and markers. It uses a two-stage hand-off. The update methods rebuild
 * shapes from a RenderingBuffer into the "NewValue" fields, applyNewValues copies the flagged ones
 * into the live fields under _updateNewValueLock, and the draw callbacks render only the live
 * fields. Change bits decide what gets rebuilt: 0x10 for regions, 0x20 for metering traces and
 * 0x40 for markers. Incoming points from updateData set a flag at a throttled rate, and a daemon
 * thread polls that flag to request redraws.
 */
package com.talnelia.ssa.lib.drawing.graphComponent;

import com.talnelia.ssa.lib.drawing.data.GraphViewMeteringData;
import com.talnelia.ssa.lib.drawing.data.LabelInfo;
import com.talnelia.ssa.lib.drawing.data.Margin;
import com.talnelia.ssa.lib.drawing.data.Marker;
import com.talnelia.ssa.lib.drawing.data.PointD;
import com.talnelia.ssa.lib.drawing.enums.OrientationEnum;
import com.talnelia.ssa.lib.drawing.graphComponent.managers.GraphViewMarkersManager;
import com.talnelia.ssa.lib.drawing.graphComponent.managers.GraphViewMeteringDataManager;
import com.talnelia.ssa.lib.drawing.graphComponent.managers.GraphViewRegionsManager;
import com.talnelia.ssa.lib.drawing.graphComponent.managers.interfaces.IFontLabelManager;
import com.talnelia.ssa.lib.drawing.renderingBuffer.RenderingBuffer;
import com.talnelia.ssa.lib.drawing.renderingBuffer.RenderingBufferUpdateData;
import com.talnelia.ssa.lib.drawing.shapes.GraphPolygonLineModel;
import com.talnelia.ssa.lib.drawing.shapes.MarkerPolygonFigureModel;
import com.talnelia.ssa.lib.drawing.shapes.PolygonArrayModel;
import com.talnelia.ssa.lib.entries.MeteringData;
import com.talnelia.ssa.lib.events.Handler;
import com.talnelia.ssa.lib.events.Message;
import com.talnelia.ssa.lib.managers.MeteringDataManager;
import com.talnelia.ssa.lib.managers.ProgramModeManager;
import com.talnelia.ssa.lib.managers.SettingsManager;
import com.talnelia.ssa.lib.managers.components.data.TrackingGeneratorMode;
import com.talnelia.ssa.lib.renderers.data.FrequencyBand;
import com.talnelia.ssa.lib.renderers.data.FrequencyMerge;
import com.talnelia.ssa.lib.renderers.data.FrequencyMergeRange;
import com.talnelia.ssa.lib.utils.JavaUtil;
import com.talnelia.ssa.lib.utils.Util;

import java.util.ArrayList;

public class GraphComponent extends BaseGraphComponent
{
	/**
	 * Message codes sent through _graphHandler; only OPEN_MARKER_MENU_MESSAGE is sent in this
	 * class.
	 */
	public static final int EDIT_MARKER_MESSAGE = 0;
	public static final int EDIT_TRACKING_GENERATOR_FREQUENCY_MESSAGE = 1;
	public static final int EDIT_TRACKING_GENERATOR_AMPLITUDE_MESSAGE = 2;
	public static final int OPEN_MARKER_MENU_MESSAGE = 3;
	/**
	 * Guards marker rebuilding in updateGraphViewMarkersManager against marker insertion in
	 * addMarker.
	 */
	final Object _markersLock = new Object();
	long _lastTime;
	/**
	 * Instance field initializers run after super() and before the rest of this body, so
	 * _updateMeteringDataTask is already set when the polling thread starts here.
	 */
	GraphComponent()
	{
		super();
		// A daemon thread, so its endless polling loop does not keep the JVM alive.
		Thread _updateMeteringDataThread = new Thread(_updateMeteringDataTask, "GraphComponent UpdateMeteringData");
		_updateMeteringDataThread.setDaemon(true);
		_updateMeteringDataThread.start();

		Handler programModeChangedHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {

				int programMode = ProgramModeManager.getInstance().getProgramMode();

				// On entering a generator mode, the user's amplitude settings are saved once, and
				// a fixed vertical scale is imposed in its place.
				if(ProgramModeManager.isGenerator(programMode))
				{
					_amplitudeRefLevel = _settingsManager.getAmplitudeRefLevel();
					_amplitudeScale = _settingsManager.getAmplitudeScale();
					_amplitudeStepValue = _settingsManager.getAmplitudeStepValue();

					// Marks that saved values exist, so the else branch restores them only once,
					// and only after a generator mode was actually entered.
					_generatorValuesLoaded = true;
					// Limits are scaled by the vertical divider; with a divider of 1000 the max is
					// -15000 and the min is -25000 - 40000 = -65000.
					_settingsManager.setGeneratorMaxLimit(OrientationEnum.VERTICAL, -15L * _settingsManager.getDivider(OrientationEnum.VERTICAL));
					_settingsManager.setGeneratorMinLimit(OrientationEnum.VERTICAL, -25L * _settingsManager.getDivider(OrientationEnum.VERTICAL) - (40L * _settingsManager.getDivider(OrientationEnum.VERTICAL)));

					_settingsManager.setAmplitudeScale(1);
					_settingsManager.setAmplitudeStepValue(2);
					_settingsManager.setAmplitudeRefLevelLongValue(-10L * _settingsManager.getDivider(OrientationEnum.VERTICAL));
					_settingsManager.updateTrackingGeneratorFrequency();

					clearDataList();
				}
				else
				{
					if(_generatorValuesLoaded)
					{
						_generatorValuesLoaded = false;
						_settingsManager.setAmplitudeRefLevel(_amplitudeRefLevel);
						_settingsManager.setAmplitudeScale(_amplitudeScale);
						_settingsManager.setAmplitudeStepValue(_amplitudeStepValue);
					}
				}

				// Mode value 1 also drops all collected data and zeroes the sweep and point
				// counters.
				if(programMode == 1 && _meteringDataManager != null)
				{
					_meteringDataManager.clearData();
					_settingsManager.setSwp(0L);
					_settingsManager.setPts(0L);
				}

				// Bits 1 and 2 cascade in setItemUpdated to regions, traces and markers, so the
				// whole view is rebuilt for the new mode.
				setItemUpdated(1);
				setItemUpdated(2);
				updateView();

				return true;
			}});
		ProgramModeManager.getInstance().addProgramModeChangedHandler(programModeChangedHandler);
	}

	/**
	 * Amplitude settings saved while a generator mode overrides them; they are valid only while
	 * _generatorValuesLoaded is true.
	 */
	private boolean _generatorValuesLoaded = false;
	private double _amplitudeRefLevel;
	private int _amplitudeStepValue;
	private int _amplitudeScale;

	/**
	 * Runs after the base class has taken the settings manager. It binds the shared metering data
	 * manager and the marker event handler to it, and listens for split-view toggles.
	 */
	@Override
	public void init(SettingsManager settingsManager, Handler graphHandler)
	{
		super.init(settingsManager, graphHandler);
		_meteringDataManager.setSettingsManager(_settingsManager);
		_settingsManager.initMarkerEventHandler(_markerEventHandler);
		_settingsManager.addFrequencyMergesSplitViewUpdatedEventHandler(new Handler(new Handler.Callback() {
			// Only flags items 1 and 2 (and so everything else through the cascade); the redraw
			// waits for the next updateView.
			@Override
			public boolean handleMessage(Message msg) {
				setItemUpdated(1);
				setItemUpdated(2);
				return true;
			}}));
	}

	/**
	 * Repeats the two bindings from init for the case where the settings manager finishes
	 * initializing later.
	 */
	protected void onSettingManagerInitComplete()
	{
		_meteringDataManager.setSettingsManager(_settingsManager);
		_settingsManager.initMarkerEventHandler(_markerEventHandler);
	}

	/**
	 * The three font label managers are handed to the view managers in initGraphViewManagers, so
	 * they must be set before that call.
	 */
	private IFontLabelManager _regionsFontLabelManager;
	public void initRegionsFontLabelManager(IFontLabelManager regionsFontLabelManager)
	{
		_regionsFontLabelManager = regionsFontLabelManager;
	}

	private IFontLabelManager _markersFontLabelManager;
	public void initMarkersFontLabelManager(IFontLabelManager markersFontLabelManager)
	{
		_markersFontLabelManager = markersFontLabelManager;
	}

	private IFontLabelManager _markersTableFontLabelManager;
	public void initMarkersTableFontLabelManager(IFontLabelManager markersTableFontLabelManager)
	{
		_markersTableFontLabelManager = markersTableFontLabelManager;
	}

	private GraphViewRegionsManager _graphViewRegionsManager;
	private GraphViewMarkersManager _graphViewMarkersManager;
	private GraphViewMeteringDataManager _graphViewMeteringDataManager;

	/**
	 * Creates the three view managers. Until this runs, the update and draw paths skip them
	 * through their null checks, but setMarkerSelection does not check.
	 */
	@Override
	public void initGraphViewManagers()
	{
		super.initGraphViewManagers();

		_graphViewRegionsManager = new GraphViewRegionsManager();
		_graphViewRegionsManager.init(_settingsManager, _regionsFontLabelManager, _glShapesRenderer);

		_graphViewMarkersManager = new GraphViewMarkersManager();
		_graphViewMarkersManager.init(_settingsManager, _markersFontLabelManager, _markersTableFontLabelManager, _glShapesRenderer);

		_graphViewMeteringDataManager = new GraphViewMeteringDataManager();
		// The metering data manager draws no text labels, so it gets no font label manager.
		_graphViewMeteringDataManager.init(_settingsManager, null, _glShapesRenderer);
	}

	/**
	 * Each live field below is read only while drawing. Its "NewValue" twin is written by an
	 * update method and copied over in applyNewValues.
	 */
	private ArrayList<FrequencyBand> _visibleFrequencyBands = null;
	private ArrayList<FrequencyBand> _visibleRegionsNewValue;

	private PolygonArrayModel _regionPolygonArray = null;
	private PolygonArrayModel _regionPolygonArrayNewValue = null;

	private GraphPolygonLineModel _graphPolygonLine = null;
	private GraphPolygonLineModel _graphPolygonLineNewValue = null;

	private GraphPolygonLineModel _graphAVGPolygonLine = null;
	private GraphPolygonLineModel _graphAVGPolygonLineNewValue = null;

	private GraphPolygonLineModel _graphMinHoldPolygonLine = null;
	private GraphPolygonLineModel _graphMinHoldPolygonLineNewValue = null;

	private GraphPolygonLineModel _graphMaxHoldPolygonLine = null;
	private GraphPolygonLineModel _graphMaxHoldPolygonLineNewValue = null;

	private GraphPolygonLineModel _graphPhantomPolygonLine = null;
	private GraphPolygonLineModel _graphPhantomPolygonLineNewValue = null;

	GraphPolygonLineModel _markersPolygonLine = null;
	GraphPolygonLineModel _markersPolygonLineNewValue = null;

	MarkerPolygonFigureModel _markersCanvasPolygonLine = null;
	MarkerPolygonFigureModel _markersCanvasPolygonLineNewValue = null;

	MarkerPolygonFigureModel _markersTableCanvasPolygonLine = null;
	MarkerPolygonFigureModel _markersTableCanvasPolygonLineNewValue = null;

	ArrayList<LabelInfo> _markersLabelInfo = null;
	ArrayList<LabelInfo> _markersLabelInfoNewValue = null;

	ArrayList<LabelInfo> _markersTableLabelInfo = null;
	ArrayList<LabelInfo> _markersTableLabelInfoNewValue = null;

	/**
	 * Regions are drawn in the pre-draw phase, so traces and markers drawn later in onDrawFrame
	 * appear on top of them. The lock order is _updateNewValueLock, then _regionPolygonLock.
	 */
	@Override
	public void onPreDrawFrame(RenderingBuffer renderingBuffer)
	{
		super.onPreDrawFrame(renderingBuffer);

		synchronized (_updateNewValueLock)
		{
			if(_graphViewRegionsManager != null)
			{
				synchronized (_regionPolygonLock)
				{
					_graphViewRegionsManager.show(_regionPolygonArray, _visibleFrequencyBands, getProjectionAndViewMatrix());
				}
			}
		}
	}

	/**
	 * The render flags come from the buffer's update data. Min-hold and max-hold traces also show
	 * when spreading power is on, and the phantom trace shows only for a loaded file with the
	 * phantom setting enabled.
	 */
	@Override
	public void onDrawFrame(RenderingBuffer renderingBuffer)
	{
		super.onDrawFrame(renderingBuffer);

		synchronized (_updateNewValueLock)
		{
			if (_graphViewMeteringDataManager != null) {
				_graphViewMeteringDataManager.show(
						_graphPolygonLine,
						_graphAVGPolygonLine,
						_graphMinHoldPolygonLine,
						_graphMaxHoldPolygonLine,
						_graphPhantomPolygonLine,
						renderingBuffer.getUpdateData().getAVG(),
						renderingBuffer.getUpdateData().getMinHold() || renderingBuffer.getUpdateData().getSpreadingPower(),
						renderingBuffer.getUpdateData().getMaxHold() || renderingBuffer.getUpdateData().getSpreadingPower(),
						renderingBuffer.getUpdateData().getFileLoaded() && _settingsManager.getShowPhantomSignal(),
						getProjectionAndViewMatrix());
			}
		}

		synchronized (_updateNewValueLock)
		{
			if (_graphViewMarkersManager != null)
			{
				_graphViewMarkersManager.show(_markersPolygonLine, _markersCanvasPolygonLine, _markersTableCanvasPolygonLine, _markersLabelInfo, _markersTableLabelInfo, getProjectionAndViewMatrix());
			}
		}
	}

	/**
	 * Widens the requested mask with dependent items. Bits 1, 2, 4 and 8 each also mark regions
	 * (0x10), markers (0x40) and traces (0x20), and traces alone also mark markers. For example,
	 * setItemUpdated(32) leaves 0x20 | 0x40 in the mask.
	 */
	@Override
	protected synchronized void setItemUpdated(int itemMask)
	{
		super.setItemUpdated(itemMask);

		if((itemMask & 1) != 0)
		{
			_changedItemsMask |= 0x10;
			_changedItemsMask |= 0x40;
			_changedItemsMask |= 0x20;
		}

		if((itemMask & 2) != 0)
		{
			_changedItemsMask |= 0x10;
			_changedItemsMask |= 0x40;
			_changedItemsMask |= 0x20;

		}

		if ((itemMask & 4) != 0 || (itemMask & 8) != 0)
		{
			_changedItemsMask |= 0x10;
			_changedItemsMask |= 0x40;
			_changedItemsMask |= 0x20;
		}

		if ((itemMask & 0x20) != 0)
		{
			_changedItemsMask |= 0x40;
		}
	}

	/**
	 * The mask is read before completeUpdateData, which fills the buffer's metering snapshots that
	 * the later managers build from. Each manager is rebuilt only when its bit is set.
	 */
	@Override
	protected void updateView(RenderingBuffer renderingBuffer)
	{
		super.updateView(renderingBuffer);

		int changedItemsMask = renderingBuffer.getUpdateData().getChangedItemsMask();
		completeUpdateData(renderingBuffer);

		if((changedItemsMask & 0x10) != 0)
		{
			updateGraphViewRegionsManager(renderingBuffer);
		}

		if ((changedItemsMask & 0x40) != 0)
		{
			updateGraphViewMarkersManager(renderingBuffer);
		}

		if ((changedItemsMask & 0x20) != 0)
		{
			updateViewMeteringDataManager(renderingBuffer);
		}
	}

	/**
	 * Publishes the rebuilt shapes for the bits set in this buffer's mask. Doing it under
	 * _updateNewValueLock means a frame never mixes old and new fields of one group.
	 */
	@Override
	protected void applyNewValues(RenderingBuffer renderingBuffer)
	{
		int changedItemsMask = renderingBuffer.getUpdateData().getChangedItemsMask();

		synchronized (_updateNewValueLock)
		{
			if((changedItemsMask & 1) != 0)
			{
				_graphBorder = _graphBorderNewValue;
			}

			if((changedItemsMask & 2) != 0)
			{
				_gridLabelInfo = _gridLabelInfoNewValue;
				_generatorLabels = _generatorLabelsNewValue;
				_generatorValueLabels = _generatorValueLabelsNewValue;
				_generatorLabelsCanvasPolygonLine = _generatorLabelsCanvasPolygonLineNewValue;
				_dynamicRangeExceededLabels = _dynamicRangeExceededLabelsNewValue;
				_dynamicRangeExceededLabelsCanvasPolygonLine = _dynamicRangeExceededLabelsCanvasPolygonLineNewValue;
				_graphCoordinateSystemLines = _graphCoordinateSystemLinesNewValue;
				_graphCoordinateSystemRangeSeparatorsLines = _graphCoordinateSystemRangeSeparatorsLinesNewValue;
				_graphCoordinateSystemGeneratorCenterLines = _graphCoordinateSystemGeneratorCenterLinesNewValue;
				// A coordinate-system change (bit 2) also picks up the latest main trace, which is
				// rebuilt with the same cascade.
				_graphPolygonLine = _graphPolygonLineNewValue;
			}

			if((changedItemsMask & 0x10) != 0)
			{
				_visibleFrequencyBands = _visibleRegionsNewValue;
				_regionPolygonArray = _regionPolygonArrayNewValue;
			}

			if ((changedItemsMask & 0x20) != 0)
			{
				_graphPolygonLine = _graphPolygonLineNewValue;
				_graphAVGPolygonLine = _graphAVGPolygonLineNewValue;
				_graphMinHoldPolygonLine = _graphMinHoldPolygonLineNewValue;
				_graphMaxHoldPolygonLine = _graphMaxHoldPolygonLineNewValue;
				_graphPhantomPolygonLine = _graphPhantomPolygonLineNewValue;
			}

			if ((changedItemsMask & 0x40) != 0)
			{
				_markersPolygonLine = _markersPolygonLineNewValue;
				_markersCanvasPolygonLine = _markersCanvasPolygonLineNewValue;
				_markersTableCanvasPolygonLine = _markersTableCanvasPolygonLineNewValue;
				_markersLabelInfo = _markersLabelInfoNewValue;
				_markersTableLabelInfo = _markersTableLabelInfoNewValue;
			}
		}
	}

	/**
	 * Snapshots are taken only when the coordinate system (bit 2) or the traces (bit 0x20)
	 * changed. List type 1 holds live data, and list type 2, the phantom data, is taken only when
	 * a file is loaded.
	 */
	protected void completeUpdateData(RenderingBuffer renderingBuffer)
	{
		RenderingBufferUpdateData renderingBufferUpdateData = renderingBuffer.getUpdateData();

		int changedItemsMask = renderingBufferUpdateData.getChangedItemsMask();

		if ((changedItemsMask & 2) != 0 || (changedItemsMask & 0x20) != 0)
		{
			long startFrequency = renderingBufferUpdateData.getMinX();
			long stopFrequency = renderingBufferUpdateData.getMaxX();

			ArrayList<GraphViewMeteringData> meteringData = new ArrayList<>();
			fillMeteringDataSnapshot(meteringData, startFrequency, stopFrequency, renderingBuffer, 1);
			renderingBuffer.setMeteringData(meteringData);

			if (_settingsManager.getFileLoaded())
			{
				ArrayList<GraphViewMeteringData> phantomMeteringData = new ArrayList<>();
				fillMeteringDataSnapshot(phantomMeteringData, startFrequency, stopFrequency, renderingBuffer, 2);
				renderingBuffer.setPhantomMeteringData(phantomMeteringData);
			}
		}
	}

	/**
	 * Without an active frequency merge, the virtual range is passed through as is. With one, the
	 * bounds are turned into real frequencies, and each range is queried only over its part of the
	 * window. For example, with a window of 100..500 and a range of 300..800, the range is queried
	 * from 300 to 500.
	 */
	private void fillMeteringDataSnapshot(ArrayList<GraphViewMeteringData> meteringData, long startFrequency, long stopFrequency, RenderingBuffer renderingBuffer, int listType)
	{
		RenderingBufferUpdateData renderingBufferUpdateData = renderingBuffer.getUpdateData();
		int index = 0;

		FrequencyMerge frequencyMerge = _settingsManager.getActiveFrequencyMerge();
		if (frequencyMerge != null && frequencyMerge.ranges != null && frequencyMerge.ranges.size() > 0)
		{
			startFrequency = Util.virtualFrequencyToReal(renderingBuffer, renderingBufferUpdateData.getMinX());
			stopFrequency = Util.virtualFrequencyToReal(renderingBuffer, renderingBufferUpdateData.getMaxX());

			if (_settingsManager.getFrequencyMergesSplitView())
			{
				// In split view every range is shown in its own cell, so the full horizontal
				// limits replace the visible window.
				startFrequency = Util.virtualFrequencyToReal(renderingBuffer, _settingsManager.getMinLimit(OrientationEnum.HORIZONTAL));
				stopFrequency = Util.virtualFrequencyToReal(renderingBuffer, _settingsManager.getMaxLimit(OrientationEnum.HORIZONTAL));
			}

			for (int i = 0; i < frequencyMerge.ranges.size(); ++i)
			{
				FrequencyMergeRange range = frequencyMerge.ranges.get(i);
				// Outside split view, ranges that do not strictly overlap the window are skipped;
				// a range of 600..900 against a window of 100..500 adds nothing.
				if (!_settingsManager.getFrequencyMergesSplitView() && !(range.getStart() < stopFrequency && range.getStop() > startFrequency))
				{
					continue;
				}

				long min = range.getStart();
				long max = range.getStop();

				long start = startFrequency < min ? min : startFrequency;
				long stop = stopFrequency > max ? max : stopFrequency;
				_meteringDataManager.fillMeteringDataSnapshot(meteringData, index, start, stop, listType);
			}
		}
		else
		{
			_meteringDataManager.fillMeteringDataSnapshot(meteringData, index, startFrequency, stopFrequency, listType);
		}
	}

	/**
	 * Holds _regionPolygonLock, the same lock the band setters use, so the rebuild never runs
	 * during a change to the band list.
	 */
	private void updateGraphViewRegionsManager(RenderingBuffer renderingBuffer)
	{
		if(_graphViewRegionsManager != null)
		{
			synchronized (_regionPolygonLock)
			{
				_graphViewRegionsManager.update(renderingBuffer);
				_regionPolygonArrayNewValue = renderingBuffer.getRegionPolygonArray();
				_visibleRegionsNewValue = renderingBuffer.getVisibleRegions();
			}
		}
	}

	/**
	 * Holds _markersLock so the marker shapes are not rebuilt while addMarker inserts into the
	 * marker list.
	 */
	void updateGraphViewMarkersManager(RenderingBuffer renderingBuffer)
	{
		if (_graphViewMarkersManager != null)
		{
			synchronized (_markersLock)
			{
				_graphViewMarkersManager.update(renderingBuffer);
				_markersPolygonLineNewValue = renderingBuffer.getMarkersPolygonLine();
				_markersCanvasPolygonLineNewValue = renderingBuffer.getMarkersCanvasPolygonLine();
				_markersTableCanvasPolygonLineNewValue = renderingBuffer.getMarkersTableCanvasPolygonLine();
				_markersLabelInfoNewValue = renderingBuffer.getMarkersLabelInfo();
				_markersTableLabelInfoNewValue = renderingBuffer.getMarkersTableLabelInfo();
			}
		}
	}

	final Object _regionPolygonLock = new Object();
	final MeteringDataManager _meteringDataManager = MeteringDataManager.instance();

	/**
	 * Share of the sweep's point count after which a redraw is requested; updateData caps the
	 * result at 300 points.
	 */
	private final double _updateMeteringDataUpdateBasePercent = 0.33;

	/**
	 * Resetting the counter to 1 restarts the throttle, so the next request comes only after a
	 * full updateBorder of new points.
	 */
	private void updateViewMeteringDataManager(RenderingBuffer renderingBuffer)
	{
		if (_graphViewMeteringDataManager != null)
		{
			synchronized (_updateCounterLock)
			{
				_updateCounter = 1;
			}
			_graphViewMeteringDataManager.update(renderingBuffer);

			_graphPolygonLineNewValue = renderingBuffer.getGraphPolygonLine();

			_graphAVGPolygonLineNewValue = renderingBuffer.getGraphAVGPolygonLine();

			_graphMinHoldPolygonLineNewValue = renderingBuffer.getGraphMinHoldPolygonLine();

			_graphMaxHoldPolygonLineNewValue = renderingBuffer.getGraphMaxHoldPolygonLine();

			_graphPhantomPolygonLineNewValue = renderingBuffer.getGraphPhantomPolygonLine();
		}
	}

	/**
	 * Each band edit changes the settings under _regionPolygonLock, then rebuilds only the regions
	 * through updateFrequencyBands.
	 */
	public void removeAllFrequencyBands()
	{
		synchronized (_regionPolygonLock)
		{
			_settingsManager.clearFrequencyBands();
		}
		updateFrequencyBands();
	}

	public void resetFrequencyBands()
	{
		synchronized (_regionPolygonLock)
		{
			_settingsManager.initFrequencyBands();
		}
		updateFrequencyBands();
	}

	void setFrequencyBands(ArrayList<FrequencyBand> frequencyBands)
	{
		synchronized (_regionPolygonLock)
		{
			_settingsManager.setFrequencyBands(frequencyBands);
		}
		updateFrequencyBands();
	}

	/**
	 * 16 is the region bit 0x10, which cascades to nothing else.
	 */
	public void updateFrequencyBands()
	{
		setItemUpdated(16);
		updateView();
	}

	/**
	 * Only flags the change; unlike the other update methods, it does not call updateView.
	 */
	void updateGraphCoordinateSystem()
	{
		setItemUpdated(2);
	}

	/**
	 * 32 is the trace bit, which also brings in markers through the cascade.
	 */
	void updateGraph()
	{
		setItemUpdated(32);
		updateView();
	}

	/**
	 * Needs initGraphViewManagers to have run, because the manager is dereferenced without a null
	 * check.
	 */
	protected void setMarkerSelection(Marker marker, boolean selected)
	{
		_graphViewMarkersManager.setMarkerSelection(marker, selected);
	}

	/**
	 * Turns a screen point into a marker frequency. In split view the hit cell's range replaces
	 * the horizontal minimum and scale, so the range spans the default step times the step count.
	 * For example, with step 10, a count of 10 and a range of 1000..1500, the scale factor is 100
	 * / 500 = 0.2.
	 */
	void addMarker(PointD point)
	{
		long min = _settingsManager.getMin(OrientationEnum.HORIZONTAL);
		long step = _settingsManager.getDefaultStep(OrientationEnum.HORIZONTAL);
		double stepCount = _settingsManager.getDefaultStepCount(OrientationEnum.HORIZONTAL);
		double scaleFactor = _settingsManager.getScaleFactor(OrientationEnum.HORIZONTAL);
		Margin graphMargin = _settingsManager.getGraphMargin();

		FrequencyMerge frequencyMerge = _settingsManager.getActiveFrequencyMerge();
		if(frequencyMerge != null && frequencyMerge.ranges != null && _settingsManager.getFrequencyMergesSplitView())
		{
			// If the cell lookup fails, the exception is swallowed and the full-width defaults
			// above are used.
			try
			{
				int rangeIndex = getRangeIndex(point);
				if(rangeIndex != -1)
				{
					FrequencyMergeRange range = frequencyMerge.ranges.get(rangeIndex);

					min = range.getStart();
					long max = range.getStop();

					scaleFactor = (step * stepCount) / (max - min);

					graphMargin = getGraphMargin(point);
				}
			}
			catch(Exception ignored)
			{
			}
		}

		long frequency = getXPositionFrequency(point.x, min, step, stepCount, scaleFactor, graphMargin);

		Marker newMarker = new Marker();
		// The computed frequency is real; markers store virtual frequencies.
		newMarker.setFrequency(Util.realFrequencyToVirtual(_settingsManager, frequency));
		newMarker.setIsSelected(true);
		synchronized (_markersLock)
		{
			_settingsManager.addMarker(newMarker);
		}
	}

	/**
	 * Asks the owner to open the marker menu; it does nothing when no graph handler was given to
	 * init.
	 */
	void openMarkerMenu()
	{
		if (_graphHandler == null)
		{
			return;
		}
		Message msg = _graphHandler.obtainMessage(OPEN_MARKER_MENU_MESSAGE);
		_graphHandler.sendMessage(msg);
	}

	public static final String MARKER_ID = "MarkerId";

	/**
	 * 64 is the marker bit 0x40, which cascades to nothing else.
	 */
	void updateMarkers()
	{
		setItemUpdated(64);
		updateView();
	}

	/**
	 * Requests a trace rebuild (with markers through the cascade). It is called from the polling
	 * thread, from stream end and from the delayed post for a frozen signal.
	 */
	private void updateMeteringData()
	{
		setItemUpdated(32);
		updateView();
	}

	/**
	 * Marker events 0 and 1 both rebuild the markers; other codes are ignored but still reported
	 * as handled.
	 */
	private final Handler _markerEventHandler = new Handler(new Handler.Callback()
	{
		@Override
		public boolean handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case 0:
				{
					updateMarkers();
					break;
				}
				case 1:
				{
					updateMarkers();
					break;
				}
			}
			return true;
		}
	});

	public void clearDataList()
	{
		if(_meteringDataManager != null)
		{
			_meteringDataManager.clearDataList();
		}
	}

	public void onStreamBegin()
	{
		onMeteringStreamBegin();
	}

	public void onStreamEnd()
	{
		onMeteringStreamEnd();
	}

	/**
	 * Stores a full point with precomputed average and hold values, and requests no redraw. Used
	 * when replaying loaded data, where one redraw follows the loop.
	 */
	public void updateData(long frequency, long amplitude, long avgAmplitude, long minHoldAmplitude, long maxHoldAmplitude)
	{
		if(_meteringDataManager != null)
		{
			_meteringDataManager.updateData(frequency, amplitude, avgAmplitude, minHoldAmplitude, maxHoldAmplitude);
		}
	}

	/**
	 * Stores a live point, tagged with whether a file is loaded, and may request a redraw through
	 * the throttled flag.
	 */
	public void updateData(long frequency, long amplitude)
	{
		if(_meteringDataManager != null)
		{
			_meteringDataManager.updateData(frequency, amplitude, _settingsManager.getFileLoaded());
		}

		// Request a redraw only once per a share of the sweep's points
		synchronized (_updateCounterLock)
		{
			long pointCount = _settingsManager.getPts();
			if (pointCount == 0)
			{
				// A zero point count would make the threshold zero, so 1000 points is assumed
				// instead.
				pointCount = 1000;
			}

			++_updateCounter;
			try
			{
				// The threshold is min(300, round(pts × 0.33)): 200 points give 66 and 1000 give
				// 330, capped to 300. With 1 point the threshold rounds to 0, the modulo throws,
				// and the counter is set to 1, so every point asks for a redraw.
				int updateBorder = Math.min(300, (int) Math.round(pointCount * _updateMeteringDataUpdateBasePercent));
				_updateCounter = _updateCounter % updateBorder;
			}
			catch (Exception e)
			{
				_updateCounter = 1;
			}
		}

		if(_updateCounter == 1)
		{
			boolean needUpdate = true;
			// During a single-scan request, intermediate redraws are suppressed when no merge is
			// active or when this is the first scan. onMeteringStreamEnd then forces the redraw.
			if(_settingsManager.getSingleScanRequest())
			{
				FrequencyMerge activeFrequencyMerge = _settingsManager.getActiveFrequencyMerge();
				if(activeFrequencyMerge == null || activeFrequencyMerge != null && _settingsManager.getFirstScanRequest())
				{
					needUpdate = false;
				}
			}

			if(needUpdate)
			{
				synchronized (_needUpdateMeteringDataLock)
				{
					// Only raises the flag; the polling thread clears it after redrawing, so
					// repeated requests in between merge into one.
					if (!_needUpdateMeteringData)
					{
						_needUpdateMeteringData = true;
					}
				}
			}
		}
	}

	private final Object _updateCounterLock = new Object();
	private int _updateCounter = 0;

	/**
	 * In split view the ranges sit in a grid of two rows, with ceil(count / 2) columns, filled row
	 * by row. For five ranges that gives 3 columns, so row 0 holds ranges 0 to 2, row 1 holds 3
	 * and 4, and the sixth cell is skipped. The method returns the index of the cell whose inner
	 * graph area holds the point, or -1 when there is none or split view is off.
	 */
	private int getRangeIndex(PointD point)
	{
		FrequencyMerge frequencyMerge = _settingsManager.getActiveFrequencyMerge();
		int count = 1;
		if (frequencyMerge != null)
		{
			count = frequencyMerge.ranges.size();
		}

		if((frequencyMerge != null) && _settingsManager.getFrequencyMergesSplitView())
		{
			Margin totalMargin = _settingsManager.getTotalMargin();
			if(totalMargin == null)
			{
				return -1;
			}

			int columns = Math.round(count / 2) + (count % 2 == 0 ? 0 : 1);
			int rows = 2;
			int k = 0;

			for(int i = 0; i < rows; i++)
			{
				for(int j = 0; j < columns; j++)
				{
					if(++k > count)
					{
						continue;
					}

					Margin totaldMarginCurrent = new Margin();
					totaldMarginCurrent.setLeft(totalMargin.getLeft() + ((totalMargin.getRight() - totalMargin.getLeft()) / columns) * j);
					totaldMarginCurrent.setRight(totaldMarginCurrent.getLeft() + (totalMargin.getRight() - totalMargin.getLeft()) / columns);
					// Cells are stacked downward from the top edge, so each row's top is lowered
					// by one row height.
					totaldMarginCurrent.setTop(totalMargin.getTop() - ((totalMargin.getTop() - totalMargin.getBottom()) / rows) * i);
					totaldMarginCurrent.setBottom(totaldMarginCurrent.getTop() - (totalMargin.getTop() - totalMargin.getBottom()) / rows);

					Margin graphMargin = Util.recalculateGraphMargin(totaldMarginCurrent, _settingsManager);

					// The point's y is measured from the top edge, so it is flipped against the
					// top of the total margin before the bounds test.
					PointD correctPoint = new PointD(point.x, (totalMargin.getTop() - point.y));
					boolean isInArea = isInArea(correctPoint, graphMargin.getLeft(), graphMargin.getRight(), graphMargin.getTop(), graphMargin.getBottom());

					if(isInArea)
					{
						return k - 1;
					}
				}
			}
		}
		else
		{
			return -1;
		}

		return -1;
	}

	/**
	 * Rebuilds one cell of the same grid from a range index: the column is index % columns, and
	 * the row is 1 once index + 1 exceeds ceil(count / 2). For count 5 and index 3, that is column
	 * 0, row 1. Returns null without a total margin.
	 */
	private Margin getGraphMarginByRangeIndex(int count, int index)
	{
		int columns = Math.round(count / 2) + (count % 2 == 0 ? 0 : 1);
		int rows = 2;
		int n = index % columns;
		int m = count / 2 + (count % 2 == 0 ? 0 : 1) >= index + 1 ? 0 : 1;

		Margin totalMargin = _settingsManager.getTotalMargin();
		if(totalMargin == null)
		{
			return null;
		}

		Margin totaldMarginCurrent = new Margin();
		totaldMarginCurrent.setLeft(totalMargin.getLeft() + ((totalMargin.getRight() - totalMargin.getLeft()) / columns) * n);
		totaldMarginCurrent.setRight(totaldMarginCurrent.getLeft() + (totalMargin.getRight() - totalMargin.getLeft()) / columns);
		totaldMarginCurrent.setTop(totalMargin.getTop() - ((totalMargin.getTop() - totalMargin.getBottom()) / rows) * m);
		totaldMarginCurrent.setBottom(totaldMarginCurrent.getTop() - (totalMargin.getTop() - totalMargin.getBottom()) / rows);

		return Util.recalculateGraphMargin(totaldMarginCurrent, _settingsManager);
	}

	/**
	 * Returns the inner margin of the split-view cell under the point, or the regular graph margin
	 * when no cell is hit. Returns null when the total margin is missing or the point falls
	 * outside the rebuilt cell.
	 */
	private Margin getGraphMargin(PointD point)
	{
		FrequencyMerge frequencyMerge = _settingsManager.getActiveFrequencyMerge();
		int count = 1;
		if (frequencyMerge != null)
		{
			count = frequencyMerge.ranges.size();
		}

		Margin totalMargin = _settingsManager.getTotalMargin();
		if(totalMargin == null)
		{
			return null;
		}

		int index = getRangeIndex(point);
		if(index == -1)
		{
			return _settingsManager.getGraphMargin();
		}

		Margin graphMargin = getGraphMarginByRangeIndex(count, index);
		if(graphMargin == null)
		{
			return null;
		}

		PointD correctPoint = new PointD(point.x, (totalMargin.getTop() - point.y));
		boolean isInArea = isInArea(correctPoint, graphMargin.getLeft(), graphMargin.getRight(), graphMargin.getTop(), graphMargin.getBottom());
		if(isInArea)
		{
			return graphMargin;
		}
		return null;
	}

	/**
	 * Bounds are inclusive and may be given in either order, since min and max are taken on each
	 * axis.
	 */
	boolean isInArea(PointD point, double x1, double x2, double y1, double y2)
	{
		boolean result = true;

		if((point.x < Math.min(x1, x2)) || (point.x > Math.max(x1, x2) || (point.y < Math.min(y1, y2)) || (point.y > Math.max(y1, y2))))
		{
			result = false;
		}

		return result;
	}

	/**
	 * Set by updateData and cleared by the polling thread after each redraw.
	 */
	private final Object _needUpdateMeteringDataLock = new Object();
	private boolean _needUpdateMeteringData = false;

	/**
	 * Checks the flag every 20 ms. Once it is set, it waits another 20 ms so that points arriving
	 * close together share one redraw. Any exception, including an interrupt, is swallowed, and
	 * the loop goes on.
	 */
	private final Runnable _updateMeteringDataTask = new Runnable()
	{
		@Override
		public void run()
		{
			while (true)
			{
				try
				{
					boolean needUpdateMeteringData;

					synchronized (_needUpdateMeteringDataLock)
					{
						needUpdateMeteringData = _needUpdateMeteringData;
					}

					while (!needUpdateMeteringData)
					{
						synchronized (_needUpdateMeteringDataLock)
						{
							needUpdateMeteringData = _needUpdateMeteringData;
						}
						Thread.sleep(20);
					}

					Thread.sleep(20);

					updateMeteringData();

					synchronized (_needUpdateMeteringDataLock)
					{
						_needUpdateMeteringData = false;
					}

				}
				catch (Exception e)
				{
				}

			}
		}
	};
	/**
	 * When set, the next stream start clears the collected data once before streaming resumes.
	 */
	protected boolean _trackingGeneratorStateChanged;

	protected void onMeteringStreamBegin()
	{
		if(_meteringDataManager != null)
		{
			if(_trackingGeneratorStateChanged)
			{
				_trackingGeneratorStateChanged = false;
				_meteringDataManager.clearData();
			}

			_meteringDataManager.onMeteringStreamBegin();
		}

	}

	/**
	 * Ends a stream. A pending single scan is closed and redrawn right away, because updateData
	 * suppressed its intermediate redraws. A frozen signal gets one more redraw 200 ms later.
	 */
	protected void onMeteringStreamEnd()
	{
		if (_settingsManager.getSingleScanRequest())
		{
			_settingsManager.setSingleScanRequest(false);
			updateMeteringData();
		}
		if(_meteringDataManager != null)
		{
			_meteringDataManager.onMeteringStreamEnd();
		}

		if(_settingsManager.getSignalFrozen())
		{
			JavaUtil.postDelayed(new Runnable() {
				@Override
				public void run()
				{
					updateMeteringData();
				}
			}, 200L);
		}
	}

	/**
	 * Replaces the data with a loaded set. It clears, starts a stream, replays each point through
	 * the five-value updateData, and then requests a single trace rebuild.
	 */
	void applyLoadedMeteringData(ArrayList<MeteringData> data)
	{
		_meteringDataManager.clearData();
		_meteringDataManager.onMeteringStreamBegin();
		for(int i = 0; i < data.size(); i++)
		{
			MeteringData md = data.get(i);

			updateData(md.frequency, md.amplitude, md.avgAmplitude, md.minHoldAmplitude, md.maxHoldAmplitude);
		}

		setItemUpdated(32);
		updateView();
	}

	/**
	 * Type 0 normalizes the S21 tracking mode; types 1 and 2 both feed the same data to the S11
	 * and SWR modes. Any other type changes nothing.
	 */
	void applyNormalizationData(ArrayList<MeteringData> data, int measurementType)
	{
		if(measurementType == 0)
		{
			TrackingGeneratorMode mode = _settingsManager.getTrackingSettings().getS21TrackingGeneratorMode();
			applyNormalizationData(data, mode);
		}
		else if(measurementType == 1 || measurementType == 2)
		{
			TrackingGeneratorMode s11mode = _settingsManager.getTrackingSettings().getS11TrackingGeneratorMode();
			TrackingGeneratorMode swrMode = _settingsManager.getTrackingSettings().getSwrTrackingGeneratorMode();
			applyNormalizationData(data, s11mode);
			applyNormalizationData(data, swrMode);
		}

	}

	/**
	 * A missing tracking mode is skipped, so the data stays unchanged for it.
	 */
	private void applyNormalizationData(ArrayList<MeteringData> data, TrackingGeneratorMode mode)
	{
		if(mode == null)
		{
			return;
		}

		mode.applyNormalizationData(data);
	}
}
