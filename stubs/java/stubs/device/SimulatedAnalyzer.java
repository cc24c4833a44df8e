/*
 * Stand-in for the receiver of the SSA analyzers (the analyzer, and the analyzer part of the tracking-generator and
 * universal devices): sweeps of the bench (SpectrumModel), tracking sweeps through the device under test, the input
 * calibration table and the ADC calibration points.
 * The input is off by a small frequency response; calibrated sweeps add the calibration table's correction, sweeps
 * "without calibration" do not.
 */
package stubs.device;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Locale;
import java.util.function.DoubleSupplier;

public class SimulatedAnalyzer {
    private static final long[] CALIBRATION_FREQUENCIES_MHZ = { 25, 100, 300, 600, 1000, 1500, 2000, 2500, 3000, 3500, 4000, 4500, 5000, 5500, 6000 };

    /** The resolution bandwidth in steps: a tone between two points loses less than 1 dB. */
    private static final double RESOLUTION_BANDWIDTH_STEPS = 2.0;

    /** Shortest sweep. */
    private static final long MIN_SWEEP_TIME_MS = 20L;

    /** Longest pause within a sweep; the program ends a scan that is silent for 300 ms. */
    private static final long MAX_LEVEL_TIME_MS = 100L;

    private final SpectrumModel _bench;
    private final SimulatedGenerator _trackingGenerator;
    private final DoubleSupplier _frequencyScale;
    private final CalibrationTable _calibration = new CalibrationTable(CALIBRATION_FREQUENCIES_MHZ, SimulatedAnalyzer::getResponseError);

    // index -> { frequency (Hz), level (0.01 dB), generator level (0.01 dB) }
    private final Map<Long, long[]> _adcPoints = new TreeMap<>();
    private final Map<Long, long[]> _adcCalibration = new TreeMap<>();

    /**
     * {@code trackingGenerator}: the device's own generator, or null; {@code frequencyScale}: the ratio of the real to the
     * set frequency, from the device's reference clock.
     */
    SimulatedAnalyzer(SpectrumModel bench, SimulatedGenerator trackingGenerator, DoubleSupplier frequencyScale) {
        _bench = bench;
        _trackingGenerator = trackingGenerator;
        _frequencyScale = frequencyScale;
    }

    /** Registers the analyzer's commands on {@code device}. */
    void registerCommands(SimulatedDevice device) {
        device.register("run_scan_2_consistently", (request, reply) -> sweep(request, reply, true, false));
        device.register("run_scan_2_consistently_no_calibration", (request, reply) -> sweep(request, reply, false, false));
        device.register("run_tracking_scan_2_consistently", (request, reply) -> sweep(request, reply, true, true));
        device.register("run_tracking_scan_2_consistently_no_calibration", (request, reply) -> sweep(request, reply, false, true));
        device.registerValue(null, "set_attenuation", 10000L);
        device.registerValue(null, "set_frequency", 0L);

        device.register("get_analyzer_calibration_frequency_list", (request, reply) -> reply.lines(_calibration.getFrequencyLines()));
        device.register("get_analyzer_calibration_list", (request, reply) -> reply.lines(_calibration.getLines()));
        device.register("update_analyzer_calibration_data", (request, reply) ->
                _calibration.update(request.args[0], request.args[1] - 10000L, request.args[2] - 10000L));
        device.register("write_analyzer_calibration_data", (request, reply) -> _calibration.write());
        device.register("reset_analyzer_calibration_list", (request, reply) -> _calibration.reset());

        device.register("get_adc_point_voltage_2", (request, reply) -> {
            long frequency = request.args[0];
            double attenuationDb = (request.args[4] - 10000L) / 100.0;
            long level = Math.round(measure(frequency * _frequencyScale.getAsDouble(), request.args[1], attenuationDb) * 100.0);
            synchronized (_adcPoints) {
                _adcPoints.put(request.args[5], new long[] { frequency, level, request.args[3] - 10000L });
            }
        });
        device.register("get_write_adc_calibration_data", (request, reply) -> {
            synchronized (_adcPoints) {
                if (_adcPoints.isEmpty()) {
                    reply.fail();
                    return;
                }
                _adcCalibration.clear();
                _adcCalibration.putAll(_adcPoints);
            }
        });
        device.register("get_reset_adc_calibration_data", (request, reply) -> {
            synchronized (_adcPoints) {
                _adcPoints.clear();
                _adcCalibration.clear();
            }
        });
    }

    public CalibrationTable getCalibration() {
        return _calibration;
    }

    /** The number of ADC calibration points written. */
    public int getAdcCalibrationSize() {
        synchronized (_adcPoints) {
            return _adcCalibration.size();
        }
    }

    /** State lines for the diagnostics. */
    void describe(List<String> lines) {
        lines.add(String.format(Locale.ROOT, "analyzer calibration: correction %.2f dB at 100 MHz, %.2f dB at 3000 MHz",
                _calibration.getCorrection(100e6), _calibration.getCorrection(3000e6)));
        synchronized (_adcPoints) {
            lines.add("adc calibration: " + _adcCalibration.size() + " points written, " + _adcPoints.size() + " measured");
            for (Map.Entry<Long, long[]> point : _adcCalibration.entrySet()) {
                long[] values = point.getValue();
                lines.add(String.format(Locale.ROOT, "adc point %d: %d Hz, %.2f dBm at generator %.2f dBm", point.getKey(), values[0], values[1] / 100.0,
                        values[2] / 100.0));
            }
        }
    }

