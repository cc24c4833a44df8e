/*
 * Builds and runs the desktop main window: a Swing panel holding a toolbar, a side menu and a
 * graph area whose JOGL canvas is drawn by a SavableGraphRenderer, plus text panes for sweep
 * parameters such as reference level, attenuation, start, stop, span, RBW and sweep time. main
 * hands control to createAndShowGUI on the event thread, which makes the canvas and frame and then
 * calls init to wire the settings, data, menu and server managers and build the UI. After that the
 * class mostly reacts: Handler callbacks update labels, buttons and layout, a timer polls battery
 * state, and IStreamReceiver calls forward device data to the renderer.
 */
package com.talnelia.ssa;

import com.talnelia.ssa.dialogs.bluetoothDialog.BluetoothDeviceListDialog;
import com.talnelia.ssa.dialogs.usbDialog.UsbDeviceListDialog;
import com.talnelia.ssa.drawing.SavableGraphRenderer;
import com.talnelia.ssa.lib.drawing.enums.OrientationEnum;
import com.talnelia.ssa.lib.drawing.graphComponent.managers.GraphViewMarkersManager;
import com.talnelia.ssa.lib.drawing.graphComponent.managers.GraphViewRegionsManager;
import com.talnelia.ssa.lib.entries.ConnectionMessage;
import com.talnelia.ssa.lib.events.Handler;
import com.talnelia.ssa.lib.events.Message;
import com.talnelia.ssa.lib.managers.BatteryStateDetectManager;
import com.talnelia.ssa.lib.managers.ProgramModeManager;
import com.talnelia.ssa.lib.managers.ServerRequestManager;
import com.talnelia.ssa.lib.managers.SettingsManager;
import com.talnelia.ssa.lib.managers.StringManager;
import com.talnelia.ssa.lib.managers.interfaces.IStreamReceiver;
import com.talnelia.ssa.lib.menu.MenuItemVisibleCalcUtil;
import com.talnelia.ssa.lib.renderers.data.FrequencyMerge;
import com.talnelia.ssa.lib.utils.Util;
import com.talnelia.ssa.lib.utils.geometry.GuiGeometryUtil;
import com.talnelia.ssa.lib.utils.log.Log;
import com.talnelia.ssa.managers.AccountManager;
import com.talnelia.ssa.managers.DataManager;
import com.talnelia.ssa.managers.DesktopSettingsManager;
import com.talnelia.ssa.managers.DialogManager;
import com.talnelia.ssa.managers.MenuManager;
import com.talnelia.ssa.menu.components.KeyBoardButton;
import com.talnelia.ssa.menu.enums.Colors;
import com.talnelia.ssa.models.BatteryModel;
import com.talnelia.ssa.providers.GuiGeometryUtilProvider;
import com.talnelia.ssa.providers.LogProvider;
import com.talnelia.ssa.providers.StringManagerProvider;
import com.talnelia.ssa.providers.dataProviders.bluetooth.BluetoothDataProvider;
import com.talnelia.ssa.providers.dataProviders.usb.UsbDataProvider;
import com.talnelia.ssa.utils.Base64Util;
import com.talnelia.ssa.utils.GuiUtils;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLProfile;
import com.jogamp.opengl.awt.GLCanvas;
import com.jogamp.opengl.util.FPSAnimator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.ColorUIResource;

import org.apache.commons.io.FilenameUtils;

/**
 * Acts as both the frame's content pane and the stream receiver registered with DataManager; the
 * live instance is reachable through instance() once init has run.
 */
public class MainActivity extends JPanel implements IStreamReceiver
{
    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Period in milliseconds of the battery icon timer task. Each run posts its work to the Swing
     * event thread, so icons are re-evaluated about a hundred times a second.
     */
    private static final long UPDATE_BATTERY_ICON_TASK_TIME_OUT = 10;

    /**
     * Normal and faded colours for the bottom parameter titles and values. Each fade colour is its
     * normal colour at half brightness: titles go from 1.0 to 0.5 grey, and the value blue
     * 0.2/0.7/0.9 becomes 0.1/0.35/0.45. fade applies them.
     */
    private Color paramTitleColor = new Color(1.0f, 1.0f, 1.0f, 1.0f);
    private Color paramTitleFadeColor = new Color(0.5f, 0.5f, 0.5f, 1.0f);
    private Color paramValueColor = new Color(0.2f, 0.7f, 0.9f, 1.0f);
    private Color paramValueFadeColor = new Color(0.1f, 0.35f, 0.45f, 1.0f);

	/**
	 * Static so createAndShowGUI can assign it before init runs; init reads it for the window icon
	 * and title, and the device dialogs centre on it.
	 */
	private static JFrame _frame = null;

    private GLCanvas _glCanvas;
    /**
     * Shows the joined names of the connected device types, or the app name when none is
     * connected; the program mode handler rewrites it.
     */
    private JTextPane _connectedDeviceNameTextView;
	private DesktopSettingsManager _settingsManager;
	private DataManager _dataManager;
	private MenuManager _menuManager;
	private StringManagerProvider _stringManagerProvider;
	
	private JPanel _toolBarPanel;
	private JPanel _leftToolBarPanel;
    private JPanel _centralToolBarPanel;
    private JPanel _rightToolBarPanel;

    private SpringLayout _mainPanelSpringLayout;
	private JPanel _mainPanel;
	private JPanel _menuPanel;
	private JButton _menuButton;
	private JPanel _graphPanel;		

    /**
     * Each battery model pairs a toolbar icon button with its animation state. A matching
     * JTextArea label is only made visible when more than one device battery is shown.
     */
    private BatteryModel _analyzerBatteryModel;
    private JTextArea _analyzerBatteryLabel;
    private BatteryModel _generatorBatteryModel;
    private JTextArea _generatorBatteryLabel;
	private BatteryModel _trackingGeneratorBatteryModel;
	private JTextArea _trackingGeneratorBatteryLabel;
	private BatteryModel _trackingGeneratorBPBatteryModel;
	private JTextArea _trackingGeneratorBPBatteryLabel;
	private BatteryModel _trackingGeneratorCalibratorBatteryModel;
	private JTextArea _trackingGeneratorCalibratorBatteryLabel;
	private BatteryModel _trackingGeneratorWithoutAmplifierBatteryModel;
	private JTextArea _trackingGeneratorWithoutAmplifierBatteryLabel;
	private BatteryModel _universalDeviceBatteryModel;
	private JTextArea _universalDeviceBatteryLabel;
	private BatteryModel _universalCalibratorDeviceBatteryModel;
	private JTextArea _universalCalibratorDeviceBatteryLabel;
	/**
	 * Connection buttons whose visibility and icon follow the stored Bluetooth and USB states in
	 * updateConnectionMenu.
	 */
	private JButton _bluetoothButton;
    private JButton _usbButton;

    private JPanel _refLevelPanel;
    private JPanel _attPanel;
	/**
	 * Six panes each, one per frequency-merge range. Pane 0 also serves the single-value case, and
	 * the other five are hidden then.
	 */
	protected ArrayList<JTextPane> _refTextViewArrayList;
	protected ArrayList<JTextPane> _attTextViewArrayList;
	private JPanel _scalePanel;
	private JTextPane _scaleValueTextPane;
	private JPanel _refOffsetPanel;
	private JTextPane _refOffsetValueTextPane;
	private JPanel _freqOffsetPanel;
    private JTextPane _freqOffsetValueTextPane;
    /**
     * Title and value areas of the bottom parameter row; fade recolours all twelve of them.
     */
    private JTextArea _startTitleTextPane;
    private JTextArea _startValueTextPane;
    private JTextArea _spanTitleTextPane;
    private JTextArea _spanValueTextPane;

    private JTextArea _centerTitleTextPane;
    private JTextArea _centerValueTextPane;

    private JTextArea _rbwTitleTextPane;
    private JTextArea _rbwValueTextPane;

    private JTextArea _stopTitleTextPane;
    private JTextArea _stopValueTextPane;

    private JTextArea _swpTitleTextPane;
    private JTextArea _swpValueTextPane;
	/**
	 * Status label in the centre of the toolbar, filled by _updateInfoLabelMessageHandler.
	 */
	private JTextArea _buttonLinearLayoutTextView;
	/**
	 * Scan control buttons in the toolbar centre. All four start hidden and are shown or hidden by
	 * the service, menu and program-mode handlers.
	 */
	private KeyBoardButton _restartButton;
	private KeyBoardButton _singleScanButton;
	private KeyBoardButton _runScanButton;
	private KeyBoardButton _stopButton;
    /**
     * Header text naming the loaded file or frequency merge file, set through
     * updateLoadedFileNameTextView.
     */
    private JTextPane _loadedFileNameTextView;

    /**
     * _isMenuOpened tells whether the side menu is open; _menuCoverGraph tells whether an open
     * menu lies over the graph instead of pushing it to the right.
     */
    private boolean _isMenuOpened = true;
    private boolean _menuCoverGraph = false;
	/**
	 * Static flag set by the first connection message processed while the toolbar buttons exist.
	 * Until then, messages go to _connectionMessages.
	 */
	private static boolean _menuInit = false;
    /**
     * Last Bluetooth (0..3) and USB (5..8) connection states from DataManager, or -1 until the
     * first message of each kind arrives.
     */
    private int _bluetoothAvailableState;
    private int _usbAvailableState;
    /**
     * Whether either transport counted as connected at the last updateConnectionMenu call. A
     * change from true to false resets device parameters.
     */
    private boolean _connected = false;
	/**
	 * Static list of connection messages that arrived before the toolbar buttons were created.
	 */
	private static ArrayList<ConnectionMessage> _connectionMessages;	
	/**
	 * Static timer that runs _updateBatteryIconTask.
	 */
	private static Timer _updateBatteryTime;
	/**
	 * Milliseconds between blink or charge animation frames of a battery icon. With the 10 ms
	 * timer, a frame changes about every 50 ticks.
	 */
	private long _batteryMaxUpdateTime = 500;
	/**
	 * Marker id to edit once the menu finishes opening; -1 means no edit is pending.
	 */
	private int _waitToEditMarker = -1;
	/**
	 * Draws the graph and receives stream data, file actions and calibration commands from this
	 * panel.
	 */
	private SavableGraphRenderer _graphRenderer;
	/**
	 * File name requested by the menu and loaded the next time onMenuClosed runs; it is reset to
	 * an empty string after use.
	 */
	private String _loadFileName;
	
	/**
	 * Current menu panel width (0, 300 or 600 px) and the graph panel's x offset (0 or 300 px).
	 * They are kept so the input panel can resize the menu without moving the graph.
	 */
	private int _menuWidth;
	private int _graphStart;

