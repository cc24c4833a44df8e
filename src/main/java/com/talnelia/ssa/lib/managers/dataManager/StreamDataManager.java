/*
 * Turns raw device replies into stream samples and voltage readings, and drives the stream's
 * start, pause, resume and single-scan transitions by sending events to changeState.
 * processDeviceResponse holds _activeCommandLock while it sorts each reply by the active command's
 * class and by the reply's length. 2- and 6-byte packets become samples through processMessage,
 * which decodes a frequency, an amplitude and a check index and forwards them to the
 * IStreamReceiver. 9-byte or flagged replies go to updateVoltage, and other text goes to the
 * String overload of processMessage. Touch and lifecycle callbacks share _needStreamRestart to
 * remember whether a running stream must be resumed. When a stream command completes,
 * onRunScanCommandComplete records sweep time and point count and signals onStreamEnd, either for
 * a single range or once the last merged range reaches the display maximum.
 */
package com.talnelia.ssa.lib.managers.dataManager;

import com.talnelia.ssa.lib.drawing.enums.OrientationEnum;
import com.talnelia.ssa.lib.managers.BatteryStateDetectManager;
import com.talnelia.ssa.lib.managers.dataManager.data.CommandListItem;
import com.talnelia.ssa.lib.managers.dataManager.data.StreamCommandListItem;
import com.talnelia.ssa.lib.managers.enums.DataManagerEventEnum;
import com.talnelia.ssa.lib.managers.interfaces.IStreamReceiver;
import com.talnelia.ssa.lib.renderers.data.FrequencyMerge;
import com.talnelia.ssa.lib.renderers.data.FrequencyMergeRange;
import com.talnelia.ssa.lib.utils.Util;
import com.talnelia.ssa.lib.utils.log.Log;

import java.util.Date;

/**
 * Abstract and package-private; _streamStarted and _needStreamRestart are left package-visible, so
 * code elsewhere in the package can read or change them alongside the private flags here.
 */
abstract class StreamDataManager extends CommandsDataManager {
    private static final String TAG = StreamDataManager.class.getSimpleName();

    /**
     * Guards _activeCommand while a reply is handled. processMessage takes it again from inside
     * processDeviceResponse, which works because Java monitors are reentrant for the same thread.
     */
    final Object _activeCommandLock = new Object();

    /**
     * Set by onTouchStart and cleared by onTouchEnd, so repeated touch-start calls during one
     * touch keep the first snapshot of _needStreamRestart.
     */
    private boolean _onTouchEvent;
    /**
     * Makes onPause and onResume act once per pause: a second onPause is ignored, and onResume
     * does nothing unless onPause ran first.
     */
    private boolean _onPause;

    boolean _streamStarted;
    private boolean _streamInPause;

    /**
     * Start time and running point count of a whole frequency-merge sweep across all its ranges,
     * as opposed to the per-command streamStartTime and pointsCount; both are read when the last
     * range completes.
     */
    private long _frequencyMergeStreamStartTime;
    private long _frequencyMergePointsCount;

    /**
     * Shared by touch and pause handling: whichever of onTouchStart or onPause ran last decides
     * whether onTouchEnd or onResume sends RESUME_STREAM_COMMAND.
     */
    boolean _needStreamRestart;

    /**
     * Receiver for stream begin, data and end notifications. Every call site checks it for null,
     * so without a receiver the manager still runs and samples are simply not delivered.
     */
    private IStreamReceiver _streamReceiver;

    StreamDataManager() {
        setStreamInPause(false);
        _streamStarted = false;

        _needStreamRestart = false;

        _dynamicRangeExceededCount = 0;
    }

    /**
     * Only records whether the stream was running, meaning started and not paused, when the touch
     * began; it sends no event itself.
     */
    public void onTouchStart() {
        if (_onTouchEvent) {
            return;
        }

        _onTouchEvent = true;

        boolean streamInPause = getStreamInPause();

        _needStreamRestart = _streamStarted && !streamInPause;
    }

