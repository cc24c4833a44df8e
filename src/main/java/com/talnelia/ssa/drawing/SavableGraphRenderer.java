/*
 * Connects the shared graph component to a JOGL canvas and Swing mouse input, and reads and writes
 * the program's files. On the GL side, init makes the text renderers and, once the settings exist,
 * sets up the graph's managers; reshape sizes the viewport and projection and then unmutes the
 * settings; display clears the canvas and draws a frame. Mouse events are turned into press,
 * scroll, fling, long-press, double-tap and pinch calls, each queued in order onto one gesture
 * thread. The load and save methods move values between files and the settings manager, then
 * rebuild the view through refresh. Until init(SettingsManager, Handler) has run, the GL callbacks
 * only clear the canvas.
 */
package com.talnelia.ssa.drawing;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLEventListener;
import com.talnelia.ssa.lib.drawing.data.Color4f;
import com.talnelia.ssa.lib.drawing.data.GraphViewMeteringData;
import com.talnelia.ssa.lib.drawing.data.Margin;
import com.talnelia.ssa.lib.drawing.data.PointD;
import com.talnelia.ssa.lib.drawing.enums.OrientationEnum;
import com.talnelia.ssa.lib.drawing.enums.TouchEventEnum;
import com.talnelia.ssa.lib.drawing.graphComponent.SavableGraphComponent;
import com.talnelia.ssa.lib.entries.MeteringData;
import com.talnelia.ssa.lib.events.Handler;
import com.talnelia.ssa.lib.managers.MeteringDataManager;
import com.talnelia.ssa.lib.managers.SettingsManager;
import com.talnelia.ssa.lib.managers.components.TrackingSettings;
import com.talnelia.ssa.lib.managers.components.data.enums.NormalizationType;
import com.talnelia.ssa.lib.managers.dataManager.DataManager;
import com.talnelia.ssa.lib.managers.enums.MeteringDataListTypeEnum;
import com.talnelia.ssa.lib.renderers.data.FrequencyBand;
import com.talnelia.ssa.lib.renderers.data.FrequencyMerge;
import com.talnelia.ssa.lib.utils.log.Log;
import com.talnelia.ssa.managers.DesktopSettingsManager;
import org.apache.commons.io.FilenameUtils;

import javax.swing.SwingUtilities;
import javax.swing.Timer;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The graph of the desktop program: draws the graph component on a GL canvas, turns the mouse into the component's
 * touch gestures, and keeps the settings, trace, region and preset files.
 *
 * Files (UTF-8 text; the first line names the kind):
 * - settings (~/.ssa/settings.properties, "#ssa settings") and presets ("#ssa preset"): java.util.Properties,
 *   see {@link DesktopSettingsManager}; the settings also hold the regions as frequencyBand.N entries;
 * - trace files ("#ssa trace"): key=value lines (traceType, measurementType, frequencyOffset, refOffset, attenuation,
 *   start, stop, frequencyBand), then one line a point: frequency;amplitude;avgAmplitude;minHoldAmplitude;
 *   maxHoldAmplitude;s21Normalization;shortNormalization;openNormalization;loadNormalization (Hz and 1/100 dB);
 * - region files ("#ssa regions"): frequencyBand lines;
 * - frequency merges: the ".fmf" files of {@link FrequencyMerge}.
 * A frequency band is written start;stop;AARRGGBB;title.
 */
public class SavableGraphRenderer extends SavableGraphComponent implements GLEventListener, MouseListener, MouseMotionListener, MouseWheelListener {

    private static final String TAG = SavableGraphRenderer.class.getSimpleName();

    private static final String TRACE_KIND = "ssa trace";
    private static final String REGIONS_KIND = "ssa regions";
    private static final String FREQUENCY_MERGE_EXTENSION = "fmf";
    private static final String FREQUENCY_BAND_KEY = "frequencyBand";
    /**
     * Written as the line before the points; loadTraceFile skips a line equal to it.
     */
    private static final String TRACE_COLUMNS = "frequency;amplitude;avgAmplitude;minHoldAmplitude;maxHoldAmplitude;s21Normalization;shortNormalization;openNormalization;loadNormalization";
    /**
     * Must match the column count in TRACE_COLUMNS; loadTraceFile rejects a point line with any
     * other count.
     */
    private static final int TRACE_COLUMN_COUNT = 9;
    /**
     * save() runs when the save handler receives a message with this code.
     */
    private static final int NEED_SAVE_MESSAGE = 1;

    /**
     * Milliseconds a press must be held without moving before onLongPress fires.
     */
    private static final int LONG_PRESS_TIME_OUT = 500;
    /**
     * Pixels the mouse may move from the press point before a drag counts as a scroll.
     */
    private static final double TOUCH_SLOP = 8;
    /**
     * Milliseconds of drag samples used for the release velocity.
     */
    private static final long FLING_SAMPLES_TIME = 100;
    /**
     * Zoom per wheel notch: in by 1.2, out by 1/1.2.
     */
    private static final double WHEEL_SCALE_FACTOR = 1.2;
    /**
     * Longest spacing, in pixels, of the two synthetic pinch points in wheelScale.
     */
    private static final double WHEEL_PINCH_DISTANCE = 100;

    private final GLShapesRenderer _glShapesRenderer = new GLShapesRenderer();

