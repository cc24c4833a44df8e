/*
 * Stand-in for the firmware of an SSA device (for now the ARINST SSA spectrum analyzer, USB product 22336, type 3):
 * answers the program's commands with the framing the program's parsers expect. A request is one line
 * "<code> [args] <secret> \n"; every reply starts with the request as echo and ends with "complete" (or "failure"),
 * each line ended by CR LF. Replies are computed from the request and the device's own state.
 * Commands are registered by their name in the program's string table (see ProtocolTable), so further devices and
 * commands are added by registering handlers.
 */
package stubs.device;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SimulatedDevice {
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

        Request(String name, long[] args, String secret, boolean usbLink) {
            this.name = name;
            this.args = args;
            this.secret = secret;
            this.usbLink = usbLink;
        }
    }

    /** The reply being written. */
    public static class Reply {
        private static final byte[] LINE_END = { 13, 10 };

        private final OutputStream _output;
        private boolean _failed;

        Reply(OutputStream output) {
            _output = output;
        }

        public void line(String text) throws IOException {
            binaryLine(text.getBytes(StandardCharsets.US_ASCII));
        }

        public void binaryLine(byte[] data) throws IOException {
            _output.write(data);
            _output.write(LINE_END);
        }

        public void raw(byte[] data) throws IOException {
            _output.write(data);
        }

        public void flush() throws IOException {
            _output.flush();
        }

        public void fail() {
            _failed = true;
        }
    }

    private static final double BATTERY_MIN_VOLTAGE = 3.7;
    private static final double BATTERY_MAX_VOLTAGE = 4.2;
    private static final long BATTERY_DRIFT_PERIOD_MS = 600_000L;
    private static final int USB_VOLTAGE_MV = 5000;
    private static final int RAIL_3V3_MV = 3300;

    private static final int FEATURES_COUNT = 4;
    private static final int FEATURE_TRIAL_MAX = 10;

    /** Longest pause within a sweep; the program ends a scan that is silent for 300 ms. */
    private static final long MAX_LEVEL_TIME_MS = 100L;

    private final ProtocolTable _protocol;
    private final String _name;
    private final int _deviceType;
    private final int _productId;
    private final String[] _idLines;
    private final String _version;
    private final String[] _features;
    private final int[] _featureTrialsLeft;
    private final SpectrumModel _spectrum = new SpectrumModel();
    private final Map<String, CommandHandler> _handlers = new HashMap<>();
    private final Map<String, Long> _values = new ConcurrentHashMap<>();
    private final long _startTime = System.currentTimeMillis();

    public SimulatedDevice(ProtocolTable protocol, String name, int deviceType, int productId, String[] idLines, String version) {
        _protocol = protocol;
        _name = name;
        _deviceType = deviceType;
        _productId = productId;
        _idLines = idLines;
        _version = version;
        _features = new String[FEATURES_COUNT];
        _featureTrialsLeft = new int[FEATURES_COUNT];
        for (int i = 0; i < FEATURES_COUNT; i++) {
            // available, not enabled, trial available, no trial running
            _features[i] = "1010";
            _featureTrialsLeft[i] = FEATURE_TRIAL_MAX;
        }

        register("get_device_id", (request, reply) -> {
            for (String idLine : _idLines) {
                reply.line(idLine);
            }
        });
        register("get_device_type", (request, reply) -> reply.line(String.valueOf(_deviceType)));
        register("get_version", (request, reply) -> reply.line(_version));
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
        register("get_voltage", (request, reply) -> reply.binaryLine(getVoltageData(request.usbLink)));
        registerValue("get_version_updated", "set_version_updated", 1L);
        registerValue("get_use_stand_by", "set_use_stand_by", 0L);
        registerValue(null, "set_attenuation", 10000L);
    }

    /** The analyzer: a spectrum analyzer on USB product 22336, "ARINST_SSA_<serial>" over Bluetooth. */
    public static SimulatedDevice analyzer(ProtocolTable protocol, int serial) {
        String[] idLines = {
                String.format("%08X", 0x00320021 + serial),
                String.format("%08X", 0x31345107),
                String.format("%08X", 0x38373530 ^ serial) };
        SimulatedDevice device = new SimulatedDevice(protocol, String.format("ARINST_SSA_%04d", serial), 3, 22336, idLines, "2.1.0");
        device._spectrum.addTone(100_000_000.0, -40.0);
        device._spectrum.addTone(433_920_000.0, -55.0);
        device._spectrum.addTone(915_000_000.0, -60.0);
        device._spectrum.addTone(1_815_000_000.0, -35.0);
        device._spectrum.addTone(2_440_000_000.0, -50.0);
        device.register("run_scan_2_consistently", device::sweep);
        device.register("run_scan_2_consistently_no_calibration", device::sweep);
        return device;
    }

    public String getName() {
        return _name;
    }

    public int getProductId() {
        return _productId;
    }

    public SpectrumModel getSpectrum() {
        return _spectrum;
    }

    public void register(String name, CommandHandler handler) {
        _handlers.put(name, handler);
    }

    /** A value of the device that {@code setName} stores (first argument) and {@code getName} (if any) returns. */
    public void registerValue(String getName, String setName, long defaultValue) {
        _values.put(setName, defaultValue);
        if (getName != null) {
            register(getName, (request, reply) -> reply.line(String.valueOf(_values.get(setName))));
        }
        register(setName, (request, reply) -> _values.put(setName, request.args[0]));
    }

    /** Answers the requests read from {@code input} on {@code output} until the input ends. */
    public void serve(InputStream input, OutputStream output, boolean usbLink) throws IOException {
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
                answer(request, output, usbLink);
            }
        }
    }

    private void answer(String requestLine, OutputStream output, boolean usbLink) throws IOException {
        String[] tokens = requestLine.split(" +");
        String name = _protocol.getName(tokens[0]);
        CommandHandler handler = name != null ? _handlers.get(name) : null;

        Reply reply = new Reply(output);
        reply.line(requestLine);
        if (handler == null || tokens.length < 2) {
            System.out.println(_name + ": unknown request \"" + requestLine + "\"");
            reply.fail();
        } else {
            try {
                long[] args = new long[tokens.length - 2];
                for (int i = 0; i < args.length; i++) {
                    args[i] = Long.parseLong(tokens[i + 1]);
                }
                handler.handle(new Request(name, args, tokens[tokens.length - 1], usbLink), reply);
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                System.out.println(_name + ": malformed request \"" + requestLine + "\"");
                reply.fail();
            }
        }
        reply.line(reply._failed ? "failure" : "complete");
        reply.flush();
    }

    /**
     * Voltages in mV, big-endian: battery, USB, 3.3 V rail, then 3 unused bytes. The battery drifts between 3.7 and 4.2 V;
     * over USB the device is powered (and charged) by USB.
     */
    private byte[] getVoltageData(boolean usbLink) {
        double phase = 2.0 * Math.PI * ((System.currentTimeMillis() - _startTime) % BATTERY_DRIFT_PERIOD_MS) / BATTERY_DRIFT_PERIOD_MS;
        double battery = (BATTERY_MIN_VOLTAGE + BATTERY_MAX_VOLTAGE) / 2.0 + (BATTERY_MAX_VOLTAGE - BATTERY_MIN_VOLTAGE) / 2.0 * Math.sin(phase);
        int batteryMv = (int) Math.round(battery * 1000.0);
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

    /**
     * A sweep: args start, finish, step, IF (Hz), old algorithm (0/1), 10000 + attenuation (0.01 dB), samples,
     * frequency set time-out (us a point), use max (0/1). The old algorithm measures start + step * i; the new one
     * measures levels L = 0.. (2 IF / step) - 1, each start + L * step + 2 IF * i, with 00 00 before every level
     * after the first. A point is the word (c << 11 | idx): c counts the points of a level modulo 32,
     * idx = (80 dBm - level at the mixer) * 10, kept within 1..2046 (00 00 and FF FF are reserved).
     * FF FF ends the data, then the sweep time in ms and "complete" follow.
     */
    private void sweep(Request request, Reply reply) throws IOException {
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
        double bandwidth = step;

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
                double mixerLevel = _spectrum.measure(frequency, bandwidth, attenuationDb);
                int index = (int) Math.max(1L, Math.min(2046L, Math.round((80.0 - mixerLevel) * 10.0)));
                words.write(((count & 31) << 3) | (index >> 8));
                words.write(index & 255);
                count++;
            }
            reply.raw(words.toByteArray());
            reply.flush();
            sleep(Math.min(MAX_LEVEL_TIME_MS, count * pointTimeUs / 1000L));
        }
        reply.raw(new byte[] { (byte) 0xFF, (byte) 0xFF });
        // 3 to 5 digits: a line of 2 or 6 bytes would be taken as a point
        long sweepTime = Math.max(100L, Math.min(99_999L, System.currentTimeMillis() - began));
        reply.line(String.valueOf(sweepTime));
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
