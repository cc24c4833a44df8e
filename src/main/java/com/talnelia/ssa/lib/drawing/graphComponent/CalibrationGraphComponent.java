/*
 * Runs the instrument's calibration procedures and tracking-generator normalization on top of the
 * trace graph's metering stream. An automatic run is a chain of asynchronous stages: the
 * reference-clock search, then the ADC two-point calibration, then the amplitude pass over a
 * frequency list. Each stage hands off through a completion handler or a delayed runnable.
 * Measurement is armed by calibrate(boolean) and counted in the onMeteringStreamBegin and
 * onMeteringStreamEnd hooks, and analyzeCalibrationData then decides the next step. Private flags
 * record which stage is active so that stopCalibration can unwind it. Program-mode bits choose
 * which numeric generator codes are switched on, switched off or tuned.
 */
package com.talnelia.ssa.lib.drawing.graphComponent;

import com.talnelia.ssa.lib.drawing.enums.OrientationEnum;
import com.talnelia.ssa.lib.entries.CalibrationData;
import com.talnelia.ssa.lib.entries.dataList.DataListItem;
import com.talnelia.ssa.lib.events.Handler;
import com.talnelia.ssa.lib.events.Message;
import com.talnelia.ssa.lib.managers.ProgramModeManager;
import com.talnelia.ssa.lib.managers.SettingsManager;
import com.talnelia.ssa.lib.managers.StringManager;
import com.talnelia.ssa.lib.managers.components.data.enums.NormalizationType;
import com.talnelia.ssa.lib.utils.JavaUtil;
import com.talnelia.ssa.lib.utils.log.Log;

import java.util.ArrayList;

/**
 * Extends TraceGraphComponent and relies on its _settingsManager, _meteringDataManager and stream
 * hooks. Every stage keeps its progress in the fields below, so only one stage may run at a time.
 */
public class CalibrationGraphComponent extends TraceGraphComponent {

    private static final String TAG = CalibrationGraphComponent.class.getSimpleName();

    /**
     * Index into the active calibration list, or -1 when no list pass is running.
     * processNextCalibrationStep increments it before use, so -1 makes the first entry 0, or 2 in
     * a short test. analyzeCalibrationData tests it against -1 to decide whether to advance or to
     * finish.
     */
    private int _calibrationFrequencyIndex;


    /**
     * Set by calibrate and consumed by the next onMeteringStreamBegin, which then raises
     * _inCalibrationProgress. Because of this, a measurement starts at a stream boundary and never
     * in the middle of a sweep.
     */
    private boolean _calibrationProgressNeedStart;
    private boolean _inCalibrationProgress;
    /**
     * Number of stream ends counted since arming; it is compared with getCalibrationMeteringNumber
     * in onMeteringStreamEnd.
     */
    private int _calibrationStep;

    private boolean _refClockCalibration;
    private boolean _refClockCalibrationSingle;
    /**
     * Reference-clock value under trial, moved up or down by the current entry of _refClkStepArray
     * after each measurement.
     */
    private long _currentRefClock;
    private ArrayList<Long> _refClkStepArray;
    /**
     * Position in _refClkStepArray; it advances only when the search reverses direction, so each
     * later entry is used for finer steps.
     */
    private int _refClkStepArrayIndex;
    /**
     * Current search direction, -1 for lowering the clock and 1 for raising it;
     * refClockCalibration starts it at -1.
     */
    private int _refClkCalibrationDirection;

    /**
     * Selects the generator calibration list and the generator write path instead of the analyzer
     * ones during the amplitude pass; it also changes which generator codes are switched on and
     * off.
     */
    private boolean _generatorAutoCalibration;

    private boolean _adcCalibration;

    /**
     * When true, completion of the ADC stage lowers the calibration flag instead of continuing the
     * automatic chain.
     */
    private boolean _adcCalibrationSingle;

    private boolean _batteryCalibrationSingle;
    /**
     * Gate for processNextCalibrationStep, which does nothing while this is false. stopCalibration
     * clears it, which ends the list pass.
     */
    private boolean _amplitudeCalibration;

    /**
     * Holds the argument of the latest calibrate call; the frequency handler reads it to decide
     * whether to reset the markers.
     */
    private boolean _amplitudeCalibrationSingle;



    /**
     * Package-private constructor. Fields not set here start at Java defaults, so every other flag
     * begins false and every counter begins at 0.
     */
    CalibrationGraphComponent() {
        _calibrationFrequencyIndex = -1;

        _calibrationProgressNeedStart = false;
        _inCalibrationProgress = false;

        _refClockCalibration = false;

        _generatorAutoCalibration = false;
    }

    @Override
    public void init(SettingsManager settingsManager, Handler graphHandler) {
        super.init(settingsManager, graphHandler);
        _settingsManager.getTrackingSettings().setHandler(_trackingSettingsEventsHandler);
        _settingsManager.getTrackingSettings().resetAllNormalizations();
    }

    /**
     * Full automatic run. It starts the reference-clock search in stream mode, and its completion
     * continues into ADC and then into amplitude calibration without further calls.
     */
    public void autoCalibration() {
        if (_settingsManager.CALIBRATION_GRAPH_COMPONENT_LOG_ENABLE) {
            Log.i(TAG, "Auto calibration started");
            Log.i(TAG, " ");
        }

        streamRefClockCalibration();
    }

    /**
     * Same chain as autoCalibration, but with the short-test flag set. In the code below, that
     * flag skips writing the default reference clock, ends the clock search after one measurement,
     * walks the frequency list three entries at a time, and skips writing the calibration at the
     * end.
     */
    public void shortAutoCalibration() {
        if (_settingsManager.CALIBRATION_GRAPH_COMPONENT_LOG_ENABLE) {
            Log.i(TAG, "Short test started");
            Log.i(TAG, " ");
        }

        _settingsManager.setShortTestFlag(true);

        streamRefClockCalibration();
    }

    private void onCalibrationRefClockComplete() {
        streamAdcCalibration();
    }

    /**
     * The automatic chain goes straight from ADC completion to the amplitude stage;
     * batteryCalibration is not run on this path.
     */
    private void onCalibrationAdcComplete() {
        onBatteryCalibrationComplete();
    }

