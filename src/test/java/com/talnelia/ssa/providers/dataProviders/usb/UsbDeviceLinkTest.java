package com.talnelia.ssa.providers.dataProviders.usb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnelia.ssa.lib.events.Handler;
import com.talnelia.ssa.lib.managers.BatteryStateDetectManager;
import com.talnelia.ssa.lib.managers.ProgramModeManager;
import com.talnelia.ssa.lib.managers.SettingsManager;
import com.talnelia.ssa.lib.managers.interfaces.IStreamReceiver;
import com.talnelia.ssa.managers.DataManager;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.device.SimulatedDevice;

/**
 * The program's DataManager and UsbDataProvider on the simulated analyzer's pseudo-terminal (needs socat).
 */
class UsbDeviceLinkTest {
    private static SimulatedUsbDevices _simulatedDevices;
    private static SimulatedDevice _device;
    private static SettingsManager _settings;
    private static DataManager _dataManager;
    /**
     * Whole sweeps, handed from the thread that streams them to the test thread.
     */
    private static final BlockingQueue<List<long[]>> _sweeps = new LinkedBlockingQueue<>();
    private static final AtomicInteger _versionRequests = new AtomicInteger();
    private static final AtomicBoolean _versionChanged = new AtomicBoolean();

    /** Collects each sweep's points (frequency, amplitude) between its begin and end. */
    private static final IStreamReceiver _streamReceiver = new IStreamReceiver() {
        private List<long[]> _points = new ArrayList<>();

        @Override
        public synchronized void onStreamBegin() {
            _points = new ArrayList<>();
        }

        @Override
        public synchronized void onStreamEnd() {
            _sweeps.add(_points);
            _points = new ArrayList<>();
        }

        @Override
        public synchronized void receiveStreamData(long frequency, long amplitude) {
            _points.add(new long[] { frequency, amplitude });
        }
    };

    @BeforeAll
    static void connect() throws Exception {
        _simulatedDevices = SimulatedUsbDevices.start(SimulatedDevice.Program.FULL, SimulatedDevice.Kind.ANALYZER);
        _device = _simulatedDevices.devices.get(0);
        // Registered before connect, so the first version request is counted and delayed.
        _device.register("get_version", (request, reply) -> {
            // the GUI thread is busy for a while, as when the program builds its window: the reply reaches the settings late
            if (_versionRequests.incrementAndGet() == 1) {
                // Only the first request blocks the event thread, for 500 ms; the reply itself is
                // sent at once.
                SwingUtilities.invokeLater(() -> {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException ignored) {
                    }
                });
            }
            reply.line(_device.getVersion());
        });

