/*
 * Builds and draws the chart frame: the border, tick marks, dashed grid lines, numeric axis
 * labels, frequency range separators, the generator center line, the generator status captions and
 * the "dynamic range exceeded" message. The public update clears the geometry and label lists
 * owned by a RenderingBuffer, refills them for one panel or for several split panels, and then
 * calls prepareToDraw on each line model. Later, show and showGeneratorLabels render those same
 * buffers through the GL shapes renderer and the font label managers. Tick spacing comes from a
 * step table in SettingsManager; the first step whose grid-line count fits the default count is
 * chosen. init must run before update or show, because every method reads the managers it stores.
 */
package com.talnelia.ssa.lib.drawing.graphComponent.managers;

import com.talnelia.ssa.lib.drawing.data.LabelInfo;
import com.talnelia.ssa.lib.drawing.data.Margin;
import com.talnelia.ssa.lib.drawing.data.PointD;
import com.talnelia.ssa.lib.drawing.enums.OrientationEnum;
import com.talnelia.ssa.lib.drawing.graphComponent.managers.interfaces.IFontLabelManager;
import com.talnelia.ssa.lib.drawing.graphComponent.managers.interfaces.IGLShapesRenderer;
import com.talnelia.ssa.lib.drawing.renderingBuffer.RenderingBuffer;
import com.talnelia.ssa.lib.drawing.renderingBuffer.RenderingBufferUpdateData;
import com.talnelia.ssa.lib.drawing.shapes.DynamicRangeExceededLabelsPolygonFigureModel;
import com.talnelia.ssa.lib.drawing.shapes.GeneratorLabelsPolygonFigureModel;
import com.talnelia.ssa.lib.drawing.shapes.PolygonLineModel;
import com.talnelia.ssa.lib.managers.ProgramModeManager;
import com.talnelia.ssa.lib.managers.SettingsManager;
import com.talnelia.ssa.lib.managers.StringManager;
import com.talnelia.ssa.lib.managers.components.data.TrackingGeneratorMode;
import com.talnelia.ssa.lib.managers.components.data.enums.NormalizationType;
import com.talnelia.ssa.lib.renderers.data.FrequencyMerge;
import com.talnelia.ssa.lib.renderers.data.FrequencyMergeRange;
import com.talnelia.ssa.lib.utils.Util;
import com.talnelia.ssa.lib.utils.log.Log;

import java.util.ArrayList;

/**
 * Extends the base manager, which supplies _settingsManager, _fontLabelManager and
 * _glShapesRenderer through super.init; none of them are declared here.
 */
public class GraphViewCoordinateSystemManager extends BaseGraphViewManager {

    /**
     * Used only as the log tag when an axis update throws.
     */
    private static final String TAG = GraphViewCoordinateSystemManager.class.getSimpleName();    // константа для лога

    /**
     * Three extra font managers. Generator captions are drawn with the first, the dynamic range
     * message with the second and generator values with the third. When the message is laid out,
     * its width is measured with the third and its height with the first.
     */
    IFontLabelManager _generatorLabelsFontLabelManager;
    IFontLabelManager _dynamicRangeExceededLabelsFontLabelManager;
    IFontLabelManager _generatorValueLabelsFontLabelManager;
    /**
     * Width of one space in the axis font. It is set in init and used as the gap between a
     * horizontal tick and its label.
     */
    private double _gridLabelManagerSpaceLength;

    // инициализация
    public void init(SettingsManager settingsManager, IFontLabelManager fontLabelManager, IFontLabelManager generatorLabelsFontLabelManager, IFontLabelManager dynamicRangeExceededLabelsFontLabelManager, IFontLabelManager generatorValueLabelsFontLabelManager, IGLShapesRenderer glShapesRenderer) {
        // Must run first, because the space width below is measured with the _fontLabelManager
        // that the base init stores.
        super.init(settingsManager, fontLabelManager, glShapesRenderer);

        this._generatorLabelsFontLabelManager = generatorLabelsFontLabelManager;
        this._dynamicRangeExceededLabelsFontLabelManager = dynamicRangeExceededLabelsFontLabelManager;
        this._generatorValueLabelsFontLabelManager = generatorValueLabelsFontLabelManager;

        // Without an axis font manager, a fixed gap of 4 units is used instead of a measured
        // space.
        if (_fontLabelManager != null) {
            _gridLabelManagerSpaceLength = _fontLabelManager.getLength(" ");
        } else {
            _gridLabelManagerSpaceLength = 4;
        }
    }