    /**
     * Starts the amplitude stage. The index is reset to -1 so that the first
     * processNextCalibrationStep lands on entry 0. The calibration flag and the stop button are
     * raised. Generators are then set up by program-mode bits, in one of two mirror-image layouts
     * chosen by _generatorAutoCalibration.
     */
    private void onBatteryCalibrationComplete() {
        _calibrationFrequencyIndex = -1;
        _settingsManager.setCalibrationFlag(true);
        sendNeedShowStopButtonMessage();

        if (_settingsManager.CALIBRATION_GRAPH_COMPONENT_LOG_ENABLE) {
            Log.i(TAG, " ");
            Log.i(TAG, "Amplitude calibration started");
            Log.i(TAG, " ");
        }

        int programMode = ProgramModeManager.getInstance().getProgramMode();

        // Analyzer calibration: sets attenuation 0 on the first matching code among 6, 15 and 24,
        // and switches on 15 or 24 (code 6 only receives the attenuation). It then switches off
        // the first matching code among 9, 12, 18 and 21.
        if (!_generatorAutoCalibration) {
            if ((programMode & 4) != 0) {
                _settingsManager.setGeneratorAttenuation(0.0, 6);
            } else if ((programMode & 0x20) != 0) {
                _settingsManager.setGeneratorAttenuation(0.0, 15);
                _settingsManager.getDataManager().generatorOn(15);
            } else if ((programMode & 0x100) != 0) {
                _settingsManager.setGeneratorAttenuation(0.0, 24);
                _settingsManager.getDataManager().generatorOn(24);
            }

            if ((programMode & 8) != 0) {
                _settingsManager.getDataManager().generatorOff(9);
            } else if ((programMode & 0x10) != 0) {
                _settingsManager.getDataManager().generatorOff(12);
            } else if ((programMode & 0x40) != 0) {
                _settingsManager.getDataManager().generatorOff(18);
            } else if ((programMode & 0x80) != 0) {
                _settingsManager.getDataManager().generatorOff(21);
            }
        } else {

            // Generator calibration reverses the roles: the first matching code among 9, 12, 18
            // and 21 gets attenuation 0 and is switched on, while code 15 or 24 is switched off.
            if ((programMode & 8) != 0) {
                _settingsManager.setGeneratorAttenuation(0.0, 9);
                _settingsManager.getDataManager().generatorOn(9);
            } else if ((programMode & 0x10) != 0) {
                _settingsManager.setGeneratorAttenuation(0.0, 12);
                _settingsManager.getDataManager().generatorOn(12);
            } else if ((programMode & 0x40) != 0) {
                _settingsManager.setGeneratorAttenuation(0.0, 18);
                _settingsManager.getDataManager().generatorOn(18);
            } else if ((programMode & 0x80) != 0) {
                _settingsManager.setGeneratorAttenuation(0.0, 21);
                _settingsManager.getDataManager().generatorOn(21);
            }

            if ((programMode & 0x20) != 0) {
                _settingsManager.getDataManager().generatorOff(15);
            } else if ((programMode & 0x100) != 0) {
                _settingsManager.getDataManager().generatorOff(24);
            }
        }
        // Must be set before processNextCalibrationStep, which returns at once while this flag is
        // false.
        _amplitudeCalibration = true;
        processNextCalibrationStep();
    }

    /**
     * Ends the amplitude stage. It saves the results unless this is a short test, clears the stage
     * flags, resumes the stream and restores a plain display. It also leaves the generator running
     * at 1800 times the horizontal divider, which is the same value the display center is set to,
     * so the trace shows that tone.
     */
    private void onAmplitudeCalibrationComplete() {
        int programMode = ProgramModeManager.getInstance().getProgramMode();

        // Short tests measure but never persist; the collected entries stay in memory only.
        if (!_settingsManager.getShortTestFlag()) {
            if (_generatorAutoCalibration) {
                writeGeneratorCalibration();
            } else {
                writeAnalyzerCalibration();
            }
        }
        if (_generatorAutoCalibration) {
            _settingsManager.getDataManager().generatorOn();
        }

        _settingsManager.setCalibrationFlag(false);
        sendNeedHideServiceButtonsMessage();
        _amplitudeCalibration = false;
        _generatorAutoCalibration = false;
        _settingsManager.setGeneratorAutoCalibrationFlag(false);
        _settingsManager.getDataManager().resumeStreamTack();

        // Span and center are given in display units. setGeneratorFrequency below receives 1800
        // multiplied by the horizontal divider, so the generator tone lands on this center.
        _settingsManager.setSpan(20.0);
        _settingsManager.setCenter(1800.0);
        _settingsManager.updateRBWDivider();
        if (_settingsManager.CALIBRATION_GRAPH_COMPONENT_LOG_ENABLE) {
            Log.i(TAG, "Amplitude calibration complete");
            Log.i(TAG, " ");
        }

        if ((programMode & 8) != 0) {
            _settingsManager.getDataManager().generatorOn(9);
        } else if ((programMode & 0x10) != 0) {
            _settingsManager.getDataManager().generatorOn(12);
        } else if ((programMode & 0x40) != 0) {
            _settingsManager.getDataManager().generatorOn(18);
        } else if ((programMode & 0x80) != 0) {
            _settingsManager.getDataManager().generatorOn(21);
        }

        _settingsManager.setAutoPeak(false);
        _settingsManager.setAutoMultiPeak(false);
        _settingsManager.setAutoSignalTrack(false);
        _settingsManager.setMarkerType(0);
        _settingsManager.setMarkerViewStyle(1);
        _settingsManager.clearMarkers();

        // When any of bits 8, 0x10, 0x40 or 0x80 is paired with 0x20, the tone goes to code 15.
        // When one of them is paired with 0x100, it goes to code 24. Otherwise the overload
        // without a code is used.
        if ((((programMode & 8) != 0) && ((programMode & 0x20) != 0)) ||
            (((programMode & 0x10) != 0) && ((programMode & 0x20) != 0)) ||
            (((programMode & 0x40) != 0) && ((programMode & 0x20) != 0)) ||
            (((programMode & 0x80) != 0) && ((programMode & 0x20) != 0))) {
            _settingsManager.getDataManager().setGeneratorFrequency(1800L * _settingsManager.getDivider(OrientationEnum.HORIZONTAL), null, 15);
        } else if ((((programMode & 8) != 0) && ((programMode & 0x100) != 0)) ||
                (((programMode & 0x10) != 0) && ((programMode & 0x100) != 0)) ||
                (((programMode & 0x40) != 0) && ((programMode & 0x100) != 0)) ||
                (((programMode & 0x80) != 0) && ((programMode & 0x100) != 0))) {
            _settingsManager.getDataManager().setGeneratorFrequency(1800L * _settingsManager.getDivider(OrientationEnum.HORIZONTAL), null, 24);
        } else {
            _settingsManager.getDataManager().setGeneratorFrequency(1800L * _settingsManager.getDivider(OrientationEnum.HORIZONTAL), null);
        }
    }

    /**
     * Runs only the amplitude stage, skipping the reference-clock and ADC stages. Auto-peak and
     * tracking features are turned off first so that marker logic does not move the display during
     * the measurements.
     */
    public void amplitudeAutoCalibration() {
        _settingsManager.clearMarkers();
        _settingsManager.setAutoPeak(false);
        _settingsManager.setAutoMultiPeak(false);
        _settingsManager.setAutoSignalTrack(false);
        _settingsManager.setMarkerType(0);
        _settingsManager.setMarkerViewStyle(1);
        onBatteryCalibrationComplete();
    }

    /**
     * Same as amplitudeAutoCalibration, but it measures against the generator calibration list.
     * Both the local flag and the settings flag are set, because the settings flag is read
     * elsewhere and the local one is read here.
     */
    public void generatorAutoCalibration() {
        _generatorAutoCalibration = true;
        _settingsManager.setGeneratorAutoCalibrationFlag(true);
        onBatteryCalibrationComplete();
    }

