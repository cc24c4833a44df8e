/*
 * Builds and draws the labelled frequency-band strips ("regions") of a graph. The one-argument
 * update clears the buffer's polygon array and visible-region list, then calls the per-range
 * update once for the whole graph, or once per grid cell when merged ranges are shown split. Each
 * per-range call uses getVisibleRegions to collect and join the bands that overlap its span. It
 * maps their clipped frequencies to x positions, stacks them vertically by level, adds one
 * rectangle per piece, and stores each band's label visibility and position. show runs later and
 * draws those polygons and the labels stored by update.
 */
package com.talnelia.ssa.lib.drawing.graphComponent.managers;

import com.talnelia.ssa.lib.drawing.data.Margin;
import com.talnelia.ssa.lib.drawing.data.PointD;
import com.talnelia.ssa.lib.drawing.renderingBuffer.RenderingBuffer;
import com.talnelia.ssa.lib.drawing.renderingBuffer.RenderingBufferUpdateData;
import com.talnelia.ssa.lib.drawing.shapes.PolygonArrayModel;
import com.talnelia.ssa.lib.renderers.data.FrequencyBand;
import com.talnelia.ssa.lib.renderers.data.FrequencyMerge;
import com.talnelia.ssa.lib.renderers.data.FrequencyMergeRange;
import com.talnelia.ssa.lib.utils.Util;

import java.nio.charset.Charset;
import java.util.ArrayList;

public class GraphViewRegionsManager extends BaseGraphViewManager {
    //Высота одного уровня участков в высотах шрифта подписи
    public static int REGION_LEVEL_DELTA = 2;

    //Обновление отображения участков
    @Override
    public void update(RenderingBuffer buffer) {
        // Nothing is rebuilt without a buffer and settings, so the buffer keeps whatever it
        // already holds.
        if (buffer != null && _settingsManager != null) {
            Margin totalMargin = _settingsManager.getTotalMargin();
            // This return comes before the clears below, so a missing total margin leaves the
            // previous polygons and visible regions in place.
            if (totalMargin == null) {
                return;
            }
            //Поиск видимых регионов
            PolygonArrayModel regionPolygonArray = buffer.getRegionPolygonArray();
            // Both buffer collections are cleared once here because every per-range call only
            // appends to them; in split view all cells accumulate into the same arrays.
            regionPolygonArray.clear();

            ArrayList<FrequencyBand> visibleFrequencyBands = buffer.getVisibleRegions();
            visibleFrequencyBands.clear();

            FrequencyMerge activeFrequencyMerge = _settingsManager.getActiveFrequencyMerge();
            // With no active merge the count stays 1, which always selects the single-view branch
            // below.
            int rangeCount = 1;
            if (activeFrequencyMerge != null) {
                rangeCount = activeFrequencyMerge.ranges.size();
            }
            if (activeFrequencyMerge != null && _settingsManager.getFrequencyMergesSplitView() &&
                    rangeCount != 1) {
                // Gives the number of columns as the ceiling of half the range count: 5 ranges
                // give 2 + 1 = 3 columns, 4 ranges give 2.
                int colCount = Math.round(rangeCount / 2) + (rangeCount % 2 == 0 ? 0 : 1);
                int rowCount = 2;
                int rangeIndex = 0;
                // Cells are filled row by row with a 1-based counter; cells past the range count
                // are skipped, so 5 ranges in a 2×3 grid leave the last cell of the second row
                // empty.
                for (int i = 0; i < rowCount; i++) {
                    for (int j = 0; j < colCount; j++) {
                        rangeIndex++;
                        if (rangeIndex > rangeCount) {
                            continue;
                        }
                        Margin localTotalMargin = new Margin();
                        // Each column is an equal slice of the total width: with left 0, right 300
                        // and 3 columns, column j = 1 spans 100..200.
                        localTotalMargin.setLeft(totalMargin.getLeft() +
                                (totalMargin.getRight() - totalMargin.getLeft()) / colCount * j);
                        localTotalMargin.setRight(localTotalMargin.getLeft() +
                                (totalMargin.getRight() - totalMargin.getLeft()) / colCount);
                        // Rows step down from the top by half the total height each, so row 0 is
                        // the upper half; here top is greater than bottom.
                        localTotalMargin.setTop(totalMargin.getTop() -
                                (totalMargin.getTop() - totalMargin.getBottom()) / rowCount * i);
                        localTotalMargin.setBottom(localTotalMargin.getTop() -
                                (totalMargin.getTop() - totalMargin.getBottom()) / rowCount);
                        // The cell's graph margin is derived from its own bounds, and the 1-based
                        // counter is turned back into a zero-based range index for the per-range
                        // update.
                        Margin graphMargin = Util.recalculateGraphMargin(localTotalMargin, _settingsManager);

                        update(buffer, regionPolygonArray, graphMargin, rangeIndex - 1);
                    }
                }
            } else {
                // Index -1 matches no merge range, so the per-range update keeps the buffer's full
                // minX..maxX span.
                update(buffer, regionPolygonArray, _settingsManager.getGraphMargin(),
                        -1);
            }

            // Called only after every cell has added its polygons.
            regionPolygonArray.prepareToDraw();
        }
    }

