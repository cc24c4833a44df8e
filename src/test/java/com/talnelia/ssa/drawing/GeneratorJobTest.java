package com.talnelia.ssa.drawing;

import com.talnelia.ssa.lib.drawing.data.GraphViewMeteringData;
import com.talnelia.ssa.lib.managers.MeteringDataManager;
import com.talnelia.ssa.lib.managers.enums.MeteringDataListTypeEnum;
import com.talnelia.ssa.lib.managers.interfaces.IStreamReceiver;
import com.talnelia.ssa.managers.DesktopSettingsManager;
import com.talnelia.ssa.providers.dataProviders.usb.SimulatedUsbDevices;

import java.util.ArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.device.SimulatedDevice;

/**
 * J18: the generator page's settings reach the generator beside the analyzer, whose trace shows the generator's tone
 * (needs socat and a display).
 */
class GeneratorJobTest {
    private static GraphWindow _window;
    private static SimulatedUsbDevices _devices;

    @BeforeAll
    static void connect() throws Exception {
        _window = GraphWindow.open();
        _devices = SimulatedUsbDevices.start(SimulatedDevice.Program.FULL, SimulatedDevice.Kind.ANALYZER, SimulatedDevice.Kind.GENERATOR);
        _devices.connect(_window.settingsManager, graphStreamReceiver(_window.renderer));
    }

    @AfterAll
    static void disconnect() throws Exception {
        if (_devices != null) {
            _devices.close();
        }
        _window.close();
    }

    /** The stream goes to the graph, as MainActivity passes it on. */
    static IStreamReceiver graphStreamReceiver(SavableGraphRenderer renderer) {
        return new IStreamReceiver() {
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
        };
    }

    /** The highest point (frequency, amplitude in 0.01 dB) of the trace the graph shows from start to stop (Hz). */
    static long[] tracePeak(long start, long stop) {
        ArrayList<GraphViewMeteringData> trace = new ArrayList<>();
        MeteringDataManager.instance().fillMeteringDataSnapshot(trace, 0, start, stop, MeteringDataListTypeEnum.PREPARED);
        long[] peak = { 0, Long.MIN_VALUE };
        for (GraphViewMeteringData point : trace) {
            if (point.frequency >= start && point.frequency <= stop && point.isActualData && point.amplitude > peak[1]) {
                peak = new long[] { point.frequency, point.amplitude };
            }
        }
        return peak;
    }

    @Test
    void generatorToneShowsOnTheAnalyzerTraceWhileTheGeneratorIsOn() throws Exception {
        DesktopSettingsManager settings = _window.settingsManager;
        SimulatedUsbDevices.waitFor("the analyzer's identity", () -> settings.getDeviceType(false) == 3);
        settings.setSpan(20);
        settings.setCenter(2_000);

        // the generator page: frequency, on, attenuation
        settings.setTrackingGeneratorFrequency(2_003.0);
        settings.setGeneratorIsOn(true);
        settings.setGeneratorAttenuation(-10.0);

        // -15 dBm less the attenuation, at the generator's frequency
        SimulatedUsbDevices.waitFor("the generator's tone", () -> {
            long[] peak = tracePeak(1_990_000_000L, 2_010_000_000L);
            return Math.abs(peak[0] - 2_003_000_000L) <= 200_000L && Math.abs(peak[1] + 2_500L) <= 300L;
        });

        settings.setGeneratorIsOn(false);
        SimulatedUsbDevices.waitFor("the tone to go", () -> tracePeak(1_990_000_000L, 2_010_000_000L)[1] < -8_000L);
    }
}