    /**
     * Always clears the touch flag. It resumes only if onTouchStart found a running stream;
     * otherwise it just logs, when touch logging is on.
     */
    public void onTouchEnd() {
        _onTouchEvent = false;

        // Восстанавливаем поток, если нужно.
        if (_needStreamRestart) {
            changeState(DataManagerEventEnum.RESUME_STREAM_COMMAND);
        } else {
            if (_settingsManager.TOUCH_EVENTS_LOG_ENABLE) {
                Log.i(TAG, "!_needStreamRestart");
            }
        }
    }

    /**
     * Ignored if already paused, so a second lifecycle pause cannot overwrite _needStreamRestart
     * with the already-paused state and lose the pending resume.
     */
    public void onPause() {
        if (_onPause) {
            return;
        }

        _onPause = true;

        // The snapshot is taken before PAUSE_STREAM_COMMAND is sent, so it reflects the stream as
        // it was, not the paused state that follows.
        boolean streamInPause = getStreamInPause();

        // Если поток запущен и не находится на паузе, запоминаем, что его нужно будет возобновить
        _needStreamRestart = _streamStarted && !streamInPause;

        // Пауза потока
        changeState(DataManagerEventEnum.PAUSE_STREAM_COMMAND);
    }

    /**
     * The flag is cleared before the restart check, so a later onPause/onResume pair works the
     * same way.
     */
    public void onResume() {
        if (!_onPause) {
            return;
        }

        _onPause = false;

        // Если поток работал до паузы
        if (_needStreamRestart) {
            // Возобновляем поток.
            changeState(DataManagerEventEnum.RESUME_STREAM_COMMAND);
        }
    }

    boolean getStreamInPause() {
        return _streamInPause;
    }
    void setStreamInPause(boolean value) {
        if (_streamInPause != value) {
            _streamInPause = value;
        }
    }

    /**
     * Replaces any earlier receiver; passing null detaches it, and haveStreamReceiver then reports
     * false.
     */
    public void initStreamReceiver(IStreamReceiver streamReceiver) {
        _streamReceiver = streamReceiver;
    }

    public boolean haveStreamReceiver() {
        return (_streamReceiver != null);
    }

    /**
     * startStreamTack, pauseStreamTack and resumeStreamTack only log, when data-manager logging is
     * on, and send the matching event to changeState.
     */
    public void startStreamTack() {
        if (_settingsManager.DATA_MANAGER_LOG_ENABLE) {
            Log.i(TAG, "      Stream tack start");
            Log.i(TAG, " ");
        }

        changeState(DataManagerEventEnum.START_STREAM_COMMAND);
    }

    public void pauseStreamTack() {
        if (_settingsManager.DATA_MANAGER_LOG_ENABLE) {
            Log.i(TAG, "      Stream tack pause");
            Log.i(TAG, " ");
        }

        changeState(DataManagerEventEnum.PAUSE_STREAM_COMMAND);
    }

    public void resumeStreamTack() {
        if (_settingsManager.DATA_MANAGER_LOG_ENABLE) {
            Log.i(TAG, "      Stream tack resume");
            Log.i(TAG, " ");
        }

        changeState(DataManagerEventEnum.RESUME_STREAM_COMMAND);
    }

    /**
     * Sends SINGLE_SCAN_COMMAND to changeState, with no logging.
     */
    public void singleScan() {
        changeState(DataManagerEventEnum.SINGLE_SCAN_COMMAND);
    }

    /***
     * Возвращает команду запуска потока приборов определенного типа.
     * @return    команда
     */
    StreamCommandListItem getStreamCommand() {
        // Если устройство не идентифицировано, то не попросить данное значение устройство не сможет.
        String deviceId = _settingsManager.getDeviceId();
        // An empty device id means the device has not been identified, so no command is built and
        // callers get null. Otherwise the endless, non-single command is requested.
        if (deviceId.isEmpty()) {
            return null;
        }

        return getStreamCommand(false);
    }

