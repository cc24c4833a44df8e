/*
 * Exercises the calibration steps of a simulated analyzer and generator that share one
 * GraphWindow. The window is opened and both devices are connected once for all tests. Each test
 * calls the renderer's calibration methods or the settings' reset methods. It then polls the
 * settings or the simulated devices until the result shows, such as changed calibration entries,
 * lines written to the analyzer, and ADC, battery and reference-clock values.
 */
package com.talnelia.ssa.drawing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnelia.ssa.lib.entries.CalibrationData;
import com.talnelia.ssa.lib.managers.MeteringDataManager;
import com.talnelia.ssa.lib.managers.StringManager;
import com.talnelia.ssa.managers.DesktopSettingsManager;
import com.talnelia.ssa.menu.MenuWindow;
import com.talnelia.ssa.menu.menuItems.MenuButton;
import com.talnelia.ssa.providers.dataProviders.usb.SimulatedUsbDevices;

import java.util.ArrayList;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.device.SimulatedAnalyzer;
import stubs.device.SimulatedDevice;

/**
 * The calibrations of the analyzer beside a generator, started as the menu's codes 14-24 and the clear buttons'
 * confirm fragments start them (needs socat and a display).
 */
class CalibrationJobTest {
    /**
     * The entry of the analyzer's calibration list that is measured and written.
     */
    private static final int CALIBRATION_INDEX = 4;

    /**
     * Shared by all tests and set up once in connect; the tests change settings on this same
     * window.
     */
    private static GraphWindow _window;
    private static SimulatedUsbDevices _devices;
    private static SimulatedAnalyzer _analyzer;

    @BeforeAll
    static void connect() throws Exception {
        _window = GraphWindow.open();
        _devices = _window.connect(SimulatedDevice.Kind.ANALYZER, SimulatedDevice.Kind.GENERATOR);
        _analyzer = _devices.devices.get(0).getAnalyzer();
        // The first test needs the analyzer's identity, so setup waits for type 3 before any test
        // runs.
        SimulatedUsbDevices.waitFor("the analyzer's identity", () -> _window.settingsManager.getDeviceType(false) == 3);
    }

    @AfterAll
    static void disconnect() throws Exception {
        _window.close();
    }

    @Test
    void analyzerCalibrationListIsReadUpdatedWrittenAndCleared() throws Exception {
        DesktopSettingsManager settings = _window.settingsManager;
        // the analyzer calibration page reads the list when it opens: Calibrate pressed right away updates an entry
        MenuWindow[] menu = new MenuWindow[1];
        // The message handler accepts every message by returning true.
        SwingUtilities.invokeAndWait(() -> menu[0] = new MenuWindow(StringManager.instance().getString("menu_json"), settings, message -> true));
        // Each pair is the button text to click and the page that must show next: Calibration,
        // then its Analyzer page.
        for (String[] page : new String[][] { { "Calibration", "Calibration" }, { "Analyzer", "AnalyzerCalibration" } }) {
            SwingUtilities.invokeAndWait(MenuWindow.find(menu[0].menuPanel, MenuButton.class, button -> button.getText().equals(page[0]))::doClick);
            MenuWindow.waitFor(() -> menu[0].isShown(page[1]));
        }
        // Pressed while the page that reads the list is open, so the first entry is updated and
        // the calibration flag is cleared at the end.
        _window.renderer.calibrate();
        SimulatedUsbDevices.waitFor("the first calibration", () -> !settings.getCalibrationFlag());
        menu[0].close();
        assertTrue(settings.getAnalyzerCalibrationList().get(0).changed);
        // and the sweep goes on
        MeteringDataManager.instance().clearData();
        SimulatedUsbDevices.waitFor("the sweep", () -> !GraphWindow.shownTrace(0L, Long.MAX_VALUE).isEmpty());

        SimulatedUsbDevices.waitFor("the calibration list", () -> settings.getAnalyzerCalibrationList() != null);
        ArrayList<CalibrationData> list = settings.getAnalyzerCalibrationList();
        // The list holds one entry for each line of the simulated analyzer's calibration.
        assertEquals(_analyzer.getCalibration().getLines().size(), list.size());

        // the generator sends the calibration level (-45 dBm) on the calibration frequency, which the graph shows
        CalibrationData calibrationData = list.get(CALIBRATION_INDEX);
        long frequency = calibrationData.getFrequency();
        settings.setAnalyzerCalibrationFrequencyListIndex(CALIBRATION_INDEX);
        // The center is given in MHz, so a span of 1 matches the window of frequency ± 500_000 Hz
        // that the peak is searched in below.
        settings.setSpan(1);
        settings.setCenter(frequency / 1e6);
        settings.setTrackingGeneratorFrequency(frequency / 1e6);
        settings.setGeneratorIsOn(true);
        settings.setGeneratorAttenuation(-30.0);
        // The peak is accepted within 300 of -4_500, the -45 dBm level: between -4_800 and -4_200.
        SimulatedUsbDevices.waitFor("the generator's tone", () ->
                Math.abs(GraphWindow.tracePeak(frequency - 500_000L, frequency + 500_000L)[1] + 4_500L) <= 300L);

        _window.renderer.calibrate();
        SimulatedUsbDevices.waitFor("the calibration", () -> calibrationData.changed && !settings.getCalibrationFlag());
        // The base amplitude is exactly the calibration level; the current one is measured and
        // allowed to be 300 off.
        assertEquals(-4_500L, calibrationData.getBaseAmplitude());
        assertEquals(-4_500L, calibrationData.getCurrentAmplitude(), 300L);

        _window.renderer.writeAnalyzerCalibration();
        // A line is frequency in MHz, the level, and the correction: at 100 MHz with current
        // -4_480, it is "100 -4500 -20".
        String written = frequency / 1_000_000L + " -4500 " + (-4_500L - calibrationData.getCurrentAmplitude());
        SimulatedUsbDevices.waitFor("the written list", () -> _analyzer.getCalibration().getLines().contains(written));

        // the clear button's confirm fragment
        settings.resetAnalyzerCalibrationList();
        // The cleared list is polled until its measured entry is back at the base level.
        SimulatedUsbDevices.waitFor("the cleared list", () -> settings.getAnalyzerCalibrationList() != null
                && settings.getAnalyzerCalibrationList().get(CALIBRATION_INDEX).getCurrentAmplitude() == -4_500L);
        // After the clear, every entry's current amplitude equals its base.
        for (CalibrationData cleared : settings.getAnalyzerCalibrationList()) {
            assertEquals(cleared.getBaseAmplitude(), cleared.getCurrentAmplitude());
        }
    }