    /**
     * Diagnostics lines of the tracking generator from {@code start} to {@code finish} (Hz), one per 10 MHz: with
     * {@code metering} the level measured through the device under test, otherwise the lock state of the synthesizers.
     */
    void trackingDiagnostics(long start, long finish, boolean metering, SimulatedDevice.Reply reply) throws IOException {
        SpectrumModel.Source source = getTrackingSource();
        long lineStep = 10_000_000L;
        for (long frequency = start; frequency <= finish; frequency += lineStep) {
            if (metering) {
                double level = _bench.measureTracking(frequency * _frequencyScale.getAsDouble(), 0.0, source) + getResponseError(frequency);
                reply.line(String.format(Locale.ROOT, "%d %.2f", frequency, level));
            } else {
                boolean locked = source instanceof SimulatedGenerator && source.isOn() && ((SimulatedGenerator) source).isInRange(frequency);
                reply.line(frequency + (locked ? " locked" : " unlocked"));
            }
        }
    }

    /**
     * A sweep: args start, finish, step, IF (Hz), old algorithm (0/1), 10000 + attenuation (0.01 dB), samples,
     * frequency set time-out (us a point), use max (0/1). The old algorithm measures start + step * i; the new one
     * measures levels L = 0.. (2 IF / step) - 1, each start + L * step + 2 IF * i, with 00 00 before every level
     * after the first. A point is the word (c << 11 | idx): c counts the points of a level modulo 32,
     * idx = (80 dBm - level at the mixer) * 10, kept within 1..2046 (00 00 and FF FF are reserved).
     * FF FF ends the data, then the sweep time in ms and "complete" follow.
     */
    private void sweep(SimulatedDevice.Request request, SimulatedDevice.Reply reply, boolean calibrated, boolean tracking) throws IOException {
        long start = request.args[0];
        long finish = request.args[1];
        long step = request.args[2];
        long intermediateFrequency = request.args[3];
        boolean oldAlgorithm = request.args[4] != 0;
        double attenuationDb = (request.args[5] - 10000L) / 100.0;
        long pointTimeUs = Math.max(0L, request.args[7]);
        if (step <= 0) {
            reply.fail();
            return;
        }

        long spacing = oldAlgorithm || intermediateFrequency <= 0 ? step : 2L * intermediateFrequency;
        long levels = spacing == step ? 1 : Math.max(1L, Math.round((double) spacing / step));
        SpectrumModel.Source source = tracking ? getTrackingSource() : null;
        double frequencyScale = _frequencyScale.getAsDouble();

        long began = System.currentTimeMillis();
        reply.flush();
        for (long level = 0; level < levels; level++) {
            long first = start + level * step;
            if (level > 0 && first > finish) {
                break;
            }
            ByteArrayOutputStream words = new ByteArrayOutputStream();
            if (level > 0) {
                words.write(0);
                words.write(0);
            }
            int count = 0;
            // at least one point, even when the range is empty
            for (long frequency = first; frequency <= finish || count == 0; frequency += spacing) {
                double mixerLevel = tracking
                        ? _bench.measureTracking(frequency * frequencyScale, attenuationDb, source) + getResponseError(frequency)
                        : measure(frequency * frequencyScale, RESOLUTION_BANDWIDTH_STEPS * step, attenuationDb);
                if (calibrated) {
                    mixerLevel += _calibration.getCorrection(frequency);
                }
                int index = (int) Math.max(1L, Math.min(2046L, Math.round((80.0 - mixerLevel) * 10.0)));
                words.write(((count & 31) << 3) | (index >> 8));
                words.write(index & 255);
                count++;
            }
            reply.raw(words.toByteArray());
            reply.flush();
            sleep(Math.min(MAX_LEVEL_TIME_MS, count * pointTimeUs / 1000L));
        }
        // tuning and settling take their time even for a few points
        sleep(MIN_SWEEP_TIME_MS - (System.currentTimeMillis() - began));
        reply.raw(new byte[] { (byte) 0xFF, (byte) 0xFF });
        // 3 to 5 digits: a line of 2 or 6 bytes would be taken as a point
        long sweepTime = Math.max(100L, Math.min(99_999L, System.currentTimeMillis() - began));
        reply.line(String.valueOf(sweepTime));
    }

    // the level at the mixer (dBm) with the input's frequency response
    private double measure(double frequency, double bandwidth, double attenuationDb) {
        return _bench.measure(frequency, bandwidth, attenuationDb) + getResponseError(frequency);
    }

    // the device's own tracking generator, otherwise a generator beside it that is on
    private SpectrumModel.Source getTrackingSource() {
        if (_trackingGenerator != null) {
            return _trackingGenerator;
        }
        for (SpectrumModel.Source source : _bench.getSources()) {
            if (source.isOn()) {
                return source;
            }
        }
        return null;
    }

    // the input loses a little towards high frequencies
    private static double getResponseError(double frequencyHz) {
        return -1.5 * frequencyHz / 6.0e9;
    }

    private static void sleep(long milliseconds) {
        if (milliseconds <= 0) {
            return;
        }
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