    /***
     * Возвращает команду запуска потока приборов определенного типа.
     * @param singleScan    true - однократный запуск потока, false - бесконечный запуск потока
     * @return    команда
     */
    private StreamCommandListItem getStreamCommand(boolean singleScan) {
        // Returns null when there are no settings, when the device type is outside the listed set,
        // or when the request generator returns null.
        if (_settingsManager == null) {
            return null;
        }

        StreamCommandListItem result = null;

        int deviceType = _settingsManager.getDeviceType();
        // Only types 3, 9, 12, 15, 18, 21 and 24 get a stream command, a wider set than
        // updateCommandList keeps.
        if (deviceType == 3
            || deviceType == 9
            || deviceType == 12
            || deviceType == 15
            || deviceType == 18
            || deviceType == 21 || deviceType == 24) {
            result = _requestGenerator.createStreamCommand(singleScan);
            if (result != null) {
                // A secret already set by the generator is kept; otherwise the current counter
                // value becomes the secret as text.
                if (result.secret == null) {
                    result.secret = String.valueOf(_secretIndex);
                }

                // The counter advances for every built command, even when its secret was kept, and
                // wraps from 99 back to 0, so generated secrets cycle through "0" to "99".
                _secretIndex++;
                if (_secretIndex >= 100) {
                    _secretIndex = 0;
                }
            }
        }

        return result;
    }

    /***
     * Удаляет команды потока из очереди для устройств, не являющихся анализатором.
     */
    public void updateCommandList() {
        // Nothing to clean when there is no command list.
        if (_commandList == null) {
            return;
        }

        if (_settingsManager != null) {
            // Определяем тип устройства.
            int deviceType = _settingsManager.getDeviceType();
            // Only types 3, 21 and 24 keep queued stream commands. Every other type loses them,
            // including 9, 12, 15 and 18, which getStreamCommand does build for. With no settings
            // the list is left alone.
            if (deviceType != 3 && deviceType != 21 && deviceType != 24) {
                _commandList.removeStreamCommands();
                return;
            }
        }
    }

    /**
     * Set when a stream reply contains the command header. The next stream reply that is neither 2
     * nor 6 bytes long is then read as voltage data instead of text. Any 2- or 6-byte sample
     * clears it.
     */
    private boolean _waitVoltageData = false;