	/**
	 * Wires the whole window; it runs from createAndShowGUI after _frame is assigned, because the
	 * first steps read _frame. The order matters. The settings and string managers come first
	 * because the renderer, the UI builders and the labels read them. createUI must precede
	 * MenuManager.initMenu and the canvas add, because both use panels it creates.
	 */
	private void init(GLCanvas glCanvas)
	{
        _glCanvas = glCanvas;
		URL url = getClass().getResource("res/drawable/icon.png");
		ImageIcon frameIcon = new ImageIcon(url);
		_frame.setIconImage(frameIcon.getImage());
		// Makes the button focus highlight fully transparent (alpha 0) for Swing buttons, which
		// covers the toolbar and scan buttons.
		UIManager.put("Button.focus", new ColorUIResource(new Color(0, 0, 0, 0)));
		// Clears the shared ANDROID flag before the desktop settings manager is created.
		SettingsManager.ANDROID = false;
		_settingsManager = new DesktopSettingsManager();
		_stringManagerProvider = new StringManagerProvider();
		// The language is set on the provider before it is installed, since every label read
		// through StringManager below depends on it.
		_stringManagerProvider.setLanguage(_settingsManager.getLanguage());
		StringManager.instance().initStringManagerProvider(_stringManagerProvider);
		_graphRenderer = new SavableGraphRenderer();
        // The renderer receives GL, click, motion and wheel events from the canvas, so it handles
        // both drawing and pointer input on the graph.
        _glCanvas.addGLEventListener(_graphRenderer);
        _glCanvas.addMouseListener(_graphRenderer);
        _glCanvas.addMouseMotionListener(_graphRenderer);
        _glCanvas.addMouseWheelListener(_graphRenderer);
        _graphRenderer.init(_settingsManager, _rendererMessageHandler);
		_graphRenderer.initServiceHandler(_serviceMessageHandler, _updateInfoLabelMessageHandler);
		_graphRenderer.load(false);
		_frame.setTitle(StringManager.instance().getString("app_name"));
		MenuItemVisibleCalcUtil.init(_settingsManager);
		createUI();
		// Static tuning values of the shared region and marker managers, set before the data
		// manager and menu are built.
		GraphViewRegionsManager.REGION_LEVEL_DELTA = 3;
		GraphViewMarkersManager.TABLE_LEVEL_DELTA = 2;
		GraphViewMarkersManager.MARKER_TABLE_FULL_LABEL_WIDTH_DELTA = 1.15f;
		GraphViewMarkersManager.MARKER_NAME_LENGTH_DELTA = 1.4f;
		_dataManager = new DataManager();
		_dataManager.init(_settingsManager);
	
		Handler connectionStateHandler = new Handler(message ->
		{
			// Maps DataManager's connection codes to a transport. Codes 0..3 become Bluetooth
			// messages (type 0) and codes 5..8 become USB messages (type 1). Any other code, such
			// as 4, is ignored but still reported as handled.
			switch (message.what)
			{
				// Bluetooth connection states
				case 0:
				case 1:
				case 2:
				case 3:

					processConnectionMessage(new ConnectionMessage(0, message.what));
					
					break;

				// USB connection states
				case 5:
				case 6:
				case 7:
				case 8:

					processConnectionMessage(new ConnectionMessage(1, message.what));
					
					break;
			}

			return true;
		});
		
		_dataManager.addConnectionStateHandler(connectionStateHandler);
		// Connection checks start after the handler is attached, so the handler is already in
		// place for the first state they report.
		_dataManager.startCheckConnectionsTask();
		_settingsManager.initDataManager(_dataManager);
		_settingsManager.initViewInfoChangedHandler(_viewInfoChangedHandler);
		_settingsManager.addTrackingGeneratorStateChangeHandler(_trackingGeneratorStateChangeHandler);
		// Both transport providers are attached to DataManager; the Bluetooth one also gets the
		// settings manager.
		BluetoothDataProvider bluetoothDataProvider = new BluetoothDataProvider();
		bluetoothDataProvider.initSettingsManager(_settingsManager);
		_dataManager.setBluetoothDataProvider(bluetoothDataProvider);
		UsbDataProvider usbDataProvider = new UsbDataProvider(_dataManager);
		_dataManager.setUsbDataProvider(usbDataProvider);
		ServerRequestManager.instance().initDataManager(_dataManager);
		LogProvider logProvider = new LogProvider();
		Log.initLogProvider(logProvider);
		GuiGeometryUtilProvider guiGeometryUtilProvider = new GuiGeometryUtilProvider();
		GuiGeometryUtil.getInstance().setProvider(guiGeometryUtilProvider);
		// -1 marks that no connection message has arrived yet. updateConnectionMenu matches none
		// of its cases for -1.
		_bluetoothAvailableState = -1;
		_usbAvailableState = -1;

		// The static list is created only once and collects connection messages that arrive before
		// the toolbar buttons exist.
		if(_connectionMessages == null)
			_connectionMessages = new ArrayList<>();

		// Published here, so instance() returns null until init has reached this line.
		_instance = this;

		if(_updateBatteryTime == null)
			_updateBatteryTime = new Timer();
		else
			_updateBatteryTime.cancel();

		try
		{
			// Runs _updateBatteryIconTask at once and then every 10 ms. A failure to schedule is
			// logged rather than thrown.
			_updateBatteryTime.schedule(_updateBatteryIconTask, 0, UPDATE_BATTERY_ICON_TASK_TIME_OUT);
		}
		catch (Exception e)
		{
			Log.e(TAG, e);
		}

		// An overlaying menu always starts closed; otherwise the saved open state is restored.
		// With cover on, the result is false whatever was saved. With cover off and a saved true,
		// it is true.
		_menuCoverGraph = _settingsManager.getMenuCoverGraph();
		_isMenuOpened = !_menuCoverGraph && _settingsManager.getIsMenuOpened();
		updateMenuState(_isMenuOpened);
		_settingsManager.initMenuCoverGraphChangedHandler(_menuCoverGraphChangedHandler);
		// One handler serves three split-view related events and re-evaluates both side parameter
		// panels each time.
		_settingsManager.addShowPanelOnSplitViewChangeHandler(_showPanelOnSplitViewChangeHandler);
		_settingsManager.addFrequencyMergesSplitViewUpdatedEventHandler(_showPanelOnSplitViewChangeHandler);
		_settingsManager.addActiveFrequencyMergeChangeHandler(_showPanelOnSplitViewChangeHandler);
		BatteryStateDetectManager.getInstance().init(_settingsManager);
		Runnable updateViewInfoRunnable = this::updateViewInfo;
		// Deferred because updateViewInfo dereferences _menuManager, which is created further
		// down. The runnable runs after init returns, on the same event thread.
		SwingUtilities.invokeLater(updateViewInfoRunnable);
		AccountManager accountManager = new AccountManager();
		Base64Util base64Util = new Base64Util();
		ServerRequestManager.instance().initSettingsManager(_settingsManager);
		ServerRequestManager.instance().initDialogManager(DialogManager.instance());
		ServerRequestManager.instance().initAccountManager(accountManager);
		ServerRequestManager.instance().initBase64Util(base64Util);
		ServerRequestManager.instance().initMenuMessageHandler(_updateManagerMessageHandler);
		// The menu structure comes from a JSON string resource and is built into _menuPanel, which
		// createUI has already created.
		String menuJsonString = StringManager.instance().getString("menu_json");
		_menuManager = new MenuManager();
		_menuManager.initMenu(menuJsonString, _menuPanel, _settingsManager);
		_menuManager.initHandler(_menuMessageHandler);
		_menuManager.setIsOpen(_isMenuOpened);

		// Calls startStreamTack and registers this panel as the stream receiver only when none is
		// registered yet.
		if(_dataManager != null)
		{
			_dataManager.startStreamTack();
			
			if(!_dataManager.haveStreamReceiver())
				_dataManager.initStreamReceiver(this);
		}

		// Added without a constraint, so BorderLayout puts it in CENTER in place of the empty
		// placeholder panel from createGraphPanel.
		_graphPanel.add(_glCanvas);

        // Program mode is a bit set of connected device types
        ProgramModeManager.getInstance().addProgramModeChangedHandler(new Handler(message -> {
            // Logs the mode only when it equals a single flag value. Combinations such as 10 (2 |
            // 8) match no case and are not logged.
            int programMode = ProgramModeManager.getInstance().getProgramMode();
            switch (programMode) {
                case 1:
                    Log.i("MainActivity", "ProgramModeEnum.NONE");
                    break;
                case 2:
                    Log.i("MainActivity", "ProgramModeEnum.ANALYZER");
                    break;
                case 4:
                    Log.i("MainActivity", "ProgramModeEnum.GENERATOR");
                    break;
                case 8:
                    Log.i("MainActivity", "ProgramModeEnum.TRACKING_GENERATOR");
                    break;
                case 16:
                    Log.i("MainActivity", "ProgramModeEnum.TRACKING_GENERATOR_BP");
                    break;
                case 32:
                    Log.i("MainActivity", "ProgramModeEnum.TRACKING_GENERATOR_CALIBRATOR");
                    break;
                case 64:
                    Log.i("MainActivity", "ProgramModeEnum.TRACKING_GENERATOR_WITHOUT_AMPLIFIER");
                    break;
                case 128:
                    Log.i("MainActivity", "ProgramModeEnum.UNIVERSAL_DEVICE");
                    break;
                case 256:
                    Log.i("MainActivity", "ProgramModeEnum.UNIVERSAL_CALIBRATOR_DEVICE");
                    break;
            }
            // Joins the names of all set flags with " + " in bit order. Mode 10 has bits 2 and 8,
            // giving the analyzer name, " + ", then the tracking generator name. Mode 1 sets none
            // of these bits, so the app name is shown instead.
            StringBuilder builder = new StringBuilder();

            if ((programMode & 2) != 0) {
                builder.append(StringManager.instance().getString("analyzer_device_name"));
            }
            if ((programMode & 4) != 0) {
                if (!builder.toString().isEmpty())
                    builder.append(" + ");
                builder.append(StringManager.instance().getString("generator_device_name"));
            }
            if ((programMode & 8) != 0) {
                if (!builder.toString().isEmpty())
                    builder.append(" + ");
                builder.append(StringManager.instance().getString("tracking_generator_device_name"));
            }
            if ((programMode & 0x10) != 0) {
                if (!builder.toString().isEmpty())
                    builder.append(" + ");
                builder.append(StringManager.instance().getString("tracking_generator_bp_device_name"));
            }
            if ((programMode & 0x20) != 0) {
                if (!builder.toString().isEmpty())
                    builder.append(" + ");
                builder.append(StringManager.instance().getString("tracking_generator_calibrator_device_name"));
            }
            if ((programMode & 0x40) != 0) {
                if (!builder.toString().isEmpty())
                    builder.append(" + ");
                builder.append(StringManager.instance().getString("tracking_generator_without_amplifier_device_name"));
            }
            if ((programMode & 0x80) != 0) {
                if (!builder.toString().isEmpty())
                    builder.append(" + ");
                builder.append(StringManager.instance().getString("universal_device_name"));
            }
            if ((programMode & 0x100) != 0) {
                if (!builder.toString().isEmpty())
                    builder.append(" + ");
                builder.append(StringManager.instance().getString("universal_calibrator_device_name"));
            }
            String text = builder.toString();
            if (text.isEmpty())
                _connectedDeviceNameTextView.setText(StringManager.instance().getString("app_name"));
            else
                _connectedDeviceNameTextView.setText(text);
            // With a device present, an active auto peak, multi-peak or signal-track mode makes
            // the stop button visible. With mode 1, hideServiceButtons hides both restart and stop
            // unconditionally.
            if (programMode != 1) {
                if (_settingsManager != null) {
                    if (
                            _settingsManager.getAutoPeak() ||
                                    _settingsManager.getAutoMultiPeak() ||
                                    _settingsManager.getAutoSignalTrack()) {
                        showStopButton();
                    }
                }
            } else {
                hideServiceButtons();
            }

            // The RBW text is fixed per device family and checked in this order: any tracking
            // generator flag first, then a universal flag, else the default. Mode 0x88 has bit 8,
            // so it shows 250 kHz although bit 0x80 is also set.
            if ((programMode & 8) != 0 ||
                    (programMode & 0x10) != 0 ||
                    (programMode & 0x20) != 0 ||
                    (programMode & 0x40) != 0) {
                _rbwValueTextPane.setText("250 kHz");
            } else if ((programMode & 0x80) != 0 ||
                    (programMode & 0x100) != 0) {
                _rbwValueTextPane.setText("200 kHz");
            } else {
                _rbwValueTextPane.setText("570 kHz");
            }
            return true;
        }));

        // A second timer requests garbage collection every 30000 ms, with the first run
        // immediately.
        Timer time = new Timer();

        TimerTask updateValueTask = new TimerTask() {
            @Override
            public void run()
            {
                System.gc();
            }
        };

        time.schedule(updateValueTask, 0, 30000);
	}

	/**
	 * Puts the toolbar at NORTH and, in CENTER, a SpringLayout panel whose two children, menu and
	 * graph, are positioned by springs in updateMenuState. The final call sizes them for the
	 * current _isMenuOpened.
	 */
	private void createUI()
	{
		setLayout(new BorderLayout());
		createToolBarPanel();
		_mainPanel = new JPanel();
		_mainPanel.setBackground(Color.BLACK);
		// SpringLayout lets updateMenuState give the menu a fixed width while the graph takes the
		// rest of the panel width.
		_mainPanelSpringLayout = new SpringLayout();
		_mainPanel.setLayout(_mainPanelSpringLayout);
		_menuPanel = new JPanel(new BorderLayout());
		_menuPanel.setBackground(Color.WHITE);
		_graphPanel = createGraphPanel();
		_graphPanel.setBackground(Color.BLACK);
		_mainPanel.add(_menuPanel);
		_mainPanel.add(_graphPanel);
		add(_mainPanel, BorderLayout.CENTER);
		updateMenuState(_isMenuOpened);
	}

	/**
	 * Builds three toolbar regions. The left one holds the menu button, the connected-device name
	 * and the loaded-file name. The centre one holds the status label and the scan buttons. The
	 * right one holds the battery icons, followed by the Bluetooth and USB buttons.
	 */
	private void createToolBarPanel()
	{
		_toolBarPanel = new JPanel(new BorderLayout());
		_toolBarPanel.setBackground(Color.BLACK);
		_leftToolBarPanel = new JPanel(new FlowLayout());
		_leftToolBarPanel.setBackground(Color.BLACK);
		Border leftToolBarPanelBorder = _leftToolBarPanel.getBorder();
		Border leftToolBarPanelMargin = new EmptyBorder(10, 20, 10, 20);
		// Wraps the existing border with padding of 10 px top and bottom and 20 px left and right.
		_leftToolBarPanel.setBorder(new CompoundBorder(leftToolBarPanelBorder, leftToolBarPanelMargin));
        _centralToolBarPanel = new JPanel(new BorderLayout());
        _centralToolBarPanel.setOpaque(false);
        Border centralToolBarPanelBorder = _centralToolBarPanel.getBorder();
        Border centralToolBarPanelMargin = new EmptyBorder(10, 0, 10, 0);
        _centralToolBarPanel.setBorder(new CompoundBorder(centralToolBarPanelBorder, centralToolBarPanelMargin));
        createTopButtonPanel(_centralToolBarPanel);
		_rightToolBarPanel = new JPanel(new FlowLayout());
		_rightToolBarPanel.setBackground(Color.BLACK);
		Border rightToolBarPanelBorder = _rightToolBarPanel.getBorder();
		Border rightToolBarPanelMargin = new EmptyBorder(10, 20, 10, 20);
		_rightToolBarPanel.setBorder(new CompoundBorder(rightToolBarPanelBorder, rightToolBarPanelMargin));
		_toolBarPanel.add(_leftToolBarPanel, BorderLayout.WEST);
        _toolBarPanel.add(_centralToolBarPanel, BorderLayout.CENTER);
        _toolBarPanel.add(_rightToolBarPanel, BorderLayout.EAST);
		// The menu button icon is 30x20; the other toolbar buttons use the 40x40 default.
		_menuButton = createToolBarButton("res/drawable/ic_drawer.png", 30, 20);
		_leftToolBarPanel.add(_menuButton, BorderLayout.WEST);
		_connectedDeviceNameTextView = new JTextPane();
		_connectedDeviceNameTextView.setFont(_connectedDeviceNameTextView.getFont().deriveFont(20.0f));
        _connectedDeviceNameTextView.setEditable(false);
        _connectedDeviceNameTextView.setFocusable(false);
		_connectedDeviceNameTextView.setBackground(Color.BLACK);
		_connectedDeviceNameTextView.setForeground(Colors.MENU_ITEM_COLOR);
		_connectedDeviceNameTextView.setText(StringManager.instance().getString("app_name"));
		_leftToolBarPanel.add(_connectedDeviceNameTextView, BorderLayout.CENTER);
        _loadedFileNameTextView = new JTextPane();
        _loadedFileNameTextView.setFont(_loadedFileNameTextView.getFont().deriveFont(18.0f));
        _loadedFileNameTextView.setEditable(false);
        _loadedFileNameTextView.setFocusable(false);
        _loadedFileNameTextView.setBackground(Color.BLACK);
        _loadedFileNameTextView.setForeground(Colors.MENU_ITEM_COLOR);
        _leftToolBarPanel.add(_loadedFileNameTextView, BorderLayout.EAST);
	    // Each battery model starts at state 0 with the battery_0 icon;
	    // setUpdateBatteryIconOnConnected changes the state and icon later.
	    _analyzerBatteryModel = new BatteryModel();
	    _analyzerBatteryModel.batteryIndicatorMenuItem = createToolBarButton("res/drawable/battery_0_icon.png");
	    _analyzerBatteryModel.currentBatteryState = 0;
	    _generatorBatteryModel = new BatteryModel();
	    _generatorBatteryModel.batteryIndicatorMenuItem = createToolBarButton("res/drawable/battery_0_icon.png");
	    _generatorBatteryModel.currentBatteryState = 0;
	    _trackingGeneratorBatteryModel = new BatteryModel();
        _trackingGeneratorBatteryModel.batteryIndicatorMenuItem = createToolBarButton("res/drawable/battery_0_icon.png");
        _trackingGeneratorBatteryModel.currentBatteryState = 0;
        _trackingGeneratorBPBatteryModel = new BatteryModel();
        _trackingGeneratorBPBatteryModel.batteryIndicatorMenuItem = createToolBarButton("res/drawable/battery_0_icon.png");
        _trackingGeneratorBPBatteryModel.currentBatteryState = 0;
        _trackingGeneratorCalibratorBatteryModel = new BatteryModel();
        _trackingGeneratorCalibratorBatteryModel.batteryIndicatorMenuItem = createToolBarButton("res/drawable/battery_0_icon.png");
        _trackingGeneratorCalibratorBatteryModel.currentBatteryState = 0;
        _trackingGeneratorWithoutAmplifierBatteryModel = new BatteryModel();
        _trackingGeneratorWithoutAmplifierBatteryModel.batteryIndicatorMenuItem = createToolBarButton("res/drawable/battery_0_icon.png");
        _trackingGeneratorWithoutAmplifierBatteryModel.currentBatteryState = 0;
        _universalDeviceBatteryModel = new BatteryModel();
        _universalDeviceBatteryModel.batteryIndicatorMenuItem = createToolBarButton("res/drawable/battery_0_icon.png");
        _universalDeviceBatteryModel.currentBatteryState = 0;
        // Icons are added in a fixed order that differs from creation order. The tracking
        // generator calibrator icon comes last, just before the Bluetooth and USB buttons.
        _rightToolBarPanel.add(_analyzerBatteryModel.batteryIndicatorMenuItem);
	    _rightToolBarPanel.add(_generatorBatteryModel.batteryIndicatorMenuItem);
	    _rightToolBarPanel.add(_trackingGeneratorBatteryModel.batteryIndicatorMenuItem);
	    _rightToolBarPanel.add(_trackingGeneratorBPBatteryModel.batteryIndicatorMenuItem);
        _rightToolBarPanel.add(_trackingGeneratorWithoutAmplifierBatteryModel.batteryIndicatorMenuItem);
        _rightToolBarPanel.add(_universalDeviceBatteryModel.batteryIndicatorMenuItem);
		_rightToolBarPanel.add(_trackingGeneratorCalibratorBatteryModel.batteryIndicatorMenuItem);
		_bluetoothButton = createToolBarButton("res/drawable/ic_action_device_access_bluetooth_searching.png");
		_rightToolBarPanel.add(_bluetoothButton);
		_usbButton = createToolBarButton("res/drawable/ic_action_usb.png");
		_rightToolBarPanel.add(_usbButton);
		_bluetoothButton.addActionListener(e -> onBluetoothButtonClick());
        _usbButton.addActionListener(e -> onUsbButtonClick());
		_menuButton.addActionListener(e -> onMenuButtonClick());
		add(_toolBarPanel, BorderLayout.NORTH);
	}
	