    /**
     * Fills regionPolygonArray and the buffer's visible-region list for one plotting area;
     * rangeIndex selects a merge range to use as the x span, and any other value keeps the
     * buffer's span.
     */
    public void update(RenderingBuffer buffer, PolygonArrayModel regionPolygonArray, Margin graphMargin, int rangeIndex) {
        RenderingBufferUpdateData updateData = buffer.getUpdateData();
        long minX = updateData.getMinX();
        long maxX = updateData.getMaxX();
        // Only the x components of the step, step count and scale are needed for horizontal
        // placement.
        long defaultStep = updateData.getDefaultStep().x;
        double defaultStepCount = updateData.getDefaultStepCount().x;
        double scaleFactor = updateData.getScaleFactor().x;

        FrequencyMerge frequencyMerge = updateData.getFrequencyMerge();
        if (frequencyMerge != null && frequencyMerge.ranges != null) {
            // A valid index replaces the span with that range's start and stop.
            if ((rangeIndex >= 0) && (rangeIndex < frequencyMerge.ranges.size())) {
                try {
                    FrequencyMergeRange range = frequencyMerge.ranges.get(rangeIndex);
                    minX = range.getStart();
                    maxX = range.getStop();

                    // The scale is rescaled so that defaultStep × defaultStepCount covers the
                    // range: step 100, count 10 and range 1000..1500 give 1000 / 500 = 2.
                    scaleFactor = (defaultStep * defaultStepCount) / (maxX - minX);
                } catch (Exception exceptionError) {

                }
            }
        }

        ArrayList<FrequencyBand> visibleFrequencyBands = getVisibleRegions(buffer, rangeIndex);
        ArrayList<FrequencyBand> bufferVisibleFrequencyBands = buffer.getVisibleRegions();

        if (_fontLabelManager != null) {

            // The level height in font heights is 2 by default and 2 / 1.5 ≈ 1.33 in split view;
            // the next line keeps it at least one font height.
            double regionLevelDelta = REGION_LEVEL_DELTA;
            if (frequencyMerge != null) {
                if (_settingsManager.getFrequencyMergesSplitView()) {
                    regionLevelDelta /= 1.5;
                }
            }

            regionLevelDelta = regionLevelDelta >= 1 ? regionLevelDelta : 1;
            double levelDelta = _fontLabelManager.getHeight() * regionLevelDelta;

            // The span ends are converted once here; the merged branch below clips every range and
            // band against these converted bounds.
            long virtualMinX = Util.virtualFrequencyToReal(buffer, minX);
            long virtualMaxX = Util.virtualFrequencyToReal(buffer, maxX);

            for (int i = 0; i < visibleFrequencyBands.size(); i++) {
                FrequencyBand frequencyBand = visibleFrequencyBands.get(i);
                if (frequencyBand != null) {
                    // -1 marks "no segment yet"; the first segment drawn sets the start and each
                    // later one moves the stop, so the label area runs from the first piece to the
                    // last.
                    double regionPolygonStartFrequencyPosition = -1;
                    double regionPolygonStopFrequencyPosition = -1;
                    int level = frequencyBand.level;
                    // In the merged, non-split view a band can cross several ranges, so one
                    // rectangle is drawn per range it touches.
                    if (frequencyMerge != null && !_settingsManager.getFrequencyMergesSplitView()) {

                        //Помимо диапазонов объединения проверяются участки до первого и после последнего диапазона
                        for (int j = -1; j <= frequencyMerge.ranges.size(); j++) {
                            // j = -1 and j = ranges.size() build temporary ranges for the gap from
                            // minX to the first range and from the last range to the span end, so
                            // bands outside the merge ranges are drawn too.
                            FrequencyMergeRange range;

                            if (j == -1) {
                                FrequencyMergeRange firstRange = frequencyMerge.ranges.get(0);

                                range = new FrequencyMergeRange();
                                range.setFrequencyOffset(updateData.getFrequencyOffset());

                                range.setStart(minX);
                                range.setStop(firstRange.getStart());
                            } else if (j == frequencyMerge.ranges.size()) {
                                FrequencyMergeRange lastRange = frequencyMerge.ranges.get(frequencyMerge.ranges.size() - 1);

                                range = new FrequencyMergeRange();
                                range.setFrequencyOffset(updateData.getFrequencyOffset());

                                range.setStart(lastRange.getStop());
                                range.setStop(Util.virtualFrequencyToReal(buffer, maxX));
                            } else {
                                range = frequencyMerge.ranges.get(j);
                            }
                            if (range != null) {
                                // Ranges lying wholly outside the converted span are skipped.
                                if (range.getStop() < virtualMinX || range.getStart() > virtualMaxX) {
                                    continue;
                                }
                                long localMinX = range.getStart() > virtualMinX ? range.getStart() : virtualMinX;
                                long localMaxX = range.getStop() < virtualMaxX ? range.getStop() : virtualMaxX;

                                // Visibility is tested against the whole range, while the drawn
                                // piece is clipped to localMinX..localMaxX.
                                boolean visible = regionVisibleInRange(frequencyBand, range.getStart(), range.getStop());
                                if (!visible) {
                                    continue;
                                }

                                // The band is clamped to the clipped range. Only its start is
                                // converted; the stop is rebuilt as start plus the clamped width,
                                // so the piece keeps its length.
                                long startFrequency = frequencyBand.startFrequency > localMinX ? frequencyBand.startFrequency : localMinX;
                                long stopFrequency = frequencyBand.stopFrequency < localMaxX ? frequencyBand.stopFrequency : localMaxX;

                                long delta = (stopFrequency - startFrequency);

                                startFrequency = Util.realFrequencyToVirtual(buffer, startFrequency);
                                stopFrequency = startFrequency + delta;

                                double startFrequencyPosition;
                                double stopFrequencyPosition;

                                startFrequencyPosition = Util.getValueXPosition(
                                        startFrequency,
                                        minX, defaultStep, defaultStepCount, scaleFactor, graphMargin);
                                stopFrequencyPosition = Util.getValueXPosition(
                                        stopFrequency,
                                        minX, defaultStep, defaultStepCount, scaleFactor, graphMargin);

                                // Only the first drawn piece sets the label's left edge.
                                if (regionPolygonStartFrequencyPosition == -1) {
                                    regionPolygonStartFrequencyPosition = startFrequencyPosition;
                                }
                                regionPolygonStopFrequencyPosition = stopFrequencyPosition;

                                // Level n occupies the strip from top − levelDelta·n down to top −
                                // levelDelta·(n+1); with levelDelta 20 and level 2 that is top −
                                // 40 to top − 60.
                                PointD point1 = new PointD(startFrequencyPosition, graphMargin.getTop() - levelDelta * level);
                                PointD point2 = new PointD(stopFrequencyPosition, graphMargin.getTop() - levelDelta * (level + 1));

                                // The colour comes from the fade setting: the fade colour when it
                                // is on, the plain colour otherwise.
                                regionPolygonArray.addPolygon(
                                        point1,
                                        point2,
                                        _settingsManager.getFade() ? frequencyBand.getFadeColor() : frequencyBand.getColor()
                                );
                            }
                        }
                    } else {
                        // Without a merge, or in split view, the band is clamped to minX..maxX and
                        // drawn as a single rectangle.
                        long startFrequency = frequencyBand.startFrequency > minX ? frequencyBand.startFrequency : minX;
                        long stopFrequency = frequencyBand.stopFrequency < maxX ? frequencyBand.stopFrequency : maxX;

                        double startFrequencyPosition;
                        double stopFrequencyPosition;

                        startFrequencyPosition = Util.getValueXPosition(
                                startFrequency,
                                minX, defaultStep, defaultStepCount, scaleFactor, graphMargin);
                        stopFrequencyPosition = Util.getValueXPosition(
                                stopFrequency,
                                minX, defaultStep, defaultStepCount, scaleFactor, graphMargin);

                        regionPolygonStartFrequencyPosition = startFrequencyPosition;
                        regionPolygonStopFrequencyPosition = stopFrequencyPosition;

                        PointD point1 = new PointD(startFrequencyPosition, graphMargin.getTop() - levelDelta * level);
                        PointD point2 = new PointD(stopFrequencyPosition, graphMargin.getTop() - levelDelta * (level + 1));

                        regionPolygonArray.addPolygon(point1, point2, _settingsManager.getFade() ? frequencyBand.getFadeColor() : frequencyBand.getColor());
                    }
                    CharSequence inputStr = frequencyBand.title;

                    Charset utf_8_charset = Charset.forName("UTF-8");
                    utf_8_charset.encode(inputStr.toString());

                    // A label is shown only if its rendered length fits within the x extent
                    // covered by the band's pieces.
                    float titleLength = _fontLabelManager.getLength(inputStr.toString());
                    double xDelta = regionPolygonStopFrequencyPosition - regionPolygonStartFrequencyPosition;
                    if (titleLength > xDelta) {
                        frequencyBand.labelVisible = false;
                    } else {
                        // Only bands whose labels fit are appended to the buffer's list, which is
                        // the list later handed to show for label drawing.
                        bufferVisibleFrequencyBands.add(frequencyBand);
                        frequencyBand.labelVisible = true;
                        // Centres the label horizontally: a start of 100, a stop of 300 and a
                        // length of 80 give 100 + 100 − 40 = 160.
                        frequencyBand.labelXPos = regionPolygonStartFrequencyPosition + xDelta / 2 - titleLength / 2;

                        // The expression reduces to top − levelDelta·level − ((levelDelta − h)/2 +
                        // h), where h is the font height, which centres the text vertically in its
                        // strip; levelDelta 20, h 10 and level 1 give top − 35.
                        frequencyBand.labelYPos = graphMargin.getTop() - levelDelta * level - ((levelDelta * (level + 1) - levelDelta * level - _fontLabelManager.getHeight()) / 2 + _fontLabelManager.getHeight());
                    }
                }
            }
        }
    }

