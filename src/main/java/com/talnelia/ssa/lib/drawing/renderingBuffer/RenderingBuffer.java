/*
 * Holds one complete frame of graph drawing data: shape models for the border, grid, range
 * separators, generator center lines, regions, the measured curve with its average, min, max and
 * phantom variants, and markers, plus label lists and metering data. The constructor creates the
 * lists and a pool of 16384 extremum entries, then init() builds the shape models, sized from
 * SettingsManager counts, and applies colors through updateColors(). A filling side writes models
 * and lists through the getters and a drawing side reads them. The package-private state records
 * which side currently owns the buffer and is switched by RenderingBufferManager.
 */
package com.talnelia.ssa.lib.drawing.renderingBuffer;

import com.talnelia.ssa.lib.drawing.data.Color4f;
import com.talnelia.ssa.lib.drawing.data.GraphViewMeteringData;
import com.talnelia.ssa.lib.drawing.data.LabelInfo;
import com.talnelia.ssa.lib.drawing.shapes.DynamicRangeExceededLabelsPolygonFigureModel;
import com.talnelia.ssa.lib.drawing.shapes.GeneratorLabelsPolygonFigureModel;
import com.talnelia.ssa.lib.drawing.shapes.GraphPolygonLineModel;
import com.talnelia.ssa.lib.drawing.shapes.MarkerPolygonFigureModel;
import com.talnelia.ssa.lib.drawing.shapes.PolygonArrayModel;
import com.talnelia.ssa.lib.drawing.shapes.PolygonLineModel;
import com.talnelia.ssa.lib.managers.SettingsManager;
import com.talnelia.ssa.lib.renderers.data.FrequencyBand;

import java.util.ArrayList;

public class RenderingBuffer {
	/**
	 * The constructor fills _meteringDataExtremums with exactly this many reusable entries;
	 * _meteringDataExtremumsCount tells how many of them are in use.
	 */
	private static final int METERING_DATA_EXTREMUMS_MAX_COUNT = 16384;	
	
    /**
     * Values set by RenderingBufferManager: 0 free for filling, 1 being filled, 2 ready to draw, 3
     * being drawn. Starting at 0 makes a new buffer available to the first update.
     */
    protected int _state = 0;

	/**
	 * Label lists are created once in the constructor and handed out by reference, so entries a
	 * caller adds stay in this buffer until removed.
	 */
	private ArrayList<LabelInfo> _gridLabelInfo;
	private ArrayList<LabelInfo> _generatorLabels;
	private ArrayList<LabelInfo> _dynamicRangeExceededLabels;
	private ArrayList<LabelInfo> _generatorValueLabels;
	private ArrayList<FrequencyBand> _visibleFrequencyBands;
	/**
	 * The shape model fields stay null until init() runs, which is why updateColors() checks each
	 * one before use.
	 */
	private GeneratorLabelsPolygonFigureModel _generatorLabelsCanvasPolygonLine;
	private DynamicRangeExceededLabelsPolygonFigureModel _dynamicRangeExceededLabelsCanvasPolygonLine;
	private PolygonLineModel _graphBorder;
	private PolygonLineModel _graphCoordinateSystemLines;
	private PolygonLineModel _graphCoordinateSystemRangeSeparatorsLines;
	private PolygonLineModel _graphCoordinateSystemGeneratorCenterLines;
	private PolygonArrayModel _regionPolygonArray;
	private GraphPolygonLineModel _graphPolygonLine;
	private GraphPolygonLineModel _graphAVGHoldPolygonLine;
	private GraphPolygonLineModel _graphMinHoldPolygonLine;
	private GraphPolygonLineModel _graphMaxHoldPolygonLine;
	private GraphPolygonLineModel _graphPhantomPolygonLine;
	private GraphPolygonLineModel _markersPolygonLine;
	private MarkerPolygonFigureModel _markersCanvasPolygonLine;
	private MarkerPolygonFigureModel _markersTableCanvasPolygonLine;
	private ArrayList<LabelInfo> _markersLabelInfo;
	private ArrayList<LabelInfo> _markersTableLabelInfo;
	private SettingsManager _settingsManager;
	/**
	 * Stored and returned as given; nothing in this class reads it.
	 */
	private RenderingBufferUpdateData _updateData;
	/**
	 * Unlike the label lists, the metering lists are references supplied through the setters, and
	 * they are null until set.
	 */
	private ArrayList<GraphViewMeteringData> _meteringData;	
	/**
	 * Point limit used only to size the graph line models; the models get twice this value as
	 * capacity.
	 */
	private final int _meteringDataMaxCount;
	private ArrayList<GraphViewMeteringData> _phantomMeteringData;	
	private final int _phantomMeteringDataMaxCount;	
	/**
	 * Kept separately because the list always holds the whole pool built in the constructor, not
	 * just the used entries.
	 */
	private int _meteringDataExtremumsCount;
	private ArrayList<GraphViewMeteringData> _meteringDataExtremums;    
	private ArrayList<GraphViewMeteringData> _peaks;	
	