    /**
     * Advances to the next list entry and asks for the generator to be tuned to it. The reply
     * arrives at _setGeneratorFrequencyHandler, which arms the measurement. analyzeCalibrationData
     * calls this method again after each entry, so the pass loops until the index runs past the
     * end of the list.
     */
    private void processNextCalibrationStep() {
        if (_settingsManager == null) {
            return;
        }
        if (!_amplitudeCalibration) {
            return;
        }

        ArrayList<CalibrationData> calibrationDataList;
        if (_generatorAutoCalibration) {
            calibrationDataList = _settingsManager.getGeneratorCalibrationList();
        } else {
            calibrationDataList = _settingsManager.getAnalyzerCalibrationList();
        }

        // An empty or missing list ends the stage without writing anything, and the stop button is
        // replaced.
        if (calibrationDataList == null || calibrationDataList.size() == 0) {
            if (_settingsManager.CALIBRATION_GRAPH_COMPONENT_LOG_ENABLE) {
                Log.i(TAG, "processNextCalibrationStep : calibrationDataList == null || calibrationDataList.size() == 0");
                Log.i(TAG, " ");
            }
            _settingsManager.setCalibrationFlag(false);
            sendNeedHideServiceButtonsMessage();
            return;
        }

        // Short tests take every third entry: -1 becomes 2, then 5, then 8. With a list of 7
        // entries, entries 2 and 5 are measured and 8 ends the pass.
        if (_settingsManager.getShortTestFlag()) {
            _calibrationFrequencyIndex = _calibrationFrequencyIndex + 3;
        } else {
            _calibrationFrequencyIndex++;
        }

        // Running past the end resets the index and the scan device type before the completion
        // step, so a later single calibrate sees -1.
        if (_calibrationFrequencyIndex >= calibrationDataList.size()) {
            _calibrationFrequencyIndex = -1;
            _settingsManager.setCalibrationScanDeviceType(0);
            onAmplitudeCalibrationComplete();
            return;
        }
        // The index is also stored in settings because analyzeCalibrationData reads the entry back
        // through the settings getter, not through this field.
        if (_generatorAutoCalibration) {
            _settingsManager.setGeneratorCalibrationFrequencyListIndex(_calibrationFrequencyIndex);
        } else {
            _settingsManager.setAnalyzerCalibrationFrequencyListIndex(_calibrationFrequencyIndex);
        }
        long frequency = calibrationDataList.get(_calibrationFrequencyIndex).getFrequency();
        // An entry exactly equal to 4999 times the horizontal divider is requested as the literal
        // 4999999999L instead of its list value.
        if (frequency == (4999L * _settingsManager.getDivider(OrientationEnum.HORIZONTAL))) {
            frequency = 4999999999L;
        }

        int programMode = ProgramModeManager.getInstance().getProgramMode();

        // When one of bits 8, 0x10, 0x40 or 0x80 is set together with 0x20, the outer condition
        // guarantees that one of the four inner branches matches. In generator mode the measured
        // code is tuned without calibration; otherwise code 15 is tuned through settings.
        if ((((programMode & 8) != 0) && ((programMode & 0x20) != 0)) ||
                (((programMode & 0x10) != 0) && ((programMode & 0x20) != 0)) ||
                (((programMode & 0x40) != 0) && ((programMode & 0x20) != 0)) ||
                (((programMode & 0x80) != 0) && ((programMode & 0x20) != 0))) {
            
            if (_generatorAutoCalibration) {
                if ((programMode & 8) != 0) {
                    _settingsManager.getDataManager().setGeneratorFrequencyWithoutCalibration(frequency, _setGeneratorFrequencyHandler, 9);
                } else if ((programMode & 0x10) != 0) {
                    _settingsManager.getDataManager().setGeneratorFrequencyWithoutCalibration(frequency, _setGeneratorFrequencyHandler, 12);
                } else if ((programMode & 0x40) != 0) {
                    _settingsManager.getDataManager().setGeneratorFrequencyWithoutCalibration(frequency, _setGeneratorFrequencyHandler, 18);
                } else if ((programMode & 0x80) != 0) {
                    _settingsManager.getDataManager().setGeneratorFrequencyWithoutCalibration(frequency, _setGeneratorFrequencyHandler, 21);
                }

            } else {
                // Analyzer mode tunes code 15 through settings, and the reply goes to the same
                // handler.
                _settingsManager.setGeneratorFrequencyLongValue(frequency, _setGeneratorFrequencyHandler, 15);
            }
        } else if ((((programMode & 8) != 0) && ((programMode & 0x100) != 0)) ||
                (((programMode & 0x10) != 0) && ((programMode & 0x100) != 0)) ||
                (((programMode & 0x40) != 0) && ((programMode & 0x100) != 0)) ||
                (((programMode & 0x80) != 0) && ((programMode & 0x100) != 0))){
            
            // Same layout as the branch above, but paired with bit 0x100, so the analyzer path
            // tunes code 24.
            if (_generatorAutoCalibration) {
                if ((programMode & 8) != 0) {
                    _settingsManager.getDataManager().setGeneratorFrequencyWithoutCalibration(frequency, _setGeneratorFrequencyHandler, 9);
                } else if ((programMode & 0x10) != 0) {
                    _settingsManager.getDataManager().setGeneratorFrequencyWithoutCalibration(frequency, _setGeneratorFrequencyHandler, 12);
                } else if ((programMode & 0x40) != 0) {
                    _settingsManager.getDataManager().setGeneratorFrequencyWithoutCalibration(frequency, _setGeneratorFrequencyHandler, 18);
                } else if ((programMode & 0x80) != 0) {
                    _settingsManager.getDataManager().setGeneratorFrequencyWithoutCalibration(frequency, _setGeneratorFrequencyHandler, 21);
                }

            } else {
                _settingsManager.setGeneratorFrequencyLongValue(frequency, _setGeneratorFrequencyHandler, 24);
            }
        } else {
            // With no paired bits, the default overload tunes the generator; its reply still
            // reaches _setGeneratorFrequencyHandler.
            _settingsManager.setGeneratorFrequencyLongValue(frequency, _setGeneratorFrequencyHandler);
        }
    }

    /**
     * Reply to a generator tuning request during the amplitude pass. It reads the current entry
     * again, sets the scan device type and the display window around that frequency, places a
     * marker, and arms a stream measurement. The result then arrives through onMeteringStreamEnd
     * into analyzeCalibrationData.
     */
    private final Handler _setGeneratorFrequencyHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            ArrayList<CalibrationData> calibrationDataList;
            if (_generatorAutoCalibration) {
                calibrationDataList = _settingsManager.getGeneratorCalibrationList();
            } else {
                calibrationDataList = _settingsManager.getAnalyzerCalibrationList();
            }

            if (calibrationDataList == null || calibrationDataList.size() == 0) {
                if (_settingsManager.CALIBRATION_GRAPH_COMPONENT_LOG_ENABLE) {
                    Log.i(TAG, "setGeneratorFrequencyHandler : calibrationDataList == null || calibrationDataList.size() == 0");
                    Log.i(TAG, " ");
                }
                _settingsManager.setCalibrationFlag(false);
                sendNeedHideServiceButtonsMessage();
                return true;
            }
            // Uses the index that processNextCalibrationStep set; the list is read again because
            // the handler runs later than the request.
            long frequency = calibrationDataList.get(_calibrationFrequencyIndex).getFrequency();

            // The display center maps 4999 and 5499 times the divider to the literals 5000000000L
            // and 5500000000L. The first of these differs from the value sent to the generator
            // above.
            if (frequency == (4999L * _settingsManager.getDivider(OrientationEnum.HORIZONTAL))) {
                frequency = 5000000000L;
            } else if (frequency == (5499L * _settingsManager.getDivider(OrientationEnum.HORIZONTAL))) {
                frequency = 5500000000L;
            }

            int programMode = ProgramModeManager.getInstance().getProgramMode();

            // These are two separate if statements, so when both bits are set, 24 overwrites 15.
            if (_generatorAutoCalibration) {
                if ((programMode & 0x20) != 0) {
                    _settingsManager.setCalibrationScanDeviceType(15);
                }

                if ((programMode & 0x100) != 0) {
                    _settingsManager.setCalibrationScanDeviceType(24);
                }

            } else {
                // The analyzer path takes the first match in the order 2, 8, 0x10, 0x40, 0x80,
                // 0x20, 0x100; if none matches, the scan type stays unchanged.
                if ((programMode & 2) != 0) {
                    _settingsManager.setCalibrationScanDeviceType(3);
                } else if ((programMode & 8) != 0) {
                    _settingsManager.setCalibrationScanDeviceType(9);
                } else if ((programMode & 0x10) != 0) {
                    _settingsManager.setCalibrationScanDeviceType(12);
                } else if ((programMode & 0x40) != 0) {
                    _settingsManager.setCalibrationScanDeviceType(18);
                } else if ((programMode & 0x80) != 0) {
                    _settingsManager.setCalibrationScanDeviceType(21);
                } else if ((programMode & 0x20) != 0) {
                    _settingsManager.setCalibrationScanDeviceType(15);
                } else if ((programMode & 0x100) != 0) {
                    _settingsManager.setCalibrationScanDeviceType(24);
                }
            }

