/*
 * Lays out and draws the marker overlay of a spectrum graph. update(buffer) is the layout pass. It
 * clears the buffer's marker polygon models and label lists, then refills them for the whole view
 * or for each split frequency-merge view, and finally calls prepareToDraw on each model. show(...)
 * is the drawing pass: it hands those same models and label lists to the shapes renderer and the
 * two font label managers. init must run first, because both update and show return early while
 * the settings manager is null. Layout walks markers in frequency order through getNextMarker and
 * getPrevMarker, and it passes results between steps through fields stored on each Marker:
 * position, shown frequency, amplitude, orientation, level, platform span and label text.
 */
package com.talnelia.ssa.lib.drawing.graphComponent.managers;

import com.talnelia.ssa.lib.drawing.data.GraphViewMeteringData;
import com.talnelia.ssa.lib.drawing.data.LabelInfo;
import com.talnelia.ssa.lib.drawing.data.Margin;
import com.talnelia.ssa.lib.drawing.data.Marker;
import com.talnelia.ssa.lib.drawing.data.PointD;
import com.talnelia.ssa.lib.drawing.enums.OrientationEnum;
import com.talnelia.ssa.lib.drawing.graphComponent.managers.interfaces.IFontLabelManager;
import com.talnelia.ssa.lib.drawing.graphComponent.managers.interfaces.IGLShapesRenderer;
import com.talnelia.ssa.lib.drawing.renderingBuffer.RenderingBuffer;
import com.talnelia.ssa.lib.drawing.renderingBuffer.RenderingBufferUpdateData;
import com.talnelia.ssa.lib.drawing.shapes.GraphPolygonLineModel;
import com.talnelia.ssa.lib.drawing.shapes.MarkerPolygonFigureModel;
import com.talnelia.ssa.lib.managers.ProgramModeManager;
import com.talnelia.ssa.lib.managers.SettingsManager;
import com.talnelia.ssa.lib.managers.StringManager;
import com.talnelia.ssa.lib.renderers.data.FrequencyMerge;
import com.talnelia.ssa.lib.renderers.data.FrequencyMergeRange;
import com.talnelia.ssa.lib.utils.MathUtil;
import com.talnelia.ssa.lib.utils.Util;
import com.talnelia.ssa.lib.utils.log.Log;

import java.util.ArrayList;

/**
 * Assigns the inherited _settingsManager, _fontLabelManager and _glShapesRenderer in init and
 * reads them in nearly every method, so one instance serves one graph and one settings source.
 */
public class GraphViewMarkersManager extends BaseGraphViewManager {

    private final static String TAG = GraphViewMarkersManager.class.getSimpleName();

    /**
     * Row pitch multiplier for the marker table: each row sits fontHeight * TABLE_LEVEL_DELTA
     * below the previous one, and the table backdrop height scales by the same factor. These
     * multipliers are public, static and non-final, so a change affects every instance at its next
     * width refresh or layout pass.
     */
    public static float TABLE_LEVEL_DELTA = 1;
    /**
     * Scales the reserved width of the marker-name column, applied when updateLabelsWidth measures
     * its sample text.
     */
    public static float MARKER_TABLE_FULL_LABEL_WIDTH_DELTA = 1;
    /**
     * Scales the reserved width of the frequency column in the marker table.
     */
    public static float MARKER_TABLE_LABEL_WIDTH_DELTA =  1;
    /**
     * Scales both amplitude columns (the dB and the dBm widths) in the marker table.
     */
    public static float MARKER_TABLE_DB_WIDTH_DELTA =  1;
    /**
     * Scales the measured width of each row's name text when updateMarkerTableItemLabel
     * right-aligns it against the frequency column.
     */
    public static float MARKER_NAME_LENGTH_DELTA = 1;
    /**
     * Separate font manager for the marker table text; _fontLabelManager draws the labels next to
     * markers on the graph itself.
     */
    private IFontLabelManager _markersTableFontLabelManager;

    /**
     * Width of one platform label box in screen units, fixed in init. Half of it is the gap
     * between the marker's vertical position and the box, so a platform spans 1.5 widths from the
     * marker in total.
     */
    private double _markerTableBorderLength;

    /**
     * Reserved column widths used to right-align table cells and size the backdrop; they stay 0
     * until updateLabelsWidth runs with a non-null table font manager.
     */
    private double _markerTableMarkerNameLabelWidth;
    private double _markerTableFrequencyLabelWidth;
    private double _markerTableDBAmplitudeLabelWidth;
    private double _markerTableDBMAmplitudeLabelWidth;

    /**
     * Cached result of "tracking generator normalized and relative power shown"; update compares
     * it with current settings to decide whether column widths must be remeasured.
     */
    private boolean _showRelativePowerInMarkerTable;

    /**
     * Subtracted from amplitudes before they are formatted or positioned; init sets it to 0 and
     * nothing in this class assigns it again.
     */
    private long _amplitudeDelta;

    /**
     * Must be called before update or show. It takes the settings source and both font managers,
     * and it measures label widths once; if the marker font manager is null, show later skips the
     * graph labels.
     */
    public void init(SettingsManager settingsManager,
                     IFontLabelManager markersFontLabelManager,
                     IFontLabelManager markersTableFontLabelManager,
                     IGLShapesRenderer glShapesRenderer) {
        _settingsManager = settingsManager;
        _fontLabelManager = markersFontLabelManager;
        _markersTableFontLabelManager = markersTableFontLabelManager;

        _glShapesRenderer = glShapesRenderer;

        // The box width is the rendered width of a seven-character sample in the marker font, so
        // the box grows with font size.
        if (_fontLabelManager != null) {
            _markerTableBorderLength = _fontLabelManager.getLength("8888888");
        } else {
            // Without a font manager the width falls back to 56, seven characters at eight units
            // each.
            _markerTableBorderLength = 7 * 8;
        }

        // The relative-power column is shown only when both conditions hold; this flag widens the
        // table and adds a text3 cell to each row.
        _showRelativePowerInMarkerTable = _settingsManager.getTrackingSettings().isTrackingGeneratorModeNormalized() && _settingsManager.getShowRelativePowerInMarkerTable();

        updateLabelsWidth();

        _amplitudeDelta = 0;
    }

    /**
     * Measures fixed sample strings in the table font to reserve columns wide enough for their
     * longest expected text, scaled by the public multipliers. With a null table font manager it
     * leaves the previous widths untouched.
     */
    private void updateLabelsWidth() {
        if (_markersTableFontLabelManager != null) {
            _markerTableMarkerNameLabelWidth = _markersTableFontLabelManager.getLength("Mrk 4:") * MARKER_TABLE_FULL_LABEL_WIDTH_DELTA;
            _markerTableFrequencyLabelWidth = _markersTableFontLabelManager.getLength("  9999.99 MHz") * MARKER_TABLE_LABEL_WIDTH_DELTA;
            _markerTableDBAmplitudeLabelWidth = _markersTableFontLabelManager.getLength("; -999.9 dB") * MARKER_TABLE_DB_WIDTH_DELTA;
            _markerTableDBMAmplitudeLabelWidth = _markersTableFontLabelManager.getLength("; -999.9 dBm") * MARKER_TABLE_DB_WIDTH_DELTA;
        }
    }

    //Update
    @Override
    public void update(RenderingBuffer buffer) {
        // Layout cannot proceed without settings, and the buffer is left as the previous pass
        // filled it.
        if (_settingsManager == null) {
            return;
        }
        int programMode = ProgramModeManager.getInstance().getProgramMode();

        //Проверяем на предмет отображения маркеров
        if ((!_settingsManager.getShowMarkers() || programMode == 1)) {
            return;
        }

        // The total margin is needed only to split the area into per-range cells, but its absence
        // aborts the whole pass.
        Margin totalMargin = _settingsManager.getTotalMargin();
        if (totalMargin == null) {
            return;
        }

        // Re-evaluates the cached relative-power flag against current settings and remeasures
        // column widths when it is refreshed.
        if (_showRelativePowerInMarkerTable != _settingsManager.getTrackingSettings().isTrackingGeneratorModeNormalized() && _settingsManager.getShowRelativePowerInMarkerTable()) {
            _showRelativePowerInMarkerTable = _settingsManager.getTrackingSettings().isTrackingGeneratorModeNormalized() && _settingsManager.getShowRelativePowerInMarkerTable();

            updateLabelsWidth();
        }


        //Инициализация данных о маркерах
        initBuffers(buffer);

        FrequencyMerge activeFrequencyMerge = _settingsManager.getActiveFrequencyMerge();
        // Without an active frequency merge the view count is 1, which selects the single-view
        // branch below.
        int totalRangeViewCount = activeFrequencyMerge != null ? activeFrequencyMerge.ranges.size() : 1;

        ArrayList<Marker> markers = _settingsManager.getMarkers();

        if (markers != null && markers.size() != 0) {
            // A viewIndex of -1 tells every helper to use the buffer's full X range instead of one
            // merge range.
            if (activeFrequencyMerge == null || !_settingsManager.getFrequencyMergesSplitView() || totalRangeViewCount == 1) {
                updateMarkers(buffer, markers, _settingsManager.getGraphMargin(), -1);
            } else {
                // Split views form a grid of two rows, filled row by row. The column count is the
                // range count halved and rounded up: 5 ranges give 5/2 = 2, plus 1 for the odd
                // remainder, so 3 columns and six cells.
                int rowCount = 2;
                int columnCount = Math.round(totalRangeViewCount / rowCount) + (totalRangeViewCount % 2 == 0 ? 0 : 1);
                int num = 0;


                for (int i = 0; i < rowCount; i++) {
                    for (int j = 0; j < columnCount; j++) {
                        ++num;
                        // Skips grid cells beyond the range count, such as the sixth cell when
                        // there are 5 ranges; num still advances, so cells map to ranges in
                        // row-major order.
                        if (num > totalRangeViewCount) {
                            continue;
                        }

                        Margin localTotalMargin = new Margin();
                        // Divides the total area evenly: with left 0, right 900 and 3 columns,
                        // column j = 1 spans 300 to 600. Top is greater than bottom, so rows are
                        // stacked by subtracting from top.
                        localTotalMargin.setLeft(totalMargin.getLeft() + (totalMargin.getRight() - totalMargin.getLeft()) / columnCount * j);
                        localTotalMargin.setRight(localTotalMargin.getLeft() + (totalMargin.getRight() - totalMargin.getLeft()) / columnCount);
                        localTotalMargin.setTop(totalMargin.getTop() - (totalMargin.getTop() - totalMargin.getBottom()) / rowCount * i);
                        localTotalMargin.setBottom(localTotalMargin.getTop() - (totalMargin.getTop() - totalMargin.getBottom()) / rowCount);

                        // Each cell's graph margin is derived from its outer margin the same way
                        // the full graph's margin is, so axes and markers line up inside each
                        // cell.
                        Margin graphMargin = Util.recalculateGraphMargin(localTotalMargin, _settingsManager);
                        // Cell number num maps to range index num - 1, which every helper uses to
                        // select that cell's start and stop frequency.
                        updateMarkers(buffer, markers, graphMargin, num - 1);
                    }
                }
            }
        }

        // Finalises all three polygon models once, after every view has appended its vertices.
        prepareToDrawPolygonLines(buffer);
    }

    /**
     * Empties the three shape models and both label lists in the buffer so this pass starts from
     * nothing.
     */
    private void initBuffers(RenderingBuffer buffer) {
        GraphPolygonLineModel markersPolygonLine = buffer.getMarkersPolygonLine();
        MarkerPolygonFigureModel markersCanvasPolygonLine = buffer.getMarkersCanvasPolygonLine();
        MarkerPolygonFigureModel markersTableCanvasPolygonLine = buffer.getMarkersTableCanvasPolygonLine();

        markersPolygonLine.clear();
        markersCanvasPolygonLine.clear();
        markersTableCanvasPolygonLine.clear();

        ArrayList<LabelInfo> markersLabelInfo = buffer.getMarkersLabelInfo();
        ArrayList<LabelInfo> markersTableLabelInfo = buffer.getMarkersTableLabelInfo();

        markersLabelInfo.clear();
        markersTableLabelInfo.clear();
    }