	/**
	 * Builds only the containers and the extremum pool; shape models need a later init(). The
	 * 16384 GraphViewMeteringData objects are created once here, so callers can overwrite entries
	 * instead of allocating new ones for each frame.
	 */
	public RenderingBuffer(SettingsManager settingsManager) {
		_settingsManager = settingsManager;
		
		_gridLabelInfo = new ArrayList<LabelInfo>();
		_generatorLabels = new ArrayList<LabelInfo>();
		_dynamicRangeExceededLabels = new ArrayList<LabelInfo>();		
		_generatorValueLabels = new ArrayList<LabelInfo>();
		_visibleFrequencyBands = new ArrayList<FrequencyBand>();		
		_markersLabelInfo = new ArrayList<LabelInfo>();
		_markersTableLabelInfo = new ArrayList<LabelInfo>();		
		// Both limits are 35000, so each curve model built in initGraphLines() gets room for
		// 70000.
		_meteringDataMaxCount = 35000;
		_phantomMeteringDataMaxCount = 35000;
        _meteringDataExtremumsCount = 0;
        _meteringDataExtremums = new ArrayList<GraphViewMeteringData>();
		for (int i = 0; i < METERING_DATA_EXTREMUMS_MAX_COUNT; i++) {
			GraphViewMeteringData newGraphViewMeteringData = new GraphViewMeteringData();
			_meteringDataExtremums.add(newGraphViewMeteringData);
		}
		_peaks = new ArrayList<GraphViewMeteringData>();
	}

    /**
     * Package-private, so code outside this package cannot move a buffer between the filling and
     * drawing states.
     */
    void setState(int value){
        _state = value;
    }

    int getState(){
        return _state;
    }

	/**
	 * Must run before any shape getter is used, because those getters return null until then. Each
	 * call replaces every model with a new empty one sized from the current settings.
	 * updateColors() runs last so the settings colors replace defaults set while building, such as
	 * the white border.
	 */
	public void init() {
		initGraphBorder();
		initGraphCoordinateSystemLines();
		initGraphCoordinateSystemRangeSeparatorsLines();
		initGraphCoordinateSystemGeneratorCenterLines();
		initRegionPolygonArray();
		initGraphLines();
		initMarkerPolygonLine();		
		initGeneratorLabelsPolygonLine();		
		initDynamicRangeExceededLabelsPolygonLine();
		updateColors();
	}

	/**
	 * Capacity is 8 * 12 = 96. The white color is replaced by the settings border color when
	 * init() calls updateColors() afterwards.
	 */
	private void initGraphBorder() {
		_graphBorder = new PolygonLineModel(8 * 12);
		_graphBorder.setColor(1.0f, 1.0f, 1.0f, 1.0f);
		_graphBorder.setLineWidth(3);
	}
	
