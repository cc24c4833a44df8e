/*
 * Turns single- and multi-finger gestures on a spectrum graph into panning, pinch zooming and
 * marker editing. The public action methods all feed changeState, a state machine keyed on _state
 * that decides whether a gesture drags an axis, zooms it, or selects, moves or adds a marker.
 * Drags and pinches write the axis minimum and scale factor into the settings manager while the
 * finger moves. On release, scrollStop or scaleEnd clamps those values to the axis limits and
 * steps and hands them to spring, which animates toward the target. Fling and spring run timed
 * busy loops that a new touch-down can cut short through _needStopTouchAction. Touch start and end
 * notices go to an outside handler, with the end notice delayed 300 ms and followed by a settings
 * save; in the frequency-merge split view, several helpers rebuild the same two-row panel grid to
 * map touches to ranges.
 */
package com.talnelia.ssa.lib.drawing.graphComponent;

import com.talnelia.ssa.lib.drawing.data.Margin;
import com.talnelia.ssa.lib.drawing.data.Marker;
import com.talnelia.ssa.lib.drawing.data.PointD;
import com.talnelia.ssa.lib.drawing.data.PointL;
import com.talnelia.ssa.lib.drawing.enums.OrientationEnum;
import com.talnelia.ssa.lib.drawing.graphComponent.threads.FlingParamThread;
import com.talnelia.ssa.lib.events.Bundle;
import com.talnelia.ssa.lib.events.Handler;
import com.talnelia.ssa.lib.events.Message;
import com.talnelia.ssa.lib.managers.ProgramModeManager;
import com.talnelia.ssa.lib.managers.SettingsManager;
import com.talnelia.ssa.lib.renderers.data.FrequencyMerge;
import com.talnelia.ssa.lib.renderers.data.FrequencyMergeRange;
import com.talnelia.ssa.lib.utils.Util;
import com.talnelia.ssa.lib.utils.geometry.GuiGeometryUtil;
import com.talnelia.ssa.lib.utils.log.Log;

import java.util.ArrayList;
import java.util.Date;

/**
 * Мультитачевый графический компонент, который обрабатывает нажатие,
 * скроллинг и зум.
 * 
 * @see CalibrationGraphComponent
 */
public class MultiTouchGraphComponent extends CalibrationGraphComponent {
    private static final String TAG = MultiTouchGraphComponent.class.getSimpleName();

    /**
     * Gesture codes passed from the public action methods into changeState. They are only compared
     * within one call and are never stored.
     */
    private static final int ACTION_DOWN_EVENT = 0;
    private static final int ACTION_POINTER_DOWN_EVENT = 1;
    private static final int ACTION_UP_EVENT = 2;
    private static final int ACTION_POINTER_UP_EVENT = 3;
    private static final int ACTION_SCROLL_EVENT = 4;
    private static final int ACTION_FLING_EVENT = 5;
    private static final int ACTION_SCALE_EVENT = 6;
    private static final int ACTION_LONG_PRESS_EVENT = 7;
    private static final int ACTION_STANDBY_EVENT = 8;
    private static final int ACTION_DOUBLE_TAP_EVENT = 9;

    /**
     * Values of _state. WAIT_EVENTS_STATE and WAIT_MARKER_EVENT_STATE share one branch in
     * changeState. A touch-down can move from there to a line state, a second finger to a
     * scale-begin state, and a third finger to an overflow state.
     */
    private static final int WAIT_EVENTS_STATE = 0;
    private static final int WAIT_EVENT_ON_HORIZONTAL_LINE_STATE = 1;
    private static final int WAIT_EVENT_ON_VERTICAL_LINE_STATE = 2;
    private static final int WAIT_HORIZONTAL_SCALE_EVENT_STATE = 3;
    private static final int WAIT_VERTICAL_SCALE_EVENT_STATE = 4;
    private static final int WAIT_HORIZONTAL_SCALE_BEGIN_STATE = 5;
    private static final int WAIT_VERTICAL_SCALE_BEGIN_STATE = 6;
    private static final int HORIZONTAL_TOUCH_OVERFLOW_STATE = 7;
    private static final int VERTICAL_TOUCH_OVERFLOW_STATE = 8;
    private static final int WAIT_MARKER_EVENT_STATE = 9;

    /**
     * Delay in milliseconds before the touch-end notice is delivered. Another end or a start
     * arriving within this window cancels the pending notice, so a quick run of gestures gives a
     * single end.
     */
    private static final long SEND_TOUCH_END_EVENT_TASK_TIME_OUT = 300;
    /**
     * Receives the start (0) and end (1) notices; set by initTouchEventHandler. While it is null
     * the notices are dropped, but the delayed end task still saves settings.
     */
    private Handler _touchEventHandler;

    /**
     * Current gesture state; it starts as WAIT_EVENTS_STATE and is read and written only by
     * changeState.
     */
    private int _state;
    /**
     * Fingers currently down. A first touch-down sets it to 1 and the last up sets it to 0, so a
     * missed pointer event cannot carry over into the next gesture. Only the overflow states read
     * it, to see when exactly two fingers remain.
     */
    private int _touchCount;

    /**
     * True once scrollStart has fired for the current drag, so the start notice goes out only once
     * per drag; cleared on finger up.
     */
    private boolean _scrolling;
    /**
     * Each flag is armed by a drag on its axis and consumed by the next fling event. Starting a
     * pinch clears it, so a fling that follows a zoom or comes with no drag does nothing.
     */
    private boolean _canHorizontalFling;
    private boolean _canVerticalFling;

    /**
     * Spring animation modes: LINE_ALGORITHM moves linearly to the target in _springTime, and
     * SIN_ALGORITHM overshoots and settles over _springOscillationsTime.
     */
    private static final int LINE_ALGORITHM = 0;
    private static final int SIN_ALGORITHM = 1;

    /**
     * Fling length in milliseconds; the fling speed falls linearly to zero over this time.
     */
    private final long _stopFlingTime = 800;
    /**
     * Volatile because fling and spring loops may run on worker threads while touch events set it.
     * When true, those loops end early and skip their final snap.
     */
    private volatile boolean _needStopTouchAction;
    /**
     * Snapshot taken in scaleBegin. In stepped mode scaleEnd uses it to pick the neighbouring step
     * and re-anchor the minimum, and scale uses _previousStepScale as the centre of its 0.7 to 1.3
     * window.
     */
    private long _previousStepMin;
    private long _previousStep;
    private double _previousStepScale;

    /**
     * Scroll distance not yet applied and the time of the last applied scroll. Together they
     * throttle scroll to updates of at least 1 px or one every 10 ms.
     */
    private double _distanceBuf = 0;
    private long _lastScrollUpdate = 0;
    private static final long _lastScrollUpdateTimeOutInMilliseconds = 10;
    /**
     * Upper bound in milliseconds between scroll updates pushed by the fling loop.
     */
    private final long _lastFlingUpdateTimeOutInMilliseconds = 20;

    /**
     * Marker drag distance not yet applied and the time of the last marker move. They throttle
     * moveMarker to steps of at least 2 px or one every 10 ms.
     */
    private double _moveMarkerDistanceBuf = 0;
    private long _moveMarkerLastUpdate = 0;
    private static final long _moveMarkerLastUpdateTimeOutInMilliseconds = 10;
    /**
     * Duration of the linear spring in milliseconds; it is also the divisor in getLinearPercent.
     */
    private final long _springTime = 200;
    /**
     * Duration of the oscillating spring in milliseconds; it is also the divisor in getSinPercent.
     */
    private final long _springOscillationsTime = 800;
    private static final int _springOscillationsCount = 2;

    /**
     * Screen points of the two fingers when a pinch was last applied; scale divides the new finger
     * separation by theirs.
     */
    private PointD _scaleLastPoint1;
    private PointD _scaleLastPoint2;
    /**
     * Axis values under each finger when the pinch began (x holds frequency, y holds amplitude).
     * They anchor the zoom so the content under the fingers stays in place.
     */
    private PointL _startScaleValue1;
    private final PointL _startScaleValue2;
    /**
     * Scale factor computed by the latest scale call, even when stepped mode keeps it off screen.
     * In stepped mode the next pinch ratio is applied to it instead of to the settings value.
     */
    private double _tempScaleFactor;
    /**
     * One-based split-view panel index taken from getRangeIndex on touch-down, or -1 when the
     * touch is in no panel. Settings getters receive the index minus one, so the -1 case passes
     * -2.
     */
    private int _activeFrequencyMergeRangeIndex;

    /**
     * Package-private constructor that only sets defaults. _startScaleValue2 is final, so this is
     * its only allocation.
     */
    MultiTouchGraphComponent() {
        _state = WAIT_EVENTS_STATE;
        _scrolling = false;

        _touchCount = 0;
        _canHorizontalFling = false;
        _canVerticalFling = false;

        _startScaleValue1 = new PointL(0, 0);
        _startScaleValue2 = new PointL(0, 0);
        _scaleLastPoint1 = new PointD(0, 0);
        _scaleLastPoint2 = new PointD(0, 0);

        // -1 means no split-view panel has been touched yet.
        _activeFrequencyMergeRangeIndex = -1;
    }

    /**
     * Registers one handler for both tracking-generator state changes and program-mode changes.
     * Each message it gets re-snaps both axes with scrollStop.
     */
    @Override
    public void init(SettingsManager settingsManager, Handler graphHandler) {
        super.init(settingsManager, graphHandler);

        _settingsManager.addTrackingGeneratorStateChangeHandler(_trackingGeneratorStateChangeHandler);
        ProgramModeManager.getInstance().addProgramModeChangedHandler(_trackingGeneratorStateChangeHandler);
    }

    /**
     * Sends the start notice at the beginning of a drag, which also cancels any end notice still
     * pending.
     */
    private void scrollStart() {

        if (null != _settingsManager && _settingsManager.TOUCH_EVENTS_LOG_ENABLE) {
            Log.i(TAG, "TOUCH_START\t\t\t\t" + "scrollStart()");
        }

        sendTouchEvent(0);
    }