    /**
     * Lays out all markers for one view. Positions, amplitudes and triangles come first, because
     * the table and platform steps read the xPosition, showedFrequency and amplitude fields they
     * set. Label texts come next, then either table rows or platform geometry.
     */
    private void updateMarkers(RenderingBuffer buffer, ArrayList<Marker> markers, Margin graphMargin, int viewIndex) {

        ArrayList<LabelInfo> markersLabelInfo = buffer.getMarkersLabelInfo();
        ArrayList<LabelInfo> markersTableLabelInfo = buffer.getMarkersTableLabelInfo();

        //Позиция маркеров на осях
        updateMarkersPosition(buffer, markersLabelInfo, markers, graphMargin, viewIndex);
        // Text formatting failures are logged rather than thrown, so geometry for this view is
        // still produced.
        try {
            updateMarkerLabel(buffer, markers);
        } catch (Exception e) {
            Log.e(TAG, e);
        }

        // Visibility range for table rows: the buffer's X range, or the selected merge range's
        // start and stop when viewIndex points into the merge.
        long minX = buffer.getUpdateData().getMinX();
        long maxX = buffer.getUpdateData().getMaxX();
        FrequencyMerge frequencyMerge = buffer.getUpdateData().getFrequencyMerge();
        if (frequencyMerge != null && viewIndex >= 0 && viewIndex < frequencyMerge.ranges.size()) {
            try {
                FrequencyMergeRange range = frequencyMerge.ranges.get(viewIndex);
                minX = range.getStart();
                maxX = range.getStop();
            } catch (Exception ignored) {
            }
        }

        //Позиция маркеров в относительных координатах
        int mkrs = _settingsManager.getMarkerViewStyle();
        if (mkrs == 1 || !canEditsMarkers()) {

            // Table rows go in ascending id order, not frequency order, and index counts only rows
            // actually added, so hidden markers leave no gaps.
            int index = 0;
            Marker marker = getNextMarkerById(markers, -1);
            while ( marker != null) {
                long markerFrequencyValue = marker.getFrequency();
                if (frequencyMerge != null && viewIndex >= 0 && viewIndex < frequencyMerge.ranges.size()) {
					// In a merge view, marker frequencies are converted from the virtual axis
					// before the range test.
					markerFrequencyValue = Util.virtualFrequencyToReal(buffer, markerFrequencyValue);
                }

                // Inclusive bounds: a marker exactly at minX or maxX still gets a table row.
                if (markerFrequencyValue >= minX && markerFrequencyValue <= maxX) {
                    //Имя маркера
                    String name = getMarkerIndexString(marker);
                    updateMarkerTableItemLabel(markersTableLabelInfo, marker, name, index++, graphMargin);
                }

                marker = getNextMarkerById(markers, marker.id);
            }

            // The backdrop is drawn after the rows so its height matches the visible marker count
            // for this view.
            updateMarkersTableCanvas(buffer, markers, graphMargin, viewIndex);
        } else if (mkrs == 0) {


            //Подгоночка для маркеров
            resetMarkersPlatform(buffer, markers, graphMargin, viewIndex);
            resolveMarkersOrientationCollision(buffer, markers, graphMargin, viewIndex);
            resolveMarkersCollision(buffer, markers, graphMargin, viewIndex, minX, maxX);

            // Each marker is drawn in frequency order using the side and level fixed by the
            // collision steps above.
            Marker marker = getNextMarker(markers, null);
            while (marker != null) {

                //Позиция ровной площадочки
                updateMarkerLabelPosition(buffer, marker, graphMargin, viewIndex);
                updateMarkerLabel(buffer, markersLabelInfo, marker, graphMargin, viewIndex);
                //границы джампера площадки маркерка
                updateMarkerLabelBorder(buffer, marker, graphMargin, viewIndex);
                //Позиция джампера
                updateMarkerJumper(buffer, marker, graphMargin, viewIndex);

                marker = getNextMarker(markers, marker);

            }
        }


    }

    /**
     * Called once after all views are laid out, so each model is prepared with the full vertex
     * set.
     */
    private void prepareToDrawPolygonLines(RenderingBuffer buffer) {
        GraphPolygonLineModel markersPolygonLine = buffer.getMarkersPolygonLine();
        MarkerPolygonFigureModel markersCanvasPolygonLine = buffer.getMarkersCanvasPolygonLine();
        MarkerPolygonFigureModel markersTableCanvasPolygonLine = buffer.getMarkersTableCanvasPolygonLine();

        markersPolygonLine.prepareToDraw();
        markersCanvasPolygonLine.prepareToDraw();
        markersTableCanvasPolygonLine.prepareToDraw();
    }

    /**
     * Sets each marker's xPosition, its showedFrequency clamped into the view's range, and its
     * amplitude, then draws its triangle. In split view the position uses the real frequency
     * converted from the virtual axis.
     */
    private void updateMarkersPosition(RenderingBuffer buffer, ArrayList<LabelInfo> markersLabelInfo, ArrayList<Marker> markers, Margin graphMargin, int viewIndex) {
        RenderingBufferUpdateData updateData = buffer.getUpdateData();
        long minX = updateData.getMinX();
        // Only the upper bound is converted from virtual to real frequency; the lower bound is
        // used as stored.
        long maxX = Util.virtualFrequencyToReal(_settingsManager, updateData.getMaxX());
        long scaleStepX = updateData.getDefaultStep().x;
        double scaleStepCountX = updateData.getDefaultStepCount().x;
        double scaleFactor = updateData.getScaleFactor().x;

        FrequencyMerge frequencyMerge = updateData.getFrequencyMerge();


        if (frequencyMerge != null && viewIndex >= 0 && viewIndex < frequencyMerge.ranges.size()) {
            try {
                FrequencyMergeRange range = frequencyMerge.ranges.get(viewIndex);
                minX = range.getStart();
                maxX = range.getStop();
                // The scale is recomputed so the merge range fills the whole axis: with step 1000,
                // 10 steps and a range of 5000, the factor is 10000 / 5000 = 2.0.
                scaleFactor = ((double) scaleStepX * scaleStepCountX) / (maxX - minX);
            } catch (Exception ignored) {
            }
        }

        Marker marker = getNextMarker(markers, null);
        while (marker != null) {

            // A realFreq of 0 later means no conversion was done, so the stored frequency is used
            // instead.
            long realFreq = 0;

            if (frequencyMerge != null && _settingsManager.getFrequencyMergesSplitView()) {
                realFreq = Util.virtualFrequencyToReal(buffer, marker.getFrequency());
            }

            if (frequencyMerge != null && _settingsManager.getFrequencyMergesSplitView()) {
                marker.xPosition = Util.getValueXPosition(realFreq, minX, scaleStepX, scaleStepCountX, scaleFactor, graphMargin);
            } else {
                marker.xPosition = Util.getValueXPosition(marker.getFrequency(), minX, scaleStepX, scaleStepCountX, scaleFactor, graphMargin);

            }

            long markerFreq = realFreq == 0 ? marker.getFrequency() : realFreq;

            // Clamps into the view: with minX 100, maxX 200 and a marker at 250, showedFrequency
            // becomes 200, so the triangle sits at the right edge.
            if (markerFreq < minX) {
                marker.showedFrequency = minX;
            } else if (markerFreq > maxX) {
                marker.showedFrequency = maxX;
            } else {
                marker.showedFrequency = markerFreq;
            }

            // In split view, a marker pinned to the left edge is drawn only in the first range and
            // one pinned to the right edge only in the last. An out-of-range marker therefore does
            // not appear at the edges of every intermediate range.
            if (frequencyMerge != null && _settingsManager.getFrequencyMergesSplitView() && viewIndex >= 0 && viewIndex < frequencyMerge.ranges.size()) {

                if (marker.showedFrequency == minX && viewIndex == 0) {
                    marker.amplitude = getAmplitude(buffer, marker.getFrequency(), minX, maxX, false);
                    updateMarkerTriangle(buffer, markersLabelInfo, marker, graphMargin, viewIndex);
                }
                if (marker.showedFrequency == maxX && viewIndex == frequencyMerge.ranges.size() - 1) {
                    marker.amplitude = getAmplitude(buffer, marker.getFrequency(), minX, maxX, false);
                    updateMarkerTriangle(buffer, markersLabelInfo, marker, graphMargin, viewIndex);
                }
                // A marker strictly inside this range is always drawn. Its amplitude is read from
                // the trace, not from the clamped frequency.
                if (marker.showedFrequency != minX && marker.showedFrequency != maxX) {
                    marker.amplitude = getAmplitude(buffer, marker.getFrequency(), minX, maxX, false);
                    updateMarkerTriangle(buffer, markersLabelInfo, marker, graphMargin, viewIndex);
                }
            } else {
                marker.amplitude = getAmplitude(buffer, marker.getFrequency(), minX, maxX, false);

                updateMarkerTriangle(buffer, markersLabelInfo, marker, graphMargin, viewIndex);
            }

            // The unnormalized amplitude feeds text3, the extra relative-power column of the
            // table.
            if (_settingsManager.getTrackingSettings().isTrackingGeneratorModeNormalized() && _settingsManager.getShowRelativePowerInMarkerTable()) {
                marker.amplitudeWithoutNormalization = getAmplitude(buffer, marker.getFrequency(), minX, maxX, true);
            }

            marker = getNextMarker(markers, marker);
        }
    }

    /**
     * Draws the small triangle pointer at the marker's trace position, pinned to the top or bottom
     * edge when the amplitude is off-scale, and adds its name label when the real frequency lies
     * in the view.
     */
    private void updateMarkerTriangle(RenderingBuffer buffer, ArrayList<LabelInfo> markersLabelInfo, Marker marker, Margin graphMargin, int viewIndex) {
        long amplitude = marker.amplitude;
        // A marker outside the horizontal settings range is placed at the bottom of the vertical
        // scale instead of at its measured amplitude.
        if (marker.getFrequency() < _settingsManager.getMin(OrientationEnum.HORIZONTAL) || marker.getFrequency() > _settingsManager.getMax(OrientationEnum.HORIZONTAL)) {
            amplitude = _settingsManager.getMin(OrientationEnum.VERTICAL);
        }

        RenderingBufferUpdateData updateData = buffer.getUpdateData();
        long minX = buffer.getUpdateData().getMinX();
        long maxX = buffer.getUpdateData().getMaxX();
        long scaleStepX = updateData.getDefaultStep().x;
        double scaleStepCountX = updateData.getDefaultStepCount().x;
        double scaleFactor = updateData.getScaleFactor().x;

        FrequencyMerge frequencyMerge = updateData.getFrequencyMerge();

        if (frequencyMerge != null && viewIndex >= 0 && viewIndex < frequencyMerge.ranges.size()) {
            try {
                FrequencyMergeRange range = frequencyMerge.ranges.get(viewIndex);
                minX = range.getStart();
                maxX = range.getStop();
                scaleFactor = ((double) scaleStepX * scaleStepCountX) / (maxX - minX);
            } catch (Exception ignored) {
            }
        }

        long minY = _settingsManager.getMin(OrientationEnum.VERTICAL, viewIndex);
        long maxY = _settingsManager.getMax(OrientationEnum.VERTICAL, viewIndex);
        long scaleStepY = updateData.getDefaultStep().y;
        double scaleStepCountY = updateData.getDefaultStepCount().y;
        double scaleFactorY = updateData.getScaleFactor().y;

        // The clamped frequency is used so an off-range marker's triangle sits on the view edge.
        long markerFreq = marker.showedFrequency;

        double markerXPos = Util.getValueXPosition(markerFreq, minX, scaleStepX, scaleStepCountX, scaleFactor, graphMargin);
        double markerYPos = Util.getValueYPosition(amplitude, minY, scaleStepY, scaleStepCountY, scaleFactorY, graphMargin);


        //Позиция треугольника
        PointD point1 = new PointD(markerXPos, markerYPos);
        // The apex is at the trace point and the base is 12 units further from the bottom, 20
        // units wide, so the triangle points at the trace.
        PointD point2 = new PointD(markerXPos - 10, markerYPos + 12);
        PointD point3 = new PointD(markerXPos + 10, markerYPos + 12);

        // Off the top of the scale, the apex moves to the top edge and the base is placed 12 units
        // below it. The triangle is flipped so it points out of the view.
        if (marker.amplitude >= maxY) {
            markerYPos = Util.getValueYPosition(maxY, minY, scaleStepY, scaleStepCountY, scaleFactorY, graphMargin);
            point1 = new PointD(markerXPos, markerYPos);
            point2 = new PointD(markerXPos - 10, markerYPos - 12);
            point3 = new PointD(markerXPos + 10, markerYPos - 12);
        }
        // Off the bottom, the triangle keeps its normal shape but sits on the bottom edge. Both
        // checks read marker.amplitude, not the substituted amplitude.
        if (marker.amplitude <= minY) {
            markerYPos = Util.getValueYPosition(minY, minY, scaleStepY, scaleStepCountY, scaleFactorY, graphMargin);
            point1 = new PointD(markerXPos, markerYPos);
            point2 = new PointD(markerXPos - 10, markerYPos + 12);
            point3 = new PointD(markerXPos + 10, markerYPos + 12);
        }

        GraphPolygonLineModel markersPolygonLine = buffer.getMarkersPolygonLine();
        MarkerPolygonFigureModel markersCanvasPolygonLine = buffer.getMarkersCanvasPolygonLine();

        // Outline vertices come in pairs, one pair per edge: apex to left, left to right, right
        // back to apex.
        markersPolygonLine.addVertexes(point1.x, point1.y, 0);
        markersPolygonLine.addVertexes(point2.x, point2.y, 0);
        markersPolygonLine.addVertexes(point2.x, point2.y, 0);
        markersPolygonLine.addVertexes(point3.x, point3.y, 0);
        markersPolygonLine.addVertexes(point3.x, point3.y, 0);
        markersPolygonLine.addVertexes(point1.x, point1.y, 0);

        // The same three points are given twice to the filled-figure model.
        markersCanvasPolygonLine.addPolygonFigure(point1, point2, point3,
                point1, point2, point3);

        long realFreq = marker.getFrequency();
        if (frequencyMerge != null && viewIndex >= 0 && viewIndex < frequencyMerge.ranges.size()) {
            realFreq = Util.virtualFrequencyToReal(buffer, realFreq);
        }


        // The name label is added only when the real frequency is in the view, even though the
        // triangle was already drawn at the clamped edge.
        if (realFreq >= minX && realFreq <= maxX) {
            //Имя маркера
            String name = getMarkerIndexString(marker);

            //Текст маркера
            updateMarkerTriangleLabel(buffer, markersLabelInfo, marker, name, graphMargin, viewIndex);
        }
    }