	/**
	 * Capacity is a grid term plus a frame term, all multiplied by 3 * 4 = 12. Example with both
	 * max line counts at 1 and both grid counts at 5: the grid term is 1*((5*2-1)*2) twice, which
	 * is 36. Each frame term is (1+1)*2*3 + 1*2*2 + 1*2*10 = 36, giving 72. The capacity is then
	 * (36+72)*12 = 1296. The counts are read only here, so a later change to them resizes nothing
	 * until init() runs again.
	 */
	private void initGraphCoordinateSystemLines() {
		_graphCoordinateSystemLines = new PolygonLineModel(
			// Горизонтальные и вертикальные линии
			((getMaxHorizontalLineCount() * ((getHorizontalGridLineCount() * 2 - 1) * 2) 
			+
			getMaxVerticalLineCount() * ((getVerticalGridLineCount() * 2 - 1) * 2))
			+
			// Рамка
			(((getMaxVerticalLineCount() + 1) * 2 * 3 + getMaxVerticalLineCount() * 2 * 2 + getMaxVerticalLineCount() * 2 * 10)
			+
			((getMaxHorizontalLineCount() + 1) * 2 * 3 + getMaxHorizontalLineCount() * 2 * 2 + getMaxHorizontalLineCount() * 2 * 10))) * 3 * 4
		);
	}
	
	/**
	 * Same sum as the coordinate-system lines but without the final factor 12; with the example
	 * counts above it gives 108.
	 */
	private void initGraphCoordinateSystemRangeSeparatorsLines() {
		_graphCoordinateSystemRangeSeparatorsLines = new PolygonLineModel(
			// Горизонтальные и вертикальные линии
			(getMaxHorizontalLineCount() * ((getHorizontalGridLineCount() * 2 - 1) * 2) 
			+
			getMaxVerticalLineCount() * ((getVerticalGridLineCount() * 2 - 1) * 2))
			+
			// Рамка
			(((getMaxVerticalLineCount() + 1) * 2 * 3 + getMaxVerticalLineCount() * 2 * 2 + getMaxVerticalLineCount() * 2 * 10)
			+
			((getMaxHorizontalLineCount() + 1) * 2 * 3 + getMaxHorizontalLineCount() * 2 * 2 + getMaxHorizontalLineCount() * 2 * 10))
		);
		_graphCoordinateSystemRangeSeparatorsLines.setLineWidth(3);
	}
	
	/**
	 * Fixed capacity of 32 that does not depend on settings; this model is drawn wider than the
	 * other lines.
	 */
	private void initGraphCoordinateSystemGeneratorCenterLines() {
		_graphCoordinateSystemGeneratorCenterLines = new PolygonLineModel(32);
		_graphCoordinateSystemGeneratorCenterLines.setLineWidth(4);
	}
	
	private void initRegionPolygonArray() {
		_regionPolygonArray = new PolygonArrayModel(2048);
	}

	/**
	 * Each of the five curve models gets twice its point limit: 35000 * 2 = 70000. The phantom
	 * curve has its own limit field, which is also 35000.
	 */
	private void initGraphLines() {
		_graphPolygonLine = new GraphPolygonLineModel(_meteringDataMaxCount * 2);
		_graphPolygonLine.setLineWidth(3);
		_graphAVGHoldPolygonLine = new GraphPolygonLineModel(_meteringDataMaxCount * 2);
		_graphAVGHoldPolygonLine.setLineWidth(3);
		_graphMinHoldPolygonLine = new GraphPolygonLineModel(_meteringDataMaxCount * 2);
		_graphMinHoldPolygonLine.setLineWidth(3);
		_graphMaxHoldPolygonLine = new GraphPolygonLineModel(_meteringDataMaxCount * 2);
		_graphMaxHoldPolygonLine.setLineWidth(3);
		_graphPhantomPolygonLine = new GraphPolygonLineModel(_phantomMeteringDataMaxCount * 2);
		_graphPhantomPolygonLine.setLineWidth(3);
	}
	
	/**
	 * The marker lines and marker figures get 2048 each, and the marker table figure gets 96.
	 */
	private void initMarkerPolygonLine() {
		_markersPolygonLine = new GraphPolygonLineModel(2048);
		_markersPolygonLine.setLineWidth(3);
		_markersCanvasPolygonLine = new MarkerPolygonFigureModel(2048);
		_markersTableCanvasPolygonLine = new MarkerPolygonFigureModel(8 * 12);
	}
	
	private void initGeneratorLabelsPolygonLine() {
		_generatorLabelsCanvasPolygonLine = new GeneratorLabelsPolygonFigureModel(8 * 12);
	}
	