    /**
     * Pans one axis by a screen distance. A pixel is worth visible span divided by axis length,
     * where the visible span is round(defaultStep * defaultStepCount / scaleFactor). For example,
     * with a 1000 px axis, defaultStep 1,000,000, count 10 and scaleFactor 2, the span is
     * 5,000,000, so each pixel is worth 5000 and a 3 px drag moves the minimum by 15000.
     */
    private void scroll(int orientation, double distance) {

        _distanceBuf += distance;
        long now = new Date().getTime();
        // Throttle: keep adding to the buffer while its total is under 1 px and less than 10 ms
        // have passed. For example, moves of 0.4 px within 10 ms are held at 0.4 and 0.8, then
        // applied together at 1.2.
        if (Math.abs(_distanceBuf) < 1 && (now - _lastScrollUpdate) < _lastScrollUpdateTimeOutInMilliseconds) {
            return;
        }

        // A horizontal pan pauses tracing unless the trace state is 5; scrollStop and the fling
        // thread restart tracing when the state is 5.
        if (isTracing() && orientation == OrientationEnum.HORIZONTAL) {
            int traceState = getTraceState();
            if (traceState != 5)
                standByTracing();
        }

        // The buffered total replaces the single move, so no part of the distance is lost between
        // updates.
        distance = _distanceBuf;
        _distanceBuf = 0;
        _lastScrollUpdate = new Date().getTime();

        long defaultStep = _settingsManager.getDefaultStep(orientation);
        double defaultStepCount = _settingsManager.getDefaultStepCount(orientation);
        double scaleFactor = _settingsManager.getScaleFactor(orientation);
        Margin totalMargin = _settingsManager.getTotalMargin();
        if (totalMargin == null) {
            return;
        }

        // The horizontal axis uses the left and right edges of the total margin, and the vertical
        // axis uses the bottom and top edges.
        double minCoordinate = orientation == OrientationEnum.HORIZONTAL ? totalMargin.getLeft() : totalMargin.getBottom();
        double maxCoordinate = orientation == OrientationEnum.HORIZONTAL ? totalMargin.getRight() : totalMargin.getTop();

        long delta = Math.round(distance / ((maxCoordinate - minCoordinate) / Math.round(defaultStep * defaultStepCount / scaleFactor)));
        // Min and span are read for the touched panel; with no panel the index passed is -2.
        long min = _settingsManager.getMin(orientation, _activeFrequencyMergeRangeIndex - 1);
        long newMin = min + delta;
        long span = _settingsManager.getMax(orientation, _activeFrequencyMergeRangeIndex - 1) - _settingsManager.getMin(orientation, _activeFrequencyMergeRangeIndex - 1);
        long minLimit = _settingsManager.getMinLimit(orientation);
        long maxLimit = _settingsManager.getMaxLimit(orientation);
        long step = _settingsManager.getStep(orientation);

        // With an active frequency merge, a horizontal pan is bounded by the first range's start
        // and the last range's stop, converted to virtual frequency, instead of the plain axis
        // limits.
        if (orientation == OrientationEnum.HORIZONTAL && _settingsManager.getActiveFrequencyMerge() != null) {
            FrequencyMerge frequencyMerge = _settingsManager.getActiveFrequencyMerge();
            if (frequencyMerge.ranges != null && frequencyMerge.ranges.size() > 0) {
                long rangeStart = frequencyMerge.ranges.get(0).getStart();
                long rangeStop = frequencyMerge.ranges.get(frequencyMerge.ranges.size() - 1).getStop();

                minLimit = Util.realFrequencyToVirtual(_settingsManager, rangeStart);
                maxLimit = Util.realFrequencyToVirtual(_settingsManager, rangeStop);
            }
        }

        // The window may go one step past either limit so the drag feels elastic; scrollStop
        // springs it back. For example, with minLimit 0 and step 100, newMin can reach -100.
        if (newMin < minLimit - step) {
            newMin = minLimit - step;
        } else if ((newMin + span) > (maxLimit + step)) {
            newMin = (maxLimit + step) - span;
        }

        // A horizontal minimum never goes below zero, even inside the one-step overshoot.
        if (orientation == OrientationEnum.HORIZONTAL && newMin < 0) {
            newMin = 0;
        }

        FrequencyMerge frequencyMerge = _settingsManager.getActiveFrequencyMerge();
        // In the split view with a separate reference level per range, a vertical pan changes only
        // the touched panel's minimum. In every other case it changes the shared minimum.
        if (orientation == OrientationEnum.VERTICAL && frequencyMerge != null && frequencyMerge.ranges != null && frequencyMerge.ranges.size() > 1 && _activeFrequencyMergeRangeIndex != -1 && _settingsManager.getFrequencyMergesSplitView() && _settingsManager.getFrequencyMergesSplitRefLevel()) {
            _settingsManager.setMin(orientation, newMin, _activeFrequencyMergeRangeIndex - 1);
        } else {
            _settingsManager.setMin(orientation, newMin);
        }

        // Redraws the grid unless a redraw is already flagged as running.
        startUpdateCoordinateSystemGridThreadTask();
    }

    /**
     * Shorthand that springs to the target and sends the end notice.
     */
    private void scrollStop(int orientation) {
        scrollStop(orientation, false);
    }

    /**
     * Shorthand that sends the end notice.
     */
    private void scrollStop(int orientation, boolean reSpring) {
        scrollStop(orientation, reSpring, true);
    }

    /**
     * Settles an axis once a drag ends. It clamps the minimum back inside the limits, snaps it to
     * the step grid in stepped mode, and moves it there through spring or a direct set. It then
     * restarts tracing, updates attenuation, schedules generator re-centring and sends the end
     * notice. It is called from the UI handler, from worker threads and from the fling thread.
     */
    private void scrollStop(int orientation, boolean reSpring, boolean sendTouchEndEvent) {
        _distanceBuf = 0;
        double defaultStep = _settingsManager.getDefaultStep(orientation);
        double defaultStepCount = _settingsManager.getDefaultStepCount(orientation);
        double scaleFactor = _settingsManager.getScaleFactor(orientation);
        long min = _settingsManager.getMin(orientation, _activeFrequencyMergeRangeIndex - 1);
        long minLimit = _settingsManager.getMinLimit(orientation);
        long maxLimit = _settingsManager.getMaxLimit(orientation);
        // The span comes from the scale factor here, not from the stored max minus min.
        long span = Math.round(defaultStep * defaultStepCount / scaleFactor);
        long newMin = min;

        // Clamp back inside the limits. For example, with minLimit 0, min -100 becomes 0; with
        // span 100 and maxLimit 1000, min 950 becomes 900.
        if (min < minLimit) {
            newMin = minLimit;
        } else if (min + span > maxLimit) {
            newMin = maxLimit - span;
        }

        boolean stepped = _settingsManager.getStepped(orientation);

        if (stepped) {
            double step;

            // Bit 0x10 of the program mode chooses which of the two amplitude step settings is
            // used. The chosen step is capped at the axis step.
            int gpm = ProgramModeManager.getInstance().getProgramMode();
            if ((gpm & 0x10) == 0) {
                step = _settingsManager.getAmplitudeStepValueLongValue();
            } else {
                step = _settingsManager.getAmplitudeStepValueForBPLongValue();
            }

            double maxStep = _settingsManager.getStep(orientation);
            if (step > maxStep) {
                step = maxStep;
            }

            double max = _settingsManager.getMax(orientation, _activeFrequencyMergeRangeIndex - 1);
            // value is the remainder of the horizontal minimum, or of the vertical maximum,
            // divided by the step; it is the offset from the grid.
            double value = orientation == OrientationEnum.HORIZONTAL ? (newMin % step) : (max % step);
            double maxValue = newMin + span;

            // At the lower limit the remainder is taken against minLimit + span, which becomes the
            // maximum for a vertical axis, and then subtracted.
            if (newMin == minLimit) {
                max = minLimit + span;
                value = orientation == OrientationEnum.HORIZONTAL ? (newMin % step) : (max % step);
                newMin -= value;
            } else if (newMin != maxLimit - span) {

                // Rounds to the nearest grid line. Java's % keeps the sign of the dividend, so for
                // a window that is entirely negative the far-rounding branch subtracts step -
                // |value|. For example, with step 10, -37 gives value -7 and becomes -40, while
                // -33 becomes -30.
                if (maxValue <= 0) {
                    if (Math.abs(value) < Math.abs(step / 2)) {
                        newMin -= value;
                    } else {
                        newMin -= (step - Math.abs(value));
                    }
                } else {
                    // Positive case, for example with step 10: 37 gives value 7, which is at least
                    // half a step, so it rounds up to 40; 33 rounds down to 30.
                    if (Math.abs(value) < Math.abs(step / 2)) {
                        newMin -= value;
                    } else {
                        newMin += (step - value);
                    }

                }
            }

            // Snapping up can push the window's top past maxLimit, so the top edge is clamped
            // again.
            span = Math.round(defaultStep * defaultStepCount / scaleFactor);
            if (newMin + span > maxLimit) {
                newMin = maxLimit - span;
            }
            // A stepped axis always springs linearly. A free axis oscillates, unless reSpring asks
            // for the values to be set at once.
            spring(orientation, false, LINE_ALGORITHM, newMin, scaleFactor);
        } else {
            if (!reSpring) {
                spring(orientation, false, SIN_ALGORITHM, newMin, scaleFactor);
            } else {
                _settingsManager.setScaleFactor(orientation, scaleFactor);
                _settingsManager.setMin(orientation, newMin);
            }
        }

        // Tells the base class the minimum has changed.
        sendMinChangedMessage(orientation, true);

        if (isTracing() && orientation == OrientationEnum.HORIZONTAL) {
            int traceState = getTraceState();
            if (traceState == 5) {
                restartTracing();
            }
        }

        if (orientation == OrientationEnum.VERTICAL) {
            _settingsManager.updateAttenuation(true);
        }

        // In generator mode, re-centring on the generator frequency runs 100 ms later; a fling
        // that starts in the meantime cancels it.
        int gpm = ProgramModeManager.getInstance().getProgramMode();
        if (ProgramModeManager.isGenerator(gpm)) {
            _scrollStopHandler.postDelayed(_scrollStopRunnable, 100);
        }

        // While a fling is running, the fling thread sends its own end notice, so none is sent
        // here.
        if (!_fling && sendTouchEndEvent) {
            if (null != _settingsManager && _settingsManager.TOUCH_EVENTS_LOG_ENABLE) {
                Log.i(TAG, "TOUCH_END\t\t\t\t\t" + "scrollStop()");
            }

            sendTouchEvent(1);
        }

    }

    /**
     * Re-fits the vertical scale through the soft stepped path of scaleEnd, which picks the last
     * entry of the step array.
     */
    @Override
    void updateVerticalScale() {
        scaleEnd(OrientationEnum.VERTICAL, true, true);
    }

    /**
     * A busy flag guards the grid redraw; a call made while the flag is set is dropped, not
     * queued.
     */
    private void startUpdateCoordinateSystemGridThreadTask() {

        boolean threadBusy = getUpdateCoordinateThreadBusy();

        if (threadBusy) {
            return;
        }

        setUpdateCoordinateThreadBusy(true);

        try {
            Thread t = new Thread(_updateCoordinateSystemGridThreadTask);
            t.run();
        } catch (Exception ex) {
            Log.i(TAG, ex.toString());
        }
    }

    private boolean _updateCoordinateThreadBusy;

    private boolean getUpdateCoordinateThreadBusy() {
        return _updateCoordinateThreadBusy;
    }

