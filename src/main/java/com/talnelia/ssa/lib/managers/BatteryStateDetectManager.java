/*
 * Tracks battery voltage and connection status for eight kinds of attached device, each kept in
 * its own set of fields with the same layout. Callers feed raw voltage samples through the update
 * methods. Each sample goes into a ten-slot ring buffer, the non-zero slots are averaged, the
 * average is mapped to a percentage and then to a 0–9 level, and that device's disconnect timer is
 * restarted. When a timer runs out, the device is marked disconnected unless the settings report
 * the signal as frozen, in which case the timer is armed again. The class is a lazily created
 * singleton, and init must supply the SettingsManager before any timer fires or any charge query
 * runs.
 */
package com.talnelia.ssa.lib.managers;

import com.talnelia.ssa.lib.events.Handler;

public class BatteryStateDetectManager {
    /**
     * Size of each device's ring buffer, so an average covers at most the ten most recent non-zero
     * samples.
     */
    public static final int VOLTAGE_ARRAY_LENGTH = 10;
    /**
     * Delay passed to postDelayed for every disconnect timer; a device that sends no sample for
     * this long is treated as gone.
     */
    private static final long DEVICE_DISCONNECTED_TIME_OUT = 5000;

    /**
     * Read by the disconnect runnables and the charge queries; it stays null until init is called,
     * and those calls would throw NullPointerException before then.
     */
    private SettingsManager _settingsManager;

    /**
     * Schedules _onAnalyzerDisconnectedHandler; each device has its own handler, so cancelling one
     * device's timer never cancels another's.
     */
    private final Handler _analyzerDisconnectedHandler = new Handler();
    /**
     * Set by every analyzer sample and cleared by the timeout runnable or onDisconnect;
     * needShowAnalyzerBattery reports it.
     */
    private boolean _analyzerConnected;
    /**
     * Created on the first sample, so null means no sample has ever arrived; unfilled slots stay
     * 0.0 and are skipped when averaging.
     */
    private double[] _analyzerBatteryVoltageArray;
    /**
     * Slot the next sample will overwrite; it stays in 0..9 because of the modulo step.
     */
    private int _analyzerBatteryVoltageIndex;
    /**
     * Last 0–9 level from updateBatteryState; it is cached, so it keeps its value after a
     * disconnect until a new sample arrives.
     */
    private int _analyzerBatteryState;

    /**
     * Generator fields follow the analyzer group's pattern of handler, flag, buffer, index and
     * level, and the six groups below do the same for their devices.
     */
    private final Handler _generatorDisconnectedHandler = new Handler();
    private boolean _generatorConnected;
    private double[] _generatorBatteryVoltageArray;
    private int _generatorBatteryVoltageIndex;
    private int _generatorBatteryState;

    private final Handler _trackingGeneratorDisconnectedHandler = new Handler();
    private boolean _trackingGeneratorConnected;
    private double[] _trackingGeneratorBatteryVoltageArray;
    private int _trackingGeneratorBatteryVoltageIndex;
    private int _trackingGeneratorBatteryState;

    private final Handler _trackingGeneratorBPDisconnectedHandler = new Handler();
    private boolean _trackingGeneratorBPConnected;
    private double[] _trackingGeneratorBPBatteryVoltageArray;
    private int _trackingGeneratorBPBatteryVoltageIndex;
    private int _trackingGeneratorBPBatteryState;

    private final Handler _trackingGeneratorCalibratorDisconnectedHandler = new Handler();
    private boolean _trackingGeneratorCalibratorConnected;
    private double[] _trackingGeneratorCalibratorBatteryVoltageArray;
    private int _trackingGeneratorCalibratorBatteryVoltageIndex;
    private int _trackingGeneratorCalibratorBatteryState;

    private final Handler _trackingGeneratorWithoutAmplifierDisconnectedHandler = new Handler();
    private boolean _trackingGeneratorWithoutAmplifierConnected;
    private double[] _trackingGeneratorWithoutAmplifierBatteryVoltageArray;
    private int _trackingGeneratorWithoutAmplifierBatteryVoltageIndex;
    private int _trackingGeneratorWithoutAmplifierBatteryState;

    private final Handler _universalDeviceDisconnectedHandler = new Handler();
    private boolean _universalDeviceConnected;
    private double[] _universalDeviceBatteryVoltageArray;
    private int _universalDeviceBatteryVoltageIndex;
    private int _universalDeviceBatteryState;

