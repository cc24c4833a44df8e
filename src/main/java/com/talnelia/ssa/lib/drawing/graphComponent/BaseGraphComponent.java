/*
 * Draws a graph's coordinate system (border, grid lines, range separators, generator center lines
 * and several label sets) and keeps it in step with a SettingsManager. Settings events set bits in
 * a changed-items mask through setItemUpdated and then call updateView. updateView takes a
 * snapshot of the settings and the mask into a RenderingBuffer, lets
 * GraphViewCoordinateSystemManager rebuild the shapes into it, stages the results in the *NewValue
 * fields and then swaps them into the displayed fields under _updateNewValueLock. onDrawFrame
 * takes a separate draw buffer and shows whichever displayed fields are current at that moment.
 * updateCoordinateSystemGrid compares settings against cached last-seen values, so unchanged
 * settings cause no rebuild. Setup runs init, then initGridLabelManager and initGLShapesRenderer,
 * then initGraphViewManagers, while onSurfaceCreated prepares the buffer manager.
 */
package com.talnelia.ssa.lib.drawing.graphComponent;

import com.talnelia.ssa.lib.drawing.data.Color4f;
import com.talnelia.ssa.lib.drawing.data.LabelInfo;
import com.talnelia.ssa.lib.drawing.data.Margin;
import com.talnelia.ssa.lib.drawing.data.PointL;
import com.talnelia.ssa.lib.drawing.enums.OrientationEnum;
import com.talnelia.ssa.lib.drawing.graphComponent.managers.GraphViewCoordinateSystemManager;
import com.talnelia.ssa.lib.drawing.graphComponent.managers.interfaces.IFontLabelManager;
import com.talnelia.ssa.lib.drawing.graphComponent.managers.interfaces.IGLShapesRenderer;
import com.talnelia.ssa.lib.drawing.renderingBuffer.RenderingBuffer;
import com.talnelia.ssa.lib.drawing.renderingBuffer.RenderingBufferManager;
import com.talnelia.ssa.lib.drawing.renderingBuffer.RenderingBufferUpdateData;
import com.talnelia.ssa.lib.drawing.shapes.DynamicRangeExceededLabelsPolygonFigureModel;
import com.talnelia.ssa.lib.drawing.shapes.GeneratorLabelsPolygonFigureModel;
import com.talnelia.ssa.lib.drawing.shapes.PolygonLineModel;
import com.talnelia.ssa.lib.events.Handler;
import com.talnelia.ssa.lib.events.Message;
import com.talnelia.ssa.lib.managers.SettingsManager;
import com.talnelia.ssa.lib.renderers.data.FrequencyMerge;
import com.talnelia.ssa.lib.utils.Util;
import com.talnelia.ssa.lib.utils.log.Log;

import java.util.ArrayList;
import java.util.Date;

public class BaseGraphComponent extends UIComponent {

	private static final String TAG = BaseGraphComponent.class.getSimpleName();
	/**
	 * Minimum gap between two unforced messages from sendMinChangedMessage; a call that arrives
	 * sooner after the last sent message is dropped.
	 */
	private static final long MIN_LABEL_UPDATE_TIME_OUT_IN_MILLI_SECONDS = 100;

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // region Managers
    ///////////////////////////////////////////////////////////////////////////////////////////////

    GraphViewCoordinateSystemManager _graphViewCoordinateSystemManager;

    /**
     * Measures and draws grid labels; recalculateMargin also uses it to size the grid-label title
     * area.
     */
    private IFontLabelManager _gridLabelManager;
	private IFontLabelManager _generatorLabelsFontLabelManager;
	private IFontLabelManager _dynamicRangeExceededLabelsFontLabelManager;
	private IFontLabelManager _generatorValueLabelsFontLabelManager;

	/**
	 * Handed to the coordinate system manager by initGraphViewManagers, so it must be set before
	 * that call.
	 */
	IGLShapesRenderer _glShapesRenderer;
	protected SettingsManager _settingsManager;

    Handler _graphHandler;
	
	/**
	 * Hands out separate buffers for updating (beginBufferUpdate/endBufferUpdate) and for drawing
	 * (beginBufferDraw/endBufferDraw); when a begin call returns null, that pass is skipped.
	 */
	private RenderingBufferManager _renderingBufferManager;	
	
	// endregion

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // region Class members
    ///////////////////////////////////////////////////////////////////////////////////////////////
    
	PolygonLineModel  _graphBorder                                                             = null;
    /**
     * These displayed fields, with _graphBorder above, are read by the draw methods and are
     * replaced only in applyNewValues.
     */
    PolygonLineModel  _graphCoordinateSystemLines                                              = null;
    PolygonLineModel _graphCoordinateSystemRangeSeparatorsLines                              = null;
    PolygonLineModel _graphCoordinateSystemGeneratorCenterLines                              = null;
    ArrayList<LabelInfo> _gridLabelInfo                                                        = null;
    ArrayList<LabelInfo> _generatorLabels                                                      = null;
    ArrayList<LabelInfo> _generatorValueLabels                                                 = null;
    GeneratorLabelsPolygonFigureModel _generatorLabelsCanvasPolygonLine                        = null;
    GeneratorLabelsPolygonFigureModel _generatorLabelsCanvasPolygonLineNewValue                = null;
    ArrayList<LabelInfo> _dynamicRangeExceededLabels                                           = null;
    DynamicRangeExceededLabelsPolygonFigureModel _dynamicRangeExceededLabelsCanvasPolygonLine         = null;
    DynamicRangeExceededLabelsPolygonFigureModel _dynamicRangeExceededLabelsCanvasPolygonLineNewValue = null;