    // обновить данные координатной системы и подписей для отображения
    @Override
    public void update(RenderingBuffer renderingBuffer) {

        // With a null buffer, or without a total margin, nothing is cleared and the geometry from
        // the previous update stays in the buffer.
        if (renderingBuffer == null)
            return;

        // The total margin is the whole drawing area. It is cut into cells in split view, and the
        // dynamic range message is centered against it.
        Margin totalMargin = _settingsManager.getTotalMargin();

        if (totalMargin == null)
            return;

        // All lists and models come from the buffer and are reused between updates, not
        // reallocated, so every one must be cleared before it is refilled.
        PolygonLineModel graphCoordinateSystemLines = renderingBuffer.getGraphCoordinateSystemLines();
        PolygonLineModel graphCoordinateSystemRangeSeparatorsLines = renderingBuffer.getGraphCoordinateSystemRangeSeparatorsLines();
        PolygonLineModel graphCoordinateSystemGeneratorCenterLines = renderingBuffer.getGraphCoordinateSystemGeneratorCenterLines();

        ArrayList<LabelInfo> gridLabelInfo = renderingBuffer.getGridLabelInfo();
        ArrayList<LabelInfo> generatorLabelInfo = renderingBuffer.getGeneratorLabels();
        ArrayList<LabelInfo> dynamicRangeExceededLabels = renderingBuffer.getDynamicRangeExceededLabels();
        ArrayList<LabelInfo> generatorValueLabelInfo = renderingBuffer.getGeneratorValueLabels();

        GeneratorLabelsPolygonFigureModel generatorLabelsCanvasPolygonLine = renderingBuffer.getGeneratorLabelsCanvasPolygonLine();
        DynamicRangeExceededLabelsPolygonFigureModel dynamicRangeExceededLabelsCanvasPolygonLine = renderingBuffer.getDynamicRangeExceededLabelsCanvasPolygonLine();

        // Clearing first keeps this update's vertices from being appended to the previous frame's.
        // The border is not cleared here; it has its own condition below.
        graphCoordinateSystemLines.clear();
        graphCoordinateSystemRangeSeparatorsLines.clear();
        graphCoordinateSystemGeneratorCenterLines.clear();
        gridLabelInfo.clear();
        generatorLabelInfo.clear();
        dynamicRangeExceededLabels.clear();
        generatorValueLabelInfo.clear();
        generatorLabelsCanvasPolygonLine.clear();
        dynamicRangeExceededLabelsCanvasPolygonLine.clear();

        // graphBorder stays null unless bit 0 of the changed-items mask is set. In that case the
        // border is cleared here and rebuilt by updateBorder for each panel. Otherwise the border
        // already stored in the buffer is drawn unchanged.
        PolygonLineModel graphBorder = null;

        // если изменились данные для границы, обновляем
        if ((renderingBuffer.getUpdateData().getChangedItemsMask() & 1) != 0) {
            graphBorder = renderingBuffer.getGraphBorder();
            graphBorder.clear();
        }

        // если включен merge шкал
        FrequencyMerge frequencyMerge = _settingsManager.getActiveFrequencyMerge();
        // The number of panels: the number of merged ranges, or 1 when no merge is active.
        int range = frequencyMerge != null ? frequencyMerge.ranges.size() : 1;

        // A single panel over the graph margin is used when there is no merge, when split view is
        // off or when there is only one range. The range index -1 means "no specific range".
        if ((frequencyMerge == null) || !_settingsManager.getFrequencyMergesSplitView() || (range == 1)) {
            update(renderingBuffer, _settingsManager.getGraphMargin(), -1);
            // In the single-panel case, generator captions are placed relative to the full graph
            // margin.
            updateGeneratorLabel(renderingBuffer, _settingsManager.getGraphMargin());
        } else {
            // columns is ceil(range / 2), and there are always two rows. For example, 5 ranges
            // give 3 columns; the sixth cell has index 6 > 5 and is skipped by the check below. 4
            // ranges give 2 columns that fill exactly.
            int columns = (range % 2 == 0) ?
                    (range / 2 + 0) : (range / 2 + 1);

            int rows = 2;
            int index = 0;

            for (int row = 0; row < rows; row++) {
                for (int column = 0; column < columns; column++) {
                    // index counts cells row by row starting at 1, so cell n shows range n - 1.
                    index++;

                    if (index <= range) {
                        Margin totalGraphMargin = new Margin();

                        // Each cell is 1/columns of the width and 1/2 of the height. Rows go
                        // downward from the top, because top is larger than bottom here. Example:
                        // left 0, right 300 and 3 columns give column 1 the span 100..200; top 200
                        // and bottom 0 give row 0 the span 200..100 and row 1 the span 100..0.
                        totalGraphMargin.setLeft(totalMargin.getLeft() + (((totalMargin.getRight() - totalMargin.getLeft()) / columns) * column));
                        totalGraphMargin.setRight(totalGraphMargin.getLeft() + ((totalMargin.getRight() - totalMargin.getLeft()) / columns));
                        totalGraphMargin.setTop(totalMargin.getTop() - (((totalMargin.getTop() - totalMargin.getBottom()) / rows) * row));
                        totalGraphMargin.setBottom(totalGraphMargin.getTop() - ((totalMargin.getTop() - totalMargin.getBottom()) / rows));

                        // The cell rectangle is passed with the settings to
                        // Util.recalculateGraphMargin. Its result is the margin used for that
                        // cell's border, ticks and labels.
                        Margin localGraphMargin = Util.recalculateGraphMargin(totalGraphMargin, _settingsManager);

                        // index - 1 is the zero-based position in frequencyMerge.ranges that this
                        // cell shows.
                        update(renderingBuffer, localGraphMargin, index - 1);

                        // Generator captions are added once, in the first cell of the bottom row,
                        // so they are not repeated in every panel.
                        if ((row == (rows - 1)) && (column == 0)) {
                            updateGeneratorLabel(renderingBuffer, localGraphMargin);
                        }
                    }
                }
            }
        }

        // Added after all panels and measured against the total margin, so a single message covers
        // the whole split layout.
        updateDynamicRangeExceededLabel(renderingBuffer, _settingsManager.getTotalMargin());

        // рисуем границы холста ( если не обновлено, по всему будет загружен старый из renderingBuffer )
        if (graphBorder != null)
            graphBorder.prepareToDraw();

        // prepareToDraw runs only after every panel has added its vertices. The border is prepared
        // only when it was rebuilt in this update.
        graphCoordinateSystemLines.prepareToDraw();
        graphCoordinateSystemRangeSeparatorsLines.prepareToDraw();
        graphCoordinateSystemGeneratorCenterLines.prepareToDraw();

        generatorLabelsCanvasPolygonLine.prepareToDraw();
        dynamicRangeExceededLabelsCanvasPolygonLine.prepareToDraw();
    }


    // обновить основную ось координат
    private void update(RenderingBuffer renderingBuffer, Margin graphMargin, int frequencyMergeRange) {

        // The update data carries the visible range, steps, scale factors and the active merge;
        // without it, this panel gets neither border nor axes.
        RenderingBufferUpdateData updateData = renderingBuffer.getUpdateData();

        if (updateData == null)
            return;

        // если изменились данные для границы, обновляем
        if ((updateData.getChangedItemsMask() & 1) != 0)
            updateBorder(renderingBuffer, graphMargin);

        // The horizontal axis is built before the vertical one. An exception from either is logged
        // and swallowed so the outer update still prepares the buffers, but if the horizontal pass
        // throws, the vertical pass is skipped for this panel.
        try {
            update(renderingBuffer, OrientationEnum.HORIZONTAL, graphMargin, frequencyMergeRange);
            update(renderingBuffer, OrientationEnum.VERTICAL, graphMargin, frequencyMergeRange);

        } catch (Exception ex) {
            Log.i(TAG, ex.toString());
        }

    }