    @Override
    public void processDeviceResponse(byte[] message) {
        // The whole reply is handled under the lock, so no other holder of the lock can replace
        // the active command between the class checks and the calls to processMessage or
        // updateVoltage.
        synchronized (_activeCommandLock) {
            if (_activeCommand == null)
                return;

            // Any reply, even an empty one, ends reboot mode.
            if (_settingsManager.getRebootMode())
                _settingsManager.setRebootMode(false);

            // The response time is stamped before the empty-length check, so an empty reply still
            // counts as activity for the active command.
            _activeCommand.lastResponseTime = new Date().getTime();
            int messageLength = message.length;
            if (messageLength == 0)
                return;

            // The stream path applies only when the active command's class is exactly
            // StreamCommandListItem; every other command goes to the voltage-or-text branch below.
            if (_activeCommand.getClass() == StreamCommandListItem.class)
            {
                StreamCommandListItem command = (StreamCommandListItem) _activeCommand;

                // 2-byte and 6-byte replies are both binary samples and are handled the same way;
                // getAmplitude and updateCheckIndex read either bytes 0-1 or bytes 4-5, depending
                // on the length.
                if (messageLength == 2)    // Обычное данное потока (2 байта)
                {
                    if (_waitVoltageData)
                        _waitVoltageData = false;

                    processMessage(message);
                }
                else if (messageLength == 6)    // Должно быть обычное данное потока
                {
                    if (_waitVoltageData)
                        _waitVoltageData = false;

                    processMessage(message);
                }
                else
                {
                    // Any other length is voltage data if flagged; otherwise it is a single 'l'
                    // byte or text.
                    if (_waitVoltageData)   // Ждем ответ для получения напряжения
                    {
                        _waitVoltageData = false;
                        // Пришли данные с напряжением
                        updateVoltage(message);
                    }
                    else
                    {
                        // A lone 'l' moves the command to its next level and restarts the
                        // frequency index. getFrequency's new-algorithm formula then continues
                        // from start + level * step at index 0 instead of restarting the whole
                        // stream.
                        if (message.length == 1 && message[0] == 'l')   // Скорее всего прибор перезагрузился
                        {
                            // Продолжим запущенный поток
                            command.level++;
                            command.frequencyIndex = 0;
                            command.lastResponseTime = new Date().getTime();
                        }
                        else
                        {
                            // new String(bytes, ...) decodes with the platform default charset.
                            String readMessage = new String(message, 0, message.length);    // Преобразовываем полученные данные в строку.

                            // Text without the header is either a bare integer once spaces are
                            // removed, stored as onDeviceProcessingTime, or other text handed on
                            // to processMessage. Text made only of spaces is dropped.
                            if (!readMessage.contains(command.header))
                            {
                                String stringValue = readMessage.replace(" ", "");    // Избавляемся от лишних пробелов.
                                if (!stringValue.isEmpty())
                                {
                                    if (Util.isInteger(stringValue))    // Содержит число (дополнительное время, потребуемое для настройки аппаратуры)
                                    {
                                        try
                                        {
                                            // Any parse exception is only logged, and the previous
                                            // onDeviceProcessingTime is kept.
                                            command.onDeviceProcessingTime = Integer.parseInt(stringValue);
                                        }
                                        catch (Exception ex)
                                        {
                                            Log.e(TAG, ex);
                                        }
                                    }
                                    else
                                    {
                                        if (readMessage.length() > 0)
                                        {
                                            processMessage(readMessage);
                                        }
                                    }
                                }
                            }
                            else
                            {
                                // Seeing the header arms _waitVoltageData, so the next non-sample
                                // reply of this stream is decoded by updateVoltage; the header
                                // text itself still goes to processMessage.
                                if (command.getClass().equals(StreamCommandListItem.class))
                                    _waitVoltageData = true;

                                if (readMessage.length() > 0)
                                    processMessage(readMessage);
                            }
                        }
                    }
                }
            }
            else    // GetVoltage данные
            {
                // For non-stream commands, only a 9-byte reply to one of the two voltage command
                // headers is binary voltage data. Anything else, including a 9-byte reply to
                // another command, is handled as text.
                if (messageLength == 9 && (_activeCommand.header.contentEquals(getString("get_voltage_command_header")) || _activeCommand.header.contentEquals(getString("get_generator_voltage_command_header"))))    // Пришли данные с напряжением
                {
                    updateVoltage(message);
                }
                else
                {
                    String readMessage = new String(message, 0, message.length);    // Преобразовываем полученные данные в строку.
                    if (readMessage.length() > 0)
                        processMessage(readMessage);
                }
            }
        }
    }

