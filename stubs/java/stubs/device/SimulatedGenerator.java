/*
 * Stand-in for the signal generator of the SSA devices (the ARINST generator, and the tracking generator built into the
 * tracking-generator and universal devices): output on/off, frequency, attenuation, output power settings and the
 * output calibration table. Its output is cabled to the analyzers of the bench (SpectrumModel); in a tracking sweep
 * it sends on the frequency the analyzer measures.
 * The output level is -15 dBm plus the attenuation (not above 0), off by a small frequency response that the
 * calibration table corrects when the frequency was set with calibration.
 */
package stubs.device;

import java.util.Locale;
import java.util.function.DoubleSupplier;

public class SimulatedGenerator implements SpectrumModel.Source {
    private static final double MAX_LEVEL_DBM = -15.0;
    private static final long MIN_FREQUENCY_HZ = 25_000_000L;
    private static final long MAX_FREQUENCY_HZ = 6_200_000_000L;
    private static final long[] CALIBRATION_FREQUENCIES_MHZ = { 25, 100, 300, 600, 1000, 1500, 2000, 2500, 3000, 3500, 4000, 4500, 5000, 5500, 6000 };

    private final DoubleSupplier _frequencyScale;
    private final CalibrationTable _calibration = new CalibrationTable(CALIBRATION_FREQUENCIES_MHZ, SimulatedGenerator::getResponseError);

    private volatile boolean _on;
    private volatile long _frequency = 1_000_000_000L;
    private volatile boolean _calibrated = true;
    // 0.01 dB, not above 0
    private volatile long _attenuation;
    private volatile long _outputPower;
    private volatile boolean _autoOutputPower = true;
    private volatile boolean _frequencyReSetting;

    /** {@code frequencyScale}: the ratio of the real to the set frequency, from the device's reference clock. */
    SimulatedGenerator(DoubleSupplier frequencyScale) {
        _frequencyScale = frequencyScale;
    }

    /** Registers the generator's commands on {@code device}. */
    void registerCommands(SimulatedDevice device) {
        device.register("generator_on", (request, reply) -> _on = true);
        device.register("generator_off", (request, reply) -> _on = false);
        device.register("set_generator_frequency", (request, reply) -> setFrequency(request.args[0], true, reply));
        device.register("set_generator_frequency_without_calibration", (request, reply) -> setFrequency(request.args[0], false, reply));
        device.register("set_generator_attenuation", (request, reply) -> {
            long attenuation = request.args[0] - 10000L;
            if (attenuation > 0) {
                reply.fail();
                return;
            }
            _attenuation = attenuation;
        });
        device.register("set_use_generator_auto_output_power", (request, reply) -> _autoOutputPower = request.args[0] != 0);
        device.register("set_generator_output_power", (request, reply) -> _outputPower = request.args[0]);
        device.register("tracking_generator_frequency_re_setting_on", (request, reply) -> _frequencyReSetting = true);
        device.register("tracking_generator_frequency_re_setting_off", (request, reply) -> _frequencyReSetting = false);

        device.register("get_generator_calibration_frequency_list", (request, reply) -> reply.lines(_calibration.getFrequencyLines()));
        device.register("get_generator_calibration_list", (request, reply) -> reply.lines(_calibration.getLines()));
        device.register("update_generator_calibration_data", (request, reply) ->
                _calibration.update(request.args[0], request.args[1] - 10000L, request.args[2] - 10000L));
        device.register("write_generator_calibration_data", (request, reply) -> _calibration.write());
        device.register("reset_generator_calibration_list", (request, reply) -> _calibration.reset());
    }

    private void setFrequency(long frequency, boolean calibrated, SimulatedDevice.Reply reply) {
        if (frequency < MIN_FREQUENCY_HZ || frequency > MAX_FREQUENCY_HZ) {
            reply.fail();
            return;
        }
        _frequency = frequency;
        _calibrated = calibrated;
    }

    @Override
    public boolean isOn() {
        return _on;
    }

    @Override
    public double getFrequency() {
        return _frequency * _frequencyScale.getAsDouble();
    }

    @Override
    public double getLevel(double frequencyHz) {
        double level = MAX_LEVEL_DBM + _attenuation / 100.0 + getResponseError(frequencyHz);
        if (_calibrated) {
            level += _calibration.getCorrection(frequencyHz);
        }
        return level;
    }

    /** A state line for the diagnostics. */
    String describe() {
        return String.format(Locale.ROOT, "generator %s %d Hz %.2f dBm, output power %d%s%s", _on ? "on" : "off", _frequency, getLevel(_frequency), _outputPower,
                _autoOutputPower ? " auto" : "", _frequencyReSetting ? ", frequency re-setting" : "");
    }

    boolean isInRange(long frequency) {
        return frequency >= MIN_FREQUENCY_HZ && frequency <= MAX_FREQUENCY_HZ;
    }

    // the output falls off a little towards high frequencies
    private static double getResponseError(double frequencyHz) {
        return -2.0 * frequencyHz / 6.0e9;
    }
}