    /**
     * Places the marker's short name centred over its triangle. Off-scale markers move the name to
     * match the flipped or pinned triangle.
     */
    private void updateMarkerTriangleLabel(RenderingBuffer buffer, ArrayList<LabelInfo> markersLabelInfo, Marker marker, String name, Margin graphMargin, int viewIndex) {
        long markerFreq = marker.showedFrequency;
        // The label height follows amplitude minus _amplitudeDelta, while the off-scale tests
        // below still use the raw amplitude.
        long amplitude = marker.amplitude - _amplitudeDelta;

        RenderingBufferUpdateData updateData = buffer.getUpdateData();
        long minX = updateData.getMinX();
        long scaleStepX = updateData.getDefaultStep().x;
        double scaleStepCountX = updateData.getDefaultStepCount().x;
        double scaleFactor = updateData.getScaleFactor().x;

        FrequencyMerge frequencyMerge = updateData.getFrequencyMerge();

        if (frequencyMerge != null && viewIndex >= 0 && viewIndex < frequencyMerge.ranges.size()) {
            try {
                FrequencyMergeRange range = frequencyMerge.ranges.get(viewIndex);
                minX = range.getStart();
                long maxX = range.getStop();
                scaleFactor = ((double) scaleStepX * scaleStepCountX) / (maxX - minX);
            } catch (Exception ignored) {
            }
        }

        long minY = _settingsManager.getMin(OrientationEnum.VERTICAL, viewIndex);
        long maxY = _settingsManager.getMax(OrientationEnum.VERTICAL, viewIndex);
        long scaleStepY = updateData.getDefaultStep().y;
        double scaleStepCountY = updateData.getDefaultStepCount().y;
        double scaleFactorY = updateData.getScaleFactor().y;

        double labelX = Util.getValueXPosition(markerFreq, minX, scaleStepX, scaleStepCountX, scaleFactor, graphMargin);
        double labelY = Util.getValueYPosition(amplitude, minY, scaleStepY, scaleStepCountY, scaleFactorY, graphMargin);

        float labelWidth = _fontLabelManager.getLength(name);

        if (marker.amplitude >= maxY) {
            // For an off-top marker the name drops below the flipped triangle by 32 units plus
            // twice the name width.
            labelY = Util.getValueYPosition(maxY, minY, scaleStepY, scaleStepCountY, scaleFactorY, graphMargin) - 32 - labelWidth * 2;
        }
        if (marker.amplitude <= minY) {
            labelY = Util.getValueYPosition(minY, minY, scaleStepY, scaleStepCountY, scaleFactorY, graphMargin);
        }

        // Centred by subtracting half the text width; the y offset of 14 puts the text just past
        // the triangle base.
        LabelInfo labelInfo = new LabelInfo(name, labelX - labelWidth / 2, labelY + 14, marker.getIsSelected());
        markersLabelInfo.add(labelInfo);
    }

    /**
     * First layout step for platforms: for each marker it chooses the left (0) or right (1) side,
     * resets its level to unassigned and recomputes its platform and label spans for that side.
     */
    private void resetMarkersPlatform(RenderingBuffer buffer, ArrayList<Marker> markers, Margin graphMargin, int viewIndex) {

        Marker marker = getNextMarker(markers, null);
        while (marker != null) {

            // With the border check on, either call returns -1 when that side's box would cross
            // the graph edge.
            int minLevelRight = getMinFreeLevelBySignal(buffer, marker, 1, true, graphMargin, viewIndex);
            int minLevelLeft = getMinFreeLevelBySignal(buffer, marker, 0, true, graphMargin, viewIndex);

            // Left is the default. Left not fitting (-1) forces right; a left level greater than
            // the right one keeps left. Right is chosen only when left is at least 3 levels
            // smaller: left 4 and right 7 gives 4 <= 4, so right, while left 5 and right 7 stays
            // left.
            int orientation = 0;
            if (minLevelLeft == -1) {
                orientation = 1;
            }
            else if (minLevelLeft > minLevelRight) {
                orientation = 0;
            }
            else if (minLevelLeft <= minLevelRight - 3) {
                orientation = 1;
            }
            // Per-marker cached data is cleared only when the side actually changes.
            if (marker.getOrientation() != orientation) {
                marker.clearData();
            }

            // Level -1 marks the marker as unplaced, so getAllCollisions ignores it until
            // resolveMarkersCollision assigns a level.
            marker.setLevel(-1);
            setMarkerOrientation(buffer, marker, orientation, graphMargin, viewIndex);

            marker = getNextMarker(markers, marker);
        }
    }

    /**
     * Stores the side on the marker and converts the box extents around the marker's screen x back
     * into frequencies. Collision tests then compare frequency spans rather than pixels.
     */
    private void setMarkerOrientation(RenderingBuffer buffer, Marker marker, int orientation, Margin graphMargin, int viewIndex) {

        marker.setOrientation(orientation);
        // Continues with the value the marker reports back rather than the argument.
        orientation = marker.getOrientation();

        RenderingBufferUpdateData updateData = buffer.getUpdateData();
        long minX = updateData.getMinX();

        long scaleStepX = updateData.getDefaultStep().x;
        double scaleStepCountX = updateData.getDefaultStepCount().x;
        double scaleFactor = updateData.getScaleFactor().x;

        FrequencyMerge frequencyMerge = updateData.getFrequencyMerge();

        if (frequencyMerge != null && viewIndex >= 0 && viewIndex < frequencyMerge.ranges.size()) {
            try {
                FrequencyMergeRange range = frequencyMerge.ranges.get(viewIndex);
                minX = range.getStart();
                long maxX = range.getStop();
                scaleFactor = ((double) scaleStepX * scaleStepCountX) / (maxX - minX);
            } catch (Exception ignored) {
            }
        }

        double markerXPos = Util.getValueXPosition(marker.getFrequency(), minX, scaleStepX, scaleStepCountX, scaleFactor, graphMargin);

        long platformStartFreq, platformStopFreq;
        long labelStartFreq, labelStopFreq;

        // With box width w and the marker at x = 300 and w = 56: a left-side platform spans 216 to
        // 300 and its label 216 to 272. A right-side platform spans 300 to 384 and its label 328
        // to 384.
        if (orientation == 0) {
            platformStartFreq = Util.getXPositionFrequency(markerXPos - _markerTableBorderLength / 2 - _markerTableBorderLength, minX, scaleStepX, scaleStepCountX, scaleFactor, graphMargin);
            platformStopFreq = Util.getXPositionFrequency(markerXPos, minX, scaleStepX, scaleStepCountX, scaleFactor, graphMargin);

            labelStartFreq = Util.getXPositionFrequency(markerXPos - _markerTableBorderLength / 2 - _markerTableBorderLength, minX, scaleStepX, scaleStepCountX, scaleFactor, graphMargin);
            labelStopFreq = Util.getXPositionFrequency(markerXPos - _markerTableBorderLength / 2, minX, scaleStepX, scaleStepCountX, scaleFactor, graphMargin);
        } else {
            platformStartFreq = Util.getXPositionFrequency(markerXPos, minX, scaleStepX, scaleStepCountX, scaleFactor, graphMargin);
            platformStopFreq = Util.getXPositionFrequency(markerXPos + _markerTableBorderLength / 2 + _markerTableBorderLength, minX, scaleStepX, scaleStepCountX, scaleFactor, graphMargin);

            labelStartFreq = Util.getXPositionFrequency(markerXPos + _markerTableBorderLength / 2, minX, scaleStepX, scaleStepCountX, scaleFactor, graphMargin);
            labelStopFreq = Util.getXPositionFrequency(markerXPos + _markerTableBorderLength / 2 + _markerTableBorderLength, minX, scaleStepX, scaleStepCountX, scaleFactor, graphMargin);
        }

        marker.platformStartFrequency = platformStartFreq;
        marker.platformStopFrequency = platformStopFreq;

        marker.labelStartFrequency = labelStartFreq;
        marker.labelStopFrequency = labelStopFreq;
    }

    /**
     * For every right-facing marker, checks each left-facing marker after it in frequency order.
     * If that marker's label starts before this one's, the left-facing marker is flipped right,
     * unless its right-side level computed without the border check is 0.
     */
    private void resolveMarkersOrientationCollision(RenderingBuffer buffer, ArrayList<Marker> markers, Margin graphMargin, int viewIndex) {
        Marker marker = getNextMarker(markers, null);
        while (marker != null) {

            // Left-facing markers are skipped as the reference here; only right-facing ones
            // trigger flips.
            if (marker.getOrientation() == 0) {
                marker = getNextMarker(markers, marker);
                continue;
            }

            Marker baseMarker = getNextMarker(markers, marker);
            while (baseMarker != null) {

                if (baseMarker.id == marker.id) {
                    baseMarker = getNextMarker(markers, baseMarker);
                    continue;
                }
                if (baseMarker.getOrientation() == 1) {
                    baseMarker = getNextMarker(markers, baseMarker);
                    continue;
                }

                if (baseMarker.labelStartFrequency < marker.labelStartFrequency) {
                    int level = getMinFreeLevelBySignal(buffer, baseMarker, 1, false, graphMargin, viewIndex);
                    if (level != 0) {
                        // The second argument distinguishes this flip from a normal side change;
                        // clearData and setMarkerOrientation then rebuild the spans for the new
                        // side.
                        baseMarker.setOrientation(1, true);
                        baseMarker.clearData();
                        setMarkerOrientation(buffer, baseMarker, 1, graphMargin, viewIndex);
                    }
                }

                baseMarker = getNextMarker(markers, baseMarker);
            }

            marker = getNextMarker(markers, marker);
        }
    }