    /**
     * Staging copies filled by updateGraphViewCoordinateSystemManager from the update buffer;
     * drawing sees them only after applyNewValues copies them across under _updateNewValueLock.
     */
    PolygonLineModel  _graphBorderNewValue                                                     = null;
    PolygonLineModel  _graphCoordinateSystemLinesNewValue                                      = null;
    PolygonLineModel _graphCoordinateSystemRangeSeparatorsLinesNewValue                      = null;
    PolygonLineModel _graphCoordinateSystemGeneratorCenterLinesNewValue                      = null;
    ArrayList<LabelInfo> _gridLabelInfoNewValue                                                = null;
    ArrayList<LabelInfo> _generatorLabelsNewValue                                              = null;
    ArrayList<LabelInfo> _generatorValueLabelsNewValue                                         = null;
    ArrayList<LabelInfo> _dynamicRangeExceededLabelsNewValue                                   = null;
    
    /**
     * Pending change flags: 1 border, 2 graph region, 4 horizontal step, 8 vertical step, 64
     * markers. Setting 1 also sets 2, and passing 0 clears all flags.
     * getRenderingBufferUpdateDataSnapshot consumes the mask on each update.
     */
    int _changedItemsMask                                                                            = 0;
    
    // endregion
    
    final Object _updateNewValueLock = new Object();
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // region Constructing
    ///////////////////////////////////////////////////////////////////////////////////////////////
    
	public void init(final SettingsManager settingsManager, Handler graphHandler) {
        // The handlers are instance field initializers, so they already exist when they are
        // registered here. The last-seen values are then seeded from the current settings, so the
        // first grid check rebuilds only for values that differ from them. The ranges start at
        // zero, so a nonzero range counts as changed.
        _settingsManager = settingsManager;
        _settingsManager.initSettingsChangedHandler(_settingsChanged);
        _settingsManager.initNeedUpdateMarkersHandler(_needUpdateMarkersHandler);
        _settingsManager.addFrequencyMergesSplitViewUpdatedEventHandler(_frequencyMergesSplitViewUpdatedEventHandler);
        _settingsManager.addFrequencyMergesSplitRefLevelUpdatedEventHandler(_frequencyMergesSplitRefLevelUpdatedEventHandler);

		_graphBorder = null;
		_graphCoordinateSystemLines = null;
		_gridLabelInfo = null;
		_generatorLabels = null;
		_dynamicRangeExceededLabels = null;
		_generatorValueLabels = null;

		_changedItemsMask                    = 0;

		_graphHandler = graphHandler;
		
		// A new buffer manager is created on each init; its own init is called later, from
		// onSurfaceCreated.
		_renderingBufferManager = new RenderingBufferManager(settingsManager);

		// Clears the busy flag, which is static and therefore shared by every instance of this
		// class.
		setUpdateViewThreadBusy(false);

		_lastMin = new PointL(0, 0);
		_lastMax = new PointL(0, 0);
		_lastStep = new PointL(settingsManager.getStep(OrientationEnum.HORIZONTAL), settingsManager.getStep(OrientationEnum.VERTICAL));
		_showHorizontalLines = settingsManager.getShowHorizontalGridLines();
		_showVerticalLines = settingsManager.getShowVerticalGridLines();
		_frequencyMergesSplitRefLevel = settingsManager.getFrequencyMergesSplitRefLevel();
		_renderingType = settingsManager.getRenderingType();
		_generatorIsOn = settingsManager.getGeneratorIsOn();
		_dynamicRangeExceeded = settingsManager.isDynamicRangeExceeded();
		_trackingGeneratorFrequencyLongValue = settingsManager.getTrackingGeneratorFrequencyLongValue();
		_trackingGeneratorAmplitude = settingsManager.getTrackingGeneratorAmplitude();
		_trackingGeneratorNormalizingInProgress = settingsManager.getTrackingSettings().isNormalizingInProgress();
		_defaultVerticalStepCount = settingsManager.getDefaultStepCount(OrientationEnum.VERTICAL);
	}

	public void onSurfaceCreated() {
		_renderingBufferManager.init();
	}

	public void initGridLabelManager(IFontLabelManager gridLabelManager, IFontLabelManager generatorLabelsFontLabelManager, IFontLabelManager dynamicRangeExceededLabelsFontLabelManager, IFontLabelManager generatorValueLabelsFontLabelManager) {
    	_gridLabelManager = gridLabelManager;
		_generatorLabelsFontLabelManager = generatorLabelsFontLabelManager;
		_dynamicRangeExceededLabelsFontLabelManager = dynamicRangeExceededLabelsFontLabelManager;
		_generatorValueLabelsFontLabelManager = generatorValueLabelsFontLabelManager;
	}
	
	public void initGLShapesRenderer(IGLShapesRenderer shapeRendererManager) {
        _glShapesRenderer = shapeRendererManager;
	}
	
    public void initGraphViewManagers() {
    	_graphViewCoordinateSystemManager = new GraphViewCoordinateSystemManager();
        // Passes the label managers and shapes renderer as they are at this moment, so
        // initGridLabelManager and initGLShapesRenderer must run first. Until this runs, the
        // manager is null and both onDrawFrame(buffer) and updateGraphViewCoordinateSystemManager
        // skip their work.
        _graphViewCoordinateSystemManager.init(_settingsManager, this._gridLabelManager, this._generatorLabelsFontLabelManager, this._dynamicRangeExceededLabelsFontLabelManager, this._generatorValueLabelsFontLabelManager, this._glShapesRenderer);
    }