    // обновить ось координат по одному из направлений
    private void update(RenderingBuffer renderingBuffer, int orientation, Margin graphMargin, int frequencyMergeRange) {

        RenderingBufferUpdateData updateData = renderingBuffer.getUpdateData();
        // The merge is read from the update data here, whereas the public update reads the active
        // merge from the settings.
        FrequencyMerge frequencyMerge = updateData.getFrequencyMerge();

        // если нужно рисовать данные с учетом множества диапазонов частот без разделения
        if ((frequencyMerge != null) && !_settingsManager.getFrequencyMergesSplitView() && (orientation != OrientationEnum.VERTICAL)) {

            // This branch places every merged range side by side on one horizontal axis, with
            // split view off. Vertical is excluded by the condition, so each orientation test here
            // always picks the x values.
            long _step = (orientation == OrientationEnum.HORIZONTAL) ? updateData.getStep().x : updateData.getStep().y;

            long _defaultStep = (orientation == OrientationEnum.HORIZONTAL) ? updateData.getDefaultStep().x : updateData.getDefaultStep().y;
            double _defaultStepCount = (orientation == OrientationEnum.HORIZONTAL) ? updateData.getDefaultStepCount().x : updateData.getDefaultStepCount().y;
            double _scaleFactor = (orientation == OrientationEnum.HORIZONTAL) ? updateData.getScaleFactor().x : updateData.getScaleFactor().y;

            boolean _needUpdateStep = (orientation == OrientationEnum.HORIZONTAL) ? updateData.getNeedUpdateHorizontalStep() : updateData.getNeedUpdateVerticalStep();

            // обновляем шаг разметки, если еще не определен
            if ((_step <= 0) || _needUpdateStep) {
                // The step is recomputed from the table when none is stored yet or a recompute is
                // flagged. It is written back to the settings so later updates reuse it.
                _step = updateStep(orientation, _defaultStep, _defaultStepCount, _scaleFactor);
                _settingsManager.setStep(orientation, _step);
            }

            // For each merged range, ticks are generated in real frequency. The visible virtual
            // min and max are first converted with Util.virtualFrequencyToReal.
            for (int i = 0; i < frequencyMerge.ranges.size(); i++) {
                FrequencyMergeRange range = frequencyMerge.ranges.get(i);

                long from = range.getStart();
                long to = range.getStop();

                long min = Util.virtualFrequencyToReal(renderingBuffer, updateData.getMinX());
                long max = Util.virtualFrequencyToReal(renderingBuffer, updateData.getMaxX());

                // Clamps the ticks to the overlap of the range and the visible span.
                min = (from > min) ? from : min;
                max = (to < max) ? to : max;

                // The first range keeps the visible minimum and the last keeps the visible
                // maximum. Example: visible 100..900 with ranges 50..400 and 500..1000 gives
                // 100..400 and then 500..900. With a single range, only the first rule applies.
                if (i == 0) {
                    min = Util.virtualFrequencyToReal(renderingBuffer, updateData.getMinX());
                } else if (i == frequencyMerge.ranges.size() - 1) {
                    max = Util.virtualFrequencyToReal(renderingBuffer, updateData.getMaxX());
                }

                // заменяем заданное значение на начальное
                for (long t = min - (min % _step); t < max; t = t + (_step / 10)) {
                    // t starts at min rounded down to a multiple of the step and moves by step /
                    // 10, giving ten sub-ticks per step. Only values strictly above min are drawn.
                    // Example: min 1234 and step 100 start at 1200; 1200 to 1230 are skipped and
                    // 1240 is the first tick.
                    if (t > min)
                        calculateSegmentation(renderingBuffer, orientation, t, _step, graphMargin, -1);
                }

                // Every range after the first gets a separator line at its start frequency.
                if (i != 0)
                    calculateRangeSegmentation(renderingBuffer, range.getStart()); // Draw Separator
            }

        } else {

            // In this branch, the horizontal bounds come from the visible range. The vertical
            // bounds come from the settings for the given range index, which is -1 when there is
            // no split.
            long _min = (orientation == OrientationEnum.HORIZONTAL) ? updateData.getMinX() : _settingsManager.getMin(orientation, frequencyMergeRange);
            long _max = (orientation == OrientationEnum.HORIZONTAL) ? updateData.getMaxX() : _settingsManager.getMax(orientation, frequencyMergeRange);

            long _step = (orientation == OrientationEnum.HORIZONTAL) ? updateData.getStep().x : updateData.getStep().y;

            long _defaultStep = (orientation == OrientationEnum.HORIZONTAL) ? updateData.getDefaultStep().x : updateData.getDefaultStep().y;
            double _defaultStepCount = (orientation == OrientationEnum.HORIZONTAL) ? updateData.getDefaultStepCount().x : updateData.getDefaultStepCount().y;
            double _scaleFactor = (orientation == OrientationEnum.HORIZONTAL) ? updateData.getScaleFactor().x : updateData.getScaleFactor().y;

            // In split view, with a valid range index on the horizontal axis, the axis spans
            // exactly that range. The scale is defaultStep * defaultStepCount / span and the step
            // is span / defaultStepCount. Example: range 1000..2000, default step 100 and count 10
            // give a scale of 1.0 and a step of 100. Any exception leaves the earlier values in
            // place.
            if ((frequencyMerge != null) && (frequencyMerge.ranges != null) && (frequencyMergeRange >= 0) && (frequencyMergeRange < frequencyMerge.ranges.size()) && (orientation == OrientationEnum.HORIZONTAL)) {
                try {
                    FrequencyMergeRange rangeMax = frequencyMerge.ranges.get(frequencyMergeRange);
                    _min = rangeMax.getStart();
                    _max = rangeMax.getStop();
                    double locationInDiv = _defaultStep * _defaultStepCount / (_max - _min);
                    _scaleFactor = locationInDiv;
                    _step = (long) ((_max - _min) / _defaultStepCount);
                } catch (Exception ignored) {
                }
            }

            boolean _needUpdateStep = (orientation == OrientationEnum.HORIZONTAL) ? updateData.getNeedUpdateHorizontalStep() : updateData.getNeedUpdateVerticalStep();

            // In split view, the stored recompute flag is ignored, so the per-range step from
            // above is kept unless it is zero or negative.
            if ((frequencyMerge != null) && (frequencyMerge.ranges != null) && (_settingsManager.getFrequencyMergesSplitView()))
                _needUpdateStep = false;

            if ((_step <= 0) || _needUpdateStep) {
                _step = updateStep(orientation, _defaultStep, _defaultStepCount, _scaleFactor);
                _settingsManager.setStep(orientation, _step);
            }

            long startTime;
            // Java's % keeps the sign of the dividend, so negative minima need their own rounding.
            // Example: min -125 and step 50 give -125 % 50 = -25, and the start is -125 - (50 -
            // 25) = -150, a step multiple below min. For min 125 the start is 125 - 25 = 100.
            if (_min < 0)
                startTime = _min - (_step + (_min % _step));    // заменяем заданное значение на начальное
            else
                startTime = _min - (_min % _step);

            // заменяем заданное значение на начальное
            for (long t = startTime; t < _max; t = t + Math.max(1, _step / 10)) {
                // Math.max(1, step / 10) keeps t moving even when the step is below 10. As in the
                // merged branch, only values strictly above _min get a tick.
                if (t > _min)
                    calculateSegmentation(renderingBuffer, orientation, t, _step, graphMargin, frequencyMergeRange);
            }
        }
    }

    // подготовить сообщение о превышении динамического диапазона
    private void updateDynamicRangeExceededLabel(RenderingBuffer renderingBuffer, Margin graphMargin) {
        // When the flag is off, no message is added, and the lists cleared earlier stay empty.
        if (!_settingsManager.isDynamicRangeExceeded())
            return;

        // The text is a localized string. Its width is measured with the generator value font so
        // that the message can be centered.
        String dynamicRangeExceededLabel = StringManager.instance().getString("DynamicRangeExceeded");
        float dynamicRangeExceededLabelLength = _generatorValueLabelsFontLabelManager.getLength(dynamicRangeExceededLabel);

        // The position is half the margin's width and height minus half the label size. The left
        // and bottom offsets are not added. Example: left 0, right 800 and a 200-unit label give x
        // = 400 - 100 = 300.
        double dynamicRangeExceededAreaStartX = (graphMargin.getRight() - graphMargin.getLeft()) / 2.0 - (dynamicRangeExceededLabelLength / 2.0f);
        double dynamicRangeExceededAreaStartY = (graphMargin.getTop() - graphMargin.getBottom()) / 2.0 - (_generatorLabelsFontLabelManager.getCharHeight() / 2.0f);

        ArrayList<LabelInfo> dynamicRangeExceededLabels = renderingBuffer.getDynamicRangeExceededLabels();

        LabelInfo dynamicRangeExceededLabelInfo = new LabelInfo(dynamicRangeExceededLabel, dynamicRangeExceededAreaStartX, dynamicRangeExceededAreaStartY);
        dynamicRangeExceededLabels.add(dynamicRangeExceededLabelInfo);

        DynamicRangeExceededLabelsPolygonFigureModel dynamicRangeExceededLabelsCanvasPolygonLine = renderingBuffer.getDynamicRangeExceededLabelsCanvasPolygonLine();

        // The background frame extends 1.5 character heights beyond the text on every side.
        float border = _generatorLabelsFontLabelManager.getCharHeight() * 1.5f;

        // The corners run from bottom-left through bottom-right and top-right to top-left. The six
        // points a, b, c, c, d, e repeat c, and e equals a, so the figure returns to its first
        // corner.
        PointD a = new PointD(dynamicRangeExceededAreaStartX - border, dynamicRangeExceededAreaStartY - border);
        PointD b = new PointD(dynamicRangeExceededAreaStartX + dynamicRangeExceededLabelLength + border, dynamicRangeExceededAreaStartY - border);
        PointD c = new PointD(dynamicRangeExceededAreaStartX + dynamicRangeExceededLabelLength + border, dynamicRangeExceededAreaStartY + _generatorLabelsFontLabelManager.getCharHeight() + border);
        PointD d = new PointD(dynamicRangeExceededAreaStartX - border, dynamicRangeExceededAreaStartY + _generatorLabelsFontLabelManager.getCharHeight() + border);
        PointD e = a;

        dynamicRangeExceededLabelsCanvasPolygonLine.addPolygonFigure(a, b, c, c, d, e);
    }