    private final FontLabelManager _gridFontLabelManager = new FontLabelManager(new Font(Font.SANS_SERIF, Font.PLAIN, 12));
    private final FontLabelManager _generatorLabelsFontLabelManager = new FontLabelManager(new Font(Font.SANS_SERIF, Font.BOLD, 14));
    private final FontLabelManager _dynamicRangeExceededLabelsFontLabelManager = new FontLabelManager(new Font(Font.SANS_SERIF, Font.BOLD, 14));
    private final FontLabelManager _generatorValueLabelsFontLabelManager = new FontLabelManager(new Font(Font.SANS_SERIF, Font.PLAIN, 14));
    private final FontLabelManager _regionsFontLabelManager = new FontLabelManager(new Font(Font.SANS_SERIF, Font.PLAIN, 12));
    private final FontLabelManager _markersFontLabelManager = new FontLabelManager(new Font(Font.SANS_SERIF, Font.PLAIN, 12));
    private final FontLabelManager _markersTableFontLabelManager = new FontLabelManager(new Font(Font.SANS_SERIF, Font.PLAIN, 12));
    /**
     * Lets init and dispose create and release every text renderer together when the GL context
     * changes.
     */
    private final FontLabelManager[] _fontLabelManagers = {
            _gridFontLabelManager, _generatorLabelsFontLabelManager, _dynamicRangeExceededLabelsFontLabelManager,
            _generatorValueLabelsFontLabelManager, _regionsFontLabelManager, _markersFontLabelManager, _markersTableFontLabelManager
    };

    // The settings share the background colour object and change its alpha, so the clear colour is kept apart
    private final float[] _clearColor = new float[3];
    /**
     * Set only by createSurface and never cleared, so the graph's managers are set up once even
     * when the canvas gets a new context.
     */
    private boolean _surfaceCreated;

    // Gestures change the view and rebuild it, which takes long: they run in order on their own thread
    private final ExecutorService _gestureExecutor = Executors.newSingleThreadExecutor(runnable -> {
        // A daemon thread, so a queued gesture does not keep the JVM running at exit.
        Thread thread = new Thread(runnable, "SavableGraphRenderer Gestures");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * A Swing timer fires on the event thread and is set not to repeat; each press restarts it.
     */
    private final Timer _longPressTimer;
    private boolean _pressed;
    private boolean _moved;
    private PointD _pressPoint;
    private PointD _lastScrollPoint;
    /**
     * Samples of {time in ms, x, y} in surface pixels, trimmed to the last FLING_SAMPLES_TIME.
     */
    private final ArrayDeque<long[]> _dragSamples = new ArrayDeque<>();

    public SavableGraphRenderer() {
        super();

        // Only one shot per press; mouseDragged and mouseReleased stop it.
        _longPressTimer = new Timer(LONG_PRESS_TIME_OUT, e -> onLongPress());
        _longPressTimer.setRepeats(false);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // region Wiring
    ///////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void init(SettingsManager settingsManager, Handler graphHandler) {
        // The grid is laid out in the surface's margin, which the first reshape gives: the settings hold their
        // change messages until then, so that the surface is sized before they are handled
        settingsManager.setMuteMode(true);
        super.init(settingsManager, graphHandler);

        // The TOUCH_START and TOUCH_END messages are passed on to the data manager; other messages
        // are consumed and ignored.
        initTouchEventHandler(new Handler(message -> {
            // the data manager is set after the graph: look it up when a gesture starts or ends
            DataManager dataManager = _settingsManager.getDataManager();
            if (dataManager == null)
                return true;

            if (message.what == TouchEventEnum.TOUCH_START)
                dataManager.onTouchStart();
            else if (message.what == TouchEventEnum.TOUCH_END)
                dataManager.onTouchEnd();
            return true;
        }));

        _settingsManager.initSaveHandler(new Handler(message -> {
            if (message.what == NEED_SAVE_MESSAGE)
                save();
            return true;
        }));

        // Goes through the override so that _clearColor gets black too.
        setBackgroundColor(new Color4f(0, 0, 0, 1));
        initGLShapesRenderer(_glShapesRenderer);
    }

    @Override
    public void setBackgroundColor(Color4f color) {
        // Alpha is not copied: display clears with alpha 1 whatever the settings do to it.
        _clearColor[0] = color.red;
        _clearColor[1] = color.green;
        _clearColor[2] = color.blue;

        super.setBackgroundColor(color);
    }

    @Override
    public void resetSettings() {
        super.resetSettings();

        // Saved before the messages are sent, so the file holds the defaults.
        save();

        // the defaults are set without their setters' messages: the panels show them now
        for (String paramName : new String[] { "ref", "att", "refOffset", "scale", "frequencyOffset", "start", "span", "center" })
            _settingsManager.sendViewInfoChangeMessage(paramName);
    }

    // endregion

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // region GL
    ///////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void init(GLAutoDrawable drawable) {
        // a canvas made again gets a new context: only the text renderers belong to it
        for (FontLabelManager fontLabelManager : _fontLabelManagers) {
            // Each text renderer is bound to one context, so they are remade on every GL init.
            fontLabelManager.initGL();
        }

        // Sets up the managers when the settings arrived before the canvas; reshape calls it too.
        createSurface();
    }

    private void createSurface() {
        // Without settings there is nothing to set up yet; the next reshape tries again.
        if (_surfaceCreated || _settingsManager == null)
            return;

        initGridLabelManager(_gridFontLabelManager, _generatorLabelsFontLabelManager, _dynamicRangeExceededLabelsFontLabelManager, _generatorValueLabelsFontLabelManager);
        initRegionsFontLabelManager(_regionsFontLabelManager);
        initMarkersFontLabelManager(_markersFontLabelManager);
        initMarkersTableFontLabelManager(_markersTableFontLabelManager);
        initGraphViewManagers();
        onSurfaceCreated();

        _surfaceCreated = true;
    }

    @Override
    public void reshape(GLAutoDrawable drawable, int x, int y, int width, int height) {
        // A reshape can come before init(SettingsManager, Handler) has run; the surface is then
        // made here once settings exist.
        createSurface();
        if (!_surfaceCreated)
            return;

        drawable.getGL().glViewport(0, 0, width, height);

        setWidth(width);
        setHeight(height);
        // The projection maps pixels, y up, to clip space; see ortho.
        setProjectionAndViewMatrix(ortho(width, height));

        // The margin is known only now, so the settings are unmuted after it is computed and the
        // messages they held are handled with a sized surface.
        recalculateMargin();
        _settingsManager.setMuteMode(false);
        onSurfaceChanged();
    }

    @Override
    public void display(GLAutoDrawable drawable) {
        GL2 gl = drawable.getGL().getGL2();

        // Alpha is always 1, so the background is opaque whatever alpha the settings hold.
        gl.glClearColor(_clearColor[0], _clearColor[1], _clearColor[2], 1f);
        gl.glClear(GL.GL_COLOR_BUFFER_BIT);
        gl.glEnable(GL.GL_BLEND);
        gl.glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);

        // The canvas is cleared even before the surface exists, so the background shows from the
        // first frame.
        if (!_surfaceCreated)
            return;

        try {
            // A failing frame is logged instead of ending the GL callback, so later frames still
            // draw.
            onDrawFrame();
        } catch (Exception e) {
            Log.e(TAG, e);
        }
    }