    private void setUpdateCoordinateThreadBusy(boolean value) {
        _updateCoordinateThreadBusy = value;
    }

    /**
     * Redraws the grid and then clears the busy flag, so another redraw may start.
     */
    private final Runnable _updateCoordinateSystemGridThreadTask = new Runnable() {
        public void run() {
            updateCoordinateSystemGrid();
            setUpdateCoordinateThreadBusy(false);
        }
    };

    /**
     * True from the start of a fling until its thread ends; scrollStop checks it to hold back its
     * own end notice.
     */
    private boolean _fling = false;

    /**
     * Starts a fling on a new thread. The thread gives up at once for a stepped axis, an axis
     * already at a limit, or a speed under 200. Otherwise it integrates a slowing speed into
     * scroll calls until 800 ms pass, a limit is reached or a touch stops it. It then snaps the
     * axis and sends the end notice.
     */
    private void fling(final int orientation, double velocity) {

        _fling = true;

        if (null != _settingsManager && _settingsManager.TOUCH_EVENTS_LOG_ENABLE) {
            Log.i(TAG, "_sendTouchEndEventHandler.removeCallbacks(_sendTouchEndEventRunnable);");
        }

        final Thread t = new Thread(new FlingParamThread(orientation, velocity * 0.8) {
            public void run() {
                // A stepped axis has no free fling; the thread only sends the end notice.
                boolean stepped = _settingsManager.getStepped(orientation);
                if (stepped) {

                    if (null != _settingsManager && _settingsManager.TOUCH_EVENTS_LOG_ENABLE) {
                        Log.i(TAG, "TOUCH_END\t\t\t\t\t" + "fling()\t\t\t\tstepped == true");
                    }

                    sendTouchEvent(1);
                    _fling = false;
                    return;
                }

                double min = _settingsManager.getMin(orientation, _activeFrequencyMergeRangeIndex - 1);
                double defaultStep = _settingsManager.getDefaultStep(orientation);
                double defaultStepCount = _settingsManager.getDefaultStepCount(orientation);
                double scaleFactor = _settingsManager.getScaleFactor(orientation);
                double minLimit = _settingsManager.getMinLimit(orientation);
                double maxLimit = _settingsManager.getMaxLimit(orientation);
                double span = defaultStep * defaultStepCount / scaleFactor;

                _needStopTouchAction = false;

                // Already at or past a limit, or too slow to fling: send the end notice and stop.
                if (min <= minLimit || min + span >= maxLimit) {

                    if (null != _settingsManager && _settingsManager.TOUCH_EVENTS_LOG_ENABLE) {
                        Log.i(TAG, "TOUCH_END\t\t\t\t\t" + "fling()\t\t\t\tmin <= minLimit || min + span >= maxLimit");
                    }

                    sendTouchEvent(1);
                    _fling = false;
                    return;
                } else if (Math.abs(velocity) < 200) {

                    if (null != _settingsManager && _settingsManager.TOUCH_EVENTS_LOG_ENABLE) {
                        Log.i(TAG, "TOUCH_END\t\t\t\t\t" + "fling()\t\t\t\tMath.abs(velocity) < 200");
                    }

                    sendTouchEvent(1);
                    _fling = false;
                    return;
                }

                // A fling replaces any generator re-centring that is still scheduled.
                _scrollStopHandler.removeCallbacks(_scrollStopRunnable);

                if (isTracing() && orientation == OrientationEnum.HORIZONTAL) {
                    int traceState = getTraceState();
                    if (traceState != 5)
                        standByTracing();
                }

                boolean needStop = false;
                long now = new Date().getTime();
                long clock = now;
                long lastUpdateTime = 0;
                double d = 0;
                long start = new Date().getTime();
                // Busy loop that polls the clock. Each pass adds -velocity * dt * (remaining /
                // total), which integrates a speed falling linearly to zero. Over the full 800 ms,
                // a speed of 1000 px/s therefore travels about 1000 * 0.8 / 2 = 400 px. Passes
                // with no clock change are skipped.
                while (!_needStopTouchAction && !needStop && min >= minLimit && min + span <= maxLimit) {
                    now = new Date().getTime();
                    long dt = now - clock;
                    if (dt == 0) {
                        continue;
                    }
                    double time = _stopFlingTime - (now - start);
                    if (time <= 0) {
                        needStop = true;
                        continue;
                    }

                    if (!_needStopTouchAction) {
                        d += -velocity * (dt / 1000.0) * (time / (double) _stopFlingTime);

                        // Accumulated distance is passed on once it exceeds 5% of the speed (50 px
                        // at 1000) or once 20 ms have passed since the last push.
                        if (Math.abs(d) > Math.abs(velocity * 0.05) || (now - lastUpdateTime) > _lastFlingUpdateTimeOutInMilliseconds) {
                            scroll(orientation, d);
                            d = 0;
                            lastUpdateTime = new Date().getTime();
                        }
                    }

                    // The minimum is read again so the limit test sees the effect of the latest
                    // scroll.
                    min = _settingsManager.getMin(orientation, _activeFrequencyMergeRangeIndex - 1);
                    clock = now;
                }

                // When a touch stopped the fling, the window stays where the finger caught it.
                // Otherwise it is snapped without an end notice, because the notice is sent below.
                if (!_needStopTouchAction) {
                    scrollStop(orientation, false, false);
                }

                _needStopTouchAction = false;

                if (isTracing() && orientation == OrientationEnum.HORIZONTAL) {
                    int traceState = getTraceState();
                    if (traceState == 5) {
                        restartTracing();
                    }
                }

                if (orientation == OrientationEnum.VERTICAL) {
                    _settingsManager.updateAttenuation(true);
                }

                if (null != _settingsManager && _settingsManager.TOUCH_EVENTS_LOG_ENABLE) {
                    Log.i(TAG, "TOUCH_END\t\t\t\t\t" + "fling()");
                }

                sendTouchEvent(1);
                _fling = false;
            }
        });
        t.start();
    }

    /**
     * Tells any running fling or spring loop to stop at its next pass.
     */
    private void stopTouchAction() {
        _needStopTouchAction = true;
    }

    /**
     * Records the start of a pinch on one axis; pinches on the vertical axis are ignored in
     * generator mode. It turns both finger positions into axis values (y measured from the bottom)
     * and sends the start notice. It also snapshots step, scale and edge values for scale and
     * scaleEnd.
     */
    private void scaleBegin(int orientation, boolean stepped, PointD value1, PointD value2) {

        int gpm = ProgramModeManager.getInstance().getProgramMode();
        if (ProgramModeManager.isGenerator(gpm) && orientation == OrientationEnum.VERTICAL) {
            return;
        }

        if (null != _settingsManager && _settingsManager.TOUCH_EVENTS_LOG_ENABLE) {
            Log.i(TAG, "TOUCH_START\t\t\t\t" + "scaleBegin()");
        }

        sendTouchEvent(0);

        if (isTracing() && orientation == OrientationEnum.HORIZONTAL) {
            int traceState = getTraceState();
            if (traceState != 5)
                standByTracing();
        }

        if (_startScaleValue1 == null) {
            _startScaleValue1 = new PointL(0, 0);
        }

        _startScaleValue1.x = getXPositionFrequency(value1.x);
        _startScaleValue2.x = getXPositionFrequency(value2.x);
        _startScaleValue1.y = getYPositionAmplitude(_height - value1.y);
        _startScaleValue2.y = getYPositionAmplitude(_height - value2.y);
        _scaleLastPoint1 = value1;
        _scaleLastPoint2 = value2;

        // In stepped mode, one anchor is pinned to an axis edge so the zoom pivots there.
        // Horizontally, the lower-frequency finger is pinned to the minimum; vertically, the
        // higher-amplitude finger is pinned to the maximum.
        if (stepped) {
            if (orientation == OrientationEnum.HORIZONTAL) {
                if (_startScaleValue1.x < _startScaleValue2.x) {
                    _startScaleValue1.x = _settingsManager.getMin(orientation);
                } else {
                    _startScaleValue2.x = _settingsManager.getMin(orientation);
                }
            } else {
                if (_startScaleValue1.y > _startScaleValue2.y) {
                    _startScaleValue1.y = _settingsManager.getMax(OrientationEnum.VERTICAL);
                } else {
                    _startScaleValue2.y = _settingsManager.getMax(OrientationEnum.VERTICAL);
                }
            }
        }

        // For a horizontal pinch _previousStepMin keeps the minimum; for a vertical one it keeps
        // the maximum, so scaleEnd holds the top edge fixed.
        _previousStep = _settingsManager.getStep(orientation);
        _previousStepMin = orientation == OrientationEnum.HORIZONTAL ? _settingsManager.getMin(orientation) : _settingsManager.getMax(OrientationEnum.VERTICAL);
        _previousStepScale = _settingsManager.getScaleFactor(orientation);
        _tempScaleFactor = _settingsManager.getScaleFactor(orientation);
    }

