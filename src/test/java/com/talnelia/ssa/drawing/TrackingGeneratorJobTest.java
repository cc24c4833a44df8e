/*
 * Runs one connected universal device through the whole tracking-generator workflow, using a
 * single GraphWindow that connect opens and disconnect closes. The test changes settings through
 * the window's settings manager and starts or resets normalization and the S11 steps through its
 * renderer. It then polls TrackingSettings flags, the info label or the shown trace with
 * SimulatedUsbDevices.waitFor until each expected state appears. The steps run in a fixed order
 * because each one starts from the state the one before it left. traceRange turns the shown trace
 * into a lowest/highest pair, so the filter's response and the flattened trace can be told apart
 * by their spread.
 */
package com.talnelia.ssa.drawing;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnelia.ssa.lib.drawing.data.GraphViewMeteringData;
import com.talnelia.ssa.lib.drawing.graphComponent.TraceGraphComponent;
import com.talnelia.ssa.lib.events.Handler;
import com.talnelia.ssa.lib.managers.MeteringDataManager;
import com.talnelia.ssa.lib.managers.components.TrackingSettings;
import com.talnelia.ssa.managers.DesktopSettingsManager;
import com.talnelia.ssa.providers.dataProviders.usb.SimulatedUsbDevices;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.device.SimulatedDevice;

/**
 * Tracking sweeps of the universal device through the simulated device under test (a band-pass filter), their
 * normalization and the S11 short/open/load steps, started as the menu's codes 26-28 and 37-45 start them
 * (needs socat and a display).
 */
class TrackingGeneratorJobTest {
    /**
     * In Hz, 700 MHz to 1 300 MHz: the window that traceRange reads.
     */
    private static final long START = 700_000_000L;
    private static final long STOP = 1_300_000_000L;

    private static GraphWindow _window;

    @BeforeAll
    static void connect() throws Exception {
        _window = GraphWindow.open();
        _window.connect(SimulatedDevice.Kind.UNIVERSAL);
    }

    @AfterAll
    static void disconnect() throws Exception {
        _window.close();
    }

    /** The lowest and highest shown level (0.01 dB) from START to STOP. */
    private static long[] traceRange() {
        // Start values that the first point replaces in both slots; if no point falls in the
        // window, the pair keeps these values.
        long[] range = { Long.MAX_VALUE, Long.MIN_VALUE };
        for (GraphViewMeteringData point : GraphWindow.shownTrace(START, STOP)) {
            range[0] = Math.min(range[0], point.amplitude);
            range[1] = Math.max(range[1], point.amplitude);
        }
        return range;
    }

    @Test
    void normalizationFlattensTheTraceAndTheS11StepsRun() throws Exception {
        DesktopSettingsManager settings = _window.settingsManager;
        TrackingSettings trackingSettings = settings.getTrackingSettings();
        SimulatedUsbDevices.waitFor("the device's identity", () -> settings.getDeviceType(false) == 21);
        settings.setSpan(800);
        settings.setCenter(1_000);
        settings.setTrackingGenerator(true);
        // the label MainActivity shows, read again on each tracking state change
        String[] label = { "" };
        // Only the second handler's messages carry the label, read under
        // TraceGraphComponent.LABEL; the first handler accepts and drops every message.
        _window.renderer.initServiceHandler(new Handler(message -> true), new Handler(message -> {
            label[0] = message.getData().getString(TraceGraphComponent.LABEL);
            return true;
        }));
        settings.addTrackingGeneratorStateChangeHandler(new Handler(message -> {
            _window.renderer.updateInfoLabel();
            return true;
        }));

        // Reset during a normalization ends it, and the plain sweep goes on
        _window.renderer.normalizeTrackingGenerator();
        // Waiting for the in-progress flag makes the reset fall inside the normalization rather
        // than before it starts.
        SimulatedUsbDevices.waitFor("the normalization", trackingSettings::isNormalizingInProgress);
        _window.renderer.resetNormalizeTrackingGenerator();
        SimulatedUsbDevices.waitFor("the normalization's end", () -> !trackingSettings.isNormalizingInProgress());
        assertFalse(trackingSettings.isTrackingGeneratorModeNormalized());

        // sweeps a step takes (the analyzer calibration page's "Points")
        settings.setCalibrationMeteringNumber(2);
        // the filter's pass band and skirts
        SimulatedUsbDevices.waitFor("the filter's response", () -> {
            long[] range = traceRange();
            // In 0.01 dB, a spread above 2 000 (20 dB) with a peak above -2 500 (-25 dB); for
            // example, a peak at -1 000 over skirts at -6 000 gives a spread of 5 000 and passes.
            return range[1] - range[0] > 2_000L && range[1] > -2_500L;
        });

        _window.renderer.normalizeTrackingGenerator();
        SimulatedUsbDevices.waitFor("the normalization", trackingSettings::isTrackingGeneratorModeNormalized);
        // Drops the points gathered before normalization, so the flat check judges only sweeps
        // taken after it.
        MeteringDataManager.instance().clearData();
        SimulatedUsbDevices.waitFor("a flat trace", () -> {
            long[] range = traceRange();
            // Flat means the lowest and highest shown levels lie less than 800 apart, that is
            // under 8 dB.
            return range[1] - range[0] < 800L;
        });

        // The plain normalization is reset first, so the later normalized check can be met only by
        // the three S11 steps.
        _window.renderer.resetNormalizeTrackingGenerator();
        settings.setTrackingGeneratorMeasurementType(1);
        // Each step starts only after the previous one reports complete, and the mode counts as
        // normalized once all three are complete.
        _window.renderer.s11StartShortCalibration();
        SimulatedUsbDevices.waitFor("the short step", trackingSettings::isShortNormalizationComplete);
        _window.renderer.s11StartOpenCalibration();
        SimulatedUsbDevices.waitFor("the open step", trackingSettings::isOpenNormalizationComplete);
        _window.renderer.s11StartLoadCalibration();
        SimulatedUsbDevices.waitFor("the load step", trackingSettings::isLoadNormalizationComplete);
        assertTrue(trackingSettings.isTrackingGeneratorModeNormalized());

        // Resetting the load step clears only its own flag; the short step stays complete.
        _window.renderer.s11ResetLoadCalibration();
        assertTrue(!trackingSettings.isLoadNormalizationComplete() && trackingSettings.isShortNormalizationComplete());
        GraphWindow.settle();

        // Measurement type 2 is expected to change the label to one starting with SWR, which
        // arrives through the state-change handler registered above.
        settings.setTrackingGeneratorMeasurementType(2);
        SimulatedUsbDevices.waitFor("the SWR label", () -> label[0].startsWith("SWR"));
    }
}