    // нарисовать метку генератора
    private void updateGeneratorLabel(RenderingBuffer renderingBuffer, Margin graphMargin) {
        // Pure generator mode gets a centered frequency and level block. Tracking-type modes get a
        // one-line caption, and only while the generator is on; any other mode adds nothing.
        final int programMode = ProgramModeManager.getInstance().getProgramMode();

        if (ProgramModeManager.isGenerator(programMode)) {
            // In generator mode, a vertical line at the center frequency is also added.
            calculateGeneratorCenter(renderingBuffer, _settingsManager.getCenterLongValue());

            ArrayList<LabelInfo> generatorLabels = renderingBuffer.getGeneratorLabels();

            // The frequency caption sits at the horizontal middle plus twice the left margin. Its
            // value line is one character height lower.
            double frequencyAreaStartX = (graphMargin.getRight() - graphMargin.getLeft()) / 2.0 + 2.0 * graphMargin.getLeft();
            double frequencyAreaStartY = (graphMargin.getTop() - graphMargin.getBottom()) / 2.0;

            LabelInfo frequencyLabelInfo1 = new LabelInfo("Frequency:", frequencyAreaStartX, frequencyAreaStartY);
            LabelInfo frequencyLabelInfo2 = new LabelInfo(prepareGeneratorFrequency(_settingsManager.getTrackingGeneratorFrequencyLongValue()) + " Hz", frequencyAreaStartX, frequencyAreaStartY - _generatorLabelsFontLabelManager.getCharHeight());

            generatorLabels.add(frequencyLabelInfo1);
            generatorLabels.add(frequencyLabelInfo2);

            // The level caption sits near the top-left, two character heights below the top.
            double levelAreaStartX = 2.0 * graphMargin.getLeft();
            double levelAreaStartY = graphMargin.getTop() - _generatorLabelsFontLabelManager.getCharHeight() * 2.0f;

            LabelInfo levelLabelInfo1 = new LabelInfo("Level:", levelAreaStartX, levelAreaStartY);
            // The level value is the raw tracking generator amplitude followed by " dB".
            LabelInfo levelLabelInfo2 = new LabelInfo(_settingsManager.getTrackingGeneratorAmplitude() + " dB", levelAreaStartX, levelAreaStartY - _generatorLabelsFontLabelManager.getCharHeight());

            generatorLabels.add(levelLabelInfo1);
            generatorLabels.add(levelLabelInfo2);

        } else if ((ProgramModeManager.isTrackingGenerator(programMode) || ProgramModeManager.isTrackingGeneratorBP(programMode)
                || ProgramModeManager.isTrackingGeneratorCalibrator(programMode) || ProgramModeManager.isTrackingGeneratorWithoutAmplifier(programMode)
                || ProgramModeManager.isUniversalDevice(programMode) || ProgramModeManager.isUniversalCalibratorDevice(programMode)) && _settingsManager.getGeneratorIsOn()) {

            ArrayList<LabelInfo> generatorLabels = renderingBuffer.getGeneratorLabels();
            ArrayList<LabelInfo> generatorValueLabels = renderingBuffer.getGeneratorValueLabels();

            // The caption line starts half a character height to the right of the left edge and
            // 0.3 character heights above the bottom.
            double generatorAreaStartX = graphMargin.getLeft() + _generatorLabelsFontLabelManager.getCharHeight() * 0.5f;
            double generatorAreaStartY = graphMargin.getBottom() + _generatorLabelsFontLabelManager.getCharHeight() * 0.3f;

            String generatorLabel = StringManager.instance().getString("Generator") + ": ";
            String frequencyValue = "";
            // The amplitude text is looked up from the amplitude map by the current amplitude and
            // indented with four spaces.
            String valueLabel = "    " + _settingsManager.getTrackingGeneratorAmplitudeEnum().get(_settingsManager.getTrackingGeneratorAmplitude());
            String normalizedValueLabel = "    " + StringManager.instance().getString("NormalizedTrackingGenerator");

            // While normalizing, the default "normalized" text is replaced. S21 shows the
            // normalizing message. S11 or SWR shows the short, open or load calibration message
            // for the active measurement's generator mode; if none of the three is in progress,
            // the default text stays.
            if (_settingsManager.getTrackingSettings().isNormalizingInProgress()) {
                if (_settingsManager.getTrackingSettings().isS21MeasurementInProcess()) {

                    normalizedValueLabel = "    " + StringManager.instance().getString("NormalizingTrackingGenerator");

                } else if (_settingsManager.getTrackingSettings().isS11MeasurementInProcess() || _settingsManager.getTrackingSettings().isSwrMeasurementInProcess()) {

                    TrackingGeneratorMode generatorMode;

                    if (_settingsManager.getTrackingSettings().isS11MeasurementInProcess()) {
                        generatorMode = _settingsManager.getTrackingSettings().getS11TrackingGeneratorMode();
                    } else {
                        generatorMode = _settingsManager.getTrackingSettings().getSwrTrackingGeneratorMode();
                    }

                    if (generatorMode.isNormalizationInProgress(NormalizationType.ShortNormalization)) {
                        normalizedValueLabel = "    " + StringManager.instance().getString("ShortCalibrationInProgress");

                    } else if (generatorMode.isNormalizationInProgress(NormalizationType.OpenNormalization)) {
                        normalizedValueLabel = "    " + StringManager.instance().getString("OpenCalibrationInProgress");

                    } else if (generatorMode.isNormalizationInProgress(NormalizationType.LoadNormalization)) {
                        normalizedValueLabel = "    " + StringManager.instance().getString("LoadCalibrationInProgress");
                    }
                }
            }

            // если трекинг генератор основной, не показываем его частоту
            if (!_settingsManager.getTrackingGenerator())
                frequencyValue = "  " + prepareGeneratorFrequency(_settingsManager.getTrackingGeneratorFrequencyLongValue()) + " " + StringManager.instance().getString("Hz_label");

            // When the tracking generator is the main one and is not working, the amplitude text
            // becomes the "off" message without the four-space indent.
            if ((_settingsManager.getTrackingGenerator()) && (!_settingsManager.getTrackingGeneratorWorking()))
                valueLabel = StringManager.instance().getString("TrackingGeneratorOff");

            // The segments are placed left to right, each starting where the previous measured
            // width ends. One character height is added to the total as padding for the background
            // width.
            float generatorLabelLength = _generatorValueLabelsFontLabelManager.getLength(generatorLabel);     // длина надписи
            float frequencyLabelLength = _generatorValueLabelsFontLabelManager.getLength(frequencyValue);
            float valueLabelLength = _generatorValueLabelsFontLabelManager.getLength(valueLabel);
            float normalizedValueLabelLength;

            float totalGeneratorLengths = generatorLabelLength + frequencyLabelLength + valueLabelLength + _generatorLabelsFontLabelManager.getCharHeight();

            // The normalization segment is added, both to the width and to the labels, only in
            // normalized mode or while normalizing.
            if (_settingsManager.getTrackingSettings().isTrackingGeneratorModeNormalized() || _settingsManager.getTrackingSettings().isNormalizingInProgress()) {
                normalizedValueLabelLength = _generatorValueLabelsFontLabelManager.getLength(normalizedValueLabel);
                totalGeneratorLengths = totalGeneratorLengths + normalizedValueLabelLength;
            }

            LabelInfo generatorLabelInfo = new LabelInfo(generatorLabel, generatorAreaStartX, generatorAreaStartY);
            LabelInfo frequencyLabelInfo = new LabelInfo(frequencyValue, generatorAreaStartX + generatorLabelLength, generatorAreaStartY);
            LabelInfo valueLabelInfo = new LabelInfo(valueLabel, generatorAreaStartX + generatorLabelLength + frequencyLabelLength, generatorAreaStartY);

            // The "Generator" caption goes to the caption list, drawn with the caption font;
            // frequency, amplitude and normalization go to the value list, drawn with the value
            // font.
            generatorLabels.add(generatorLabelInfo);
            generatorValueLabels.add(frequencyLabelInfo);
            generatorValueLabels.add(valueLabelInfo);

            if (_settingsManager.getTrackingSettings().isTrackingGeneratorModeNormalized() || _settingsManager.getTrackingSettings().isNormalizingInProgress()) {
                LabelInfo normalizoedValueLabelInfo = new LabelInfo(normalizedValueLabel, generatorAreaStartX + generatorLabelLength + frequencyLabelLength + valueLabelLength, generatorAreaStartY);
                generatorValueLabels.add(normalizoedValueLabelInfo);
            }

            GeneratorLabelsPolygonFigureModel generatorLabelsCanvasPolygonLine = renderingBuffer.getGeneratorLabelsCanvasPolygonLine();

            // The background rectangle starts at the graph's bottom-left corner, is 1.6 character
            // heights tall and is as wide as the measured total.
            PointD a = new PointD(graphMargin.getLeft(), graphMargin.getBottom());
            PointD b = new PointD(graphMargin.getLeft() + totalGeneratorLengths, graphMargin.getBottom());
            PointD c = new PointD(graphMargin.getLeft() + totalGeneratorLengths, graphMargin.getBottom() + _generatorLabelsFontLabelManager.getCharHeight() * 1.6f);
            PointD d = new PointD(graphMargin.getLeft(), graphMargin.getBottom() + _generatorLabelsFontLabelManager.getCharHeight() * 1.6f);
            PointD e = a;

            generatorLabelsCanvasPolygonLine.addPolygonFigure(a, b, c, c, d, e);
        }
    }