    private final Handler _universalCalibratorDeviceDisconnectedHandler = new Handler();
    private boolean _universalCalibratorDeviceConnected;
    private double[] _universalCalibratorDeviceBatteryVoltageArray;
    private int _universalCalibratorDeviceBatteryVoltageIndex;
    private int _universalCalibratorDeviceBatteryState;

    private static BatteryStateDetectManager _instance;
    /**
     * Creates the single instance on the first call and returns that same object on every later
     * call.
     */
    public static BatteryStateDetectManager getInstance() {
        if(_instance == null) {
            _instance = new BatteryStateDetectManager();
        }
        return _instance;
    }

    /**
     * Private, so getInstance is the only way to obtain an instance. All eight devices start
     * disconnected, the buffers stay null and the levels stay 0 until samples arrive. The handler
     * and runnable fields are already set when this body runs, because Java runs field
     * initializers first, in declaration order, wherever they appear in the class.
     */
    private BatteryStateDetectManager() {
        _analyzerConnected = false;
        _generatorConnected = false;
        _trackingGeneratorConnected = false;
        _trackingGeneratorBPConnected = false;
        _trackingGeneratorCalibratorConnected = false;
        _trackingGeneratorWithoutAmplifierConnected = false;
        _universalDeviceConnected = false;
        _universalCalibratorDeviceConnected = false;
    }

    /**
     * Must run before the first disconnect timeout or charge query, since both read settings
     * through this reference; calling it again simply replaces the reference.
     */
    public void init(SettingsManager settingsManager) {
        _settingsManager = settingsManager;
    }

    /**
     * Records one analyzer sample. Example: on the first call with 4.0, the buffer becomes [4.0,
     * 0, ...], the index moves from 0 to 1, and the average is 4.0. getBatPercent then gives 75,
     * so the level becomes 7.
     */
    public void updateAnalyzerBatteryVoltage(double batVoltage) {
        // Lazy allocation; the index reset only matters on this first pass.
        if(_analyzerBatteryVoltageArray == null) {
            _analyzerBatteryVoltageArray = new double[VOLTAGE_ARRAY_LENGTH];
            _analyzerBatteryVoltageIndex = 0;
        }
        // Any sample, including 0.0, marks the device connected, even though a 0.0 reading is
        // later ignored by the average.
        _analyzerConnected = true;

        _analyzerBatteryVoltageArray[_analyzerBatteryVoltageIndex] = batVoltage;
        // Pre-increment and then modulo wraps the index: from 9 it becomes 10 % 10 = 0, so the
        // eleventh sample overwrites the oldest slot.
        _analyzerBatteryVoltageIndex = ++_analyzerBatteryVoltageIndex % _analyzerBatteryVoltageArray.length;

        // Averaging the whole buffer smooths out single noisy readings; until ten non-zero samples
        // exist, the average covers only those received.
        double avrBatVoltage = getAvrBatVoltage(_analyzerBatteryVoltageArray);
        _analyzerBatteryState = updateBatteryState(avrBatVoltage);

        // Cancelling before posting leaves one pending timeout, so the device is declared gone
        // only after a full DEVICE_DISCONNECTED_TIME_OUT with no sample.
        _analyzerDisconnectedHandler.removeCallbacks(_onAnalyzerDisconnectedHandler);
        _analyzerDisconnectedHandler.postDelayed(_onAnalyzerDisconnectedHandler, DEVICE_DISCONNECTED_TIME_OUT);
    }

    /**
     * Same steps as updateAnalyzerBatteryVoltage, applied to the generator's buffer, index, level,
     * flag and timer.
     */
    public void updateGeneratorBatteryVoltage(double batVoltage) {
        if(_generatorBatteryVoltageArray == null) {
            _generatorBatteryVoltageArray = new double[VOLTAGE_ARRAY_LENGTH];
            _generatorBatteryVoltageIndex = 0;
        }
        _generatorConnected = true;

        _generatorBatteryVoltageArray[_generatorBatteryVoltageIndex] = batVoltage;
        _generatorBatteryVoltageIndex = ++_generatorBatteryVoltageIndex % _generatorBatteryVoltageArray.length;

        double avrBatVoltage = getAvrBatVoltage(_generatorBatteryVoltageArray);
        _generatorBatteryState = updateBatteryState(avrBatVoltage);

        _generatorDisconnectedHandler.removeCallbacks(_onGeneratorDisconnectedHandler);
        _generatorDisconnectedHandler.postDelayed(_onGeneratorDisconnectedHandler, DEVICE_DISCONNECTED_TIME_OUT);
    }