    /**
     * Full margin calculation for all managers, 
     * possible manager's settings modifications 
     */
    @Override
    public void recalculateMargin() {
    	// The rendered width of the sample label "-100", rounded to whole pixels, is stored as the
    	// grid label title width, so the margin leaves room for a label that long.
    	_settingsManager.setGridLabelTitleWidth(Math.round(this._gridLabelManager.getLength("-100")));
		_settingsManager.setGridLabelTitleHeight(this._gridLabelManager.getHeight());
    	
    	// The total margin covers the component's full width and height. The graph margin is
    	// derived from it by Util using the settings, including the title sizes stored just above,
    	// so those setters must come first.
    	final Margin totalMargin = new Margin(0, this._width, this._height, 0);
    	final Margin graphMargin = Util.recalculateGraphMargin(totalMargin, _settingsManager);
    	_settingsManager.setGraphMargin(graphMargin);
    	_settingsManager.setTotalMargin(totalMargin);
    	// Registers the tracking-generator handler, whose messages mark the border and graph
    	// region as changed and then run updateView.
    	_settingsManager.addTrackingGeneratorStateChangeHandler(_trackingGeneratorStateChangeHandler);
    }

	@Override
	public void setBackgroundColor(Color4f color)
	{
		super.setBackgroundColor(color);
		// Also stored in the settings, so other readers of the settings see the graph background
		// color.
		_settingsManager.setGraphBackgroundColor(color);
	}

	public void onSurfaceChanged() {
        // the canvas size may have changed, so the border is recalculated
        updateBorder();
    }
    
    // endregion
    
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // region Rendering
    ///////////////////////////////////////////////////////////////////////////////////////////////
    
    public void onDrawFrame() {
        // Draw everything
    	RenderingBuffer renderingBuffer = _renderingBufferManager.beginBufferDraw();
    	// With no draw buffer, the whole frame is skipped; endBufferDraw is called only after a
    	// successful beginBufferDraw.
    	if(renderingBuffer == null)
    		return;
    	// Draw order: subclass pre-draw hook, then the coordinate system, then generator and
    	// dynamic-range labels on top, then release of the buffer.
    	onPreDrawFrame(renderingBuffer);
    	onDrawFrame(renderingBuffer);
    	onDrawFrameEnd();
    	_renderingBufferManager.endBufferDraw();
    }
    public void onPreDrawFrame(RenderingBuffer renderingBuffer) {

	}
    public void onDrawFrame(RenderingBuffer renderingBuffer) {
        
    	// Draws from the displayed fields, not from the passed buffer; those fields change only in
    	// applyNewValues.
    	if(_graphViewCoordinateSystemManager != null)
    	{
    		_graphViewCoordinateSystemManager.show(_graphBorder, _graphCoordinateSystemLines, _graphCoordinateSystemRangeSeparatorsLines, _graphCoordinateSystemGeneratorCenterLines, _gridLabelInfo, getProjectionAndViewMatrix());
    	}
    }

    private void onDrawFrameEnd() {
    	// Any exception is swallowed, including one from a null manager before
    	// initGraphViewManagers, so onDrawFrame still reaches endBufferDraw.
    	try{
    		_graphViewCoordinateSystemManager.showGeneratorLabels(_generatorLabels, _generatorValueLabels, _generatorLabelsCanvasPolygonLine, _dynamicRangeExceededLabels, _dynamicRangeExceededLabelsCanvasPolygonLine, getProjectionAndViewMatrix());
		} catch (Exception ignored) {}
	}
	
    /**
     * Runs on the caller's thread, called directly by updateView. Each normal exit clears the busy
     * flag so that later updates are not blocked.
     */
    private final Runnable _updateViewThreadTask = new Runnable() {
        @Override
        public void run() {
        	RenderingBuffer renderingBuffer = _renderingBufferManager.beginBufferUpdate();
        	if(renderingBuffer == null){
				setUpdateViewThreadBusy(false);
        		return;
        	}
        	
    		// If this throws, endBufferUpdate is not reached here; updateView's catch logs the
    		// exception and clears the busy flag.
    		onUpdateView(renderingBuffer);

    		_renderingBufferManager.endBufferUpdate();
    		setUpdateViewThreadBusy(false);
        }
    };

	/**
	 * A call made while an update is running returns at once, including a reentrant call on the
	 * same thread. The request is not lost, because its flags stay in _changedItemsMask until the
	 * next snapshot reads them.
	 */
	synchronized void updateView(){
		boolean busy = getUpdateViewThreadBusy();
		if(busy)
			return;
		setUpdateViewThreadBusy(true);
		try {
			_updateViewThreadTask.run();
		} catch (Exception e) {
			Log.e(TAG,e);
			setUpdateViewThreadBusy(false);
		}
	}

	/**
	 * Because the flag is static, a running update on one instance also makes updateView on any
	 * other instance return immediately.
	 */
	private static boolean _updateViewThreadBusy;
	private boolean getUpdateViewThreadBusy(){
		return _updateViewThreadBusy;
	}
	private void setUpdateViewThreadBusy(boolean updateViewThreadBusy){
		_updateViewThreadBusy = updateViewThreadBusy;
	}

	private void onUpdateView(RenderingBuffer renderingBuffer) {
		if(renderingBuffer == null)
			return;

		// Colors are refreshed in the buffer before the shapes are rebuilt.
		renderingBuffer.updateColors();

		updateView(renderingBuffer);
		
		// Must follow updateView(buffer), because it swaps in the staging values that step just
		// produced, selected by the same mask.
		applyNewValues(renderingBuffer);
	}
	
	/**
	 * In this class only bits 1, 2, 4 and 8 lead here to a rebuild. The rebuild itself acts only
	 * on 1 or 2, so 4 or 8 alone rebuild nothing; callers set 2 alongside them. A mask holding
	 * only 64 still reaches the buffer through the update data.
	 */
	protected void updateView(RenderingBuffer renderingBuffer) {
		
		RenderingBufferUpdateData rbud = getRenderingBufferUpdateDataSnapshot();
		renderingBuffer.setUpdateData(rbud);

		// 1 - border, 2 - graph region, 4 - horizontal step, 8 - vertical step
		int changedItemsMask = renderingBuffer.getUpdateData().getChangedItemsMask();
		if((changedItemsMask & 1) != 0 ||
			(changedItemsMask & 2) != 0 ||
			(changedItemsMask & 4) != 0 ||
			(changedItemsMask & 8) != 0 )
						updateGraphViewCoordinateSystemManager(renderingBuffer);	
	}