    // запись значения частоты генератора в форматированном виде
    private String prepareGeneratorFrequency(long value) {
        // Formats the frequency with digit groups of three separated by spaces.
        return makeGood(value);
    }

    // добавление пробелов в число для отображения
    private static String makeGood(long x) {
        // Recursive: every call formats the higher digits first and then appends the last three.
        // Zero returns an empty string, which ends the recursion. Example: 1234567 gives " 1",
        // then " 1 234", then " 1 234 567", with a leading space. A value of 0 yields "".
        if (x == 0) {
            return "";
        }
        String before = makeGood(x / 1000);
        long temp = (x % 1000);
        StringBuilder after = new StringBuilder(String.valueOf(temp));
        // Leading zeros are padded only when higher groups exist. Example: 1005 gives " 1 005",
        // but 5 gives " 5".
        if (before.length() > 0) {
            while (after.length() < 3) {
                after.insert(0, "0");
            }
        }
        return before + " " + after;
    }

    // обновить шаг разметки
    private long updateStep(int orientation, long _defaultStep, double _defaultStepCount, double _scaleFactor) {

        // находим шаг "по умолчанию"
        long step = getOptimalStep(orientation, _scaleFactor, _defaultStep, _defaultStepCount);

        // The optimal step is clamped to the first and last table entries, because getOptimalStep
        // may walk past the table end.
        int stepsCount = getStepArrayLength(orientation);
        long minValue = getStepByIndex(orientation, 0);
        long maxValue = getStepByIndex(orientation, stepsCount - 1);

        if (step < minValue)
            step = minValue;

        if (step > maxValue)
            step = maxValue;

        return step;
    }

    // рассчитываем данные для разметки в определенной точке
    private void calculateSegmentation(RenderingBuffer renderingBuffer, int orientation, long value, long step, Margin graphMargin, int frequencyMergeRange) {

        // Turns one axis value into a screen coordinate and picks its tick kind: big with a grid
        // line and label, middle or small.
        RenderingBufferUpdateData updateData = renderingBuffer.getUpdateData();

        long _min = (orientation == OrientationEnum.HORIZONTAL) ? updateData.getMinX() : _settingsManager.getMin(orientation, frequencyMergeRange);
        long _defaultStep = (orientation == OrientationEnum.HORIZONTAL) ? updateData.getDefaultStep().x : updateData.getDefaultStep().y;
        double _defaultStepCount = (orientation == OrientationEnum.HORIZONTAL) ? updateData.getDefaultStepCount().x : updateData.getDefaultStepCount().y;
        double _scaleFactor = (orientation == OrientationEnum.HORIZONTAL) ? updateData.getScaleFactor().x : updateData.getScaleFactor().y;
        FrequencyMerge frequencyMerge = updateData.getFrequencyMerge();

        // The same per-range override as in the axis update is applied in split view: min and
        // scale follow the selected range, so ticks land inside that cell.
        if ((frequencyMerge != null) && _settingsManager.getFrequencyMergesSplitView() && (frequencyMerge.ranges != null) && (frequencyMergeRange >= 0) && (frequencyMergeRange < frequencyMerge.ranges.size()) && (orientation == OrientationEnum.HORIZONTAL)) {
            try {
                FrequencyMergeRange rangeMax = frequencyMerge.ranges.get(frequencyMergeRange);
                _min = rangeMax.getStart();
                long _max = rangeMax.getStop();
                double locationInDiv = _defaultStep * _defaultStepCount / (_max - _min);
                _scaleFactor = locationInDiv;
            } catch (Exception ignored) {
            }
        }

        PolygonLineModel graphCoordinateSystemLines = renderingBuffer.getGraphCoordinateSystemLines();
        ArrayList<LabelInfo> gridLabelInfo = renderingBuffer.getGridLabelInfo();

        double valueCoordinate;

        // In split view the value is used as given. Otherwise it is first converted from real to
        // virtual frequency with Util.realFrequencyToVirtual, for both orientations.
        if (_settingsManager.getFrequencyMergesSplitView()) {
            valueCoordinate = Util.getValueCoordinate(orientation, value, _min, _defaultStep, _defaultStepCount, _scaleFactor, graphMargin);

        } else {
            valueCoordinate = Util.getValueCoordinate(orientation, Util.realFrequencyToVirtual(renderingBuffer, value), _min, _defaultStep, _defaultStepCount, _scaleFactor, graphMargin);
        }

        // The absolute remainder makes negative values classify like positive ones. Example with
        // step 100: 400 gives 0 and a big tick, 350 gives 50 and a middle tick, and 370 gives a
        // small tick.
        long mod = Math.abs(value % step);

        if ((mod == 0) || (mod == step)) {
            // если число "кратно" шагу, рисуем метку, цифровое обозначение и учитываем в сеточке
            calculateBigSegmentation(graphCoordinateSystemLines, orientation, valueCoordinate, graphMargin);
            calculateGridLine(graphCoordinateSystemLines, orientation, valueCoordinate, graphMargin);

            // преобразуем метку в основную ось координат
            double dividedValue = value / (double) _settingsManager.getDivider(orientation);

            // The label is the value divided by the settings divider. Whole results use the
            // localized short format, and others use String.valueOf. Example with divider 1000:
            // 3000 gives 3.0 through the format, and 2500 gives "2.5".
            String dividedValueLabel;

            if (dividedValue == Math.round(dividedValue)) {
                dividedValueLabel = String.format(StringManager.instance().getString("graph_view_coordinate_label_short_format"), dividedValue);
            } else
                dividedValueLabel = String.valueOf(dividedValue);

            // Without a font manager, width and height stay zero, and labels are placed as if the
            // text had no size.
            double labelWidth = 0, labelHeight = 0, labelX = 0, labelY = 0;

            if (_fontLabelManager != null) {
                labelWidth = _fontLabelManager.getTextWidth(dividedValueLabel);
                labelHeight = _fontLabelManager.getHeight();
            }

            // Horizontal labels sit below the bottom edge by the small tick length plus the text
            // height, shifted right of the tick by one space. Vertical labels end the small tick
            // length left of the left edge.
            if (orientation == OrientationEnum.HORIZONTAL) {
                labelX = valueCoordinate + _gridLabelManagerSpaceLength;
                labelY = graphMargin.getBottom() - _settingsManager.getMinSegmentationLength() - labelHeight;
            } else if (orientation == OrientationEnum.VERTICAL) {
                labelX = graphMargin.getLeft() - labelWidth - _settingsManager.getMinSegmentationLength();
                labelY = valueCoordinate;
            }

            calculateCoordinateSystemLabel(gridLabelInfo, labelX, labelY, dividedValueLabel);

        } else if (mod == step / 2.0) {
            // This compares against step / 2.0 as a double, so for an odd step no remainder
            // matches and only big and small ticks appear.
            calculateMiddleSegmentation(graphCoordinateSystemLines, orientation, valueCoordinate, graphMargin);
        } else {
            calculateMinSegmentation(graphCoordinateSystemLines, orientation, valueCoordinate, graphMargin);
        }
    }