    /**
     * Assigns a vertical level to each marker in three passes. Left-facing markers go low to high
     * frequency, right-facing markers go high to low, and the selected marker goes last. With no
     * overlap a marker takes its free level; when it overlaps placed markers it goes one level
     * below the smallest of theirs, so stacked labels do not overlap.
     */
    private void resolveMarkersCollision(RenderingBuffer buffer, ArrayList<Marker> markers, Margin graphMargin, int viewIndex, long minX, long maxX) {
        Marker selectedMarker = null;

        Marker marker = getNextMarker(markers, null);
        while (marker != null) {

            // The selected marker is only remembered here and placed after all others, so its
            // level is decided against their final levels.
            if (marker.getIsSelected()) {
                selectedMarker = marker;

                marker = getNextMarker(markers, marker);
                continue;
            }
            if (marker.getOrientation() == 1) {
                marker = getNextMarker(markers, marker);
                continue;
            }

            // Only markers already given a level (not -1) count as collisions, so the first marker
            // of a cluster takes its free level and later ones stack relative to it.
            ArrayList<Marker> collisions = getAllCollisions(markers, marker);

            if (collisions.size() == 0) {
                int level = getMinFreeLevelBySignal(buffer, marker, marker.getOrientation(), false, graphMargin, viewIndex);
                // prepareMarkerLevel may lower the free level further so the box clears the trace
                // at the marker's own frequency.
                marker.setLevel(prepareMarkerLevel(buffer, marker, level, minX, maxX));
            } else {

                // Despite its name this holds the smallest collision level; Integer.MAX_VALUE
                // means no left-facing collider was found, and the marker then keeps level -1.
                int maxCollisionLevel = Integer.MAX_VALUE;
                for (int i = 0; i < collisions.size(); i++) {
                    Marker collisionMarker = collisions.get(i);
                    if (collisionMarker.getOrientation() == 1) {
                        continue;
                    }

                    if (maxCollisionLevel > collisionMarker.getLevel()) {
                        maxCollisionLevel = collisionMarker.getLevel();
                    }
                }


                if (maxCollisionLevel != Integer.MAX_VALUE) {
                    int level = getMinFreeLevelBySignal(buffer, marker, marker.getOrientation(), false, graphMargin, viewIndex);
                    // Example: colliders at levels 4 and 6 give 4, so the marker takes min(3, free
                    // level). The free level is not passed through prepareMarkerLevel in this
                    // branch.
                    marker.setLevel(Math.min(maxCollisionLevel -1, level));

                    // Clears cached data on the marker and every collider because their relative
                    // stacking changed.
                    marker.clearData();
                    for (int i = 0; i < collisions.size(); i++) {
                        Marker collisionMarker = collisions.get(i);
                        collisionMarker.clearData();
                    }
                }
            }

            marker = getNextMarker(markers, marker);
        }
        //for right marker line
        marker = getPrevMarker(markers, null);
        while (marker != null) {
            if (marker.getIsSelected()) {
                marker = getPrevMarker(markers, marker);
                continue;
            }

            if (marker.getOrientation() == 0) {
                marker = getPrevMarker(markers, marker);
                continue;
            }

            ArrayList<Marker> collisions = getAllCollisions(markers, marker);

            if (collisions.size() == 0) {
                int level = getMinFreeLevelBySignal(buffer, marker, marker.getOrientation(), false, graphMargin, viewIndex);
                marker.setLevel(prepareMarkerLevel(buffer, marker, level, minX, maxX));
            } else {

                // Right-facing colliders of either side count here, unlike the first pass.
                int maxCollisionLevel = Integer.MAX_VALUE;
                for (int i = 0; i < collisions.size(); i++) {
                    Marker collisionMarker = collisions.get(i);
                    if (maxCollisionLevel > collisionMarker.getLevel()) {
                        maxCollisionLevel = collisionMarker.getLevel();
                    }
                }

                if (maxCollisionLevel != Integer.MAX_VALUE) {
                    int level = getMinFreeLevelBySignal(buffer, marker, marker.getOrientation(), false, graphMargin, viewIndex);
                    level = prepareMarkerLevel(buffer, marker, level, minX, maxX);
                    // A marker that would sit at or past the lowest collider is moved one level
                    // above it and its cache cleared; otherwise it keeps its own prepared level.
                    if (level >= maxCollisionLevel) {
                        marker.setLevel(maxCollisionLevel - 1);
                        marker.clearData();
                    }
                    else {
                        marker.setLevel(level);
                    }
                }
            }

            marker = getPrevMarker(markers, marker);
        }

        //for selected marker
        if (selectedMarker != null) {
            // The selected marker always gets a level, above any collider whose level is equal or
            // lower, and colliders keep theirs.
            ArrayList<Marker> collisions = getAllCollisions(markers, selectedMarker);

            if (collisions.size() == 0) {
                int level = getMinFreeLevelBySignal(buffer, selectedMarker, selectedMarker.getOrientation(), false, graphMargin, viewIndex);
                selectedMarker.setLevel(prepareMarkerLevel(buffer, selectedMarker, level, minX, maxX));
            } else {

                int maxCollisionLevel = Integer.MAX_VALUE;
                for (int i = 0; i < collisions.size(); i++) {
                    Marker collisionMarker = collisions.get(i);
                    if (maxCollisionLevel > collisionMarker.getLevel()) {
                        maxCollisionLevel = collisionMarker.getLevel();
                    }
                }

                if (maxCollisionLevel != Integer.MAX_VALUE) {
                    int level = getMinFreeLevelBySignal(buffer, selectedMarker, selectedMarker.getOrientation(), false, graphMargin, viewIndex);
                    level = prepareMarkerLevel(buffer, selectedMarker, level, minX, maxX);
                    if (maxCollisionLevel <= level) {
                        selectedMarker.setLevel(maxCollisionLevel - 1);
                    }
                    else {
                        selectedMarker.setLevel(level);
                    }
                }
            } 
        }
    }

    /**
     * Builds label texts for every marker: text is the frequency divided by the horizontal divider
     * to two decimals, text2 is the amplitude, and text3 is the unnormalized amplitude. Delta
     * marker types make text and/or text2 relative to the base marker with id 0.
     */
    private void updateMarkerLabel(RenderingBuffer buffer, ArrayList<Marker> markers) {
        if (_settingsManager == null) {
            return;
        }
    for (Marker marker = getNextMarker(markers, null); marker != null; marker = getNextMarker(markers, marker)) {
            // Rounded to two decimals after dividing by the horizontal divider; the padding at the
            // end of the loop then guarantees two digits after the point.
            double freq = MathUtil.round((double) Util.virtualFrequencyToReal(buffer, marker.getFrequency()) / _settingsManager.getDivider(OrientationEnum.HORIZONTAL), 2);
            marker.label.text = Double.toString(freq);

            // Type 0 shows absolute values. Bit 1 makes amplitudes relative to the base marker and
            // bit 2 makes frequencies relative to it; both bits may be set together.
            if (_settingsManager.getMarkerType() == 0) {
                if (marker.amplitude != _settingsManager.getNoSignalAmplitudeLevel()) {
                    // Normalized tracking with measurement type 2 uses the second format and sets
                    // text2 only for amplitudes from 0 to 300 times the vertical divider; outside
                    // that range text2 keeps its previous value.
                    if (_settingsManager.getTrackingGenerator()
                            && _settingsManager.getTrackingSettings().isTrackingGeneratorModeNormalized()
                                && _settingsManager.getTrackingGeneratorMeasurementType() == 2)
                    {
                        if (marker.amplitude <= 300L * _settingsManager.getDivider(OrientationEnum.VERTICAL)
                            && marker.amplitude >= 0L
                            ) {
                            marker.label.text2 = String.format(StringManager.instance().getString("amplitude_value_format_2"), (double) (marker.amplitude - _amplitudeDelta) / _settingsManager.getDivider(OrientationEnum.VERTICAL));
                        }
                    } else {
                        marker.label.text2 = String.format(StringManager.instance().getString("amplitude_value_format_1"), (double) (marker.amplitude - _amplitudeDelta) / _settingsManager.getDivider(OrientationEnum.VERTICAL));
                    }

                } else {
                    // A marker reading exactly the no-signal level shows an empty amplitude.
                    marker.label.text2 = "";
                }

            } else if ((_settingsManager.getMarkerType() & 1) != 0
                    || (_settingsManager.getMarkerType() & 2) != 0) {
                // The base marker always shows its absolute amplitude even in delta modes.
                if (marker.id == 0) {
                    marker.label.text2 = String.format(StringManager.instance().getString("amplitude_value_format_1"), (double) (marker.amplitude - _amplitudeDelta) / _settingsManager.getDivider(OrientationEnum.VERTICAL));
                } else {
                    Marker baseMarker = _settingsManager.getMarkerById(0);

                    if (baseMarker != null) {
                        if ((_settingsManager.getMarkerType() & 2) != 0) {
                            double freqDiff = MathUtil.round((double) (Util.virtualFrequencyToReal(_settingsManager, marker.getFrequency()) - Util.virtualFrequencyToReal(_settingsManager, baseMarker.getFrequency())) / _settingsManager.getDivider(OrientationEnum.HORIZONTAL), 2);

                            // Non-negative differences get an explicit "+", so a zero offset reads
                            // "+0.0"; negative ones already carry "-".
                            if (marker.getFrequency() - baseMarker.getFrequency() >= 0) {
                                marker.label.text = "+" + Double.toString(freqDiff);
                            } else {
                                marker.label.text = Double.toString(freqDiff);
                            }
                        }

                        if ((_settingsManager.getMarkerType() & 1) != 0) {
                            long ampDiffLong = marker.amplitude - baseMarker.amplitude;
                            double ampDiff = MathUtil.round((double) ampDiffLong / _settingsManager.getDivider(OrientationEnum.VERTICAL), 2);

                            if (ampDiffLong >= 0) {
                                marker.label.text2 = "+" + String.format(StringManager.instance().getString("amplitude_value_format_1"), ampDiff);
                            } else {
                                marker.label.text2 = String.format(StringManager.instance().getString("amplitude_value_format_1"), ampDiff);
                            }
                        }

                        // Whichever quantity is not in delta mode falls back to the absolute
                        // value, so a frequency-only delta marker still shows its own amplitude.
                        if ((_settingsManager.getMarkerType() & 2) == 0) {
                            freq = MathUtil.round((double) Util.virtualFrequencyToReal(_settingsManager, marker.getFrequency()) / _settingsManager.getDivider(OrientationEnum.HORIZONTAL), 2);

                            marker.label.text = Double.toString(freq);
                        }

                        if ((_settingsManager.getMarkerType() & 1) == 0) {
                            marker.label.text2 = String.format(StringManager.instance().getString("amplitude_value_format_1"), (double) (marker.amplitude - _amplitudeDelta) / _settingsManager.getDivider(OrientationEnum.VERTICAL));
                        }
                    }
                }

            }

            // A formatted negative zero with a comma decimal separator is shown without its sign.
            if (marker.label.text2.contentEquals("-0,0")) {
                marker.label.text2 = "0,0";
            }

            if (_settingsManager.getTrackingSettings().isTrackingGeneratorModeNormalized() && _settingsManager.getShowRelativePowerInMarkerTable()) {
                marker.label.text3 = String.format(StringManager.instance().getString("amplitude_value_format_1"), (double) (marker.amplitudeWithoutNormalization - _amplitudeDelta) / _settingsManager.getDivider(OrientationEnum.VERTICAL));
            }

            // Pads the frequency to two decimals: "12" becomes "12.00" and "12.5" becomes "12.50",
            // since its point sits two characters from the end.
            if (!marker.label.text.contains(".")) {
                marker.label.text += ".00";
            }
            else {
                if (marker.label.text.indexOf(".") == marker.label.text.length() - 2) {
                    marker.label.text += "0";
                }
            }
        }
    }


    /**
     * Adds the filled backdrop rectangle behind the marker table, anchored to the graph's
     * top-right corner and sized to the column widths and the count of markers visible in this
     * view.
     */
    private void updateMarkersTableCanvas(RenderingBuffer buffer, ArrayList<Marker> markers, Margin graphMargin, int viewIndex) {

        int mkrs = _settingsManager.getMarkerViewStyle();
        int markerColCount = getVisibleMarkerCount(buffer, markers, viewIndex);
        //Рисуем блок таблицы маркеров
        MarkerPolygonFigureModel markersTableCanvasPolygonLine = buffer.getMarkersTableCanvasPolygonLine();

        if ((mkrs == 1 || !canEditsMarkers()) && markerColCount != 0) {
            // The backdrop always reserves the dBm column; the dB column is added only when
            // relative power is shown.
            double tableWidth = _markerTableMarkerNameLabelWidth + _markerTableFrequencyLabelWidth + _markerTableDBMAmplitudeLabelWidth;

            if (_settingsManager.getTrackingSettings().isTrackingGeneratorModeNormalized() && _settingsManager.getShowRelativePowerInMarkerTable()) {
                tableWidth += _markerTableDBAmplitudeLabelWidth;
            }

            float borderSpace = _markersTableFontLabelManager.getCharHeight() * 1.1f; //зазор между границами и таблицей
            // Height uses count - 1 rows plus the border terms below, so one visible marker still
            // gets a backdrop of 1.5 border gaps.
            float tableHeight = _markersTableFontLabelManager.getCharHeight() * 1.f * TABLE_LEVEL_DELTA * (markerColCount - 1);

            // Corners sit 2 units inside the graph's top and right edges. The width is the table
            // plus three border gaps, and two triangles share the diagonal from point1 to point3.
            PointD point1 = new PointD(graphMargin.getRight() - (tableWidth + borderSpace + borderSpace + borderSpace), graphMargin.getTop() - 2);
            PointD point2 = new PointD(graphMargin.getRight() - (tableWidth + borderSpace + borderSpace + borderSpace), graphMargin.getTop() - (tableHeight + borderSpace + borderSpace / 2));
            PointD point3 = new PointD(graphMargin.getRight() - 2, graphMargin.getTop() - (tableHeight + borderSpace + borderSpace / 2));
            PointD point4 = new PointD(graphMargin.getRight() - 2, graphMargin.getTop() - 2);

            markersTableCanvasPolygonLine.addPolygonFigure(point1, point2, point3,
                    point3, point4, point1);
        }

    }

    /**
     * Sets label.x, the right edge of the platform box, from the marker's shown frequency and
     * side, then converts the marker's level into a platform amplitude.
     */
    private void updateMarkerLabelPosition(RenderingBuffer buffer, Marker marker, Margin graphMargin, int viewIndex) {
        long markerFreq = marker.showedFrequency;

        RenderingBufferUpdateData updateData = buffer.getUpdateData();
        long minX = updateData.getMinX();
        long scaleStepX = updateData.getDefaultStep().x;
        double scaleStepCountX = updateData.getDefaultStepCount().x;
        double scaleFactor = updateData.getScaleFactor().x;

        long max = _settingsManager.getMaxLimit(OrientationEnum.VERTICAL);
        long scaleStep = updateData.getStep().y;

        FrequencyMerge frequencyMerge = updateData.getFrequencyMerge();

        if (frequencyMerge != null && viewIndex >= 0 && viewIndex < frequencyMerge.ranges.size()) {
            try {
                FrequencyMergeRange range = frequencyMerge.ranges.get(viewIndex);
                minX = range.getStart();
                long maxX = range.getStop();
                scaleFactor = ((double) scaleStepX * scaleStepCountX) / (maxX - minX);
            } catch (Exception ignored) {
            }
        }

        double frequencyXPos = Util.getValueXPosition(markerFreq, minX, scaleStepX, scaleStepCountX, scaleFactor, graphMargin);

        int labelOrientation = marker.getOrientation();

        double labelXPos;
        // Left side: the box ends half a box width left of the marker, so it spans 1.5 to 0.5
        // widths left.
        if (labelOrientation == 0) {
            labelXPos = frequencyXPos - _markerTableBorderLength / 2;
        } else {
            labelXPos = frequencyXPos + _markerTableBorderLength / 2;
        }

        // Right side: the box ends 1.5 widths right of the marker. If that passes the graph's
        // right edge, the box goes to the left side and the marker's orientation is switched to 0.
        if (labelOrientation == 1) {
            labelXPos = frequencyXPos + _markerTableBorderLength / 2 + _markerTableBorderLength;
            if (labelXPos > graphMargin.getRight()) {
                labelXPos = frequencyXPos - _markerTableBorderLength / 2;
                marker.setOrientation(0);
            }
        }

        marker.label.x = labelXPos;

        // Uses the vertical max limit as level 0; each level is one grid step lower.
        setMarkerLabelLevel(marker, max, scaleStep, marker.getLevel());
    }