	/**
	 * Reads the pending mask and then clears it, so each flag drives one update and flags set
	 * afterwards wait for the next one. Example: mask 2|8 = 10 yields needUpdateHorizontalStep
	 * false and needUpdateVerticalStep true.
	 */
	protected RenderingBufferUpdateData getRenderingBufferUpdateDataSnapshot() {
		int changedMask = this.getChangedItemsMask(); 
		this.setItemUpdated(0);   	
    	RenderingBufferUpdateData rbud = new RenderingBufferUpdateData();    			
    	rbud.setChangedItemsMask(changedMask);
    	rbud.setAbsMargin(this._settingsManager.getTotalMargin());
    	rbud.setMinX(this._settingsManager.getMin(OrientationEnum.HORIZONTAL));
    	rbud.setMaxX(this._settingsManager.getMax(OrientationEnum.HORIZONTAL));
    	rbud.setMinY(this._settingsManager.getMin(OrientationEnum.VERTICAL));
    	rbud.setMaxY(this._settingsManager.getMax(OrientationEnum.VERTICAL));
    	rbud.setStep(this._settingsManager.getStep());
    	rbud.setScaleFactor(this._settingsManager.getScaleFactor());
    	rbud.setDefaultStep(this._settingsManager.getDefaultStep());
    	rbud.setDefaultStepCount(this._settingsManager.getDefaultStepCount());
		rbud.setRenderingType(this._settingsManager.getRenderingType());
    	rbud.setAVG(this._settingsManager.getAverage());
    	rbud.setMinHold(this._settingsManager.getMinHold());
    	rbud.setMaxHold(this._settingsManager.getMaxHold());
    	rbud.setSpreadingPower(this._settingsManager.getSpreadingPower());
    	rbud.setFrequencyMerge(this._settingsManager.getActiveFrequencyMerge());
    	rbud.setFrequencyOffset(this._settingsManager.getFrequencyOffsetLongValue());
    	rbud.setNeedUpdateHorizontalStep((changedMask & 4) != 0);
    	rbud.setNeedUpdateVerticalStep((changedMask & 8) != 0);

		return rbud;
	}

    protected void applyNewValues(RenderingBuffer renderingBuffer) {
    	int changedItemsMask = renderingBuffer.getUpdateData().getChangedItemsMask();
    	// The swap is done as one unit with respect to any other code that takes
    	// _updateNewValueLock.
    	synchronized(_updateNewValueLock)
    	{
	        // The border is swapped only for bit 1. setItemUpdated adds 2 whenever 1 is set, so a
	        // border change also swaps every grid item below.
	        if ( (changedItemsMask & 1) != 0 ) {
	            _graphBorder       = _graphBorderNewValue;
	        }
	        
			if ( (changedItemsMask & 2) != 0) {
				_gridLabelInfo                   = _gridLabelInfoNewValue;
				_generatorLabels                 = _generatorLabelsNewValue;
				_generatorValueLabels            = _generatorValueLabelsNewValue;
				_generatorLabelsCanvasPolygonLine = _generatorLabelsCanvasPolygonLineNewValue;
				_dynamicRangeExceededLabels      = _dynamicRangeExceededLabelsNewValue;
				_dynamicRangeExceededLabelsCanvasPolygonLine = _dynamicRangeExceededLabelsCanvasPolygonLineNewValue;
	
				_graphCoordinateSystemLines                   = _graphCoordinateSystemLinesNewValue;
                _graphCoordinateSystemRangeSeparatorsLines = _graphCoordinateSystemRangeSeparatorsLinesNewValue;
                _graphCoordinateSystemGeneratorCenterLines = _graphCoordinateSystemGeneratorCenterLinesNewValue;
			}
    	}
    }

	/**
	 * Example: with mask 8, setItemUpdated(1) gives 8|1|2 = 11. Passing 0 clears the mask instead
	 * of OR-ing it in.
	 */
	protected synchronized void setItemUpdated(int flag) {
    	if(flag == 0) {
    		_changedItemsMask = flag;
    		return;   		
    	}
    	
    	_changedItemsMask |= flag;    	
    	// a border change also invalidates the graph region
    	if((flag & 1) != 0)
			_changedItemsMask |= 2;    			
    }

    private int getChangedItemsMask() {
        return _changedItemsMask;
    }

    /**
     * Marks the border as changed, which implies the graph region, and runs an update immediately.
     */
    private void updateBorder() { // any time the canvas size may have changed
    	setItemUpdated(1);
    	updateView();
    }

	/**
	 * Last-seen settings values. updateCoordinateSystemGrid compares the current settings against
	 * them and refreshes them only when it decides to rebuild.
	 */
	private PointL _lastMin;
	private PointL _lastMax;
	private PointL _lastStep;
	private boolean _showHorizontalLines;
	private boolean _showVerticalLines;
	private boolean _frequencyMergesSplitRefLevel;
	private int _renderingType;
	private boolean _generatorIsOn;
	private boolean _dynamicRangeExceeded;
	private long _trackingGeneratorFrequencyLongValue;
	private int _trackingGeneratorAmplitude;
	private boolean _trackingGeneratorNormalizingInProgress;
	private double _defaultVerticalStepCount;
	/**
	 * Per-reference-level Y bounds, used instead of _lastMin.y and _lastMax.y when the active
	 * frequency merge has more than one range and split reference levels are on.
	 */
	private ArrayList<Long> _lastMinY;
	private ArrayList<Long> _lastMaxY;

