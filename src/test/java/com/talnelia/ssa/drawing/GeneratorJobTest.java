/*
 * Drives one graph window linked to a simulated analyzer and a simulated generator. Generator
 * values are set through the desktop settings, then the test polls the analyzer's shown trace or
 * the battery readings until they match. Both tests share the window opened once before them and
 * closed after them, so each starts from the state the other left.
 */
package com.talnelia.ssa.drawing;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnelia.ssa.lib.managers.BatteryStateDetectManager;
import com.talnelia.ssa.managers.DesktopSettingsManager;
import com.talnelia.ssa.providers.dataProviders.usb.SimulatedUsbDevices;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.device.SimulatedDevice;

/**
 * The generator page's settings reach the generator beside the analyzer, whose trace shows the generator's tone
 * (needs socat and a display); the generator's battery is read beside the analyzer's.
 */
class GeneratorJobTest {
    /**
     * Shared by both tests; opened in connect and closed in disconnect.
     */
    private static GraphWindow _window;

    @BeforeAll
    static void connect() throws Exception {
        _window = GraphWindow.open();
        // Both kinds are connected together so the generator's output can appear in the analyzer
        // stream that GraphWindow forwards to the renderer.
        _window.connect(SimulatedDevice.Kind.ANALYZER, SimulatedDevice.Kind.GENERATOR);
    }

    @AfterAll
    static void disconnect() throws Exception {
        _window.close();
    }

    @Test
    void generatorToneShowsOnTheAnalyzerTraceWhileTheGeneratorIsOn() throws Exception {
        DesktopSettingsManager settings = _window.settingsManager;
        // Settings are changed only after the device type reads 3, the value this test waits for
        // before tuning.
        SimulatedUsbDevices.waitFor("the analyzer's identity", () -> settings.getDeviceType(false) == 3);
        // Span and center are given in MHz, so the analyzer shows 1990 to 2010 MHz, the same range
        // tracePeak is asked for below.
        settings.setSpan(20);
        settings.setCenter(2_000);

        // the generator page: frequency, on, attenuation
        settings.setTrackingGeneratorFrequency(2_003.0);
        settings.setGeneratorIsOn(true);
        settings.setGeneratorAttenuation(-10.0);

        // -15 dBm less the attenuation, at the generator's frequency
        SimulatedUsbDevices.waitFor("the generator's tone", () -> {
            long[] peak = GraphWindow.tracePeak(1_990_000_000L, 2_010_000_000L);
            // The peak must lie within 200 kHz of 2003 MHz and within 3 dB (300 hundredths) of -25
            // dB, which is -15 plus the -10 attenuation.
            return Math.abs(peak[0] - 2_003_000_000L) <= 200_000L && Math.abs(peak[1] + 2_500L) <= 300L;
        });

        settings.setGeneratorIsOn(false);
        // Anything below -80 dB counts as gone; an empty trace also passes, because tracePeak then
        // reports Long.MIN_VALUE as the amplitude.
        SimulatedUsbDevices.waitFor("the tone to go", () -> GraphWindow.tracePeak(1_990_000_000L, 2_010_000_000L)[1] < -8_000L);
    }

    @Test
    void generatorVoltagesArriveFromTheGenerator() throws Exception {
        DesktopSettingsManager settings = _window.settingsManager;
        // The wait lasts until both generator readings reach their expected values and the battery
        // manager asks for the generator battery to be shown; the analyzer battery flag is then
        // checked once.
        SimulatedUsbDevices.waitFor("the generator's voltages", () -> settings.getGeneratorVoltageBatLongValue() >= 3700
                && settings.getGeneratorVoltageUSBLongValue() == 5000L && BatteryStateDetectManager.getInstance().needShowGeneratorBattery());
        assertTrue(BatteryStateDetectManager.getInstance().needShowAnalyzerBattery());
    }
}
