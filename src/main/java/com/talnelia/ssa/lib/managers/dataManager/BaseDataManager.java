/*
 * Builds request strings for queued device commands, writes them through the active data provider
 * and parses the device's text replies, while every state transition goes through the subclass's
 * changeState. pushCommand queues a command, rejects duplicates, tags it with a rolling secret and
 * can raise EXECUTE_COMMAND. processNextCommand then sends it. Each incoming line reaches
 * processMessage, which works on _activeCommand: a line naming the header and ending in the
 * matching secret opens reply collection, later lines are stored, and "complete" or "failure" end
 * the command. init must run first, since sending and parsing both stop early while
 * _settingsManager is null.
 */
package com.talnelia.ssa.lib.managers.dataManager;

import com.talnelia.ssa.lib.entries.DeviceType;
import com.talnelia.ssa.lib.managers.SettingsManager;
import com.talnelia.ssa.lib.managers.StringManager;
import com.talnelia.ssa.lib.managers.dataManager.data.CommandList;
import com.talnelia.ssa.lib.managers.dataManager.data.CommandListItem;
import com.talnelia.ssa.lib.managers.dataManager.generator.RequestGenerator;
import com.talnelia.ssa.lib.managers.enums.DataManagerEventEnum;
import com.talnelia.ssa.lib.managers.interfaces.IDataProvider;
import com.talnelia.ssa.lib.managers.interfaces.IStreamDataManager;
import com.talnelia.ssa.lib.utils.log.Log;

import java.util.Date;

abstract class BaseDataManager implements IStreamDataManager
{
    private static final String TAG = BaseDataManager.class.getSimpleName();

    /**
     * Exclusive upper bound of the rolling secret counter, so secrets cycle through 0 to 99.
     */
    static final int SECRET_MAX = 100;

    protected SettingsManager _settingsManager;
    protected IDataProvider _activeDataProvider;
    RequestGenerator _requestGenerator;
    final CommandList _commandList;
    /**
     * Next secret to hand out in pushCommand; it advances on every accepted push, even when the
     * command already carried its own secret.
     */
    int _secretIndex = 0;
    /**
     * Command whose reply processMessage is parsing; while it is null every incoming line is
     * ignored. This class only sets it to null, in the constructor.
     */
    CommandListItem _activeCommand;

    BaseDataManager()
    {
        _commandList = new CommandList();
        _activeCommand = null;
    }

    /**
     * Must run before commands are sent or replies parsed, because it supplies the settings that
     * processNextCommand and processMessage check for null.
     */
    public void init(SettingsManager settingsManager)
    {
        _settingsManager = settingsManager;

        _requestGenerator = new RequestGenerator();
        _requestGenerator.init(_settingsManager);
    } 

    /**
     * Receives every event this class raises: EXECUTE_COMMAND after a push, and COMPLETE_COMMAND
     * or CANCEL_COMMAND when a command ends.
     */
    abstract void changeState(DataManagerEventEnum event);

    /**
     * Sends one command and reports the outcome through changeState. A null command or missing
     * settings returns silently and raises no event.
     */
    void processNextCommand(CommandListItem command)
    {
        if(command == null)
        {
            return;
        }

        if(_settingsManager == null)
        {
            return;
        }

        if(command.request == null || command.request.isEmpty())
        {
            if(_settingsManager.DATA_MANAGER_LOG_ENABLE)
            {
                Log.i(TAG, "        processNextCommand(): " + "command.request == null || command.request.isEmpty()");
                Log.i(TAG, " ");
            }

            // An empty request cannot be sent, so the command is cancelled rather than left
            // waiting for a reply.
            changeState(DataManagerEventEnum.CANCEL_COMMAND);

            return;
        }

        // Appends the secret and a newline, e.g. request "abc" with secret "7" becomes "abc 7 \n".
        // processMessage later matches this secret in the reply. Both timestamps start at send
        // time.
        String request = command.request + " " + command.secret + " \n";
        command.sendTime = new Date().getTime();
        command.lastResponseTime = new Date().getTime();

        // Stream commands are the four consistent-scan headers; the flag is passed to the
        // provider's write and also gates logging.
        boolean streamCommand = command.header.contentEquals(getString("run_scan_2_consistently_command_header"))
                || command.header.contentEquals(getString("run_tracking_scan_2_consistently_command_header"))
                || command.header.contentEquals(getString("run_scan_2_consistently_no_calibration_command_header"))
                || command.header.contentEquals(getString("run_tracking_scan_2_consistently_no_calibration_command_header"));
        // Logging needs the master switch, plus the stream switch for stream commands and the
        // voltage switch for voltage reads. The scan-det command is silenced whenever stream
        // logging is off.
        boolean needLog = _settingsManager.DATA_MANAGER_LOG_ENABLE;
        needLog = needLog && (!streamCommand || _settingsManager.DATA_MANAGER_LOG_STREAM_ENABLE);
        needLog = needLog && (!command.header.contentEquals(getString("get_voltage_command_header")) || _settingsManager.DATA_MANAGER_LOG_GET_VOLTAGE_ENABLE);
        if (command.header.contentEquals(getString("run_scan_det_command_header")) && !_settingsManager.DATA_MANAGER_LOG_STREAM_ENABLE)
        {
            needLog = false;
        }

        // A false result means nothing was written, so the command is cancelled at once.
        boolean success = sendMessage(command.deviceType, streamCommand, request, needLog);

        if(success)
        {
            onSuccessCommandSending(command);
        }
        else
        {
            changeState(DataManagerEventEnum.CANCEL_COMMAND);
        }
    }

