/*
 * Sends commands to the device one at a time. _activeCommand holds the single command in flight
 * and is guarded by _activeCommandLock. Events pass through changeState: EXECUTE sends the next
 * queued command, or a stream command when the queue is empty and the stream is running or a
 * single scan is under way. COMPLETE and CANCEL clear the active command and lead back to EXECUTE,
 * so the handlers call one another in a chain. A timer thread ticks every 500 ms to poll voltage
 * and feature status, restart an idle stream, and time out the active command by completing or
 * restarting it.
 */
package com.talnelia.ssa.lib.managers.dataManager;

import com.talnelia.ssa.lib.entries.DeviceType;
import com.talnelia.ssa.lib.events.Handler;
import com.talnelia.ssa.lib.events.Message;
import com.talnelia.ssa.lib.managers.ProgramModeManager;
import com.talnelia.ssa.lib.managers.ServerRequestManager;
import com.talnelia.ssa.lib.managers.SettingsManager;
import com.talnelia.ssa.lib.managers.dataManager.data.CommandListItem;
import com.talnelia.ssa.lib.managers.dataManager.data.StreamCommandListItem;
import com.talnelia.ssa.lib.managers.enums.DataManagerEventEnum;
import com.talnelia.ssa.lib.renderers.data.FrequencyMerge;
import com.talnelia.ssa.lib.utils.JavaUtil;
import com.talnelia.ssa.lib.utils.log.Log;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Works on the command queue, active command, lock and stream flags it inherits, adding only the
 * event handlers and the timeout logic.
 */
class StateMachineDataManager extends StreamDataManager {
    final static private String TAG = StateMachineDataManager.class.getSimpleName();
    /**
     * This is the timer period. The other limits are milliseconds measured against the time since
     * the active command's last response.
     */
    private static final long NON_RESPONDING_COMMANDS_SEARCH_TASK_TIME_OUT = 500L;
    private static final long OPERATION_TIME_OUT = 1000L;
    private static final long WRITE_NEW_APPLICATION_PART_OPERATION_TIME_OUT = 5000L;
    private static final long TRACKING_GENERATOR_DIAGNOSTICS_OPERATION_TIME_OUT = 5000L;
    /**
     * Stream commands get shorter limits of their own: 300 ms of silence ends one, or 500 ms when
     * a stream update has asked for its removal.
     */
    private static final long STREAM_COMMAND_RESTART_TIME_OUT = 500L;
    private static final long STREAM_COMMAND_OPERATION_TIME_OUT = 300L;

    /**
     * Set by the stream-update handler on message 1. Cleared by the timer when it completes a
     * stream command that has been silent for more than 500 ms.
     */
    private boolean _needRemoveStreamCommand = false;

    /**
     * While true, execute still builds stream commands even when the stream is stopped or paused.
     * It is cleared once the stream command for the last frequency range completes.
     */
    private boolean _singleScan = false;

    /**
     * Time of the last voltage request, used by the timer to send at most one per second.
     */
    private long _lastGetVoltageCommandTime = 0L;
    private static final long GET_VOLTAGE_COMMAND_TIME_OUT = 1000L;

    /**
     * Time of the last feature-trial request; one is sent at most every 3 s.
     */
    private long _lastGetFeatureTrialLeftCommandTime = 0L;
    private static final long GET_FEATURE_TRIAL_LEFT_COMMAND_TIME_OUT = 3000L;

    /**
     * Time of the last server feature check; one is sent at most every 10 s.
     */
    private long _lastGetFeaturesStatusCommandTime = 0L;
    private static final long GET_FEATURE_STATUS_COMMAND_TIME_OUT = 10000L;

    /**
     * The task is scheduled from the constructor with no delay, so its first run can come before
     * init. It runs on the Timer's own thread, concurrently with the event handlers, which is why
     * the command state is touched under _activeCommandLock.
     */
    StateMachineDataManager() {
        Timer time = new Timer();
        TimerTask nonRespondingCommandsSearchTask = new TimerTask() {
            @Override public void run() {
                nonRespondingCommandsSearch();
            }
        };
        time.schedule(nonRespondingCommandsSearchTask, 0L, NON_RESPONDING_COMMANDS_SEARCH_TASK_TIME_OUT);
    }