    @Override
    public void dispose(GLAutoDrawable drawable) {
        for (FontLabelManager fontLabelManager : _fontLabelManagers) {
            fontLabelManager.disposeGL();
        }
    }

    /**
     * Column-major orthographic projection of the pixel space (0, 0)-(width, height), y up.
     */
    private static float[] ortho(int width, int height) {
        // Example: width 800 gives an x scale of 2/800, so pixel 0 maps to -1 and pixel 800 to 1;
        // Math.max keeps a zero-sized surface from dividing by zero.
        return new float[] {
                2f / Math.max(width, 1), 0, 0, 0,
                0, 2f / Math.max(height, 1), 0, 0,
                0, 0, -1, 0,
                -1, -1, 0, 1
        };
    }

    // endregion

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // region Mouse
    ///////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void mousePressed(MouseEvent e) {
        // Only the left button starts a gesture; others leave the press state untouched.
        if (!SwingUtilities.isLeftMouseButton(e))
            return;

        PointD point = toPoint(e);
        _pressed = true;
        _moved = false;
        _pressPoint = point;
        _lastScrollPoint = point;
        _dragSamples.clear();
        // The first drag sample, so a drag has a start point for the velocity.
        _dragSamples.add(new long[] { e.getWhen(), Math.round(point.x), Math.round(point.y) });

        // Queued before any scroll or release this press causes, and the single gesture thread
        // keeps that order.
        post(() -> actionDown(point));
        _longPressTimer.restart();
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        if (!_pressed)
            return;

        PointD point = toPoint(e);
        _dragSamples.add(new long[] { e.getWhen(), Math.round(point.x), Math.round(point.y) });
        // Drops samples older than 100 ms but keeps at least two, e.g. samples at 0, 40 and 90
        // plus one at 150 leave those at 90 and 150.
        while (_dragSamples.size() > 2 && e.getWhen() - _dragSamples.peekFirst()[0] > FLING_SAMPLES_TIME) {
            _dragSamples.pollFirst();
        }

        // E.g. a move of (5, 5) is about 7.07 pixels, within the slop, so nothing happens; once
        // past the slop every later drag scrolls, however small.
        if (!_moved && Math.hypot(point.x - _pressPoint.x, point.y - _pressPoint.y) <= TOUCH_SLOP)
            return;

        _moved = true;
        _longPressTimer.stop();

        // a scroll distance is the previous position minus the current one
        double distanceX = _lastScrollPoint.x - point.x;
        double distanceY = _lastScrollPoint.y - point.y;
        // Later distances are measured from here, so each scroll is incremental.
        _lastScrollPoint = point;

        post(() -> scroll(distanceX, distanceY));
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        // Ignores other buttons and a release without a press of our own.
        if (!SwingUtilities.isLeftMouseButton(e) || !_pressed)
            return;

        // Stopped first so a long press cannot fire after the release.
        _longPressTimer.stop();
        _pressed = false;

        PointD point = toPoint(e);
        post(() -> actionUp(point));

