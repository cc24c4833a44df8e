/*
 * Runs the device's dealings with the update server through one state machine, changeState, which
 * reacts to device-parameter callbacks, two timer tasks, dialog buttons and HTTP replies. It
 * registers blank devices, polls for firmware on waiting devices, checks for updates on start or
 * on demand, downloads and installs new programs, fetches server messages and starts feature
 * trials. Every request goes through sendRequest on a new thread, and most go through
 * sendRequestToServer, which turns the raw reply into a result code and payload for a per-call
 * Handler that often feeds an event back into changeState. Callbacks share _state, _error,
 * _errorText, _actualVersion and several flags. initSettingsManager and initDataManager must run
 * before any check, since most paths use those managers without null checks; dialogs, menu and
 * status notifications are skipped when their manager or handler is absent.
 */
package com.talnelia.ssa.lib.managers;

import com.talnelia.ssa.lib.data.Version;
import com.talnelia.ssa.lib.drawing.dictionaryEnums.LanguageEnum;
import com.talnelia.ssa.lib.drawing.graphComponent.managers.interfaces.IDialogManager;
import com.talnelia.ssa.lib.entries.DeviceType;
import com.talnelia.ssa.lib.entries.FeatureStartTrialResponseModel;
import com.talnelia.ssa.lib.entries.ServerMessage;
import com.talnelia.ssa.lib.enums.ServerRequestManagerStateEnum;
import com.talnelia.ssa.lib.enums.ServerRequestManagerStateEventEnum;
import com.talnelia.ssa.lib.events.Bundle;
import com.talnelia.ssa.lib.events.Handler;
import com.talnelia.ssa.lib.events.Message;
import com.talnelia.ssa.lib.managers.dataManager.DataManager;
import com.talnelia.ssa.lib.managers.interfaces.IAccountManager;
import com.talnelia.ssa.lib.utils.JavaUtil;
import com.talnelia.ssa.lib.utils.comparators.ServerMessageComparator;
import com.talnelia.ssa.lib.utils.interfaces.IBase64Util;
import org.json.JSONArray;
import org.json.JSONObject;
import com.talnelia.ssa.lib.utils.log.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ServerRequestManager
{
    protected final static String TAG = ServerRequestManager.class.getSimpleName();

    /**
     * Period in milliseconds of the wait-program poll: while polling is enabled, each tick fires
     * CHECK_FOR_UPDATE, so a 5000 value re-queries the server version every five seconds.
     */
    private final static long WAIT_PROGRAM_TASK_TIME_OUT = 5000;
    /**
     * Period in milliseconds of _setVersionUpdatedTask, which initSettingsManager schedules with
     * no initial delay, so the first report attempt runs at once and then every five seconds.
     */
    private final static long SET_VERSION_UPDATED_TASK_TIME_OUT = 5000;

    /**
     * Current state of the machine; changeState moves it, but downloadNewVersion and the
     * connection-lost handler in showDiagnosticsConsoleDialog also set it directly.
     */
    protected ServerRequestManagerStateEnum _state;

    /**
     * Needed by almost every path for the device id, type and versions; most methods dereference
     * it without a null check, so initSettingsManager must run first.
     */
    protected SettingsManager _settingsManager;

    private DataManager _dataManager;
    private IDialogManager _dialogManager;
    private IAccountManager _accountManager;

    private IBase64Util _base64Util;

    /**
     * Created on the first waitProgramStart and kept afterwards; waitProgramStop only clears
     * _waitProgramTimeEnabled, so the timer keeps ticking and the task returns early until polling
     * is enabled again.
     */
    private Timer _waitProgramTimer;
    private Timer _setVersionUpdatedTimer;

    /**
     * Polling switch read both by _waitProgramTask and by the WAIT_PROGRAM guard in changeState,
     * so clearing it stops timer ticks and late device callbacks from driving the chain.
     */
    private boolean _waitProgramTimeEnabled;

    /**
     * Last error code, written by reply handlers just before they fire an error event;
     * showErrorDialog turns it into text, and codes 3 and 4 may also carry detail in _errorText.
     */
    private int _error;

    /**
     * Extra detail for error codes 3 and 4, usually an exception message or server text;
     * getErrorMessage appends it once and then clears it.
     */
    private String _errorText;
    /**
     * Newest version known from the server, or the device's minimum version as a fallback; it
     * stays null until getActualVersion or haveNewVersion fills it, and it is compared with the
     * device version before any download.
     */
    private Version _actualVersion;

    /**
     * Guards the WAIT_PROGRAM download: set when GET_ACTUAL_VERSION_COMPLETE starts handling,
     * cleared on completion, cancel, error or when no update is needed, so a second completion
     * event cannot start a parallel download.
     */
    private boolean _updateProcess;

    private Handler _menuMessageHandler;
    private Handler _statusChangedHandler;

    /**
     * Cached message list from the last refreshMessages reply, sorted with
     * ServerMessageComparator; it stays null until the first successful refresh.
     */
    private ArrayList<ServerMessage> _serverMessages;
    private Handler _serverMessageHandler;

    /**
     * Shared by both update dialogs so only one of them is on screen at a time; only their buttons
     * clear it.
     */
    private boolean _needUpdateDialogOpened;

    /**
     * Set by onPause and cleared by onResume; _setVersionUpdatedTask skips its tick while it is
     * set.
     */
    private boolean _onPause;

    private static ServerRequestManager _instance = null;
    /**
     * Creates the single instance on the first call and returns that same object on every later
     * call.
     */
    public static ServerRequestManager instance()
    {
        if (_instance == null)
            _instance = new ServerRequestManager();

        return _instance;
    }
    /**
     * Starts in WAIT with polling off, no download running and no update dialog open; the
     * collaborators arrive later through the init methods.
     */
    private ServerRequestManager()
    {
        _state = ServerRequestManagerStateEnum.WAIT;

        _waitProgramTimeEnabled = false;

        _updateProcess = false;

        _needUpdateDialogOpened = false;
    }

    /**
     * Besides storing the manager, registers _getDeviceParamHandler so the settings manager can
     * report device id, type and hardware version and move the chain forward. It forwards itself
     * to dialog and account managers that are already set; their init methods forward in the other
     * direction, so the calls may come in any order.
     */
    public void initSettingsManager(SettingsManager settingsManager)
    {
        _settingsManager = settingsManager;

        _settingsManager.initGetDeviceParamHandler(_getDeviceParamHandler);

        if (_dialogManager != null)
            _dialogManager.initSettingsManager(_settingsManager);

        if (_accountManager != null)
            _accountManager.initSettingsManager(_settingsManager);

        // The timer is created only once, so repeated calls do not add a second schedule; a
        // TimerTask instance can also be scheduled only once, and scheduling
        // _setVersionUpdatedTask again would throw.
        if (_setVersionUpdatedTimer == null)
        {
            _setVersionUpdatedTimer = new Timer();
            _setVersionUpdatedTimer.schedule(_setVersionUpdatedTask, 0, SET_VERSION_UPDATED_TASK_TIME_OUT);
        }
    }

    public void initDataManager(DataManager dataManager)
    {
        _dataManager = dataManager;
    }

    /**
     * Mirrors the forwarding in initSettingsManager, so the dialog manager gets the settings
     * manager whichever of the two is set first.
     */
    public void initDialogManager(IDialogManager dialogManager)
    {
        _dialogManager = dialogManager;

        if (_settingsManager != null)
            _dialogManager.initSettingsManager(_settingsManager);
    }

    /**
     * Same two-way forwarding as initDialogManager; the account manager is used by
     * getDeviceEMailAddress when no stored email exists.
     */
    public void initAccountManager(IAccountManager accountManager)
    {
        _accountManager = accountManager;

        if (_settingsManager != null)
            _accountManager.initSettingsManager(_settingsManager);
    }

    public void initBase64Util(IBase64Util base64Util)
    {
        _base64Util = base64Util;
    }

    public void onPause()
    {
        _onPause = true;
    }

    public void onResume()
    {
        _onPause = false;
    }

    /**
     * Turns device-parameter notifications into state events: message 7 becomes
     * GET_DEVICE_ID_COMPLETE, 6 becomes GET_DEVICE_TYPE_COMPLETE and 4 becomes
     * GET_HARDWARE_VERSION_COMPLETE; any other code is ignored. getHardwareVersionVersion also
     * sends code 4 here itself.
     */
    private final Handler _getDeviceParamHandler = new Handler(new Handler.Callback()
    {
        @Override
        public boolean handleMessage(Message message)
        {
            switch (message.what)
            {
                case 7:
                {
                    changeState(ServerRequestManagerStateEventEnum.GET_DEVICE_ID_COMPLETE);
                }
                break;

                case 6:
                {
                    changeState(ServerRequestManagerStateEventEnum.GET_DEVICE_TYPE_COMPLETE);
                }
                break;

                case 4:
                {
                    changeState(ServerRequestManagerStateEventEnum.GET_HARDWARE_VERSION_COMPLETE);
                }
                break;
            }

            return true;
        }
    });

    /**
     * Dispatches first on _state and then on the event; an event not listed for the current state
     * is dropped. Many steps call methods such as getDeviceId that call changeState again right
     * away, so one call can walk several steps, and the state is set before such calls so the
     * nested event lands in the new branch.
     */
    private void changeState(ServerRequestManagerStateEventEnum event)
    {
        if (_state == ServerRequestManagerStateEnum.WAIT)
        {
            switch (event)
            {
                // If the device id is still empty, getDeviceId returns without an event and the
                // chain waits for message 7 on _getDeviceParamHandler.
                case CHECK_DEVICE_STATE:
                    _state = ServerRequestManagerStateEnum.CHECK_DEVICE_STATE;

                    getDeviceId();
                    break;

                // Status 0 goes to the listener before the check begins; the rest runs like the
                // startup check, except that a successful version fetch does not fetch the top
                // message.
                case CHECK_FOR_UPDATE:
                    sendStatusMessage(0);
                    _state = ServerRequestManagerStateEnum.CHECK_FOR_UPDATE;

                    getDeviceId();
                    break;

                // Message errors can arrive after a check has already returned to WAIT, so this
                // case only keeps the machine in WAIT.
                case GET_TOP_MESSAGE_ERROR:
                    _state = ServerRequestManagerStateEnum.WAIT;
                    break;
            }
        }
        else if (_state == ServerRequestManagerStateEnum.CHECK_DEVICE_STATE)
        {
            switch (event)
            {
                case GET_DEVICE_ID_COMPLETE:
                    getDeviceType();
                    break;

                // The device type chooses the flow: a full-functional device restarts from
                // getDeviceId as a startup update check, a blank device is offered registration,
                // and a device waiting for a program gets the wait dialog. A type matching none of
                // these leaves the state at CHECK_DEVICE_STATE.
                case GET_DEVICE_TYPE_COMPLETE:
                    int deviceType = _settingsManager.getDeviceType();

                    if (DeviceType.isFullFunctionalDevice(deviceType) == true)
                    {
                        _state = ServerRequestManagerStateEnum.CHECK_FOR_UPDATE_ON_START;

                        // The state changes first so the nested GET_DEVICE_ID_COMPLETE is handled
                        // by the check branch, which also refreshes the email and the feature
                        // trials.
                        getDeviceId();
                    }
                    else if (DeviceType.isBlankDevice(deviceType) == true)
                    {
                        _state = ServerRequestManagerStateEnum.DEVICE_REGISTRATION;

                        registerDevice();
                    }
                    else if (DeviceType.isWaitProgramDevice(deviceType) == true)
                    {
                        _state = ServerRequestManagerStateEnum.WAIT_PROGRAM;

                        showWaitProgramDialog();
                    }
                    break;

                case GET_TOP_MESSAGE_ERROR:
                    // When the top-message request fails here, the update prompt is shown if
                    // haveNewVersion reports a newer version.
                    if (haveNewVersion() == true)
                        showNeedConnectToInternetAndUpdateDialog();

                    _state = ServerRequestManagerStateEnum.WAIT;
                    break;
            }
        }
        else if (_state == ServerRequestManagerStateEnum.DEVICE_REGISTRATION)
        {
            switch (event)
            {
                case DEVICE_REGISTRATION_CANCELED:
                    _state = ServerRequestManagerStateEnum.WAIT;

                    disconnect();
                    break;

                // Both events are handled alike: the progress dialog closes, the error dialog
                // shows the code the sender stored in _error, the device is disconnected and the
                // machine returns to WAIT.
                case DEVICE_REGISTRATION_ERROR:
                case GET_ACCOUNTS_PERMISSION_NEED:

                    hideRegisterProgressDialog();
                    showErrorDialog(_error);

                    disconnect();

                    _state = ServerRequestManagerStateEnum.WAIT;
                    break;

                // After registration the device waits for its program; polling begins only when
                // the user presses the positive button of the wait dialog.
                case DEVICE_REGISTRATION_COMPLETE:
                    hideRegisterProgressDialog();

                    _state = ServerRequestManagerStateEnum.WAIT_PROGRAM;

                    showWaitProgramDialog();
                    break;
            }
        }
        else if (_state == ServerRequestManagerStateEnum.WAIT_PROGRAM)
        {
            // The switch below has its own UPDATE_DEVICE_CANCELED case, which also runs for this
            // same event and in addition clears _updateProcess.
            if (event == ServerRequestManagerStateEventEnum.UPDATE_DEVICE_CANCELED)
            {
                _state = ServerRequestManagerStateEnum.WAIT;

                hideWaitProgramCheckProgressDialog();

                waitProgramStop();

                disconnect();
            }

            // These are the poll steps; once waitProgramStop has run, a late timer tick or device
            // callback cannot send another version request, for example after a download has
            // started.
            if (event == ServerRequestManagerStateEventEnum.CHECK_FOR_UPDATE ||
                    event == ServerRequestManagerStateEventEnum.GET_DEVICE_ID_COMPLETE ||
                    event == ServerRequestManagerStateEventEnum.GET_DEVICE_TYPE_COMPLETE ||
                    event == ServerRequestManagerStateEventEnum.GET_HARDWARE_VERSION_COMPLETE)
            {
                boolean enabled = isWaitProgramStarted();

                if (enabled == false)
                    return; // polling events are ignored while waiting is stopped
            }

            switch (event)
            {
                case GET_DEVICE_ID_COMPLETE:
                    getDeviceType();
                    break;

                case CHECK_FOR_UPDATE:
                    getDeviceId();
                    break;

                // No device-type branching here, because the device is already known to be
                // waiting; the chain goes straight to the hardware version.
                case GET_DEVICE_TYPE_COMPLETE:
                    getHardwareVersionVersion();
                    break;

                case GET_HARDWARE_VERSION_COMPLETE:
                    getActualVersion();
                    break;

                // A failed version fetch ends the wait: polling stops, the error is shown and the
                // device is disconnected.
                case GET_ACTUAL_VERSION_ERROR:
                    _state = ServerRequestManagerStateEnum.WAIT;

                    hideWaitProgramCheckProgressDialog();

                    waitProgramStop();

                    showErrorDialog(_error);

                    disconnect();
                    break;

                // Each poll ends here with the server version in _actualVersion. Polling is
                // stopped before the comparison, so when no update is needed the state stays
                // WAIT_PROGRAM with polling off until the user starts it again.
                case GET_ACTUAL_VERSION_COMPLETE:
                    if (_updateProcess == true)
                        return; // Защита от повторного входа

                    _updateProcess = true;

                    hideWaitProgramCheckProgressDialog();

                    waitProgramStop();

                    Version hardwareVersion = _settingsManager.getVersion();
                    // The argument order matches every other call in this class: the server
                    // version first and the device's own version second.
                    boolean needUpdate = Version.needUpdate(_actualVersion, hardwareVersion);

                    if (needUpdate == true)
                    {
                        showDownloadProgramProgressDialog();
                        downloadUpdate();
                    }
                    else
                        _updateProcess = false;
                    break;

                // Sent by onInstallFinish once the install dialog reports completion; the wait
                // ends and the device is disconnected.
                case UPDATE_DEVICE_COMPLETE:
                    _state = ServerRequestManagerStateEnum.WAIT;

                    _updateProcess = false;

                    disconnect();
                    break;

                case UPDATE_DEVICE_CANCELED:
                    _state = ServerRequestManagerStateEnum.WAIT;

                    _updateProcess = false;

                    hideWaitProgramCheckProgressDialog();

                    waitProgramStop();

                    disconnect();
                    break;

                // Only the download dialog is hidden here, because the wait-check dialog was
                // already hidden when the download began.
                case UPDATE_DEVICE_ERROR:
                    _state = ServerRequestManagerStateEnum.WAIT;

                    _updateProcess = false;

                    hideDownloadProgramProgressDialog();

                    showErrorDialog(_error);

                    disconnect();
                    break;
            }
        }
        else if (_state == ServerRequestManagerStateEnum.CHECK_FOR_UPDATE ||
                _state == ServerRequestManagerStateEnum.CHECK_FOR_UPDATE_ON_START)
        {
            switch (event)
            {
                // The email update and the trial check are sent alongside the chain and feed no
                // events back; only getDeviceType continues the check.
                case GET_DEVICE_ID_COMPLETE:
                {
                    updateActualEMail();

                    sendCheckFeatureTrialRequest();

                    getDeviceType();
                }
                break;

                // A device that reports the wait-program type during a check switches to the
                // WAIT_PROGRAM flow; any other type goes on to the hardware version.
                case GET_DEVICE_TYPE_COMPLETE:
                    int deviceType = _settingsManager.getDeviceType();

                    if (DeviceType.isWaitProgramDevice(deviceType) == true)
                    {
                        _state = ServerRequestManagerStateEnum.WAIT_PROGRAM;

                        showWaitProgramDialog();
                    }
                    else
                    {
                        getHardwareVersionVersion();
                    }
                    break;

                case GET_HARDWARE_VERSION_COMPLETE:
                    getActualVersion();
                    break;

                // Status 5 tells the listener the check is over. A manual check shows the
                // need-internet dialog. The startup check stays quiet unless haveNewVersion
                // reports an update, which after a transport error compares against the minimum
                // device version that getActualVersion stored.
                case GET_ACTUAL_VERSION_ERROR:
                {
                    sendStatusMessage(5);

                    // Computed before _state is reset on the next line; read afterwards, the
                    // comparison would always be true.
                    boolean needShowErrorMessage = _state != ServerRequestManagerStateEnum.CHECK_FOR_UPDATE_ON_START;

                    _state = ServerRequestManagerStateEnum.WAIT;

                    if (needShowErrorMessage == true)
                    {
                        showNeedInternetDialog();
                    }
                    else
                    {
                        if (haveNewVersion() == true)
                            showNeedConnectToInternetAndUpdateDialog();
                    }
                }
                break;

                // The check itself offers no download: on startup the top-message request follows,
                // and its handlers show the update prompt. _state drops to WAIT right after the
                // request is sent, so the later reply meets the WAIT branch.
                case GET_ACTUAL_VERSION_COMPLETE:
                {
                    sendStatusMessage(5);

                    if (_state == ServerRequestManagerStateEnum.CHECK_FOR_UPDATE_ON_START)
                        getTopMessage();

                    _state = ServerRequestManagerStateEnum.WAIT;
                }
                break;

                // Device types 5 and 6 are disconnected after an update; other types stay
                // connected and status 3 goes to the listener.
                case UPDATE_DEVICE_COMPLETE:
                    _state = ServerRequestManagerStateEnum.WAIT;

                    deviceType = _settingsManager.getDeviceType();

                    if (deviceType == 6 ||
                            deviceType == 5)
                    {
                        disconnect();
                    }
                    else
                    {
                        sendStatusMessage(3);
                    }
                    break;

                case UPDATE_DEVICE_CANCELED:
                    _state = ServerRequestManagerStateEnum.WAIT;

                    hideDownloadProgramProgressDialog();

                    disconnect();
                    break;

                // For a full-functional device the connection is kept and the dialog step runs 500
                // ms later through JavaUtil.postDelayed; error 3, a transport exception, shows the
                // need-internet dialog instead of the error text. Other device types get the error
                // at once and are disconnected.
                case UPDATE_DEVICE_ERROR:

                    int currentDeviceType = _settingsManager.getDeviceType();

                    if (DeviceType.isFullFunctionalDevice(currentDeviceType))
                    {
                        _state = ServerRequestManagerStateEnum.WAIT;

                        sendStatusMessage(5);

                        Runnable showDialogRunnable = new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                hideDownloadProgramProgressDialog();

                                if (_error == 3)
                                    showNeedInternetDialog();
                                else
                                    showErrorDialog(_error);
                            }
                        };

                        JavaUtil.postDelayed(showDialogRunnable, 500);
                    }
                    else
                    {
                        _state = ServerRequestManagerStateEnum.WAIT;

                        sendStatusMessage(5);

                        hideDownloadProgramProgressDialog();

                        showErrorDialog(_error);

                        disconnect();
                    }
                    break;
            }
        }
    }

    //**Start CHECK_DEVICE_STATE methods

    public void checkDeviceState()
    {
        // Public entry for the device-state check; only the WAIT branch handles
        // CHECK_DEVICE_STATE, so a call in any other state does nothing.
        changeState(ServerRequestManagerStateEventEnum.CHECK_DEVICE_STATE);
    }

    /**
     * An empty id means it is not known yet; the method returns without an event and the chain
     * resumes when message 7 reaches _getDeviceParamHandler.
     */
    private void getDeviceId()
    {
        String deviceId = _settingsManager.getDeviceId();

        if (deviceId.contentEquals("") == true)
            return;

        changeState(ServerRequestManagerStateEventEnum.GET_DEVICE_ID_COMPLETE);
    }

    /**
     * Type 0 is treated as not yet read, so the chain waits for message 6; otherwise the data
     * manager is asked for available features before the chain moves on.
     */
    private void getDeviceType()
    {
        int deviceType = _settingsManager.getDeviceType();

        if (deviceType == 0)
            return;

        _dataManager.getAvailableFeatures();

        changeState(ServerRequestManagerStateEventEnum.GET_DEVICE_TYPE_COMPLETE);
    }

    //**Finish CHECK_DEVICE_STATE methods

    //**Start DEVICE_REGISTRATION methods

    private void registerDevice()
    {
        if (_settingsManager == null)
            return;

        String dialogTitle              = StringManager.instance().getString("register_dialog_title");
        String dialogText               = StringManager.instance().getString("register_dialog_text");
        String positiveButtonText       = StringManager.instance().getString("register_dialog_positive_button_text");
        String neutralButtonText     = StringManager.instance().getString("register_dialog_neutral_button_text");
        String negativeButtonText     = StringManager.instance().getString("register_dialog_negative_button_text");

        Handler onPositiveButtonClickHandler = new Handler(new Handler.Callback()
        {
            @Override
            public boolean handleMessage(Message message)
            {
                showRegisterProgressDialog();
                sendRegisterDeviceRequest();

                return true;
            }
        });
        Handler onNeutralButtonClickHandler = new Handler(new Handler.Callback()
        {
            @Override
            public boolean handleMessage(Message message)
            {
                showDiagnosticsConsoleDialog();

                return true;
            }
        });
        Handler onNegativeButtonClickHandler = new Handler(new Handler.Callback()
        {
            @Override
            public boolean handleMessage(Message message)
            {
                changeState(ServerRequestManagerStateEventEnum.DEVICE_REGISTRATION_CANCELED);

                return true;
            }
        });

        showDialog(dialogTitle,
                dialogText,
                positiveButtonText,
                neutralButtonText,
                negativeButtonText,
                onPositiveButtonClickHandler,
                onNeutralButtonClickHandler,
                onNegativeButtonClickHandler);
    }

    /**
     * Builds the form fields first, then looks up the user's email; both the success and the error
     * handler send the request, the error path with an empty email. The final map is shared by
     * both closures, so whichever runs adds the email to the same fields.
     */
    private void sendRegisterDeviceRequest()
    {
        int deviceType = DeviceType.getDataBaseDeviceId(_settingsManager.getDeviceType());

        final HashMap<String, String> postDataParams = new HashMap<String, String>();
        postDataParams.put("device_number", _settingsManager.getDeviceId());
        postDataParams.put("device_type", String.valueOf(deviceType));

        Handler completeHandler = new Handler(new Handler.Callback()
        {
            @Override
            public boolean handleMessage(Message message)
            {
                ArrayList<String> emailAddresses = message.getData().getStringArrayList("email_address_array");

                // Only the first address is used; an empty list leaves the email field out of the
                // request instead of sending it empty.
                if (emailAddresses.size() > 0)
                    postDataParams.put("email", emailAddresses.get(0));

                String postDataString = "";

                // If encoding fails, the body stays empty and the request is still sent.
                try
                {
                    postDataString = getPostDataString(postDataParams);
                }
                catch (Exception e)
                {
                }

                sendRegisterDeviceRequest(postDataString);

                return true;
            }
        });

        Handler errorHandler = new Handler(new Handler.Callback()
        {
            @Override
            public boolean handleMessage(Message message)
            {
                postDataParams.put("email", "");

                String postDataString = "";

                try
                {
                    postDataString = getPostDataString(postDataParams);
                }
                catch (Exception e)
                {
                }

                sendRegisterDeviceRequest(postDataString);

                return true;
            }
        });

        getDeviceEMailAddress(completeHandler, errorHandler);
    }

    /**
     * Maps the normalized reply to registration events: code 0 with an empty payload becomes error
     * 1, and a non-empty payload is parsed; code 3 keeps the exception text as error 3; any other
     * code, such as 8 from a mapped server error, becomes _error directly.
     */
    private void sendRegisterDeviceRequest(String postDataString)
    {
        String urlPathString = StringManager.instance().getString("register_url");

        Handler requestCompleteHandler = new Handler(new Handler.Callback()
        {
            @Override
            public boolean handleMessage(Message message)
            {
                switch (message.what)
                {
                    case 0:
                        String response = message.obj.toString();

                        // An OK header with no body yields an empty payload from getResponse, so
                        // it is treated as an empty response.
                        if (response.contentEquals("") == true)
                        {
                            _error = 1;
                            changeState(ServerRequestManagerStateEventEnum.DEVICE_REGISTRATION_ERROR);

                            return true;
                        }

                        parseRegisterResponse(response);
                        break;

                    case 3:
                        Exception exception = (Exception) message.obj;

                        _error = 3;
                        _errorText = exception.getMessage();

                        changeState(ServerRequestManagerStateEventEnum.DEVICE_REGISTRATION_ERROR);
                        break;

                    default:
                        _error = message.what;

                        changeState(ServerRequestManagerStateEventEnum.DEVICE_REGISTRATION_ERROR);
                        break;
                }

                return true;
            }
        });

        sendRequestToServer(urlPathString, postDataString, requestCompleteHandler);
    }

    private void showRegisterProgressDialog()
    {
        if (_dialogManager != null)
        {
            _dialogManager.showRegisterProgressDialog();
        }
    }
    private void hideRegisterProgressDialog()
    {
        if (_dialogManager != null)
        {
            _dialogManager.hideRegisterProgressDialog();
        }
    }

    /**
     * DEVICE_REGISTRATION_COMPLETE fires right after sendSecret is called, without waiting for
     * _sendSecretCompleteHandler. With fewer than three numbers, get throws, and the catch turns
     * this into DEVICE_REGISTRATION_ERROR; a reply of "12-345-6789" gives the numbers 12, 345 and
     * 6789.
     */
    private void parseRegisterResponse(String response)
    {
        // The response carries three numbers that are passed to the device as its secret
        String patternStr = "([0-9])+";
        List<Long> numberArray = splitString(response, patternStr);

        try
        {
            _dataManager.sendSecret(
                    numberArray.get(0),
                    numberArray.get(1),
                    numberArray.get(2),
                    _sendSecretCompleteHandler);

            changeState(ServerRequestManagerStateEventEnum.DEVICE_REGISTRATION_COMPLETE);
        }
        catch (Exception ex)
        {
            changeState(ServerRequestManagerStateEventEnum.DEVICE_REGISTRATION_ERROR);
        }
    }
    /**
     * Collects every match in order and parses each one as a long; a string with no digits gives
     * an empty list.
     */
    private List<Long> splitString(String str, String patternString)
    {
        List<String> strings = new ArrayList<String>();

        Pattern pattern = Pattern.compile(patternString);
        Matcher matcher = pattern.matcher(str);

        while(matcher.find())
            strings.add(matcher.group());

        List<Long> result = new ArrayList<Long>();

        for (int i = 0; i < strings.size(); i++)
            result.add(Long.parseLong(strings.get(i)));

        return result;
    }

    /**
     * Runs when the data manager reports the secret was sent, and calls resetDeviceType on the
     * settings manager.
     */
    private final Handler _sendSecretCompleteHandler = new Handler(new Handler.Callback()
    {
        @Override
        public boolean handleMessage(Message message)
        {
            _settingsManager.resetDeviceType();

            return true;
        }
    });

    /**
     * A stored features-store email wins and is delivered through completeHandler as message 0,
     * before this method returns. Otherwise the account manager looks it up; without one,
     * errorHandler receives message 2, so callers always hear back through one of the two
     * handlers.
     */
    private void getDeviceEMailAddress(Handler completeHandler, Handler errorHandler)
    {
        if (_settingsManager != null &&
                _settingsManager.getFeaturesStoreEMail() != null &&
                _settingsManager.getFeaturesStoreEMail().isEmpty() == false)
        {
            ArrayList<String> result = new ArrayList<>();
            result.add(_settingsManager.getFeaturesStoreEMail());

            Message m = completeHandler.obtainMessage(0);

            Bundle b = new Bundle();
            b.putStringArray("email_address_array", result);
            m.setData(b);

            completeHandler.sendMessage(m);

            return;
        }

        if (_accountManager != null)
            _accountManager.getDeviceEMailAddress(completeHandler, errorHandler);
        else
            errorHandler.sendEmptyMessage(2);
    }

    /**
     * The console's button with code 0 reopens the registration dialog. The connection-lost
     * handler changes _state only while it is DEVICE_REGISTRATION, so a connection lost later in
     * another flow leaves the state alone.
     */
    private void showDiagnosticsConsoleDialog()
    {
        if (_settingsManager == null)
            return;

        String dialogTitle = StringManager.instance().getString("diagnostic_console_dialog_title");
        String buttonText = StringManager.instance().getString("diagnostic_console_dialog_positive_button_text");

        Handler buttonClickHandler = new Handler(new Handler.Callback()
        {
            @Override
            public boolean handleMessage(Message message)
            {
                switch (message.what)
                {
                    case 0:
                        registerDevice();
                        break;
                }

                return true;
            }
        });

        showDiagnosticsDialog(dialogTitle, buttonText, buttonClickHandler);

        // Leave the registration state if the connection is lost
        _settingsManager.getDataManager().addConnectionLostSingletonHandler(new Handler(new Handler.Callback()
        {
            @Override
            public boolean handleMessage(Message message)
            {
                if (_state == ServerRequestManagerStateEnum.DEVICE_REGISTRATION)
                    _state = ServerRequestManagerStateEnum.WAIT;

                return true;
            }
        }));
    }

    //**Finish DEVICE_REGISTRATION methods

    //**Start WAIT_PROGRAM methods

    private void showWaitProgramDialog()
    {
        if (_settingsManager == null)
            return;

        String dialogTitle = StringManager.instance().getString("wait_program_dialog_title");
        String dialogText = StringManager.instance().getString("wait_program_dialog_text");
        String positiveButtonText = StringManager.instance().getString("wait_program_dialog_positive_button_text");
        String negativeButtonText = StringManager.instance().getString("wait_program_dialog_negative_button_text");

        Handler onPositiveButtonClickHandler = new Handler(new Handler.Callback()
        {
            @Override
            public boolean handleMessage(Message message)
            {
                showWaitProgramCheckProgressDialog();
                waitProgramStart();

                return true;
            }
        });
        Handler onNegativeButtonClickHandler = new Handler(new Handler.Callback()
        {
            @Override
            public boolean handleMessage(Message message)
            {
                changeState(ServerRequestManagerStateEventEnum.UPDATE_DEVICE_CANCELED);

                return true;
            }
        });

        showDialog(dialogTitle,
                dialogText,
                positiveButtonText,
                negativeButtonText,
                onPositiveButtonClickHandler,
                onNegativeButtonClickHandler);
    }

    /**
     * Cancelling the progress dialog goes through the same UPDATE_DEVICE_CANCELED event as the
     * wait dialog's negative button.
     */
    private void showWaitProgramCheckProgressDialog()
    {
        if (_dialogManager != null)
        {
            Handler onCancelHandler = new Handler(new Handler.Callback()
            {
                @Override
                public boolean handleMessage(Message msg)
                {
                    changeState(ServerRequestManagerStateEventEnum.UPDATE_DEVICE_CANCELED);

                    return true;
                }
            });

            _dialogManager.showWaitProgramCheckProgressDialog(onCancelHandler);
        }
    }
    private void hideWaitProgramCheckProgressDialog()
    {
        if (_dialogManager != null)
            _dialogManager.hideWaitProgramCheckProgressDialog();
    }

    /**
     * The timer is created once and fires its first tick at once, then every
     * WAIT_PROGRAM_TASK_TIME_OUT ms; later calls only re-enable the flag, so their ticks follow
     * the original schedule.
     */
    private void waitProgramStart()
    {
        if (_waitProgramTimer == null)
        {
            _waitProgramTimer = new Timer();
            _waitProgramTimer.schedule(_waitProgramTask, 0, WAIT_PROGRAM_TASK_TIME_OUT);
        }

        _waitProgramTimeEnabled = true;
    }
    private void waitProgramStop()
    {
        _waitProgramTimeEnabled = false;
    }
    /**
     * Read by the WAIT_PROGRAM branch before it runs any poll step.
     */
    private boolean isWaitProgramStarted()
    {
        return _waitProgramTimeEnabled;
    }

    /**
     * Runs on the Timer's own thread, so changeState and the request chain it starts run on that
     * thread, not on the caller's.
     */
    private final TimerTask _waitProgramTask = new TimerTask()
    {
        @Override
        public void run()
        {
            if (_waitProgramTimeEnabled == false)
                return;

            changeState(ServerRequestManagerStateEventEnum.CHECK_FOR_UPDATE);
        }
    };

    //**Finish WAIT_PROGRAM methods

    //**Start CHECK_FOR_UPDATE methods

    public void checkForUpdate()
    {
        // Public entry for a manual check; WAIT starts a new check, and WAIT_PROGRAM treats the
        // event as a poll step that is ignored unless polling is on.
        changeState(ServerRequestManagerStateEventEnum.CHECK_FOR_UPDATE);
    }

    /**
     * Starts a download only when the stored server version is newer than the device's. The state
     * is set directly to CHECK_FOR_UPDATE, without changeState, so later download and install
     * events are handled by the check branch.
     */
    public void downloadNewVersion()
    {
        Version hardwareVersion = _settingsManager.getVersion();
        boolean needUpdate = Version.needUpdate(_actualVersion, hardwareVersion);

        if (needUpdate == true)
        {
            _state = ServerRequestManagerStateEnum.CHECK_FOR_UPDATE;

            showDownloadProgramProgressDialog();
            downloadUpdate();
        }
    }

    /**
     * A major of -1 means the version has not been read yet; the chain then waits for message 4
     * from the settings manager. Otherwise it sends message 4 itself, so the next step still runs
     * through _getDeviceParamHandler.
     */
    private void getHardwareVersionVersion()
    {
        Version version = _settingsManager.getVersion();

        if (version.getMajor() != -1)
            _getDeviceParamHandler.sendEmptyMessage(4);
    }

    /**
     * Sends the device number to the update URL. Code 0 parses the payload into a new Version.
     * Code 9, which getError gives for server error 5, is dropped without an event. Code 3, a
     * transport exception, falls back to the minimum device version before
     * GET_ACTUAL_VERSION_ERROR. Other codes fire the error and leave _actualVersion unchanged.
     */
    private void getActualVersion()
    {
        String urlPathString = StringManager.instance().getString("update_url");

        final HashMap<String, String> postDataParams = new HashMap<String, String>();
        postDataParams.put("device_number", _settingsManager.getDeviceId());

        String postDataString = "";

        try
        {
            postDataString = getPostDataString(postDataParams);
        }
        catch (Exception e)
        {
            Log.i(TAG, e.toString());
        }

        Handler requestCompleteHandler = new Handler(new Handler.Callback()
        {
            @Override
            public boolean handleMessage(Message msg)
            {
                switch (msg.what)
                {
                    case 0:
                        String actualVersionStringValue = (String) msg.obj;

                        _actualVersion = new Version();
                        _actualVersion.parseVersionString(actualVersionStringValue);

                        changeState(ServerRequestManagerStateEventEnum.GET_ACTUAL_VERSION_COMPLETE);
                        break;

                    case 9:
                        break;

                    case 3:
                        _actualVersion = _settingsManager.getMinDeviceVersion();

                        changeState(ServerRequestManagerStateEventEnum.GET_ACTUAL_VERSION_ERROR);
                        break;

                    default:
                        changeState(ServerRequestManagerStateEventEnum.GET_ACTUAL_VERSION_ERROR);
                        break;
                }

                return true;
            }
        });

        sendRequestToServer(urlPathString, postDataString, requestCompleteHandler);
    }

    /**
     * Downloads two payloads in order, the updater with program type 0 and then the main
     * application with type 1; update runs only when both succeed. A failure of either sets _error
     * and fires UPDATE_DEVICE_ERROR, and the main application is not requested after the updater
     * fails.
     */
    private void downloadUpdate()
    {
        Handler handler = new Handler(new Handler.Callback()
        {
            @Override
            public boolean handleMessage(Message msg)
            {
                switch (msg.what)
                {
                    case 0:
                        final String updaterBase64String = msg.obj.toString();

                        Handler handler = new Handler(new Handler.Callback()
                        {
                            @Override
                            public boolean handleMessage(Message msg)
                            {
                                switch (msg.what)
                                {
                                    case 0:
                                        String mainApplicationBase64String = msg.obj.toString();

                                        update(updaterBase64String, mainApplicationBase64String);
                                        break;

                                    case 3:
                                        Exception exception = (Exception) msg.obj;

                                        _error = 3;
                                        _errorText = exception.getMessage();

                                        changeState(ServerRequestManagerStateEventEnum.UPDATE_DEVICE_ERROR);
                                        break;

                                    default:
                                        _error = msg.what;
                                        changeState(ServerRequestManagerStateEventEnum.UPDATE_DEVICE_ERROR);
                                        break;
                                }

                                return true;
                            }
                        });

                        downloadMainApplication(handler);
                        break;

                    case 3:
                        Exception exception = (Exception) msg.obj;

                        _error = 3;
                        _errorText = exception.getMessage();

                        changeState(ServerRequestManagerStateEventEnum.UPDATE_DEVICE_ERROR);
                        break;

                    default:
                        _error = msg.what;
                        changeState(ServerRequestManagerStateEventEnum.UPDATE_DEVICE_ERROR);
                        break;
                }

                return true;
            }
        });

        downloadUpdater(handler);
    }
    private void downloadUpdater(Handler completeHandler)
    {
        downloadUpdate(0, completeHandler);
    }
    private void downloadMainApplication(Handler completeHandler)
    {
        downloadUpdate(1, completeHandler);
    }
    /**
     * The form carries the device id, the database device type, the program type and the next
     * memory area from the device version. The caller's handler receives either code 0 with the
     * stripped payload or the unchanged failure message.
     */
    private void downloadUpdate(final int programType, final Handler completeHandler)
    {
        String urlPathString = StringManager.instance().getString("update_url");
        int deviceType = DeviceType.getDataBaseDeviceId(_settingsManager.getDeviceType());

        Version hardwareVersion = _settingsManager.getVersion();
        int memoryArea = hardwareVersion.getNextMemoryArea();

        final HashMap<String, String> postDataParams = new HashMap<String, String>();
        postDataParams.put("device_number", _settingsManager.getDeviceId());
        postDataParams.put("device_type", String.valueOf(deviceType));
        postDataParams.put("program_type", String.valueOf(programType));
        postDataParams.put("memory_area", String.valueOf(memoryArea));

        String postDataString = "";

        try
        {
            postDataString = getPostDataString(postDataParams);
        }
        catch (Exception e)
        {
            Log.i(TAG, e.toString());
        }

        final int finalDeviceType = deviceType;

        Handler handler = new Handler(new Handler.Callback()
        {
            @Override
            public boolean handleMessage(Message msg)
            {
                switch (msg.what)
                {
                    case 0:
                        String response = msg.obj.toString();

                        if (completeHandler != null)
                        {
                            // The response starts with the device type followed by a separator
                            int cutIndex = String.valueOf(finalDeviceType).length() + 1;

                            // The reply begins with the device type and one separator, so with
                            // device type 12 the cut index is 2 + 1 = 3 and "12:ABCD" becomes
                            // "ABCD".
                            response = response.substring(cutIndex);

                            Message message = completeHandler.obtainMessage(0, -1, -1, response);
                            message.sendToTarget();
                        }
                        break;

                    default:
                        // Failures pass through with their what, arg1, arg2 and obj unchanged, so
                        // callers see the same codes sendRequestToServer produced, such as 3 with
                        // the exception.
                        if (completeHandler != null)
                        {
                            Message message = completeHandler.obtainMessage(msg.what, msg.arg1, msg.arg2, msg.obj);
                            message.sendToTarget();
                        }

                        break;
                }

                return true;
            }
        });

        sendRequestToServer(urlPathString, postDataString, handler);
    }

    /**
     * Cancelling the download dialog fires UPDATE_DEVICE_CANCELED, which in both update branches
     * hides it, returns to WAIT and disconnects.
     */
    private void showDownloadProgramProgressDialog()
    {
        if (_dialogManager != null)
        {
            Handler onCancelHandler = new Handler(new Handler.Callback()
            {
                @Override
                public boolean handleMessage(Message msg)
                {
                    changeState(ServerRequestManagerStateEventEnum.UPDATE_DEVICE_CANCELED);

                    return true;
                }
            });

            _dialogManager.showDownloadProgramProgressDialog(onCancelHandler);
        }
    }
    private void hideDownloadProgramProgressDialog()
    {
        if (_dialogManager != null)
            _dialogManager.hideDownloadProgramProgressDialog();
    }

    /**
     * Swaps the download dialog for the install dialog, then decodes both payloads. Without a
     * base64 util both arrays stay null; if decoding throws, any array decoded before the failure
     * is kept. The data manager receives whatever arrays resulted.
     */
    protected void update(String updaterBase64String, String mainApplicationBase64String)
    {
        hideDownloadProgramProgressDialog();
        onInstallStart();

        byte[] updaterByteArray = null;
        byte[] mainApplicationByteArray = null;

        try
        {
            if (_base64Util != null)
            {
                updaterByteArray = _base64Util.decode(updaterBase64String);
                mainApplicationByteArray = _base64Util.decode(mainApplicationBase64String);
            }
        }
        catch (Exception e)
        {
            Log.i(TAG, e.toString());
        }

        _dataManager.update(updaterByteArray, mainApplicationByteArray);
    }

    private void onInstallStart()
    {
        showInstallProgressDialog();
    }
    /**
     * Called only through the finish handler given to the install dialog; it shows the reboot
     * dialog and fires UPDATE_DEVICE_COMPLETE, whose handling depends on whether the state is
     * WAIT_PROGRAM or a check state.
     */
    private void onInstallFinish()
    {
        hideInstallProgressDialog();
        _dialogManager.showRebootProgressDialog();

        changeState(ServerRequestManagerStateEventEnum.UPDATE_DEVICE_COMPLETE);
    }

    /**
     * The first handler ends the install through onInstallFinish; the second hides the dialog and
     * sends status 5 but fires no state event, so _state keeps its current value.
     */
    private void showInstallProgressDialog()
    {
        if (_dialogManager != null)
        {
            _dialogManager.showInstallProgressDialog(
                    new Handler(new Handler.Callback()
                    {
                        @Override
                        public boolean handleMessage(Message msg)
                        {
                            onInstallFinish();

                            return true;
                        }
                    }),
                    new Handler(new Handler.Callback()
                    {
                        @Override
                        public boolean handleMessage(Message msg)
                        {
                            hideInstallProgressDialog();

                            sendStatusMessage(5);

                            return true;
                        }
                    }));
        }
    }
    private void hideInstallProgressDialog()
    {
        if (_dialogManager != null)
            _dialogManager.hideInstallProgressDialog();
    }

    /**
     * On each tick, unless paused, reports the device version to the server when the settings
     * manager returns 0 for getVersionOnServerUpdated; after a successful reply
     * setVersionOnServerUpdated is called. It runs on the Timer's thread.
     */
    private final TimerTask _setVersionUpdatedTask = new TimerTask()
    {
        @Override
        public void run()
        {
            if (_onPause == true)
                return;

            int versionUpdated = _settingsManager.getVersionOnServerUpdated();

            if (versionUpdated == 0)
            {
                sendVersionUpdated();
            }
        }
    };

    /**
     * Skipped while the device version has not been read; only a reply with code 0 marks the
     * version as reported, so failed attempts are repeated on later ticks.
     */
    private void sendVersionUpdated()
    {
        String urlPathString = StringManager.instance().getString("update_url");

        Version version = _settingsManager.getVersion();

        if (version.getMajor() == -1)
            return;

        final HashMap<String, String> postDataParams = new HashMap<String, String>();
        postDataParams.put("device_number", _settingsManager.getDeviceId());
        postDataParams.put("device_soft_version", version.getStringValueShort());

        String postDataString = "";

        try
        {
            postDataString = getPostDataString(postDataParams);
        }
        catch (Exception e)
        {
            Log.i(TAG, e.toString());
        }

        Handler requestCompleteHandler = new Handler(new Handler.Callback()
        {
            @Override
            public boolean handleMessage(Message msg)
            {
                switch (msg.what)
                {
                    case 0:
                        _settingsManager.setVersionOnServerUpdated();
                        break;
                }

                return true;
            }
        });

        sendRequestToServer(urlPathString, postDataString, requestCompleteHandler);
    }

    //**Finish CHECK_FOR_UPDATE methods

    //**Start CHECK_FOR_UPDATE_ON_START methods

    private void showNeedUpdateDialog()
    {
        if (_needUpdateDialogOpened == true)
            return;

        _needUpdateDialogOpened = true;

        if (_settingsManager == null)
            return;

        String dialogTitle = StringManager.instance().getString("update_dialog_title");
        String dialogText = StringManager.instance().getString("update_dialog_message");
        String positiveButtonText = StringManager.instance().getString("update_dialog_go");
        String negativeButtonText = StringManager.instance().getString("update_dialog_later");

        Handler onPositiveButtonClickHandler = new Handler(new Handler.Callback()
        {
            @Override
            public boolean handleMessage(Message message)
            {
                sendOpenMenuMessage();

                _needUpdateDialogOpened = false;

                return true;
            }
        });
        Handler onNegativeButtonClickHandler = new Handler(new Handler.Callback()
        {
            @Override
            public boolean handleMessage(Message message)
            {
                _needUpdateDialogOpened = false;

                return true;
            }
        });

        showDialog(dialogTitle,
                dialogText,
                positiveButtonText,
                negativeButtonText,
                onPositiveButtonClickHandler,
                onNegativeButtonClickHandler);
    }
    /**
     * Same flow and shared flag as showNeedUpdateDialog; only the message text differs, since the
     * server could not be reached.
     */
    private void showNeedConnectToInternetAndUpdateDialog()
    {
        if (_needUpdateDialogOpened == true)
            return;

        _needUpdateDialogOpened = true;

        if (_settingsManager == null)
            return;

        String dialogTitle = StringManager.instance().getString("update_dialog_title");
        String dialogText = StringManager.instance().getString("connect_and_update_dialog_message");
        String positiveButtonText = StringManager.instance().getString("update_dialog_go");
        String negativeButtonText = StringManager.instance().getString("update_dialog_later");

        Handler onPositiveButtonClickHandler = new Handler(new Handler.Callback()
        {
            @Override
            public boolean handleMessage(Message message)
            {
                sendOpenMenuMessage();

                _needUpdateDialogOpened = false;

                return true;
            }
        });
        Handler onNegativeButtonClickHandler = new Handler(new Handler.Callback()
        {
            @Override
            public boolean handleMessage(Message message)
            {
                _needUpdateDialogOpened = false;

                return true;
            }
        });

        showDialog(dialogTitle,
                dialogText,
                positiveButtonText,
                negativeButtonText,
                onPositiveButtonClickHandler,
                onNegativeButtonClickHandler);
    }

    private void getTopMessage()
    {
        // A day count of 0 is sent to the server here, unlike the 30 used by refreshMessages.
        getMessages(0, _getTopMessageCompleteHandler, _getTopMessageErrorHandler);
    }
    /**
     * Sorts the reply and takes its first non-null entry. If one exists, the message is shown and
     * any update prompt waits for that dialog's button; otherwise the update dialog appears at
     * once when haveNewVersion reports a newer version.
     */
    private final Handler _getTopMessageCompleteHandler = new Handler(new Handler.Callback()
    {
        @Override
        public boolean handleMessage(Message message)
        {
            if (message != null &&
                    message.obj != null &&
                    message.obj instanceof ArrayList<?>)
            {
                ArrayList<ServerMessage> serverMessages = (ArrayList<ServerMessage>) message.obj;

                Collections.sort(serverMessages, new ServerMessageComparator());

                ServerMessage serverMessage = null;

                for (int i = 0; i < serverMessages.size() && serverMessage == null; i++)
                    serverMessage = serverMessages.get(i);

                if (serverMessage != null)
                {
                    showServerMessage(serverMessage);

                    return true;
                }
            }

            if (haveNewVersion() == true)
                showNeedUpdateDialog();

            return true;
        }
    });
    /**
     * A failed top-message request falls back to the connect-and-update prompt, and only when a
     * newer version is known.
     */
    private final Handler _getTopMessageErrorHandler = new Handler(new Handler.Callback()
    {
        @Override
        public boolean handleMessage(Message message)
        {
            if (haveNewVersion() == true)
                showNeedConnectToInternetAndUpdateDialog();

            return true;
        }
    });

    public void refreshMessages()
    {
        // Fetches the last 30 days of messages; failures are not shown to the user.
        getMessages(30, false);
    }
    public void refreshMessages(boolean needShowErrorDialog)
    {
        getMessages(30, needShowErrorDialog);
    }

    /**
     * With needShowErrorDialog set, a failure also opens the need-internet dialog; either way
     * success goes to _getMessagesCompleteHandler.
     */
    private void getMessages(int daysCount, boolean needShowErrorDialog)
    {
        if (needShowErrorDialog == false)
        {
            getMessages(daysCount, _getMessagesCompleteHandler, null);
        }
        else
        {
            Handler errorHandler = new Handler(new Handler.Callback()
            {
                @Override
                public boolean handleMessage(Message message)
                {
                    showNeedInternetDialog();

                    return true;
                }
            });

            getMessages(daysCount, _getMessagesCompleteHandler, errorHandler);
        }
    }
    /**
     * Replaces the cached list with the new sorted reply and sends message 7 to the server-message
     * listener; a reply without a list leaves the cache unchanged.
     */
    private final Handler _getMessagesCompleteHandler = new Handler(new Handler.Callback()
    {
        @Override
        public boolean handleMessage(Message msg)
        {
            if (msg != null &&
                    msg.obj != null &&
                    msg.obj instanceof ArrayList<?>)
            {
                _serverMessages = (ArrayList<ServerMessage>) msg.obj;
                Collections.sort(_serverMessages, new ServerMessageComparator());

                sendServerMessagesRefreshedMessage();
            }

            return true;
        }
    });

    /**
     * Without a device id, a fixed empty-list reply is parsed before this method returns, so
     * callers still hear from completeHandler. It calls sendRequest directly, so it handles raw
     * codes: 0 carries the body and 1 a failure. An encoding failure sets error 4 and fires the
     * event, but errorHandler is not called.
     */
    private void getMessages(int daysCount, Handler completeHandler, Handler errorHandler)
    {
        if (_settingsManager.getDeviceId().contentEquals(""))
        {
            String response = "#OK: {\"messages\":[]}";

            parseGetTopMessageResponse(response, completeHandler, errorHandler);

            return;
        }

        String urlPathString = StringManager.instance().getString("user_message_url");

        final HashMap<String, String> postDataParams = new HashMap<String, String>();
        postDataParams.put("device_number", _settingsManager.getDeviceId());
        postDataParams.put("device_language", getLanguage());
        postDataParams.put("days", String.valueOf(daysCount));

        try
        {
            String postDataString = getPostDataString(postDataParams);

            Handler handler = new Handler(new Handler.Callback()
            {
                @Override
                public boolean handleMessage(Message msg)
                {
                    switch (msg.what)
                    {
                        case 0:
                            if (msg.obj != null)
                            {
                                String response = msg.obj.toString();

                                if (response.contentEquals("") == true)
                                {
                                    _error = 1;

                                    changeState(ServerRequestManagerStateEventEnum.GET_TOP_MESSAGE_ERROR);

                                    if (errorHandler != null)
                                        errorHandler.sendEmptyMessage(1);

                                    return true;
                                }

                                // A server-side error reply is replaced by an empty message list,
                                // so the user sees no messages instead of an error.
                                if (response.startsWith("#Error") == true)
                                {
                                    response = "#OK: {\"messages\":[]}";
                                }

                                parseGetTopMessageResponse(response, completeHandler, errorHandler);
                            }
                            break;

                        case 1:
                            // Raw code 1 with an object carries the exception, kept as error 4
                            // with its text; without one it is an HTTP failure, stored as error 1.
                            if (msg.obj != null)
                            {
                                _error = 4;
                                _errorText = msg.obj.toString();
                            }
                            else
                                _error = 1;

                            changeState(ServerRequestManagerStateEventEnum.GET_TOP_MESSAGE_ERROR);

                            if (errorHandler != null)
                                errorHandler.sendEmptyMessage(1);
                            break;
                    }

                    return true;
                }
            });

            sendRequest(urlPathString, postDataString, handler);
        }
        catch (Exception e)
        {
            _error = 4;
            changeState(ServerRequestManagerStateEventEnum.GET_TOP_MESSAGE_ERROR);
        }
    }

    /**
     * Returns the configured language name, or the system locale's language code, such as "en",
     * when the setting is "default".
     */
    protected String getLanguage()
    {
        int languageIndex = _settingsManager.getLanguage();
        String languageName = LanguageEnum.getLanguageEntryValue(languageIndex);

        if (languageName.equals("default") == true)
        {
            Locale locale = Locale.getDefault();
            languageName = locale.getLanguage();
        }

        return languageName;
    }

    /**
     * A null or empty response is ignored and neither handler is called. Otherwise the header
     * decides between the error path and parsing the payload.
     */
    private void parseGetTopMessageResponse(String response, Handler completeHandler, Handler errorHandler)
    {
        if (response == null ||
                response.contentEquals(""))
            return;

        int error = getError(response);

        if (error != 0)
        {
            onGetTopMessageError(error, errorHandler);
            return;
        }

        String message = getResponse(response);

        onGetTopMessageOk(message, completeHandler);
    }
    private void onGetTopMessageError(int error, Handler errorHandler)
    {
        _error = error;

        changeState(ServerRequestManagerStateEventEnum.GET_TOP_MESSAGE_ERROR);

        if (errorHandler != null)
            errorHandler.sendEmptyMessage(1);
    }
    /**
     * _error is reset first so the check after the try shows whether parsing failed. Each entry's
     * numeric fields arrive as strings and are parsed; absent fields keep ServerMessage defaults.
     * Any parse failure sets error 11 and calls neither handler.
     */
    private void onGetTopMessageOk(String message, Handler completeHandler)
    {
        _error = 0;

        ArrayList<ServerMessage> messages = new ArrayList<>();

        try
        {
            JSONObject jsonObject = new JSONObject(message);
            JSONArray jsonArray = (JSONArray) jsonObject.get("messages");

            for (int i = 0; i < jsonArray.length(); i++)
            {
                JSONObject jsonServerMessage = (JSONObject) jsonArray.get(i);
                ServerMessage serverMessage = new ServerMessage();

                if (jsonServerMessage.has("id"))
                    serverMessage.id = Integer.parseInt(jsonServerMessage.getString("id"));

                if (jsonServerMessage.has("title"))
                    serverMessage.title = jsonServerMessage.getString("title");

                if (jsonServerMessage.has("text"))
                    serverMessage.text = jsonServerMessage.getString("text");

                if (jsonServerMessage.has("sended"))
                    serverMessage.sended = Long.parseLong(jsonServerMessage.getString("sended"));

                if (jsonServerMessage.has("readed"))
                    serverMessage.readed = Long.parseLong(jsonServerMessage.getString("readed"));

                messages.add(serverMessage);
            }
        }
        catch (Exception ex)
        {
            _error = 11;

            changeState(ServerRequestManagerStateEventEnum.GET_TOP_MESSAGE_ERROR);
        }

        if (_error == 0)
        {
            changeState(ServerRequestManagerStateEventEnum.GET_TOP_MESSAGE_COMPLETE);

            if (completeHandler != null)
            {
                Message msg = completeHandler.obtainMessage(0, -1, -1, messages);
                msg.sendToTarget();
            }
        }
    }

    /**
     * A single-button dialog; its button leads to the update prompt through
     * _serverMessageDialogButtonClickHandler.
     */
    private void showServerMessage(ServerMessage message)
    {
        if (_settingsManager == null)
            return;

        String okButtonText = StringManager.instance().getString("server_message_dialog_button_text");

        showDialog(message.title,
                message.text,
                okButtonText,
                _serverMessageDialogButtonClickHandler);
    }
    /**
     * After the user closes a server message with button 0, the update dialog follows when a newer
     * version is known.
     */
    private final Handler _serverMessageDialogButtonClickHandler = new Handler(new Handler.Callback()
    {
        @Override
        public boolean handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 0:

                    if (haveNewVersion() == true)
                        showNeedUpdateDialog();
                    break;
            }

            return true;
        }
    });

    /**
     * Sent with a null handler, so the reply is discarded; the message is not marked read in the
     * local cache.
     */
    public void sendServerMessagesReaded(ServerMessage message)
    {
        String urlPathString = StringManager.instance().getString("user_message_readed_url");

        final HashMap<String, String> postDataParams = new HashMap<String, String>();
        postDataParams.put("device_number", _settingsManager.getDeviceId());
        postDataParams.put("message_send_id", String.valueOf(message.id));

        try
        {
            String postDataString = getPostDataString(postDataParams);

            sendRequest(urlPathString, postDataString, null);
        }
        catch (Exception e)
        {
            Log.i(TAG, e.toString());
        }
    }

    public ArrayList<ServerMessage> getServerMessages()
    {
        return _serverMessages;
    }
    /**
     * Linear search over the cached list; returns the first message with a matching id, or null
     * when none matches.
     */
    public ServerMessage getServerMessageById(int id)
    {
        for (int i = 0; i < _serverMessages.size(); i++)
        {
            ServerMessage message = _serverMessages.get(i);

            if (message.id == id)
                return message;
        }

        return null;
    }

    /**
     * Re-sends message 7 so the listener reloads the current cache without a new request.
     */
    public void sendUpdateServerMessages()
    {
        sendServerMessagesRefreshedMessage();
    }

    public void initServerMessageHandler(Handler serverMessageHandler)
    {
        _serverMessageHandler = serverMessageHandler;
    }
    private void sendServerMessagesRefreshedMessage()
    {
        if (_serverMessageHandler != null)
            _serverMessageHandler.sendEmptyMessage(7);
    }

    //**Finish CHECK_FOR_UPDATE_ON_START methods

    //**Start FEATURES methods

    public void sendGetFeatureTrialRequest(int featureModelId)
    {
        if (featureModelId < 0)
            return;

        final HashMap<String, String> postDataParams = new HashMap<>();
        postDataParams.put("device_number", _settingsManager.getDeviceId());
        postDataParams.put("feature_id", String.valueOf(featureModelId));

        getDeviceEMailAddress(
                new Handler(new Handler.Callback()
                {
                    @Override
                    public boolean handleMessage(Message message)
                    {
                        ArrayList<String> emailAddresses = message.getData().getStringArrayList("email_address_array");

                        if (emailAddresses.size() > 0)
                            postDataParams.put("email_user", emailAddresses.get(0));

                        String postDataString = "";

                        try
                        {
                            postDataString = getPostDataString(postDataParams);
                        }
                        catch (Exception e)
                        {
                        }

                        sendGetFeatureTrialRequest(postDataString);

                        return true;
                    }
                }),
                new Handler(new Handler.Callback()
                {
                    @Override
                    public boolean handleMessage(Message message)
                    {
                        postDataParams.put("email_user", "");

                        String postDataString = "";

                        try
                        {
                            postDataString = getPostDataString(postDataParams);
                        }
                        catch (Exception e)
                        {
                        }

                        sendGetFeatureTrialRequest(postDataString);

                        return true;
                    }
                })
        );
    }
    /**
     * Code 1 is what sendRequestToServer sends for an empty or missing body; that reply triggers a
     * new trial check, and every other reply is ignored.
     */
    private void sendGetFeatureTrialRequest(String postDataString)
    {
        String urlPathString = StringManager.instance().getString("get_feature_trial_url");

        Handler handler = new Handler(new Handler.Callback()
        {
            @Override
            public boolean handleMessage(Message msg)
            {
                switch (msg.what)
                {
                    case 1:

                        sendCheckFeatureTrialRequest();

                        break;
                }

                return true;
            }
        });

        sendRequestToServer(urlPathString, postDataString, handler);
    }

    /**
     * The payload is a JSON array; each object becomes a FeatureStartTrialResponseModel, and the
     * whole list is started on the device. Non-zero codes are ignored.
     */
    public void sendCheckFeatureTrialRequest()
    {
        String urlPathString = StringManager.instance().getString("get_check_features_trial_url");

        final HashMap<String, String> postDataParams = new HashMap<>();
        postDataParams.put("device_number", _settingsManager.getDeviceId());

        String postDataString = "";

        try
        {
            postDataString = getPostDataString(postDataParams);
        }
        catch (Exception e)
        {
            Log.i(TAG, e.toString());
        }

        Handler requestCompleteHandler = new Handler(new Handler.Callback()
        {
            @Override
            public boolean handleMessage(Message msg)
            {
                switch (msg.what)
                {
                    case 0:

                        String result = msg.obj.toString();
                        ArrayList<FeatureStartTrialResponseModel>  freeFeatureModels = new ArrayList<>();

                        JSONArray jsonPages = new JSONArray(result);
                        for (int i = 0; i < jsonPages.length(); i++)
                        {
                            JSONObject jsonPage = (JSONObject) jsonPages.get(i);
                            FeatureStartTrialResponseModel feature = new FeatureStartTrialResponseModel(jsonPage);
                            freeFeatureModels.add(feature);
                        }

                        startTrialOnDevice(freeFeatureModels);
                        break;

                    default:
                        break;
                }

                return true;
            }
        });

        sendRequestToServer(urlPathString, postDataString, requestCompleteHandler);
    }

    /**
     * Each code has the form "a-b-c", for example "12-34-56" gives {12, 34, 56}. Codes without
     * exactly three parts are skipped. A part that is not a number stops parsing and leaves 0 in
     * its slot and the ones after it, but the trial is still started. When the device confirms,
     * the server is told and features are reloaded.
     */
    private void startTrialOnDevice(ArrayList<FeatureStartTrialResponseModel>  freeFeatureModels)
    {
        if (freeFeatureModels == null)
            return;

        for (int i = 0; i < freeFeatureModels.size(); i++)
        {
            final FeatureStartTrialResponseModel model = freeFeatureModels.get(i);

            String[] codeSplit = model.code.split("-");
            final int[] code = {0, 0, 0};

            if (codeSplit.length == 3)
            {
                try
                {
                    for (int j = 0; j < codeSplit.length; j++)
                    {
                        String str = codeSplit[j];
                        code[j] = Integer.parseInt(str);
                    }
                }
                catch (Exception ex)
                {

                }

                _settingsManager.getDataManager().startTrialOnDevice(model.id, code[0], code[1], code[2], new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        sendFeatureTrialStartedRequest(model.id);

                        _settingsManager.getDataManager().getAvailableFeatures();

                        return true;
                    }
                }));
            }
        }
    }

    /**
     * Tells the server a trial started on the device; the reply is ignored.
     */
    private void sendFeatureTrialStartedRequest(int featureModelId)
    {
        String urlPathString = StringManager.instance().getString("get_start_feature_trial_url");

        final HashMap<String, String> postDataParams = new HashMap<>();
        postDataParams.put("device_number", _settingsManager.getDeviceId());
        postDataParams.put("feature_id", String.valueOf(featureModelId));

        String postDataString = "";

        try
        {
            postDataString = getPostDataString(postDataParams);
        }
        catch (Exception e)
        {
            Log.i(TAG, e.toString());
        }

        Handler requestCompleteHandler = new Handler(new Handler.Callback()
        {
            @Override
            public boolean handleMessage(Message msg)
            {
                return true;
            }
        });

        sendRequestToServer(urlPathString, postDataString, requestCompleteHandler);
    }

    /**
     * Same email lookup as sendGetFeatureTrialRequest; negative ids are ignored and an unknown
     * email is sent empty.
     */
    public void sendBuyFeatureRequest(int featureModelId)
    {
        if (featureModelId < 0)
            return;

        final HashMap<String, String> postDataParams = new HashMap<>();
        postDataParams.put("device_number", _settingsManager.getDeviceId());
        postDataParams.put("feature_id", String.valueOf(featureModelId));

        getDeviceEMailAddress(
                new Handler(new Handler.Callback()
                {
                    @Override
                    public boolean handleMessage(Message message)
                    {
                        ArrayList<String> emailAddresses = message.getData().getStringArrayList("email_address_array");

                        if (emailAddresses.size() > 0)
                            postDataParams.put("email_user", emailAddresses.get(0));

                        String postDataString = "";

                        try
                        {
                            postDataString = getPostDataString(postDataParams);
                        }
                        catch (Exception e)
                        {
                        }

                        sendFeatureBuyRequest(postDataString);

                        return true;
                    }
                }),
                new Handler(new Handler.Callback()
                {
                    @Override
                    public boolean handleMessage(Message message)
                    {
                        postDataParams.put("email_user", "");

                        String postDataString = "";

                        try
                        {
                            postDataString = getPostDataString(postDataParams);
                        }
                        catch (Exception e)
                        {
                        }

                        sendFeatureBuyRequest(postDataString);

                        return true;
                    }
                })
                );
    }
    /**
     * The buy reply is ignored; no state or dialog follows from it.
     */
    private void sendFeatureBuyRequest(String postDataString)
    {
        String urlPathString = StringManager.instance().getString("feature_buy_url");

        Handler handler = new Handler(new Handler.Callback()
        {
            @Override
            public boolean handleMessage(Message msg)
            {
                return true;
            }
        });

        sendRequestToServer(urlPathString, postDataString, handler);
    }

    //**Finish FEATURES methods

    private void showDialog(String dialogTitle,
                           String dialogText,
                           String buttonText,
                           Handler onButtonClickHandler)
    {
        if (_dialogManager != null)
        {
            _dialogManager.showDialog(dialogTitle, dialogText, buttonText, onButtonClickHandler);
        }
    }

    /**
     * Each showDialog overload does nothing without a dialog manager, so its button handlers never
     * run and a flow waiting on a button stays in its current state.
     */
    private void showDialog(String dialogTitle,
                           String dialogText,
                           String positiveButtonText,
                           String negativeButtonText,
                           Handler onPositiveButtonClickHandler,
                           Handler onNegativeButtonClickHandler)
    {
        if (_dialogManager != null)
        {
            _dialogManager.showDialog(
                    dialogTitle,
                    dialogText,
                    positiveButtonText,
                    negativeButtonText,
                    onPositiveButtonClickHandler,
                    onNegativeButtonClickHandler);
        }
    }

    private void showDialog(String dialogTitle,
                           String dialogText,
                           String positiveButtonText,
                           String neutralButtonText,
                           String negativeButtonText,
                           Handler onPositiveButtonClickHandler,
                           Handler onNeutralButtonClickHandler,
                           Handler onNegativeButtonClickHandler)
    {
        if (_dialogManager != null)
        {
            _dialogManager.showDialog(
                    dialogTitle,
                    dialogText,
                    positiveButtonText,
                    neutralButtonText,
                    negativeButtonText,
                    onPositiveButtonClickHandler,
                    onNeutralButtonClickHandler,
                    onNegativeButtonClickHandler);
        }
    }

    private void showDiagnosticsDialog(String title,
                                      String onButtonText,
                                      Handler onButtonClickHandler)
    {
        if (_dialogManager != null)
        {
            _dialogManager.showDiagnosticsDialog(title, onButtonText, onButtonClickHandler);
        }
    }

    /**
     * Converts the code to text through getErrorMessage only when a dialog manager exists, so
     * _errorText is not used up otherwise.
     */
    private void showErrorDialog(int error)
    {
        if (_dialogManager != null)
        {
            String message = getErrorMessage(error);

            _dialogManager.showErrorDialog(message);
        }
    }

    private void showNeedInternetDialog()
    {
        if (_dialogManager != null)
        {
            _dialogManager.showNeedInternetDialog();
        }
    }

    /**
     * Codes without a case, such as 2, 9 or 11, get the generic unknown-error text. For codes 3
     * and 4 any stored detail is appended once and then cleared; error 3 with text "timeout" gives
     * the empty-response-free unknown text followed by ": timeout".
     */
    private String getErrorMessage(int error)
    {
        if (_settingsManager == null)
            return "Setting manager is null";

        String result = StringManager.instance().getString("error_dialog_empty_unknown_error_text");

        switch (error)
        {
            case 1:
                result = StringManager.instance().getString("error_dialog_empty_response_error_text");
                break;

            case 6:
                result = StringManager.instance().getString("error_dialog_empty_data_error_text");
                break;

            case 7:
                result = StringManager.instance().getString("error_dialog_unknown_program_type_error_text");
                break;

            case 8:
                result = StringManager.instance().getString("error_dialog_already_registered_error_text");
                break;

            case 5:
                result = StringManager.instance().getString("error_dialog_signature_error_text");
                break;

            case 10:
                result = StringManager.instance().getString("error_dialog_unexpected_response_error_text");
                break;

            case 12:
                result = StringManager.instance().getString("error_dialog_bin_not_found_error_text");
                break;

            case 13:
                result = StringManager.instance().getString("error_dialog_get_accounts_permission_need_error_text");
                break;
        }

        if ((error == 4 ||
                error == 3) &&
                _errorText != null &&
                _errorText.contentEquals("") == false)
        {
            result += ": " + _errorText;

            _errorText = "";
        }

        return result;
    }

    /**
     * Sends the first known address to the server; no address or a failed lookup sends nothing.
     */
    private void updateActualEMail()
    {
        Handler completeHandler = new Handler(new Handler.Callback()
        {
            @Override
            public boolean handleMessage(Message message)
            {
                ArrayList<String> emailAddresses = message.getData().getStringArrayList("email_address_array");

                if (emailAddresses.size() == 0)
                    return true;

                updateActualEMail(emailAddresses.get(0));

                return true;
            }
        });

        Handler errorHandler = new Handler(new Handler.Callback()
        {
            @Override
            public boolean handleMessage(Message message)
            {
                return true;
            }
        });

        getDeviceEMailAddress(completeHandler, errorHandler);
    }
    /**
     * The reply is discarded because the handler is null.
     */
    private void updateActualEMail(String emailAddress)
    {
        String urlPathString = StringManager.instance().getString("update_email_url");

        final HashMap<String, String> postDataParams = new HashMap<String, String>();
        postDataParams.put("device_number", _settingsManager.getDeviceId());
        postDataParams.put("email", emailAddress);

        String postDataString = "";

        try
        {
            postDataString = getPostDataString(postDataParams);
        }
        catch (Exception e)
        {
            Log.i(TAG, e.toString());
        }

        sendRequestToServer(urlPathString, postDataString, null);
    }

    /**
     * Changes _actualVersion as a side effect: an unset value, or one with major -1, becomes the
     * minimum device version, and a value the minimum is ahead of is raised to it. The device
     * version is then compared with the result, so a device below the minimum is always offered an
     * update.
     */
    public boolean haveNewVersion()
    {
        if (_actualVersion == null ||
                _actualVersion.getMajor() == -1)
            _actualVersion = _settingsManager.getMinDeviceVersion(); // При первом запуске, показываем обновлялку, если актуальная версия пока не вытягивалась с сервера

        boolean needSetMinDeviceVersion = Version.needUpdate(_settingsManager.getMinDeviceVersion(), _actualVersion);

        if (needSetMinDeviceVersion)
            _actualVersion = _settingsManager.getMinDeviceVersion(); // Если актуальная версия с сервера меньше минимальной для устройства, берём минимальную

        Version hardwareVersion = _settingsManager.getVersion();

        return Version.needUpdate(_actualVersion, hardwareVersion);
    }
    public Version newVersion()
    {
        // May be null before any version fetch or haveNewVersion call.
        return _actualVersion;
    }

    public void initStatusChangedHandler(Handler statusChangedHandler)
    {
        _statusChangedHandler = statusChangedHandler;
    }
    /**
     * Statuses sent by this class are 0 when a manual check starts, 3 after an update of other
     * device types, and 5 when a check or install ends.
     */
    private void sendStatusMessage(int status)
    {
        if (_statusChangedHandler != null)
            _statusChangedHandler.sendEmptyMessage(status);
    }

    public void initMenuMessageHandler(Handler menuMessageHandler)
    {
        _menuMessageHandler = menuMessageHandler;
    }
    /**
     * Code 6 goes to the menu listener when the user accepts an update prompt.
     */
    private void sendOpenMenuMessage()
    {
        if (_menuMessageHandler != null)
            _menuMessageHandler.sendEmptyMessage(6);
    }

    /**
     * Needs both managers; device parameters are reset before the data manager disconnects.
     */
    private void disconnect()
    {
        _settingsManager.resetDeviceParams();
        _dataManager.disconnect();
    }

    /**
     * Normalizes raw replies. A body with an error header becomes its mapped code, and an OK body
     * becomes 0 with the text after the header. An empty or missing body becomes 1. A failure with
     * an exception becomes 3 carrying it, and an HTTP failure becomes 2 with the status in arg1. A
     * null completeHandler drops the result.
     */
    private void sendRequestToServer(String urlPathString, String postDataString, Handler completeHandler)
    {
        Handler handler = new Handler(new Handler.Callback()
        {
            @Override
            public boolean handleMessage(Message msg)
            {
                switch (msg.what)
                {
                    case 0:

                        if (msg.obj != null)
                        {
                            String response = msg.obj.toString();

                            if (response.contentEquals("") == true)
                            {
                                if (completeHandler != null)
                                {
                                    Message message = completeHandler.obtainMessage(1, -1, -1, null);
                                    message.sendToTarget();
                                }

                                return true;
                            }

                            int error = getError(response);

                            if (error != 0)
                            {
                                if (completeHandler != null)
                                {
                                    Message message = completeHandler.obtainMessage(error, -1, -1, null);
                                    message.sendToTarget();
                                }

                                break;
                            }

                            String responseValue = getResponse(response);

                            if (completeHandler != null)
                            {
                                Message message = completeHandler.obtainMessage(0, -1, -1, responseValue);
                                message.sendToTarget();
                            }
                        }
                        else
                        {
                            if (completeHandler != null)
                            {
                                Message message = completeHandler.obtainMessage(1, -1, -1, null);
                                message.sendToTarget();
                            }
                        }

                        break;

                    case 1:

                        if (msg.obj != null)
                        {
                            Exception exception = (Exception) msg.obj;

                            if (completeHandler != null)
                            {
                                Message message = completeHandler.obtainMessage(3, -1, -1, exception);
                                message.sendToTarget();
                            }
                        }
                        else
                        {
                            int responseCode = msg.arg1;

                            if (completeHandler != null)
                            {
                                Message message = completeHandler.obtainMessage(2, responseCode, -1, null);
                                message.sendToTarget();
                            }
                        }

                        break;
                }

                return true;
            }
        });

        sendRequest(urlPathString, postDataString, handler);
    }
    /**
     * Each call starts its own thread and POSTs the form body as UTF-8 with 15-second connect and
     * read timeouts. The handler gets raw code 0 with the body for status 200, or 1 with the
     * exception or with the status code in arg1; a null handler drops the result.
     */
    private void sendRequest(final String urlPathString,
                             final String postDataString,
                             final Handler handler)
    {
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                URL url;
                HttpURLConnection urlConnection = null;
                StringBuilder response = new StringBuilder();
                String respond = "";
                int responseCode = 200;
                Exception exception = null;

                try
                {
                    url = new URL(urlPathString);

                    if (_settingsManager.SERVER_REQUEST_MANAGER_LOG_ENABLE == true)
                    {
                        String message = "";
                        message = "   Send request to URL            - " + urlPathString;
                        Log.i(TAG, message);
                        message = "   With params                    - " + postDataString;
                        Log.i(TAG, message);
                        message = " ";
                        Log.i(TAG, message);
                    }

                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setReadTimeout(15000);
                    urlConnection.setConnectTimeout(15000);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);

                    OutputStream outputStream = urlConnection.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                    if (postDataString.contentEquals("") == false)
                        writer.write(postDataString);
                    writer.flush();
                    writer.close();
                    outputStream.close();

                    responseCode = urlConnection.getResponseCode();

                    if (responseCode == HttpURLConnection.HTTP_OK)
                    {
                        BufferedReader readerBuffer = new BufferedReader(
                                new InputStreamReader(urlConnection.getInputStream()));

                        // readLine drops line breaks, so a multi-line body arrives as one joined
                        // string.
                        while ((respond = readerBuffer.readLine()) != null)
                            response.append(respond);
                    }
                    else
                    {
                        response = new StringBuilder();

                        if (_settingsManager.SERVER_REQUEST_MANAGER_LOG_ENABLE == true)
                        {
                            String message = "";
                            message = "   Empty response with code  - " + responseCode;
                            Log.i(TAG, message);
                            message = " ";
                            Log.i(TAG, message);
                        }
                    }
                }
                catch (Exception e)
                {
                    exception = e;
                }
                finally
                {
                    if (urlConnection != null)
                        urlConnection.disconnect();
                }

                if (handler != null)
                {
                    Message message;

                    if (exception != null)
                    {
                        message = handler.obtainMessage(1, -1, -1, exception);
                        message.sendToTarget();
                    }
                    else if (responseCode == 200)
                    {
                        message = handler.obtainMessage(0, -1, -1, response.toString());
                        message.sendToTarget();
                    }
                    else
                    {
                        message = handler.obtainMessage(1, responseCode, -1, null);
                        message.sendToTarget();
                    }
                }
            }
        });

        thread.start();
    }
    /**
     * Encodes each key and value as UTF-8 form data joined by "&". The order follows the HashMap,
     * not insertion, so device_number=A B and days=30 may come out as "days=30&device_number=A+B".
     */
    private String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException
    {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String, String> entry : params.entrySet())
        {
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }

        return result.toString();
    }
    /**
     * An error reply skips the header and one separator, removes spaces and maps server codes 0 to
     * 6 onto local codes 4, 5, 6, 7, 8, 9 and 12, with 10 for any other number; a server 4 thus
     * becomes 8. If the number cannot be parsed the result stays 0. A reply with neither header
     * gives 10.
     */
    private int getError(String message)
    {
        int result = 0;

        String okResponseHeader = StringManager.instance().getString("register_ok_response_header");
        String errorResponseHeader = StringManager.instance().getString("register_error_response_header");

        if (message.startsWith(errorResponseHeader) == true)
        {
            try
            {
                String errorCodeString = message.substring(errorResponseHeader.length() + 1).replace(" ", "");

                int errorCode = Integer.parseInt(errorCodeString);

                // Map server error codes to local error codes
                switch (errorCode)
                {
                    case 0:
                        result = 4;
                        break;

                    case 1:
                        result = 5;
                        break;

                    case 2:
                        result = 6;
                        break;

                    case 3:
                        result = 7;
                        break;

                    case 4:
                        result = 8;
                        break;

                    case 5:
                        result = 9;
                        break;

                    case 6:
                        result = 12;
                        break;

                    default:
                        result = 10;
                        break;
                }
            }
            catch (Exception e)
            {
            }
        }
        else if (message.startsWith(okResponseHeader) == false)
            result = 10;

        return result;
    }
    /**
     * Called only after getError returned 0. A reply that is exactly the OK header gives an empty
     * payload; otherwise the header and one separator character are cut off.
     */
    private String getResponse(String message)
    {
        String okResponseHeader = StringManager.instance().getString("register_ok_response_header");

        if (message.contentEquals(okResponseHeader) == true)
            return "";
        else
            return message.substring(okResponseHeader.length() + 1);
    }
}