	/**
	 * Returns at once when every compared setting matches its cached value. Otherwise the checks
	 * run in order and stop at the first one that sets needUpdate, so only that case sends its
	 * messages. If no check fires, nothing is cached and the method returns. On an update, the
	 * caches are refreshed, bit 2 and the requested step bits are set, and updateView runs.
	 */
	private void updateCoordinateSystemGrid(boolean needUpdateHorizontalStep, boolean needUpdateVerticalStep) {
		long currentMinX = _settingsManager.getMin(OrientationEnum.HORIZONTAL);
		long currentMaxX = _settingsManager.getMax(OrientationEnum.HORIZONTAL);
		boolean showHorizontalLines = _settingsManager.getShowHorizontalGridLines();
		boolean showVerticalLines = _settingsManager.getShowVerticalGridLines();
		boolean frequencyMergesSplitRefLevel = _settingsManager.getFrequencyMergesSplitRefLevel();
		boolean generatorIsOn = _settingsManager.getGeneratorIsOn();
		boolean dynamicRangeExceeded = _settingsManager.isDynamicRangeExceeded();
		long trackingGeneratorFrequencyLongValue = _settingsManager.getTrackingGeneratorFrequencyLongValue();
		int trackingGeneratorAmplitude = _settingsManager.getTrackingGeneratorAmplitude();
		boolean trackingGeneratorNormalizingInProgress = _settingsManager.getTrackingSettings().isNormalizingInProgress();
		double currentDefaultCountY = _settingsManager.getDefaultStepCount(OrientationEnum.VERTICAL);

		boolean minYChanged = isMinYChanged();
		boolean maxYChanged = isMaxYChanged();

		if(_lastMin.x == currentMinX && _lastMax.x == currentMaxX &&
				!minYChanged && !maxYChanged &&
				_showHorizontalLines == showHorizontalLines &&
				_showVerticalLines == showVerticalLines &&
				_generatorIsOn == generatorIsOn &&
				_dynamicRangeExceeded == dynamicRangeExceeded &&
				_trackingGeneratorFrequencyLongValue == trackingGeneratorFrequencyLongValue &&
				_trackingGeneratorAmplitude == trackingGeneratorAmplitude &&
				_trackingGeneratorNormalizingInProgress == trackingGeneratorNormalizingInProgress &&
				_frequencyMergesSplitRefLevel == frequencyMergesSplitRefLevel &&
				_renderingType == _settingsManager.getRenderingType() &&
				_lastStep.x == _settingsManager.getStep(OrientationEnum.HORIZONTAL) && _lastStep.y == _settingsManager.getStep(OrientationEnum.VERTICAL) &&
				_defaultVerticalStepCount == currentDefaultCountY)
			return;

		boolean needUpdate = false;

		// An X range change counts only if it visibly moves the max edge. The old max and the new
		// max are both positioned with currentMaxX passed as the reference (minX) argument, and a
		// gap of more than one pixel triggers the update. Example: 401.6 against 400.0 gives 1.6,
		// which triggers; 400.8 against 400.0 gives 0.8, which is ignored.
		if(_lastMin.x != currentMinX || _lastMax.x != currentMaxX)
		{
			// Checking if maxX bound will change on a new scale
			final long defaultStepX = _settingsManager.getDefaultStep(OrientationEnum.HORIZONTAL);
			final double defaultCountX = _settingsManager.getDefaultStepCount(OrientationEnum.HORIZONTAL);
			final double scaleX = _settingsManager.getScaleFactor(OrientationEnum.HORIZONTAL);
			Margin margin = _settingsManager.getTotalMargin();
			final double newMaxXPosition = Util.getValueXPosition(_lastMax.x, currentMaxX, defaultStepX, defaultCountX, scaleX, margin);
			final double newMaxXPosition2 = Util.getValueXPosition(currentMaxX, currentMaxX, defaultStepX, defaultCountX, scaleX, margin);
			final double scaleDif = newMaxXPosition - newMaxXPosition2;

			// When the gap is at most one pixel and nothing else changed, the caches keep the old
			// range, so small moves add up against that old value until they exceed one pixel.
			if(Math.abs(scaleDif) > 1) {
				sendMinChangedMessage(OrientationEnum.HORIZONTAL);
				_settingsManager.sendUpdateStreamEventMessage();
				needUpdate = true;
			}
		}
		// A Y bound change sends only the stream update message; the min-changed message is sent
		// only in the horizontal case above.
		if (!needUpdate && (minYChanged || maxYChanged))
		{
			needUpdate = true;
			_settingsManager.sendUpdateStreamEventMessage();
		}
		if (!needUpdate && _frequencyMergesSplitRefLevel != frequencyMergesSplitRefLevel)
			needUpdate = true;
		if(!needUpdate && (_showHorizontalLines != showHorizontalLines ||
				_showVerticalLines != showVerticalLines)) {
			needUpdate = true;
		}
		if(!needUpdate && (_generatorIsOn != generatorIsOn || _trackingGeneratorFrequencyLongValue != trackingGeneratorFrequencyLongValue ||
						_trackingGeneratorAmplitude != trackingGeneratorAmplitude))
		    needUpdate = true;
		if (!needUpdate && _trackingGeneratorNormalizingInProgress != trackingGeneratorNormalizingInProgress)
			needUpdate = true;
		// A changed default vertical step count forces the vertical step update, whatever the
		// caller passed.
		if (!needUpdate && _defaultVerticalStepCount != currentDefaultCountY)
		{
			needUpdateVerticalStep = true;
			needUpdate = true;
		}
		if(!needUpdate && _dynamicRangeExceeded != dynamicRangeExceeded)
			needUpdate = true;
		if(!needUpdate && _renderingType != _settingsManager.getRenderingType())
			needUpdate = true;
		if(!needUpdate && (_lastStep.x != _settingsManager.getStep(OrientationEnum.HORIZONTAL) || _lastStep.y != _settingsManager.getStep(OrientationEnum.VERTICAL)))
			needUpdate = true;
		// nothing relevant changed, no update needed
		if(!needUpdate)
			return;

		// _lastMin and _lastMax are overwritten just below in any case; these calls matter for the
		// per-level lists in split mode.
		updateMinY();
		updateMaxY();
		_lastMin = new PointL(_settingsManager.getMin(OrientationEnum.HORIZONTAL), _settingsManager.getMin(OrientationEnum.VERTICAL));
		_lastMax = new PointL(_settingsManager.getMax(OrientationEnum.HORIZONTAL), _settingsManager.getMax(OrientationEnum.VERTICAL));
		_lastStep = new PointL(_settingsManager.getStep(OrientationEnum.HORIZONTAL), _settingsManager.getStep(OrientationEnum.VERTICAL));

		_showHorizontalLines = _settingsManager.getShowHorizontalGridLines();
		_showVerticalLines = _settingsManager.getShowVerticalGridLines();
		_frequencyMergesSplitRefLevel = _settingsManager.getFrequencyMergesSplitRefLevel();
		_renderingType = _settingsManager.getRenderingType();
		_generatorIsOn = _settingsManager.getGeneratorIsOn();
		_dynamicRangeExceeded = _settingsManager.isDynamicRangeExceeded();
		_trackingGeneratorFrequencyLongValue = _settingsManager.getTrackingGeneratorFrequencyLongValue();
		_trackingGeneratorAmplitude = _settingsManager.getTrackingGeneratorAmplitude();
		_trackingGeneratorNormalizingInProgress = _settingsManager.getTrackingSettings().isNormalizingInProgress();
		// The vertical count is compared again here rather than reusing the earlier check.
		// updateVerticalScale therefore runs whenever the count changed, even if an earlier check
		// fired first; in that case the vertical step bit is set only if the caller asked for it.
		synchronized(_lock) {
			if (_defaultVerticalStepCount != _settingsManager.getDefaultStepCount(OrientationEnum.VERTICAL)) {
				_defaultVerticalStepCount = _settingsManager.getDefaultStepCount(OrientationEnum.VERTICAL);
				updateVerticalScale();
			}
		}
		// Bit 2 is always set, so the rebuild, which reacts to bit 1 or 2, always runs. Bits 4 and
		// 8 follow the step flags.
		setItemUpdated(2);
		if(needUpdateHorizontalStep)
			setItemUpdated(4);
		if(needUpdateVerticalStep)
			setItemUpdated(8);
		updateView();
    }