            // The top of the vertical scale is the attenuation start minus the calibration
            // attenuation, so the expected level fits inside the window.
            long amplitude = _settingsManager.getAttenuationStartLongValue() - _settingsManager.getCalibrationAttenuationLongValue();

            _settingsManager.setSpanLongValue(_settingsManager.getCalibrationSpanLongValue(), false);
            // The frequency is converted to display units by the horizontal divider, because
            // setCenter takes those units.
            _settingsManager.setCenter(frequency / _settingsManager.getDivider(OrientationEnum.HORIZONTAL));
            _settingsManager.setAmplitudeStep(_settingsManager.getDefaultStep(OrientationEnum.VERTICAL)/_settingsManager.getDivider(OrientationEnum.VERTICAL));
            _settingsManager.setMax(OrientationEnum.VERTICAL, amplitude);
            _settingsManager.saveSettings();
            _settingsManager.updateAttenuation();

            // This reads the value left by the previous calibrate call, since calibrate(false)
            // below assigns the flag only afterwards.
            if (!_amplitudeCalibrationSingle) {
                _settingsManager.clearMarkers();
                _settingsManager.addMarker(_settingsManager.getCenterLongValue());
            }
            // Arms measurement; it does not start it. Data collection begins at the next
            // onMeteringStreamBegin.
            calibrate(false);