    /**
     * Same sample, average, level and timer-restart sequence, for the tracking generator fields.
     */
    public void updateTrackingGeneratorBatteryVoltage(double batVoltage) {
        if(_trackingGeneratorBatteryVoltageArray == null) {
            _trackingGeneratorBatteryVoltageArray = new double[VOLTAGE_ARRAY_LENGTH];
            _trackingGeneratorBatteryVoltageIndex = 0;
        }
        _trackingGeneratorConnected = true;

        _trackingGeneratorBatteryVoltageArray[_trackingGeneratorBatteryVoltageIndex] = batVoltage;
        _trackingGeneratorBatteryVoltageIndex = ++_trackingGeneratorBatteryVoltageIndex % _trackingGeneratorBatteryVoltageArray.length;

        double avrBatVoltage = getAvrBatVoltage(_trackingGeneratorBatteryVoltageArray);
        _trackingGeneratorBatteryState = updateBatteryState(avrBatVoltage);

        _trackingGeneratorDisconnectedHandler.removeCallbacks(_onTrackingGeneratorDisconnectedHandler);
        _trackingGeneratorDisconnectedHandler.postDelayed(_onTrackingGeneratorDisconnectedHandler, DEVICE_DISCONNECTED_TIME_OUT);
    }

    /**
     * Same sequence for the BP tracking generator fields; its timer is independent of the plain
     * tracking generator's.
     */
    public void updateTrackingGeneratorBPBatteryVoltage(double batVoltage) {
        if(_trackingGeneratorBPBatteryVoltageArray == null) {
            _trackingGeneratorBPBatteryVoltageArray = new double[VOLTAGE_ARRAY_LENGTH];
            _trackingGeneratorBPBatteryVoltageIndex = 0;
        }
        _trackingGeneratorBPConnected = true;

        _trackingGeneratorBPBatteryVoltageArray[_trackingGeneratorBPBatteryVoltageIndex] = batVoltage;
        _trackingGeneratorBPBatteryVoltageIndex = ++_trackingGeneratorBPBatteryVoltageIndex % _trackingGeneratorBPBatteryVoltageArray.length;

        double avrBatVoltage = getAvrBatVoltage(_trackingGeneratorBPBatteryVoltageArray);
        _trackingGeneratorBPBatteryState = updateBatteryState(avrBatVoltage);

        _trackingGeneratorBPDisconnectedHandler.removeCallbacks(_onTrackingGeneratorBPDisconnectedHandler);
        _trackingGeneratorBPDisconnectedHandler.postDelayed(_onTrackingGeneratorBPDisconnectedHandler, DEVICE_DISCONNECTED_TIME_OUT);
    }

    /**
     * Same sequence for the tracking generator calibrator fields.
     */
    public void updateTrackingGeneratorCalibratorBatteryVoltage(double batVoltage) {
        if(_trackingGeneratorCalibratorBatteryVoltageArray == null) {
            _trackingGeneratorCalibratorBatteryVoltageArray = new double[VOLTAGE_ARRAY_LENGTH];
            _trackingGeneratorCalibratorBatteryVoltageIndex = 0;
        }
        _trackingGeneratorCalibratorConnected = true;

        _trackingGeneratorCalibratorBatteryVoltageArray[_trackingGeneratorCalibratorBatteryVoltageIndex] = batVoltage;
        _trackingGeneratorCalibratorBatteryVoltageIndex = ++_trackingGeneratorCalibratorBatteryVoltageIndex % _trackingGeneratorCalibratorBatteryVoltageArray.length;

        double avrBatVoltage = getAvrBatVoltage(_trackingGeneratorCalibratorBatteryVoltageArray);
        _trackingGeneratorCalibratorBatteryState = updateBatteryState(avrBatVoltage);

        _trackingGeneratorCalibratorDisconnectedHandler.removeCallbacks(_onTrackingGeneratorCalibratorDisconnectedHandler);
        _trackingGeneratorCalibratorDisconnectedHandler.postDelayed(_onTrackingGeneratorCalibratorDisconnectedHandler, DEVICE_DISCONNECTED_TIME_OUT);
    }