    /**
     * Applies one pinch move. The new scale is the old scale times the ratio of the new finger
     * separation to the last one. The new minimum keeps the lower anchor under its finger. For
     * example, with fingers 200 px apart last time and 250 px now at scale 2, the new scale is
     * 2.5.
     */
    private void scale(int orientation, boolean stepped, PointD value1, PointD value2) {

        int gpm = ProgramModeManager.getInstance().getProgramMode();
        if (ProgramModeManager.isGenerator(gpm) && orientation == OrientationEnum.VERTICAL) {
            return;
        }

        Margin graphMargin = _settingsManager.getGraphMargin();
        if (graphMargin == null) {
            return;
        }

        double startScaleLastPoint1 = orientation == OrientationEnum.HORIZONTAL ? _startScaleValue1.x : _startScaleValue1.y;
        double startScaleLastPoint2 = orientation == OrientationEnum.HORIZONTAL ? _startScaleValue2.x : _startScaleValue2.y;
        double scaleLastPoint1 = orientation == OrientationEnum.HORIZONTAL ? _scaleLastPoint1.x : _height - _scaleLastPoint1.y;
        double scaleLastPoint2 = orientation == OrientationEnum.HORIZONTAL ? _scaleLastPoint2.x : _height - _scaleLastPoint2.y;
        double point1Coordinate = orientation == OrientationEnum.HORIZONTAL ? value1.x : _height - value1.y;
        double point2Coordinate = orientation == OrientationEnum.HORIZONTAL ? value2.x : _height - value2.y;
        double minCoordinate = orientation == OrientationEnum.HORIZONTAL ? graphMargin.getLeft() : graphMargin.getBottom();

        // Stepped mode pins the lower finger to the axis start, which matches the edge pinned in
        // scaleBegin.
        if (stepped) {
            if (orientation == OrientationEnum.HORIZONTAL) {
                if (_scaleLastPoint1.x < _scaleLastPoint2.x) {
                    scaleLastPoint1 = minCoordinate;
                    point1Coordinate = minCoordinate;
                } else {
                    scaleLastPoint2 = minCoordinate;
                    point2Coordinate = minCoordinate;
                }
            } else {
                if (_scaleLastPoint1.y < _scaleLastPoint2.y) {
                    scaleLastPoint1 = _height - minCoordinate;
                    point1Coordinate = _height - minCoordinate;
                } else {
                    scaleLastPoint2 = _height - minCoordinate;
                    point2Coordinate = _height - minCoordinate;
                }
            }
        }

        double scaleFactor = !stepped ? _settingsManager.getScaleFactor(orientation) : _tempScaleFactor;
        double deltaPositionLastValue = Math.abs(scaleLastPoint1 - scaleLastPoint2);
        double deltaPositionNewValue = Math.abs(point1Coordinate - point2Coordinate);

        // An unchanged separation does nothing; this also covers two coincident fingers on both
        // calls.
        if (deltaPositionLastValue == deltaPositionNewValue) {
            return;
        }

        // Anchors for the other axis are refreshed from the current points.
        if (orientation == OrientationEnum.HORIZONTAL) {
            _startScaleValue1.y = Math.round(getYPositionAmplitude(value1.y));
            _startScaleValue2.y = Math.round(getYPositionAmplitude(value2.y));
        } else {
            _startScaleValue1.x = Math.round(getXPositionFrequency(value1.x));
            _startScaleValue2.x = Math.round(getXPositionFrequency(value2.x));
        }

        double newScale = deltaPositionNewValue * scaleFactor / deltaPositionLastValue;
        // delta is the distance from the axis start to the lower finger, in axis units at the
        // anchors' value per pixel. For example, with anchors 1000 and 2000, fingers at 300 and
        // 500 px and an axis start at 100 px, each pixel is worth 5, delta is 1000, and the new
        // minimum is 0.
        double delta = (Math.min(point1Coordinate, point2Coordinate) - minCoordinate) * (Math.abs(startScaleLastPoint1 - startScaleLastPoint2) / Math.abs(point1Coordinate - point2Coordinate));
        double startScaleValue1 = orientation == OrientationEnum.HORIZONTAL ? _startScaleValue1.x : _startScaleValue1.y;
        double startScaleValue2 = orientation == OrientationEnum.HORIZONTAL ? _startScaleValue2.x : _startScaleValue2.y;
        double defaultStep = _settingsManager.getDefaultStep(orientation);
        double defaultStepCount = _settingsManager.getDefaultStepCount(orientation);
        double span = defaultStep * defaultStepCount / newScale;

        // On desktop, a span outside the allowed range sets the span straight to the limit (the
        // minimum span divided by the divider) and returns. Elsewhere, moves are ignored only
        // beyond 20% past either limit, and scaleEnd pulls the span back inside.
        if (_settingsManager.getIsDesktopVersion()) {
            if (span > _settingsManager.getMaxSpan(orientation)) {
                _settingsManager.setSpan(_settingsManager.getMaxSpan(orientation));
                return;
            } else if (span < _settingsManager.getMinSpan(orientation)) {
                _settingsManager.setSpan(_settingsManager.getMinSpan(orientation) / _settingsManager.getDivider(orientation));
                return;
            }
        } else if (span > (_settingsManager.getMaxSpan(orientation) * 1.2f) ||
                span < (_settingsManager.getMinSpan(orientation) * 0.8f)) {

            return;
        }

        // The last points change only after the span check passes, so a rejected move leaves the
        // next ratio based on the last accepted fingers.
        _scaleLastPoint1 = value1;
        _scaleLastPoint2 = value2;

        double x = 1.3f;
        double y = 0.7f;
        _tempScaleFactor = newScale;

        // In stepped mode the display follows the pinch only within 0.7 to 1.3 of the starting
        // scale (1.4 to 2.6 when it starts at 2). Beyond that, only _tempScaleFactor changes, and
        // scaleEnd picks the next step in the pinch direction.
        if (stepped && (newScale > (_previousStepScale * x) || newScale < (_previousStepScale * y))) {
            return;
        }

        _settingsManager.setMin(orientation, Math.round(Math.min(startScaleValue1, startScaleValue2) - delta));
        _settingsManager.setScaleFactor(orientation, newScale);

        updateCoordinateSystemGrid();
    }

    /**
     * Shorthand for a normal end of pinch, which steps one index from the snapshot.
     */
    private void scaleEnd(int orientation, boolean stepped) {
        scaleEnd(orientation, stepped, false);
    }

    /**
     * Settles an axis after a pinch. It brings the span inside [minSpan, maxSpan] around the
     * current centre and clamps the window inside the limits. In stepped mode it replaces both
     * with the neighbouring grid step, then springs to the result. Pinches on the vertical axis
     * are ignored in generator mode.
     */
    private void scaleEnd(int orientation, boolean stepped, boolean softScaleStepEnd) {

        int gpm = ProgramModeManager.getInstance().getProgramMode();
        if (ProgramModeManager.isGenerator(gpm) && orientation == OrientationEnum.VERTICAL) {
            return;
        }

        long min = _settingsManager.getMin(orientation);
        long minLimit = _settingsManager.getMinLimit(orientation);
        long maxLimit = _settingsManager.getMaxLimit(orientation);
        long minSpan = _settingsManager.getMinSpan(orientation);
        long maxSpan = _settingsManager.getMaxSpan(orientation);
        double scaleFactor = _settingsManager.getScaleFactor(orientation);
        double defaultStep = _settingsManager.getDefaultStep(orientation);
        double defaultStepCount = _settingsManager.getDefaultStepCount(orientation);
        long span = Math.round(defaultStep * defaultStepCount / scaleFactor);
        double newScaleFactor = scaleFactor;

        long center = min + Math.round(span / 2.0);
        long newSpan = span;
        long newMin = min;

        // Example: with defaultStep * count = 1000 and scale 0.5, the span is 2000. If maxSpan is
        // 1000, the scale becomes 1 and the minimum moves so the old centre (min + 1000) stays in
        // the middle.
        if (span > maxSpan) {
            newScaleFactor = (defaultStep * defaultStepCount) / maxSpan;
            newSpan = maxSpan;
            newMin = center - Math.round((defaultStep * defaultStepCount / newScaleFactor) / 2.0);
        } else if (span < minSpan) {
            newScaleFactor = (defaultStep * defaultStepCount) / minSpan;
            newSpan = minSpan;
            newMin = center - Math.round((defaultStep * defaultStepCount / newScaleFactor) / 2.0);
        }

        // Clamp the minimum inside the limits, then pull the window back so its top stays at or
        // below maxLimit.
        if (newMin < minLimit) {
            newMin = minLimit;
        }

        if (newMin > maxLimit) {
            newMin = maxLimit;
        }

        if (newMin + newSpan > maxLimit) {
            newMin = maxLimit - newSpan;
        }

        if (stepped) {
            // Stepped snapping needs the coordinate system manager for the step table; without it,
            // nothing is applied.
            if (_graphViewCoordinateSystemManager == null) {
                return;
            }

            int stepIndex = _graphViewCoordinateSystemManager.getStepIndex(orientation, _previousStep);
            // Zooming in (scale above the snapshot) takes the previous index and zooming out the
            // next one; an index outside the table keeps the current step. The soft variant takes
            // the last index of the settings step array instead.
            int s = !softScaleStepEnd ? (scaleFactor > _previousStepScale ? stepIndex - 1 : stepIndex + 1) : _settingsManager.getStepArrayLength(orientation) - 1;
            int length = _graphViewCoordinateSystemManager.getStepArrayLength(orientation);

            long step = !softScaleStepEnd ? ((s >= 0 && s < length) ? _graphViewCoordinateSystemManager.getStepByIndex(orientation, s) : _graphViewCoordinateSystemManager.getStepByIndex(orientation, stepIndex))
                    :
                    _graphViewCoordinateSystemManager.getStepByIndex(orientation, s);

            _settingsManager.setStep(orientation, step);

            // A horizontal pinch keeps the old minimum. A vertical pinch keeps the old maximum and
            // hangs step * count below it.
            newMin = orientation == OrientationEnum.HORIZONTAL ? _previousStepMin : _previousStepMin - Math.round(step * defaultStepCount);
            // The scale is defaultStep / step. For example, defaultStep 10 with step 5 gives scale
            // 2, which halves the span.
            newScaleFactor = (defaultStep * defaultStepCount) / (step * defaultStepCount);
            newSpan = Math.round(defaultStep * defaultStepCount / newScaleFactor);

            if (newMin + newSpan > maxLimit) {
                newMin = maxLimit - newSpan;
            }
        }

        // The desktop version springs linearly and other versions with oscillation.
        if (_settingsManager.getIsDesktopVersion()) {
            spring(orientation, stepped, LINE_ALGORITHM, newMin, newScaleFactor);
        } else {
            spring(orientation, stepped, SIN_ALGORITHM, newMin, newScaleFactor);
        }

        if (isTracing() && orientation == OrientationEnum.HORIZONTAL) {
            int traceState = getTraceState();
            if (traceState == 5) {
                restartTracing();
            }
        }

        // After a vertical pinch, amplitude step 10 sets amplitude scale 0 and step 5 sets
        // amplitude scale 1; other steps leave it unchanged.
        if (orientation == OrientationEnum.VERTICAL) {
            double step = _settingsManager.getAmplitudeStep();
            if (step == 10) {
                _settingsManager.setAmplitudeScale(0);
            } else if (step == 5) {
                _settingsManager.setAmplitudeScale(1);
            }
        }
    }