    /**
     * Empty hook, called under _lock when the default vertical step count changes; a subclass in
     * this package can override it.
     */
    void updateVerticalScale(){

    }

	/**
	 * In split mode, a missing list is created empty and a change is reported; a size that differs
	 * from the reference level count also reports a change. Otherwise the levels are compared
	 * index by index, stopping at the first difference. Outside split mode only the single
	 * vertical min is compared.
	 */
	private boolean isMinYChanged(){
    	boolean minYChanged = false;
		FrequencyMerge activeFrequencyMerge = _settingsManager.getActiveFrequencyMerge();
    	if (activeFrequencyMerge != null && activeFrequencyMerge.ranges.size() > 1 && _settingsManager.getFrequencyMergesSplitRefLevel())
    	{
    		if (_lastMinY == null)
    		{
    			_lastMinY = new ArrayList<>();
    			return true;
			}
    		if (_lastMinY.size() != activeFrequencyMerge.refLevels.size())
    			return true;
			int i = 0;
    		while(i < activeFrequencyMerge.refLevels.size() && !minYChanged)
			{
				minYChanged = _lastMinY.get(i) != _settingsManager.getMin(OrientationEnum.VERTICAL, i);
				i++;
			}
		}else
		{
			long minY = _settingsManager.getMin(OrientationEnum.VERTICAL);
			minYChanged = _lastMin.y != minY;
		}
		return minYChanged;
	}

	/**
	 * Same logic as isMinYChanged, applied to the upper Y bounds.
	 */
	private boolean isMaxYChanged(){
		boolean maxYChanged = false;
		FrequencyMerge activeFrequencyMerge = _settingsManager.getActiveFrequencyMerge();
		if (activeFrequencyMerge != null && activeFrequencyMerge.ranges.size() > 1 && _settingsManager.getFrequencyMergesSplitRefLevel())
		{
			if (_lastMaxY == null)
			{
				_lastMaxY = new ArrayList<>();
				return true;
			}
			if (_lastMaxY.size() != activeFrequencyMerge.refLevels.size())
				return true;
			int i = 0;
			while(i < activeFrequencyMerge.refLevels.size() && !maxYChanged)
			{
				maxYChanged = _lastMaxY.get(i) != _settingsManager.getMax(OrientationEnum.VERTICAL, i);
				i++;
			}
		}else
		{
			long maxY = _settingsManager.getMax(OrientationEnum.VERTICAL);
			maxYChanged = _lastMax.y != maxY;
		}
		return  maxYChanged;
	}

	/**
	 * In split mode, appends when the list size differs from the reference level count and
	 * overwrites in place when it matches.
	 */
	private void updateMinY(){
		FrequencyMerge activeFrequencyMerge = _settingsManager.getActiveFrequencyMerge();
		if (activeFrequencyMerge != null && activeFrequencyMerge.ranges.size() > 1 && _settingsManager.getFrequencyMergesSplitRefLevel())
		{
			if (_lastMinY == null)
				_lastMinY = new ArrayList<>();
			if (_lastMinY.size() != activeFrequencyMerge.refLevels.size()) {
				for (int i = 0; i < activeFrequencyMerge.refLevels.size(); i++) {
					_lastMinY.add(_settingsManager.getMin(OrientationEnum.VERTICAL, i));
				}
			}else {
				for (int i = 0; i < activeFrequencyMerge.refLevels.size(); i++) {
					_lastMinY.set(i, _settingsManager.getMin(OrientationEnum.VERTICAL, i));
				}
			}

		}else
			_lastMin = new PointL(_settingsManager.getMin(OrientationEnum.HORIZONTAL), _settingsManager.getMin(OrientationEnum.VERTICAL));
	}