    /**
     * Platform amplitude is max minus step times level: max 0, step 10 and level 3 give -30. Level
     * -1 gives one step above max.
     */
    private void setMarkerLabelLevel(Marker marker, long max, long scaleStep, int level) {
        marker.setPlatformAmplitude(_settingsManager.getMax(OrientationEnum.VERTICAL), max - (scaleStep * level));
    }

    /**
     * Draws the outline and fill of a marker's platform box hanging from its platform amplitude,
     * after clamping it at least one step above the bottom of the scale.
     */
    private void updateMarkerLabelBorder(RenderingBuffer buffer, Marker marker, Margin graphMargin, int viewIndex) {

        RenderingBufferUpdateData updateData = buffer.getUpdateData();
        long minX = updateData.getMinX();
        long minY = _settingsManager.getMin(OrientationEnum.VERTICAL, viewIndex);
        long maxX = Util.virtualFrequencyToReal(_settingsManager, updateData.getMaxX());

        long scaleStepY = updateData.getDefaultStep().y;
        double scaleStepCountY = updateData.getDefaultStepCount().y;
        double scaleFactorY = updateData.getScaleFactor().y;

        long scaleStep = updateData.getStep().y;
        // For the fallback level below, the base is the vertical min limit rather than the max
        // limit used by updateMarkerLabelPosition.
        long max = _settingsManager.getMinLimit(OrientationEnum.VERTICAL);

        long markerXPos = marker.getFrequency();

        FrequencyMerge frequencyMerge = updateData.getFrequencyMerge();

        if (frequencyMerge != null && viewIndex >= 0 && viewIndex < frequencyMerge.ranges.size()) {
            try {
                FrequencyMergeRange range = frequencyMerge.ranges.get(viewIndex);
                minX = range.getStart();
                maxX = range.getStop();
            } catch (Exception ignored) {
            }
            markerXPos = Util.virtualFrequencyToReal(buffer, marker.getFrequency());
        }

        // Strict bounds: a marker exactly at a range edge gets no box, unlike the inclusive test
        // used for table rows.
        if (markerXPos <= minX || markerXPos >= maxX) {
            return;
        }
        // Box height is 2.5 font heights, enough for two text lines plus spacing.
        float labelHeight = _fontLabelManager.getHeight() * 2.5f;

        double minYPos = Util.getValueYPosition(minY, minY, scaleStepY, scaleStepCountY, scaleFactorY, graphMargin);
        double nextMinYPos = Util.getValueYPosition(minY + scaleStep, minY, scaleStepY, scaleStepCountY, scaleFactorY, graphMargin);

        // When one grid step is shorter on screen than the box, the step is widened to the
        // amplitude span that the box height covers above the graph bottom, so the bottom clamp
        // leaves room for the whole box.
        if (nextMinYPos - minYPos < labelHeight) {

            scaleStep = Util.getYPositionAmplitude(graphMargin.getBottom() + labelHeight, minY, scaleStepY, scaleStepCountY, scaleFactorY, graphMargin) - minY;
        }

        long amplitude = marker.getPlatformAmplitude();
        // Long.MIN_VALUE means no platform amplitude was set yet, so a level is computed on the
        // spot for the marker's current side.
        if (amplitude == Long.MIN_VALUE) {
            int level = getMinFreeLevelBySignal(buffer, marker,  marker.getOrientation(), false, graphMargin, viewIndex);
            setMarkerLabelLevel(marker, max, scaleStep, level);
            amplitude = marker.getPlatformAmplitude();
        }

        //Чтобы не залазили под дно вмерения
        if (amplitude - scaleStepY < _settingsManager.getMin(OrientationEnum.VERTICAL) + scaleStep) {
            amplitude = _settingsManager.getMin(OrientationEnum.VERTICAL) + scaleStep + _amplitudeDelta;
        }

        double labelXPos = marker.label.x;
        double labelYPos = Util.getValueYPosition(amplitude - _amplitudeDelta, minY, scaleStepY, scaleStepCountY, scaleFactorY, graphMargin);

        // Outline from labelYPos to labelYPos minus the box height. The sides run straight for
        // half the height, then narrow to the middle 60% of the width at the far edge, where the
        // jumper attaches.
        PointD point1 = new PointD(labelXPos - _markerTableBorderLength, labelYPos);
        PointD point2 = new PointD(labelXPos - _markerTableBorderLength, labelYPos - labelHeight * 0.5);
        PointD point3 = new PointD(labelXPos - _markerTableBorderLength * 0.8, labelYPos - labelHeight);
        PointD point4 = new PointD(labelXPos - _markerTableBorderLength * 0.2, labelYPos - labelHeight);
        PointD point5 = new PointD(labelXPos, labelYPos - labelHeight * 0.5);
        PointD point6 = new PointD(labelXPos, labelYPos);

        GraphPolygonLineModel markersPolygonLine = buffer.getMarkersPolygonLine();
        MarkerPolygonFigureModel markersCanvasPolygonLine = buffer.getMarkersCanvasPolygonLine();

        // Six edges as vertex pairs closing back to point1.
        markersPolygonLine.addVertexes(point1);
        markersPolygonLine.addVertexes(point2);
        markersPolygonLine.addVertexes(point2);
        markersPolygonLine.addVertexes(point3);
        markersPolygonLine.addVertexes(point3);
        markersPolygonLine.addVertexes(point4);
        markersPolygonLine.addVertexes(point4);
        markersPolygonLine.addVertexes(point5);
        markersPolygonLine.addVertexes(point5);
        markersPolygonLine.addVertexes(point6);
        markersPolygonLine.addVertexes(point6);
        markersPolygonLine.addVertexes(point1);

        // Fills the shape as a fan of four triangles from point1; the full set of calls submits
        // each triangle four times.
        markersCanvasPolygonLine.addPolygonFigure(point1, point2, point3,
                point1, point2, point3);
        markersCanvasPolygonLine.addPolygonFigure(point1, point2, point3,
                point1, point2, point3);
        markersCanvasPolygonLine.addPolygonFigure(point1, point3, point4,
                point1, point3, point4);
        markersCanvasPolygonLine.addPolygonFigure(point1, point3, point4,
                point1, point3, point4);
        markersCanvasPolygonLine.addPolygonFigure(point1, point4, point5,
                point1, point4, point5);
        markersCanvasPolygonLine.addPolygonFigure(point1, point4, point5,
                point1, point4, point5);
        markersCanvasPolygonLine.addPolygonFigure(point1, point5, point6,
                point1, point5, point6);
        markersCanvasPolygonLine.addPolygonFigure(point1, point5, point6,
                point1, point5, point6);
        markersCanvasPolygonLine.addPolygonFigure(point1, point2, point3,
                point1, point2, point3);
        markersCanvasPolygonLine.addPolygonFigure(point1, point2, point3,
                point1, point2, point3);
        markersCanvasPolygonLine.addPolygonFigure(point1, point3, point4,
                point1, point3, point4);
        markersCanvasPolygonLine.addPolygonFigure(point1, point3, point4,
                point1, point3, point4);
        markersCanvasPolygonLine.addPolygonFigure(point1, point4, point5,
                point1, point4, point5);
        markersCanvasPolygonLine.addPolygonFigure(point1, point4, point5,
                point1, point4, point5);
        markersCanvasPolygonLine.addPolygonFigure(point1, point5, point6,
                point1, point5, point6);
        markersCanvasPolygonLine.addPolygonFigure(point1, point5, point6,
                point1, point5, point6);
    }

    /**
     * Draws the connector line from the corner of the marker's triangle to the narrow edge of its
     * platform box, using the same clamped platform amplitude as the box.
     */
    private void updateMarkerJumper(RenderingBuffer buffer, Marker marker, Margin graphMargin, int viewIndex) {

        RenderingBufferUpdateData updateData = buffer.getUpdateData();
        long minX = buffer.getUpdateData().getMinX();
        long maxX = Util.virtualFrequencyToReal(_settingsManager, updateData.getMaxX());

        long scaleStepX = updateData.getDefaultStep().x;
        double scaleStepCountX = updateData.getDefaultStepCount().x;
        double scaleFactor = updateData.getScaleFactor().x;

        long minY = _settingsManager.getMin(OrientationEnum.VERTICAL, viewIndex);
        long maxY = _settingsManager.getMax(OrientationEnum.VERTICAL, viewIndex);
        long scaleStepY = updateData.getDefaultStep().y;
        double scaleStepCountY = updateData.getDefaultStepCount().y;
        double scaleFactorY = updateData.getScaleFactor().y;
        long markerXPos = marker.getFrequency();

        FrequencyMerge frequencyMerge = updateData.getFrequencyMerge();

        if (frequencyMerge != null && viewIndex >= 0 && viewIndex < frequencyMerge.ranges.size()) {
            try {
                FrequencyMergeRange range = frequencyMerge.ranges.get(viewIndex);
                minX = range.getStart();
                maxX = range.getStop();
                scaleFactor = ((double) scaleStepX * scaleStepCountX) / (maxX - minX);
            } catch (Exception ignored) {
            }
            markerXPos = Util.virtualFrequencyToReal(buffer, marker.getFrequency());
        }

        // Same strict range test as the box, so a line is drawn only where a box exists.
        if (markerXPos <= minX || markerXPos >= maxX) {
            return;
        }

        long markerFreq = marker.showedFrequency;

        // The line's start follows the trace amplitude at the marker's frequency, matching where
        // the triangle sits.
        long markerYPos = getAmplitude(buffer, marker.getFrequency(), minX, maxX, false);

        double lineLength = _markerTableBorderLength;

        float labelHeight = _fontLabelManager.getHeight() * 2.5f;

        long scaleStep = updateData.getStep().y;
        double minYPos = Util.getValueYPosition(minY, minY, scaleStepY, scaleStepCountY, scaleFactorY, graphMargin);
        double nextMinYPos = Util.getValueYPosition(minY + scaleStep, minY, scaleStepY, scaleStepCountY, scaleFactorY, graphMargin);

        if (nextMinYPos - minYPos < labelHeight) {
            scaleStep = Util.getYPositionAmplitude(graphMargin.getBottom() + labelHeight, minY, scaleStepY, scaleStepCountY, scaleFactorY, graphMargin) - minY;
        }

        long amplitude = marker.getPlatformAmplitude();

        if (amplitude - scaleStepY < _settingsManager.getMin(OrientationEnum.VERTICAL) + scaleStep) {
            amplitude = _settingsManager.getMin(OrientationEnum.VERTICAL) + scaleStep + _amplitudeDelta;
        }

        //Точка Джампер
        double pointXPos = Util.getValueXPosition(markerFreq, minX, scaleStepX, scaleStepCountX, scaleFactor, graphMargin);
        double pointYPos = Util.getValueYPosition(markerYPos - _amplitudeDelta, minY, scaleStepY, scaleStepCountY, scaleFactorY, graphMargin);

        //Текущая точка Площадочки
        double labelXPos = marker.label.x;
        double labelYPos = Util.getValueYPosition(amplitude - _amplitudeDelta, minY, scaleStepY, scaleStepCountY, scaleFactorY, graphMargin);

        //Позиция треугольника, если он ушел за пределы экрана
        if (marker.amplitude >= maxY) {
            // When clipped at the top, the start point is lowered by 24 units to meet the flipped
            // triangle.
            pointYPos = Util.getValueYPosition(maxY - _amplitudeDelta, minY, scaleStepY, scaleStepCountY, scaleFactorY, graphMargin) - 24;
        }
        if (marker.amplitude <= minY) {
            pointYPos = Util.getValueYPosition(minY - _amplitudeDelta, minY, scaleStepY, scaleStepCountY, scaleFactorY, graphMargin);
        }

        GraphPolygonLineModel markersPolygonLine = buffer.getMarkersPolygonLine();

        //Если площадочка слева от линии
        if (marker.getOrientation() == 0) {
            markersPolygonLine.addVertexes(pointXPos - 10, pointYPos + 12, 0);
            markersPolygonLine.addVertexes(labelXPos - lineLength * 0.2, labelYPos - labelHeight, 0);
        } else {
            markersPolygonLine.addVertexes(pointXPos + 10, pointYPos + 12, 0);
            markersPolygonLine.addVertexes(labelXPos - lineLength * 0.8, labelYPos - labelHeight, 0);
        }
    }