    /**
     * The reset command counts as complete as soon as it is written, without waiting for a
     * "complete" line; every other command waits for its reply.
     */
    void onSuccessCommandSending(CommandListItem command)
    {
        if (command.header.contentEquals(getString("reset_command_header")))
        {
            changeState(DataManagerEventEnum.COMPLETE_COMMAND);
        }
    }
 
    @Override 
    public void processDeviceResponse(byte[] responseBytes)
    {
    }

    /**
     * Entry point for each received text line, and any line clears reboot mode first. "complete"
     * and "failure" end the active command only after its reply has started; before that they are
     * dropped.
     */
    void processMessage(String readMessage)
    {     
        if(_settingsManager == null)
        {
            return;
        }
        
        if(_settingsManager.getRebootMode())
        {
            _settingsManager.setRebootMode(false);
        }
        
        CommandListItem command = _activeCommand;
        if(command == null)
        {
            return;
        }  
        
        if(readMessage.contentEquals("complete")) 
        {
            if(!command.inResponseReceiving)
            {
                return;
            }  

            onCommandComplete(command);
        }
        else if(readMessage.contentEquals("failure"))
        {
            if(!command.inResponseReceiving)
            {
                return;
            }

            onCommandFail(command);
        }
        else
        {
            processMessage(command, readMessage);
        }
    }

    /**
     * Before the reply starts, it looks for a line that contains the header and whose last
     * space-separated token equals the secret. For example, header "H" with secret "12" matches "H
     * 12", and "H 12 " matches too because split drops the trailing empty token. That opening line
     * is not stored; only later lines go to onCommandResponseReceive.
     */
    private void processMessage(CommandListItem command, String readMessage)
    {
        if(command == null || command.header == null || readMessage == null)
        {
            return;
        }
        
        if(!command.inResponseReceiving)
        {
            if(readMessage.contains(command.header))
            {
                String[] parts = readMessage.split(" ");
                // A one-token line has no secret field to compare.
                if (parts.length < 2)
                {
                    return;
                }
                
                String secretStringValue = parts[parts.length - 1];
                
                if (command.secret != null && command.secret.contentEquals(secretStringValue))
                {
                    command.inResponseReceiving = true;
                }
            }
        }
        else
        {
            onCommandResponseReceive(command, readMessage);
        }
    }

    /**
     * Collects reply lines in arrival order; subclasses can override this to parse each line as it
     * arrives.
     */
    protected void onCommandResponseReceive(CommandListItem command, String readMessage)
    {
        command.response.add(readMessage);
    }

    protected void onCommandComplete(CommandListItem command)
    {
        changeState(DataManagerEventEnum.COMPLETE_COMMAND);
    }

    protected void onCommandFail(CommandListItem command)
    {
        changeState(DataManagerEventEnum.CANCEL_COMMAND);
    }

    /// <summary>
    /// Send request to device.
    /// </summary>
    /// <returns>true if success send request, otherwise false</returns> 
    private boolean sendMessage(int deviceType, boolean streamCommand, String request, boolean needLog)
    {   
        if(needLog)
        {
            String deviceShortName = DeviceType.getShortNameForLog(deviceType);
            String logMessage = "Send request         - " + request.substring(0, request.length() - 1);
            Log.i(TAG, " ");
            Log.i(TAG,"        " + deviceShortName + " " + logMessage);
        }
        
        return sendMessage(deviceType, streamCommand, request.getBytes());
    }
    