	/**
	 * Same logic as updateMinY, applied to the upper Y bounds.
	 */
	private void updateMaxY(){
		FrequencyMerge activeFrequencyMerge = _settingsManager.getActiveFrequencyMerge();
		if (activeFrequencyMerge != null && activeFrequencyMerge.ranges.size() > 1 && _settingsManager.getFrequencyMergesSplitRefLevel())
		{
			if (_lastMaxY == null)
				_lastMaxY = new ArrayList<>();
			if (_lastMaxY.size() != activeFrequencyMerge.refLevels.size()) {
				for (int i = 0; i < activeFrequencyMerge.refLevels.size(); i++) {
					_lastMaxY.add(_settingsManager.getMax(OrientationEnum.VERTICAL, i));
				}
			}else {
				for (int i = 0; i < activeFrequencyMerge.refLevels.size(); i++) {
					_lastMaxY.set(i, _settingsManager.getMax(OrientationEnum.VERTICAL, i));
				}
			}
		}else
			_lastMax = new PointL(_settingsManager.getMax(OrientationEnum.HORIZONTAL), _settingsManager.getMax(OrientationEnum.VERTICAL));
	}
	
	// incoming RenderingBuffer contains all new node data
    private void updateGraphViewCoordinateSystemManager(RenderingBuffer buffer) {
    	// Only bits 1 and 2 lead to a rebuild. The manager writes shapes and labels into the
    	// buffer, and they are then copied into the staging fields.
    	if(buffer == null || _graphViewCoordinateSystemManager == null)
    		return;
    	
    	RenderingBufferUpdateData rbud = buffer.getUpdateData();    	
    	int changedItemsMask = rbud.getChangedItemsMask();
    	if ((changedItemsMask & 1) != 0 ||
			(changedItemsMask & 2) != 0) 
		{
        	_graphViewCoordinateSystemManager.update(buffer);    	
        	
			_graphCoordinateSystemLinesNewValue                   = buffer.getGraphCoordinateSystemLines();
			_graphCoordinateSystemRangeSeparatorsLinesNewValue = buffer.getGraphCoordinateSystemRangeSeparatorsLines();
			_graphCoordinateSystemGeneratorCenterLinesNewValue = buffer.getGraphCoordinateSystemGeneratorCenterLines();
			_gridLabelInfoNewValue               = buffer.getGridLabelInfo();
			_generatorLabelsNewValue             = buffer.getGeneratorLabels();
			_generatorValueLabelsNewValue        = buffer.getGeneratorValueLabels();
			_generatorLabelsCanvasPolygonLineNewValue = buffer.getGeneratorLabelsCanvasPolygonLine();
			_dynamicRangeExceededLabelsNewValue  = buffer.getDynamicRangeExceededLabels();
			_dynamicRangeExceededLabelsCanvasPolygonLineNewValue = buffer.getDynamicRangeExceededLabelsCanvasPolygonLine();

            // The border staging value is replaced only for bit 1, which matches applyNewValues
            // swapping the border only for bit 1.
            if ((changedItemsMask & 1) != 0) {
				_graphBorderNewValue  = buffer.getGraphBorder();
            }
        }
    }
    
	/**
	 * Throttled form; alwaysSend is false, so the timeout check applies.
	 */
	protected void sendMinChangedMessage(final int direction) {
		sendMinChangedMessage(direction, false);
	}
	/**
	 * Example: after a send at t=1000 ms, a call at 1050 is dropped (50 < 100) and leaves the
	 * timestamp unchanged, while a call at 1100 passes (100 is not less than 100). alwaysSend
	 * skips the check but still updates the timestamp.
	 */
	void sendMinChangedMessage(final int direction, boolean alwaysSend) {
		long time = new Date().getTime();
		if((!alwaysSend) && (time - _lastMinLabelUpdate < MIN_LABEL_UPDATE_TIME_OUT_IN_MILLI_SECONDS))
			return;

		_lastMinLabelUpdate = time;
		if(direction == OrientationEnum.HORIZONTAL) {
			_settingsManager.sendViewInfoChangeMessage("start");
			_settingsManager.sendViewInfoChangeMessage("center");
		}
		else
			_settingsManager.sendViewInfoChangeMessage("ref");
	}

	/**
	 * Converts a horizontal value to an x pixel position from the current min, default step, step
	 * count, scale and graph margin. It uses the graph margin, while the edge check in
	 * updateCoordinateSystemGrid uses the total margin. Returns 0 before init.
	 */
	double getValueXPosition(long value) {
		if(_settingsManager == null)
			return 0;
		return this.getValueXPosition(value, _settingsManager.getMin(OrientationEnum.HORIZONTAL), _settingsManager.getDefaultStep(OrientationEnum.HORIZONTAL), _settingsManager.getDefaultStepCount(OrientationEnum.HORIZONTAL), _settingsManager.getScaleFactor(OrientationEnum.HORIZONTAL), _settingsManager.getGraphMargin());
	}
	
	/**
	 * Time in milliseconds of the last message sent by sendMinChangedMessage; the starting value
	 * of 0 lets the first call through.
	 */
	private long _lastMinLabelUpdate = 0;
	
	double getValueXPosition(long value, long minX, long defaultStepX, double defaultStepCountX, double scaleX, Margin margin) {
		if(_settingsManager == null)
			return 0;		
		
		return Util.getValueXPosition(value, minX, defaultStepX, defaultStepCountX, scaleX, margin);
	}
	