	private JButton createToolBarButton(String buttonIconPath)
	{
		return createToolBarButton(buttonIconPath, 40, 40);
	}
	
	/**
	 * Produces an icon-only, borderless, transparent, non-focusable button whose icon
	 * setButtonIcon scales to width x height.
	 */
	private JButton createToolBarButton(String buttonIconPath, int width, int height)
	{
		JButton result = new JButton();
		result.setText("");
		setButtonIcon(result, buttonIconPath, width, height);
		result.setBorder(BorderFactory.createEmptyBorder());
		result.setContentAreaFilled(false);
		result.setFocusable(false);
		return result;
	}
	
	private void setButtonIcon(JButton button, String buttonIconPath)
	{
		setButtonIcon(button, buttonIconPath, 40, 40);
	}
	
	/**
	 * Loads the image from a resource path relative to this class's package and scales it
	 * smoothly. On an IOException the path and error are logged, and the button keeps whatever
	 * icon it had.
	 */
	private void setButtonIcon(JButton button, String buttonIconPath, int width, int height)
	{
        try
        {
            Image buttonImage = ImageIO.read(getClass().getResource(buttonIconPath));
            Image newImg = buttonImage.getScaledInstance(width, height, Image.SCALE_SMOOTH);
            button.setIcon(new ImageIcon(newImg));
        }
        catch (IOException e)
        {
	        Log.i(TAG, "setButtonIcon(" + buttonIconPath + ")");
			Log.e(TAG, e);
        }
	}

    /**
     * Builds the centre toolbar: a read-only status label in CENTER and a row of four scan buttons
     * at EAST.
     */
    private void createTopButtonPanel(JPanel container)
	{
		_buttonLinearLayoutTextView = new JTextArea();
		_buttonLinearLayoutTextView.setBackground(Color.BLACK);
		_buttonLinearLayoutTextView.setForeground(Colors.MENU_ITEM_COLOR);
        _buttonLinearLayoutTextView.setFocusable(false);
        _buttonLinearLayoutTextView.setEditable(false);
		_buttonLinearLayoutTextView.setFont(_buttonLinearLayoutTextView.getFont().deriveFont(18.0f));
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
		JPanel labelPanel = new JPanel(new GridBagLayout());
		labelPanel.setOpaque(false);
		labelPanel.add(_buttonLinearLayoutTextView);

		_restartButton = new KeyBoardButton();
        _singleScanButton = new KeyBoardButton();
        _runScanButton = new KeyBoardButton();
        _stopButton = new KeyBoardButton();

        initTopButtonPanelButtonPanel(_restartButton, StringManager.instance().getString("restart_button_label"), e -> onRestartButtonClick());
        initTopButtonPanelButtonPanel(_singleScanButton, StringManager.instance().getString("single_scan_button_label"), e -> onSingleScanButtonClick());
        initTopButtonPanelButtonPanel(_runScanButton, StringManager.instance().getString("run_scan_button_label"), e -> onRunScanButtonClick());
        initTopButtonPanelButtonPanel(_stopButton, StringManager.instance().getString("stop_button_label"), e -> onStopButtonClick());

        JPanel buttonsPanel = new JPanel(new GridBagLayout());
        buttonsPanel.setOpaque(false);

        // Each button gets 7 px above and below and 10 px on its left. gridx 0..3 puts the buttons
        // in one row in the order restart, single scan, run, stop.
        gridBagConstraints.insets = new Insets(7, 10, 7, 0);
        gridBagConstraints.gridx = 0;
        buttonsPanel.add(_restartButton, gridBagConstraints);
        gridBagConstraints.gridx = 1;
        buttonsPanel.add(_singleScanButton, gridBagConstraints);
        gridBagConstraints.gridx = 2;
        buttonsPanel.add(_runScanButton, gridBagConstraints);
        gridBagConstraints.gridx = 3;
        buttonsPanel.add(_stopButton, gridBagConstraints);
        container.add(labelPanel, BorderLayout.CENTER);
        container.add(buttonsPanel, BorderLayout.EAST);

        // All four start hidden. showServiceButtons, showFreezeServiceButtons and showStopButton
        // reveal them as the renderer and menu report state.
        _restartButton.setVisible(false);
        _singleScanButton.setVisible(false);
        _runScanButton.setVisible(false);
        _stopButton.setVisible(false);
	}

    /**
     * Gives one scan button a 14 pt font, its title and its click listener.
     */
    private void initTopButtonPanelButtonPanel(KeyBoardButton button, String buttonTitle, ActionListener actionListener)
    {
        button.setFont(button.getFont().deriveFont(14.0f));
        button.setText(buttonTitle);
        button.addActionListener(actionListener);
    }

	/**
	 * Each scan button acts on the renderer immediately and defers the menu refresh to a later
	 * event-queue turn, after the renderer call has returned.
	 */
	private void onRestartButtonClick()
	{
	    if(_graphRenderer != null)
	        _graphRenderer.restartTracing();

        Runnable updateMenuManagerRunnable = () -> {
            if(_menuManager != null)
                _menuManager.update();
        };
        SwingUtilities.invokeLater(updateMenuManagerRunnable);
	}

    private void onSingleScanButtonClick()
    {
        if(_graphRenderer != null)
            _graphRenderer.singleScan();

        Runnable updateMenuManagerRunnable = () -> {
            if(_menuManager != null)
                _menuManager.update();
        };
        SwingUtilities.invokeLater(updateMenuManagerRunnable);
    }

    private void onRunScanButtonClick()
    {
        if(_graphRenderer != null)
            _graphRenderer.runScan();

        Runnable updateMenuManagerRunnable = () -> {
            if(_menuManager != null)
                _menuManager.update();
        };
        SwingUtilities.invokeLater(updateMenuManagerRunnable);
    }

    /**
     * Stop also re-runs hideServiceButtons, which hides buttons only when no averaging, hold or
     * auto mode still needs them, and then refreshes the status label and the menu.
     */
    private void onStopButtonClick()
    {
        if(_graphRenderer != null)
            _graphRenderer.stopAction();

        Runnable updateLabelRunnable = () -> {
            hideServiceButtons();

            if(_graphRenderer != null)
                _graphRenderer.updateInfoLabel();

            if(_menuManager != null)
                _menuManager.update();
        };

        SwingUtilities.invokeLater(updateLabelRunnable);
    }

	/**
	 * Graph panel: a parameter column at WEST, a three-column parameter row at SOUTH, and an empty
	 * placeholder at CENTER that init replaces with the GL canvas.
	 */
	private JPanel createGraphPanel()
	{
		JPanel result = new JPanel(new BorderLayout());
		JPanel leftParamPanel = new JPanel(new BorderLayout());
		JPanel bottomParamPanel = new JPanel(new GridLayout());
		JPanel graphCanvas = new JPanel();
		leftParamPanel.setBackground(Color.BLACK);
		bottomParamPanel.setBackground(Color.BLACK);
		result.add(leftParamPanel, BorderLayout.WEST);
		result.add(bottomParamPanel, BorderLayout.SOUTH);
		result.add(graphCanvas, BorderLayout.CENTER);
		createLeftParamPanel(leftParamPanel);
		createBottomParamPanel(bottomParamPanel);
		return result;
	}