    /**
     * Decodes one binary sample. It returns silently unless the active command is exactly a
     * StreamCommandListItem that is receiving its response.
     */
    private void processMessage(byte[] message) {
        if (_settingsManager == null)
            return;

        synchronized (_activeCommandLock) {
            if (_activeCommand == null)
                return;

            if (_activeCommand.getClass() != StreamCommandListItem.class)
                return;

            StreamCommandListItem command = (StreamCommandListItem)_activeCommand;

            // Samples that arrive while the command is not receiving are discarded, and neither
            // point counter moves.
            if (!command.inResponseReceiving)
                return;

            long now = new Date().getTime();

            // Stream-begin bookkeeping runs when no tracking generator is in use or, when one is,
            // only for the first range.
            if (!_settingsManager.getTrackingGenerator() || (_settingsManager.getTrackingGenerator() && command.firstRange))
            {
                // With a frequency merge, each range command resets its own start time, level and
                // index on its first point. The merge start time and onStreamBegin happen only for
                // the first range, so the receiver sees one begin per merged sweep.
                if (_settingsManager.getActiveFrequencyMerge() != null)
                {
                    if (command.pointsCount == 0)
                    {
                        command.streamStartTime = now;
                        command.level = 0;
                        command.frequencyIndex = 0;

                        if (command.firstRange)
                        {
                            _frequencyMergeStreamStartTime = now;

                            // Начало нового потока обнаружения.
                            if (_streamReceiver != null)
                                _streamReceiver.onStreamBegin();
                        }
                    }
                }
                else
                {
                    // Without a merge, the first point of every stream command starts a new stream
                    // for the receiver.
                    if (command.pointsCount == 0)
                    {
                        // Начало нового потока обнаружения.
                        if (_streamReceiver != null)
                            _streamReceiver.onStreamBegin();

                        command.streamStartTime = now;
                        command.level = 0;
                        command.frequencyIndex = 0;
                    }
                }
            }

            // Both counters grow for every sample that gets this far, including samples the
            // check-index test below skips, so recorded point counts can exceed delivered samples.
            command.pointsCount++;
            _frequencyMergePointsCount++;

            // The frequency uses frequencyIndex before it is advanced, so the first delivered
            // sample maps to index 0.
            long frequency = getFrequency(command);
            long amplitude = getAmplitude(command, message);
            int checkIndex = updateCheckIndex(message);

            // Проверить расширение динамического диапазона.
            if (amplitude >= command.dynamicRangeExceedingLevel)
            {
                // Three samples in a row at or above dynamicRangeExceedingLevel raise the flag
                // once and restart the count. Any lower sample resets the count, e.g. above,
                // above, below, above, above, above triggers only on the sixth sample.
                _dynamicRangeExceededCount++;

                if (_dynamicRangeExceededCount >= 3)
                {
                    _settingsManager.setDynamicRangeExceeded();

                    _dynamicRangeExceededCount = 0;
                }
            }
            else
            {
                if (_dynamicRangeExceededCount != 0)
                    _dynamicRangeExceededCount = 0;
            }

            // A sample is delivered only when its check index rises or is 0. E.g. with
            // lastCheckIndex 5, a 6 is delivered, while a repeated 5 or a 3 is skipped; a 0 is
            // accepted so the 5-bit counter can wrap. Skipped samples do not advance
            // frequencyIndex.
            if (( command.lastCheckIndex < checkIndex ) || ( checkIndex == 0 ))
            {
                // Сообщаем об получении данных потока.
                if ((frequency != Long.MIN_VALUE) && (amplitude != Long.MIN_VALUE))
                {
                    if (_streamReceiver != null)
                        _streamReceiver.receiveStreamData(frequency, amplitude);
                }

                command.lastCheckIndex = checkIndex;
                command.frequencyIndex++;
            }
        }
    }

    /**
     * Текущая частота "бесконечного" потока данных
     *
     * @param command	Команда цикла (потока)
     * @return			Текущая частота "бесконечного" потока данных
     */
    private long getFrequency(StreamCommandListItem command) {
        // Old algorithm: start + step * index, e.g. start 1000, step 10 and index 5 give 1050. New
        // algorithm: start + level * step + 2 * intermediateFrequency * index, e.g. start 1000,
        // level 2, step 10, intermediate 100 and index 3 give 1000 + 20 + 600 = 1620.
        return command.useOldScanAlgorithm
                ? command.startFrequency + (command.stepFrequency * command.frequencyIndex)
                : command.startFrequency + (command.level * command.stepFrequency) + ((2L * command.intermediateFrequency) * command.frequencyIndex);
    }

    /**
     * Текущий уровень сигнала "бесконечного" потока данных
     *
     * @param command	Команда цикла (потока)
     * @param message	Данные цикла (потока)
     * @return			Текущий уровень сигнала "бесконечного" потока данных
     */
    private long getAmplitude(StreamCommandListItem command, byte[] message) {
        // The amplitude index has 11 bits. The low 3 bits of the pair's first byte form the high
        // part and the second byte forms the low part, taken from bytes 4-5 of a 6-byte message
        // and from bytes 0-1 otherwise.
        int amplitudeIndex;
        if (message.length == 6)
            amplitudeIndex = (((int)message[4] & 7) << 8) | (int)message[5] & 255;
        else // NORMAL 2 байта
            amplitudeIndex = (((int)message[0] & 7) << 8) | (int)message[1] & 255;

        // A null command falls back to the current settings' vertical divider and attenuation.
        long divider = command == null ? _settingsManager.getDivider(OrientationEnum.VERTICAL) : command.divider;
        long attenuation = command == null ? _settingsManager.getAttenuationLongValue() : command.attenuation;

        // Result = index / -10 * divider + 80 * divider - attenuation. E.g. bytes 0x03, 0xE8 give
        // index 1000; with divider 10 and attenuation 0 this is -1000 + 800 = -200. The cast
        // truncates toward zero.
        long amplitude = (long)(amplitudeIndex / -10.0 * divider);
        amplitude += 80L * divider;
        amplitude -= attenuation;

        return amplitude;
    }