	private void initDynamicRangeExceededLabelsPolygonLine() {
		_dynamicRangeExceededLabelsCanvasPolygonLine = new DynamicRangeExceededLabelsPolygonFigureModel(8 * 12);
	}
	
	/**
	 * Can run before init(): each model is null-checked and skipped, so only models that exist
	 * take colors. Calling it again applies the current settings colors to the existing models
	 * without rebuilding them.
	 */
	public void updateColors() {
		if (_graphCoordinateSystemLines != null) {
			_graphCoordinateSystemLines.setColor(_settingsManager.getGraphCoordinateSystemLinesColor());
		}
		if (_graphBorder != null) {
			_graphBorder.setColor(_settingsManager.getGraphBorderColor());
		}
		if (_graphCoordinateSystemRangeSeparatorsLines != null) {
			_graphCoordinateSystemRangeSeparatorsLines.setColor(_settingsManager.getGraphCoordinateSystemRangeSeparatorsLinesColor());
		}
		if (_graphCoordinateSystemGeneratorCenterLines != null) {
			_graphCoordinateSystemGeneratorCenterLines.setColor(_settingsManager.getGraphCoordinateSystemGeneratorCenterLinesColor());
		}
		if (_graphPolygonLine != null) {
			_graphPolygonLine.setColor(_settingsManager.getGraphPolygonLineColor());
		}
		if (_graphAVGHoldPolygonLine != null) {
			_graphAVGHoldPolygonLine.setColor(_settingsManager.getGraphAVGHoldPolygonLineColor());
		}		
		if (_graphMinHoldPolygonLine != null) {
			_graphMinHoldPolygonLine.setColor(_settingsManager.getGraphMinHoldPolygonLineColor());
		}
		if (_graphMaxHoldPolygonLine != null) {
			_graphMaxHoldPolygonLine.setColor(_settingsManager.getGraphMaxHoldPolygonLineColor());
		}
		if (_markersPolygonLine != null) {
			_markersPolygonLine.setColor(_settingsManager.getMarkersPolygonLineColor());
		}
		if (_graphPhantomPolygonLine != null) {
			_graphPhantomPolygonLine.setColor(_settingsManager.getGraphPhantomPolygonLineColor());
		}
		// Both label backgrounds take the graph background color with alpha overwritten on the
		// returned Color4f: 0.3 here and 0.5 for generator labels, so they are drawn partly
		// transparent.
		if (_markersTableCanvasPolygonLine != null) {
			Color4f color = _settingsManager.getGraphBackgroundColor();
			color.alpha = 0.3f;
			_markersTableCanvasPolygonLine.setColor(color);
		}
		if (_generatorLabelsCanvasPolygonLine != null) {
			Color4f color = _settingsManager.getGraphBackgroundColor();
			color.alpha = 0.5f;
			_generatorLabelsCanvasPolygonLine.setColor(color);
		}		
		// A fixed color rather than a setting, so changes to the settings leave it unchanged.
		if (_dynamicRangeExceededLabelsCanvasPolygonLine != null) {
			Color4f color = new Color4f(0.7f, 0.6f, 0.6f, 0.8f);
			_dynamicRangeExceededLabelsCanvasPolygonLine.setColor(color);
		}
	}

	/**
	 * The four count helpers read the settings on each call and are used only while init() sizes
	 * the grid models.
	 */
	private int getMaxVerticalLineCount() {
		return _settingsManager.getMaxVerticalLineCount();
	}
	
	private int getMaxHorizontalLineCount() {
		return  _settingsManager.getMaxHorizontalLineCount();
	}
	
	private int getHorizontalGridLineCount() {
		return  _settingsManager.getHorizontalGridLineCount();
	}
	
	private int getVerticalGridLineCount() {
		return  _settingsManager.getVerticalGridLineCount();
	}
	
	public void setUpdateData(RenderingBufferUpdateData value) {
		_updateData = value;
	}

	public RenderingBufferUpdateData getUpdateData() {
		return _updateData;
	}
	
	public ArrayList<GraphViewMeteringData> getMeteringData() {
		return _meteringData;
	}
	