    /**
     * Returns the bands overlapping the span as new FrequencyBand objects, with touching pieces
     * joined; it returns null when the buffer, the settings, the update data or the band list is
     * missing.
     */
    private ArrayList<FrequencyBand> getVisibleRegions(RenderingBuffer buffer, int rangeIndex) {
        if (buffer != null && _settingsManager != null) {

            RenderingBufferUpdateData updateData = buffer.getUpdateData();
            if (updateData == null) {
                return null;
            }

            ArrayList<FrequencyBand> frequencyBands;
            // The bands come either from the file-loaded list or from the settings list, depending
            // on a settings flag.
            if (_settingsManager.getUseFrequencyBandsFromFile()) {
                frequencyBands = _settingsManager.getFrequencyBandsFromFile();
            } else {
                frequencyBands = _settingsManager.getFrequencyBands();
            }
            if (frequencyBands == null) {
                return null;
            }

            long minX = updateData.getMinX();
            long maxX = updateData.getMaxX();

            // This uses the same range override as update, so both methods work on the same span
            // for a given index.
            FrequencyMerge frequencyMerge = updateData.getFrequencyMerge();
            if (frequencyMerge != null && frequencyMerge.ranges != null) {
                if ((rangeIndex >= 0) && (rangeIndex < frequencyMerge.ranges.size())) {
                    try {
                        FrequencyMergeRange range = frequencyMerge.ranges.get(rangeIndex);
                        minX = range.getStart();
                        maxX = range.getStop();
                    } catch (Exception exceptionError) {

                    }
                }
            }

            ArrayList<FrequencyBand> visibleFrequencyBands = new ArrayList<>();
            if (frequencyMerge != null && !_settingsManager.getFrequencyMergesSplitView()) {

                long virtualMinX = Util.virtualFrequencyToReal(buffer, minX);
                long virtualMaxX = Util.virtualFrequencyToReal(buffer, maxX);

                for (int i = 0; i < frequencyBands.size(); i++) {
                    FrequencyBand frequencyBand = frequencyBands.get(i);
                    if (frequencyBand != null) {
                        boolean visible = false;
                        // Once the band is found visible, the remaining ranges are skipped.
                        for (int j = 0; j < frequencyMerge.ranges.size(); j++) {
                            if (visible) {
                                continue;
                            }
                            FrequencyMergeRange range = frequencyMerge.ranges.get(j);
                            if (range != null) {
                                if (range.getStop() < virtualMinX || range.getStart() > virtualMaxX) {
                                    continue;
                                }
                                // The range is clipped to the converted span before the overlap
                                // test.
                                long realMinX = Util.virtualFrequencyToReal(buffer, minX);
                                long realMaxX = Util.virtualFrequencyToReal(buffer, maxX);

                                visible = regionVisibleInRange(frequencyBand, range.getStart() > realMinX ? range.getStart() : realMinX, range.getStop() < realMaxX ? range.getStop() : realMaxX);
                                if (!visible) {

                                    // For the first range, the gap between the span start and that
                                    // range is also checked.
                                    if (j == 0) {
                                        FrequencyMergeRange localRange = new FrequencyMergeRange();
                                        localRange.setFrequencyOffset(updateData.getFrequencyOffset());

                                        localRange.setStart(realMinX);
                                        localRange.setStop(range.getStart());

                                        visible = regionVisibleInRange(frequencyBand, localRange.getStart(), localRange.getStop());
                                    }
                                    // For the last range, the gap from its end to the span end is
                                    // checked.
                                    if (!visible && j == frequencyMerge.ranges.size() - 1) {

                                        FrequencyMergeRange localRange = new FrequencyMergeRange();
                                        localRange.setFrequencyOffset(updateData.getFrequencyOffset());

                                        localRange.setStart(range.getStop());
                                        localRange.setStop(realMaxX);

                                        // If the last range ends past the span end, the gap
                                        // collapses to one point instead of becoming inverted.
                                        if (localRange.getStart() > localRange.getStop()) {
                                            localRange.setStart(localRange.getStop());
                                        }

                                        visible = regionVisibleInRange(frequencyBand, localRange.getStart(), localRange.getStop());

                                    }
                                }
                            }
                        }


                        // A visible band extends any kept item with the same title and level whose
                        // stop equals its start: A 100..200 and A 200..300 on level 0 become A
                        // 100..300. Joins happen only when the earlier piece was added first;
                        // otherwise a new item is added.
                        if (visible) {
                            //Смежные участки с одинаковым названием и уровнем объединяются
                            boolean updated = false;
                            for (int j = 0; j < visibleFrequencyBands.size(); j++) {
                                FrequencyBand currentItem = visibleFrequencyBands.get(j);
                                if (currentItem.title.contentEquals(frequencyBand.title) && (currentItem.stopFrequency == frequencyBand.startFrequency) && (currentItem.level == frequencyBand.level)) {
                                    currentItem.stopFrequency = frequencyBand.stopFrequency;
                                    updated = true;
                                }
                            }
                            if (!updated) {
                                FrequencyBand item = new FrequencyBand(frequencyBand);
                                visibleFrequencyBands.add(item);
                            }
                        }

                    }
                }
            } else {
                for (int i = 0; i < frequencyBands.size(); i++) {
                    FrequencyBand frequencyBand = frequencyBands.get(i);
                    if (frequencyBand != null) {
                        // The overlap test is strict, so a band that only touches minX or maxX is
                        // left out.
                        if (frequencyBand.startFrequency < maxX && frequencyBand.stopFrequency > minX) {

                            boolean updated = false;
                            for (int j = 0; j < visibleFrequencyBands.size(); j++) {
                                FrequencyBand currentItem = visibleFrequencyBands.get(j);
                                if (currentItem.title.contentEquals(frequencyBand.title) && (currentItem.stopFrequency == frequencyBand.startFrequency) && (currentItem.level == frequencyBand.level)) {
                                    currentItem.stopFrequency = frequencyBand.stopFrequency;
                                    updated = true;
                                }
                            }
                            if (!updated) {
                                FrequencyBand item = new FrequencyBand(frequencyBand);
                                visibleFrequencyBands.add(item);
                            }

                        }
                    }
                }
            }
            return visibleFrequencyBands;
        }
        return null;
    }