    /**
     * Adds the frequency and amplitude lines of a platform label, each centred in the box width
     * and placed 1.25 and 2.25 font heights from the platform amplitude, inside the box drawn by
     * updateMarkerLabelBorder.
     */
    private void updateMarkerLabel(RenderingBuffer buffer, ArrayList<LabelInfo> markersLabelInfo, Marker marker, Margin graphMargin, int viewIndex) {
        long minX = buffer.getUpdateData().getMinX();
        long maxX = buffer.getUpdateData().getMaxX();

        long markerFreq = marker.getFrequency();
        FrequencyMerge frequencyMerge = buffer.getUpdateData().getFrequencyMerge();

        if (frequencyMerge != null && viewIndex >= 0 && viewIndex < frequencyMerge.ranges.size()) {
            try {
                FrequencyMergeRange range = frequencyMerge.ranges.get(viewIndex);
                minX = range.getStart();
                maxX = range.getStop();
            } catch (Exception ignored) {
            }
            markerFreq = Util.virtualFrequencyToReal(buffer, marker.getFrequency());
        }

        // Inclusive bounds here, while the box uses strict bounds; a marker exactly at an edge
        // gets text without a box.
        if (markerFreq < minX || markerFreq > maxX) {
            return;
        }

        float string1Length = _fontLabelManager.getLength(marker.label.text);
        float string2Length = _fontLabelManager.getLength(marker.label.text2);
        long amplitude = marker.getPlatformAmplitude();

        //Чтобы не залазили под дно вмерения
        if (amplitude - _amplitudeDelta < _settingsManager.getMin(OrientationEnum.VERTICAL) + _settingsManager.getStep(OrientationEnum.VERTICAL)) {
            amplitude = _settingsManager.getMin(OrientationEnum.VERTICAL) + _settingsManager.getStep(OrientationEnum.VERTICAL) + _amplitudeDelta;
        }

        RenderingBufferUpdateData updateData = buffer.getUpdateData();
        long minY = _settingsManager.getMin(OrientationEnum.VERTICAL, viewIndex);
        long scaleStepY = updateData.getDefaultStep().y;
        double scaleStepCountY = updateData.getDefaultStepCount().y;
        double scaleFactorY = updateData.getScaleFactor().y;

        long scaleStep = updateData.getStep().y;
        double minYPos = Util.getValueYPosition(minY, minY, scaleStepY, scaleStepCountY, scaleFactorY, graphMargin);
        double nextMinYPos = Util.getValueYPosition(minY + scaleStep, minY, scaleStepY, scaleStepCountY, scaleFactorY, graphMargin);

        float labelHeight = _fontLabelManager.getHeight() * 2.5f;

        if (nextMinYPos - minYPos < labelHeight) {
            scaleStep = Util.getYPositionAmplitude(graphMargin.getBottom() + labelHeight, minY, scaleStepY, scaleStepCountY, scaleFactorY, graphMargin) - minY;
        }

        if (amplitude - scaleStepY < _settingsManager.getMin(OrientationEnum.VERTICAL) + scaleStep) {
            amplitude = _settingsManager.getMin(OrientationEnum.VERTICAL) + scaleStep + _amplitudeDelta;
        }

        double amplitudePos1 = Util.getValueYPosition(amplitude - _amplitudeDelta, minY, scaleStepY, scaleStepCountY, scaleFactorY, graphMargin);
        // Centring offset: with box width 56 and text width 40, x is label.x - 56 + 8.
        LabelInfo labelInfo1 = new LabelInfo(marker.label.text, marker.label.x - _markerTableBorderLength + (_markerTableBorderLength - string1Length) / 2, amplitudePos1 - (_fontLabelManager.getHeight() * 1.25), marker.getIsSelected());
        LabelInfo labelInfo2 = new LabelInfo(marker.label.text2, marker.label.x - _markerTableBorderLength + (_markerTableBorderLength - string2Length) / 2, amplitudePos1 - (_fontLabelManager.getHeight() * 2.25), marker.getIsSelected());

        markersLabelInfo.add(labelInfo1);
        markersLabelInfo.add(labelInfo2);
    }

    /**
     * Adds one marker-table row at position index: a name cell, a frequency cell, an amplitude
     * cell and, with relative power on, an unnormalized dBm cell. Each cell is right-aligned
     * against the reserved column widths.
     */
    private void updateMarkerTableItemLabel(ArrayList<LabelInfo> markersTableLabelInfo, Marker marker, String name, int index, Margin graphMargin) {
        if (_settingsManager == null) {
            return;
        }
        String mkrName1 = "";
        // Auto modes and type 0 use the plain prefix with the 1-based number. In delta modes the
        // base marker gets its own prefix and the others get the delta prefix with their raw id.
        if (_settingsManager.getMarkerType() == 0 || isAutoMode()) {
            mkrName1 = StringManager.instance().getString("marker_table_short_prefix") + " " + name + ":";
        } else {
            if ((_settingsManager.getMarkerType() & 1) != 0
                    || (_settingsManager.getMarkerType() & 2) != 0) {
                if (marker.id == 0) { //base marker
                    mkrName1 = StringManager.instance().getString("marker_table_base_short_prefix");
                } else {
                    mkrName1 = StringManager.instance().getString("marker_table_delta_short_prefix") + " " + name + ":";
                }
            }
        }


        float fontHeight = _markersTableFontLabelManager.getCharHeight();
        float tableLevelDelta = fontHeight * TABLE_LEVEL_DELTA;
        String tableMarkerAmplitude1 = marker.label.text + " " + StringManager.instance().getString("MHz_label") + ";";

        String tableMarkerAmplitude2 = "";
        // A text2 of exactly "-300" leaves the amplitude cell empty.
        if (!marker.label.text2.contentEquals("-300")) {
            if (_settingsManager.getTrackingSettings().isTrackingGeneratorModeNormalized()) {
                // During SWR measurement the amplitude is shown without a unit.
                if (_settingsManager.getTrackingSettings().isSwrMeasurementInProcess()) {
                    tableMarkerAmplitude2 = marker.label.text2;
                } else {
                    tableMarkerAmplitude2 = marker.label.text2 + " " + StringManager.instance().getString("dB_label");
                }
            } else {
                // With amplitude delta on, the base marker reads in dBm and others in dB, since
                // their values are differences.
                if ((_settingsManager.getMarkerType() & 1) != 0) {
                    if (marker.id == 0) { //base marker
                        tableMarkerAmplitude2 = marker.label.text2 + " " + StringManager.instance().getString("dBm_label");
                    } else {
                        tableMarkerAmplitude2 = marker.label.text2 + " " + StringManager.instance().getString("dB_label");
                    }
                }
                else {
                    tableMarkerAmplitude2 = marker.label.text2 + " " + StringManager.instance().getString("dBm_label");
                }
            }

            if (_settingsManager.getTrackingSettings().isTrackingGeneratorModeNormalized() && _settingsManager.getShowRelativePowerInMarkerTable()) {
                tableMarkerAmplitude2 += ";";
            }
        }

        float mkrName1Length = _markersTableFontLabelManager.getLength(mkrName1) * MARKER_NAME_LENGTH_DELTA;
        float tableMarkerAmplitude1Length = _markersTableFontLabelManager.getLength(tableMarkerAmplitude1);
        float tableMarkerAmplitude2Length = _markersTableFontLabelManager.getLength(tableMarkerAmplitude2);

        // Row 0 sits one font height below the graph top and each further row one pitch lower.
        double yPos1 = graphMargin.getTop() - (tableLevelDelta * index) - fontHeight;

        // The name is right-aligned just left of the frequency and dBm columns with a two font
        // height gap, and moves left again when the relative power column is present.
        double xPos1 = graphMargin.getRight() - _markerTableFrequencyLabelWidth - _markerTableDBMAmplitudeLabelWidth - mkrName1Length - fontHeight - fontHeight;
        if (_settingsManager.getTrackingSettings().isTrackingGeneratorModeNormalized() && _settingsManager.getShowRelativePowerInMarkerTable()) {
            xPos1 -= _markerTableDBAmplitudeLabelWidth;
        }

        LabelInfo labelInfo = new LabelInfo(mkrName1, xPos1, yPos1, marker.getIsSelected());

        // Frequency text is right-aligned against the dBm column; amplitude text is right-aligned
        // against the graph edge less one font height.
        double xAmplPos1 = graphMargin.getRight() - _markerTableDBMAmplitudeLabelWidth - tableMarkerAmplitude1Length - fontHeight;
        if (_settingsManager.getTrackingSettings().isTrackingGeneratorModeNormalized() && _settingsManager.getShowRelativePowerInMarkerTable()) {
            xAmplPos1 -= _markerTableDBAmplitudeLabelWidth;
        }
        LabelInfo labelInfoAmp1 = new LabelInfo(tableMarkerAmplitude1, xAmplPos1, yPos1, marker.getIsSelected());

        double xAmplPos2 = graphMargin.getRight() - tableMarkerAmplitude2Length - fontHeight;
        if (_settingsManager.getTrackingSettings().isTrackingGeneratorModeNormalized() && _settingsManager.getShowRelativePowerInMarkerTable()) {
            xAmplPos2 -= _markerTableDBAmplitudeLabelWidth;
        }

        LabelInfo labelInfoAmp2 = new LabelInfo(tableMarkerAmplitude2, xAmplPos2, yPos1, marker.getIsSelected());

        markersTableLabelInfo.add(labelInfo);
        markersTableLabelInfo.add(labelInfoAmp1);
        markersTableLabelInfo.add(labelInfoAmp2);

        // The extra column shows text3, the unnormalized amplitude, in dBm at the far right.
        if (_settingsManager.getTrackingSettings().isTrackingGeneratorModeNormalized() && _settingsManager.getShowRelativePowerInMarkerTable()) {
            String markerAmplitudeLabel = marker.label.text3 + " " + StringManager.instance().getString("dBm_label");
            float markerAmplitudeLength = _markersTableFontLabelManager.getLength(markerAmplitudeLabel);
            double xRelativeAmplPos3 = graphMargin.getRight() - markerAmplitudeLength - fontHeight;
            LabelInfo labelInfoRelativeAmp3 = new LabelInfo(markerAmplitudeLabel, xRelativeAmplPos3, yPos1, marker.getIsSelected());

            markersTableLabelInfo.add(labelInfoRelativeAmp3);
        }
    }

    //Show
    public void show(GraphPolygonLineModel markersPolygonLine,
                     MarkerPolygonFigureModel markersCanvasPolygonLine,
                     MarkerPolygonFigureModel markersTableCanvasPolygonLine,
                     ArrayList<LabelInfo> markersLabelInfo,
                     ArrayList<LabelInfo> markersTableLabelInfo,
                     float[] projectionAndViewMatrix) {
        // Both font managers may be null; the helper methods check them, but the shape models,
        // renderer and settings are required here.
        if (_glShapesRenderer == null || markersPolygonLine == null || markersCanvasPolygonLine == null || _settingsManager == null) {
            return;
        }

        int programMode = ProgramModeManager.getInstance().getProgramMode();

        //Проверяем на предмет отображения маркеров
        if (!_settingsManager.getShowMarkers() || programMode == 1) {
            return;
        }

        // Drawing order: box fills, then outlines and triangles, then marker text, then the table
        // backdrop and its text, so text stays on top. Any exception stops the remaining drawing
        // silently.
        try {
            _glShapesRenderer.drawMarkerPolygonFigureModel(projectionAndViewMatrix, markersCanvasPolygonLine);
            _glShapesRenderer.drawGraphPolygonLineModel(projectionAndViewMatrix, markersPolygonLine);
            showLabels(markersLabelInfo, projectionAndViewMatrix);

            _glShapesRenderer.drawMarkerPolygonFigureModel(projectionAndViewMatrix, markersTableCanvasPolygonLine);
            showTableLabels(markersTableLabelInfo, projectionAndViewMatrix);
        } catch (Exception ignored) {/* Игнорируем */}
    }

    /**
     * Draws marker labels in one font batch with the default color. A selected label ends the
     * batch, is drawn in the selected color, and a new default batch starts, so only that label
     * changes color.
     */
    private void showLabels(ArrayList<LabelInfo> markersLabelInfo,
                            float[] projectionAndViewMatrix) {

        // Returns when either font manager is missing, even though only the marker font is used in
        // this method.
        if (markersLabelInfo == null || _fontLabelManager == null || _markersTableFontLabelManager == null || markersLabelInfo.size() == 0) {
            return;
        }

        _fontLabelManager.begin(_settingsManager.getDefaultMarkersFontColor(), projectionAndViewMatrix);

        for (int i = 0; i < markersLabelInfo.size(); i++) {
            LabelInfo labelInfo = markersLabelInfo.get(i);
            if (labelInfo == null) {
                continue;
            }

            if (labelInfo.getIsSelected()) {
                _fontLabelManager.end();

                _fontLabelManager.begin(_settingsManager.getSelectedMarkersFontColor(), projectionAndViewMatrix);
            }

            _fontLabelManager.draw(labelInfo.text, labelInfo.x, labelInfo.y);

            if (labelInfo.getIsSelected()) {
                _fontLabelManager.end();

                _fontLabelManager.begin(_settingsManager.getDefaultMarkersFontColor(), projectionAndViewMatrix);
            }
        }

        _fontLabelManager.end();
    }