	/**
	 * Builds the left column from top to bottom: reference levels, attenuation, scale, reference
	 * offset and frequency offset. Each is a panel at gridy 0..4 of one GridBagLayout.
	 */
	private void createLeftParamPanel(JPanel leftParamPanel)
	{
		_refLevelPanel = new JPanel(new GridBagLayout());
		_attPanel = new JPanel(new GridBagLayout());
		_scalePanel = new JPanel(new GridLayout(2, 1));
		_refOffsetPanel = new JPanel(new GridLayout(2, 1));
		_freqOffsetPanel = new JPanel(new GridLayout(2, 1));
		JTextPane refTextPane0 = new JTextPane();
        JTextPane refTextPane1 = new JTextPane();
        JTextPane refTextPane2 = new JTextPane();
        JTextPane refTextPane3 = new JTextPane();
        JTextPane refTextPane4 = new JTextPane();
        JTextPane refTextPane5 = new JTextPane();
        JTextPane attTextPane0 = new JTextPane();
        JTextPane attTextPane1 = new JTextPane();
        JTextPane attTextPane2 = new JTextPane();
        JTextPane attTextPane3 = new JTextPane();
        JTextPane attTextPane4 = new JTextPane();
        JTextPane attTextPane5 = new JTextPane();
        _refTextViewArrayList = new ArrayList<>();
        _refTextViewArrayList.add(refTextPane0);
        _refTextViewArrayList.add(refTextPane1);
        _refTextViewArrayList.add(refTextPane2);
        _refTextViewArrayList.add(refTextPane3);
        _refTextViewArrayList.add(refTextPane4);
        _refTextViewArrayList.add(refTextPane5);
        _attTextViewArrayList = new ArrayList<>();
        _attTextViewArrayList.add(attTextPane0);
        _attTextViewArrayList.add(attTextPane1);
        _attTextViewArrayList.add(attTextPane2);
        _attTextViewArrayList.add(attTextPane3);
        _attTextViewArrayList.add(attTextPane4);
        _attTextViewArrayList.add(attTextPane5);
		_scaleValueTextPane = new JTextPane();
		_refOffsetValueTextPane = new JTextPane();
		_freqOffsetValueTextPane = new JTextPane();
		JPanel paramsPanel = new JPanel(new GridBagLayout());
		paramsPanel.setBackground(Color.BLACK);
		// Only the first row of the ref and att panels gets a title. Rows 2..6 pass an empty title
		// and so add only a value pane.
		createLeftParamPanelItem(StringManager.instance().getString("ref_label"), "-30 dBm", _refLevelPanel, refTextPane0, 1);
        createLeftParamPanelItem("", "-30 dBm", _refLevelPanel, refTextPane1, 2);
        createLeftParamPanelItem("", "-30 dBm", _refLevelPanel, refTextPane2, 3);
        createLeftParamPanelItem("", "-30 dBm", _refLevelPanel, refTextPane3, 4);
        createLeftParamPanelItem("", "-30 dBm", _refLevelPanel, refTextPane4, 5);
        createLeftParamPanelItem("", "-30 dBm", _refLevelPanel, refTextPane5, 6);
        paramsPanel.add(_refLevelPanel, new GridBagConstraints(0, 0, 1, 1, 0,
                0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		createLeftParamPanelItem(StringManager.instance().getString("att_label"), "0 dB", _attPanel, attTextPane0, 1);
        createLeftParamPanelItem("", "0 dB", _attPanel, attTextPane1, 2);
        createLeftParamPanelItem("", "0 dB", _attPanel, attTextPane2, 3);
        createLeftParamPanelItem("", "0 dB", _attPanel, attTextPane3, 4);
        createLeftParamPanelItem("", "0 dB", _attPanel, attTextPane4, 5);
        createLeftParamPanelItem("", "0 dB", _attPanel, attTextPane5, 6);
        paramsPanel.add(_attPanel, new GridBagConstraints(0, 1, 1, 1, 0,
				0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		// Scale and the two offsets use a 2x1 GridLayout, so the title and the value fill its two
		// cells.
		createLeftParamPanelItem(StringManager.instance().getString("scale_label"), "10 dB", _scalePanel, _scaleValueTextPane);
        paramsPanel.add(_scalePanel, new GridBagConstraints(0, 2, 1, 1, 0,
				0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		createLeftParamPanelItem(StringManager.instance().getString("ref_offset_label"), "0 dB", _refOffsetPanel, _refOffsetValueTextPane);
        paramsPanel.add(_refOffsetPanel, new GridBagConstraints(0, 3, 1, 1, 0,
																0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		createLeftParamPanelItem(StringManager.instance().getString("frequency_offset_label"), "0 dB", _freqOffsetPanel, _freqOffsetValueTextPane);
        paramsPanel.add(_freqOffsetPanel, new GridBagConstraints(0, 4, 1, 1, 0,
                                                                 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		leftParamPanel.add(paramsPanel, BorderLayout.NORTH);
	}

	private void createLeftParamPanelItem(String titleString, String defaultValue, JPanel paramPanel, JTextPane valueTextPane)
	{
		createLeftParamPanelItem(titleString, defaultValue, paramPanel, valueTextPane, 0);
	}
	
	/**
	 * Places a title and a right-aligned value in paramPanel according to its layout. A
	 * GridBagLayout gets the title at gridy 0 and the value at gridy index. Any other layout gets
	 * 10 px padding and the two components in add order. For refTextPane3 with index 4, the value
	 * sits on the fifth row and no title is added, because the title string is empty.
	 */
	private void createLeftParamPanelItem(String titleString, String defaultValue, JPanel paramPanel, JTextPane valueTextPane, int index)
	{
		LayoutManager paramPanelLayoutManager = paramPanel.getLayout();
        paramPanel.setBackground(Color.BLACK);

		// Padding is added only for non-GridBag panels. The GridBag panels receive six calls each,
		// and every call would wrap one more border around the previous ones.
		if(!paramPanelLayoutManager.getClass().equals(GridBagLayout.class))
        {
            Border deviceAddressLabelBorder = paramPanel.getBorder();
            Border deviceAddressLabelMargin = new EmptyBorder(10, 10, 10, 10);
            paramPanel.setBorder(new CompoundBorder(deviceAddressLabelBorder, deviceAddressLabelMargin));
        }

        JTextArea titleTextArea = null;

		// An empty title means no title component at all, not an empty one.
		if(!titleString.isEmpty())
		{
		    titleTextArea = new JTextArea();
            titleTextArea.setText(titleString);
            titleTextArea.setBackground(Color.BLACK);
            titleTextArea.setForeground(new Color(51, 181, 229));
            titleTextArea.setFont(titleTextArea.getFont().deriveFont(18.0f));
            titleTextArea.setEditable(false);
            titleTextArea.setFocusable(false);
            titleTextArea.setLineWrap(true);
            titleTextArea.setWrapStyleWord(true);
		}

		JPanel valueTextPanel = new JPanel(new BorderLayout());
        valueTextPanel.setBackground(Color.BLACK);
		valueTextPane.setText(defaultValue);
		valueTextPane.setBackground(Color.BLACK);
		valueTextPane.setForeground(Color.WHITE);
		valueTextPane.setFont(valueTextPane.getFont().deriveFont(20.0f));
        valueTextPane.setEditable(false);
        valueTextPane.setFocusable(false);
		valueTextPanel.add(valueTextPane, BorderLayout.EAST);

        if(paramPanelLayoutManager.getClass().equals(GridBagLayout.class))
        {
            GridBagConstraints containerGridBagConstraints = new GridBagConstraints();
            containerGridBagConstraints.fill = GridBagConstraints.VERTICAL;
            containerGridBagConstraints.gridx = 0;
            containerGridBagConstraints.gridy = 0;
            containerGridBagConstraints.insets = new Insets(0, 0, 0, 5);
            if(titleTextArea != null)
                paramPanel.add(titleTextArea, containerGridBagConstraints);
            containerGridBagConstraints.gridy = index;
            paramPanel.add(valueTextPanel, containerGridBagConstraints);
        }
        else
        {
            if(titleTextArea != null)
                paramPanel.add(titleTextArea);
            paramPanel.add(valueTextPanel);
        }
	}

	/**
	 * Splits the bottom row into three equal columns through the panel's GridLayout. Each column
	 * holds two title/value pairs: start and span, center and RBW, stop and sweep. The RBW value
	 * starts empty and is filled by the program mode handler.
	 */
	private void createBottomParamPanel(JPanel bottomParamPanel)
	{
		JPanel leftPanel = new JPanel(new GridBagLayout());
		JPanel centerPanel = new JPanel(new GridBagLayout());
		JPanel rightPanel = new JPanel(new GridBagLayout());
        leftPanel.setBackground(Color.BLACK);
        centerPanel.setBackground(Color.BLACK);
        rightPanel.setBackground(Color.BLACK);
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.anchor = GridBagConstraints.NORTH;
		gridBagConstraints.fill = GridBagConstraints.NONE;
		gridBagConstraints.gridheight = 0;
		gridBagConstraints.gridwidth = 1;
		gridBagConstraints.gridx = -1;
		gridBagConstraints.gridy = -1;
		gridBagConstraints.insets = new Insets(0, 0, 0, 0);
		gridBagConstraints.ipadx = 0;
		gridBagConstraints.ipady = 0;
		gridBagConstraints.weightx = 0.0;
		gridBagConstraints.weighty = 0.0;
		bottomParamPanel.add(leftPanel, gridBagConstraints);
		bottomParamPanel.add(centerPanel, gridBagConstraints);
		bottomParamPanel.add(rightPanel, gridBagConstraints);
		_startTitleTextPane = new JTextArea();
		_startValueTextPane = new JTextArea();
        _spanTitleTextPane = new JTextArea();
        _spanValueTextPane = new JTextArea();
        _centerTitleTextPane = new JTextArea();
        _centerValueTextPane = new JTextArea();
        _rbwTitleTextPane = new JTextArea();
        _rbwValueTextPane = new JTextArea();
        _stopTitleTextPane = new JTextArea();
        _stopValueTextPane = new JTextArea();
        _swpTitleTextPane = new JTextArea();
        _swpValueTextPane = new JTextArea();
        createBottomParamPanelItem(leftPanel, _startTitleTextPane, StringManager.instance().getString("start_label"), _spanTitleTextPane, StringManager.instance().getString("span_label"), _startValueTextPane, "1.8 GHz", _spanValueTextPane, "100 MHz");
        createBottomParamPanelItem(centerPanel, _centerTitleTextPane, StringManager.instance().getString("center_label"), _rbwTitleTextPane, StringManager.instance().getString("rbw_label"), _centerValueTextPane, "1.85 GHz", _rbwValueTextPane, "");
        createBottomParamPanelItem(rightPanel, _stopTitleTextPane, StringManager.instance().getString("stop_label"), _swpTitleTextPane, StringManager.instance().getString("swp_label"), _stopValueTextPane, "1.9 GHz", _swpValueTextPane, "0 ms (0 pts)");
	}

	/**
	 * Puts two titles in one column and two values in the next. gridwidth 0 (REMAINDER) ends the
	 * row after each add, so the items stack. Titles are anchored EAST and values WEST, so the two
	 * columns meet in the middle.
	 */
	private void createBottomParamPanelItem(JPanel panel, JTextArea titleTextPane0, String title0, JTextArea titleTextPane1, String title1, JTextArea valueTextPane0, String defaultValue0, JTextArea valueTextPane1, String defaultValue1)
	{
		JPanel panel0 = new JPanel(new GridBagLayout());
		panel0.setBackground(Color.BLACK);
		JPanel panel0TitlePanel = new JPanel(new GridBagLayout());
		JPanel panel0ValuePanel = new JPanel(new GridBagLayout());
        panel0TitlePanel.setBackground(Color.BLACK);
        panel0ValuePanel.setBackground(Color.BLACK);
        initBottomParamPanelTitleTextPane(titleTextPane0, title0);
        initBottomParamPanelTitleTextPane(titleTextPane1, title1);
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.fill = GridBagConstraints.NONE;
		gridBagConstraints.gridheight = 1;
		gridBagConstraints.gridwidth = 0;
		gridBagConstraints.gridx = -1;
		gridBagConstraints.gridy = -1;
		gridBagConstraints.insets = new Insets(0, 0, 0, 0);
		gridBagConstraints.ipadx = 0;
		gridBagConstraints.ipady = 0;
		gridBagConstraints.weightx = 0.0;
		gridBagConstraints.weighty = 0.0;
		panel0TitlePanel.add(titleTextPane0, gridBagConstraints);
		panel0TitlePanel.add(titleTextPane1, gridBagConstraints);
        initBottomParamPanelValueTextPane(valueTextPane0, defaultValue0);
        initBottomParamPanelValueTextPane(valueTextPane1, defaultValue1);
		gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 0, 0, 0);
        panel0ValuePanel.add(valueTextPane0, gridBagConstraints);
        panel0ValuePanel.add(valueTextPane1, gridBagConstraints);
        panel0.add(panel0TitlePanel);
        panel0.add(panel0ValuePanel);
		panel.add(panel0);
	}

	private void initBottomParamPanelTitleTextPane(JTextArea titleTextArea, String title0)
	{
		titleTextArea.setText(title0);
		titleTextArea.setBackground(Color.BLACK);
		titleTextArea.setForeground(new Color(51, 181, 229));
		titleTextArea.setFont(titleTextArea.getFont().deriveFont(18.0f));
        titleTextArea.setEditable(false);
        titleTextArea.setFocusable(false);
		Border titleTextPaneBorder = titleTextArea.getBorder();
        Border titleTextPaneMargin = new EmptyBorder(0, 0, 0, 5);
        titleTextArea.setBorder(new CompoundBorder(titleTextPaneBorder, titleTextPaneMargin));
	}

	/**
	 * Values get a fixed 180x25 size, so the column keeps its width as the numbers change length.
	 */
	private void initBottomParamPanelValueTextPane(JTextArea valueTextArea, String defaultValue0)
	{
		valueTextArea.setText(defaultValue0);
		valueTextArea.setBackground(Color.BLACK);
		valueTextArea.setForeground(Color.WHITE);
		valueTextArea.setFont(valueTextArea.getFont().deriveFont(20.0f));
        valueTextArea.setEditable(false);
        valueTextArea.setFocusable(false);
        valueTextArea.setWrapStyleWord(false);
        Border valueTextPaneBorder = valueTextArea.getBorder();
        Border valueTextPaneMargin = new EmptyBorder(0, 5, 0, 0);
        valueTextArea.setBorder(new CompoundBorder(valueTextPaneBorder, valueTextPaneMargin));
		valueTextArea.setMinimumSize(new Dimension(180, 25));
        valueTextArea.setMaximumSize(new Dimension(180, 25));
        valueTextArea.setPreferredSize(new Dimension(180, 25));
	}

	/**
	 * The settings manager posts what 2 with the changed parameter name in the data bundle. Any
	 * exception from the refresh is logged and the message still counts as handled.
	 */
	private Handler _viewInfoChangedHandler = new Handler(message ->
	{
		switch (message.what)
		{
			case 2:

				String paramName = message.getData().getString("viewInfoParamName");

				try
				{
					updateViewInfo(paramName);
				}
				catch (Exception e)
				{
					Log.e(TAG, e);
				}

				break;
		}

		return true;
	});

	/**
	 * Refreshes every named parameter in turn; margin, which updateViewInfo(String) treats
	 * specially, is not among them.
	 */
	private void updateViewInfo()
	{
		updateViewInfo("ref");
		updateViewInfo("att");
		updateViewInfo("refOffset");
		updateViewInfo("scale");
		updateViewInfo("frequencyOffset");
		updateViewInfo("start");
		updateViewInfo("span");
		updateViewInfo("center");
		updateViewInfo("swp");
	}

    /**
     * Returns true when all values in the list are numerically equal, using Long.MIN_VALUE as the
     * marker for no previous value and stopping at the first mismatch. Empty and one-item lists
     * return true. For [5, 5, 7], prev becomes 5, the second 5 matches, and 7 fails, so the result
     * is false.
     */
    private boolean itemsEquals(ArrayList<Long> items)
    {
        boolean result = true;
        Long prevValue = Long.MIN_VALUE;

        for(int i = 0; i < items.size() && result; i++)
        {
            if(prevValue == Long.MIN_VALUE)
                prevValue = items.get(i);
            else
                result = prevValue.compareTo(items.get(i)) == 0;
        }

        return result;
    }

    /**
     * Refreshes the pane or panes for one parameter name; an unknown name only triggers the menu
     * refresh. An open menu is told first, except for swp and margin changes. _menuManager is read
     * without a null check, so it must already exist.
     */
    private void updateViewInfo(String paramName)
    {
        if(_menuManager.getIsOpen() && !paramName.contentEquals("swp") && !paramName.contentEquals("margin"))
            _menuManager.onUpdateViewInfo();

        FrequencyMerge activeFrequencyMerge = _settingsManager.getActiveFrequencyMerge();

        switch (paramName)
        {
            case "ref":

	            // During an SWR measurement on a normalized tracking generator, the reference
	            // level is hidden entirely.
	            if(_settingsManager.getTrackingGenerator() && _settingsManager.getTrackingSettings().isTrackingGeneratorModeNormalized() && _settingsManager.getTrackingSettings().isSwrMeasurementInProcess())
	            {
		            if(_refLevelPanel != null)
			            _refLevelPanel.setVisible(false);

		            for (JTextPane textPane : _refTextViewArrayList)
			            textPane.setVisible(false);
	            }
            	else
	            {
		            if(_refLevelPanel != null)
			            _refLevelPanel.setVisible(true);

		            boolean refLevelsEquals = true;

		            // Split levels are compared only when a merge is active in split view with
		            // split ref levels on. Otherwise refLevelsEquals stays true and a single value
		            // is shown.
		            if(activeFrequencyMerge != null && _settingsManager.getFrequencyMergesSplitView() && _settingsManager.getFrequencyMergesSplitRefLevel())
			            refLevelsEquals = itemsEquals(activeFrequencyMerge.refLevels);

		            // No merge: pane 0 shows the plain reference level from settings, and panes
		            // 1..5 are hidden.
		            if (activeFrequencyMerge == null)
		            {
			            JTextPane textPane = _refTextViewArrayList.get(0);
			            textPane.setVisible(true);
			            double value = _settingsManager.getRef();
			            // The double is formatted with the dbm_info_label_int pattern from the
			            // string resources.
			            String result = String.format(StringManager.instance().getString("dbm_info_label_int"), value);
			            textPane.setText(result);

			            for (int i = 1; i < _refTextViewArrayList.size(); i++)
			            {
				            if (i < _refTextViewArrayList.size())
				            {
					            JTextPane refTextPane = _refTextViewArrayList.get(i);
					            refTextPane.setVisible(false);
				            }
			            }
		            }
		            else if (_settingsManager.getFrequencyMergesSplitView() && _settingsManager.getFrequencyMergesSplitRefLevel() && !refLevelsEquals)
		            {
			            // One pane per merge ref level, each showing the vertical maximum of range
			            // i divided by the vertical divider. With a divider of 10, a maximum of
			            // -200 shows as -20. get(i) indexes the six panes, so the merge may hold
			            // at most six levels.
			            for (int i = 0; i < activeFrequencyMerge.refLevels.size(); i++)
			            {
				            JTextPane textPane = _refTextViewArrayList.get(i);
				            textPane.setVisible(true);
				            double value = _settingsManager.getMax(OrientationEnum.VERTICAL, i) / _settingsManager.getDivider(OrientationEnum.VERTICAL);
				            String result = String.format(StringManager.instance().getString("dbm_info_label_int"), value);
				            textPane.setText(result);
			            }

			            for (int i = activeFrequencyMerge.refLevels.size(); i < _refTextViewArrayList.size(); i++)
			            {
				            if (i < _refTextViewArrayList.size())
				            {
					            JTextPane refTextPane = _refTextViewArrayList.get(i);
					            refTextPane.setVisible(false);
				            }
			            }
		            }
		            else
		            {
			            // A merge is active but the levels are equal or not split, so the maximum
			            // of range 0 stands for all of them.
			            if (_refTextViewArrayList != null && _refTextViewArrayList.size() > 0)
			            {
				            JTextPane textPane = _refTextViewArrayList.get(0);
				            textPane.setVisible(true);
				            double value = _settingsManager.getMax(OrientationEnum.VERTICAL, 0) / _settingsManager.getDivider(OrientationEnum.VERTICAL);
				            String result = String.format(StringManager.instance().getString("dbm_info_label_int"), value);
				            textPane.setText(result);

				            for (int i = 1; i < _refTextViewArrayList.size(); i++)
				            {
					            if (i < _refTextViewArrayList.size())
					            {
						            JTextPane refTextPane = _refTextViewArrayList.get(i);
						            refTextPane.setVisible(false);
					            }
				            }
			            }
		            }
	            }

	            _refLevelPanel.revalidate();

	            break;

            case "att":

            	updateAttViewInfo();
            
            	break;

            case "refOffset":

	            // A zero reference offset hides its whole panel; any other value shows it with the
	            // db_info_label_int pattern.
	            if(_refOffsetValueTextPane != null)
	            {
		            double value = _settingsManager.getRefOffset();

		            if(value == 0.0)
		            {
			            if(_refOffsetPanel != null)
				            _refOffsetPanel.setVisible(false);
		            }
		            else
		            {
			            if(_refOffsetPanel != null)
				            _refOffsetPanel.setVisible(true);

			            _refOffsetValueTextPane.setText(String.format(StringManager.instance().getString("db_info_label_int"), value));
		            }
	            }

	            break;

            case "scale":

	            // Scale is visible unless the tracking generator is normalized and an SWR
	            // measurement runs. This is the condition that hides the reference level, without
	            // its tracking generator check.
	            if(!_settingsManager.getTrackingSettings().isTrackingGeneratorModeNormalized() || !_settingsManager.getTrackingSettings().isSwrMeasurementInProcess())
	            {
		            if (_scalePanel != null)
		            {
			            _scalePanel.setVisible(true);

			            if (_scaleValueTextPane != null)
			            {
				            _scaleValueTextPane.setVisible(true);
				            double value = _settingsManager.getAmplitudeStep();
				            String result = String.format(StringManager.instance().getString("db_info_label_int"), value);
				            _scaleValueTextPane.setText(result);
			            }
		            }
	            }
	            else
	            {
		            if(_scalePanel != null)
		            {
			            _scalePanel.setVisible(false);

			            if(_scaleValueTextPane != null)
				            _scaleValueTextPane.setVisible(false);
		            }
	            }

	            break;

            case "frequencyOffset":

	            if(_freqOffsetValueTextPane != null)
	            {
		            // The frequency offset is read as a long. Zero hides the panel, and any other
		            // value is formatted by GuiUtils.longToHzValue.
		            long value = _settingsManager.getFrequencyOffsetLongValue();

		            if(value == 0L)
		            {
			            if(_freqOffsetPanel != null)
				            _freqOffsetPanel.setVisible(false);
		            }
		            else
		            {
			            if(_freqOffsetPanel != null)
				            _freqOffsetPanel.setVisible(true);

			            _freqOffsetValueTextPane.setText(GuiUtils.longToHzValue(_settingsManager, value));
		            }
	            }

	            break;

            // A start change also rewrites span and stop.
            case "start":

	            // With a merge active, start and stop are virtual frequencies and are mapped back
	            // through Util.virtualFrequencyToReal, while span is shown as stored.
	            if(_startValueTextPane != null)
	            {
		            if(_settingsManager.getActiveFrequencyMerge() != null)
			            _startValueTextPane.setText(getFrequencyString(Util.virtualFrequencyToReal(_settingsManager, _settingsManager.getStartLongValue()), 2));
		            else
			            _startValueTextPane.setText(getFrequencyString(_settingsManager.getStartLongValue(), 2));
	            }

	            if(_spanValueTextPane != null)
		            _spanValueTextPane.setText(getFrequencyString(_settingsManager.getSpanLongValue(), 2));

	            if(_stopValueTextPane != null)
	            {
		            if(_settingsManager.getActiveFrequencyMerge() != null)
			            _stopValueTextPane.setText(getFrequencyString(Util.virtualFrequencyToReal(_settingsManager, _settingsManager.getStopLongValue()), 2));
		            else
			            _stopValueTextPane.setText(getFrequencyString(_settingsManager.getStopLongValue(), 2));
	            }

	            break;

            // A span change rewrites span and stop, with the same merge mapping for stop.
            case "span":

	            if(_spanValueTextPane != null)
		            _spanValueTextPane.setText(getFrequencyString(_settingsManager.getSpanLongValue(), 2));

	            if(_stopValueTextPane != null)
	            {
		            if(_settingsManager.getActiveFrequencyMerge() != null)
			        _stopValueTextPane.setText(getFrequencyString(Util.virtualFrequencyToReal(_settingsManager, _settingsManager.getStopLongValue()), 2));
		            else
			            _stopValueTextPane.setText(getFrequencyString(_settingsManager.getStopLongValue(), 2));
	            }

	            break;

            case "center":

            	if(_centerValueTextPane != null)
            	{
		            if(_settingsManager.getActiveFrequencyMerge() != null)
			            _centerValueTextPane.setText(getFrequencyString(Util.virtualFrequencyToReal(_settingsManager, _settingsManager.getCenterLongValue()), 2));
		            else
			            _centerValueTextPane.setText(getFrequencyString(_settingsManager.getCenterLongValue(), 2));
	            }

            	break;

            case "swp":

            	if(_swpValueTextPane != null)
	            {
		            // Live data shows sweep time and point count. A loaded file shows only the
		            // point count in the shorter format. Both values are cast to int before
		            // formatting.
		            if (!_settingsManager.getFileLoaded())
		            {
			            int value0 = (int) _settingsManager.getSwp();
			            int value1 = (int) _settingsManager.getPts();
			            _swpValueTextPane.setText(String.format(StringManager.instance().getString("swp_info_label"), value0, value1));
		            }
		            else
		            {
			            int value1 = (int) _settingsManager.getPts();
			            _swpValueTextPane.setText(String.format(StringManager.instance().getString("swp_short_info_label"), value1));
		            }
	            }
            	
            	break;
        }
	}

    /**
     * Uses the same three display cases as the reference level. In each case a tracking generator
     * replaces the value with the analyzer attenuation for tracking, divided by the vertical
     * divider. The normalized variant is used while an S21 measurement runs in normalized mode.
     */
    private void updateAttViewInfo()
    {
        FrequencyMerge activeFrequencyMerge = _settingsManager.getActiveFrequencyMerge();
        boolean attLevelsEquals = true;

        if(activeFrequencyMerge != null && _settingsManager.getFrequencyMergesSplitView() && _settingsManager.getFrequencyMergesSplitRefLevel())
            attLevelsEquals = itemsEquals(activeFrequencyMerge.attenuation);

        if (activeFrequencyMerge == null)
        {
            double value = _settingsManager.getAttenuation();

	        if(_settingsManager.getTrackingGenerator())
	        {
		        if(_settingsManager.getTrackingSettings().isS21MeasurementInProcess() && _settingsManager.getTrackingSettings().isTrackingGeneratorModeNormalized())
			        value = _settingsManager.getAnalyzerAttenuationForNormalizedTrackingLongValue() / _settingsManager.getDivider(OrientationEnum.VERTICAL);
		        else
		        	value = _settingsManager.getAnalyzerAttenuationForTrackingLongValue() / _settingsManager.getDivider(OrientationEnum.VERTICAL);
	        }

            // Without a merge, only pane 0 is used and panes 1..5 are hidden.
            JTextPane textPane = _attTextViewArrayList.get(0);
            textPane.setVisible(true);

            for (int i = 1; i < _attTextViewArrayList.size(); i++)
            {
                if (i < _attTextViewArrayList.size())
                {
                    JTextPane attTextPane = _attTextViewArrayList.get(i);
                    attTextPane.setVisible(false);
                }
            }

            String result = String.format(StringManager.instance().getString("db_info_label_int"), value);
            textPane.setText(result);
        }
        else if (_settingsManager.getFrequencyMergesSplitView() && _settingsManager.getFrequencyMergesSplitRefLevel() && !attLevelsEquals)
        {
            if(_attPanel != null)
                _attPanel.setVisible(true);

            // The split case loops over the merge's ranges and reads attenuation i for each.
            // attenuation must therefore hold at least as many items as ranges, and only six panes
            // exist.
            for (int i = 0; i < activeFrequencyMerge.ranges.size(); i++)
            {
                JTextPane textPane = _attTextViewArrayList.get(i);
                textPane.setVisible(true);
                // With a divider of 100, a stored attenuation of 3000 shows as 30.
                double value = activeFrequencyMerge.attenuation.get(i) / _settingsManager.getDivider(OrientationEnum.VERTICAL);

	            if(_settingsManager.getTrackingGenerator())
	            {
		            if(_settingsManager.getTrackingSettings().isS21MeasurementInProcess() && _settingsManager.getTrackingSettings().isTrackingGeneratorModeNormalized())
			            value = _settingsManager.getAnalyzerAttenuationForNormalizedTrackingLongValue() / _settingsManager.getDivider(OrientationEnum.VERTICAL);
		            else
			            value = _settingsManager.getAnalyzerAttenuationForTrackingLongValue() / _settingsManager.getDivider(OrientationEnum.VERTICAL);
	            }

                String result = String.format(StringManager.instance().getString("db_info_label_int"), value);
                textPane.setText(result);
            }

            for (int i = activeFrequencyMerge.attenuation.size(); i < _attTextViewArrayList.size(); i++)
            {
                if (i < _attTextViewArrayList.size())
                {
                    JTextPane attTextPane = _attTextViewArrayList.get(i);
                    attTextPane.setVisible(false);
                }
            }
        }
        else
        {
            // A merge is active but the attenuations are equal or not split, so the first range's
            // attenuation stands for all.
            if (_attTextViewArrayList != null && _attTextViewArrayList.size() > 0)
            {
                double value = activeFrequencyMerge.attenuation.get(0) / _settingsManager.getDivider(OrientationEnum.VERTICAL);
	            if(_settingsManager.getTrackingGenerator())
	            {
		            if(_settingsManager.getTrackingSettings().isS21MeasurementInProcess() && _settingsManager.getTrackingSettings().isTrackingGeneratorModeNormalized())
			            value = _settingsManager.getAnalyzerAttenuationForNormalizedTrackingLongValue() / _settingsManager.getDivider(OrientationEnum.VERTICAL);
		            else
			            value = _settingsManager.getAnalyzerAttenuationForTrackingLongValue() / _settingsManager.getDivider(OrientationEnum.VERTICAL);
	            }
                JTextPane textPane = _attTextViewArrayList.get(0);
                textPane.setVisible(true);
                String result = String.format(StringManager.instance().getString("db_info_label_int"), value);
                textPane.setText(result);

                for (int i = 1; i < _attTextViewArrayList.size(); i++)
                {
                    if (i < _attTextViewArrayList.size())
                    {
                        JTextPane attTextPane = _attTextViewArrayList.get(i);
                        attTextPane.setVisible(false);
                    }
                }
            }
        }
    }

    /**
     * Formats a frequency with the unit step chosen by Util, but never below minFormat. Steps 0, 1
     * and 2 map to Hz, kHz and MHz, and anything higher maps to GHz. If Util picks step 1 (kHz)
     * and minFormat is 2, the value is printed in MHz. Every caller here passes 2, so values show
     * in MHz or GHz.
     */
    private String getFrequencyString(long value, int minFormat)
	{
		int format = Util.getFrequencyShortFormat(value, _settingsManager.getDivider(OrientationEnum.HORIZONTAL));

		if(format < minFormat)
			format = minFormat;

		String valueString = Util.getFrequencyStringValue(value, format, _settingsManager.getDivider(OrientationEnum.HORIZONTAL));

		String valueType;

		if(format == 0)
			valueType = StringManager.instance().getString("Hz_label");
		else if (format == 1)
			valueType = StringManager.instance().getString("kHz_label");
		else if (format == 2)
			valueType = StringManager.instance().getString("MHz_label");
		else
			valueType = StringManager.instance().getString("GHz_label");

		return valueString + " " + valueType;
	}

	/**
	 * Hides restart and stop only when nothing still needs them. With a device connected (mode not
	 * 1), averaging, max or min hold or spreading power keeps both, and auto peak, signal track or
	 * multi-peak keeps stop. With mode 1 both are hidden. With only max hold on, it returns at
	 * once; with only auto peak on, it hides restart and keeps stop.
	 */
	private void hideServiceButtons()
	{
		if(_restartButton == null || _singleScanButton == null || _stopButton == null)
			return;

		int programMode = ProgramModeManager.getInstance().getProgramMode();

		if(programMode != 1)
		{
			boolean average = _settingsManager.getAverage();
			boolean maxHold = _settingsManager.getMaxHold();
			boolean minHold = _settingsManager.getMinHold();
			boolean spreadingPower = _settingsManager.getSpreadingPower();

			if(average || maxHold || minHold || spreadingPower)
				return;
		}

		_restartButton.setVisible(false);

		if(programMode != 1)
		{
			boolean autoPeak = _settingsManager.getAutoPeak();
			boolean autoSignalTrack = _settingsManager.getAutoSignalTrack();
			boolean autoMultiPeak = _settingsManager.getAutoMultiPeak();

			if(autoPeak || autoSignalTrack || autoMultiPeak)
				return;
		}

		_stopButton.setVisible(false);
	}

	/**
	 * Shows restart and stop together; single scan and run are handled by the freeze pair below.
	 */
	private void showServiceButtons()
	{
		if(_restartButton == null || _singleScanButton == null || _stopButton == null)
			return;

		_restartButton.setVisible(true);
		_stopButton.setVisible(true);
	}
	
	private void showStopButton()
	{
        if(_stopButton == null)
            return;

        _stopButton.setVisible(true);
	}

	/**
	 * Single scan and run appear together. They are shown on menu message 11 and hidden on menu
	 * message 12 or service message 12.
	 */
	private void showFreezeServiceButtons()
	{
		if(_singleScanButton == null || _runScanButton == null)
			return;

		_singleScanButton.setVisible(true);
		_runScanButton.setVisible(true);
	}

	private void hideFreezeServiceButtons()
	{
		if(_singleScanButton == null || _runScanButton == null)
			return;

		_singleScanButton.setVisible(false);
		_runScanButton.setVisible(false);
	}

    /**
     * Locks DialogManager's dialogs, then shows a 300x500 device list centred on the frame.
     */
    private void onBluetoothButtonClick()
    {
        DialogManager.instance().lockDialogs();
        BluetoothDeviceListDialog bluetoothDeviceListDialog = new BluetoothDeviceListDialog(_settingsManager);
        bluetoothDeviceListDialog.setSize(300, 500);
        bluetoothDeviceListDialog.setLocationRelativeTo(_frame);
        bluetoothDeviceListDialog.setVisible(true);
    }

    private void onUsbButtonClick()
    {
        DialogManager.instance().lockDialogs();
        UsbDeviceListDialog usbDeviceListDialog = new UsbDeviceListDialog(_settingsManager);
        usbDeviceListDialog.setSize(300, 500);
        usbDeviceListDialog.setLocationRelativeTo(_frame);
        usbDeviceListDialog.setVisible(true);
    }

    /**
     * Flips the open flag, passes it to MenuManager and relays out the panels.
     */
    private void onMenuButtonClick()
	{
		_isMenuOpened = !_isMenuOpened;
		_menuManager.setIsOpen(_isMenuOpened);
		updateMenuState(_isMenuOpened);
	}

	/**
	 * Derives menu width, graph offset and fade from the open flag, cover mode and input mode.
	 * Closed gives width 0. Open gives 300, or 600 with fade while MenuManager is in input mode.
	 * The graph starts at 300 only when the menu is open and not covering, else at 0. With cover
	 * on, open and not in input mode: width 300, graph at 0, fade on.
	 */
	private void updateMenuState(boolean menuOpened)
	{
		boolean needFade = false;

	    if(_menuCoverGraph)
			needFade = menuOpened;

		if(!menuOpened)
		{
			_menuWidth = 0;
		}
		else if (_menuManager == null)
		{
			_menuWidth = 300;
		}
		else
		{
			if (!_menuManager.inInputMode())
			{
				_menuWidth = 300;
			}
			else
			{
				_menuWidth = 600;
				needFade = true;
			}
		}

		if(!_menuCoverGraph)
		{
			if (!menuOpened)
				_graphStart = 0;
			else
				_graphStart = 300;
		}
		else
		{
			_graphStart = 0;
		}

		updateMenuState(_menuWidth, _graphStart, needFade);

		// The open and closed hooks run after the relayout request, so a pending marker edit or
		// file load follows the new layout values.
		if (menuOpened)
			onMenuOpened();
		else
			onMenuClosed();
	}

	/**
	 * Pins the menu at x 0 with a fixed width and full height, and the graph at x graphStart with
	 * the remaining width. A 1280 px wide main panel with graphStart 300 gives the graph 1280 −
	 * 300 = 980 px; with graphStart 0 the graph gets the full width.
	 */
	private void updateMenuState(int menuWidth, int graphStart, boolean needFade)
	{
        Spring widthSpringControlling = _mainPanelSpringLayout.getConstraint(SpringLayout.WIDTH, _mainPanel);
        Spring heightSpringControlling = _mainPanelSpringLayout.getConstraint(SpringLayout.HEIGHT, _mainPanel);

		//Menu panel constraints
        SpringLayout.Constraints menuPanelConstraints = _mainPanelSpringLayout.getConstraints(_menuPanel);
        menuPanelConstraints.setX(Spring.constant(0));
        menuPanelConstraints.setY(Spring.constant(0));
        menuPanelConstraints.setWidth(Spring.constant(menuWidth));
        menuPanelConstraints.setHeight(Spring.scale(heightSpringControlling, 1));

        //Graph panel constraints
        SpringLayout.Constraints graphPanelConstraints = _mainPanelSpringLayout.getConstraints(_graphPanel);
        graphPanelConstraints.setX(Spring.constant(graphStart));
        graphPanelConstraints.setY(Spring.constant(0));
		
		// graphStart 0 uses the panel width directly instead of subtracting a zero constant.
		if(graphStart == 0)
        	graphPanelConstraints.setWidth(Spring.scale(widthSpringControlling, 1));
		else
			graphPanelConstraints.setWidth(Spring.sum(widthSpringControlling, Spring.minus(Spring.constant(graphStart))));
		
        graphPanelConstraints.setHeight(Spring.scale(heightSpringControlling, 1));

		// Colours are faded first, then update requests the deferred revalidation.
		fade(needFade);
		update();
	}

	/**
	 * Refreshes menu content and markers and runs a marker edit queued by _rendererMessageHandler,
	 * clearing it so it runs once. It then saves the open state and switches the toolbar icon to
	 * the back arrow.
	 */
	private void onMenuOpened()
	{
		if(_menuManager != null)
		{
			_menuManager.update();
			_menuManager.updateMarkers();

			if (_waitToEditMarker != -1)
			{
				_menuManager.editMarker(_waitToEditMarker);
				_waitToEditMarker = -1;
			}
		}

		_settingsManager.setIsMenuOpened(true);

		if(_menuButton != null)
			setButtonIcon(_menuButton, "res/drawable/ic_back_.png", 30, 25);
	}

	/**
	 * Runs a file load queued by menu message 2, then updates the header. It shows the loaded
	 * file's path, else the base name of an active frequency merge file, else empty text. The name
	 * is cleared afterwards, so each request loads once.
	 */
	private void onMenuClosed()
	{
		if(_loadFileName != null && !_loadFileName.contentEquals(""))
		{
			if (_graphRenderer != null)
			{
				_graphRenderer.loadFile(_loadFileName);

                if (_loadedFileNameTextView != null)
                {
                    File loadedFile = _settingsManager.getLoadedFile();

                    if (loadedFile != null)
                    {
                        updateLoadedFileNameTextView(String.format(StringManager.instance().getString("loaded_file_app_header"), loadedFile.getPath()));
                    }
                    else
                    {
                        File frequencyMergeFile = _settingsManager.getActiveFrequencyMergeFile();

                        if (frequencyMergeFile != null)
                            updateLoadedFileNameTextView(String.format(StringManager.instance().getString("loaded_frequency_merge_file_app_header"), FilenameUtils.getBaseName(frequencyMergeFile.getPath())));
                        else
                            updateLoadedFileNameTextView("");
                    }
                }

				_menuManager.update();
			}

			_loadFileName = "";
		}

		_settingsManager.setIsMenuOpened(false);

        if(_menuButton != null)
            setButtonIcon(_menuButton, "res/drawable/ic_drawer.png", 30, 20);
	}

    /**
     * Shortens texts over 30 characters to "(..." plus their last 30, which keeps the end of a
     * path. A 45-character text becomes 4 + 30 = 34 characters.
     */
    private void updateLoadedFileNameTextView(String loadedFileName)
    {
        if(loadedFileName.length() > 30)
            loadedFileName = "(..." + loadedFileName.substring(loadedFileName.length() - 30);

        _loadedFileNameTextView.setText(loadedFileName);
    }

	/**
	 * Forces a relayout on the event queue by hiding, validating and showing both panels, so the
	 * new spring constraints take effect.
	 */
	private void update()
	{
        Runnable updatePanelsRunnable = () ->
        {
            _mainPanel.setVisible(false);
            _menuPanel.setVisible(false);
            _mainPanel.validate();
            _menuPanel.validate();
            _mainPanel.setVisible(true);
            _menuPanel.setVisible(true);
        };

        SwingUtilities.invokeLater(updatePanelsRunnable);
	}

	/**
	 * Widens the menu to 600 px for input and fades the graph, leaving graphStart as it was, then
	 * tells MenuManager the action is complete.
	 */
	private void openInputPanel()
	{
		_menuWidth = 600;
		updateMenuState(_menuWidth, _graphStart, true);
		_menuManager.onMenuActionComplete();
	}

	/**
	 * Returns the menu to 300 px and fades only when the menu covers the graph, then tells
	 * MenuManager the action is complete.
	 */
	private void closeInputPanel()
	{
		_menuWidth = 300;
		updateMenuState(_menuWidth, _graphStart, _menuCoverGraph);
		_menuManager.onMenuActionComplete();
	}

	/**
	 * Applies the fade to the bottom parameter titles and values, then passes it to settings and
	 * renderer for their own drawing.
	 */
	private void fade(boolean fade)
	{
		if (fade)
		{
			updateTitleColors(paramTitleFadeColor);
            updateValuesColors(paramValueFadeColor);
		}
		else
		{
            updateTitleColors(paramTitleColor);
            updateValuesColors(paramValueColor);
		}

		if (_settingsManager != null)
			_settingsManager.setFade(fade);

		if (_graphRenderer != null)
			_graphRenderer.fade(fade);
	}

	private void updateTitleColors(Color color)
    {
        _startTitleTextPane.setForeground(color);

        _spanTitleTextPane.setForeground(color);

        _centerTitleTextPane.setForeground(color);

        _rbwTitleTextPane.setForeground(color);

        _stopTitleTextPane.setForeground(color);

        _swpTitleTextPane.setForeground(color);
    }

    private void updateValuesColors(Color color)
    {
        _startValueTextPane.setForeground(color);

        _spanValueTextPane.setForeground(color);

        _centerValueTextPane.setForeground(color);

        _rbwValueTextPane.setForeground(color);

        _stopValueTextPane.setForeground(color);

        _swpValueTextPane.setForeground(color);
    }

	/**
	 * This and the stream callbacks below go straight to the renderer, so they require init to
	 * have created _graphRenderer.
	 */
	public void clearDataList()
	{
		_graphRenderer.clearDataList();
	}

	@Override
	public void onStreamBegin()
	{
		_graphRenderer.onStreamBegin();
	}

	@Override
	public void onStreamEnd()
	{
		_graphRenderer.onStreamEnd();
	}

    public void receiveStreamDataStart()
    {
        _graphRenderer.receiveStreamDataStart();
    }

	/**
	 * Each frequency/data pair is passed unchanged to the renderer's updateData.
	 */
	@Override
	public void receiveStreamData(long frequency, long data)
	{
		_graphRenderer.updateData(frequency, data);
	}

    public void receiveVectorData(ArrayList<Double> data)
    {
        _graphRenderer.receiveVectorData(data);
    }

	/**
	 * Before the toolbar buttons exist, messages are added to _connectionMessages while _menuInit
	 * is false, and nothing else happens. After that, type 0 stores the event as the Bluetooth
	 * state, type 1 stores it as the USB state, and the buttons are refreshed. Any other type is
	 * dropped.
	 */
	private void processConnectionMessage(ConnectionMessage connectionMessage)
	{
	    if(_bluetoothButton == null || _usbButton == null)
	    {
	        if(!_menuInit)
	            _connectionMessages.add(connectionMessage);

	        return;
	    }

		_menuInit = true;
		JButton menuItem = null;

		if(connectionMessage.type == 0)
		{
			menuItem = _bluetoothButton;
			_bluetoothAvailableState = connectionMessage.event;
		}
		else if(connectionMessage.type == 1)
		{
			menuItem = _usbButton;
			_usbAvailableState = connectionMessage.event;
		}
		
		if(menuItem == null)
			return;

        updateConnectionMenu();
	}

    /**
     * Sets each button's visibility and icon from the two stored states. The checks are separate
     * ifs, so a later one overrides an earlier one. A connected USB (7) hides the Bluetooth button
     * unless Bluetooth itself is 2, and vice versa. With Bluetooth 0 and USB 7, the first
     * Bluetooth check is skipped, the second hides it, and USB shows its active icon.
     */
    private void updateConnectionMenu()
    {
        boolean connected = false;

        // Bluetooth states 0..3, USB states 5..8; state 2 (Bluetooth) and 7 (USB) mean connected
        if (_bluetoothButton != null)
        {
            if (_bluetoothAvailableState == 0 && _usbAvailableState != 7)
            {
                _bluetoothButton.setVisible(true);
                setButtonIcon(_bluetoothButton, "res/drawable/ic_action_device_access_bluetooth_searching.png");
            }

            if (_bluetoothAvailableState == 1 || _usbAvailableState == 7)
            {
                _bluetoothButton.setVisible(false);
                setButtonIcon(_bluetoothButton, "res/drawable/ic_action_device_access_bluetooth_searching.png");
            }

            if (_bluetoothAvailableState == 2)
            {
                connected = true;
                _bluetoothButton.setVisible(true);
                setButtonIcon(_bluetoothButton, "res/drawable/ic_action_device_access_bluetooth_searching_active.png");
            }

            if (_bluetoothAvailableState == 3)
            {
                _bluetoothButton.setVisible(true);
                setButtonIcon(_bluetoothButton, "res/drawable/ic_action_device_access_bluetooth_searching.png");
            }
        }

        if (_usbButton != null)
        {
            if (_usbAvailableState == 5 && _bluetoothAvailableState != 2)
            {
                _usbButton.setVisible(true);
                setButtonIcon(_usbButton, "res/drawable/ic_action_usb.png");
            }

            if (_usbAvailableState == 6 || _bluetoothAvailableState == 2)
            {
                _usbButton.setVisible(false);
                setButtonIcon(_usbButton, "res/drawable/ic_action_usb.png");
            }

            if (_usbAvailableState == 7)
            {
                connected = true;
                _usbButton.setVisible(true);
                setButtonIcon(_usbButton, "res/drawable/ic_action_usb_active.png");
            }

            if (_usbAvailableState == 8)
            {
                _usbButton.setVisible(true);
                setButtonIcon(_usbButton, "res/drawable/ic_action_usb.png");
            }
        }

        // Device parameters are reset only on a change from connected to disconnected. A
        // disconnected state right after start matches the initial false and changes nothing.
        if(_connected != connected)
        {
            _connected = connected;

            if(!_connected)
                _settingsManager.resetDeviceParams();
        }
    }

	/**
	 * Renderer message 0 asks to edit a marker, and the marker menu is opened first. If the side
	 * menu is closed, the id waits in _waitToEditMarker until onMenuOpened runs. Otherwise the
	 * edit starts now, unless the id is -1.
	 */
	private Handler _rendererMessageHandler = new Handler(new Handler.Callback()
	{
		@Override
		public boolean handleMessage(Message message)
		{

			switch (message.what)
			{
				case 0:

					int markerId = message.getData().getInt("MarkerId");
					_menuManager.openMarkerMenu();

					if (!_isMenuOpened)
					{
						_waitToEditMarker = markerId;
						_isMenuOpened = true;
						_menuManager.setIsOpen(_isMenuOpened);
						updateMenuState(_isMenuOpened);
					}
					else
					{
						_menuManager.update();
						_menuManager.updateMarkers();

						if (markerId != -1)
							_menuManager.editMarker(markerId);
					}

					break;
			}

			return true;
		}
	});

	/**
	 * Every service message first refreshes the renderer's info label. Then 10 shows restart and
	 * stop, 11 hides them where allowed, 12 hides single scan and run, and 13 shows stop.
	 */
	private Handler _serviceMessageHandler = new Handler(message ->
	{
	    if(_graphRenderer != null)
		    _graphRenderer.updateInfoLabel();
		
		switch (message.what)
		{
			case 10:
			{
				showServiceButtons();

				break;
			}
			case 11:
			{
				hideServiceButtons();

				break;
			}
			case 12:
			{
				hideFreezeServiceButtons();

				break;
			}
			case 13:
			{
				showStopButton();

				break;
			}
		}

		return true;
	});

	/**
	 * Message 14 carries the status text under "Label" for the centre toolbar label.
	 */
	private Handler _updateInfoLabelMessageHandler = new Handler(new Handler.Callback()
	{
		@Override
		public boolean handleMessage(Message message)
		{
			switch (message.what)
			{
				case 14:

					String label = message.getData().getString("Label");

					if(_buttonLinearLayoutTextView != null)
						_buttonLinearLayoutTextView.setText(label);

					break;
			}

			return true;
		}
	});

    /**
     * Message 11 re-reads cover mode and relays out the menu with its current open state.
     */
    private Handler _menuCoverGraphChangedHandler = new Handler(new Handler.Callback()
    {
        @Override
        public boolean handleMessage(Message message)
        {
            switch (message.what)
            {
                case 11:

                	_menuCoverGraph = _settingsManager.getMenuCoverGraph();
                	updateMenuState(_isMenuOpened);

                    break;
            }

            return true;
        }
    });

	/**
	 * Dispatches menu actions by message code to the renderer, the file header and the layout.
	 * Saves (1, 4, 7) refresh the menu's file list afterwards, and unloads (3, 25) clear the
	 * header.
	 */
	private Handler _menuMessageHandler = new Handler(new Handler.Callback()
	{
		@Override
		public boolean handleMessage(Message message)
		{
			switch (message.what)
			{
				case 1:
				{
					String filename = message.getData().getString("fileName");
					int type = message.getData().getInt("fileType");

					if (_graphRenderer != null)
					{
						_graphRenderer.saveFile(filename, type);
						_menuManager.updateFileList();
					}

					break;
				}

				// For a load, any loaded file is unloaded first and the new name is queued. In
				// cover mode, closing the menu runs onMenuClosed, which loads the file. Otherwise
				// onMenuClosed is called directly and the layout stays as it is.
				case 2:
				{
					if (_settingsManager.getFileLoaded())
						_graphRenderer.unloadFile();

					_loadFileName = message.getData().getString("fileName");

					if (_menuCoverGraph)
					{
						updateMenuState(false);
						_menuManager.update();
					}
					else
					{
						onMenuClosed();
					}

					break;
				}

				case 3:

					if (_graphRenderer != null)
					{
						_graphRenderer.unloadFile();

						if(_loadedFileNameTextView != null)
						    updateLoadedFileNameTextView("");

						_menuManager.update();
					}

					break;

				case 5:

					if (_graphRenderer != null)
						_graphRenderer.resetFrequencyBands();

					break;

				case 6:
				{
					if (_graphRenderer != null)
					{
						_graphRenderer.removeAllFrequencyBands();
						_menuManager.update();
					}

					break;
				}

				case 4:
				{
					String filename = message.getData().getString("fileName");
					int type = message.getData().getInt("fileType");

					if (_graphRenderer != null)
					{
						_graphRenderer.saveRegionFile(filename, type);
						_menuManager.updateFileList();
					}

					break;
				}

				case 8:

					if (_graphRenderer != null)
						_graphRenderer.resetSettings();

					break;

				case 7:
				{
					String filename = message.getData().getString("fileName");
					int type = message.getData().getInt("fileType");

					if (_graphRenderer != null)
					{
						_graphRenderer.savePresetFile(filename, type);
						_menuManager.updateFileList();
					}

					break;
				}
				
				case 10:

					if (_graphRenderer != null)
						_graphRenderer.updateRegions();

					break;

				// Codes 11 and 12 show or hide single scan and run, then refresh the label.
				case 11:

					if (_graphRenderer != null)
					{
						showFreezeServiceButtons();
						_graphRenderer.updateInfoLabel();
					}

					break;

				case 12:

					if (_graphRenderer != null)
					{
						hideFreezeServiceButtons();
						_graphRenderer.updateInfoLabel();
					}

					break;

				// Code 13 asks the server request manager to check for an update and refreshes the
				// label.
				case 13:

					if (_graphRenderer != null)
					{
					    ServerRequestManager.instance().checkForUpdate();
						_graphRenderer.updateInfoLabel();
					}

					break;
					
				// Codes 14 to 24 each call one calibration method on the renderer when it exists.
				case 14:

					if (_graphRenderer != null)
					{
						_graphRenderer.calibrate();
					}

					break;

				case 15:

					if (_graphRenderer != null)
					{
						_graphRenderer.writeAnalyzerCalibration();
					}

					break;

                case 17:

                    if (_graphRenderer != null)
                    {
                        _graphRenderer.autoCalibration();
                    }

                    break;

                case 18:

                    if (_graphRenderer != null)
                    {

                    }

                    break;

                case 19:

                    if (_graphRenderer != null)
                    {
						_graphRenderer.calibrateADC();
                    }

                    break;

                case 20:

                    if (_graphRenderer != null)
                    {
						_graphRenderer.writeADCCalibration();
                    }

                    break;

                case 21:

                    if (_graphRenderer != null)
                    {
                        _graphRenderer.resetReferenceClockCalibration();
                    }

                    break;

                case 22:

                    if (_graphRenderer != null)
                    {
                        _graphRenderer.resetADCCalibration();
                    }

                    break;

                case 23:

                    if (_graphRenderer != null)
                    {
                        _graphRenderer.calibrateBattery();
                    }

                    break;

                case 24:

                    if (_graphRenderer != null)
                    {
                        _graphRenderer.resetBatteryCalibration();
                    }

                    break;

				// Codes 56 and 57 widen or narrow the menu for input through openInputPanel and
				// closeInputPanel.
				case 56:

					openInputPanel();
					break;

				case 57:

					closeInputPanel();
					break;

				case 25:

					if (_graphRenderer != null)
					{
						_graphRenderer.unloadFrequencyMergeFile();

						if(_loadedFileNameTextView != null)
                            updateLoadedFileNameTextView("");

						_menuManager.update();
					}

					break;

                case 26:

                    if (_graphRenderer != null)
                    {
                        _graphRenderer.normalizeTrackingGenerator();
                    }

                    break;

                case 27:

                    if (_graphRenderer != null)
                    {
                        _graphRenderer.stopNormalizingTrackingGenerator();
                    }

                    break;

                case 28:

                    if (_graphRenderer != null)
                    {
                        _graphRenderer.resetNormalizeTrackingGenerator();
                    }

                    break;

				// Codes 37 to 45 run start, stop and reset, in that order, for the short, open and
				// load S11 calibrations.
				case 37:

					s11StartShortCalibration();
					break;

				case 38:

					s11StopShortCalibration();
					break;

				case 39:

					s11ResetShortCalibration();
					break;

				case 40:

					s11StartOpenCalibration();
					break;

				case 41:

					s11StopOpenCalibration();
					break;

				case 42:

					s11ResetOpenCalibration();
					break;

				case 43:

					s11StartLoadCalibration();
					break;

				case 44:

					s11StopLoadCalibration();
					break;

				case 45:

					s11ResetLoadCalibration();
					break;
			}

			return true;
		}
	});

	/**
	 * Forwards one S11 calibration step to the renderer; this and the methods below require
	 * _graphRenderer to exist.
	 */
	private void s11StartShortCalibration()
	{
		_graphRenderer.s11StartShortCalibration();
	}

	private void s11StopShortCalibration()
	{
		_graphRenderer.s11StopShortCalibration();
	}

	private void s11ResetShortCalibration()
	{
		_graphRenderer.s11ResetShortCalibration();
	}

	private void s11StartOpenCalibration()
	{
		_graphRenderer.s11StartOpenCalibration();
	}

	private void s11StopOpenCalibration()
	{
		_graphRenderer.s11StopOpenCalibration();
	}

	private void s11ResetOpenCalibration()
	{
		_graphRenderer.s11ResetOpenCalibration();
	}

	private void s11StartLoadCalibration()
	{
		_graphRenderer.s11StartLoadCalibration();
	}

	private void s11StopLoadCalibration()
	{
		_graphRenderer.s11StopLoadCalibration();
	}

	private void s11ResetLoadCalibration()
	{
		_graphRenderer.s11ResetLoadCalibration();
	}

	/**
	 * Message 6 from the server request manager opens the About menu.
	 */
	private Handler _updateManagerMessageHandler = new Handler(new Handler.Callback()
	{
		@Override
		public boolean handleMessage(Message message)
		{
			switch (message.what)
			{
				case 6:
				{
					_menuManager.openAboutMenu();
					break;
				}
			}

			return true;
		}
	});

	/**
	 * On a tracking generator switch, stop becomes visible when tracking is on; otherwise the
	 * service buttons are hidden where allowed. The old trace data is cleared and the label
	 * refreshed.
	 */
	private Handler _trackingGeneratorStateChangeHandler = new Handler(new Handler.Callback()
	{
		@Override
		public boolean handleMessage(Message message)
		{
			if (_settingsManager.getTrackingGenerator())
				showStopButton();
			else
				hideServiceButtons();

			_graphRenderer.clearDataList();

			if (_graphRenderer != null)
				_graphRenderer.updateInfoLabel();

			return true;
		}
	});

	// While a merge is shown in split view, the left and bottom panels show as their settings say
	private final Handler _showPanelOnSplitViewChangeHandler = new Handler(message ->
	{
		// Split view counts only when a merge is active. getLayoutComponent fetches the left
		// (WEST) and bottom (SOUTH) parameter panels created in createGraphPanel.
		boolean splitView = _settingsManager.getActiveFrequencyMerge() != null && _settingsManager.getFrequencyMergesSplitView();
		BorderLayout graphPanelLayout = (BorderLayout) _graphPanel.getLayout();
		graphPanelLayout.getLayoutComponent(BorderLayout.WEST).setVisible(!splitView || _settingsManager.getShowLeftPanelOnSplitView());
		graphPanelLayout.getLayoutComponent(BorderLayout.SOUTH).setVisible(!splitView || _settingsManager.getShowBottomPanelOnSplitView());
		_graphPanel.revalidate();

		return true;
	});

	/**
	 * Drives one battery icon on each 10 ms tick. When not charging, a change of level redraws the
	 * icon; a non-zero level shows steadily, and level 0 blinks every 500 ms between battery_0 and
	 * the plain icon. When charging, the shown level climbs by one every 500 ms up to the reported
	 * level and then wraps to 0. With a reported level of 3, starting from 0, the icons run
	 * charge_1, charge_2, charge_3, charge_0, and so on.
	 */
	private void setUpdateBatteryIconOnConnected(BatteryModel batteryModel, int batteryState, boolean charge)
	{
		if(batteryModel == null)
			return;

		long currentTime = new Date().getTime();

		// A zero timestamp means the model has never been stamped. Seeding it with now starts the
		// first 500 ms interval from this tick.
		if(batteryModel.batteryLastUpdateTime == 0)
			batteryModel.batteryLastUpdateTime = currentTime;

		if(!batteryModel.batteryIndicatorMenuItem.isVisible() && batteryState != 0)
        {
            updateChargeButteryIcon(batteryModel);
        }

		// Leaving charge mode counts as a change, so the icon is redrawn at the reported level.
		if(!charge)
		{
			if (batteryModel.currentBatteryState != batteryState || batteryModel.batteryCharge)
			{
				batteryModel.currentBatteryState = batteryState;
                updateButteryIcon(batteryModel);
                batteryModel.batteryLastUpdateTime = new Date().getTime();
			}

			// A non-zero level stops blinking: the blink state is forced on and the level icon
			// drawn once.
			if (batteryModel.currentBatteryState != 0 && !batteryModel.batteryCharge)
			{
				if(!batteryModel.emptyBatteryBlinkState)
				{
					batteryModel.emptyBatteryBlinkState = true;
					updateButteryIcon(batteryModel);
				}
			}
			else
			{
				// For level 0, or the first tick after charging ends, it alternates between the
				// level icon and the plain icon (-1) once 500 ms have passed.
				if (currentTime - batteryModel.batteryLastUpdateTime > _batteryMaxUpdateTime || batteryModel.batteryCharge)
				{
					if(batteryModel.batteryCharge)
						batteryModel.batteryCharge = false;

					if(batteryModel.batteryIndicatorMenuItem != null)
					{
                        batteryModel.emptyBatteryBlinkState = !batteryModel.emptyBatteryBlinkState;

						if(batteryModel.emptyBatteryBlinkState)
                            updateButteryIcon(batteryModel);
						else
                            updateButteryIcon(batteryModel, -1);

                        batteryModel.batteryLastUpdateTime = new Date().getTime();
					}
				}
			}
		}
		else
		{
            if(!batteryModel.emptyBatteryBlinkState)
			{
                batteryModel.emptyBatteryBlinkState = true;
				updateChargeButteryIcon(batteryModel);
			}

			// The charge animation advances every 500 ms, and at once on the first charging tick.
			if (currentTime - batteryModel.batteryLastUpdateTime > _batteryMaxUpdateTime || !batteryModel.batteryCharge)
			{
				if(!batteryModel.batteryCharge)
                    batteryModel.batteryCharge = true;

                batteryModel.currentBatteryState++;

				if (batteryModel.currentBatteryState > batteryState)
                    batteryModel.currentBatteryState = 0;

                updateChargeButteryIcon(batteryModel);
                batteryModel.batteryLastUpdateTime = new Date().getTime();
			}
		}
	}

	/**
	 * Runs on the Timer thread but does all its work on the event thread, because it touches Swing
	 * components. In a disconnected mode it hides icons and labels and skips the state update.
	 */
	private TimerTask _updateBatteryIconTask = new TimerTask()
    {
        @Override
        public void run()
        {
            SwingUtilities.invokeLater(() ->
            {
			int programMode = ProgramModeManager.getInstance().getProgramMode();

			if(ProgramModeManager.isDisconnected(programMode))
			{
				hideAllBatteryIcons();
                updateBatteriesLabel();

                return;
			}

            updateBatteriesState();
            updateBatteriesLabel();
            });
        }
    };

	/**
	 * Hides the icon of each device whose mode bit is clear or whose battery
	 * BatteryStateDetectManager says not to show. Icons that should stay are left untouched, so
	 * they do not flicker on every tick.
	 */
	private void hideAllBatteryIcons()
	{
        int programMode = ProgramModeManager.getInstance().getProgramMode();

        if((programMode & 2) == 0 || !BatteryStateDetectManager.getInstance().needShowAnalyzerBattery())
            hideBatteryIcon(_analyzerBatteryModel);

        if((programMode & 4) == 0 || !BatteryStateDetectManager.getInstance().needShowGeneratorBattery())
            hideBatteryIcon(_generatorBatteryModel);

        if((programMode & 8) == 0 || !BatteryStateDetectManager.getInstance().needShowTrackingGeneratorBattery())
            hideBatteryIcon(_trackingGeneratorBatteryModel);

        if((programMode & 0x10) == 0 || !BatteryStateDetectManager.getInstance().needShowTrackingGeneratorBPBattery())
            hideBatteryIcon(_trackingGeneratorBPBatteryModel);

        if((programMode & 0x20) == 0 || !BatteryStateDetectManager.getInstance().needShowTrackingGeneratorCalibratorBattery())
            hideBatteryIcon(_trackingGeneratorCalibratorBatteryModel);

        if((programMode & 0x40) == 0 || !BatteryStateDetectManager.getInstance().needShowTrackingGeneratorWithoutAmplifierBattery())
            hideBatteryIcon(_trackingGeneratorWithoutAmplifierBatteryModel);

        if((programMode & 0x80) == 0 || !BatteryStateDetectManager.getInstance().needShowUniversalDeviceBattery())
            hideBatteryIcon(_universalDeviceBatteryModel);
	}

    private void hideBatteryIcon(BatteryModel batteryModel)
    {
        setBatteryIconVisible(batteryModel, false);
    }

    /**
     * Calls setVisible only when the visibility actually changes, which spares the layout a call
     * on each 10 ms tick.
     */
    private void setBatteryIconVisible(BatteryModel batteryModel, boolean batteryIconVisible)
    {
        if(batteryModel != null && batteryModel.batteryIndicatorMenuItem != null && batteryModel.batteryIndicatorMenuItem.isVisible() != batteryIconVisible)
            batteryModel.batteryIndicatorMenuItem.setVisible(batteryIconVisible);
    }

    /**
     * Hides the icons of absent devices. Then, for each device with its bit set and its battery
     * shown, it makes the icon visible and passes its level and charge flag to
     * setUpdateBatteryIconOnConnected. Mode 6 with both batteries shown updates the analyzer and
     * generator icons and leaves the rest hidden.
     */
    private void updateBatteriesState()
	{
        hideAllBatteryIcons();
        int programMode = ProgramModeManager.getInstance().getProgramMode();

        if((programMode & 2) != 0 && BatteryStateDetectManager.getInstance().needShowAnalyzerBattery())
        {
            if(!_analyzerBatteryModel.batteryIndicatorMenuItem.isVisible())
                _analyzerBatteryModel.batteryIndicatorMenuItem.setVisible(true);

            int batteryState = BatteryStateDetectManager.getInstance().getAnalyzerBatteryState();
            boolean charge = BatteryStateDetectManager.getInstance().getAnalyzerIsBatteryCharge();
            setUpdateBatteryIconOnConnected(_analyzerBatteryModel, batteryState, charge);
        }

        if((programMode & 4) != 0 && BatteryStateDetectManager.getInstance().needShowGeneratorBattery())
        {
            if(!_generatorBatteryModel.batteryIndicatorMenuItem.isVisible())
                _generatorBatteryModel.batteryIndicatorMenuItem.setVisible(true);

            int batteryState = BatteryStateDetectManager.getInstance().getGeneratorBatteryState();
            boolean charge = BatteryStateDetectManager.getInstance().getGeneratorIsBatteryCharge();
            setUpdateBatteryIconOnConnected(_generatorBatteryModel, batteryState, charge);
        }

        if((programMode & 8) != 0 && BatteryStateDetectManager.getInstance().needShowTrackingGeneratorBattery())
        {
            if(!_trackingGeneratorBatteryModel.batteryIndicatorMenuItem.isVisible())
                _trackingGeneratorBatteryModel.batteryIndicatorMenuItem.setVisible(true);

            int batteryState = BatteryStateDetectManager.getInstance().getTrackingGeneratorBatteryState();
            boolean charge = BatteryStateDetectManager.getInstance().getTrackingGeneratorIsBatteryCharge();
            setUpdateBatteryIconOnConnected(_trackingGeneratorBatteryModel, batteryState, charge);
        }

        if((programMode & 0x10) != 0 && BatteryStateDetectManager.getInstance().needShowTrackingGeneratorBPBattery())
        {
            if(!_trackingGeneratorBPBatteryModel.batteryIndicatorMenuItem.isVisible())
                _trackingGeneratorBPBatteryModel.batteryIndicatorMenuItem.setVisible(true);

            int batteryState = BatteryStateDetectManager.getInstance().getTrackingGeneratorBPBatteryState();
            boolean charge = BatteryStateDetectManager.getInstance().getTrackingGeneratorBPIsBatteryCharge();
            setUpdateBatteryIconOnConnected(_trackingGeneratorBPBatteryModel, batteryState, charge);
        }

        if((programMode & 0x20) != 0 && BatteryStateDetectManager.getInstance().needShowTrackingGeneratorCalibratorBattery())
        {
            if(!_trackingGeneratorCalibratorBatteryModel.batteryIndicatorMenuItem.isVisible())
                _trackingGeneratorCalibratorBatteryModel.batteryIndicatorMenuItem.setVisible(true);

            int batteryState = BatteryStateDetectManager.getInstance().getTrackingGeneratorCalibratorBatteryState();
            boolean charge = BatteryStateDetectManager.getInstance().getTrackingGeneratorCalibratorIsBatteryCharge();
            setUpdateBatteryIconOnConnected(_trackingGeneratorCalibratorBatteryModel, batteryState, charge);
        }

        if((programMode & 0x40) != 0 && BatteryStateDetectManager.getInstance().needShowTrackingGeneratorWithoutAmplifierBattery())
        {
            if(!_trackingGeneratorWithoutAmplifierBatteryModel.batteryIndicatorMenuItem.isVisible())
                _trackingGeneratorWithoutAmplifierBatteryModel.batteryIndicatorMenuItem.setVisible(true);

            int batteryState = BatteryStateDetectManager.getInstance().getTrackingGeneratorWithoutAmplifierBatteryState();
            boolean charge = BatteryStateDetectManager.getInstance().getTrackingGeneratorWithoutAmplifierIsBatteryCharge();
            setUpdateBatteryIconOnConnected(_trackingGeneratorWithoutAmplifierBatteryModel, batteryState, charge);
        }

        if((programMode & 0x80) != 0 && BatteryStateDetectManager.getInstance().needShowUniversalDeviceBattery())
        {
            if(!_universalDeviceBatteryModel.batteryIndicatorMenuItem.isVisible())
                _universalDeviceBatteryModel.batteryIndicatorMenuItem.setVisible(true);

            int batteryState = BatteryStateDetectManager.getInstance().getUniversalDeviceBatteryState();
            boolean charge = BatteryStateDetectManager.getInstance().getUniversalDeviceIsBatteryCharge();
            setUpdateBatteryIconOnConnected(_universalDeviceBatteryModel, batteryState, charge);
        }
	}

    /**
     * Counts devices with a shown battery and makes per-device labels visible only for two or
     * more, so a single icon stands without a label. Analyzer plus generator gives 2 and both
     * labels show. Analyzer alone gives 1, and hideAllBatteriesLabel hides its label.
     */
    private void updateBatteriesLabel()
    {
        int programMode = ProgramModeManager.getInstance().getProgramMode();
        int visibleDeviceCount = 0;

        if((programMode & 2) != 0 && BatteryStateDetectManager.getInstance().needShowAnalyzerBattery())
            visibleDeviceCount++;

        if((programMode & 4) != 0 && BatteryStateDetectManager.getInstance().needShowGeneratorBattery())
            visibleDeviceCount++;

        if((programMode & 8) != 0 && BatteryStateDetectManager.getInstance().needShowTrackingGeneratorBattery())
            visibleDeviceCount++;

        if((programMode & 0x10) != 0 && BatteryStateDetectManager.getInstance().needShowTrackingGeneratorBPBattery())
            visibleDeviceCount++;

        if((programMode & 0x20) != 0 && BatteryStateDetectManager.getInstance().needShowTrackingGeneratorCalibratorBattery())
            visibleDeviceCount++;

        if((programMode & 0x40) != 0 && BatteryStateDetectManager.getInstance().needShowTrackingGeneratorWithoutAmplifierBattery())
            visibleDeviceCount++;

        if((programMode & 0x80) != 0 && BatteryStateDetectManager.getInstance().needShowUniversalDeviceBattery())
            visibleDeviceCount++;

        hideAllBatteriesLabel(visibleDeviceCount);
        if(visibleDeviceCount > 1)
        {
            if ((programMode & 2) != 0 && BatteryStateDetectManager.getInstance().needShowAnalyzerBattery() && _analyzerBatteryLabel != null && !_analyzerBatteryLabel.isVisible())
                _analyzerBatteryLabel.setVisible(true);

            if ((programMode & 4) != 0 && BatteryStateDetectManager.getInstance().needShowGeneratorBattery() && _generatorBatteryLabel != null && !_generatorBatteryLabel.isVisible())
                _generatorBatteryLabel.setVisible(true);

            if ((programMode & 8) != 0 && BatteryStateDetectManager.getInstance().needShowTrackingGeneratorBattery() && _trackingGeneratorBatteryLabel != null && !_trackingGeneratorBatteryLabel.isVisible())
                _trackingGeneratorBatteryLabel.setVisible(true);

            if ((programMode & 0x10) != 0 && BatteryStateDetectManager.getInstance().needShowTrackingGeneratorBPBattery() && _trackingGeneratorBPBatteryLabel != null && !_trackingGeneratorBPBatteryLabel.isVisible())
                _trackingGeneratorBPBatteryLabel.setVisible(true);

            if ((programMode & 0x20) != 0 && BatteryStateDetectManager.getInstance().needShowTrackingGeneratorCalibratorBattery() && _trackingGeneratorCalibratorBatteryLabel != null && !_trackingGeneratorCalibratorBatteryLabel.isVisible())
                _trackingGeneratorCalibratorBatteryLabel.setVisible(true);

            if ((programMode & 0x40) != 0 && BatteryStateDetectManager.getInstance().needShowTrackingGeneratorWithoutAmplifierBattery() && _trackingGeneratorWithoutAmplifierBatteryLabel != null && !_trackingGeneratorWithoutAmplifierBatteryLabel.isVisible())
                _trackingGeneratorWithoutAmplifierBatteryLabel.setVisible(true);

            if ((programMode & 0x80) != 0 && BatteryStateDetectManager.getInstance().needShowUniversalDeviceBattery() && _universalDeviceBatteryLabel != null && !_universalDeviceBatteryLabel.isVisible())
                _universalDeviceBatteryLabel.setVisible(true);
        }
    }

    /**
     * Hides a label when its device is absent, its battery is not shown, or it is the only one
     * visible; null labels are skipped.
     */
    private void hideAllBatteriesLabel(int visibleDeviceCount)
    {
        int programMode = ProgramModeManager.getInstance().getProgramMode();

        if(((programMode & 2) == 0 || visibleDeviceCount == 1 || !BatteryStateDetectManager.getInstance().needShowAnalyzerBattery()) && _analyzerBatteryLabel != null && _analyzerBatteryLabel.isVisible())
            _analyzerBatteryLabel.setVisible(false);

        if(((programMode & 4) == 0 || visibleDeviceCount == 1 || !BatteryStateDetectManager.getInstance().needShowGeneratorBattery()) && _generatorBatteryLabel != null && _generatorBatteryLabel.isVisible())
            _generatorBatteryLabel.setVisible(false);

        if(((programMode & 8) == 0 || visibleDeviceCount == 1 || !BatteryStateDetectManager.getInstance().needShowTrackingGeneratorBattery()) && _trackingGeneratorBatteryLabel != null && _trackingGeneratorBatteryLabel.isVisible())
            _trackingGeneratorBatteryLabel.setVisible(false);

        if(((programMode & 0x10) == 0 || visibleDeviceCount == 1 || !BatteryStateDetectManager.getInstance().needShowTrackingGeneratorBPBattery()) && _trackingGeneratorBPBatteryLabel != null && _trackingGeneratorBPBatteryLabel.isVisible())
            _trackingGeneratorBPBatteryLabel.setVisible(false);

        if(((programMode & 0x20) == 0 || visibleDeviceCount == 1 || !BatteryStateDetectManager.getInstance().needShowTrackingGeneratorCalibratorBattery()) && _trackingGeneratorCalibratorBatteryLabel != null && _trackingGeneratorCalibratorBatteryLabel.isVisible())
            _trackingGeneratorCalibratorBatteryLabel.setVisible(false);

        if(((programMode & 0x40) == 0 || visibleDeviceCount == 1 || !BatteryStateDetectManager.getInstance().needShowTrackingGeneratorWithoutAmplifierBattery()) && _trackingGeneratorWithoutAmplifierBatteryLabel != null && _trackingGeneratorWithoutAmplifierBatteryLabel.isVisible())
            _trackingGeneratorWithoutAmplifierBatteryLabel.setVisible(false);

        if(((programMode & 0x80) == 0 || visibleDeviceCount == 1 || !BatteryStateDetectManager.getInstance().needShowUniversalDeviceBattery()) && _universalDeviceBatteryLabel != null && _universalDeviceBatteryLabel.isVisible())
            _universalDeviceBatteryLabel.setVisible(false);
    }

	private void updateButteryIcon(BatteryModel batteryModel)
	{
	    updateButteryIcon(batteryModel, batteryModel.currentBatteryState);
	}

    /**
     * State -1 selects the plain battery icon used as the blink-off frame. Any other state selects
     * battery_<state>_icon.png, so each state needs a matching resource. The method stamps the
     * time that the 500 ms interval checks use.
     */
    private void updateButteryIcon(BatteryModel batteryModel, int batteryState)
    {
        if(batteryState == -1)
            setButtonIcon(batteryModel.batteryIndicatorMenuItem, "res/drawable/battery_icon.png");
        else
            setButtonIcon(batteryModel.batteryIndicatorMenuItem, "res/drawable/battery_" + batteryState + "_icon.png");

        batteryModel.batteryLastUpdateTime = new Date().getTime();
    }

	/**
	 * Charge icons are chosen by the animated currentBatteryState, not by the reported level.
	 */
	private void updateChargeButteryIcon(BatteryModel batteryModel)
	{
		setButtonIcon(batteryModel.batteryIndicatorMenuItem, "res/drawable/battery_charge_" + batteryModel.currentBatteryState + "_icon.png");
		batteryModel.batteryLastUpdateTime = new Date().getTime();
	}

	/**
	 * Saves renderer state; the window-closing listener calls this before exiting.
	 */
	private void onClose()
	{
		if(_graphRenderer != null)
			_graphRenderer.save();
	}

	/**
	 * Set by init, so it stays null until the window has been built.
	 */
	private static MainActivity _instance;

	public static MainActivity instance()
	{
		return _instance;
	}

	public SettingsManager getSettingManager()
	{
		return _settingsManager;
	}

	public JFrame getFrame()
	{
		return _frame;
	}
	
	public DialogManager getDialogManager()
	{
		return DialogManager.instance();
	}

    /**
     * Relaunches the program with the current runtime's java binary and -jar on the jar this class
     * was loaded from, then exits. When the program is not running from a .jar, or its location
     * cannot become a URI, the method returns without exiting. A failed launch is logged, and the
     * process still exits.
     */
    public void restart()
    {
        String javaBin = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        File currentJar = null;

        try
        {
            currentJar = new File(MainActivity.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        }
        catch (URISyntaxException e)
        {
            Log.e(TAG, e);
        }

        if(currentJar == null)
            return;

        if(!currentJar.getName().endsWith(".jar"))
            return;

        ArrayList<String> command = new ArrayList<String>();
        command.add(javaBin);
        command.add("-jar");
        command.add(currentJar.getPath());

        ProcessBuilder builder = new ProcessBuilder(command);

        try
        {
            builder.start();
        }
        catch (IOException e)
        {
            Log.e(TAG, e);
        }

        System.exit(0);
    }
	
	/**
	 * Creates the hardware-accelerated GL canvas with an FPSAnimator asking for 120 frames per
	 * second, and builds the frame around a new MainActivity. It shows the frame at 1280x720
	 * (minimum 1024x600) and only then calls init. Any error is shown in a message dialog and
	 * rethrown.
	 */
	private static void createAndShowGUI()
	{
		try
		{
			final GLProfile glp = GLProfile.getDefault();
			final GLCapabilities caps = new GLCapabilities( glp );
			caps.setHardwareAccelerated( true );
			GLCanvas glcanvas = new GLCanvas(caps);
			FPSAnimator animator = new FPSAnimator(glcanvas, 120);
			animator.start();
			MainActivity mainActivity = new MainActivity();
			_frame = new JFrame();
			_frame.setContentPane(mainActivity);
			_frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			// The listener saves through onClose and then exits the process itself.
			_frame.addWindowListener (new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent we)
				{mainActivity.onClose(); System.exit(0);}
			});
			_frame.setSize(1280, 720);
			_frame.setMinimumSize(new Dimension(1024, 600));
			_frame.setVisible(true);
			mainActivity.init(glcanvas);
		}
		catch (Throwable e)
		{
			JOptionPane.showMessageDialog(null, e.getClass().getSimpleName() + ": " + e.getMessage());
			throw e;
		}
	}  

	/**
	 * Schedules createAndShowGUI on the Swing event thread, so init and the UI building run there.
	 */
	public static void main(String[] args)
	{
		Runnable createAndShowGUIRunnable = MainActivity::createAndShowGUI;
		SwingUtilities.invokeLater(createAndShowGUIRunnable);
	}  
}