    private boolean regionVisibleInRange(FrequencyBand frequencyBand, long start, long stop) {
        // A band counts as visible if it covers the range start, or if it begins inside
        // start..stop (stop excluded): band 50..150 with range 100..200 is visible, and band
        // 200..300 with the same range is not.
        return (frequencyBand.startFrequency <= start) && (frequencyBand.stopFrequency > start) || ((frequencyBand.startFrequency >= start) && (frequencyBand.startFrequency < stop));
    }

    //Отрисовка отображения участков
    public void show(PolygonArrayModel regionPolygonArray, ArrayList<FrequencyBand> visibleFrequencyBands, float[] projectionAndViewMatrix) {
        // Everything is drawn only when regions are enabled in settings; the labels use the
        // positions stored by update, so update must run first.
        if (_glShapesRenderer != null && regionPolygonArray != null && visibleFrequencyBands != null && _settingsManager != null && _settingsManager.getShowRegions()) {
            _glShapesRenderer.drawPolygonArrayModel(
                    projectionAndViewMatrix,
                    regionPolygonArray);

            // Exceptions thrown while drawing labels are caught here, so the polygons drawn just
            // before are unaffected.
            try {
                showLabels(visibleFrequencyBands, projectionAndViewMatrix);
            } catch (Exception e) {
            }
        }
    }

    //Отрисовка текста участков
    private void showLabels(ArrayList<FrequencyBand> visibleFrequencyBands, float[] projectionAndViewMatrix) {
        if (visibleFrequencyBands != null && _fontLabelManager != null && _settingsManager != null && _settingsManager.getShowRegions()) {
            // The begin/end pair brackets every label draw and sets the label colour from
            // settings.
            _fontLabelManager.begin(_settingsManager.getCoordinateSystemLabelFontColor(), projectionAndViewMatrix);
            for (int i = 0; i < visibleFrequencyBands.size(); i++) {
                FrequencyBand frequencyBand = visibleFrequencyBands.get(i);
                // Only bands that update marked as fitting are drawn.
                if (frequencyBand != null && frequencyBand.labelVisible) {
                    CharSequence inputStr1 = frequencyBand.title;

                    Charset utf8charset = Charset.forName("UTF-8");
                    utf8charset.encode(inputStr1.toString());

                    _fontLabelManager.draw(inputStr1.toString(), frequencyBand.labelXPos, frequencyBand.labelYPos);
                }
            }
            // Closes the begin started above, after the last label.
            _fontLabelManager.end();
        }
    }
}
