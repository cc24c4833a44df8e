package com.talnelia.ssa.drawing;

import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.GLProfile;
import com.jogamp.opengl.awt.GLCanvas;
import com.talnelia.ssa.lib.drawing.data.GraphViewMeteringData;
import com.talnelia.ssa.lib.drawing.graphComponent.managers.GraphViewMarkersManager;
import com.talnelia.ssa.lib.drawing.graphComponent.managers.GraphViewRegionsManager;
import com.talnelia.ssa.lib.events.Handler;
import com.talnelia.ssa.lib.managers.MeteringDataManager;
import com.talnelia.ssa.lib.managers.ProgramModeManager;
import com.talnelia.ssa.lib.managers.StringManager;
import com.talnelia.ssa.lib.managers.enums.MeteringDataListTypeEnum;
import com.talnelia.ssa.lib.managers.interfaces.IStreamReceiver;
import com.talnelia.ssa.managers.DesktopSettingsManager;
import com.talnelia.ssa.providers.StringManagerProvider;
import com.talnelia.ssa.providers.dataProviders.usb.SimulatedUsbDevices;

import stubs.device.SimulatedDevice;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import java.awt.AWTEvent;
import java.awt.Dimension;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The graph in a window, set up in the order MainActivity uses, with the user's home in a temporary folder, and the
 * simulated devices it may be connected to (run under a display, e.g. Xvfb; the devices need socat).
 */
final class GraphWindow {

    interface Condition {
        boolean holds() throws Exception;
    }

    JFrame frame;
    GLCanvas canvas;
    SavableGraphRenderer renderer;
    DesktopSettingsManager settingsManager;
    SimulatedUsbDevices devices;

    static GraphWindow open(GLEventListener... moreListeners) throws Exception {
        // This must run before the settings manager is built, so settings files land in a fresh
        // folder rather than the real home.
        System.setProperty("user.home", Files.createTempDirectory("ssa-home").toString());

        GraphWindow window = new GraphWindow();
        // Everything the graph touches is built on the event thread, in MainActivity's order:
        // settings, strings, canvas and renderer, then init and load.
        SwingUtilities.invokeAndWait(() -> {
            window.settingsManager = new DesktopSettingsManager();
            StringManager.instance().initStringManagerProvider(new StringManagerProvider());

            window.canvas = new GLCanvas(new GLCapabilities(GLProfile.getDefault()));
            window.renderer = new SavableGraphRenderer();
            window.canvas.addGLEventListener(window.renderer);
            window.canvas.addMouseListener(window.renderer);
            window.canvas.addMouseMotionListener(window.renderer);
            window.canvas.addMouseWheelListener(window.renderer);
            for (GLEventListener listener : moreListeners)
                window.canvas.addGLEventListener(listener);
            window.renderer.init(window.settingsManager, new Handler(message -> true));
            window.renderer.initServiceHandler(new Handler(message -> true), new Handler(message -> true));
            window.renderer.load(false);
            GraphViewRegionsManager.REGION_LEVEL_DELTA = 3;
            GraphViewMarkersManager.TABLE_LEVEL_DELTA = 2;
            GraphViewMarkersManager.MARKER_TABLE_FULL_LABEL_WIDTH_DELTA = 1.15f;
            GraphViewMarkersManager.MARKER_NAME_LENGTH_DELTA = 1.4f;

            window.canvas.setPreferredSize(new Dimension(800, 600));
            window.frame = new JFrame();
            window.frame.add(window.canvas);
            window.frame.pack();
            window.frame.setVisible(true);
        });

        // an analyzer is connected
        ProgramModeManager.getInstance().onDeviceConnect(1);
        // open returns only once the graph margin has been set.
        waitFor(() -> window.settingsManager.getGraphMargin() != null);
        return window;
    }

    /**
     * Starts a simulated device of each kind, holding the full program, and connects them with the graph's settings;
     * their stream goes to the graph, as MainActivity passes it on.
     */
    SimulatedUsbDevices connect(SimulatedDevice.Kind... kinds) throws IOException {
        devices = SimulatedUsbDevices.start(SimulatedDevice.Program.FULL, kinds);
        devices.connect(settingsManager, new IStreamReceiver() {
            @Override
            public void onStreamBegin() {
                renderer.onStreamBegin();
            }

            @Override
            public void onStreamEnd() {
                renderer.onStreamEnd();
            }

            @Override
            public void receiveStreamData(long frequency, long amplitude) {
                renderer.updateData(frequency, amplitude);
            }
        });
        return devices;
    }

    /**
     * Ends the devices and closes the window; its settings are no longer saved (the next window has a home of its own).
     */
    void close() throws Exception {
        if (devices != null) {
            devices.close();
        }
        // Later changes to this window's settings are handed to a handler that does nothing, so
        // they never write into its home.
        settingsManager.initSaveHandler(new Handler(message -> true));
        SwingUtilities.invokeAndWait(() -> frame.dispose());
    }

    void dispatch(AWTEvent event) throws Exception {
        SwingUtilities.invokeAndWait(() -> canvas.dispatchEvent(event));
    }

    /**
     * Waits for the messages already sent to be handled.
     */
    static void flushMessages() throws Exception {
        // An empty task queued behind the pending ones returns only after they have run.
        SwingUtilities.invokeAndWait(() -> { });
    }

    /**
     * Waits for the messages sent and the saves put off (a gesture's end saves 300 ms later) to be handled.
     */
    static void settle() throws Exception {
        // 400 ms outlasts the 300 ms delay of a gesture's save.
        Thread.sleep(400);
        flushMessages();
    }

    /** The points the graph shows from start to stop (Hz) that hold measured data. */
    static ArrayList<GraphViewMeteringData> shownTrace(long start, long stop) {
        ArrayList<GraphViewMeteringData> trace = new ArrayList<>();
        MeteringDataManager.instance().fillMeteringDataSnapshot(trace, 0, start, stop, MeteringDataListTypeEnum.PREPARED);
        // The snapshot may hold points outside start..stop and points without measured data; both
        // are dropped.
        trace.removeIf(point -> point.frequency < start || point.frequency > stop || !point.isActualData);
        return trace;
    }

    /** The highest point (frequency, amplitude in 0.01 dB) of the trace the graph shows from start to stop (Hz). */
    static long[] tracePeak(long start, long stop) {
        // An empty trace yields {0, Long.MIN_VALUE}, which fails every closeness check on the
        // amplitude.
        long[] peak = { 0, Long.MIN_VALUE };
        for (GraphViewMeteringData point : shownTrace(start, stop)) {
            if (point.amplitude > peak[1]) {
                peak = new long[] { point.frequency, point.amplitude };
            }
        }
        return peak;
    }

    static void waitFor(Condition condition) throws Exception {
        // The condition is polled every 50 ms for up to 10 s. A condition already true never
        // waits.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.holds()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(50);
        }
    }
}