    @Override public void init(SettingsManager settingsManager) {
        super.init(settingsManager);
        // After the base setup, subscribes the handler so that a stream update can mark the
        // running stream command for removal.
        _settingsManager.addUpdateStreamEventHandler(_updateStreamEventHandler);
    }

    /**
     * Returns at once while a command is active, which keeps at most one command in flight. Queued
     * commands take priority, and the stream command is used only when the queue is empty. This
     * handler is often reached from inside another handler's synchronized block; Java monitors are
     * reentrant, so taking the same lock again does not deadlock.
     */
    private void onExecuteCommandEvent() {
        synchronized (_activeCommandLock) {
        if (_activeCommand != null) {
            return;
        }
        // The head is obtained with pop, and removeHead is called in the else branch below before
        // the command is sent.
        _activeCommand = (CommandListItem) _commandList.pop();
        if (_activeCommand == null) {
            boolean streamInPause = getStreamInPause();
            // Example: stream started but paused, no single scan, so the method returns and
            // _activeCommand stays null. An active single scan overrides both the stopped and the
            // paused state.
            if ((!_streamStarted || streamInPause) && !_singleScan) {
                if (_settingsManager.DATA_MANAGER_LOG_ENABLE) {
                    String message = "ActiveCommand == null";
                    if (!_streamStarted) {
                        message += " && !_streamStarted";
                    }
                    if (streamInPause) {
                        message += " && _streamInPause";
                    }
                    Log.i(TAG, message);
                    Log.i(TAG, " ");
                }
                return;
            }
            StreamCommandListItem streamCommand = getStreamCommand();
            // asking an unknown device id, type or version pushes that command, which is sent at once: it stays the active one
            if (_activeCommand != null) {
                return;
            }
            _activeCommand = streamCommand;
        } else {
            _commandList.removeHead();
        }
        // The command is sent while the lock is still held, so no other event can replace the
        // active command mid-send.
        processNextCommand(_activeCommand);
        }
    }

    /**
     * With no active command, goes straight to EXECUTE. Otherwise it logs the command, clears it
     * under the lock, and schedules EXECUTE 100 ms later outside the lock rather than running it
     * at once.
     */
    private void onCancelCommandEvent() {
        synchronized (_activeCommandLock) {
            if (_activeCommand == null) {
                changeState(DataManagerEventEnum.EXECUTE_COMMAND);
                return;
            }
            if (_settingsManager.DATA_MANAGER_LOG_ENABLE) {
                // Any logging failure is swallowed so that the cancellation still clears the
                // command.
                try {
                    String deviceShortName = DeviceType.getShortNameForLog(_activeCommand.deviceType);
                    if (_activeCommand.secret != null) {
                        String message = "Command canceled     - " + _activeCommand.request + " " + _activeCommand.secret;
                        Log.i(TAG, deviceShortName + " " + message);
                    } else {
                        String message = "Command canceled";
                        Log.i(TAG, deviceShortName + " " + message);
                    }
                    Log.i(TAG, " ");
                } catch (Exception ignored) {
                }
            }
            _activeCommand = null;
        }
        JavaUtil.postDelayed(new Runnable() {
            @Override public void run() {
                changeState(DataManagerEventEnum.EXECUTE_COMMAND);
            }
        }, 100L);
    }

    /**
     * Resends the same active command. loopCounter counts resends, and once the increment brings
     * it to 10 the command is cancelled instead of being sent again.
     */
    private void onRestartCommandEvent() {
        synchronized (_activeCommandLock) {
            if (_activeCommand == null) {
                return;
            }
            if (_settingsManager.DATA_MANAGER_LOG_ENABLE) {
                String deviceShortName = DeviceType.getShortNameForLog(_activeCommand.deviceType);
                if (_activeCommand.secret != null) {
                    String message = "Command restarting   - " + _activeCommand.request + " " + _activeCommand.secret;
                    Log.i(TAG, deviceShortName + " " + message);
                } else {
                    String message = "Command restarting";
                    Log.i(TAG, deviceShortName + " " + message);
                }
                Log.i(TAG, " ");
            }
        }
        // This runs after the lock is released. Example: a counter at 9 becomes 10, so
        // CANCEL_COMMAND follows and the queue moves on.
        _activeCommand.loopCounter++;
        if (_activeCommand.loopCounter >= 10) {
            changeState(DataManagerEventEnum.CANCEL_COMMAND);
        } else {
            processNextCommand(_activeCommand);
        }
    }