    /**
     * Animates an axis from its current min and scale to the target in a busy loop, redrawing at
     * each step, then writes the exact target unless a touch stopped it. In stepped mode the
     * minimum during the animation comes from the fixed maximum, so the top edge stays still. It
     * returns before the loop, with no end notice, when the axis is already at the target.
     */
    private void spring(int orientation, boolean stepped, int algorithm, long newMin, double newScaleFactor) {

        if (newMin < _settingsManager.getMinLimit(orientation)) {
            newMin = _settingsManager.getMinLimit(orientation);
        }

        long min = _settingsManager.getMin(orientation, _activeFrequencyMergeRangeIndex - 1);
        double scaleFactor = _settingsManager.getScaleFactor(orientation);

        if (min - newMin == 0 && scaleFactor - newScaleFactor == 0) {
            return;
        }

        _needStopTouchAction = false;
        long max = _settingsManager.getMax(orientation, _activeFrequencyMergeRangeIndex - 1);
        long mindelta = min - newMin;
        double scaleFactorDelta = scaleFactor - newScaleFactor;
        long defaultStep = _settingsManager.getDefaultStep(orientation);
        double defaultStepCount = _settingsManager.getDefaultStepCount(orientation);
        long timeOut = algorithm == LINE_ALGORITHM ? _springTime : _springOscillationsTime;
        long st = new Date().getTime();
        long c = new Date().getTime();
        double buf = 0;

        while (!_needStopTouchAction && (c - st < timeOut)) {
            // val is the progress from 0 to 1, which the oscillating curve overshoots in the
            // middle.
            double val = algorithm == LINE_ALGORITHM ? getLinearPercent(st, c) : getSinPercent(st, c);

            if (val == 0) {
                c = new Date().getTime();
                continue;
            }

            // Progress changes of 0.05 or less are skipped, which limits a linear spring to about
            // 20 redraws.
            if (buf == val || (Math.abs(val - buf) <= 0.05)) {
                c = new Date().getTime();
                continue;
            }

            // Both scale and minimum move by the same fraction of their total change.
            double sf = scaleFactor - scaleFactorDelta * val;
            _settingsManager.setScaleFactor(orientation, sf);

            if (stepped) {
                long value = max - Math.round(defaultStep * defaultStepCount / sf);
                _settingsManager.setMin(orientation, value, _activeFrequencyMergeRangeIndex - 1);
            } else {
                _settingsManager.setMin(orientation, min - Math.round(mindelta * val), _activeFrequencyMergeRangeIndex - 1);
            }

            updateCoordinateSystemGrid();
            buf = val;
            c = new Date().getTime();
        }

        // The exact target is written only when the loop ran to its end, so an interrupted spring
        // leaves the axis where the touch caught it.
        if (!_needStopTouchAction) {
            _settingsManager.setScaleFactor(orientation, newScaleFactor);
            _settingsManager.setMin(orientation, newMin, _activeFrequencyMergeRangeIndex - 1);
        }

        _needStopTouchAction = false;

        if (null != _settingsManager && _settingsManager.TOUCH_EVENTS_LOG_ENABLE) {
            Log.i(TAG, "TOUCH_END\t\t\t\t\t" + "spring()");
        }

        // In a non-normalised tracking-generator mode, a stored vertical maximum is restored once
        // and then cleared; Long.MAX_VALUE means nothing is stored.
        if (!_settingsManager.getTrackingSettings().isTrackingGeneratorModeNormalized()) {
            long maxXBeforeNormalized = _settingsManager.getTrackingSettings().getMaxXBeforeNormalized();
            if (maxXBeforeNormalized != Long.MAX_VALUE) {
                _settingsManager.setMax(OrientationEnum.VERTICAL, maxXBeforeNormalized);
                _settingsManager.getTrackingSettings().resetMaxXBeforeNormalized();
            }
        }

        sendTouchEvent(1);

        updateCoordinateSystemGrid();
    }

    /**
     * Linear progress: 0 at the start and 1 after _springTime ms.
     */
    private double getLinearPercent(long startTimeStamp, long currentTimeStamp) {
        return (currentTimeStamp - startTimeStamp) / (double) _springTime;
    }

    /**
     * Decaying one-cycle cosine, 1 - cos(2πt)(1 - t) with t from 0 to 1. It gives 0 at the start,
     * 1 at t 0.25, 1.5 at t 0.5, 1 at t 0.75 and exactly 1 at the end.
     */
    private double getSinPercent(long startTimeStamp, long currentTimeStamp) {
        double time = ((currentTimeStamp - startTimeStamp)) / (double) _springOscillationsTime;

        return 1 - (Math.cos(time * 2 * Math.PI) * ((1 - time)));
    }

    /**
     * Drags the selected marker by a screen distance. In the split view it first finds the panel
     * whose range holds the marker's real frequency and rebuilds that panel's plot margin.
     * rangeIndex here is zero-based, unlike _activeFrequencyMergeRangeIndex. When no panel holds
     * the marker, the method returns without moving it.
     */
    private void moveMarker(double distance) {

        Marker selectedMarker = getSelectedMarker();
        if (selectedMarker == null) {
            return;
        }

        FrequencyMerge frequencyMerge;
        Margin graphMargin = null;

        int rangeIndex = -1;
        frequencyMerge = _settingsManager.getActiveFrequencyMerge();
        if (frequencyMerge == null || !_settingsManager.getFrequencyMergesSplitView()) {
            graphMargin = _settingsManager.getGraphMargin();
        } else {
            if (frequencyMerge.ranges == null) {
                return;
            }

            Margin totalMargin = _settingsManager.getTotalMargin();
            if (totalMargin == null) {
                return;
            }

            long markerFrequency = Util.virtualFrequencyToReal(_settingsManager, selectedMarker.getFrequency());

            int rangeCount = frequencyMerge.ranges.size();
            for (int i = 0; graphMargin == null && i < rangeCount; i++) {
                rangeIndex = i;
                FrequencyMergeRange range = frequencyMerge.ranges.get(i);
                if (markerFrequency < range.getStart() || markerFrequency > range.getStop()) {
                    continue;
                }

                int cols = 2;
                // maxCols is the column count, count divided by 2 rounded up. Panels fill the top
                // row first. For example, with five ranges, range 3 sits in column 0 of the second
                // row, because maxCols 3 is less than 4.
                int maxCols = Math.round(rangeCount / cols) + (rangeCount % cols == 0 ? 0 : 1);
                int multiplyFactorColumn = (rangeIndex % maxCols);
                int multiplyFactorRow = ((rangeCount / cols) + (rangeCount % cols == 0 ? 0 : 1)) >= (rangeIndex + 1) ? 0 : 1;

                Margin localTotalMargin = new Margin();

                localTotalMargin.setLeft(totalMargin.getLeft() + ((totalMargin.getRight() - totalMargin.getLeft()) / maxCols) * multiplyFactorColumn);
                localTotalMargin.setRight(localTotalMargin.getLeft() + (totalMargin.getRight() - totalMargin.getLeft()) / maxCols);
                localTotalMargin.setTop(totalMargin.getTop() - ((totalMargin.getTop() - totalMargin.getBottom()) / cols) * multiplyFactorRow);
                localTotalMargin.setBottom(localTotalMargin.getTop() - (totalMargin.getTop() - totalMargin.getBottom()) / cols);

                graphMargin = Util.recalculateGraphMargin(localTotalMargin, _settingsManager);
            }
        }

        if (graphMargin == null) {
            return;
        }

        // Throttle: keep adding to the buffer until it reaches 2 px or 10 ms have passed.
        _moveMarkerDistanceBuf += distance;
        long now = new Date().getTime();
        if (Math.abs(_moveMarkerDistanceBuf) < 2 && (now - _moveMarkerLastUpdate) < _moveMarkerLastUpdateTimeOutInMilliseconds) {
            return;
        }

        distance = _moveMarkerDistanceBuf;
        _moveMarkerDistanceBuf = 0;
        _moveMarkerLastUpdate = new Date().getTime();

        long min = _settingsManager.getMin(OrientationEnum.HORIZONTAL, _activeFrequencyMergeRangeIndex - 1);
        long freq = 0;
        // The frequency under a point distance pixels left of the plot edge, minus the edge
        // frequency min, is the frequency shift for the drag.
        if (rangeIndex == -1) {
            freq = getXPositionFrequency(graphMargin.getLeft() - distance);
        } else {
            long defaultStep = _settingsManager.getDefaultStep().x;
            double defaultStepCount = _settingsManager.getDefaultStepCount().x;

            try {
                FrequencyMergeRange range = frequencyMerge.ranges.get(rangeIndex);

                min = range.getStart();
                long max = range.getStop();
                // The panel's scale is chosen so its range fills defaultStep * count.
                double sf = defaultStep * defaultStepCount / (max - min);

                freq = getXPositionFrequency(graphMargin.getLeft() - distance, min, defaultStep, defaultStepCount, sf, graphMargin);
            } catch (Exception ex) {
            }
        }

        selectedMarker.setFrequency(selectedMarker.getFrequency() + (freq - min));

        // The marker is kept inside the touched panel's frequency window.
        if (selectedMarker.getFrequency() < _settingsManager.getMin(OrientationEnum.HORIZONTAL, _activeFrequencyMergeRangeIndex - 1)) {
            selectedMarker.setFrequency(_settingsManager.getMin(OrientationEnum.HORIZONTAL, _activeFrequencyMergeRangeIndex - 1));
        }

        if (selectedMarker.getFrequency() > _settingsManager.getMax(OrientationEnum.HORIZONTAL, _activeFrequencyMergeRangeIndex - 1)) {
            selectedMarker.setFrequency(_settingsManager.getMax(OrientationEnum.HORIZONTAL, _activeFrequencyMergeRangeIndex - 1));
        }

        // Markers are re-sorted after the move because their frequency order may have changed.
        _settingsManager.sortMarkers();
        updateMarkers();
    }

    /**
     * Runs a horizontal scrollStop 100 ms after a horizontal finger-up, on this handler. A
     * vertical finger-up uses a new thread instead.
     */
    private final long _scrollStopLaunchHandlerTimeOut = 100;
    private final Handler _scrollStopLaunchHandler = new Handler();
    private final Runnable _scrollStopLaunchRunnable = new Runnable() {
        @Override
        public void run() {
            scrollStop(OrientationEnum.HORIZONTAL, false);
        }
    };

    /**
     * When markers are shown and the program mode is not 1, the graph handler gets message 0 with
     * the marker id under MarkerId. Otherwise the marker menu opens.
     */
    private void editMarker(Marker marker) {

        if (_graphHandler == null) {
            return;
        }

        int gpm = ProgramModeManager.getInstance().getProgramMode();

        if (_settingsManager.getShowMarkers() && gpm != 1) {
            Message msg = _graphHandler.obtainMessage(0);
            Bundle bundle = new Bundle();
            bundle.putInt("MarkerId", marker.id);
            msg.setData(bundle);
            _graphHandler.sendMessage(msg);
        } else {
            openMarkerMenu();
        }
    }

    /**
     * Message 1 to the graph handler is sent on a double tap in the horizontal area or idle state
     * in generator mode.
     */
    private void editTrackingGeneratorFrequency() {
        Message msg = _graphHandler.obtainMessage(1);
        _graphHandler.sendMessage(msg);
    }

    /**
     * Message 2 to the graph handler is sent on a double tap in the vertical panel in generator
     * mode.
     */
    private void editTrackingGeneratorAmplitude() {
        Message msg = _graphHandler.obtainMessage(2);
        _graphHandler.sendMessage(msg);
    }

    // Public functions
    public void actionDown(PointD value1) {
        // Each public gesture method forwards to changeState with its data in the matching slots.
        changeState(ACTION_DOWN_EVENT, 0, 0, value1, null);
    }

    public void actionPointerDown(PointD value1) {
        changeState(ACTION_POINTER_DOWN_EVENT, 0, 0, value1, null);
    }

    public void actionPointerUp(PointD value1) {
        changeState(ACTION_POINTER_UP_EVENT, 0, 0, value1, null);
    }