        if (_moved) {
            // Only a drag can fling; a null velocity means the mouse stood still before the
            // release.
            double[] velocity = getVelocity(e.getWhen(), point);
            if (velocity != null)
                post(() -> fling(velocity[0], velocity[1]));
        }
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        // Both clicks of a double click also ran their own press and release before this.
        if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2) {
            PointD point = toPoint(e);
            post(() -> doubleTap(point));
        }
    }

    @Override
    public void mouseEntered(MouseEvent e) {
    }

    @Override
    public void mouseExited(MouseEvent e) {
    }

    @Override
    public void mouseMoved(MouseEvent e) {
    }

    /**
     * The wheel zooms as a pinch on the axis strip under the cursor (the vertical one when the cursor is on it),
     * about the cursor: up zooms in.
     */
    @Override
    public void mouseWheelMoved(MouseWheelEvent e) {
        // Negative values mean the wheel turned up, away from the user, which zooms in.
        double rotation = e.getPreciseWheelRotation();
        if (rotation == 0)
            return;

        PointD point = toPoint(e);
        // E.g. one notch up gives 1.2 and one notch down gives about 0.833.
        double factor = rotation < 0 ? WHEEL_SCALE_FACTOR : 1 / WHEEL_SCALE_FACTOR;
        post(() -> wheelScale(point, factor));
    }

    private void onLongPress() {
        // The timer may still fire after a release or a drag has started, so both are checked.
        if (!_pressed || _moved)
            return;

        PointD point = _pressPoint;
        post(() -> longPress(point));
    }

    /**
     * Runs on the gesture thread and fakes a two-finger pinch whose spacing changes by the factor,
     * so the component's own pinch handling does the zoom.
     */
    private void wheelScale(PointD point, double factor) {
        if (_settingsManager == null)
            return;

        Margin graphMargin = _settingsManager.getGraphMargin();
        if (graphMargin == null)
            return;

        double left = graphMargin.getLeft();
        double right = graphMargin.getRight();
        double top = graphMargin.getTop();
        double bottom = graphMargin.getBottom();
        double height = getHeight();
        // The margins are compared in y-up pixels, so the y-down cursor is flipped.
        double y = height - point.y;

        // The vertical strip spans 5% of the graph width left of its left edge to 10% right of it,
        // e.g. left 100 and right 900 give x from 60 to 180.
        boolean vertical = _settingsManager.getVerticalScaleEnable()
                && point.x >= left - (right - left) * 0.05 && point.x <= left + (right - left) * 0.10
                && y >= bottom && y <= top;

        double length = vertical ? top - bottom : right - left;
        // E.g. an 800-pixel-wide graph gives min(100, 200) = 100, and zooming in gives 120.
        double distance = Math.min(WHEEL_PINCH_DISTANCE, length / 4);
        double newDistance = distance * factor;
        // Keeps both spacings inside the strip: with left 100, right 900, a cursor at x 120 and
        // half 61, the centre becomes max(161, min(839, 120)) = 161.
        double half = Math.max(distance, newDistance) / 2 + 1;
        double min = vertical ? bottom : left;
        double max = vertical ? top : right;
        double center = Math.max(min + half, Math.min(max - half, vertical ? y : point.x));

        PointD point1;
        PointD point2;
        PointD newPoint1;
        PointD newPoint2;
        if (vertical) {
            // 2.5% of the width right of the left edge, inside the vertical strip.
            double x = left + (right - left) * 0.025;
            point1 = new PointD(x, height - (center - distance / 2));
            point2 = new PointD(x, height - (center + distance / 2));
            newPoint1 = new PointD(x, height - (center - newDistance / 2));
            newPoint2 = new PointD(x, height - (center + newDistance / 2));
        } else {
            // just below the graph: on the horizontal strip, off the vertical one
            double screenY = height - (bottom - (top - bottom) * 0.025);
            point1 = new PointD(center - distance / 2, screenY);
            point2 = new PointD(center + distance / 2, screenY);
            newPoint1 = new PointD(center - newDistance / 2, screenY);
            newPoint2 = new PointD(center + newDistance / 2, screenY);
        }

        // The same order as a real pinch: both fingers down, a scale at the old spacing to set the
        // reference, one at the new spacing, then both up in reverse order.
        actionDown(point1);
        actionPointerDown(point2);
        scale(point1, point2);
        scale(newPoint1, newPoint2);
        actionPointerUp(newPoint2);
        actionUp(newPoint1);
    }

    /**
     * The velocity in pixels a second over the last drag samples, or null when the mouse stood still before the release.
     */
    private double[] getVelocity(long time, PointD point) {
        long[] first = _dragSamples.peekFirst();
        long[] last = _dragSamples.peekLast();
        // If the last sample is more than 100 ms before the release, the mouse stood still, so
        // there is no fling; when first is non-null, last is too.
        if (first == null || time - last[0] > FLING_SAMPLES_TIME)
            return null;

        long duration = time - first[0];
        if (duration <= 0)
            return null;

        // E.g. the first sample at x 100 and t 1000, and a release at x 300 and t 1100, give 200 *
        // 1000 / 100 = 2000 pixels a second.
        return new double[] { (point.x - first[1]) * 1000.0 / duration, (point.y - first[2]) * 1000.0 / duration };
    }

    /**
     * The event's position in surface pixels (they differ from the component's units on a scaled screen), y down.
     */
    private PointD toPoint(MouseEvent e) {
        Component component = e.getComponent();
        double scaleX = 1;
        double scaleY = 1;
        // E.g. a surface 1600 wide in a component 800 wide gives a scale of 2; with an unsized
        // surface or component the event's coordinates are used as they are.
        if (component != null && component.getWidth() > 0 && component.getHeight() > 0 && getWidth() > 0 && getHeight() > 0) {
            scaleX = (double) getWidth() / component.getWidth();
            scaleY = (double) getHeight() / component.getHeight();
        }
        return new PointD(e.getX() * scaleX, e.getY() * scaleY);
    }

    private void post(Runnable gesture) {
        // A failing gesture is caught and logged here, so the gestures queued after it still run
        // in order.
        _gestureExecutor.execute(() -> {
            try {
                gesture.run();
            } catch (Exception e) {
                Log.e(TAG, e);
            }
        });
    }

    // endregion

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // region Stream
    ///////////////////////////////////////////////////////////////////////////////////////////////

    public void receiveStreamDataStart() {
        onStreamBegin();
    }

    /**
     * A whole sweep as amplitudes in dBm, spread evenly over the shown frequency range.
     */
    public void receiveVectorData(ArrayList<Double> data) {
        if (data == null || data.isEmpty() || _settingsManager == null)
            return;

        // The shown range in the settings' units; the sweep is spread over it regardless of its
        // own frequencies.
        long start = _settingsManager.getMin(OrientationEnum.HORIZONTAL);
        long stop = _settingsManager.getMax(OrientationEnum.HORIZONTAL);
        // Amplitudes are stored as longs scaled by the vertical divider, e.g. -42.37 dBm with a
        // divider of 100 becomes -4237.
        long divider = _settingsManager.getDivider(OrientationEnum.VERTICAL);
        int count = data.size();

        for (int i = 0; i < count; i++) {
            // E.g. start 1000, stop 2000 and 5 points give 1000, 1250, 1500, 1750 and 2000; a
            // single point goes to start, which avoids dividing by zero.
            long frequency = count == 1 ? start : start + Math.round((double) (stop - start) * i / (count - 1));
            updateData(frequency, Math.round(data.get(i) * divider));
        }

        // Ends the stream that receiveStreamDataStart began with onStreamBegin.
        onStreamEnd();
    }

    // endregion

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // region Settings
    ///////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Loads the saved settings; updateView also rebuilds the graph at once (it is built anyway when its surface is ready).
     */
    public void load(boolean updateView) {
        if (_settingsManager == null)
            return;

        // When no values come back, the else branch gives the location's default regions.
        Properties values = DesktopSettingsManager.readSettingsFile(DesktopSettingsManager.getSettingsFile(), DesktopSettingsManager.SETTINGS_KIND);
        if (values != null) {
            applySettings(values, DesktopSettingsManager.SETTINGS_KEYS, true);
        } else {
            // no settings yet: the regions are those of the location, as a reset of the regions makes them
            _settingsManager.initFrequencyBands();
        }

        // Runs whether or not a file was read.
        onSettingManagerInitComplete();

        if (updateView)
            refresh();
    }

    public void save() {
        if (_settingsManager == null)
            return;

        Properties values = new Properties();
        // Regions are not in SETTINGS_KEYS; they are added below as numbered entries.
        DesktopSettingsManager.writeValues(_settingsManager, values, DesktopSettingsManager.SETTINGS_KEYS);

        ArrayList<FrequencyBand> frequencyBands = _settingsManager.getFrequencyBands();
        for (int i = 0; i < frequencyBands.size(); i++) {
            // Indices run from 0 without gaps, which applySettings needs: it stops at the first
            // missing index.
            values.setProperty(FREQUENCY_BAND_KEY + "." + i, formatFrequencyBand(frequencyBands.get(i)));
        }

        try {
            DesktopSettingsManager.writeSettingsFile(DesktopSettingsManager.getSettingsFile(), DesktopSettingsManager.SETTINGS_KIND, values);
        } catch (IOException e) {
            Log.e(TAG, e);
        }
    }

    public void savePresetFile(String path, int type) {
        if (_settingsManager == null)
            return;

        Properties values = new Properties();
        DesktopSettingsManager.writeValues(_settingsManager, values, DesktopSettingsManager.PRESET_KEYS);

        try {
            // A bare file name goes to the preset folder; see resolve.
            DesktopSettingsManager.writeSettingsFile(resolve(path, _settingsManager.getPresetRootDirectory()), DesktopSettingsManager.PRESET_KIND, values);
        } catch (IOException e) {
            Log.e(TAG, e);
        }
    }

    private void loadPresetFile(File file) {
        Properties values = DesktopSettingsManager.readSettingsFile(file, DesktopSettingsManager.PRESET_KIND);
        if (values == null)
            return;

        // Presets carry no regions, so the settings' own regions stay unless the preset changes
        // their location.
        applySettings(values, DesktopSettingsManager.PRESET_KEYS, false);

        // the preset's values are the settings now
        save();
        refresh();
    }

    /**
     * Sets the values (the settings' fields, without their setters' side effects), then lets the graph, the panels
     * and the scan request follow them.
     */
    private void applySettings(Properties values, String[] keys, boolean withFrequencyBands) {
        // Taken before readValues, so that a location changed by the values can be detected below.
        String frequencyBandsLocation = _settingsManager.getRegionsLocation();

        DesktopSettingsManager.readValues(_settingsManager, values, keys);

        ArrayList<FrequencyBand> frequencyBands = new ArrayList<>();
        // Stops at the first missing index; a bad entry is skipped but those after it are still
        // read, and ids count only the kept bands.
        for (int i = 0; withFrequencyBands && values.getProperty(FREQUENCY_BAND_KEY + "." + i) != null; i++) {
            FrequencyBand frequencyBand = parseFrequencyBand(values.getProperty(FREQUENCY_BAND_KEY + "." + i), frequencyBands.size() + 1);
            if (frequencyBand != null)
                frequencyBands.add(frequencyBand);
        }

        // Regions from the file replace the current ones; a preset that changes the location
        // resets them to that location's defaults; otherwise they stay.
        if (!frequencyBands.isEmpty())
            applyFrequencyBands(frequencyBands);
        else if (!withFrequencyBands && !_settingsManager.getRegionsLocation().contentEquals(frequencyBandsLocation))
            _settingsManager.initFrequencyBands();

        String[] viewInfoNames = { "ref", "att", "refOffset", "scale", "frequencyOffset", "start", "span", "center" };
        for (String viewInfoName : viewInfoNames) {
            _settingsManager.sendViewInfoChangeMessage(viewInfoName);
        }
        // Lets the scan request follow the new values.
        _settingsManager.sendUpdateStreamEventMessage();
    }

    /**
     * Rebuilds the graph after the view or the data changed; before the surface has its size the graph has nothing to build.
     */
    private void refresh() {
        // A null total margin means the surface has not been sized yet; see reshape.
        if (_settingsManager.getTotalMargin() == null)
            return;

        update();
        redraw();
    }

    // endregion

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // region Files
    ///////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Loads a trace, region, preset or frequency merge file, by its kind.
     */
    public void loadFile(String path) {
        if (path == null || _settingsManager == null)
            return;

        File file = new File(path);

        // Decided by the extension alone, since merge files are not read by their first line.
        if (FREQUENCY_MERGE_EXTENSION.equalsIgnoreCase(FilenameUtils.getExtension(path))) {
            loadFrequencyMergeFile(file);
            return;
        }

        String kind = readKind(file);
        // The kind is the trimmed first line; readKind returns "" for missing or unreadable files,
        // which matches no kind.
        if (("#" + TRACE_KIND).contentEquals(kind))
            loadTraceFile(file);
        else if (("#" + REGIONS_KIND).contentEquals(kind))
            loadRegionFile(file);
        else if (("#" + DesktopSettingsManager.PRESET_KIND).contentEquals(kind))
            loadPresetFile(file);
        else
            Log.i(TAG, file.getName() + " is not a file the program reads");
    }

    /**
     * Saves the current sweep with its trace lists (and the tracking normalization while a tracking measurement runs);
     * type is the trace a loaded file shows: 0 the sweep, 1 average, 2 min hold, 3 max hold, 4 spreading power.
     */
    public void saveFile(String path, int type) {
        if (_settingsManager == null)
            return;

        ArrayList<GraphViewMeteringData> meteringData = new ArrayList<>();
        // A snapshot of all prepared points, from frequency 0 to Long.MAX_VALUE.
        MeteringDataManager.instance().fillMeteringDataSnapshot(meteringData, 0, 0, Long.MAX_VALUE, MeteringDataListTypeEnum.PREPARED);

        TrackingSettings trackingSettings = _settingsManager.getTrackingSettings();
        // -1 means no tracking measurement is running; every normalization column is then written
        // as 0.
        int measurementType = trackingSettings.isTrackingMeasurementInProcess() ? _settingsManager.getTrackingGeneratorMeasurementType() : -1;

        File file = resolve(path, _settingsManager.getFileRootDirectory());
        // PrintWriter swallows write errors, so checkError is tested before the file is closed.
        try (PrintWriter writer = createWriter(file)) {
            writer.println("#" + TRACE_KIND);
            writer.println("traceType=" + type);
            writer.println("measurementType=" + measurementType);
            writer.println("frequencyOffset=" + _settingsManager.getFrequencyOffsetLongValue());
            writer.println("refOffset=" + _settingsManager.getRefOffsetLongValue());
            writer.println("attenuation=" + _settingsManager.getAttenuationLongValue());
            writer.println("start=" + _settingsManager.getMin(OrientationEnum.HORIZONTAL));
            writer.println("stop=" + _settingsManager.getMax(OrientationEnum.HORIZONTAL));
            for (FrequencyBand frequencyBand : _settingsManager.getFrequencyBands()) {
                writer.println(FREQUENCY_BAND_KEY + "=" + formatFrequencyBand(frequencyBand));
            }

            writer.println(TRACE_COLUMNS);
            for (GraphViewMeteringData data : meteringData) {
                // Indexed by ordinal; only the four named types are written.
                long[] normalizations = new long[NormalizationType.values().length];
                if (measurementType >= 0) {
                    for (NormalizationType normalizationType : NormalizationType.values()) {
                        normalizations[normalizationType.ordinal()] = getNormalization(trackingSettings, data.frequency, normalizationType);
                    }
                }

                writer.println(data.frequency + ";" + data.amplitude + ";" + data.avgAmplitude + ";" + data.minHoldAmplitude + ";" + data.maxHoldAmplitude
                        + ";" + normalizations[NormalizationType.S21Normalization.ordinal()]
                        + ";" + normalizations[NormalizationType.ShortNormalization.ordinal()]
                        + ";" + normalizations[NormalizationType.OpenNormalization.ordinal()]
                        + ";" + normalizations[NormalizationType.LoadNormalization.ordinal()]);
            }

            if (writer.checkError())
                throw new IOException("Cannot write " + file.getName());
        } catch (IOException e) {
            Log.e(TAG, e);
        }
    }

    private static long getNormalization(TrackingSettings trackingSettings, long frequency, NormalizationType normalizationType) {
        try {
            // Kinds the current mode lacks come back as 0 rather than failing the save.
            return trackingSettings.getNormalization(frequency, normalizationType);
        } catch (RuntimeException e) {
            // a mode has only its own kinds of normalization
            return 0;
        }
    }

    /**
     * Shows a trace file as the loaded sweep, with the file's offsets, trace type, regions and limits; the view
     * goes to the file's range and comes back when the file is unloaded.
     */
    private void loadTraceFile(File file) {
        // null means the file is unreadable or not a trace; nothing changes then.
        ArrayList<String> lines = readLines(file, TRACE_KIND);
        if (lines == null)
            return;

        Properties header = new Properties();
        ArrayList<FrequencyBand> frequencyBands = new ArrayList<>();
        ArrayList<MeteringData> meteringData = new ArrayList<>();
        int traceType;
        int measurementType;
        long frequencyOffset;
        long refOffset;
        long attenuation;
        long start;
        long stop;

        try {
            for (String line : lines) {
                // Blank lines and the column line are skipped wherever they appear.
                if (line.trim().isEmpty() || line.trim().contentEquals(TRACE_COLUMNS))
                    continue;

                int separator = line.indexOf('=');
                // The key is what precedes the first '='; point lines contain none, and a line
                // starting with '=' is read as a point and rejected.
                if (separator > 0) {
                    String key = line.substring(0, separator).trim();
                    String value = line.substring(separator + 1);
                    // Band lines may repeat and are kept in order; for other repeated keys the
                    // last one wins.
                    if (key.contentEquals(FREQUENCY_BAND_KEY)) {
                        FrequencyBand frequencyBand = parseFrequencyBand(value, frequencyBands.size() + 1);
                        if (frequencyBand == null)
                            throw new IllegalArgumentException("Bad frequency band: " + value);
                        frequencyBands.add(frequencyBand);
                    } else {
                        header.setProperty(key, value.trim());
                    }
                    continue;
                }

                // Any bad number throws NumberFormatException, an IllegalArgumentException, so one
                // bad line rejects the whole file below.
                String[] columns = line.split(";");
                if (columns.length != TRACE_COLUMN_COUNT)
                    throw new IllegalArgumentException("Bad point: " + line);

                MeteringData data = new MeteringData();
                data.frequency = Long.parseLong(columns[0].trim());
                data.amplitude = Long.parseLong(columns[1].trim());
                data.avgAmplitude = Long.parseLong(columns[2].trim());
                data.minHoldAmplitude = Long.parseLong(columns[3].trim());
                data.maxHoldAmplitude = Long.parseLong(columns[4].trim());
                data.s21Normalization = Long.parseLong(columns[5].trim());
                data.shortNormalization = Long.parseLong(columns[6].trim());
                data.openNormalization = Long.parseLong(columns[7].trim());
                data.loadNormalization = Long.parseLong(columns[8].trim());
                meteringData.add(data);
            }

            // Missing keys take defaults: trace type 0 (the sweep), measurement -1, offsets,
            // attenuation and range 0.
            traceType = Integer.parseInt(header.getProperty("traceType", "0"));
            measurementType = Integer.parseInt(header.getProperty("measurementType", "-1"));
            frequencyOffset = Long.parseLong(header.getProperty("frequencyOffset", "0"));
            refOffset = Long.parseLong(header.getProperty("refOffset", "0"));
            attenuation = Long.parseLong(header.getProperty("attenuation", "0"));
            start = Long.parseLong(header.getProperty("start", "0"));
            stop = Long.parseLong(header.getProperty("stop", "0"));

            // Trace types 0 to 4 and measurement types -1 to 2 are accepted; anything else rejects
            // the file before the settings change.
            if (traceType < 0 || traceType > 4 || measurementType < -1 || measurementType > 2)
                throw new IllegalArgumentException("Bad trace or measurement type");
        } catch (IllegalArgumentException e) {
            Log.e(TAG, e);
            return;
        }

        // the limits of the file in the settings' own terms, i.e. without the offsets
        long minLimitY = _settingsManager.getMinLimit(OrientationEnum.VERTICAL) - _settingsManager.getRefOffsetLongValue();
        long maxLimitY = _settingsManager.getMaxLimit(OrientationEnum.VERTICAL) - _settingsManager.getRefOffsetLongValue();
        long minLimitX = _settingsManager.getMinLimit(OrientationEnum.HORIZONTAL) - _settingsManager.getFrequencyOffsetLongValue();
        long maxLimitX = _settingsManager.getMaxLimit(OrientationEnum.HORIZONTAL) - _settingsManager.getFrequencyOffsetLongValue();
        // With points, the horizontal limits become the first and last point frequencies as they
        // stand in the file, without the file's offset.
        if (!meteringData.isEmpty()) {
            minLimitX = meteringData.get(0).frequency - frequencyOffset;
            maxLimitX = meteringData.get(meteringData.size() - 1).frequency - frequencyOffset;
        }

        // Saved before anything changes, so unloadFile and restoreView can bring the view back.
        _settingsManager.saveState();

        _settingsManager.setFileFrequencyOffsetLongValue(frequencyOffset);
        _settingsManager.setFileRefOffsetLongValue(refOffset);
        _settingsManager.setFileAttenuationLongValue(attenuation);
        _settingsManager.setFileTraceType(traceType);
        _settingsManager.setFileMinLimit(OrientationEnum.HORIZONTAL, minLimitX);
        _settingsManager.setFileMaxLimit(OrientationEnum.HORIZONTAL, maxLimitX);
        _settingsManager.setFileMinLimit(OrientationEnum.VERTICAL, minLimitY);
        _settingsManager.setFileMaxLimit(OrientationEnum.VERTICAL, maxLimitY);
        _settingsManager.setLoadedFile(file);

        _settingsManager.clearFrequencyBandsFromFile();
        for (FrequencyBand frequencyBand : frequencyBands) {
            _settingsManager.addFrequencyBandFromFile(frequencyBand);
        }
        // File regions are used only when the file has any; otherwise the settings' own regions
        // stay shown.
        _settingsManager.setUseFrequencyBandsFromFile(!frequencyBands.isEmpty());

        // Uses the limits just set from the file.
        setHorizontalView(start, stop);

        applyLoadedFileData(meteringData, measurementType);

        // Does nothing if the surface is not sized yet.
        refresh();
    }

    /**
     * Shows the range from start to stop (frequencies with the offset), kept within the limits.
     */
    private void setHorizontalView(long start, long stop) {
        long minLimit = _settingsManager.getMinLimit(OrientationEnum.HORIZONTAL);
        long maxLimit = _settingsManager.getMaxLimit(OrientationEnum.HORIZONTAL);
        start = Math.max(start, minLimit);
        stop = Math.min(stop, maxLimit);
        // A range narrower than the minimum span, such as one lying outside the limits, shows the
        // whole limits instead.
        if (stop - start < _settingsManager.getMinSpan(OrientationEnum.HORIZONTAL)) {
            start = minLimit;
            stop = maxLimit;
        }
        if (stop <= start)
            return;

        // E.g. a default step of 1000000 with 10 steps over a 5000000 span gives a scale factor of
        // 2.
        double scaleFactor = _settingsManager.getDefaultStep(OrientationEnum.HORIZONTAL) * _settingsManager.getDefaultStepCount(OrientationEnum.HORIZONTAL) / (stop - start);
        _settingsManager.setScaleFactor(OrientationEnum.HORIZONTAL, scaleFactor);
        _settingsManager.setMin(OrientationEnum.HORIZONTAL, start);
    }

    public void unloadFile() {
        if (_settingsManager == null)
            return;

        _settingsManager.setLoadedFile(null);
        _settingsManager.setUseFrequencyBandsFromFile(false);
        _settingsManager.clearFrequencyBandsFromFile();
        // The loaded points go before the view comes back.
        clearData();

        // Restores only once no frequency merge remains active either.
        restoreView();

        refresh();
    }

    public void saveRegionFile(String path, int type) {
        if (_settingsManager == null)
            return;

        File file = resolve(path, _settingsManager.getRegionRootDirectory());
        try (PrintWriter writer = createWriter(file)) {
            writer.println("#" + REGIONS_KIND);
            for (FrequencyBand frequencyBand : _settingsManager.getFrequencyBands()) {
                writer.println(FREQUENCY_BAND_KEY + "=" + formatFrequencyBand(frequencyBand));
            }

            if (writer.checkError())
                throw new IOException("Cannot write " + file.getName());
        } catch (IOException e) {
            Log.e(TAG, e);
        }
    }

    /**
     * One bad line rejects the whole file, and the current regions stay.
     */
    private void loadRegionFile(File file) {
        ArrayList<String> lines = readLines(file, REGIONS_KIND);
        if (lines == null)
            return;

        ArrayList<FrequencyBand> frequencyBands = new ArrayList<>();
        for (String line : lines) {
            if (line.trim().isEmpty())
                continue;

            // Only frequencyBand= lines are accepted; ids count from 1 in file order.
            FrequencyBand frequencyBand = line.startsWith(FREQUENCY_BAND_KEY + "=") ? parseFrequencyBand(line.substring(FREQUENCY_BAND_KEY.length() + 1), frequencyBands.size() + 1) : null;
            if (frequencyBand == null) {
                Log.i(TAG, file.getName() + ": bad frequency band: " + line);
                return;
            }
            frequencyBands.add(frequencyBand);
        }

        applyFrequencyBands(frequencyBands);
    }

    private void loadFrequencyMergeFile(File file) {
        // A merge with no ranges is rejected before the view is saved or changed.
        if (new FrequencyMerge(file).ranges.isEmpty()) {
            Log.i(TAG, file.getName() + " holds no frequency range");
            return;
        }

        // Saved first, so unloadFrequencyMergeFile can bring the view back through restoreView.
        _settingsManager.saveState();
        _settingsManager.setActiveFrequencyMergeFile(file);
    }

    public void unloadFrequencyMergeFile() {
        if (_settingsManager == null)
            return;

        _settingsManager.setActiveFrequencyMergeFile(null);

        restoreView();
    }

    /**
     * Brings back the view saved when the first of a file and a frequency merge was loaded, once neither is.
     */
    private void restoreView() {
        // Returns early while a file or a merge is still active, or when
        // getMinXFrequencyMergeStart() is -1.
        if (_settingsManager.getFileLoaded() || _settingsManager.getActiveFrequencyMerge() != null || _settingsManager.getMinXFrequencyMergeStart() == -1)
            return;

        _settingsManager.loadState();
    }

    private static String formatFrequencyBand(FrequencyBand frequencyBand) {
        // E.g. 88000000;108000000;FF00FF00;FM; Locale.ROOT keeps the hex digits ASCII, and a null
        // title is written as empty.
        return frequencyBand.startFrequency + ";" + frequencyBand.stopFrequency + ";"
                + String.format(Locale.ROOT, "%08X", frequencyBand.getColor()) + ";" + (frequencyBand.title != null ? frequencyBand.title : "");
    }

    /**
     * A band of a list, with its id: its number in the list, from 1, as FrequencyBandsCreator numbers them.
     */
    private static FrequencyBand parseFrequencyBand(String value, int id) {
        // The limit of 4 keeps any ';' inside the title.
        String[] parts = value.split(";", 4);
        if (parts.length != 4)
            return null;

        try {
            FrequencyBand frequencyBand = new FrequencyBand();
            frequencyBand.id = id;
            frequencyBand.startFrequency = Long.parseLong(parts[0].trim());
            frequencyBand.stopFrequency = Long.parseLong(parts[1].trim());
            // Parsed as a long and then cast, so eight hex digits above 7FFFFFFF, such as
            // FF00FF00, fit where Integer.parseInt would overflow.
            frequencyBand.setColor((int) Long.parseLong(parts[2].trim(), 16));
            frequencyBand.title = parts[3];
            // A band whose stop is not above its start is rejected as null.
            return frequencyBand.stopFrequency > frequencyBand.startFrequency ? frequencyBand : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * A file name without a folder goes to the given folder.
     */
    private static File resolve(String path, String directory) {
        File file = new File(path);
        // Absolute paths, and a missing or empty folder, leave the path as given.
        return file.isAbsolute() || directory == null || directory.isEmpty() ? file : new File(directory, path);
    }

    private static PrintWriter createWriter(File file) throws IOException {
        // Made absolute so that a bare file name still has a parent folder to create.
        File directory = file.getAbsoluteFile().getParentFile();
        if (directory != null)
            directory.mkdirs();

        return new PrintWriter(Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8));
    }

    private static String readKind(File file) {
        // Directories and missing files give "", which matches no kind.
        if (!file.isFile())
            return "";

        try (BufferedReader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            String line = reader.readLine();
            return line != null ? line.trim() : "";
        } catch (IOException e) {
            Log.e(TAG, e);
            return "";
        }
    }

    /**
     * The lines after the first one, or null when the file cannot be read or is not of the kind.
     */
    private static ArrayList<String> readLines(File file, String kind) {
        try {
            ArrayList<String> lines = new ArrayList<>(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8));
            if (lines.isEmpty() || !lines.get(0).trim().contentEquals("#" + kind))
                return null;

            // The kind line is dropped, so callers see only the body.
            lines.remove(0);
            return lines;
        } catch (IOException e) {
            Log.e(TAG, e);
            return null;
        }
    }

    // endregion
}