    // нарисовать большую метку
    private void calculateBigSegmentation(PolygonLineModel graphCoordinateSystemLines, int orientation, double valueCoordinate, Margin graphMargin) {

        // A big tick is three parallel strokes, at coordinate - 1, coordinate and coordinate + 1.
        // Each stroke is added as a vertex pair reaching outward by the big length: below the
        // bottom edge or left of the left edge.
        if ((graphCoordinateSystemLines == null) || graphMargin == null)
            return;

        if (orientation == OrientationEnum.HORIZONTAL) {
            graphCoordinateSystemLines.addVertexes(valueCoordinate - 1.0, graphMargin.getBottom(), 0);
            graphCoordinateSystemLines.addVertexes(valueCoordinate - 1.0, graphMargin.getBottom() - _settingsManager.getBigSegmentationLength(), 0);

            graphCoordinateSystemLines.addVertexes(valueCoordinate, graphMargin.getBottom(), 0);
            graphCoordinateSystemLines.addVertexes(valueCoordinate, graphMargin.getBottom() - _settingsManager.getBigSegmentationLength(), 0);

            graphCoordinateSystemLines.addVertexes(valueCoordinate + 1.0, graphMargin.getBottom(), 0);
            graphCoordinateSystemLines.addVertexes(valueCoordinate + 1.0, graphMargin.getBottom() - _settingsManager.getBigSegmentationLength(), 0);

        } else if (orientation == OrientationEnum.VERTICAL) {
            graphCoordinateSystemLines.addVertexes(graphMargin.getLeft(), valueCoordinate - 1.0, 0);
            graphCoordinateSystemLines.addVertexes(graphMargin.getLeft() - _settingsManager.getBigSegmentationLength(), valueCoordinate - 1.0, 0);

            graphCoordinateSystemLines.addVertexes(graphMargin.getLeft(), valueCoordinate, 0);
            graphCoordinateSystemLines.addVertexes(graphMargin.getLeft() - _settingsManager.getBigSegmentationLength(), valueCoordinate, 0);

            graphCoordinateSystemLines.addVertexes(graphMargin.getLeft(), valueCoordinate + 1.0, 0);
            graphCoordinateSystemLines.addVertexes(graphMargin.getLeft() - _settingsManager.getBigSegmentationLength(), valueCoordinate + 1.0, 0);
        }
    }

    // нарисовать сеточку
    private void calculateGridLine(PolygonLineModel graphCoordinateSystemLines, int orientation, double valueCoordinate, Margin graphMargin) {

        // A grid line is dashed: the span is cut into 2n - 1 equal parts and dashes are drawn on
        // the even parts. Example: n = 5 and height 90 give 9 parts of 10, so dashes cover 0..10,
        // 20..30 and so on up to 80..90, touching both edges.
        if (graphMargin == null)
            return;

        int verticalGridLineCount = _settingsManager.getVerticalGridLineCount();
        int horizontalGridLineCount = _settingsManager.getHorizontalGridLineCount();
        boolean showVerticalGridLines = _settingsManager.getShowVerticalGridLines();
        boolean showHorizontalGridLines = _settingsManager.getShowHorizontalGridLines();

        // чтобы расстояния между измерениями были одинаковые
        double gridLineLength = (orientation == OrientationEnum.HORIZONTAL) ? ((graphMargin.getTop() - graphMargin.getBottom()) / (verticalGridLineCount * 2 - 1)) : ((graphMargin.getRight() - graphMargin.getLeft()) / (horizontalGridLineCount * 2 - 1));

        // Ticks on the horizontal axis produce vertical grid lines and use the vertical count and
        // flag; ticks on the vertical axis use the horizontal ones.
        if ((orientation == OrientationEnum.HORIZONTAL) && showVerticalGridLines) {

            // рисуем черточки
            for (int i = 0; i < (verticalGridLineCount * 2 - 1); i = i + 2) {

                // Each dash starts at an even part index times the part length, measured from the
                // bottom edge.
                double valueY = graphMargin.getBottom() + gridLineLength * i;

                graphCoordinateSystemLines.addVertexes(valueCoordinate, valueY, 0);
                graphCoordinateSystemLines.addVertexes(valueCoordinate, valueY + gridLineLength, 0);
            }

        } else if ((orientation == OrientationEnum.VERTICAL) && showHorizontalGridLines) {

            // рисуем черточки
            for (int i = 0; i < (horizontalGridLineCount * 2 - 1); i = i + 2) {

                // The horizontal dashes are laid out the same way, measured from the left edge.
                double valueX = graphMargin.getLeft() + gridLineLength * i;

                graphCoordinateSystemLines.addVertexes(valueX, valueCoordinate, 0);
                graphCoordinateSystemLines.addVertexes(valueX + gridLineLength, valueCoordinate, 0);
            }
        }
    }

    // нарисовать среднюю метку
    private void calculateMiddleSegmentation(PolygonLineModel graphCoordinateSystemLines, int orientation, double x, Margin graphMargin) {

        // A middle tick is two strokes wide, at x and x - 1, using the middle length.
        if ((graphCoordinateSystemLines == null) || graphMargin == null)
            return;

        if (orientation == OrientationEnum.HORIZONTAL) {
            graphCoordinateSystemLines.addVertexes(x, graphMargin.getBottom(), 0);
            graphCoordinateSystemLines.addVertexes(x, graphMargin.getBottom() - _settingsManager.getMiddleSegmentationLength(), 0);

            graphCoordinateSystemLines.addVertexes(x - 1.0, graphMargin.getBottom(), 0);
            graphCoordinateSystemLines.addVertexes(x - 1.0, graphMargin.getBottom() - _settingsManager.getMiddleSegmentationLength(), 0);

        } else if (orientation == OrientationEnum.VERTICAL) {
            graphCoordinateSystemLines.addVertexes(graphMargin.getLeft(), x, 0);
            graphCoordinateSystemLines.addVertexes(graphMargin.getLeft() - _settingsManager.getMiddleSegmentationLength(), x, 0);

            graphCoordinateSystemLines.addVertexes(graphMargin.getLeft(), x - 1.0, 0);
            graphCoordinateSystemLines.addVertexes(graphMargin.getLeft() - _settingsManager.getMiddleSegmentationLength(), x - 1.0, 0);
        }
    }

    // нарисовать самую маленькую метку
    private void calculateMinSegmentation(PolygonLineModel graphCoordinateSystemLines, int orientation, double x, Margin graphMargin) {

        // A small tick is one stroke of the minimum length. The same minimum length also sets the
        // label offsets.
        if ((graphCoordinateSystemLines == null) || (graphMargin == null))
            return;

        if (orientation == OrientationEnum.HORIZONTAL) {
            graphCoordinateSystemLines.addVertexes(x, graphMargin.getBottom(), 0);
            graphCoordinateSystemLines.addVertexes(x, graphMargin.getBottom() - _settingsManager.getMinSegmentationLength(), 0);

        } else if (orientation == OrientationEnum.VERTICAL) {
            graphCoordinateSystemLines.addVertexes(graphMargin.getLeft(), x, 0);
            graphCoordinateSystemLines.addVertexes(graphMargin.getLeft() - _settingsManager.getMinSegmentationLength(), x, 0);
        }
    }