    public void actionUp(PointD value1) {
        changeState(ACTION_UP_EVENT, 0, 0, value1, null);
    }

    /**
     * Overloads the private scroll by signature. A call with an int orientation reaches the
     * per-axis version; two doubles reach this one, which routes through the state machine.
     */
    public void scroll(double distanceX, double distanceY) {
        changeState(ACTION_SCROLL_EVENT, distanceX, distanceY, null, null);
    }

    /**
     * Overloads the private per-axis fling in the same way; velocityY is negated in changeState
     * before it reaches the axis.
     */
    public void fling(double velocityX, double velocityY) {
        changeState(ACTION_FLING_EVENT, velocityX, velocityY, null, null);
    }

    public void scale(PointD value1, PointD value2) {
        changeState(ACTION_SCALE_EVENT, 0, 0, value1, value2);
    }

    public void doubleTap(PointD value1) {
        changeState(ACTION_DOUBLE_TAP_EVENT, 0, 0, value1, null);
    }

    public void longPress(PointD value1) {
        changeState(ACTION_LONG_PRESS_EVENT, 0, 0, value1, null);
    }

    public void standByMode() {
        changeState(ACTION_STANDBY_EVENT, 0, 0, null, null);
    }

    /**
     * Central gesture state machine. Nothing happens without a settings manager or while the
     * calibration flag is set. The finger count is updated before the state branch runs, so the
     * overflow states see the new count.
     */
    private void changeState(int event, double value1, double value2, PointD point1, PointD point2) {

        if (_settingsManager == null) {
            return;
        }

        if (_settingsManager.getCalibrationFlag()) {
            return;
        }

        switch (event) {
            case ACTION_DOWN_EVENT:
                _touchCount = 1;
                break;
            case ACTION_POINTER_DOWN_EVENT:
                _touchCount++;
                break;
            case ACTION_POINTER_UP_EVENT:
                _touchCount--;
                break;
            case ACTION_UP_EVENT:
                _touchCount = 0;
                _moveMarkerDistanceBuf = 0;
                break;
        }

        FrequencyMerge frequencyMerge = _settingsManager.getActiveFrequencyMerge();

        // Idle or marker-selected: touch-down picks a panel, drags move a selected marker, and
        // flings, long presses and double taps are handled here.
        if (_state == WAIT_EVENTS_STATE || _state == WAIT_MARKER_EVENT_STATE) {
            switch (event) {
                case ACTION_DOWN_EVENT:
                    // A new touch stops any running fling or spring before anything else.
                    stopTouchAction();

                    if (point1 != null) {
                        int gpm1 = ProgramModeManager.getInstance().getProgramMode();
                        if (_settingsManager.getShowMarkers() && gpm1 != 1 && canEditsMarkers()) {

                            Marker selectedMarker = getSelectedMarker(point1);

                            // Touching away from the selected marker drops the selection and
                            // returns to idle, so the same touch can start a pan or zoom.
                            if (_state == WAIT_MARKER_EVENT_STATE && (selectedMarker == null || !selectedMarker.getIsSelected())) {
                                selectMarker(null);
                                _state = WAIT_EVENTS_STATE;
                            }
                        }

                        // The vertical panel is tested first, so a touch where both strips overlap
                        // goes to the vertical axis. The panel index is stored only when starting
                        // from idle.
                        if (_state == WAIT_EVENTS_STATE) {
                            if (isInVerticalTouchPanel(point1)) {
                                _state = WAIT_EVENT_ON_VERTICAL_LINE_STATE;
                            } else if (isInHorizontalTouchPanel(point1)) {
                                _state = WAIT_EVENT_ON_HORIZONTAL_LINE_STATE;
                            }

                            _activeFrequencyMergeRangeIndex = getRangeIndex(point1);
                        }
                    }
                    break;
                case ACTION_SCROLL_EVENT:
                    if (_state == WAIT_MARKER_EVENT_STATE) {
                        moveMarker(value1);
                    }
                    break;
                // Reached because finger-up returns the line states to idle before the fling event
                // arrives; only an axis armed by a drag flings.
                case ACTION_FLING_EVENT:
                    if (_canHorizontalFling) {
                        _canHorizontalFling = false;
                        fling(OrientationEnum.HORIZONTAL, value1);
                    }
                    if (_canVerticalFling) {
                        _canVerticalFling = false;
                        fling(OrientationEnum.VERTICAL, -value2);
                    }
                    break;
                // Long press selects the marker under the finger and enters marker mode. Any
                // running animation is stopped whether or not a marker is hit.
                case ACTION_LONG_PRESS_EVENT:
                    if (point1 != null) {
                        int gpm2 = ProgramModeManager.getInstance().getProgramMode();

                        if (_settingsManager.getShowMarkers() && gpm2 != 1 && canEditsMarkers()) {

                            if (null != _settingsManager && _settingsManager.TOUCH_EVENTS_LOG_ENABLE) {
                                Log.i(TAG, "TOUCH_END\t\t\t\t\t" + "ACTION_LONG_PRESS_EVENT\t\t\t\t(_state == WAIT_EVENTS_STATE || _state == WAIT_MARKER_EVENT_STATE) && canEditsMarkers()");
                            }

                            sendTouchEvent(1);

                            Marker selectedMarker = getSelectedMarker(point1);
                            if (selectedMarker != null) {
                                _state = WAIT_MARKER_EVENT_STATE;
                                selectMarker(selectedMarker);
                            }

                        }
                    }

                    stopTouchAction();
                    break;
                case ACTION_STANDBY_EVENT:
                    _state = WAIT_EVENTS_STATE;
                    selectMarker(null);
                    break;
                // Double tap edits the generator frequency in generator mode. Otherwise it edits
                // the marker under the finger or adds a new one and enters marker mode.
                case ACTION_DOUBLE_TAP_EVENT:
                    if (point1 == null) {
                        break;
                    }

                    int gpm = ProgramModeManager.getInstance().getProgramMode();
                    if (ProgramModeManager.isGenerator(gpm)) {
                        editTrackingGeneratorFrequency();
                    } else
                    if (canEditsMarkers() && _settingsManager.getShowMarkers() && gpm != 1) {

                        if (null != _settingsManager && _settingsManager.TOUCH_EVENTS_LOG_ENABLE) {
                            Log.i(TAG, "TOUCH_END\t\t\t\t\t" + "ACTION_DOUBLE_TAP_EVENT\t\t\t\t(_state == WAIT_EVENTS_STATE || _state == WAIT_MARKER_EVENT_STATE) && canEditsMarkers()");
                        }

                        sendTouchEvent(1);

                        Marker selectedMarker = getSelectedMarker(point1);
                        if (selectedMarker != null) {
                            editMarker(selectedMarker);
                        } else {
                            addMarker(point1);
                            _state = WAIT_MARKER_EVENT_STATE;
                        }

                    }

                    break;
                default:
                    break;
            }
        } else if (_state == WAIT_EVENT_ON_HORIZONTAL_LINE_STATE) {
            switch (event) {
                case ACTION_SCROLL_EVENT:
                    if (frequencyMerge != null && _settingsManager.getFrequencyMergesSplitView()) {
                        break;
                    }

                    if (!_scrolling) {
                        _scrolling = true;
                        scrollStart();
                    }

                    _canHorizontalFling = true;
                    scroll(OrientationEnum.HORIZONTAL, value1);
                    break;
                // A second finger inside the horizontal strip prepares a pinch.
                case ACTION_POINTER_DOWN_EVENT:
                    if ((frequencyMerge != null && _settingsManager.getFrequencyMergesSplitView()) || point1 == null) {
                        break;
                    }

                    if (isInHorizontalTouchPanel(point1)) {
                        _state = WAIT_HORIZONTAL_SCALE_BEGIN_STATE;
                    }
                    break;
                // Finger-up settles the axis 100 ms later and goes back to idle, where a following
                // fling event is handled.
                case ACTION_UP_EVENT:
                    _scrolling = false;
                    _scrollStopLaunchHandler.postDelayed(_scrollStopLaunchRunnable, _scrollStopLaunchHandlerTimeOut);
                    _state = WAIT_EVENTS_STATE;
                    break;
                case ACTION_LONG_PRESS_EVENT:
                    if (point1 != null) {
                        int gpm3 = ProgramModeManager.getInstance().getProgramMode();
                        if (_settingsManager.getShowMarkers() && gpm3 != 1 && canEditsMarkers()) {

                            Marker selectedMarker = getSelectedMarker(point1);
                            if (selectedMarker != null) {
                                _state = WAIT_MARKER_EVENT_STATE;
                                selectMarker(selectedMarker);
                            }

                        }
                    }

                    stopTouchAction();
                    break;
                // Same as the idle double tap, except no end notice is sent here.
                case ACTION_DOUBLE_TAP_EVENT:
                    if (point1 == null) {
                        break;
                    }
                    int gpm4 = ProgramModeManager.getInstance().getProgramMode();

                    if (ProgramModeManager.isGenerator(gpm4)) {
                        editTrackingGeneratorFrequency();
                    } else
                    if (canEditsMarkers() && _settingsManager.getShowMarkers() && gpm4 != 1) {

                        Marker selectedMarker = getSelectedMarker(point1);
                        if (selectedMarker != null) {
                            editMarker(selectedMarker);
                        } else {
                            addMarker(point1);
                            _state = WAIT_MARKER_EVENT_STATE;
                        }

                    }
                    break;
                default:
                    break;
            }
        } else if (_state == WAIT_EVENT_ON_VERTICAL_LINE_STATE) {
            switch (event) {
                case ACTION_SCROLL_EVENT:
                    if (!_scrolling) {
                        _scrolling = true;

                        if (null != _settingsManager && _settingsManager.TOUCH_EVENTS_LOG_ENABLE) {
                            Log.i(TAG, "TOUCH_START\t\t\t\t" + "ACTION_SCROLL_EVENT\t\t\t\t" + "_state == WAIT_EVENT_ON_VERTICAL_LINE_STATE && !_scrolling");
                        }

                        sendTouchEvent(0);
                        scrollStart();
                    }

                    _canVerticalFling = true;
                    scroll(OrientationEnum.VERTICAL, -value2);
                    break;
                // Vertical pinching also needs the vertical scale setting to be enabled.
                case ACTION_POINTER_DOWN_EVENT:
                    if (_settingsManager.getVerticalScaleEnable() && point1 != null) {
                        if (isInVerticalTouchPanel(point1)) {
                            _state = WAIT_VERTICAL_SCALE_BEGIN_STATE;
                        }
                    }
                    break;
                // The vertical settle runs on a new thread, so its spring's busy loop does not
                // block the caller.
                case ACTION_UP_EVENT:
                    _scrolling = false;

                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            scrollStop(OrientationEnum.VERTICAL);
                        }
                    });
                    thread.start();
                    _state = WAIT_EVENTS_STATE;
                    break;
                // In generator mode a double tap on the vertical strip edits the generator
                // amplitude instead of its frequency.
                case ACTION_DOUBLE_TAP_EVENT:
                    if (point1 == null) {
                        break;
                    }