    /**
     * Same sequence for the tracking generator without amplifier fields.
     */
    public void updateTrackingGeneratorWithoutAmplifierBatteryVoltage(double batVoltage) {
        if(_trackingGeneratorWithoutAmplifierBatteryVoltageArray == null) {
            _trackingGeneratorWithoutAmplifierBatteryVoltageArray = new double[VOLTAGE_ARRAY_LENGTH];
            _trackingGeneratorWithoutAmplifierBatteryVoltageIndex = 0;
        }
        _trackingGeneratorWithoutAmplifierConnected = true;

        _trackingGeneratorWithoutAmplifierBatteryVoltageArray[_trackingGeneratorWithoutAmplifierBatteryVoltageIndex] = batVoltage;
        _trackingGeneratorWithoutAmplifierBatteryVoltageIndex = ++_trackingGeneratorWithoutAmplifierBatteryVoltageIndex % _trackingGeneratorWithoutAmplifierBatteryVoltageArray.length;

        double avrBatVoltage = getAvrBatVoltage(_trackingGeneratorWithoutAmplifierBatteryVoltageArray);
        _trackingGeneratorWithoutAmplifierBatteryState = updateBatteryState(avrBatVoltage);

        _trackingGeneratorWithoutAmplifierDisconnectedHandler.removeCallbacks(_onTrackingGeneratorWithoutAmplifierDisconnectedHandler);
        _trackingGeneratorWithoutAmplifierDisconnectedHandler.postDelayed(_onTrackingGeneratorWithoutAmplifierDisconnectedHandler, DEVICE_DISCONNECTED_TIME_OUT);
    }

    /**
     * Same sequence for the universal device fields.
     */
    public void updateUniversalDeviceBatteryVoltage(double batVoltage) {
        if(_universalDeviceBatteryVoltageArray == null) {
            _universalDeviceBatteryVoltageArray = new double[VOLTAGE_ARRAY_LENGTH];
            _universalDeviceBatteryVoltageIndex = 0;
        }
        _universalDeviceConnected = true;

        _universalDeviceBatteryVoltageArray[_universalDeviceBatteryVoltageIndex] = batVoltage;
        _universalDeviceBatteryVoltageIndex = ++_universalDeviceBatteryVoltageIndex % _universalDeviceBatteryVoltageArray.length;

        double avrBatVoltage = getAvrBatVoltage(_universalDeviceBatteryVoltageArray);
        _universalDeviceBatteryState = updateBatteryState(avrBatVoltage);

        _universalDeviceDisconnectedHandler.removeCallbacks(_onUniversalDeviceDisconnectedHandler);
        _universalDeviceDisconnectedHandler.postDelayed(_onUniversalDeviceDisconnectedHandler, DEVICE_DISCONNECTED_TIME_OUT);
    }

    /**
     * Same sequence for the universal calibrator device fields, the last of the eight groups.
     */
    public void updateUniversalCalibratorDeviceBatteryVoltage(double batVoltage) {
        if(_universalCalibratorDeviceBatteryVoltageArray == null) {
            _universalCalibratorDeviceBatteryVoltageArray = new double[VOLTAGE_ARRAY_LENGTH];
            _universalCalibratorDeviceBatteryVoltageIndex = 0;
        }
        _universalCalibratorDeviceConnected = true;

        _universalCalibratorDeviceBatteryVoltageArray[_universalCalibratorDeviceBatteryVoltageIndex] = batVoltage;
        _universalCalibratorDeviceBatteryVoltageIndex = ++_universalCalibratorDeviceBatteryVoltageIndex % _universalCalibratorDeviceBatteryVoltageArray.length;

        double avrBatVoltage = getAvrBatVoltage(_universalCalibratorDeviceBatteryVoltageArray);
        _universalCalibratorDeviceBatteryState = updateBatteryState(avrBatVoltage);

        _universalCalibratorDeviceDisconnectedHandler.removeCallbacks(_onUniversalCalibratorDeviceDisconnectedHandler);
        _universalCalibratorDeviceDisconnectedHandler.postDelayed(_onUniversalCalibratorDeviceDisconnectedHandler, DEVICE_DISCONNECTED_TIME_OUT);
    }