    private void onCompleteCommandEvent() {
        synchronized (_activeCommandLock) {
            if (_activeCommand == null) {
                return;
            }
            long now = new Date().getTime();
            // Client time is wall-clock milliseconds since sendTime. Device time is read only when
            // the class is exactly StreamCommandListItem; a subclass counts as non-stream here and
            // in the log filter below.
            long clientProcessingTime = now - _activeCommand.sendTime;
            long deviceProcessingTime = 0L;
            if (_activeCommand.getClass().equals(StreamCommandListItem.class)) {
                deviceProcessingTime = ((StreamCommandListItem) _activeCommand).onDeviceProcessingTime;
            }
            // On top of the general flag, stream commands are logged only when the stream log flag
            // is set, and voltage commands only when the voltage log flag is set.
            if (_settingsManager.DATA_MANAGER_LOG_ENABLE &&
                    (!_activeCommand.getClass().equals(StreamCommandListItem.class) || _settingsManager.DATA_MANAGER_LOG_STREAM_ENABLE) &&
                    (!_activeCommand.header.contentEquals(getString("get_voltage_command_header")) || _settingsManager.DATA_MANAGER_LOG_GET_VOLTAGE_ENABLE)) {
                String deviceShortName = DeviceType.getShortNameForLog(_activeCommand.deviceType);
                if (_activeCommand.secret != null) {
                    String message = "Command complete     - " + _activeCommand.request + " " + _activeCommand.secret;
                    message = message.replace("\n", "");
                    Log.i(TAG, deviceShortName + " " + message);
                    message = "Client time          - " + clientProcessingTime;
                    Log.i(TAG, deviceShortName + " " + message);
                    if (_activeCommand.getClass() == StreamCommandListItem.class) {
                        message = "Device time          - " + deviceProcessingTime;
                        Log.i(TAG, deviceShortName + " " + message);
                    }
                } else {
                    String message = "Command complete";
                    Log.i(TAG, deviceShortName + " " + message);
                }
            }
            // Single scan ends only on a stream command with nonzero device time, and only when
            // there is no active merge, no ranges, or rangeIndex is at the last range. Example:
            // three ranges give size-1 = 2, so completing range 2 ends the scan. Ranges 0 and 1
            // let the next EXECUTE fetch another stream command.
            if (_singleScan && _activeCommand.getClass().equals(StreamCommandListItem.class)) {
                StreamCommandListItem streamCommandListItem = (StreamCommandListItem) _activeCommand;
                if (deviceProcessingTime != 0L) {
                    FrequencyMerge frequencyMerge = _settingsManager.getActiveFrequencyMerge();
                    if (frequencyMerge != null) {
                        if (frequencyMerge.ranges == null || frequencyMerge.ranges.size() - 1 <= streamCommandListItem.rangeIndex) {
                            _singleScan = false;
                            if (_settingsManager.DATA_MANAGER_LOG_ENABLE) {
                                Log.i(TAG, "_singleScan = false");
                            }
                        }
                    } else {
                        _singleScan = false;
                        if (_settingsManager.DATA_MANAGER_LOG_ENABLE) {
                            Log.i(TAG, "_singleScan = false");
                        }
                    }
                }
            }
            _activeCommand = null;
        }
        // Called outside the lock; this continues the chain by starting the next command.
        changeState(DataManagerEventEnum.EXECUTE_COMMAND);
    }

    private void onStartStreamCommandEvent() {
        // Marks the stream as started, then kicks EXECUTE so a stream command is sent if nothing
        // is queued.
        this._streamStarted = true;
        changeState(DataManagerEventEnum.EXECUTE_COMMAND);
    }

    /**
     * Only sets the pause flag. An active command is left to finish, and later EXECUTE events stay
     * idle until resume.
     */
    private void onPauseStreamCommandEvent() {
        setStreamInPause(true);
    }

    private void onResumeStreamCommandEvent() {
        if (_settingsManager.TOUCH_EVENTS_LOG_ENABLE) {
            Log.i(TAG, "onResumeStreamCommandEvent()");
        }

        // Clears the pause flag and kicks EXECUTE so the stream picks up again without waiting for
        // the timer.
        setStreamInPause(false);

        changeState(DataManagerEventEnum.EXECUTE_COMMAND);
    }