    /**
     * Проверочный индекс
     *
     * @param message	Данные цикла (потока)
     * @return			Проверочный индекс
     */
    private int updateCheckIndex(byte[] message) {
        // The check index is the top 5 bits of the same byte that carries the amplitude's high
        // bits, so it ranges from 0 to 31. E.g. byte 0x48 (72) gives 9, and byte 0x03 gives 0.
        int checkIndex;
        if (message.length == 6)
            checkIndex = (int)message[4] & 255;
        else // NORMAL - 2 байта
            checkIndex = (int)message[0] & 255;

        checkIndex >>= 3;

        return checkIndex;
    }

    /**
     * Counts consecutive samples at or above the command's dynamic range level; it is reset at
     * three and by any lower sample.
     */
    private int _dynamicRangeExceededCount;

    /**
     * Expects at least 6 bytes holding three 16-bit values, high byte first, plus a fourth value
     * when exactly 10 bytes arrive. Shorter messages are ignored.
     */
    private void updateVoltage(byte[] message) {
        if (_settingsManager == null || _activeCommand == null)
            return;

        // When the active command is neither a stream command nor one of the two voltage commands,
        // the message is read as text with its last byte dropped.
        if (_activeCommand.getClass() != StreamCommandListItem.class && !_activeCommand.header.contentEquals(getString("get_voltage_command_header")) && !_activeCommand.header.contentEquals(getString("get_generator_voltage_command_header"))) {
            String readMessage = new String(message, 0, (message.length - 1));    // Преобразовываем полученные данные в строку.
            processMessage(readMessage);
        } else {

            int mL = message.length;
            if (mL < 6) {
                return;
            }

            // Первые два байта = VoltageBat
            // Вторые два байта = VoltageUSB
            // Третьи два байта = Voltage3.3V

            CommandListItem command = _activeCommand;
            // Each value combines a high and a low byte, e.g. 0x0E, 0x74 gives 3700, which the
            // battery detector then receives as 3.7.
            int Voltage1 = message[0] << 8 | (int) message[1] & 255;
            int Voltage2 = message[2] << 8 | (int) message[3] & 255;
            int Voltage3 = message[4] << 8 | (int) message[5] & 255;
            int Voltage4 = 0;
            // A fourth value is read only from exactly 10-byte replies; a 9-byte reply, as
            // processDeviceResponse passes, yields three.
            if (mL == 10) {
                Voltage4 = message[6] << 8 | (int) message[7] & 255;
            }


            // The branch is chosen by the active command's deviceType. Each branch feeds the
            // battery detector with the first value / 1000 and stores the raw values in its own
            // settings group; the second value is stored only when positive. An unmatched type
            // stores nothing but still triggers the update message below.
            if (command.deviceType == 3) {
                BatteryStateDetectManager.getInstance().updateAnalyzerBatteryVoltage(Voltage1 / 1000.0);

                _settingsManager.setAnalyzerVoltageBatLongValue(Voltage1);
                if(Voltage2>0) {
                    // Если данных для USB нет, то не обрабатываем.
                    _settingsManager.setAnalyzerVoltageUSBLongValue(Voltage2);
                }

                _settingsManager.setAnalyzerVoltage3V3LongValue(Voltage3);
                // Если данных нет, то не обрабатываем.
                if (mL == 10) {
                    _settingsManager.setAnalyzerVoltage5V0LongValue(Voltage4);
                }
            }
            else if (command.deviceType == 6)  // Генератор
            {
                BatteryStateDetectManager.getInstance().updateGeneratorBatteryVoltage(Voltage1 / 1000.0);

                _settingsManager.setGeneratorVoltageBatLongValue(Voltage1);

                if(Voltage2>0) {
                    // Если данных для USB нет, то не обрабатываем.
                    _settingsManager.setGeneratorVoltageUSBLongValue(Voltage2);
                }

                _settingsManager.setGeneratorVoltage3V3LongValue(Voltage3);
                // Если данных нет, то не обрабатываем.
                if (mL == 10) {
                    _settingsManager.setGeneratorVoltage5V0LongValue(Voltage4);
                }
            }
            else if (command.deviceType == 9) // Трекинг
            {
                BatteryStateDetectManager.getInstance().updateTrackingGeneratorBatteryVoltage(Voltage1 / 1000.0);

                _settingsManager.setTrackingGeneratorVoltageBatLongValue(Voltage1);
                if(Voltage2>0) {
                    // Если данных для USB нет, то не обрабатываем.
                    _settingsManager.setTrackingGeneratorVoltageUSBLongValue(Voltage2);
                }
                _settingsManager.setTrackingGeneratorVoltage3V3LongValue(Voltage3);
                // Если данных нет, то не обрабатываем.
                if (mL == 10) {
                    _settingsManager.setTrackingGeneratorVoltage5V0LongValue(Voltage4);
                }
            }
            else if (command.deviceType == 12) // Трекинг широкополосный
            {
                BatteryStateDetectManager.getInstance().updateTrackingGeneratorBPBatteryVoltage(Voltage1 / 1000.0);

                _settingsManager.setTrackingGeneratorBPVoltageBatLongValue(Voltage1);
                if(Voltage2>0) {
                    // Если данных для USB нет, то не обрабатываем.
                    _settingsManager.setTrackingGeneratorBPVoltageUSBLongValue(Voltage2);
                }
                _settingsManager.setTrackingGeneratorBPVoltage3V3LongValue(Voltage3);
                // Если данных нет, то не обрабатываем.
                if (mL == 10) {
                    _settingsManager.setTrackingGeneratorBPVoltage5V0LongValue(Voltage4);
                }
            }
            else if (command.deviceType == 15) // Трекинг калибратор
            {
                BatteryStateDetectManager.getInstance().updateTrackingGeneratorCalibratorBatteryVoltage(Voltage1 / 1000.0);

                _settingsManager.setTrackingGeneratorCalibratorVoltageBatLongValue(Voltage1);
                if(Voltage2>0) {
                    // Если данных для USB нет, то не обрабатываем.
                    _settingsManager.setTrackingGeneratorCalibratorVoltageUSBLongValue(Voltage2);
                }

                _settingsManager.setTrackingGeneratorCalibratorVoltage3V3LongValue(Voltage3);

                // Если данных нет, то не обрабатываем.
                if (mL == 10) {
                    _settingsManager.setTrackingGeneratorCalibratorVoltage5V0LongValue(Voltage4);
                }
            }
            else if (command.deviceType == 18) // Трекинг без усилителя
            {
                BatteryStateDetectManager.getInstance().updateTrackingGeneratorWithoutAmplifierBatteryVoltage(Voltage1 / 1000.0);

                _settingsManager.setTrackingGeneratorWithoutAmplifierVoltageBatLongValue(Voltage1);
                if(Voltage2>0) {
                    // Если данных для USB нет, то не обрабатываем.
                    _settingsManager.setTrackingGeneratorWithoutAmplifierVoltageUSBLongValue(Voltage2);
                }
                _settingsManager.setTrackingGeneratorWithoutAmplifierVoltage3V3LongValue(Voltage3);
                // Если данных нет, то не обрабатываем.
                if (mL == 10) {
                    _settingsManager.setTrackingGeneratorWithoutAmplifierVoltage5V0LongValue(Voltage4);
                }
            }
            else if (command.deviceType == 21) // Универсальное устройство (анализатор + трекинг)
            {
                BatteryStateDetectManager.getInstance().updateUniversalDeviceBatteryVoltage(Voltage1 / 1000.0);

                _settingsManager.setUniversalDeviceVoltageBatLongValue(Voltage1);
                if(Voltage2>0) {
                    // Если данных для USB нет, то не обрабатываем.
                    _settingsManager.setUniversalDeviceVoltageUSBLongValue(Voltage2);
                }
                _settingsManager.setUniversalDeviceVoltage3V3LongValue(Voltage3);
                // Если данных нет, то не обрабатываем.
                if (mL == 10) {
                    _settingsManager.setUniversalDeviceVoltage5V0LongValue(Voltage4);
                }
            }
            else if (command.deviceType == 24) // Универсальное устройство Калибратор (анализатор + трекинг)
            {
                BatteryStateDetectManager.getInstance().updateUniversalCalibratorDeviceBatteryVoltage(Voltage1 / 1000.0);

                _settingsManager.setUniversalCalibratorDeviceVoltageBatLongValue(Voltage1);
                if(Voltage2>0) {
                    // Если данных для USB нет, то не обрабатываем.
                    _settingsManager.setUniversalCalibratorDeviceVoltageUSBLongValue(Voltage2);
                }
                _settingsManager.setUniversalCalibratorDeviceVoltage3V3LongValue(Voltage3);
                // Если данных нет, то не обрабатываем.
                if (mL == 10) {
                    _settingsManager.setUniversalCalibratorDeviceVoltage5V0LongValue(Voltage4);
                }
            }

            _settingsManager.sendUpdateVoltageMessage();
        }


    }