    /**
     * Averages the non-zero entries of source. Zero marks an unfilled slot, so a genuine 0.0
     * reading is ignored too. Example: [4.0, 3.9, 0, ...] gives (4.0 + 3.9) / 2 = 3.95. It returns
     * 0.0 when source is null, which means no sample has arrived.
     */
    private double getAvrBatVoltage(double[] source) {
        double result = 0.0;
        if(source == null) {
            return result;
        }

        // The counter is a double, so the final division is done in floating point.
        double count = 0;
        for (double voltage : source) {
            if(voltage != 0) {
                result += voltage;
                ++count;
            }
        }

        // When every slot is zero, count stays 0 and 0.0 / 0 yields NaN. getBatPercent turns NaN
        // into 0 because every comparison with NaN is false.
        return result / count;
    }

    /**
     * Maps an average voltage to a 0–9 level by way of getBatPercent. Percentages come in steps of
     * 5, so most levels span two of them: 85 and 90 give 8, 15 and 20 give 1, and 10 or below
     * gives 0. Only 95 and 100 reach 9.
     */
    private int updateBatteryState(double batVoltage) {
        int result;
        int percent = getBatPercent(batVoltage);

        if (percent >= 95)
            result = 9;
        else if (percent >= 85)
            result = 8;
        else if (percent >= 75)
            result = 7;
        else if (percent >= 65)
            result = 6;
        else if (percent >= 55)
            result = 5;
        else if (percent >= 45)
            result = 4;
        else if (percent >= 35)
            result = 3;
        else if (percent >= 25)
            result = 2;
        else if (percent >= 15)
            result = 1;
        else
            result = 0;

        return result;
    }

    /**
     * Piecewise table from voltage to percentage, tested from the top down so the first threshold
     * met wins. Only voltages strictly above 4.2 give 100; exactly 4.2 falls through to the next
     * branch and gives 95. Example: 3.86 fails 3.87 but meets 3.85, so it gives 55. Anything below
     * 3.61, and NaN, gives 0.
     */
    private int getBatPercent(double batVoltage) {
        if (batVoltage > 4.2)
            return 100;
        else if (batVoltage >= 4.15)
            return 95;
        else if (batVoltage >= 4.11)
            return 90;
        else if (batVoltage >= 4.08)
            return 85;
        else if (batVoltage >= 4.02)
            return 80;
        else if (batVoltage >= 3.98)
            return 75;
        else if (batVoltage >= 3.95)
            return 70;
        else if (batVoltage >= 3.91)
            return 65;
        else if (batVoltage >= 3.87)
            return 60;
        else if (batVoltage >= 3.85)
            return 55;
        else if (batVoltage >= 3.84)
            return 50;
        else if (batVoltage >= 3.82)
            return 45;
        else if (batVoltage >= 3.8)
            return 40;
        else if (batVoltage >= 3.79)
            return 35;
        else if (batVoltage >= 3.77)
            return 30;
        else if (batVoltage >= 3.75)
            return 25;
        else if (batVoltage >= 3.73)
            return 20;
        else if (batVoltage >= 3.71)
            return 15;
        else if (batVoltage >= 3.69)
            return 10;
        else if (batVoltage >= 3.61)
            return 5;
        else
            return 0;
    }

    /**
     * Runs when the analyzer has sent nothing for the timeout. While the settings report a frozen
     * signal, the device stays connected and the timer is armed again, so this check repeats every
     * DEVICE_DISCONNECTED_TIME_OUT until freezing ends. Only then is the flag cleared, and the
     * buffer and level are left untouched.
     */
    private final Runnable _onAnalyzerDisconnectedHandler = new Runnable() {
        public void run() {
            // Reads the settings reference, so init must have run before this timer first expires.
            if (!_settingsManager.getSignalFrozen()) {
                _analyzerConnected = false;
            } else {
                // Cancelling and then reposting keeps exactly one pending instance of this
                // runnable on its handler.
                _analyzerDisconnectedHandler.removeCallbacks(_onAnalyzerDisconnectedHandler);
                _analyzerDisconnectedHandler.postDelayed(_onAnalyzerDisconnectedHandler, DEVICE_DISCONNECTED_TIME_OUT);
            }
        }
    };

    /**
     * Generator counterpart of the analyzer timeout, with the same re-arm while the signal is
     * frozen.
     */
    private final Runnable _onGeneratorDisconnectedHandler = new Runnable() {
        public void run() {
            if (!_settingsManager.getSignalFrozen()) {
                _generatorConnected = false;
            } else {
                _generatorDisconnectedHandler.removeCallbacks(_onGeneratorDisconnectedHandler);
                _generatorDisconnectedHandler.postDelayed(_onGeneratorDisconnectedHandler, DEVICE_DISCONNECTED_TIME_OUT);
            }
        }
    };