    /**
     * Same color switching as showLabels, using the table font and the table colors.
     */
    private void showTableLabels(ArrayList<LabelInfo> markersTableLabelInfo,
                                 float[] projectionAndViewMatrix) {

        if (markersTableLabelInfo == null || _fontLabelManager == null || _markersTableFontLabelManager == null) {
            return;
        }

        if (markersTableLabelInfo.size() > 0) {
            _markersTableFontLabelManager.begin(_settingsManager.getDefaultMarkersTableFontColor(), projectionAndViewMatrix);

            for (int i = 0; i < markersTableLabelInfo.size(); i++) {
                LabelInfo glTableLabelInfo = markersTableLabelInfo.get(i);
                if (glTableLabelInfo == null) {
                    continue;
                }

                if (glTableLabelInfo.getIsSelected()) {
                    _markersTableFontLabelManager.end();

                    _markersTableFontLabelManager.begin(_settingsManager.getSelectedMarkersTableFontColor(), projectionAndViewMatrix);
                }

                _markersTableFontLabelManager.draw(glTableLabelInfo.text, glTableLabelInfo.x, glTableLabelInfo.y);

                if (glTableLabelInfo.getIsSelected()) {
                    _markersTableFontLabelManager.end();

                    _markersTableFontLabelManager.begin(_settingsManager.getDefaultMarkersTableFontColor(), projectionAndViewMatrix);
                }
            }

            _markersTableFontLabelManager.end();
        }
    }

    /**
     * Iterates markers in ascending frequency, breaking ties by ascending id. Null starts from the
     * horizontal min limit converted to real frequency; null is returned once no marker lies at or
     * above the previous one.
     */
    private Marker getNextMarker(ArrayList<Marker> markers, Marker prevMarker) {

        int prevId = -1;
        long prevMarkerfreq = Util.virtualFrequencyToReal(_settingsManager, _settingsManager.getMinLimit(OrientationEnum.HORIZONTAL));
        if (prevMarker != null) {
            prevId = prevMarker.id;
            prevMarkerfreq = prevMarker.getFrequency();
        }
        return getNextMarker(markers, prevId, prevMarkerfreq);
    }

    /**
     * Keeps only markers with the smallest non-negative frequency gap from the previous marker,
     * skipping the previous id itself and same-frequency markers with lower ids. Example: id 0 and
     * id 2 at 100 and id 1 at 150; after id 0 this yields id 2, then id 1.
     */
    private Marker getNextMarker(ArrayList<Marker> markers, int prevMarkerId, long prevMarkerfreq) {
        if (markers == null) {
            return null;
        }

        long lastfreq = Long.MAX_VALUE;

        ArrayList<Marker> marks = new ArrayList<>();

        for (int i = 0; i < markers.size(); i++) {
            Marker mmarker = markers.get(i);
            if (prevMarkerId != -1 && prevMarkerId == mmarker.id) {
                continue;
            } else if (mmarker.getFrequency() == prevMarkerfreq && mmarker.id < prevMarkerId) {
                continue;
            }

            // A gap equal to the best so far joins the tie list and a smaller gap restarts it, so
            // marks ends with every marker at the nearest frequency.
            if (mmarker.getFrequency() - prevMarkerfreq >= 0 && mmarker.getFrequency() - prevMarkerfreq <= lastfreq) {
                if (mmarker.getFrequency() - prevMarkerfreq < lastfreq) {
                    marks.clear();
                }
                marks.add(mmarker);
                lastfreq = mmarker.getFrequency() - prevMarkerfreq;
            }
        }

        if (marks.size() == 0) {
            return null;
        }

        if (prevMarkerId == -1) {
            return marks.get(0);
        }

        // Looks the previous marker up by id in settings, which must find it; its frequency
        // decides whether the tie list is at the same frequency.
        Marker preMarker = _settingsManager.getMarkerById(prevMarkerId);
        if (marks.get(0).getFrequency() != preMarker.getFrequency()) {
            return marks.get(0);
        }

        // At the same frequency, the first tied marker with a higher id follows next, in list
        // order.
        for (int i = 0; i < marks.size(); i++) {
            Marker mmarker = marks.get(i);
            if (mmarker.id > prevMarkerId) {
                return mmarker;
            }
        }

        return marks.get(0);
    }

    /**
     * Walks markers from the highest frequency down, starting from the horizontal max limit when
     * null. A start frequency of exactly 0 returns null at once.
     */
    private Marker getPrevMarker(ArrayList<Marker> markers, Marker nextMarker) {

        int nextId = -1;
        long nextMarkerfreq = Util.virtualFrequencyToReal(_settingsManager, _settingsManager.getMaxLimit(OrientationEnum.HORIZONTAL));
        if (nextMarker != null) {
            nextId = nextMarker.id;
            nextMarkerfreq = nextMarker.getFrequency();
        }

        if (nextMarkerfreq == 0) {
            return null;
        }

        return getPrevMarker(markers, nextId, nextMarkerfreq);
    }

    /**
     * Mirror of getNextMarker: keeps markers with the smallest non-negative gap below the next
     * marker's frequency, skipping same-frequency markers with higher ids, and chooses from the
     * end of the tie list.
     */
    private Marker getPrevMarker(ArrayList<Marker> markers, int nextMarkerId, long nextMarkerfreq) {
        if (markers == null) {
            return null;
        }

        long lastfreq = Long.MAX_VALUE;

        ArrayList<Marker> marks = new ArrayList<>();

        for (int i = 0; i < markers.size(); i++) {
            Marker mmarker = markers.get(i);
            if (nextMarkerId != -1 && nextMarkerId == mmarker.id) {
                continue;
            } else if (mmarker.getFrequency() == nextMarkerfreq && mmarker.id > nextMarkerId) {
                continue;
            }

            long diff = nextMarkerfreq - mmarker.getFrequency();
            if (diff >= 0 && diff <= lastfreq) {
                if (diff < lastfreq) {
                    marks.clear();
                }
                marks.add(mmarker);
                lastfreq = diff;
            }
        }

        if (marks.size() == 0) {
            return null;
        }

        if (nextMarkerId == -1) {
            return marks.get(marks.size() - 1);
        }

        Marker nextMarker = _settingsManager.getMarkerById(nextMarkerId);
        if (marks.get(0).getFrequency() != nextMarker.getFrequency()) {
            return marks.get(marks.size() - 1);
        }

        // At the same frequency, returns the tied entry just before the last one with a higher id
        // than the current marker, else the last entry.
        for (int i = marks.size() - 1; i >= 0; i--) {
            Marker mmarker = marks.get(i);
            if (mmarker.id > nextMarkerId) {
                if (i - 1 >= 0) {
                    return marks.get(i - 1);
                }
            }
        }

        return marks.get(marks.size() - 1);
    }

    /**
     * Returns the marker with the smallest id greater than prevId, so passing -1 gives the lowest
     * id. Null entries are skipped, and with duplicate ids the first in the list wins.
     */
    private Marker getNextMarkerById(ArrayList<Marker> markers, int prevId){
        if(markers == null){
            return null;
        }
        Marker result = null;
        int last = Integer.MAX_VALUE;
        for(int f = 0; f < markers.size(); f ++){
            Marker marker = markers.get(f);
            if (marker != null && last > marker.id && marker.id > prevId) {
                last = marker.id;
                result = marker;
            }
        }
        return result;
    }

    /**
     * Returns the lowest level a marker's box may take on the given side. The level must keep the
     * box at least one level above the marker's own amplitude and above the strongest signal under
     * the box. Higher levels sit lower on the scale. With withBorder set, a box crossing either
     * graph edge returns -1.
     */
    private int getMinFreeLevelBySignal(RenderingBuffer buffer, Marker marker, int orientation, boolean withBorder, Margin graphMargin, int viewIndex) {

        RenderingBufferUpdateData updateData = buffer.getUpdateData();
        long minX = updateData.getMinX();
        long scaleStepX = updateData.getDefaultStep().x;
        double scaleStepCountX = updateData.getDefaultStepCount().x;
        double scaleFactor = updateData.getScaleFactor().x;

        long markerXPos = marker.getFrequency();

        FrequencyMerge frequencyMerge = updateData.getFrequencyMerge();

        if (frequencyMerge != null && viewIndex >= 0 && viewIndex < frequencyMerge.ranges.size()) {
            try {
                FrequencyMergeRange range = frequencyMerge.ranges.get(viewIndex);
                minX = range.getStart();
                long maxX = range.getStop();
                scaleFactor = ((double) scaleStepX * scaleStepCountX) / (maxX - minX);
            } catch (Exception ignored) {
            }
            markerXPos = Util.virtualFrequencyToReal(buffer, marker.getFrequency());
        }

        double markerXPosition = Util.getValueXPosition(markerXPos, minX, scaleStepX, scaleStepCountX, scaleFactor, graphMargin);


        long xMinPos, xMaxPos;

        if (orientation == 0) {
            // Same side geometry as setMarkerOrientation: the label span runs from 1.5 to 0.5 box
            // widths on the chosen side, converted to frequencies.
            xMinPos = Util.getXPositionFrequency(markerXPosition - (_markerTableBorderLength / 2) - _markerTableBorderLength, minX, scaleStepX, scaleStepCountX, scaleFactor, graphMargin);
            xMaxPos = Util.getXPositionFrequency(markerXPosition - (_markerTableBorderLength / 2), minX, scaleStepX, scaleStepCountX, scaleFactor, graphMargin);
        } else {
            xMinPos = Util.getXPositionFrequency(markerXPosition + (_markerTableBorderLength / 2), minX, scaleStepX, scaleStepCountX, scaleFactor, graphMargin);
            xMaxPos = Util.getXPositionFrequency(markerXPosition + (_markerTableBorderLength / 2) + _markerTableBorderLength, minX, scaleStepX, scaleStepCountX, scaleFactor, graphMargin);
        }

        double minXPos = Util.getValueXPosition(xMinPos, minX, scaleStepX, scaleStepCountX, scaleFactor, graphMargin);
        double maxXPos = Util.getValueXPosition(xMaxPos, minX, scaleStepX, scaleStepCountX, scaleFactor, graphMargin);

        if (withBorder && (minXPos < graphMargin.getLeft() || maxXPos < graphMargin.getLeft())) {
            return -1;
        } else if (withBorder && (minXPos > graphMargin.getRight() || maxXPos > graphMargin.getRight())) {
            return -1;
        }

        long scaleStep = _settingsManager.getStep(OrientationEnum.VERTICAL);
        long maxSignal = getMaxAmplitude(buffer, xMinPos, xMaxPos);

        long levelAmplitude = maxSignal;
        // The strongest signal is raised by one step and rounded up to a grid line before becoming
        // a level.
        levelAmplitude = roundAmplitude(buffer, levelAmplitude + scaleStep);

        long max = _settingsManager.getMaxLimit(OrientationEnum.VERTICAL);
        // Example with max limit 0 and step 10: maxLevel is 0. A marker at -47 gives -(-47/10) + 0
        // - 1 = 3. A peak of -62 becomes -52, rounded to -50, giving freeLevel 5, so the result is
        // min(3, 5) = 3.
        int maxLevel = Math.round(max / scaleStep);

        int level = Math.round(marker.amplitude / scaleStep) * (-1) + maxLevel - 1;
        int freeLevel = Math.round(levelAmplitude / scaleStep) * (-1) + maxLevel;

        int result = Math.min(level, freeLevel);

        return result;
    }

    /**
     * Lists every other marker that already has a level and whose label span overlaps this
     * marker's, visiting candidates in frequency order.
     */
    private ArrayList<Marker> getAllCollisions(ArrayList<Marker> markers, Marker marker) {

        ArrayList<Marker> result = new ArrayList<Marker>();

        Marker baseMarker = getNextMarker(markers, null);
        while (baseMarker != null) {

            if (baseMarker.id == marker.id) {
                baseMarker = getNextMarker(markers, baseMarker);
                continue;
            }
            //уровень -1 у нового маркера
            if (baseMarker.getLevel() != -1) {

                int index = getCollisionIndex(marker, baseMarker);
                if (index != Integer.MIN_VALUE) {
                    result.add(baseMarker);
                }
            }

            baseMarker = getNextMarker(markers, baseMarker);
        }

        return result;
    }