            return true;
        }
    });

    /**
     * Single amplitude measurement at the current settings. With _calibrationFrequencyIndex at -1,
     * analyzeCalibrationData lowers the flag after one result instead of advancing through a list.
     */
    public void calibrate() {
        calibrate(true);
    }

    /**
     * Arms the measurement state machine: the step counter is reset and the in-progress flag
     * cleared, so that a run already in progress restarts from zero at the next stream begin. Only
     * single calls raise the flag and the stop button, because the chained stages have already
     * done so.
     */
    private void calibrate(boolean single) {
        _amplitudeCalibrationSingle = single;
        if (_amplitudeCalibrationSingle) {
            _settingsManager.setCalibrationFlag(true);
            sendNeedShowStopButtonMessage();
        }
        _calibrationStep = 0;
        _inCalibrationProgress = false;
        _calibrationProgressNeedStart = true;
    }

    public void writeAnalyzerCalibration() {
        _settingsManager.writeAnalyzerCalibration();
    }

    private void writeGeneratorCalibration() {
        _settingsManager.writeGeneratorCalibration();
    }

    /**
     * Restores the reference clock to its default and removes the markers left by the clock
     * search.
     */
    public void resetReferenceClockCalibration() {
        _settingsManager.clearMarkers();
        _settingsManager.setReferenceClockValueLongValue(_settingsManager.getReferenceClockDefaultValueLongValue());
    }

    public void calibrateADC() {
        singleAdcCalibration();
    }

    public void writeADCCalibration() {
        _settingsManager.getDataManager().writeAdcCalibrationData(null);
    }

    public void resetADCCalibration() {
        _settingsManager.getDataManager().resetAdcCalibrationData(null);
    }

    /**
     * The manual point readings use the configured generator amplitudes directly; the automatic
     * ADC path uses getAutoPointVoltage instead.
     */
    public void calibrateADCPoint1() {
        getPointVoltage(1);
    }

    public void calibrateADCPoint2() {
        getPointVoltage(2);
    }

    /**
     * Marked single so that the completion handler lowers the flag instead of continuing the
     * automatic chain into the amplitude stage.
     */
    public void writeADCCalibrationPoints() {
        _adcCalibration = true;
        _adcCalibrationSingle = true;
        writeAdcCalibrationData();
    }

    public void calibrateBattery() {
        singleBatteryCalibration();
    }

    public void resetBatteryCalibration() {
        // After the reset is confirmed, the voltage is read ten times, which is the same polling
        // that batteryCalibrationComplete performs.
        _settingsManager.getDataManager().resetBatteryCalibrationData(new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                for (int i = 0; i < 10; i++) {
                    _settingsManager.getDataManager().getVoltage();
                }
                return true;
            }
        }));
    }

    @Override
    protected void onMeteringStreamBegin() {
        super.onMeteringStreamBegin();
        if (_calibrationProgressNeedStart) {
            if (_refClockCalibration) {
                _settingsManager.clearMarkers();
            }
            _meteringDataManager.initTraceParamCalibrationDataList();
            _inCalibrationProgress = true;
            _calibrationProgressNeedStart = false;
        }
        if(_settingsManager.getTrackingGenerator()) {
            _settingsManager.getTrackingSettings().onMeteringStreamBegin();
        }
    }

    @Override
    protected void onMeteringStreamEnd() {
        super.onMeteringStreamEnd();
        // The analysis runs on the stream end that follows getCalibrationMeteringNumber
        // increments. With N set to 3, stream ends 1 to 3 raise the step to 3 and end 4 analyzes,
        // so N+1 streams are averaged; with N set to 0, the first end analyzes.
        if (_inCalibrationProgress) {
            if (_calibrationStep >= _settingsManager.getCalibrationMeteringNumber()) {
                _inCalibrationProgress = false;
                analyzeCalibrationData();
            } else {
                _calibrationStep++;
            }
        }

        if (_settingsManager.getTrackingGenerator()) {
            _settingsManager.getTrackingSettings().onMeteringStreamEnd();
        }
    }

    /**
     * Carries out requests from the tracking settings: 0 starts normalization, 1 stops it, and 2
     * stops it and discards the collected calibration data. Other codes are ignored but still
     * reported as handled.
     */
    private final Handler _trackingSettingsEventsHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    _meteringDataManager.startNormalizeTrackingGenerator();
                    break;
                case 1:
                    _meteringDataManager.stopNormalizeTrackingGenerator();
                    break;
                case 2:
                    _meteringDataManager.stopNormalizeTrackingGenerator();
                    _meteringDataManager.clearCalibrationData();
                    break;
            }

            return true;
        }
    });

    /**
     * Evaluates one finished measurement. During a clock search it hands off to the clock
     * analysis. Otherwise it pairs the expected level from the amplitude list with the level
     * measured at the entry's frequency, stores both in the entry, and either moves to the next
     * entry or ends a single calibration.
     */
    private void analyzeCalibrationData() {
        if (_refClockCalibration) {
            analyzeRefClockCalibrationData();
        } else {
            int programMode = ProgramModeManager.getInstance().getProgramMode();

            CalibrationData calibrationData;
            long baseAmplitude;
            long currentAmplitude;

            // When none of the six bits is set, the analyzer list is used at the entry's own
            // frequency, without the 4999 mapping that the other branches apply.
            if (((programMode & 8) == 0) &&
                    ((programMode & 0x10) == 0) &&
                    ((programMode & 0x20) == 0) &&
                    ((programMode & 0x100) == 0) &&
                    ((programMode & 0x40) == 0) &&
                    ((programMode & 0x80) == 0)) {
                calibrationData = _settingsManager.getAnalyzerCalibrationList().get(_settingsManager.getAnalyzerCalibrationFrequencyListIndex());
                long centerFrequency = calibrationData.getFrequency();
                baseAmplitude = _settingsManager.getAnalyzerCalibrationAmplitudeList().get(_settingsManager.getAnalyzerCalibrationAmplitudeListIndex()) * _settingsManager.getDivider(OrientationEnum.VERTICAL);
                currentAmplitude = _meteringDataManager.getCalibrationData(centerFrequency);
            } else if (_generatorAutoCalibration) {
                calibrationData = _settingsManager.getGeneratorCalibrationList().get(_settingsManager.getGeneratorCalibrationFrequencyListIndex());
                long centerFrequency = calibrationData.getFrequency();
                if (centerFrequency == (4999L * _settingsManager.getDivider(OrientationEnum.HORIZONTAL))) {
                    centerFrequency = 5000000000L;
                }
                baseAmplitude = _settingsManager.getGeneratorCalibrationAmplitudeList().get(_settingsManager.getGeneratorCalibrationAmplitudeListIndex()) * _settingsManager.getDivider(OrientationEnum.VERTICAL);
                currentAmplitude = _meteringDataManager.getCalibrationData(centerFrequency);

                // Below 4500000000L the measured level must reach the expected one. For example,
                // an expected 1000 and a measured 900 in raw units fail the check, show both
                // values divided by the vertical divider, and abort the whole calibration through
                // stopCalibration.
                if (baseAmplitude > currentAmplitude && centerFrequency < 4500000000L) {
                    _settingsManager.getDialogManager().showErrorDialog(String.format(StringManager.instance().getString("generator_calibration_level_error"), ((double) baseAmplitude/_settingsManager.getDivider(OrientationEnum.VERTICAL)), ((double) currentAmplitude/_settingsManager.getDivider(OrientationEnum.VERTICAL))));
                    stopCalibration();
                    return;
                }

            } else {
                calibrationData = _settingsManager.getAnalyzerCalibrationList().get(_settingsManager.getAnalyzerCalibrationFrequencyListIndex());
                long centerFrequency = calibrationData.getFrequency();
                if (centerFrequency == (4999L * _settingsManager.getDivider(OrientationEnum.HORIZONTAL))) {
                    centerFrequency = 5000000000L;
                }
                baseAmplitude = _settingsManager.getAnalyzerCalibrationAmplitudeList().get(_settingsManager.getAnalyzerCalibrationAmplitudeListIndex())*_settingsManager.getDivider(OrientationEnum.VERTICAL);
                currentAmplitude = _meteringDataManager.getCalibrationData(centerFrequency);
            }

            if (_settingsManager.CALIBRATION_GRAPH_COMPONENT_LOG_ENABLE) {
                Log.i(TAG, "                             - scp " + ((double)currentAmplitude / _settingsManager.getDivider(OrientationEnum.VERTICAL)));
                Log.i(TAG, "");
            }

            // changed marks the entry for the later write step, and sendCalibrationUpdated lets
            // listeners redraw the table.
            calibrationData.setBaseAmplitude(baseAmplitude);
            calibrationData.setCurrentAmplitude(currentAmplitude);
            calibrationData.changed = true;
            _settingsManager.sendCalibrationUpdated();

            calibrationData.setBaseAmplitude(baseAmplitude);
            calibrationData.setCurrentAmplitude(currentAmplitude);
            calibrationData.changed = true;
            _settingsManager.sendCalibrationUpdated();

            // Collected points are dropped so that the next entry's measurement does not include
            // this entry's data.
            _meteringDataManager.clearCalibrationData();

            // -1 means this was a single calibrate call, so the flag is lowered here; otherwise
            // the loop continues with the next entry.
            if (_calibrationFrequencyIndex != -1) {
                processNextCalibrationStep();
            } else {
                _settingsManager.setCalibrationFlag(false);
                sendNeedHideServiceButtonsMessage();
            }
        }
    }

    /**
     * Clock search alone: on completion it lowers the flag instead of continuing into the ADC
     * stage.
     */
    public void singleRefClockCalibration() {
        refClockCalibration(true);
    }


    private void streamRefClockCalibration() {
        refClockCalibration(false);
    }

    /**
     * Sets up the clock search: steps from the first entry of the settings step array, starting
     * downward from the default clock value. Short tests skip writing the default, so they measure
     * with the clock value already in place.
     */
    private void refClockCalibration(boolean single) {
        if (!_settingsManager.getCalibrationFlag()) {
            _settingsManager.setCalibrationFlag(true);
            sendNeedShowStopButtonMessage();
        }
        if (_settingsManager.CALIBRATION_GRAPH_COMPONENT_LOG_ENABLE) {
            Log.i(TAG, "RefClock calibration started");
            Log.i(TAG, " ");
        }

        _refClockCalibration = true;
        _refClockCalibrationSingle = single;

        _refClkStepArrayIndex = 0;
        _refClkCalibrationDirection = -1;
        _refClkStepArray = _settingsManager.getReferenceClockValueStepArray();

        _currentRefClock = _settingsManager.getReferenceClockDefaultValueLongValue();
        if (!_settingsManager.getShortTestFlag()) {
            _settingsManager.setReferenceClockValueLongValue(_currentRefClock);
        }

        startRefClockCalibrationIteration();
    }

    /**
     * One search iteration, deferred by 200 ms. It sets the display window on the clock
     * calibration frequency and tunes a generator to it. The measurement is armed later by
     * _setGeneratorFrequencyRefClockHandler, or directly when no generator needs tuning. A stop
     * during the delay makes the runnable return without doing anything.
     */
    private void startRefClockCalibrationIteration() {
        JavaUtil.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!_refClockCalibration) {
                    return;
                }
                long frequency = _settingsManager.getFrequencyForReferenceClockCalibrationLongValue();

                _settingsManager.setSpanLongValue(_settingsManager.getCalibrationSpanLongValue(), false);
                _settingsManager.setCenter(frequency/_settingsManager.getDivider(OrientationEnum.HORIZONTAL));

                ArrayList<CalibrationData> calibrationDataList = _settingsManager.getAnalyzerCalibrationList();
                if (!_refClockCalibration && (calibrationDataList == null || calibrationDataList.size() == 0)) {
                    _settingsManager.setCalibrationFlag(false);
                    sendNeedHideServiceButtonsMessage();
                    return;
                }

                int programMode = ProgramModeManager.getInstance().getProgramMode();

                long amplitude = _settingsManager.getAttenuationStartLongValue() - _settingsManager.getCalibrationAttenuationLongValue();
                _settingsManager.setAmplitudeStep(_settingsManager.getDefaultStep(OrientationEnum.VERTICAL)/_settingsManager.getDivider(OrientationEnum.VERTICAL));
                _settingsManager.setMax(OrientationEnum.VERTICAL, amplitude);
                _settingsManager.saveSettings();
                _settingsManager.updateAttenuation();

                // Bit 4 tunes the default generator overload, and its reply arms the measurement.
                if ((programMode & 4) != 0) {
                    _settingsManager.setGeneratorFrequencyLongValue(frequency, _setGeneratorFrequencyRefClockHandler);
                } else {
                    // These are separate if statements, not a chain, so every matching code among
                    // 9, 12, 18 and 21 is switched off and none of them disturbs the reading.
                    if ((programMode & 8) != 0) {
                        _settingsManager.getDataManager().generatorOff(9);
                    }
                    if ((programMode & 0x10) != 0) {
                        _settingsManager.getDataManager().generatorOff(12);
                    }
                    if ((programMode & 0x40) != 0) {
                        _settingsManager.getDataManager().generatorOff(18);
                    }
                    if ((programMode & 0x80) != 0) {
                        _settingsManager.getDataManager().generatorOff(21);
                    }
                    // Code 15 is used unless the mode counts as a tracking-generator calibrator,
                    // and code 24 unless it counts as a universal calibrator. If neither applies,
                    // the measurement is armed at once without tuning.
                    if (((programMode & 0x20) != 0) ||
                            ((programMode & 0x100) != 0) ||
                            ((programMode & 4) != 0)) {
                        if (!ProgramModeManager.isTrackingGeneratorCalibrator(programMode) && (programMode & 0x20) != 0) {
                            _settingsManager.getDataManager().generatorOn(15);
                            _settingsManager.setGeneratorFrequencyLongValue(frequency, _setGeneratorFrequencyRefClockHandler, 15);
                        } else if (!ProgramModeManager.isUniversalCalibratorDevice(programMode) && (programMode & 0x100) != 0) {
                            _settingsManager.getDataManager().generatorOn(24);
                            _settingsManager.setGeneratorFrequencyLongValue(frequency, _setGeneratorFrequencyRefClockHandler, 24);
                        } else {
                            calibrate(false);
                        }
                    } else {
                        // With no calibrator bits, an empty message goes straight to the handler,
                        // so arming still takes the same 200 ms delay.
                        if (_setGeneratorFrequencyRefClockHandler != null) {
                            _setGeneratorFrequencyRefClockHandler.sendEmptyMessage(0);
                        }
                    }
                }
            }
        }, 200);

    }

    /**
     * Arms the clock measurement 200 ms after tuning, giving the generator time to settle. If the
     * search was stopped in the meantime, the flag check prevents arming.
     */
    private final Handler _setGeneratorFrequencyRefClockHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            JavaUtil.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (_refClockCalibration) {
                        calibrate(false);
                    }
                }
            }, 200);
            return true;
        }
    });

    private void analyzeRefClockCalibrationData() {
        long frequency = _settingsManager.getFrequencyForReferenceClockCalibrationLongValue();
        // The signal center is estimated from the borders at three amplitude drop levels
        long l1 = getBorderFrequency(frequency, 5L * _settingsManager.getDivider(OrientationEnum.VERTICAL), -1);
        long r1 = getBorderFrequency(frequency, 5L * _settingsManager.getDivider(OrientationEnum.VERTICAL), 1);
        long f1 = l1 + (r1 - l1) / 2;

        long l2 = getBorderFrequency(frequency, 10L * _settingsManager.getDivider(OrientationEnum.VERTICAL), -1);
        long r2 = getBorderFrequency(frequency, 10L * _settingsManager.getDivider(OrientationEnum.VERTICAL), 1);
        long f2 = l2 + (r2 - l2) / 2;

        long l3 = getBorderFrequency(frequency, 15L * _settingsManager.getDivider(OrientationEnum.VERTICAL), -1);
        long r3 = getBorderFrequency(frequency, 15L * _settingsManager.getDivider(OrientationEnum.VERTICAL), 1);
        long f3 = l3 + (r3 - l3) / 2;

        long f = (f1 + f2 + f3) / 3;

        // Marker type 3 shows the estimated center followed by the six border frequencies.
        _settingsManager.clearMarkers();
        _settingsManager.setMarkerType(3);
        _settingsManager.setMarkerViewStyle(1);
        _settingsManager.addMarker(f);
        _settingsManager.addMarker(l1);
        _settingsManager.addMarker(r1);
        _settingsManager.addMarker(l2);
        _settingsManager.addMarker(r2);
        _settingsManager.addMarker(l3);
        _settingsManager.addMarker(r3);

        if (_settingsManager.CALIBRATION_GRAPH_COMPONENT_LOG_ENABLE) {
            Log.i(TAG, " ");
            Log.i(TAG, "center - calibrationFrequency = " + Double.toString(((double) (f - frequency) / _settingsManager.getDivider(OrientationEnum.HORIZONTAL))) + " MHz");
            Log.i(TAG, " ");
        }

        // The search ends when the center is within the minimum delta or this is a short test, so
        // a short test never changes the clock.
        if (Math.abs(f - frequency) >= _settingsManager.getReferenceClockMinDeltaLongValue() && !_settingsManager.getShortTestFlag()) {
            // A center above the target lowers the clock and one below raises it. While the
            // direction is kept, the same step repeats; a reversal moves to the next, smaller
            // step. Because the start direction is -1, a first reading below the target reverses
            // at once, so step 0 is skipped and step 1 is added. A reversal past the last step
            // ends the search.
            if (f > frequency) {
                if (_refClkCalibrationDirection < 0) {
                    _currentRefClock = _currentRefClock - _refClkStepArray.get(_refClkStepArrayIndex);
                } else {
                    _refClkCalibrationDirection = -1;
                    _refClkStepArrayIndex++;
                    if (_refClkStepArrayIndex >= _refClkStepArray.size()) {
                        calibrationRefClockComplete();
                        return;
                    }
                    _currentRefClock = _currentRefClock - _refClkStepArray.get(_refClkStepArrayIndex);
                }
            } else {
                if (_refClkCalibrationDirection > 0) {
                    _currentRefClock = _currentRefClock + _refClkStepArray.get(_refClkStepArrayIndex);
                } else {
                    _refClkCalibrationDirection = 1;
                    _refClkStepArrayIndex++;
                    if (_refClkStepArrayIndex >= _refClkStepArray.size()) {
                        calibrationRefClockComplete();
                        return;
                    }
                    _currentRefClock = _currentRefClock + _refClkStepArray.get(_refClkStepArrayIndex);
                }
            }
            // The step counter is reset so the next iteration counts its streams from zero, and
            // the new clock value is written before the next measurement.
            _calibrationStep = 0;
            _settingsManager.setReferenceClockValueLongValue(_currentRefClock);
            startRefClockCalibrationIteration();
        } else {
            calibrationRefClockComplete();
        }
    }

    // Walks from the given frequency in the given direction until the amplitude has dropped by subAmplitude
    private long getBorderFrequency(long frequency, long subAmplitude, int direction) {
        // Reference level taken at the start frequency; drops are measured against it.
        long amplitude = _meteringDataManager.getCalibrationData(frequency);

        DataListItem item = _meteringDataManager.getCalibrationItem(frequency);
        long a = _meteringDataManager.getCalibrationData(frequency);

        // Walks the linked items in the given direction until the averaged amplitude is at least
        // subAmplitude below the reference, or until the list ends.
        while ((item != null) && ((amplitude - a) < subAmplitude)) {
            if (direction < 0) {
                item = item.prev;
            } else {
                item = item.next;
            }
            if (item != null) {
                a = item.getAVGAmplitude();
            }
        }

        // If the walk runs off the list, the start frequency itself is returned, which pulls that
        // midpoint toward the target.
        return (item != null)? item.getFrequency() : frequency;
    }

    /**
     * Ends the clock search. A streamed run continues into the ADC stage, while a single run
     * lowers the flag and hides the service buttons.
     */
    private void calibrationRefClockComplete() {
        _refClockCalibration = false;

        if (_settingsManager.CALIBRATION_GRAPH_COMPONENT_LOG_ENABLE) {
            Log.i(TAG, "RefClock calibration complete");
            Log.i(TAG, " ");
        }

        if (!_refClockCalibrationSingle) {
            onCalibrationRefClockComplete();
        } else {
            _settingsManager.setCalibrationFlag(false);
            sendNeedHideServiceButtonsMessage();
        }
    }

    private void singleAdcCalibration() {
        adcCalibration(true);
    }

    private void streamAdcCalibration() {
        adcCalibration(false);
    }

    /**
     * ADC two-point calibration. It pauses the stream, turns off the measured generator and turns
     * on the calibrator, tunes the calibrator to the ADC frequency, and reads the voltage at point
     * 1 and then at point 2 before writing the data. Those calls pass null handlers, so they do
     * not wait for replies. The one-second sleep blocks the calling thread between the points, and
     * any exception from the sleep is ignored.
     */
    private void adcCalibration(boolean single) {
        _settingsManager.clearMarkers();
        if (!_settingsManager.getCalibrationFlag()) {
            _settingsManager.setCalibrationFlag(true);
            sendNeedShowStopButtonMessage();
        }
        if (_settingsManager.CALIBRATION_GRAPH_COMPONENT_LOG_ENABLE) {
            Log.i(TAG, "ADC calibration started");
            Log.i(TAG, " ");
        }

        _adcCalibration = true;
        _adcCalibrationSingle = single;
        _settingsManager.getDataManager().pauseStreamTack();
        _settingsManager.setSpan(_settingsManager.getCalibrationSpan());
        _settingsManager.setCenter(_settingsManager.getADCCalibrationFrequency());
        turnOffGeneratorForCalibratedDevice();
        turnOnGeneratorForCalibrator();
        setAdcCalibrationGeneratorFrequency();
        setAttenuationForCalibrator(1);
        getAutoPointVoltage(1);

        try {
            Thread.sleep(1000);
        } catch (Exception e) {
        }

        setAttenuationForCalibrator(2);
        getAutoPointVoltage(2);
        writeAdcCalibrationData();
    }

    /**
     * Switches off the first matching code in the order 8→9, 0x10→12, 0x40→18, 0x80→21, 2→3; with
     * no match, nothing is sent.
     */
    private void turnOffGeneratorForCalibratedDevice() {
        int calibratedDevice = 0;

        int programMode = ProgramModeManager.getInstance().getProgramMode();

        if ((programMode & 8) != 0) {
            calibratedDevice = 9;
        } else if ((programMode & 0x10) != 0) {
            calibratedDevice = 12;
        } else if ((programMode & 0x40) != 0) {
            calibratedDevice = 18;
        } else if ((programMode & 0x80) != 0) {
            calibratedDevice = 21;
        } else if ((programMode & 2) != 0) {
            calibratedDevice = 3;
        }

        if (calibratedDevice == 0) {
            return;
        }

        _settingsManager.getDataManager().generatorOff(calibratedDevice);
    }

    /**
     * Switches on the first matching code in the order 0x20→15, 0x100→24, 4→6.
     */
    private void turnOnGeneratorForCalibrator() {
        int calibratorDevice = 0;

        int programMode = ProgramModeManager.getInstance().getProgramMode();

        if ((programMode & 0x20) != 0) {
            calibratorDevice = 15;
        } else if ((programMode & 0x100) != 0) {
            calibratorDevice = 24;
        } else if ((programMode & 4) != 0) {
            calibratorDevice = 6;
        }

        if (calibratorDevice == 0) {
            return;
        }

        _settingsManager.getDataManager().generatorOn(calibratorDevice);
    }

    /**
     * Uses the same code selection as turnOnGeneratorForCalibrator and tunes that code to the ADC
     * calibration frequency.
     */
    private void setAdcCalibrationGeneratorFrequency() {
        int calibratorDevice = 0;

        int programMode = ProgramModeManager.getInstance().getProgramMode();

        if ((programMode & 0x20) != 0) {
            calibratorDevice = 15;
        } else if ((programMode & 0x100) != 0) {
            calibratorDevice = 24;
        } else if ((programMode & 4) != 0) {
            calibratorDevice = 6;
        }

        if (calibratorDevice == 0) {
            return;
        }

        _settingsManager.getDataManager().setGeneratorFrequency(_settingsManager.getADCCalibrationFrequencyLongValue(), null, calibratorDevice);
    }

    /**
     * Sets the configured generator attenuation for point 1 or 2; any other point value would send
     * 0.
     */
    private void setAttenuationForCalibrator(int point) {
        long generatorAmplitude = 0;

        if (point == 1) {
            generatorAmplitude = _settingsManager.getADCCalibrationPoint1GeneratorAttenuationLongValue();
        } else if (point == 2) {
            generatorAmplitude = _settingsManager.getADCCalibrationPoint2GeneratorAttenuationLongValue();
        }

        int calibratorDevice = 0;

        int programMode = ProgramModeManager.getInstance().getProgramMode();

        if ((programMode & 0x20) != 0) {
            calibratorDevice = 15;
        } else if ((programMode & 0x100) != 0) {
            calibratorDevice = 24;
        } else if ((programMode & 4) != 0) {
            calibratorDevice = 6;
        }

        if (calibratorDevice == 0) {
            return;
        }

        _settingsManager.getDataManager().setGeneratorAttenuation(generatorAmplitude, null, calibratorDevice);
    }

    /**
     * Asks for one voltage reading. The generator value is the point's generator attenuation minus
     * 1500, and all three level values are sent offset by 10000. For example, an attenuation of
     * 3000 becomes 1500, which is sent as 11500, and a mechanical attenuation of 0 is sent as
     * 10000. Under bit 2, the analyzer attenuation is also applied to settings and to the device
     * first.
     */
    private void getAutoPointVoltage(int point) {
        long generatorAmplitude = 0;
        long analyzerAttenuation = 0;
        long mechanicalAttenuation = _settingsManager.getADCCalibrationMechanicalAttenuationLongValue();

        if (point == 1) {
            generatorAmplitude = _settingsManager.getADCCalibrationPoint1GeneratorAttenuationLongValue() - 1500;
            analyzerAttenuation = _settingsManager.getADCCalibrationPoint1AnalyzerAttenuationLongValue();
        } else if (point == 2) {
            generatorAmplitude = _settingsManager.getADCCalibrationPoint2GeneratorAttenuationLongValue() - 1500;
            analyzerAttenuation = _settingsManager.getADCCalibrationPoint2AnalyzerAttenuationLongValue();
        }

        int programMode = ProgramModeManager.getInstance().getProgramMode();

        if ((programMode & 2) != 0) {
            _settingsManager.setAttenuationLongValue(analyzerAttenuation);
            _settingsManager.getDataManager().setAttenuation(analyzerAttenuation);
        }

        _settingsManager.getDataManager().getPointVoltage2(_settingsManager.getADCCalibrationFrequencyLongValue(), _settingsManager.getIntermediateFrequency(), 10000 + mechanicalAttenuation, 10000 + generatorAmplitude, 10000 + analyzerAttenuation, point, null);
    }

    /**
     * Manual variant of getAutoPointVoltage: it uses the configured generator amplitudes
     * unchanged, without subtracting 1500, and applies the same offset of 10000.
     */
    private void getPointVoltage(int point) {
        long generatorAmplitude = 0;
        long analyzerAttenuation = 0;
        long mechanicalAttenuation = _settingsManager.getADCCalibrationMechanicalAttenuationLongValue();

        if (point == 1) {
            generatorAmplitude = _settingsManager.getADCCalibrationPoint1GeneratorAmplitudeLongValue();
            analyzerAttenuation = _settingsManager.getADCCalibrationPoint1AnalyzerAttenuationLongValue();
        } else if (point == 2) {
            generatorAmplitude = _settingsManager.getADCCalibrationPoint2GeneratorAmplitudeLongValue();
            analyzerAttenuation = _settingsManager.getADCCalibrationPoint2AnalyzerAttenuationLongValue();
        }

        int programMode = ProgramModeManager.getInstance().getProgramMode();

        if ((programMode & 2) != 0) {
            _settingsManager.setAttenuationLongValue(analyzerAttenuation);
            _settingsManager.getDataManager().setAttenuation(analyzerAttenuation);
        }

        _settingsManager.getDataManager().getPointVoltage2(_settingsManager.getADCCalibrationFrequencyLongValue(), _settingsManager.getIntermediateFrequency(), 10000 + mechanicalAttenuation, 10000 + generatorAmplitude, 10000 + analyzerAttenuation, point, null);
    }

    private void writeAdcCalibrationData() {
        _settingsManager.getDataManager().writeAdcCalibrationData(_writeAdcCalibrationDataCompleteHandler);
    }

    /**
     * Waits 300 ms after the write is confirmed before finishing the ADC stage.
     */
    private final Handler _writeAdcCalibrationDataCompleteHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            JavaUtil.postDelayed(new Runnable() {
                @Override
                public void run() {
                    calibrationAdcComplete();
                }
            }, 300);
            return true;
        }
    });

    /**
     * Refreshes the attenuation so that the new ADC data takes effect, then resumes the stream
     * paused by adcCalibration. A streamed run continues into the amplitude stage; a single run
     * lowers the flag.
     */
    private void calibrationAdcComplete() {
        _settingsManager.updateAttenuation(true);

        if (_settingsManager.CALIBRATION_GRAPH_COMPONENT_LOG_ENABLE) {
            Log.i(TAG, "ADC calibration complete");
            Log.i(TAG, " ");
        }

        _adcCalibration = false;
        _settingsManager.getDataManager().resumeStreamTack();

        if (!_adcCalibrationSingle) {
            onCalibrationAdcComplete();
        } else {
            _settingsManager.setCalibrationFlag(false);
            sendNeedHideServiceButtonsMessage();
        }
    }

    private void singleBatteryCalibration() {
        batteryCalibration(true);
    }

    /**
     * Sends the battery reference voltage for calibration; completion arrives through
     * _batteryCalibrationCompleteHandler.
     */
    private void batteryCalibration(boolean single) {
        if (!_settingsManager.getCalibrationFlag()) {
            _settingsManager.setCalibrationFlag(true);
            sendNeedShowStopButtonMessage();
        }
        _batteryCalibrationSingle = single;
        _settingsManager.getDataManager().calibrateBattery(_settingsManager.getBatteryVoltageReferenceValueLongValue(), _batteryCalibrationCompleteHandler);
    }

    private final Handler _batteryCalibrationCompleteHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            batteryCalibrationComplete();
            return true;
        }
    });

    /**
     * Reads the voltage ten times after calibration. A non-single run then starts the amplitude
     * stage, and a single run lowers the flag.
     */
    private void batteryCalibrationComplete() {
        for (int i = 0; i < 10; i++) {
            _settingsManager.getDataManager().getVoltage();
        }

        if (!_batteryCalibrationSingle) {
            onBatteryCalibrationComplete();
        } else {
            _settingsManager.setCalibrationFlag(false);
            sendNeedHideServiceButtonsMessage();
        }

    }

    /**
     * Starts S11 short normalization over the configured number of meterings. The progress is
     * driven through the stream hooks forwarded in onMeteringStreamBegin and onMeteringStreamEnd.
     */
    public void s11StartShortCalibration() {
        _settingsManager.getTrackingSettings().needStartShortCalibrationProgress(_settingsManager.getCalibrationMeteringNumber());
    }

    public void s11StopShortCalibration() {
        stopNormalizingTrackingGenerator();
    }

    /**
     * Drops only the short normalization, then redraws.
     */
    public void s11ResetShortCalibration() {
        _settingsManager.getTrackingSettings().resetNormalization(NormalizationType.ShortNormalization);
        update();
    }

    /**
     * Starts S11 open normalization over the same number of meterings as the short and load steps.
     */
    public void s11StartOpenCalibration() {
        _settingsManager.getTrackingSettings().needStartOpenCalibrationProgress(_settingsManager.getCalibrationMeteringNumber());
    }

    public void s11StopOpenCalibration() {
        stopNormalizingTrackingGenerator();
    }

    public void s11ResetOpenCalibration() {
        _settingsManager.getTrackingSettings().resetNormalization(NormalizationType.OpenNormalization);
        update();
    }

    /**
     * Starts S11 load normalization over the same number of meterings.
     */
    public void s11StartLoadCalibration() {
        _settingsManager.getTrackingSettings().needStartLoadCalibrationProgress(_settingsManager.getCalibrationMeteringNumber());
    }

    public void s11StopLoadCalibration() {
        stopNormalizingTrackingGenerator();
    }

    public void s11ResetLoadCalibration() {
        _settingsManager.getTrackingSettings().resetNormalization(NormalizationType.LoadNormalization);
        update();
    }

    /**
     * Starts S21 normalization over the configured number of meterings.
     */
    public void normalizeTrackingGenerator() {
        _settingsManager.getTrackingSettings().startNormalizingProgress(NormalizationType.S21Normalization, _settingsManager.getCalibrationMeteringNumber());

    }

    /**
     * Stops any normalization in progress and clears the trace data collected during it.
     */
    public void stopNormalizingTrackingGenerator() {
        _settingsManager.getTrackingSettings().stopNormalizingProgress();
        _meteringDataManager.clearData();
    }

    /**
     * Removes every stored normalization and the normalization held by the metering data manager,
     * then redraws.
     */
    public void resetNormalizeTrackingGenerator() {
        _settingsManager.getTrackingSettings().resetAllNormalizations();
        _meteringDataManager.clearData();
        _meteringDataManager.clearTrackingGeneratorNormalization();
        update();
    }

    @Override
    void stopCalibration() {
        super.stopCalibration();

        boolean needHideServiceButtons = false;

        if (_refClockCalibration) {
            needHideServiceButtons = true;
            _refClockCalibration = false;
            _inCalibrationProgress = false;
            _calibrationProgressNeedStart = false;
            if (_settingsManager.CALIBRATION_GRAPH_COMPONENT_LOG_ENABLE) {
                Log.i(TAG, "RefClock calibration aborted");
                Log.i(TAG, " ");
            }
        }

        // The stream was paused by adcCalibration, so it is resumed here.
        if (_adcCalibration) {
            needHideServiceButtons = true;
            _adcCalibration = false;
            _settingsManager.getDataManager().resumeStreamTack();
        }

        if (_amplitudeCalibration) {
            needHideServiceButtons = true;
            _amplitudeCalibration = false;
            _inCalibrationProgress = false;
        }

        // Restores the generator layout used before generator calibration: the first matching
        // measured code is switched off, and 15 and 24 are switched back on, both of them when
        // both bits are set.
        if (_generatorAutoCalibration) {
            needHideServiceButtons = true;
            _generatorAutoCalibration = false;
            _settingsManager.setGeneratorAutoCalibrationFlag(false);

            int programMode = ProgramModeManager.getInstance().getProgramMode();

            if ((programMode & 8) != 0) {
                _settingsManager.getDataManager().generatorOff(9);
            } else if ((programMode & 0x10) != 0) {
                _settingsManager.getDataManager().generatorOff(12);
            } else if ((programMode & 0x40) != 0) {
                _settingsManager.getDataManager().generatorOff(18);
            } else if ((programMode & 0x80) != 0) {
                _settingsManager.getDataManager().generatorOff(21);
            }
            if ((programMode & 0x20) != 0) {
                _settingsManager.getDataManager().generatorOn(15);
            }
            if ((programMode & 0x100) != 0) {
                _settingsManager.getDataManager().generatorOn(24);
            }
            _settingsManager.getDataManager().resumeStreamTack();
        }

        _settingsManager.setAutoPeak(false);
        _settingsManager.setAutoMultiPeak(false);
        _settingsManager.setAutoSignalTrack(false);
        _settingsManager.setMarkerType(0);
        _settingsManager.setMarkerViewStyle(1);
        _settingsManager.clearMarkers();

        // Pending device commands are dropped only when a stage was aborted, so an idle stop
        // leaves the command queue untouched.
        if (needHideServiceButtons) {
            _settingsManager.getDataManager().clearCommandList();
            sendNeedHideServiceButtonsMessage();
        }
    }
}