    /**
     * Tracking generator timeout; it clears only its own flag and re-arms only its own handler.
     */
    private final Runnable _onTrackingGeneratorDisconnectedHandler = new Runnable() {
        public void run() {
            if (!_settingsManager.getSignalFrozen()) {
                _trackingGeneratorConnected = false;
            } else {
                _trackingGeneratorDisconnectedHandler.removeCallbacks(_onTrackingGeneratorDisconnectedHandler);
                _trackingGeneratorDisconnectedHandler.postDelayed(_onTrackingGeneratorDisconnectedHandler, DEVICE_DISCONNECTED_TIME_OUT);
            }
        }
    };

    /**
     * BP tracking generator timeout, following the same frozen-signal rule.
     */
    private final Runnable _onTrackingGeneratorBPDisconnectedHandler = new Runnable() {
        public void run() {
            if (!_settingsManager.getSignalFrozen()) {
                _trackingGeneratorBPConnected = false;
            } else {
                _trackingGeneratorBPDisconnectedHandler.removeCallbacks(_onTrackingGeneratorBPDisconnectedHandler);
                _trackingGeneratorBPDisconnectedHandler.postDelayed(_onTrackingGeneratorBPDisconnectedHandler, DEVICE_DISCONNECTED_TIME_OUT);
            }
        }
    };

    /**
     * Tracking generator calibrator timeout, following the same frozen-signal rule.
     */
    private final Runnable _onTrackingGeneratorCalibratorDisconnectedHandler = new Runnable() {
        public void run() {
            if (!_settingsManager.getSignalFrozen()) {
                _trackingGeneratorCalibratorConnected = false;
            } else {
                _trackingGeneratorCalibratorDisconnectedHandler.removeCallbacks(_onTrackingGeneratorCalibratorDisconnectedHandler);
                _trackingGeneratorCalibratorDisconnectedHandler.postDelayed(_onTrackingGeneratorCalibratorDisconnectedHandler, DEVICE_DISCONNECTED_TIME_OUT);
            }
        }
    };

    /**
     * Tracking generator without amplifier timeout, following the same frozen-signal rule.
     */
    private final Runnable _onTrackingGeneratorWithoutAmplifierDisconnectedHandler = new Runnable() {
        public void run() {
            if (!_settingsManager.getSignalFrozen()) {
                _trackingGeneratorWithoutAmplifierConnected = false;
            } else {
                _trackingGeneratorWithoutAmplifierDisconnectedHandler.removeCallbacks(_onTrackingGeneratorWithoutAmplifierDisconnectedHandler);
                _trackingGeneratorWithoutAmplifierDisconnectedHandler.postDelayed(_onTrackingGeneratorWithoutAmplifierDisconnectedHandler, DEVICE_DISCONNECTED_TIME_OUT);
            }
        }
    };

    /**
     * Universal device timeout, following the same frozen-signal rule.
     */
    private final Runnable _onUniversalDeviceDisconnectedHandler = new Runnable() {
        public void run() {
            if (!_settingsManager.getSignalFrozen()) {
                _universalDeviceConnected = false;
            } else {
                _universalDeviceDisconnectedHandler.removeCallbacks(_onUniversalDeviceDisconnectedHandler);
                _universalDeviceDisconnectedHandler.postDelayed(_onUniversalDeviceDisconnectedHandler, DEVICE_DISCONNECTED_TIME_OUT);
            }
        }
    };

    /**
     * Universal calibrator device timeout, following the same frozen-signal rule.
     */
    private final Runnable _onUniversalCalibratorDeviceDisconnectedHandler = new Runnable() {
        public void run() {
            if (!_settingsManager.getSignalFrozen()) {
                _universalCalibratorDeviceConnected = false;
            } else {
                _universalCalibratorDeviceDisconnectedHandler.removeCallbacks(_onUniversalCalibratorDeviceDisconnectedHandler);
                _universalCalibratorDeviceDisconnectedHandler.postDelayed(_onUniversalCalibratorDeviceDisconnectedHandler, DEVICE_DISCONNECTED_TIME_OUT);
            }
        }
    };