    /**
     * Compares label spans by frequency. It returns -1 if marker1 starts strictly inside marker2,
     * 1 if it ends strictly inside, and 0 for identical spans. Otherwise it returns
     * Integer.MIN_VALUE, including when marker1's span strictly contains marker2's. Example:
     * marker2 100..200 and marker1 150..250 give -1.
     */
    private int getCollisionIndex(Marker marker1, Marker marker2) {
        if ((marker2.labelStartFrequency < marker1.labelStartFrequency) && (marker1.labelStartFrequency < marker2.labelStopFrequency)) {
            return -1;
        }

        if ((marker2.labelStartFrequency < marker1.labelStopFrequency) && (marker1.labelStopFrequency < marker2.labelStopFrequency)) {
            return 1;
        }

        if (marker2.labelStartFrequency == marker1.labelStartFrequency && marker1.labelStopFrequency == marker2.labelStopFrequency) {
            return 0;
        }

        return Integer.MIN_VALUE;
    }

    /**
     * Returns the highest trace value between two frequencies, starting from the vertical min
     * limit. It reads the same trace kind the display uses: average, max hold, or live amplitude.
     * Metering data must be in ascending frequency, since the scan stops at the first sample past
     * the upper bound.
     */
    private long getMaxAmplitude(RenderingBuffer buffer, long preFreq, long nextFreq) {

        long result = _settingsManager.getMinLimit(OrientationEnum.VERTICAL);
        long minX = buffer.getUpdateData().getMinX();
        long maxX = buffer.getUpdateData().getMaxX();

        FrequencyMerge frequencyMerge = buffer.getUpdateData().getFrequencyMerge();

        // Outside split view the bounds and range are converted from virtual to real frequency; in
        // split view they are used as given.
        if (frequencyMerge == null || !_settingsManager.getFrequencyMergesSplitView()) {
            preFreq = Util.virtualFrequencyToReal(_settingsManager, preFreq);
            nextFreq = Util.virtualFrequencyToReal(_settingsManager, nextFreq);
            minX = Util.virtualFrequencyToReal(_settingsManager, minX);
            maxX = Util.virtualFrequencyToReal(_settingsManager, maxX);
        }

        // A span entirely outside the view yields the min limit, which places the box as low as
        // the marker allows.
        if (nextFreq < minX || preFreq > maxX) {
            return result;
        }

        int fileTraceType = _settingsManager.getFileTraceType();
        boolean fileLoaded = _settingsManager.getFileLoaded();
        boolean addAverage = _settingsManager.getAverage();
        boolean addMaxHold = _settingsManager.getMaxHold();
        boolean spreadingPower = _settingsManager.getSpreadingPower();

        ArrayList<GraphViewMeteringData> meteringData = buffer.getMeteringData();
        int dataSize = meteringData.size();
        for (int i = 0; i < dataSize; i++) {
            GraphViewMeteringData currentData = meteringData.get(i);
            if (currentData.frequency < preFreq) {
                continue;
            }
            if (currentData.frequency > nextFreq) {
                return result;
            }

            if (addAverage || (fileLoaded && fileTraceType == 1)) {
                if (result < currentData.avgAmplitude) {
                    result = currentData.avgAmplitude;
                }
            } else if (addMaxHold || (fileLoaded && fileTraceType == 3)) {
                if (result < currentData.maxHoldAmplitude) {
                    result = currentData.maxHoldAmplitude;
                }
            }else if (spreadingPower || (fileLoaded && fileTraceType == 4)) {
                if (result < currentData.maxHoldAmplitude) {
                    result = currentData.maxHoldAmplitude;
                }
            }
            else {
                if (result < currentData.amplitude) {
                    result = currentData.amplitude;
                }
            }
        }

        return result;
    }

    /**
     * Rounds to a multiple of the buffer's grid step. Negative values round toward zero (-52 to
     * -50, -50 stays), positive values round up and exact multiples go one step higher (52 and 50
     * both to 60), and zero stays zero.
     */
    private long roundAmplitude(RenderingBuffer buffer, long amplitude) {

        RenderingBufferUpdateData updateData = buffer.getUpdateData();
        long scaleStep = updateData.getStep().y;

        long temp = amplitude % scaleStep;

        if (amplitude < 0) {
            return amplitude - temp;
        } else if (amplitude > 0) {
            return amplitude + (scaleStep - temp);
        }

        return amplitude;
    }

    /**
     * Caps the free level by the trace at the marker's own frequency. With step 10, amplitude -47
     * (remainder -7, not below 2) rounds -37 up to -30, giving level 3. Amplitude -41 (remainder
     * -1, below 2) first moves up to -30, then -20, giving level 2, one extra step of clearance.
     */
    private int prepareMarkerLevel(RenderingBuffer buffer, Marker marker, int freeLevel, long minX, long maxX) {
        long scaleStep = _settingsManager.getStep(OrientationEnum.VERTICAL);

        long amplitude = getAmplitude(buffer, marker.getFrequency(), minX, maxX, false);

        long delta = amplitude % scaleStep;
        delta = delta * (-1);
        if (delta < scaleStep * 0.2) {
            amplitude = amplitude + delta + scaleStep;
        }
        amplitude = roundAmplitude(buffer, amplitude + scaleStep);

        int amplitudeMinLevel = Math.round(amplitude / scaleStep) * (-1);

        long max = _settingsManager.getMaxLimit(OrientationEnum.VERTICAL);
        int maxLevel = Math.round(max / scaleStep);

        return Math.min(amplitudeMinLevel + maxLevel, freeLevel);
    }

    /**
     * Counts markers strictly inside the view's range. A viewIndex other than -1 reads the
     * buffer's merge ranges directly, so it must index them validly.
     */
    private int getVisibleMarkerCount(RenderingBuffer buffer, ArrayList<Marker> markers, int viewIndex) {
        int count = 0;

        long minX = buffer.getUpdateData().getMinX();
        long maxX = buffer.getUpdateData().getMaxX();

        FrequencyMerge frequencyMerge = buffer.getUpdateData().getFrequencyMerge();
        FrequencyMergeRange mergeRange = null;
        if (viewIndex != -1) {
            mergeRange = frequencyMerge.ranges.get(viewIndex);
            minX = mergeRange.getStart();
            maxX = mergeRange.getStop();
        }

        int size = markers.size();
        for (int i = 0; i < size; i++) {
            Marker marker = markers.get(i);
            long markerFreq = mergeRange == null ? marker.getFrequency() : Util.virtualFrequencyToReal(buffer, marker.getFrequency());
            if (markerFreq <= minX || markerFreq >= maxX) {
                continue;
            }
            count++;
        }

        return count;
    }

    /**
     * Short marker name: in type 0 or auto modes the 1-based id (id 2 shows "3"); in delta modes
     * "b" for the base marker and the raw id for others (id 2 shows "2"). Any other type gives an
     * empty name.
     */
    private String getMarkerIndexString(Marker marker) {
        String index = "";

        int mtype = _settingsManager.getMarkerType();

        if (mtype == 0 || isAutoMode()) {
            index = Integer.toString(marker.id + 1);
        } else {
            if ((mtype & 1) != 0
                    || (mtype & 2) != 0) {

                if (marker.id == 0) { //base marker
                    index = "b";
                } else {
                    index = Integer.toString(marker.id);
                }
            }
        }
        return index;
    }

    /**
     * True while any automatic peak or signal tracking mode is on.
     */
    private boolean isAutoMode() {
        return _settingsManager.getAutoPeak() || _settingsManager.getAutoSignalTrack() || _settingsManager.getAutoMultiPeak();
    }

    /**
     * The exact negation of isAutoMode; marker platforms are used only when this is true and the
     * view style is 0.
     */
    private boolean canEditsMarkers() {
        return !_settingsManager.getAutoPeak() && !_settingsManager.getAutoSignalTrack() && !_settingsManager.getAutoMultiPeak();
    }

    /**
     * Changing selection clears cached data on every marker whose label overlaps this one, so the
     * next layout restacks them with the selected marker placed last. Setting the same selection
     * again skips the clearing.
     */
    public void setMarkerSelection(Marker marker, boolean isSelected) {
        if (marker != null) {
            if ((marker.getIsSelected() && !isSelected) || (!marker.getIsSelected() && isSelected)) {
                ArrayList<Marker> markers = _settingsManager.getMarkers();

                ArrayList<Marker> collisions = getAllCollisions(markers, marker);
                if (collisions.size() != 0) {
                    for (int i = 0; i < collisions.size(); i++) {
                        Marker collisionMarker = collisions.get(i);
                        if (collisionMarker != null) {
                            collisionMarker.clearData();
                        }
                    }
                }
            }

            marker.setIsSelected(isSelected);
        }
    }

    /**
     * Reads the trace value at a frequency from the buffer's metering data, choosing the
     * unnormalized, average, min hold, max hold or live value from the settings. An exact sample
     * match is returned directly; otherwise the last signal sample below and the first sample at
     * or above are passed to Util.interpolation.
     */
    private long getAmplitude(RenderingBuffer buffer, long frequency, long minX, long maxX, boolean amplitudeWithoutNormalization) {
        long result = _settingsManager.getNoSignalAmplitudeLevel();

        // The frequency is converted to real before testing against minX and maxX, so callers pass
        // the range in real units.
        frequency = Util.virtualFrequencyToReal(_settingsManager, frequency);

        // Outside the range, or with no metering data, the no-signal level is returned; the label
        // code shows that level as an empty amplitude.
        if (frequency < minX || frequency > maxX) {
            return result;
        }

        long prevFrequency = Util.virtualFrequencyToReal(_settingsManager, _settingsManager.getMinLimit(OrientationEnum.HORIZONTAL));
        long prevAmplitude = _settingsManager.getNoSignalAmplitudeLevel();

        long noSignalValue = _settingsManager.getMinLimit(OrientationEnum.VERTICAL);

        ArrayList<GraphViewMeteringData> meteringData =  buffer.getMeteringData();
        if (meteringData == null) {
            return result;
        }

        int meteringDataSize = meteringData.size();

        int fileTraceType = _settingsManager.getFileTraceType();
        boolean fileLoaded = _settingsManager.getFileLoaded();
        boolean addAverage = _settingsManager.getAverage();
        boolean addMinHold = _settingsManager.getMinHold();
        boolean addMaxHold = _settingsManager.getMaxHold();
        boolean spreadingPower = _settingsManager.getSpreadingPower();

        for (int i = 0; i < meteringDataSize; i++) {
            GraphViewMeteringData data = meteringData.get(i);

            if (data.frequency < frequency) {

                // Samples equal to the vertical min limit are skipped as lower neighbours, so
                // interpolation starts from the last sample that carried signal.
                if (data.amplitude != noSignalValue) {
                    prevFrequency = data.frequency;

                    if (amplitudeWithoutNormalization) {
                        prevAmplitude = data.amplitudeWithoutNormalization;
                    } else if (addAverage || (fileLoaded && fileTraceType == 1)) {
                        prevAmplitude = data.avgAmplitude;
                    } else if (addMinHold || (fileLoaded && fileTraceType == 2)) {
                        prevAmplitude = data.minHoldAmplitude;
                    }
                    else if (addMaxHold ||
                            (fileLoaded && fileTraceType == 3) ||
                            spreadingPower ||
                            (fileLoaded && fileTraceType == 4)){
                        prevAmplitude = data.maxHoldAmplitude;
                    }
                    else {
                        prevAmplitude = data.amplitude;
                    }
                }

            } else {
                //Когда попали на последнее вмерение
                if (data.amplitude == noSignalValue && i < meteringDataSize - 1) {
                    data = meteringData.get(i + 1);
                }

                //Когда точный корд
                if (data.frequency == frequency) {
                    if (amplitudeWithoutNormalization) {
                        result = data.amplitudeWithoutNormalization;
                        return result;
                    } else if (addAverage || (fileLoaded && fileTraceType == 1)) {
                        result = data.avgAmplitude;
                        return result;
                    } else if (addMinHold || (fileLoaded && fileTraceType == 2)) {
                        result = data.minHoldAmplitude;
                        return result;
                    }
                    else if (addMaxHold ||
                            (fileLoaded && fileTraceType == 3) ||
                            spreadingPower ||
                            (fileLoaded && fileTraceType == 4)
                            ){
                        result = data.maxHoldAmplitude;
                        return result;
                    }
                    else {
                        result = data.amplitude;
                        return result;
                    }
                }

                // Defaults to the live amplitude, which the final else of the chain keeps for the
                // plain trace; this upper neighbour is interpolated against the lower neighbour
                // stored above.
                long currentAmplitude = data.amplitude;

                if (amplitudeWithoutNormalization) {
                    currentAmplitude = data.amplitudeWithoutNormalization;
                } else if (addAverage || (fileLoaded && fileTraceType == 1)) {
                    currentAmplitude = data.avgAmplitude;
                } else if (addMinHold || (fileLoaded && fileTraceType == 2)) {
                    currentAmplitude = data.minHoldAmplitude;
                }
                else if (addMaxHold ||
                        (fileLoaded && fileTraceType == 3) ||
                        spreadingPower ||
                        (fileLoaded && fileTraceType == 4)){
                    currentAmplitude = data.maxHoldAmplitude;
                }

                result = Util.interpolation(frequency, prevFrequency, prevAmplitude, data.frequency, currentAmplitude);

                return result;
            }
        }

        // Reached only when no sample lies at or above the frequency, so the no-signal level is
        // returned.
        return result;
    }
}