    /**
     * Ignored while a command is active. Resets the frequency-merge index so the scan starts from
     * the first range, then triggers EXECUTE while still holding the lock.
     */
    private void onSingleScanCommandEvent() {
        synchronized (_activeCommandLock) {
            if (_activeCommand != null) {
                return;
            }
            _singleScan = true;

            if (_settingsManager.DATA_MANAGER_LOG_ENABLE) {
                Log.i(TAG, "_singleScan = true");
            }

            _requestGenerator.resetFrequencyMergeIndex();
            changeState(DataManagerEventEnum.EXECUTE_COMMAND);
        }
    }

    /**
     * Dispatches synchronously on the caller's thread, which may be the timer thread. Event values
     * not listed fall through with no effect.
     */
    @Override void changeState(DataManagerEventEnum event) {
        switch (event) {
            case EXECUTE_COMMAND:
                onExecuteCommandEvent();
                break;
            case CANCEL_COMMAND:
                onCancelCommandEvent();
                break;
            case RESTART_COMMAND:
                onRestartCommandEvent();
                break;
            case COMPLETE_COMMAND:
                onCompleteCommandEvent();
                break;
            case START_STREAM_COMMAND:
                onStartStreamCommandEvent();
                break;
            case PAUSE_STREAM_COMMAND:
                onPauseStreamCommandEvent();
                break;
            case RESUME_STREAM_COMMAND:
                onResumeStreamCommandEvent();
                break;
            case SINGLE_SCAN_COMMAND:
                onSingleScanCommandEvent();
                break;
        }
    }

    /**
     * Only message code 1 has an effect; every message is reported as handled by returning true.
     */
    private final Handler _updateStreamEventHandler = new Handler(new Handler.Callback() {
        @Override public boolean handleMessage(Message message) {
            switch (message.what) {
                case 1: {
                    _needRemoveStreamCommand = true;
                    break;
                }
            }
            return true;
        }
    });