                    int gpm2 = ProgramModeManager.getInstance().getProgramMode();
                    if (ProgramModeManager.isGenerator(gpm2)) {
                        editTrackingGeneratorAmplitude();
                    } else
                    if (canEditsMarkers() && _settingsManager.getShowMarkers() && gpm2 != 1) {

                        if (null != _settingsManager && _settingsManager.TOUCH_EVENTS_LOG_ENABLE) {
                            Log.i(TAG, "TOUCH_END\t\t\t\t\t" + "ACTION_DOUBLE_TAP_EVENT\t\t\t\t_state == WAIT_EVENT_ON_HORIZONTAL_LINE_STATE && !_scrolling");
                        }

                        sendTouchEvent(1);

                        Marker selectedMarker = getSelectedMarker(point1);
                        if (selectedMarker != null) {
                            editMarker(selectedMarker);
                        } else {
                            addMarker(point1);
                            _state = WAIT_MARKER_EVENT_STATE;
                        }

                    }
                    break;
                default:
                    break;
            }
        } else if (_state == WAIT_HORIZONTAL_SCALE_BEGIN_STATE) {
            switch (event) {
                case ACTION_POINTER_DOWN_EVENT:
                    _state = HORIZONTAL_TOUCH_OVERFLOW_STATE;
                    break;
                case ACTION_POINTER_UP_EVENT:
                    _state = WAIT_EVENT_ON_HORIZONTAL_LINE_STATE;
                    break;
                case ACTION_SCALE_EVENT:

                    if ((frequencyMerge != null && _settingsManager.getFrequencyMergesSplitView()) || point1 == null || point2 == null) {
                        break;
                    }

                    scaleBegin(OrientationEnum.HORIZONTAL, _settingsManager.getStepped(OrientationEnum.HORIZONTAL), point1, point2);
                    _canHorizontalFling = false;
                    _state = WAIT_HORIZONTAL_SCALE_EVENT_STATE;
                    break;
                default:
                    break;
            }
        } else if (_state == WAIT_VERTICAL_SCALE_BEGIN_STATE) {
            switch (event) {
                case ACTION_POINTER_DOWN_EVENT:
                    _state = VERTICAL_TOUCH_OVERFLOW_STATE;
                    break;
                case ACTION_POINTER_UP_EVENT:
                    _state = WAIT_EVENT_ON_VERTICAL_LINE_STATE;
                    break;
                case ACTION_SCALE_EVENT:
                    if (point1 == null || point2 == null) {
                        break;
                    }

                    scaleBegin(OrientationEnum.VERTICAL, _settingsManager.getStepped(OrientationEnum.VERTICAL), point1, point2);
                    _canVerticalFling = false;
                    _state = WAIT_VERTICAL_SCALE_EVENT_STATE;
                    break;
                default:
                    break;
            }
        } else if (_state == WAIT_HORIZONTAL_SCALE_EVENT_STATE) {
            switch (event) {
                case ACTION_POINTER_DOWN_EVENT:
                    _state = HORIZONTAL_TOUCH_OVERFLOW_STATE;
                    break;
                case ACTION_POINTER_UP_EVENT:
                    scaleEnd(OrientationEnum.HORIZONTAL, _settingsManager.getStepped(OrientationEnum.HORIZONTAL));
                    _state = WAIT_EVENT_ON_HORIZONTAL_LINE_STATE;
                    break;
                case ACTION_SCALE_EVENT:
                    if (point1 == null || point2 == null) {
                        break;
                    }

                    if (frequencyMerge != null && _settingsManager.getFrequencyMergesSplitView()) {
                        break;
                    }

                    scale(OrientationEnum.HORIZONTAL, _settingsManager.getStepped(OrientationEnum.HORIZONTAL), point1, point2);
                    break;
                default:
                    break;
            }
        } else if (_state == WAIT_VERTICAL_SCALE_EVENT_STATE) {
            switch (event) {
                case ACTION_POINTER_DOWN_EVENT:
                    _state = VERTICAL_TOUCH_OVERFLOW_STATE;
                    break;
                case ACTION_POINTER_UP_EVENT:
                    scaleEnd(OrientationEnum.VERTICAL, _settingsManager.getStepped(OrientationEnum.VERTICAL));
                    _state = WAIT_EVENT_ON_VERTICAL_LINE_STATE;
                    break;
                case ACTION_SCALE_EVENT:
                    if (point1 == null || point2 == null) {
                        break;
                    }

                    scale(OrientationEnum.VERTICAL, _settingsManager.getStepped(OrientationEnum.VERTICAL), point1, point2);
                    break;
                default:
                    break;
            }
        } else if (_state == HORIZONTAL_TOUCH_OVERFLOW_STATE) {
            switch (event) {
                case ACTION_UP_EVENT:
                    _state = WAIT_EVENTS_STATE;
                    break;
                case ACTION_POINTER_UP_EVENT:
                    if (_touchCount == 2) {
                        _state = WAIT_HORIZONTAL_SCALE_BEGIN_STATE;
                    }
                    break;
                default:
                    break;
            }
        } else if (_state == VERTICAL_TOUCH_OVERFLOW_STATE) {
            switch (event) {
                case ACTION_UP_EVENT:
                    _state = WAIT_EVENTS_STATE;
                    break;
                case ACTION_POINTER_UP_EVENT:
                    if (_touchCount == 2) {
                        _state = WAIT_VERTICAL_SCALE_BEGIN_STATE;
                    }
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Finds the marker near a screen point. In the split view it walks panels top row first,
     * numbers them from 1, and searches only the first panel containing the point, passing its
     * zero-based index. Errors are logged and give null.
     */
    private Marker getSelectedMarker(PointD point) {
        Marker selectedMarker = null;

        try {
            FrequencyMerge frequencyMerge = _settingsManager.getActiveFrequencyMerge();
            int count = frequencyMerge != null ? frequencyMerge.ranges.size() : 1;
            if (frequencyMerge != null && _settingsManager.getFrequencyMergesSplitView() && count > 1) {

                Margin totalMargin = _settingsManager.getTotalMargin();
                if (totalMargin == null) {
                    return null;
                }

                int cols = 2;
                int maxCols = Math.round(count / cols) + (count % cols == 0 ? 0 : 1);
                int k = 0;

                for (int i = 0; selectedMarker == null && i < cols; i++) {
                    for (int j = 0; selectedMarker == null && j < maxCols; j++) {
                        k++;
                        if (k <= count) {
                            Margin localTotalMargin = new Margin();
                            localTotalMargin.setLeft(totalMargin.getLeft() + ((totalMargin.getRight() - totalMargin.getLeft()) / maxCols) * j);
                            localTotalMargin.setRight(localTotalMargin.getLeft() + (totalMargin.getRight() - totalMargin.getLeft()) / maxCols);
                            localTotalMargin.setTop(totalMargin.getTop() - ((totalMargin.getTop() - totalMargin.getBottom()) / cols) * i);
                            localTotalMargin.setBottom(localTotalMargin.getTop() - (totalMargin.getTop() - totalMargin.getBottom()) / cols);

                            Margin graphMargin = Util.recalculateGraphMargin(localTotalMargin, _settingsManager);

                            // The y coordinate is flipped to count from the bottom, matching the
                            // margin values.
                            PointD newPoint = new PointD(point.x, _height - point.y);

                            boolean inArea = isInArea(newPoint, graphMargin.getLeft(), graphMargin.getRight(), graphMargin.getTop(), graphMargin.getBottom());

                            if (inArea) {
                                selectedMarker = getSelectedMarker(newPoint, graphMargin, k - 1);
                            }
                        }
                    }
                }
            } else {
                selectedMarker = getSelectedMarker(point, _settingsManager.getGraphMargin(), -1);
            }
        } catch (Exception ex) {
            Log.i(TAG, ex.toString());
        }

        return selectedMarker;
    }

    /**
     * Returns the marker whose line (±40 dp) or label box (when the view style is 0) lies closest
     * to the point horizontally, within the plot's vertical band. Label distance is measured from
     * label.x - 37.5, and label and line candidates compete for the same smallest distance.
     */
    private Marker getSelectedMarker(PointD point, Margin graphMargin, int k) {
        int mul = dpToPx(20);
        int mulX = dpToPx(40);
        double minDistance = Double.MAX_VALUE;
        Marker minMarker = null;

        try {
            ArrayList<Marker> markers = _settingsManager.getMarkers();
            for (int i = 0; i < markers.size(); i++) {
                Marker marker = markers.get(i);

                if (marker.label != null && _settingsManager.getMarkerViewStyle() == 0) {
                    // The label hit box runs from 75 px plus 20 dp left of label.x to 20 dp right
                    // of it.
                    boolean inArea = isInArea(point, marker.label.x - 75 - mul, marker.label.x + mul, graphMargin.getTop(), graphMargin.getBottom());
                    if (inArea) {
                        double distance = Math.abs(marker.label.x - 37.5 - point.x);
                        if (distance < minDistance) {
                            minDistance = distance;
                            minMarker = marker;
                        }
                    }
                }

                long frequency = marker.getFrequency();
                FrequencyMerge frequencyMerge = _settingsManager.getActiveFrequencyMerge();
                if (frequencyMerge != null && _settingsManager.getFrequencyMergesSplitView()) {
                    frequency = Util.virtualFrequencyToReal(_settingsManager, marker.getFrequency());
                }

                double valueXPosition = 0;
                int count = frequencyMerge != null ? frequencyMerge.ranges.size() : 1;
                // In the split view, the marker's x position is computed with the panel's own
                // range and scale; a failed range lookup leaves min 0 and scale 0.
                if (frequencyMerge != null && _settingsManager.getFrequencyMergesSplitView() && count > 1) {
                    long min = 0;
                    long defaultStep = _settingsManager.getDefaultStep().x;
                    double defaultStepCount = _settingsManager.getDefaultStepCount().x;
                    double scaleFactor = 0;
                    try {

                        FrequencyMergeRange range = frequencyMerge.ranges.get(k);
                        min = range.getStart();
                        long max = range.getStop();
                        scaleFactor = defaultStep * defaultStepCount / (max - min);

                    } catch (Exception ex) {

                    }

                    valueXPosition = getValueXPosition(frequency, min, defaultStep, defaultStepCount, scaleFactor, graphMargin);
                } else {
                    valueXPosition = getValueXPosition(frequency);

                }

                boolean inArea = isInArea(point, valueXPosition - mulX, valueXPosition + mulX, graphMargin.getTop(), graphMargin.getBottom());
                if (inArea) {
                    double distance = Math.abs(valueXPosition - point.x);
                    if (distance < minDistance) {
                        minDistance = distance;
                        minMarker = marker;
                    }
                }

            }
        } catch (Exception ex) {
            Log.i(TAG, ex.toString());
        }

        return minMarker;
    }

    /**
     * Clears every marker's selection, then selects the one with the same id, if any; null only
     * clears. Markers are redrawn either way, all under _lock.
     */
    private void selectMarker(Marker selectedMarker) {
        synchronized (_lock) {
            ArrayList<Marker> markers = _settingsManager.getMarkers();
            for (int i = 0; i < markers.size(); i++) {
                Marker marker = markers.get(i);
                setMarkerSelection(marker, false);
            }

            for (int i = 0; i < markers.size(); i++) {
                Marker marker = markers.get(i);
                if (selectedMarker != null && selectedMarker.id == marker.id) {
                    setMarkerSelection(marker, true);
                    updateMarkers();
                    return;
                }
            }

            updateMarkers();
        }
    }

    /**
     * Only sets the flag on the marker; redrawing is left to the caller.
     */
    @Override
    protected void setMarkerSelection(Marker marker, boolean value) {
        marker.setIsSelected(value);
    }

    /**
     * Returns the first selected marker, or null when there are no settings, no markers, no
     * selection or an exception.
     */
    private Marker getSelectedMarker() {

        synchronized (_lock) {
            if (_settingsManager != null) {
                try {
                    ArrayList<Marker> markers = _settingsManager.getMarkers();
                    if (markers != null) {
                        for (int i = 0; i < markers.size(); i++) {
                            Marker marker = markers.get(i);
                            if (marker.getIsSelected()) {
                                return marker;
                            }
                        }
                    }
                    return null;
                } catch (Exception ex) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Marker editing needs a program mode other than 4 and none of the automatic peak, multi-peak
     * or signal-track features switched on.
     */
    private boolean canEditsMarkers() {
        int gpm = ProgramModeManager.getInstance().getProgramMode();
        return gpm != 4
                && !_settingsManager.getAutoPeak()
                && !_settingsManager.getAutoSignalTrack()
                && !_settingsManager.getAutoMultiPeak();
    }

    private boolean isInHorizontalTouchPanel(PointD point) {
        return isTouchPanel(point, OrientationEnum.HORIZONTAL);
    }

    private boolean isInVerticalTouchPanel(PointD point) {
        return isTouchPanel(point, OrientationEnum.VERTICAL);
    }

    /**
     * In the split view, a point counts when it lies in the strip of any panel; otherwise only the
     * single plot's strip is tested.
     */
    private boolean isTouchPanel(PointD point, int orientation) {

        Margin totalMargin = _settingsManager.getTotalMargin();
        if (totalMargin == null) {
            return false;
        }

        PointD newPoint = new PointD(point.x, _height - point.y);
        FrequencyMerge frequencyMerge = _settingsManager.getActiveFrequencyMerge();
        int count = frequencyMerge != null ? frequencyMerge.ranges.size() : 1;
        if (frequencyMerge != null && _settingsManager.getFrequencyMergesSplitView() && count != 1) {
            int cols = 2;
            int maxCols = Math.round(count / cols) + (count % cols == 0 ? 0 : 1);
            int k = 0;

            for (int i = 0; i < cols; i++) {
                for (int j = 0; j < maxCols; j++) {
                    k++;
                    if (k <= count) {
                        Margin localTotalMargin = new Margin();
                        localTotalMargin.setLeft(totalMargin.getLeft() + ((totalMargin.getRight() - totalMargin.getLeft()) / maxCols) * j);
                        localTotalMargin.setRight(localTotalMargin.getLeft() + (totalMargin.getRight() - totalMargin.getLeft()) / maxCols);

                        localTotalMargin.setTop(totalMargin.getTop() - ((totalMargin.getTop() - totalMargin.getBottom()) / cols) * i);
                        localTotalMargin.setBottom(localTotalMargin.getTop() - (totalMargin.getTop() - totalMargin.getBottom()) / cols);

                        Margin graphMargin = Util.recalculateGraphMargin(localTotalMargin, _settingsManager);

                        if (isInTouchPanel(graphMargin, newPoint, orientation)) {
                            return true;
                        }
                    }
                }
            }

            return false;
        } else {
            Margin graphMargin = _settingsManager.getGraphMargin();
            return isInTouchPanel(graphMargin, newPoint, orientation);
        }
    }

    /**
     * The horizontal strip spans the plot width, from 5% of the plot height below its bottom to
     * 20% above it. With bottom 100 and top 500, that is y 80 to 180. The vertical strip runs from
     * 5% of the width left of the plot to 10% inside it.
     */
    private boolean isInTouchPanel(Margin graphMargin, PointD newPoint, int orientation) {
        if (orientation == OrientationEnum.HORIZONTAL) {
            return graphMargin != null && isInArea(newPoint, graphMargin.getLeft(), graphMargin.getRight(), graphMargin.getBottom() - (graphMargin.getTop() - graphMargin.getBottom()) * 0.05, graphMargin.getBottom() + (graphMargin.getTop() - graphMargin.getBottom()) * 0.20);
        } else {
            return graphMargin != null && isInArea(newPoint, graphMargin.getLeft() - (graphMargin.getRight() - graphMargin.getLeft()) * 0.05, graphMargin.getLeft() + (graphMargin.getRight() - graphMargin.getLeft()) * 0.10, graphMargin.getBottom(), graphMargin.getTop());
        }
    }

    /**
     * Returns the one-based number of the split-view cell holding the point, counting the top row
     * first. It tests whole cell bounds, not the inner plot margins, and returns -1 outside every
     * cell or when the view is not split.
     */
    private int getRangeIndex(PointD point) {
        FrequencyMerge frequencyMerge = _settingsManager.getActiveFrequencyMerge();
        int count = frequencyMerge != null ? frequencyMerge.ranges.size() : 1;
        if (frequencyMerge != null && _settingsManager.getFrequencyMergesSplitView() && count > 1) {
            Margin totalMargin = _settingsManager.getTotalMargin();
            if (totalMargin == null) {
                return -1;
            }

            int cols = 2;
            int maxCols = Math.round(count / cols) + (count % cols == 0 ? 0 : 1);
            int k = 0;

            for (int i = 0; i < cols; i++) {
                for (int j = 0; j < maxCols; j++) {
                    k++;
                    if (k <= count) {
                        Margin localTotalMargin = new Margin();
                        localTotalMargin.setLeft(totalMargin.getLeft() + ((totalMargin.getRight() - totalMargin.getLeft()) / maxCols) * j);
                        localTotalMargin.setRight(localTotalMargin.getLeft() + (totalMargin.getRight() - totalMargin.getLeft()) / maxCols);
                        localTotalMargin.setTop(totalMargin.getTop() - ((totalMargin.getTop() - totalMargin.getBottom()) / cols) * i);
                        localTotalMargin.setBottom(localTotalMargin.getTop() - (totalMargin.getTop() - totalMargin.getBottom()) / cols);


                        PointD newPoint = new PointD(point.x, _height - point.y);
                        boolean inArea = isInArea(newPoint, localTotalMargin.getLeft(), localTotalMargin.getRight(), localTotalMargin.getTop(), localTotalMargin.getBottom());

                        if (inArea) {
                            return k;
                        }
                    }
                }
            }

            return -1;
        }

        return -1;
    }

    /**
     * Sets the receiver of touch start and end notices.
     */
    public void initTouchEventHandler(Handler handler) {
        _touchEventHandler = handler;
    }

    /**
     * A start (0) cancels any pending end and is delivered at once. Any other value re-arms a
     * single delayed end. For example, ends requested at 0 ms and 200 ms give one delivery at 500
     * ms.
     */
    private void sendTouchEvent(int event) {
        if (event == 0) {
            _sendTouchEndEventHandler.removeCallbacks(_sendTouchEndEventRunnable);
            if (_touchEventHandler != null) {
                _touchEventHandler.sendEmptyMessage(event);
            }
        } else {

            _sendTouchEndEventHandler.removeCallbacks(_sendTouchEndEventRunnable);
            _sendTouchEndEventHandler.postDelayed(_sendTouchEndEventRunnable, SEND_TOUCH_END_EVENT_TASK_TIME_OUT);

        }
    }

    /**
     * Delayed end task: sends message 1 if a receiver is set, and always saves settings.
     */
    private final Handler _sendTouchEndEventHandler = new Handler();
    private final Runnable _sendTouchEndEventRunnable = new Runnable() {
        @Override
        public void run() {
            if (_touchEventHandler != null) {

                if (_settingsManager.TOUCH_EVENTS_LOG_ENABLE) {
                    Log.i(TAG, "sendEmptyMessage(TouchEventEnum.TOUCH_END)");
                }

                _touchEventHandler.sendEmptyMessage(1);
            } else {
                if (_settingsManager.TOUCH_EVENTS_LOG_ENABLE) {
                    Log.i(TAG, "_touchEventHandler == null");
                }
            }

            _settingsManager.saveSettings();
        }
    };

    /**
     * In generator mode, re-centres the horizontal window on the generator frequency at the
     * current scale. For example, a generator at 1000 with span 200 springs the minimum to 900.
     */
    private final Handler _scrollStopHandler = new Handler();
    private final Runnable _scrollStopRunnable = new Runnable() {
        @Override
        public void run() {
            int gpm = ProgramModeManager.getInstance().getProgramMode();

            if (ProgramModeManager.isGenerator(gpm)) {
                _settingsManager.updateTrackingGeneratorFrequency();
                long generatorFrequency = _settingsManager.getTrackingGeneratorFrequencyLongValue();
                long c = _settingsManager.getCenterLongValue();
                long span = _settingsManager.getSpanLongValue();
                double sf = _settingsManager.getScaleFactor(OrientationEnum.HORIZONTAL);

                if (generatorFrequency != c) {
                    spring(OrientationEnum.HORIZONTAL, false, LINE_ALGORITHM, generatorFrequency - span / 2, sf);
                }
            }
        }
    };

    /**
     * Last tracking-generator state seen. A change sets the base class flag; every message,
     * changed or not, re-snaps both axes.
     */
    private boolean _trackingGeneratorState;
    private final Handler _trackingGeneratorStateChangeHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (_trackingGeneratorState != _settingsManager.getTrackingGenerator()) {
                _trackingGeneratorState = _settingsManager.getTrackingGenerator();

                _trackingGeneratorStateChanged = true;
            }

            scrollStop(OrientationEnum.HORIZONTAL, false);
            scrollStop(OrientationEnum.VERTICAL, false);

            return true;
        }
    });

    /**
     * Converts density-independent units to pixels through the shared geometry helper.
     */
    private int dpToPx(int dxValue) {
        return GuiGeometryUtil.getInstance().dpToPx(dxValue);
    }
}