    @Test
    void generatorCalibrationListIsClearedOnTheGenerator() throws Exception {
        DesktopSettingsManager settings = _window.settingsManager;
        // the generator's factory list corrects its output towards the highest frequencies
        SimulatedUsbDevices.waitFor("the generator's calibration list", () -> settings.getGeneratorCalibrationList() != null);
        ArrayList<CalibrationData> list = settings.getGeneratorCalibrationList();
        // The last entry differs from its base before the clear, so the clear's effect can be
        // seen.
        assertNotEquals(list.get(list.size() - 1).getBaseAmplitude(), list.get(list.size() - 1).getCurrentAmplitude());

        // the generator page's clear button's confirm fragment
        settings.resetGeneratorCalibrationList();
        // The identity check waits for a new list object, not an edit of the old one.
        SimulatedUsbDevices.waitFor("the cleared list", () -> settings.getGeneratorCalibrationList() != null && settings.getGeneratorCalibrationList() != list);
        for (CalibrationData cleared : settings.getGeneratorCalibrationList()) {
            assertEquals(cleared.getBaseAmplitude(), cleared.getCurrentAmplitude());
        }
    }

    @Test
    void adcBatteryAndReferenceClockCalibrationsReachTheDevice() throws Exception {
        DesktopSettingsManager settings = _window.settingsManager;
        SimulatedDevice device = _devices.devices.get(0);

        // on the event thread, as MainActivity's message 19 starts it, while the sweep runs: both points are measured
        SwingUtilities.invokeAndWait(_window.renderer::calibrateADC);
        // Both ADC points must reach the simulated analyzer, with the calibration flag cleared.
        SimulatedUsbDevices.waitFor("the ADC points", () -> _analyzer.getAdcCalibrationSize() == 2 && !settings.getCalibrationFlag());
        _window.renderer.resetADCCalibration();
        SimulatedUsbDevices.waitFor("the ADC reset", () -> _analyzer.getAdcCalibrationSize() == 0);

        // the battery reads the reference voltage (4.5 V) once calibrated
        _window.renderer.calibrateBattery();
        // The battery value is checked against 4_500 for 4.5 V, within 2.
        SimulatedUsbDevices.waitFor("the calibrated battery", () -> Math.abs(settings.getAnalyzerVoltageBatLongValue() - 4_500L) <= 2L);
        _window.renderer.resetBatteryCalibration();
        // After the reset, the value must fall to 4_200 or less.
        SimulatedUsbDevices.waitFor("the battery reset", () -> settings.getAnalyzerVoltageBatLongValue() <= 4_200L);

        settings.setReferenceClockValue(40.002);
        // 40.002 is given in MHz and reaches the device in Hz: 40.002 × 1_000_000 = 40_002_000.
        SimulatedUsbDevices.waitFor("the reference clock", () -> device.getReferenceClock() == 40_002_000L);
        _window.renderer.resetReferenceClockCalibration();
        SimulatedUsbDevices.waitFor("the reference clock reset", () -> device.getReferenceClock() == 40_000_000L);
        // The reset also puts the settings' value back to 40 MHz in Hz.
        assertEquals(40_000_000L, settings.getReferenceClockValueLongValue());
    }
}