    /**
     * Timer body, run every 500 ms.
     */
    private void nonRespondingCommandsSearch() {
        try {
            // During calibration the whole pass is skipped, including the voltage poll.
            if (_settingsManager.getCalibrationFlag()) {
                return;
            }

            boolean streamInPause = getStreamInPause();
            long now = new Date().getTime();

            // The voltage poll runs outside the lock and regardless of any active command. With a
            // 500 ms period and a 1000 ms limit, it fires about every second tick.
            if (!streamInPause && (now - _lastGetVoltageCommandTime) >= GET_VOLTAGE_COMMAND_TIME_OUT) {
                getVoltage();
                _lastGetVoltageCommandTime = now;
            }

            synchronized (_activeCommandLock) {
                // When idle, EXECUTE is kicked only if the stream is running and unpaused. The
                // feature checks below are reached only when a command is active, because this
                // return comes first.
                if (_activeCommand == null) {
                    if (_streamStarted && !streamInPause) {
                        changeState(DataManagerEventEnum.EXECUTE_COMMAND);
                    }
                    return;
                }

                if (_settingsManager.getNeedUpdateFeaturesTrialLeft() && _settingsManager.getIsMenuOpened() &&
                        now - _lastGetFeatureTrialLeftCommandTime >= GET_FEATURE_TRIAL_LEFT_COMMAND_TIME_OUT) {
                    getFeatureTrialLeft();
                    _lastGetFeatureTrialLeftCommandTime = now;
                }

                if (_settingsManager.getNeedUpdateFeaturesTrialLeft() && _settingsManager.getIsMenuOpened() &&
                        now - _lastGetFeaturesStatusCommandTime >= GET_FEATURE_STATUS_COMMAND_TIME_OUT) {
                    ServerRequestManager.instance().sendCheckFeatureTrialRequest();
                    _lastGetFeaturesStatusCommandTime = now;
                }

                // The clock is read again because waiting for the lock and sending the requests
                // above take time.
                now = new Date().getTime();
                long delta = now - _activeCommand.lastResponseTime;
                // Example: with the removal flag set and 400 ms of silence, the first test fails
                // and the second completes the command, leaving the flag set for a later pass.
                if (_activeCommand.getClass() == StreamCommandListItem.class) {
                    if (_needRemoveStreamCommand && delta > STREAM_COMMAND_RESTART_TIME_OUT) {
                        changeState(DataManagerEventEnum.COMPLETE_COMMAND);
                        _needRemoveStreamCommand = false;
                        return;
                    } else if (delta > STREAM_COMMAND_OPERATION_TIME_OUT) {
                        changeState(DataManagerEventEnum.COMPLETE_COMMAND);
                        return;
                    }
                }

                // A command silent for under 1 s is left running. The next three checks extend
                // this to 5 s for application-part writes and for both diagnostics commands.
                if (delta < OPERATION_TIME_OUT) {
                    return;
                }

                if (_activeCommand.header.contentEquals(getString("write_new_application_part_command_header")) && delta < WRITE_NEW_APPLICATION_PART_OPERATION_TIME_OUT) {
                    return;
                }

                if (_activeCommand.header.contentEquals(getString("start_tracking_generator_diagnostics_command_header")) && delta < TRACKING_GENERATOR_DIAGNOSTICS_OPERATION_TIME_OUT) {
                    return;
                }

                if (_activeCommand.header.contentEquals(getString("start_tracking_generator_lock_diagnostics_command_header")) && delta < TRACKING_GENERATOR_DIAGNOSTICS_OPERATION_TIME_OUT) {
                    return;
                }

                // An application-part write silent for 5 s or more also drops every queued command
                // before it is completed.
                if (_activeCommand.header.contentEquals(getString("write_new_application_part_command_header"))) {
                    _commandList.removeAllCommands();
                    if (_settingsManager.DATA_MANAGER_LOG_ENABLE) {
                        Log.i(TAG, "timeOut");
                    }
                    changeState(DataManagerEventEnum.COMPLETE_COMMAND);
                    return;
                }

                // A run-scan command that times out is completed rather than restarted.
                if (_activeCommand.header.contentEquals(getString("run_scan_det_command_header"))) {
                    changeState(DataManagerEventEnum.COMPLETE_COMMAND);
                    return;
                }

                // Drop the command when the program mode for its device type is not loaded
                int programMode = ProgramModeManager.getInstance().getProgramMode();
                // Device types 3 to 24, in steps of 3, each map to one bit, from 0x2 doubling up
                // to 0x100. Example: type 9 tests 0x8; a program mode of 0x6 has that bit clear,
                // so the command is completed.
                if ((_activeCommand.deviceType == 3 && (programMode & 0x2) == 0) ||
                        (_activeCommand.deviceType == 6 && (programMode & 0x4) == 0) ||
                        (_activeCommand.deviceType == 9 && (programMode & 0x8) == 0) ||
                        (_activeCommand.deviceType == 12 && (programMode & 0x10) == 0) ||
                        (_activeCommand.deviceType == 15 && (programMode & 0x20) == 0) ||
                        (_activeCommand.deviceType == 18 && (programMode & 0x40) == 0) ||
                        (_activeCommand.deviceType == 21 && (programMode & 0x80) == 0) ||
                        (_activeCommand.deviceType == 24 && (programMode & 0x100) == 0)) {
                    changeState(DataManagerEventEnum.COMPLETE_COMMAND);
                    return;
                }

                // A stream command is completed if the signal is frozen, or if the settings device
                // type is not in the listed set. Any other command is restarted, and after ten
                // restarts it is cancelled.
                int deviceType = this._settingsManager.getDeviceType();
                if (_activeCommand.getClass().equals(StreamCommandListItem.class) && this._settingsManager.getSignalFrozen()) {
                    changeState(DataManagerEventEnum.COMPLETE_COMMAND);
                } else if (_activeCommand.getClass().equals(StreamCommandListItem.class)
                        && deviceType != 3
                        && deviceType != 9
                        && deviceType != 18
                        && deviceType != 21
                        && deviceType != 24
                        && deviceType != 12
                        && deviceType != 15) {
                    changeState(DataManagerEventEnum.COMPLETE_COMMAND);
                } else {
                    changeState(DataManagerEventEnum.RESTART_COMMAND);
                }
            }
        } catch (Exception ignored) {
            // Every exception is logged and swallowed. An exception escaping a TimerTask's run
            // ends the Timer thread and stops every later search.
            Log.e(TAG, ignored);
        }
    }
}