    // добавить в разметку основной оси координат подпись
    private void calculateCoordinateSystemLabel(ArrayList<LabelInfo> gridLabelInfo, double x, double y, String value) {
        // Labels are appended in tick order without removing duplicates; the list is cleared only
        // by the public update.
        LabelInfo labelInfo = new LabelInfo(value, x, y);
        gridLabelInfo.add(labelInfo);
    }

    // обновить массив данных для отображения границы холста
    private void updateBorder(RenderingBuffer renderingBuffer, Margin graphMargin) {

        // The caller has already cleared the border, so each panel adds its own frame to the
        // shared model.
        if ((renderingBuffer == null) || (_settingsManager == null))
            return;

        PolygonLineModel graphBorder = renderingBuffer.getGraphBorder();

        updateBorder(graphBorder, graphMargin);
    }

    // обновить массив данных для отображения границы холста
    private void updateBorder(PolygonLineModel graphBorder, Margin graphMargin) {

        // отображаем рамку холста
        // левая граница
        graphBorder.addVertexes(graphMargin.getLeft(), graphMargin.getTop(), 0);
        // The left and right edges extend below the bottom edge by the big tick length, and the
        // bottom and top edges extend left of the left edge by the same amount, so the frame
        // corners line up with the outward ticks.
        graphBorder.addVertexes(graphMargin.getLeft(), graphMargin.getBottom() - _settingsManager.getBigSegmentationLength(), 0);

        // правая граница
        graphBorder.addVertexes(graphMargin.getRight(), graphMargin.getTop(), 0);
        graphBorder.addVertexes(graphMargin.getRight(), graphMargin.getBottom() - _settingsManager.getBigSegmentationLength(), 0);

        // нижняя граница
        graphBorder.addVertexes(graphMargin.getLeft() - _settingsManager.getBigSegmentationLength(), graphMargin.getBottom(), 0);
        graphBorder.addVertexes(graphMargin.getRight(), graphMargin.getBottom(), 0);

        // верхняя граница
        graphBorder.addVertexes(graphMargin.getLeft() - _settingsManager.getBigSegmentationLength(), graphMargin.getTop(), 0);
        graphBorder.addVertexes(graphMargin.getRight(), graphMargin.getTop(), 0);
    }

    // рассчитать линию разделителя диапазонов
    private void calculateRangeSegmentation(RenderingBuffer renderingBuffer, long value) {

        // Draws a vertical separator at a range's start frequency. The settings graph margin is
        // used, not a panel margin.
        if (renderingBuffer == null)
            return;

        RenderingBufferUpdateData updateData = renderingBuffer.getUpdateData();
        Margin graphMargin = _settingsManager.getGraphMargin();

        if (graphMargin == null)
            return;

        PolygonLineModel graphCoordinateSystemRangeSeparatorsLines = renderingBuffer.getGraphCoordinateSystemRangeSeparatorsLines();

        // параметры по умолчанию
        long _min = updateData.getMinX();
        long _max = updateData.getMaxX();

        long _defaultStep = updateData.getDefaultStep().x;
        double _defaultStepCount = updateData.getDefaultStepCount().x;
        double _scaleFactor = updateData.getScaleFactor().x;

        // realFrequency holds the result of realFrequencyToVirtual, which is on the same virtual
        // scale as _min and _max. Separators outside the visible span are skipped.
        long realFrequency = Util.realFrequencyToVirtual(renderingBuffer, value);

        if ((realFrequency < _min) || (realFrequency > _max))
            return;

        // рассчитываем координаты и заносим в переданный список
        double valueCoordinate = Util.getValueCoordinate(OrientationEnum.HORIZONTAL, realFrequency, _min, _defaultStep, _defaultStepCount, _scaleFactor, graphMargin);

        // The line starts below the bottom edge by the big tick length plus the label height, and
        // it runs up to the top edge.
        double labelHeight = 0;
        double labelX, labelY;

        if (_fontLabelManager != null)
            labelHeight = _fontLabelManager.getHeight();

        labelX = valueCoordinate;
        labelY = graphMargin.getBottom() - _settingsManager.getBigSegmentationLength() - labelHeight;

        graphCoordinateSystemRangeSeparatorsLines.addVertexes(labelX, labelY, 0);
        graphCoordinateSystemRangeSeparatorsLines.addVertexes(labelX, graphMargin.getTop(), 0);
    }

    // рассчитать линию центра сигнала
    private void calculateGeneratorCenter(RenderingBuffer renderingBuffer, long value) {

        // Same geometry as the range separator, but written to the generator center line model at
        // the center frequency.
        if (renderingBuffer == null)
            return;

        RenderingBufferUpdateData updateData = renderingBuffer.getUpdateData();
        Margin graphMargin = _settingsManager.getGraphMargin();

        if (graphMargin == null)
            return;

        PolygonLineModel graphCoordinateSystemGeneratorCenterLines = renderingBuffer.getGraphCoordinateSystemGeneratorCenterLines();

        // параметры по умолчанию
        long _min = updateData.getMinX();
        long _max = updateData.getMaxX();

        long _defaultStep = updateData.getDefaultStep().x;
        double _defaultStepCount = updateData.getDefaultStepCount().x;
        double _scaleFactor = updateData.getScaleFactor().x;

        long realFrequency = Util.realFrequencyToVirtual(renderingBuffer, value);

        // A center frequency outside the visible span adds no line.
        if ((realFrequency < _min) || (realFrequency > _max))
            return;

        // рассчитываем координаты и заносим в переданный список
        double valueCoordinate = Util.getValueCoordinate(OrientationEnum.HORIZONTAL, realFrequency, _min, _defaultStep, _defaultStepCount, _scaleFactor, graphMargin);

        double labelHeight = 0;
        double labelX, labelY;

        if (_fontLabelManager != null)
            labelHeight = _fontLabelManager.getHeight();

        labelX = valueCoordinate;
        labelY = graphMargin.getBottom() - _settingsManager.getBigSegmentationLength() - labelHeight;

        graphCoordinateSystemGeneratorCenterLines.addVertexes(labelX, labelY, 0);
        graphCoordinateSystemGeneratorCenterLines.addVertexes(labelX, graphMargin.getTop(), 0);
    }


    // отобразить данные
    public void show(PolygonLineModel graphBorder, PolygonLineModel graphCoordinateSystemLines, PolygonLineModel graphCoordinateSystemRangeSeparatorsLines, PolygonLineModel graphCoordinateSystemGeneratorCenterLines, ArrayList<LabelInfo> gridLabelInfo, float[] mvpMatrix) {

        // The border, tick lines and grid labels are required. Separators and the center line are
        // drawn only when they are passed.
        if ((_glShapesRenderer == null) || (graphBorder == null) || (graphCoordinateSystemLines == null) || (gridLabelInfo == null))
            return;

        // подписи выводим из копии списка
        ArrayList gridLabelInfoClone = (ArrayList) gridLabelInfo.clone();

        // Labels are drawn from a shallow copy of the list made before drawing, so clearing or
        // refilling the original list does not change what is iterated here.
        _glShapesRenderer.drawPolygonLineModel(mvpMatrix, graphBorder);
        _glShapesRenderer.drawPolygonLineModel(mvpMatrix, graphCoordinateSystemLines);

        if (graphCoordinateSystemRangeSeparatorsLines != null)
            _glShapesRenderer.drawPolygonLineModel(mvpMatrix, graphCoordinateSystemRangeSeparatorsLines);

        if (graphCoordinateSystemGeneratorCenterLines != null)
            _glShapesRenderer.drawPolygonLineModel(mvpMatrix, graphCoordinateSystemGeneratorCenterLines);

        // A failure while drawing labels is swallowed after the lines have already been drawn.
        try {
            showCoordinateSystemLabels(gridLabelInfoClone, mvpMatrix);
        } catch (Exception ignored) {
        }

    }