        _settings = new SettingsManager();
        _settings.initDefaultValues();
        // The handler is set before connect, so a version change during connecting is not missed.
        _settings.initVersionChangedHandler(new Handler(message -> {
            _versionChanged.set(true);
            return true;
        }));
        _dataManager = _simulatedDevices.connect(_settings, _streamReceiver);
    }

    @AfterAll
    static void disconnect() {
        if (_simulatedDevices != null) {
            _simulatedDevices.close();
        }
    }

    @Test
    void connectIdentifiesTheDeviceStreamsSweepsAndReadsTheBattery() throws Exception {
        assertEquals(List.of(_simulatedDevices.getPath(0)), _dataManager.getConnectedUsbPortPaths());
        assertTrue((ProgramModeManager.getInstance().getProgramMode() & 2) != 0, "analyzer in the program mode");

        // reading an unknown version asks the device for it: wait for the settings' message instead
        SimulatedUsbDevices.waitFor("the device identity", () -> !_settings.getDeviceId().isEmpty() && _settings.getDeviceType(false) == 3
                && _versionChanged.get());
        assertEquals("00320022-31345107-38373531", _settings.getDeviceId());
        assertEquals("2.1.0", _settings.getVersion().getStringValue());
        // the device check and the first sweep may each ask once; each reply starts a version check on the update server
        assertTrue(_versionRequests.get() <= 2, "version requests: " + _versionRequests.get());

        // a whole sweep of the simulated spectrum: noise and the tone at 1815 MHz, -35 dBm
        _sweeps.clear();
        // poll gives null after 20 s without a sweep, which assertNotNull reports.
        List<long[]> sweep = _sweeps.poll(20, TimeUnit.SECONDS);
        assertNotNull(sweep, "no sweep arrived");
        assertTrue(sweep.size() > 100, "points: " + sweep.size());
        long[] peak = sweep.get(0);
        for (long[] point : sweep) {
            if (point[1] > peak[1]) {
                peak = point;
            }
        }
        // The peak must lie within 1 MHz of the tone, and its amplitude within 3 dB of -35 dBm
        // (amplitudes in 0.01 dB).
        assertEquals(1_815_000_000L, peak[0], 1_000_000L);
        assertEquals(-3500L, peak[1], 300L);
        // The point count covers every word of a sweep, so it is at least the points delivered.
        assertTrue(_settings.getPts() >= sweep.size());

        // The battery reading arrives some time after connecting, so the test waits for it before
        // the range and USB checks.
        SimulatedUsbDevices.waitFor("the battery voltage", () -> _settings.getAnalyzerVoltageBatLongValue() >= 3700);
        assertTrue(_settings.getAnalyzerVoltageBatLongValue() <= 4200);
        assertEquals(5000L, _settings.getAnalyzerVoltageUSBLongValue());
        assertTrue(BatteryStateDetectManager.getInstance().needShowAnalyzerBattery());
    }

    /**
     * Words b0 b1 = check index (5 bits), amplitude index (11 bits); 00 00 starts the next level, FF FF ends the data.
     * Point i of level L is at start + L * step + 2 * IF * i; a repeated check index is dropped;
     * the amplitude is 80 dBm - index / 10 compensated by the attenuation.
     */
    @Test
    void sweepWordsAreFramedAndScaled() throws Exception {
        // Waits until the stream runs, so the handler registered next answers the scans that
        // follow.
        SimulatedUsbDevices.waitFor("the stream", () -> _settings.getPts() > 0);
        AtomicReference<long[]> scanRequest = new AtomicReference<>();
        _device.register("run_scan_2_consistently", (request, reply) -> {
            scanRequest.set(request.args);
            ByteArrayOutputStream words = new ByteArrayOutputStream();
            // Each pair is written as b0 = check << 3 | index >> 8 and b1 = index & 255, e.g. { 0,
            // 1000 } gives 03 E8; { -1, -1 } writes 00 00, the start of the next level. Index 1000
            // gives 8000 - 10000 = -2000 (0.01 dB) before attenuation; { 1, 500 } repeats check 1
            // and is dropped.
            int[][] checkAndIndex = { { 0, 1000 }, { 1, 900 }, { 1, 500 }, { 2, 800 }, { -1, -1 }, { 0, 700 }, { 1, 600 } };
            for (int[] word : checkAndIndex) {
                words.write(word[0] < 0 ? 0 : word[0] << 3 | word[1] >> 8);
                words.write(word[0] < 0 ? 0 : word[1] & 255);
            }
            words.write(0xFF);
            words.write(0xFF);
            reply.raw(words.toByteArray());
            reply.line("150");
        });
        _sweeps.clear();

        List<long[]> sweep;
        // Sweeps of the default handler have more than 5 points; polling goes on until the 5-point
        // sweep of this handler arrives.
        do {
            sweep = _sweeps.poll(20, TimeUnit.SECONDS);
            assertNotNull(sweep, "no sweep arrived");
        } while (sweep.size() > 5);

        long[] request = scanRequest.get();
        long start = request[0];
        long step = request[2];
        long intermediateFrequency = request[3];
        // The expected amplitudes below subtract this value from each scaled index.
        long attenuation = request[5] - 10000L;
        assertEquals(0L, request[4], "new scan algorithm");
        // Level 0 holds checks 0, 1 and 2 at start, start + 2 IF and start + 4 IF; level 1 begins
        // again at start + step.
        long[][] expected = {
                { start, -2000 - attenuation },
                { start + 2 * intermediateFrequency, -1000 - attenuation },
                { start + 4 * intermediateFrequency, 0 - attenuation },
                { start + step, 1000 - attenuation },
                { start + step + 2 * intermediateFrequency, 2000 - attenuation } };
        assertEquals(expected.length, sweep.size());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i][0], sweep.get(i)[0], "frequency of point " + i);
            assertEquals(expected[i][1], sweep.get(i)[1], "amplitude of point " + i);
        }
        // every word counts as a point of the sweep, the dropped one too
        SimulatedUsbDevices.waitFor("the point count", () -> _settings.getPts() == 6);
    }
}