    /**
     * Returns false without writing for an empty message, no active provider, a lost connection or
     * device type 0. A true result only means write was called, not that the device answered.
     */
    protected boolean sendMessage(int deviceType, boolean streamCommand, byte[] message)
    {
        if(message.length == 0)
        {
            return false;
        }
        
        if(_activeDataProvider == null)
        {
            return false;
        }
        
        if(!isConnected())
        {
            return false;
        }
        
        // no device type known
        if (deviceType == 0) { return false; }
        
        _activeDataProvider.write(deviceType, streamCommand, message);
        
        return true;  
    }
    
    private boolean isConnected()
    {
        return _activeDataProvider != null && _activeDataProvider.isConnected();
    }

    /**
     * Defaults: executeCommand is true and insertType is 1, a value CommandList.push interprets.
     */
    void pushCommand(CommandListItem command)
    {
        pushCommand(command, true);
    }

    void pushCommand(CommandListItem command, boolean executeCommand)
    {
        pushCommand(command, executeCommand, 1);
    }

    void pushCommand(CommandListItem command, int insertType)
    {
        pushCommand(command, true, insertType);
    }

    /**
     * Ignores commands that are null, have no header or an empty header, or whose header is judged
     * already queued. A null secret takes the current counter value. The counter then advances and
     * wraps, e.g. 99 becomes 100 and resets to 0, so secrets repeat every 100 accepted pushes.
     */
    private void pushCommand(CommandListItem command, boolean executeCommand, int insertType)
    {
        if(command == null || command.header == null)
        {
            return;
        }

        if(command.header.isEmpty() || isCommandExistInList(command.header))
        {
            return;
        }

        if(command.secret == null)
        {
            command.secret = String.valueOf(_secretIndex);
        }

        _secretIndex ++;
        if(_secretIndex >= SECRET_MAX)
        {
            _secretIndex = 0;
        }

        _commandList.push(command, insertType);

        // With executeCommand false the command is only queued and waits until another
        // EXECUTE_COMMAND is raised.
        if(executeCommand)
        {
            changeState(DataManagerEventEnum.EXECUTE_COMMAND);
        }
    }

    /**
     * Walks the list from the item pop returns, following next links. Matching is by substring, so
     * a queued header that contains the given one counts: a queued "scanA" blocks a new "scan".
     * Queued headers on the exempt list below never block, so those commands can be queued
     * repeatedly.
     */
    boolean isCommandExistInList(String header)
    {
        if(header == null)
        {
            return false;
        }

        CommandListItem item = (CommandListItem)_commandList.pop();

        while(item != null)
        {
            if(item.header.contains(header))
            {
                if(!item.header.contentEquals(getString("update_analyzer_calibration_data_command_header")) &&
                    !item.header.contentEquals(getString("update_generator_calibration_data_command_header")) &&
                    !item.header.contentEquals(getString("set_attenuation_command_header")) &&
                    !item.header.contentEquals(getString("write_new_updater_part_command_header")) &&
                    !item.header.contentEquals(getString("write_new_application_part_command_header")) &&
                    !item.header.contentEquals(getString("set_generator_frequency_command_header")) &&
                    !item.header.contentEquals(getString("set_generator_attenuation_command_header")) &&
                    !item.header.contentEquals(getString("get_generator_voltage_command_header")) &&
                    !item.header.contentEquals(getString("get_voltage_command_header")) &&
                    !item.header.contentEquals(getString("get_adc_point_voltage_2_command_header")) &&
                    !item.header.contentEquals(getString("start_tracking_generator_diagnostics_command_header")) &&
                    !item.header.contentEquals(getString("start_tracking_generator_lock_diagnostics_command_header")))
                {
                    return true;
                }
            }

            item = (CommandListItem)item.next;
        }

        return false;
    }

    /**
     * Reads _settingsManager without a null check, so init must have run first.
     */
    public void clearCommandList()
    {
        if(_settingsManager.DATA_MANAGER_LOG_ENABLE)
        {
            String logMessage = "Command list cleared";
            Log.i(TAG,logMessage);
            logMessage = "";
            Log.i(TAG,logMessage);
        }

        _commandList.removeAllCommands();
    }

    /**
     * Resolves a string id through the shared StringManager. Command headers are compared against
     * these resolved texts, not against the ids.
     */
    protected String getString(String stringId)
    {
        return StringManager.instance().getString(stringId);
    }
}