    // отобразить подписи к элементам шкалы
    private void showCoordinateSystemLabels(ArrayList gridLabelInfo, float[] mvpMatrix) {

        if (_fontLabelManager == null)
            return;

        // Every label is drawn between begin and end, with the axis label color from the settings.
        // Null entries are skipped.
        _fontLabelManager.begin(_settingsManager.getCoordinateSystemLabelFontColor(), mvpMatrix);

        for (int index = 0; index < gridLabelInfo.size(); index++) {
            LabelInfo labelInfo = (LabelInfo) gridLabelInfo.get(index);

            if (labelInfo == null)
                continue;

            _fontLabelManager.draw(labelInfo.text, labelInfo.x, labelInfo.y);
        }

        _fontLabelManager.end();
    }

    /**
     * Draw order is: generator background, captions, values, then the message background and the
     * message. Each background is drawn before its text so the text stays on top. Each part is
     * skipped separately when its data or manager is null, and all three text groups use the
     * generator label color.
     */
    public void showGeneratorLabels(ArrayList<LabelInfo> generatorLabels, ArrayList<LabelInfo> generatorValueLabels, GeneratorLabelsPolygonFigureModel generatorLabelsCanvasPolygonLine, ArrayList<LabelInfo> dynamicRangeExceededLabels, DynamicRangeExceededLabelsPolygonFigureModel dynamicRangeExceededLabelsCanvasPolygonLine, float[] mvpMatrix) {

        if ((_glShapesRenderer != null) && (generatorLabelsCanvasPolygonLine != null)) {

            try {
                // Drawing errors for the background are swallowed so the captions are still drawn.
                _glShapesRenderer.drawMarkerPolygonFigureModel(mvpMatrix, generatorLabelsCanvasPolygonLine);
            } catch (Exception ignored) {
            }
        }

        if ((generatorLabels != null) && (_generatorLabelsFontLabelManager != null)) {

            _generatorLabelsFontLabelManager.begin(_settingsManager.getCoordinateSystemGeneratorLabelFontColor(), mvpMatrix);

            for (int index = 0; index < generatorLabels.size(); index++) {
                LabelInfo labelInfo = generatorLabels.get(index);

                if (labelInfo == null)
                    continue;

                _generatorLabelsFontLabelManager.draw(labelInfo.text, labelInfo.x, labelInfo.y);
            }

            _generatorLabelsFontLabelManager.end();
        }

        if ((generatorValueLabels != null) && (_generatorValueLabelsFontLabelManager != null)) {

            _generatorValueLabelsFontLabelManager.begin(_settingsManager.getCoordinateSystemGeneratorLabelFontColor(), mvpMatrix);

            for (int index = 0; index < generatorValueLabels.size(); index++) {
                LabelInfo labelInfo = generatorValueLabels.get(index);

                if (labelInfo == null)
                    continue;

                _generatorValueLabelsFontLabelManager.draw(labelInfo.text, labelInfo.x, labelInfo.y);
            }

            _generatorValueLabelsFontLabelManager.end();
        }

        if ((_glShapesRenderer != null) && (dynamicRangeExceededLabelsCanvasPolygonLine != null)) {

            try {
                // As with the generator background, a failure here does not stop the message text
                // from being drawn.
                _glShapesRenderer.drawMarkerPolygonFigureModel(mvpMatrix,
                        dynamicRangeExceededLabelsCanvasPolygonLine);
            } catch (Exception ignored) {
            }
        }

        if ((dynamicRangeExceededLabels != null) && (_dynamicRangeExceededLabelsFontLabelManager != null)) {

            _dynamicRangeExceededLabelsFontLabelManager.begin(_settingsManager.getCoordinateSystemGeneratorLabelFontColor(), mvpMatrix);

            for (int index = 0; index < dynamicRangeExceededLabels.size(); index++) {
                LabelInfo labelInfo = dynamicRangeExceededLabels.get(index);

                if (labelInfo == null)
                    continue;

                _dynamicRangeExceededLabelsFontLabelManager.draw(labelInfo.text, labelInfo.x, labelInfo.y);
            }

            _dynamicRangeExceededLabelsFontLabelManager.end();
        }

    }

    // получить значение шага из массива
    public long getStepByIndex(int orientation, int index) {
        // Indices outside the table are clamped to the nearest end and then extended
        // geometrically: each step past the end multiplies by 1.5, and each step before the start
        // divides by 1.5, with rounding. Example with table [10, 20, 50]: index -1 gives 7, index
        // 3 gives 75 and index 4 gives 113.
        long value;

        if (index < 0)
            value = getStepArrayValue(orientation, 0);
        else if (index >= getStepArrayLength(orientation))
            value = getStepArrayValue(orientation, getStepArrayLength(orientation) - 1);
        else
            value = getStepArrayValue(orientation, index);

        // продлеваем масив в обе стороны
        if (index < 0) {

            // One division per index below zero, rounded each time: 10 / 1.5 = 6.67 gives 7, and 7
            // / 1.5 = 4.67 gives 5.
            for (int i = 0; i < -index; i++)
                value = Math.round(value / 1.5);

        } else if (index >= getStepArrayLength(orientation)) {

            // The loop runs index - length + 1 times, so the first index past the end already
            // multiplies the last entry once.
            for (int i = 0; i <= Math.abs(index) - getStepArrayLength(orientation); i++)
                value = Math.round(value * 1.5);
        }

        return value;
    }

    // возвращает индекс значения шага из массива
    public int getStepIndex(int orientation, long value) {

        // Linear search for an exact match in the table. With duplicates, the first match is
        // returned; a missing value gives -1.
        int length = getStepArrayLength(orientation);

        for (int i = 0; i < length; i++) {
            long stepValue = getStepArrayValue(orientation, i);

            if (stepValue == value)
                return i;
        }

        return -1;
    }

    // возвращает длину массива шагов
    public int getStepArrayLength(int orientation) {
        return _settingsManager.getStepArrayLength(orientation);
    }

    // возвращает значение из массива шагов
    private long getStepArrayValue(int orientation, int index) {
        return _settingsManager.getStepArrayValue(orientation, index);
    }

    // возвращает лучшее значение шага для заданной области отображения
    private long getOptimalStep(int orientation, double _scaleFactor, long _defaultStep, double _defaultStepCount) {

        // выбираем следующий шаг, пока не получим оптимальное решение
        int i = 0;
        // Walks indices upward from 0 until the grid-line count is no greater than the default
        // count, relying on getStepByIndex to extend past the table end. Example: default step
        // 100, count 10 and scale 0.5 give 2000 / step lines; with table [10, 20, 50, 100, 200]
        // the counts are 200, 100, 40, 20 and 10, so 200 is chosen.
        long step = getStepByIndex(orientation, i);
        int count = getGridLinesCount(step, _scaleFactor, _defaultStep, _defaultStepCount);

        while (count > _defaultStepCount) {
            i++;

            step = getStepByIndex(orientation, i);
            count = getGridLinesCount(step, _scaleFactor, _defaultStep, _defaultStepCount);
        }

        return step;
    }

    // возвращает количество "градуировок" ( расстояние между линиями сетки )
    private int getGridLinesCount(double step, double _scaleFactor, long _defaultStep, double _defaultLinesCount) {
        // The visible span is defaultStep * defaultLinesCount / scaleFactor, the inverse of the
        // scale formula used for split ranges, and the count is that span divided by the step,
        // rounded. Example: a span of 2000 with step 300 gives 6.67, rounded to 7.
        return (int) Math.round(_defaultStep * _defaultLinesCount / _scaleFactor / step);
    }
}
