/*
 * Stand-in for the firmware of an SSA device: the ARINST SSA spectrum analyzer (USB product 22336, type 3), the ARINST
 * generator (22337, type 6), the tracking-generator device (22338, type 9) and the universal device (22342, type 21).
 * It answers the program's commands with the framing the program's parsers expect. A request is one line
 * "<code> [args] <secret> \n"; every reply starts with the request as echo and ends with "complete" (or "failure"),
 * each line ended by CR LF; the reset is not answered: the device restarts. Replies are computed from the request and
 * the device's own state.
 * Commands are registered by their name in the program's string table (see ProtocolTable); the device's parts
 * (SimulatedAnalyzer, SimulatedGenerator, Firmware) register their own.
 */
package stubs.device;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SimulatedDevice {
    /** The devices that can be simulated. */
    public enum Kind {
        ANALYZER("analyzer", 3, 22336, "ARINST_SSA_%04d", true, false),
        GENERATOR("generator", 6, 22337, "ARINST_CLB_%04d", false, true),
        TRACKING_GENERATOR("tracking-generator", 9, 22338, "TALNELIA_SSA_TG_%04d", true, true),
        UNIVERSAL("universal", 21, 22342, "TALNELIA_SSA_UNV_%04d", true, true);

        public final String optionName;
        public final int deviceType;
        public final int productId;
        final String nameFormat;
        final boolean hasAnalyzer;
        final boolean hasGenerator;

        Kind(String optionName, int deviceType, int productId, String nameFormat, boolean hasAnalyzer, boolean hasGenerator) {
            this.optionName = optionName;
            this.deviceType = deviceType;
            this.productId = productId;
            this.nameFormat = nameFormat;
            this.hasAnalyzer = hasAnalyzer;
            this.hasGenerator = hasGenerator;
        }

        public static Kind byOptionName(String optionName) {
            for (Kind kind : values()) {
                if (kind.optionName.equals(optionName)) {
                    return kind;
                }
            }
            return null;
        }
    }

    /** What the device holds when it is made. */
    public enum Program {
        /** Registered and programmed. */
        FULL(0),
        /** Not registered yet: its type is the blank type (1, 4, 7, ...). */
        BLANK(-2),
        /** Registered, waiting for its firmware: its type is the wait-program type (2, 5, 8, ...). */
        WAITING(-1);

        final int typeOffset;

        Program(int typeOffset) {
            this.typeOffset = typeOffset;
        }
    }

    /** Handles one command; the echo and the final "complete" are written around it. */
    public interface CommandHandler {
        void handle(Request request, Reply reply) throws IOException;
    }

    /** One request as received. */
    public static class Request {
        public final String name;
        public final long[] args;
        public final String secret;
        /** True when the request came over USB (the device is then powered by USB). */
        public final boolean usbLink;
        private final InputStream _input;

        Request(String name, long[] args, String secret, boolean usbLink, InputStream input) {
            this.name = name;
            this.args = args;
            this.secret = secret;
            this.usbLink = usbLink;
            _input = input;
        }

        /** Reads the {@code length} raw bytes that follow the request line. */
        public byte[] readBytes(int length) throws IOException {
            byte[] data = _input.readNBytes(length);
            if (data.length != length) {
                throw new EOFException("the link closed within a data part");
            }
            return data;
        }
    }

    /** The reply being written; the echo goes out before the first output. */
    public static class Reply {
        private static final byte[] LINE_END = { 13, 10 };

        private final OutputStream _output;
        private final String _echo;
        private boolean _echoSent;
        private boolean _failed;
        private boolean _silent;

        Reply(OutputStream output, String echo) {
            _output = output;
            _echo = echo;
        }

        public void line(String text) throws IOException {
            binaryLine(text.getBytes(StandardCharsets.US_ASCII));
        }

        public void lines(List<String> texts) throws IOException {
            for (String text : texts) {
                line(text);
            }
        }

        public void binaryLine(byte[] data) throws IOException {
            raw(data);
            _output.write(LINE_END);
        }

        public void raw(byte[] data) throws IOException {
            sendEcho();
            _output.write(data);
        }

        public void flush() throws IOException {
            sendEcho();
            _output.flush();
        }

        public void fail() {
            _failed = true;
        }

        /** No answer at all, not even the echo. */
        public void silent() {
            _silent = true;
        }

        private void sendEcho() throws IOException {
            if (!_echoSent && !_silent) {
                _echoSent = true;
                _output.write(_echo.getBytes(StandardCharsets.US_ASCII));
                _output.write(LINE_END);
            }
        }

        private void finish() throws IOException {
            if (_silent) {
                return;
            }
            line(_failed ? "failure" : "complete");
            _output.flush();
        }
    }

    private static final double BATTERY_MIN_VOLTAGE = 3.7;
    private static final double BATTERY_MAX_VOLTAGE = 4.2;
    private static final long BATTERY_DRIFT_PERIOD_MS = 600_000L;
    private static final int BATTERY_CALIBRATION_MIN_MV = 2500;
    private static final int BATTERY_CALIBRATION_MAX_MV = 5000;
    private static final int USB_VOLTAGE_MV = 5000;
    private static final int RAIL_3V3_MV = 3300;

    /** The frequency of the device's crystal; the reference clock value is what the device believes it is. */
    private static final long CRYSTAL_HZ = 40_000_000L;
    private static final long REFERENCE_CLOCK_MIN_HZ = 39_000_000L;
    private static final long REFERENCE_CLOCK_MAX_HZ = 41_000_000L;

    private static final int FEATURES_COUNT = 4;
    private static final int FEATURE_TRIAL_MAX = 10;

    private static final String FULL_VERSION = "2.1.0.0";
    private static final String EMPTY_VERSION = "0.0.0.0";

    private final ProtocolTable _protocol;
    private final Kind _kind;
    private final String _name;
    private final String[] _idLines;
    private final String[] _features;
    private final int[] _featureTrialsLeft;
    private final SpectrumModel _bench;
    private final SimulatedAnalyzer _analyzer;
    private final SimulatedGenerator _generator;
    private final Firmware _firmware;
    private final Map<String, CommandHandler> _handlers = new HashMap<>();
    private final Map<String, Long> _values = new ConcurrentHashMap<>();
    private final long _startTime = System.currentTimeMillis();

    private volatile int _deviceType;
    private volatile long _referenceClock = CRYSTAL_HZ;
    private volatile int _batteryOffsetMv;
    private volatile long[] _secret;
    private volatile boolean _restartRequested;

    /**
     * A device of {@code kind} with serial number {@code serial}, holding {@code program}; it measures (and its generator
     * sends into) {@code bench}, which other devices of the same simulation share.
     */
    public SimulatedDevice(ProtocolTable protocol, Kind kind, int serial, Program program, SpectrumModel bench) {
        _protocol = protocol;
        _kind = kind;
        _name = String.format(kind.nameFormat, serial);
        _deviceType = kind.deviceType + program.typeOffset;
        _bench = bench;
        _idLines = new String[] {
                String.format("%08X", 0x00320021 + serial),
                String.format("%08X", 0x31345107 + (kind.deviceType - 3) * 0x100),
                String.format("%08X", 0x38373530 ^ serial) };
        _firmware = new Firmware(program == Program.FULL ? FULL_VERSION : EMPTY_VERSION);
        _features = new String[FEATURES_COUNT];
        _featureTrialsLeft = new int[FEATURES_COUNT];
        for (int i = 0; i < FEATURES_COUNT; i++) {
            // available, not enabled, trial available, no trial running
            _features[i] = "1010";
            _featureTrialsLeft[i] = FEATURE_TRIAL_MAX;
        }

        _generator = kind.hasGenerator ? new SimulatedGenerator(this::getFrequencyScale) : null;
        _analyzer = kind.hasAnalyzer ? new SimulatedAnalyzer(bench, _generator, this::getFrequencyScale) : null;
        if (_generator != null) {
            bench.addSource(_generator);
            _generator.registerCommands(this);
            register("get_generator_voltage", (request, reply) -> reply.binaryLine(getVoltageData(request.usbLink)));
        }
        if (_analyzer != null) {
            _analyzer.registerCommands(this);
            register("start_tracking_generator_diagnostics", (request, reply) -> _analyzer.trackingDiagnostics(request.args[0], request.args[1], true, reply));
            register("start_tracking_generator_lock_diagnostics", (request, reply) -> _analyzer.trackingDiagnostics(request.args[0], request.args[1], false, reply));
        }
        _firmware.registerCommands(this);
        registerCommonCommands();
    }

    /** The tones in the air of a bench. */
    public static void addAirTones(SpectrumModel bench) {
        bench.addTone(100_000_000.0, -40.0);
        bench.addTone(433_920_000.0, -55.0);
        bench.addTone(915_000_000.0, -60.0);
        bench.addTone(1_815_000_000.0, -35.0);
        bench.addTone(2_440_000_000.0, -50.0);
    }

    private void registerCommonCommands() {
        register("get_device_id", (request, reply) -> {
            for (String idLine : _idLines) {
                reply.line(idLine);
            }
        });
        register("get_device_type", (request, reply) -> reply.line(String.valueOf(_deviceType)));
        register("get_feature_list", (request, reply) -> {
            for (String feature : _features) {
                reply.line(feature);
            }
        });
        register("get_feature_trial_left", (request, reply) -> {
            for (int i = 0; i < _features.length; i++) {
                if (_features[i].charAt(2) == '1') {
                    reply.line(i + " " + FEATURE_TRIAL_MAX + " " + _featureTrialsLeft[i]);
                }
            }
        });
        // a trial starts only with a code the device can check against its key; no key is held here, so none is accepted
        register("start_feature_trial", (request, reply) -> reply.fail());
        register("set_secret", (request, reply) -> _secret = new long[] { request.args[0], request.args[1], request.args[2] });
        register("get_voltage", (request, reply) -> reply.binaryLine(getVoltageData(request.usbLink)));
        register("calibrate_battery", (request, reply) -> {
            int referenceMv = (int) (request.args[0] / 10L);
            if (referenceMv < BATTERY_CALIBRATION_MIN_MV || referenceMv > BATTERY_CALIBRATION_MAX_MV) {
                reply.fail();
                return;
            }
            _batteryOffsetMv = referenceMv - getBatteryMv();
        });
        register("get_reset_battery_calibration_data", (request, reply) -> _batteryOffsetMv = 0);
        register("get_reference_clk_value", (request, reply) -> reply.line(String.valueOf(_referenceClock)));
        register("set_reference_clk_value", (request, reply) -> {
            if (request.args[0] < REFERENCE_CLOCK_MIN_HZ || request.args[0] > REFERENCE_CLOCK_MAX_HZ) {
                reply.fail();
                return;
            }
            _referenceClock = request.args[0];
        });
        registerValue("get_stand_by_time_out", "set_stand_by_time_out", 600_000L);
        registerValue("get_use_stand_by", "set_use_stand_by", 0L);
        // the device sleeps until the next request wakes it
        register("stand_by_on", (request, reply) -> { });
        register("start_diagnostics", (request, reply) -> reply.lines(getDiagnosticsLines()));
        register("reset", (request, reply) -> {
            reply.silent();
            _deviceType = _firmware.boot(_deviceType);
            _restartRequested = true;
        });
    }

    public String getName() {
        return _name;
    }

    public Kind getKind() {
        return _kind;
    }

    public int getProductId() {
        return _kind.productId;
    }

    public int getDeviceType() {
        return _deviceType;
    }

    public String getVersion() {
        return _firmware.getVersion();
    }

    /** The device's analyzer, or null for a generator. */
    public SimulatedAnalyzer getAnalyzer() {
        return _analyzer;
    }

    public long getReferenceClock() {
        return _referenceClock;
    }

    /** A stored value, by the name of the command that sets it. */
    public Long getValue(String setName) {
        return _values.get(setName);
    }

    /** Answers the command {@code name} with {@code handler}; returns the handler that answered it before, or null. */
    public CommandHandler register(String name, CommandHandler handler) {
        return _handlers.put(name, handler);
    }

    /** A value of the device that {@code setName} stores (first argument) and {@code getName} (if any) returns. */
    public void registerValue(String getName, String setName, long defaultValue) {
        _values.put(setName, defaultValue);
        if (getName != null) {
            register(getName, (request, reply) -> reply.line(String.valueOf(_values.get(setName))));
        }
        register(setName, (request, reply) -> _values.put(setName, request.args[0]));
    }

    /**
     * Answers the requests read from {@code input} on {@code output} until the input ends (false) or the device
     * restarts (true): then the link drops and comes back once the device has booted.
     */
    public boolean serve(InputStream input, OutputStream output, boolean usbLink) throws IOException {
        InputStream in = new BufferedInputStream(input);
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int value;
        while ((value = in.read()) >= 0) {
            if (value != '\n') {
                line.write(value);
                continue;
            }
            String request = line.toString(StandardCharsets.US_ASCII).trim();
            line.reset();
            if (!request.isEmpty()) {
                answer(request, in, output, usbLink);
                if (_restartRequested) {
                    _restartRequested = false;
                    return true;
                }
            }
        }
        return false;
    }

    private void answer(String requestLine, InputStream input, OutputStream output, boolean usbLink) throws IOException {
        String[] tokens = requestLine.split(" +");
        String name = _protocol.getName(tokens[0]);
        CommandHandler handler = name != null ? _handlers.get(name) : null;
        Reply reply = new Reply(output, requestLine);
        if (handler == null || tokens.length < 2) {
            System.out.println(_name + ": unknown request \"" + requestLine + "\"");
            reply.fail();
        } else {
            try {
                long[] args = new long[tokens.length - 2];
                for (int i = 0; i < args.length; i++) {
                    args[i] = Long.parseLong(tokens[i + 1]);
                }
                handler.handle(new Request(name, args, tokens[tokens.length - 1], usbLink, input), reply);
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                System.out.println(_name + ": malformed request \"" + requestLine + "\"");
                reply.fail();
            }
        }
        reply.finish();
    }

    private List<String> getDiagnosticsLines() {
        List<String> lines = new ArrayList<>();
        lines.add(_name + ", type " + _deviceType + ", " + _firmware.describe() + (_secret != null ? ", secret set" : ""));
        lines.add("battery " + (getBatteryMv() + _batteryOffsetMv) + " mV (calibration " + _batteryOffsetMv + " mV), 3.3 V rail " + RAIL_3V3_MV + " mV");
        lines.add("reference clock " + _referenceClock + " Hz, stand-by " + _values.get("set_stand_by_time_out") + " ms"
                + (_values.get("set_use_stand_by") != 0 ? " on" : " off"));
        if (_analyzer != null) {
            _analyzer.describe(lines);
        }
        if (_generator != null) {
            lines.add(_generator.describe());
        }
        lines.add("uptime " + (System.currentTimeMillis() - _startTime) / 1000 + " s");
        return lines;
    }

    // the ratio of the real to the set frequencies
    private double getFrequencyScale() {
        return (double) CRYSTAL_HZ / _referenceClock;
    }

    // the battery drifts between 3.7 and 4.2 V
    private int getBatteryMv() {
        double phase = 2.0 * Math.PI * ((System.currentTimeMillis() - _startTime) % BATTERY_DRIFT_PERIOD_MS) / BATTERY_DRIFT_PERIOD_MS;
        double battery = (BATTERY_MIN_VOLTAGE + BATTERY_MAX_VOLTAGE) / 2.0 + (BATTERY_MAX_VOLTAGE - BATTERY_MIN_VOLTAGE) / 2.0 * Math.sin(phase);
        return (int) Math.round(battery * 1000.0);
    }

    /**
     * Voltages in mV, big-endian: battery (as calibrated), USB, 3.3 V rail, then 3 unused bytes; over USB the device
     * is powered (and charged) by USB.
     */
    private byte[] getVoltageData(boolean usbLink) {
        int batteryMv = getBatteryMv() + _batteryOffsetMv;
        int usbMv = usbLink ? USB_VOLTAGE_MV : 0;

        byte[] data;
        do {
            data = new byte[] {
                    (byte) (batteryMv >> 8), (byte) batteryMv,
                    (byte) (usbMv >> 8), (byte) usbMv,
                    (byte) (RAIL_3V3_MV >> 8), (byte) RAIL_3V3_MV,
                    0, 0, 0 };
            // the line must not hold its own end (CR LF)
            batteryMv--;
        } while (containsLineEnd(data));
        return data;
    }

    private static boolean containsLineEnd(byte[] data) {
        for (int i = 0; i + 1 < data.length; i++) {
            if (data[i] == 13 && data[i + 1] == 10) {
                return true;
            }
        }
        return false;
    }
}