    /**
     * Clears all eight connection flags and cancels all eight pending timeouts, so no runnable
     * runs afterwards to re-arm itself. Unlike the timeout runnables, this ignores the
     * frozen-signal setting. Buffers, indexes and levels are kept, so a device that reconnects is
     * averaged with its old non-zero samples until new ones overwrite them.
     */
    public void onDisconnect() {
        _analyzerConnected = false;
        _analyzerDisconnectedHandler.removeCallbacks(_onAnalyzerDisconnectedHandler);
        _generatorConnected = false;
        _generatorDisconnectedHandler.removeCallbacks(_onGeneratorDisconnectedHandler);
        _trackingGeneratorConnected = false;
        _trackingGeneratorDisconnectedHandler.removeCallbacks(_onTrackingGeneratorDisconnectedHandler);
        _trackingGeneratorBPConnected = false;
        _trackingGeneratorBPDisconnectedHandler.removeCallbacks(_onTrackingGeneratorBPDisconnectedHandler);
        _trackingGeneratorCalibratorConnected = false;
        _trackingGeneratorCalibratorDisconnectedHandler.removeCallbacks(_onTrackingGeneratorCalibratorDisconnectedHandler);
        _trackingGeneratorWithoutAmplifierConnected = false;
        _trackingGeneratorWithoutAmplifierDisconnectedHandler.removeCallbacks(_onTrackingGeneratorWithoutAmplifierDisconnectedHandler);
        _universalDeviceConnected = false;
        _universalDeviceDisconnectedHandler.removeCallbacks(_onUniversalDeviceDisconnectedHandler);
        _universalCalibratorDeviceConnected = false;
        _universalCalibratorDeviceDisconnectedHandler.removeCallbacks(_onUniversalCalibratorDeviceDisconnectedHandler);
    }

    /**
     * Returns the flag only; it is true from the first sample until a timeout outside frozen mode
     * or a call to onDisconnect.
     */
    public boolean needShowAnalyzerBattery() {
        return _analyzerConnected;
    }

    /**
     * Generator flag; it can differ from the analyzer flag because each device has its own timer.
     */
    public boolean needShowGeneratorBattery() {
        return _generatorConnected;
    }

    public boolean needShowTrackingGeneratorBattery() {
        return _trackingGeneratorConnected;
    }

    public boolean needShowTrackingGeneratorBPBattery() {
        return _trackingGeneratorBPConnected;
    }

    public boolean needShowTrackingGeneratorCalibratorBattery() {
        return _trackingGeneratorCalibratorConnected;
    }

    public boolean needShowTrackingGeneratorWithoutAmplifierBattery() {
        return _trackingGeneratorWithoutAmplifierConnected;
    }

    public boolean needShowUniversalDeviceBattery() {
        return _universalDeviceConnected;
    }

    public boolean needShowUniversalCalibratorDeviceBattery() {
        return _universalCalibratorDeviceConnected;
    }

    /**
     * Recomputes the average on every call rather than caching it. It returns 0.0 before the first
     * sample and still returns the old average after a disconnect.
     */
    public double getAnalyzerBatteryVoltage() {
        return getAvrBatVoltage(_analyzerBatteryVoltageArray);
    }

    /**
     * Same recomputed average for the generator buffer; like the others, it is 0.0 while the
     * buffer is null.
     */
    public double getGeneratorBatteryVoltage() {
        return getAvrBatVoltage(_generatorBatteryVoltageArray);
    }

    public double getTrackingGeneratorBatteryVoltage() {
        return getAvrBatVoltage(_trackingGeneratorBatteryVoltageArray);
    }

    public double getTrackingGeneratorBPBatteryVoltage() {
        return getAvrBatVoltage(_trackingGeneratorBPBatteryVoltageArray);
    }

    public double getTrackingGeneratorCalibratorBatteryVoltage() {
        return getAvrBatVoltage(_trackingGeneratorCalibratorBatteryVoltageArray);
    }

    public double getTrackingGeneratorWithoutAmplifierBatteryVoltage() {
        return getAvrBatVoltage(_trackingGeneratorWithoutAmplifierBatteryVoltageArray);
    }

    public double getUniversalDeviceBatteryVoltage() {
        return getAvrBatVoltage(_universalDeviceBatteryVoltageArray);
    }

    public double getUniversalCalibratorDeviceBatteryVoltage() {
        return getAvrBatVoltage(_universalCalibratorDeviceBatteryVoltageArray);
    }