	public void setMeteringData(ArrayList<GraphViewMeteringData> meteringData) {
		_meteringData = meteringData;
	}
	
	public ArrayList<GraphViewMeteringData> getPhantomMeteringData() {
		return _phantomMeteringData;
	}
	
	public void setPhantomMeteringData(ArrayList<GraphViewMeteringData> meteringData) {
		_phantomMeteringData = meteringData;
	}

	/**
	 * Returns the whole pool; only the first getMeteringDataExtremumsCount() entries count as in
	 * use.
	 */
	public ArrayList<GraphViewMeteringData> getMeteringDataExtremums() {
		return _meteringDataExtremums;
	}

	public ArrayList<GraphViewMeteringData> getPeaks() {
		return _peaks;
	}

	public void setMeteringDataExtremumsCount(int value) {
		_meteringDataExtremumsCount = value;
	}	
	
	public int getMeteringDataExtremumsCount() {
		return _meteringDataExtremumsCount;
	}	
	
	//labels
	public ArrayList<LabelInfo> getGridLabelInfo() {
		return _gridLabelInfo;
	}
	
	public ArrayList<LabelInfo> getGeneratorLabels() {
		return _generatorLabels;
	}
	
	public ArrayList<LabelInfo> getDynamicRangeExceededLabels() {
		return _dynamicRangeExceededLabels;
	}

	public ArrayList<LabelInfo> getGeneratorValueLabels() {
		return _generatorValueLabels;
	}

	/**
	 * Returns the FrequencyBand list, which is separate from the region shapes returned by
	 * getRegionPolygonArray().
	 */
	public ArrayList<FrequencyBand> getVisibleRegions() {
		return _visibleFrequencyBands;
	}

	//canvas	
	public PolygonLineModel getGraphBorder() {
		return _graphBorder;
	}
	
	public PolygonLineModel getGraphCoordinateSystemLines() {
		return _graphCoordinateSystemLines;
	}
	
	public PolygonLineModel getGraphCoordinateSystemRangeSeparatorsLines() {
		return _graphCoordinateSystemRangeSeparatorsLines;
	}
	
	public PolygonLineModel getGraphCoordinateSystemGeneratorCenterLines() {
		return _graphCoordinateSystemGeneratorCenterLines;
	}
	
	public PolygonArrayModel getRegionPolygonArray() {
		return _regionPolygonArray;
	}
	
	public GraphPolygonLineModel getGraphPolygonLine() {
		return _graphPolygonLine;
	}
	
	/**
	 * Returns the average-hold curve model.
	 */
	public GraphPolygonLineModel getGraphAVGPolygonLine() {
		return _graphAVGHoldPolygonLine;
	}

	public GraphPolygonLineModel getGraphMinHoldPolygonLine() {
		return _graphMinHoldPolygonLine;
	}
	
	public GraphPolygonLineModel getGraphMaxHoldPolygonLine() {
		return _graphMaxHoldPolygonLine;
	}
	
	public GraphPolygonLineModel getGraphPhantomPolygonLine() {
		return _graphPhantomPolygonLine;
	}
	
	public GraphPolygonLineModel getMarkersPolygonLine() {
		return _markersPolygonLine;
	}
	
	public MarkerPolygonFigureModel getMarkersCanvasPolygonLine() {
		return _markersCanvasPolygonLine;
	}

	public MarkerPolygonFigureModel getMarkersTableCanvasPolygonLine() {
		return _markersTableCanvasPolygonLine;
	}
	
	public ArrayList<LabelInfo> getMarkersLabelInfo() {
		return _markersLabelInfo;
	}
	
	public ArrayList<LabelInfo> getMarkersTableLabelInfo() {
		return _markersTableLabelInfo;
	}

	public GeneratorLabelsPolygonFigureModel getGeneratorLabelsCanvasPolygonLine() {
		return _generatorLabelsCanvasPolygonLine;
	}

	public DynamicRangeExceededLabelsPolygonFigureModel getDynamicRangeExceededLabelsCanvasPolygonLine() {
		return _dynamicRangeExceededLabelsCanvasPolygonLine;
	}
}