    /**
     * Voltage command completions reuse the same decoding; because of the 6-byte minimum, a
     * shorter completion message changes nothing.
     */
    @Override
    protected void onGetVoltageCommandComplete(CommandListItem command, byte[] message) {
        updateVoltage(message);
    }

    /***
     * Вызывается в конце выполнения команды.
     * @param command    выполненная команда
     */
    @Override
    protected void onCommandComplete(CommandListItem command)	{
        // The exact-class test sends only plain StreamCommandListItem objects here; any other
        // command, including a subclass, goes to the superclass handler. Range bookkeeping and
        // onStreamEnd run before COMPLETE_COMMAND is sent.
        if (command.getClass() == StreamCommandListItem.class) {
            onRunScanCommandComplete((StreamCommandListItem)command);

            changeState(DataManagerEventEnum.COMPLETE_COMMAND);
        } else {
            super.onCommandComplete(command);
        }
    }

    /***
     * Вызывается по завершении поиска по одному из диапазонов.
     * @param command    команда
     */
    private void onRunScanCommandComplete(StreamCommandListItem command) {
        // Перейти к обработке данных обнаружения.
        if (command.rangeIndex == -1) {
            // rangeIndex -1 marks a command without a merge range. Sweep time and point count come
            // from the command itself and are recorded only when no file is loaded; a zero start
            // time skips the sweep time.
            if (!_settingsManager.getFileLoaded()) {
                if (command.streamStartTime != 0) {
                    _settingsManager.setSwp((new Date()).getTime() - command.streamStartTime);
                }

                _settingsManager.setPts(command.pointsCount);
            }

            // Окончание потока обнаружения.
            if (_streamReceiver != null)
                _streamReceiver.onStreamEnd();
        } else {
            // For a merge, only the range whose stop reaches the real maximum of the horizontal
            // axis ends the sweep. E.g. with ranges ending at 100, 200 and 300 and a real maximum
            // of 300, the sweep ends on the third range only. An out-of-range index or no active
            // merge ends nothing.
            FrequencyMerge frequencyMerge = _settingsManager.getActiveFrequencyMerge();
            if (frequencyMerge != null) {
                long maxX = _settingsManager.getMax(OrientationEnum.HORIZONTAL);
                long realMaxX = Util.virtualFrequencyToReal(_settingsManager, maxX);

                if (command.rangeIndex < frequencyMerge.ranges.size()) {
                    FrequencyMergeRange range = frequencyMerge.ranges.get(command.rangeIndex);

                    if (range.getStop() >= realMaxX) {
                        if (!_settingsManager.getFileLoaded()) {
                            if (_frequencyMergeStreamStartTime != 0) {
                                _settingsManager.setSwp((new Date()).getTime() - _frequencyMergeStreamStartTime);
                            }

                            // The merged point count is reset only here and only when no file is
                            // loaded, so while a file is loaded it keeps accumulating.
                            _settingsManager.setPts(_frequencyMergePointsCount);

                            _frequencyMergePointsCount = 0;
                        }

                        // Completing a full merged sweep clears the first-scan request.
                        if (_settingsManager.getFirstScanRequest()) {
                            _settingsManager.setFirstScanRequest(false);
                        }

                        // Окончание потока обнаружения.
                        if (_streamReceiver != null)
                            _streamReceiver.onStreamEnd();
                    }
                }
            }
        }
    }
}