    /**
     * True when the analyzer battery is below full and the USB voltage from settings exceeds 1.
     * Example: an average of 4.25 maps to 100, so the result is false whatever the USB value. With
     * no samples, the average is 0.0 and the percent is 0, so the result depends only on the USB
     * reading.
     */
    public boolean getAnalyzerIsBatteryCharge() {
        double batteryVoltage = getAnalyzerBatteryVoltage();
        int percent = getBatPercent(batteryVoltage);
        return (percent != 100) &&
                (_settingsManager.getAnalyzerVoltageUSB() > 1);
    }

    /**
     * Returns the level cached by the last sample, not a fresh calculation; it is 0 before any
     * sample.
     */
    public int getAnalyzerBatteryState() {
        return _analyzerBatteryState;
    }

    /**
     * Same rule as getAnalyzerIsBatteryCharge, using the generator average and the generator USB
     * voltage from settings.
     */
    public boolean getGeneratorIsBatteryCharge() {
        double batteryVoltage = getGeneratorBatteryVoltage();
        int percent = getBatPercent(batteryVoltage);
        return (percent != 100) &&
                (_settingsManager.getGeneratorVoltageUSB() > 1);
    }

    public int getGeneratorBatteryState() {
        return _generatorBatteryState;
    }

    /**
     * Same charge rule, using the tracking generator average and its USB voltage.
     */
    public boolean getTrackingGeneratorIsBatteryCharge() {
        double batteryVoltage = getTrackingGeneratorBatteryVoltage();
        int percent = getBatPercent(batteryVoltage);
        return (percent != 100) &&
                (_settingsManager.getTrackingGeneratorVoltageUSB() > 1);
    }

    public int getTrackingGeneratorBatteryState() {
        return _trackingGeneratorBatteryState;
    }

    /**
     * Same charge rule, using the BP tracking generator average and its USB voltage.
     */
    public boolean getTrackingGeneratorBPIsBatteryCharge() {
        double batteryVoltage = getTrackingGeneratorBPBatteryVoltage();
        int percent = getBatPercent(batteryVoltage);
        return (percent != 100) &&
                (_settingsManager.getTrackingGeneratorBPVoltageUSB() > 1);
    }

    public int getTrackingGeneratorBPBatteryState() {
        return _trackingGeneratorBPBatteryState;
    }

    /**
     * Same charge rule, using the tracking generator calibrator average and its USB voltage.
     */
    public boolean getTrackingGeneratorCalibratorIsBatteryCharge() {
        double batteryVoltage = getTrackingGeneratorCalibratorBatteryVoltage();
        int percent = getBatPercent(batteryVoltage);
        return (percent != 100) &&
                (_settingsManager.getTrackingGeneratorCalibratorVoltageUSB() > 1);
    }

    public int getTrackingGeneratorCalibratorBatteryState() {
        return _trackingGeneratorCalibratorBatteryState;
    }

    /**
     * Same charge rule, using the tracking generator without amplifier average and its USB
     * voltage.
     */
    public boolean getTrackingGeneratorWithoutAmplifierIsBatteryCharge() {
        double batteryVoltage = getTrackingGeneratorWithoutAmplifierBatteryVoltage();
        int percent = getBatPercent(batteryVoltage);
        return (percent != 100) &&
                (_settingsManager.getTrackingGeneratorWithoutAmplifierVoltageUSB() > 1);
    }

    public int getTrackingGeneratorWithoutAmplifierBatteryState() {
        return _trackingGeneratorWithoutAmplifierBatteryState;
    }

    /**
     * Same charge rule, using the universal device average and its USB voltage.
     */
    public boolean getUniversalDeviceIsBatteryCharge() {
        double batteryVoltage = getUniversalDeviceBatteryVoltage();
        int percent = getBatPercent(batteryVoltage);
        return (percent != 100) &&
                (_settingsManager.getUniversalDeviceVoltageUSB() > 1);
    }

    public int getUniversalDeviceBatteryState() {
        return _universalDeviceBatteryState;
    }

    /**
     * Same charge rule, using the universal calibrator device average and its USB voltage;
     * settings must be set, as for every charge query.
     */
    public boolean getUniversalCalibratorDeviceIsBatteryCharge() {
        double batteryVoltage = getUniversalCalibratorDeviceBatteryVoltage();
        int percent = getBatPercent(batteryVoltage);
        return (percent != 100) &&
                (_settingsManager.getUniversalCalibratorDeviceVoltageUSB() > 1);
    }

    /**
     * Cached level from the last universal calibrator device sample, unchanged by disconnects.
     */
    public int getUniversalCalibratorDeviceBatteryState() {
        return _universalCalibratorDeviceBatteryState;
    }
}