	/**
	 * Inverse of getValueXPosition: maps a pixel x back to a horizontal value using the same
	 * current settings. Returns 0 before init.
	 */
	long getXPositionFrequency(double xPos) {
    	if(_settingsManager == null)
    		return 0;

		return this.getXPositionFrequency(xPos, _settingsManager.getMin(OrientationEnum.HORIZONTAL), _settingsManager.getDefaultStep(OrientationEnum.HORIZONTAL), _settingsManager.getDefaultStepCount(OrientationEnum.HORIZONTAL), _settingsManager.getScaleFactor(OrientationEnum.HORIZONTAL), _settingsManager.getGraphMargin());

	}   
	
	long getXPositionFrequency(double xPos, long minX, long defaultStepX, double defaultStepCountX, double scaleX, Margin margin) {
    	if(_settingsManager == null)
    		return 0;
		
		return Util.getXPositionFrequency(xPos, minX, defaultStepX, defaultStepCountX, scaleX, margin);
	}
	
	/**
	 * Maps a pixel y to a vertical value using the vertical min, step, count, scale and the graph
	 * margin. Returns 0 before init.
	 */
	long getYPositionAmplitude(double yPos) { 
    	if(_settingsManager == null)
    		return 0;
		return Util.getYPositionAmplitude(yPos, _settingsManager.getMin(OrientationEnum.VERTICAL), _settingsManager.getDefaultStep(OrientationEnum.VERTICAL), _settingsManager.getDefaultStepCount(OrientationEnum.VERTICAL), _settingsManager.getScaleFactor(OrientationEnum.VERTICAL), _settingsManager.getGraphMargin());
	}   	
	  
	// endregion

    
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // region Settings managers event handling
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private final Handler _settingsChanged = new Handler(new Handler.Callback() {		
		// Only message code 0 triggers a grid check; other codes are accepted and ignored.
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				updateCoordinateSystemGrid();				
				break;

			default:
				break;
			}
			return true;
		}
	});
	
	/**
	 * Scale factors seen at the last grid check. A value of 0 means none seen yet, which forces
	 * both step updates on the first call.
	 */
	private double _oldScaleX = 0;
	private double _oldScaleY = 0;
	/**
	 * Example: with a cached X scale of 2.0 and a current one of 2.5, the horizontal step is
	 * updated and 2.5 is cached; if Y is unchanged there is no vertical step update. A scale
	 * factor that really is 0 forces an update on every call.
	 */
	void updateCoordinateSystemGrid()
	{		

		boolean needUpdateHorizontalStep = (_oldScaleX == 0);
		boolean needUpdateVerticalStep = (_oldScaleY == 0);
		
		if(!needUpdateHorizontalStep)
			needUpdateHorizontalStep = (_settingsManager.getScaleFactor(OrientationEnum.HORIZONTAL) != _oldScaleX);
		if(!needUpdateVerticalStep)
			needUpdateVerticalStep = (_settingsManager.getScaleFactor(OrientationEnum.VERTICAL) != _oldScaleY);
		if(needUpdateHorizontalStep)					
			_oldScaleX = _settingsManager.getScaleFactor(OrientationEnum.HORIZONTAL);
		if(needUpdateVerticalStep)
			_oldScaleY = _settingsManager.getScaleFactor(OrientationEnum.VERTICAL);		
		
		updateCoordinateSystemGrid(needUpdateHorizontalStep, needUpdateVerticalStep);
	}
	
	private final Handler _needUpdateMarkersHandler = new Handler(new Handler.Callback() {        
        @Override
        public boolean handleMessage(Message msg) {
          // Sets only bit 64. In this class it rebuilds no coordinate shapes, but it does reach
          // the rendering buffer's update data.
          setItemUpdated(64);
          updateView();          

          return true;
        }
    });

	private final Handler _frequencyMergesSplitViewUpdatedEventHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message message) {
			// Marks everything: border (which also adds the region) and both steps, so the next
			// update rebuilds all shapes and recomputes both steps.
			setItemUpdated(1);
			setItemUpdated(2);
			setItemUpdated(4);
			setItemUpdated(8);
			updateView();
			return true;
		}
	});
	private final Handler _frequencyMergesSplitRefLevelUpdatedEventHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message message) {
			// Resets both per-level caches to the current levels without calling updateView.
			// Unlike the checks in isMinYChanged, it does not require more than one range. Because
			// the caches now equal the settings, the next grid check sees no Y change for these
			// levels.
			if (_lastMinY == null)
				_lastMinY = new ArrayList<>();
			if (_lastMaxY == null)
				_lastMaxY = new ArrayList<>();

			_lastMinY.clear();
			_lastMaxY.clear();
			FrequencyMerge activeFrequencyMerge = _settingsManager.getActiveFrequencyMerge();
			if (activeFrequencyMerge != null && _settingsManager.getFrequencyMergesSplitRefLevel()) {
				for (int i = 0; i < activeFrequencyMerge.refLevels.size(); i++) {
					_lastMinY.add(_settingsManager.getMin(OrientationEnum.VERTICAL, i));
					_lastMaxY.add(_settingsManager.getMax(OrientationEnum.VERTICAL, i));
				}
			}
			return true;
		}
	});
	private final Handler _trackingGeneratorStateChangeHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message message) {
			// A tracking-generator state change rebuilds the border and region; setItemUpdated(1)
			// alone would already add bit 2.
			setItemUpdated(1);
			setItemUpdated(2);
			updateView();
			return true;
		}
	});

	/**
	 * Guards the compare-and-store of the default vertical step count and the updateVerticalScale
	 * call in updateCoordinateSystemGrid.
	 */
	final Object _lock = new Object();
	// endregion    
}
