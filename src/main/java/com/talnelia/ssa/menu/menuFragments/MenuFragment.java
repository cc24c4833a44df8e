/*
 * Builds one menu page from a PageModel and runs the side input panel used to edit that page's
 * items. init creates one row view per PageItemModel, chosen by its numeric type, and one reusable
 * InputFragment per editing kind, then moves _state from NULL_STATE to MAIN_STATE. Clicks and item
 * callbacks arrive through actionPerformed and several Handler objects. setInputMode, setMode and
 * changeInputFragment swap the shown fragment and post a code to the inherited _messageHandler;
 * onAnimationEnd later reveals the panel or performs a deferred page jump. Edited values reach
 * SettingsManager through a setter found by reflection, and row visibility is recomputed from
 * model rules whenever the program mode, tracking generator or feature list changes.
 */
package com.talnelia.ssa.menu.menuFragments;

import com.talnelia.ssa.lib.data.Version;
import com.talnelia.ssa.lib.events.Bundle;
import com.talnelia.ssa.lib.events.Handler;
import com.talnelia.ssa.lib.events.Message;
import com.talnelia.ssa.lib.managers.ProgramModeManager;
import com.talnelia.ssa.lib.managers.ServerRequestManager;
import com.talnelia.ssa.lib.managers.SettingsManager;
import com.talnelia.ssa.lib.menu.MenuItemVisibleCalcUtil;
import com.talnelia.ssa.lib.menu.models.PageItemModel;
import com.talnelia.ssa.lib.menu.models.PageModel;
import com.talnelia.ssa.lib.utils.log.Log;
import com.talnelia.ssa.menu.FragmentManager;
import com.talnelia.ssa.menu.inputsFragments.ADCCalibrationResetFragment;
import com.talnelia.ssa.menu.inputsFragments.AmplitudeDecimalInputFragment;
import com.talnelia.ssa.menu.inputsFragments.AmplitudeInputFragment;
import com.talnelia.ssa.menu.inputsFragments.AmplitudeMInputFragment;
import com.talnelia.ssa.menu.inputsFragments.AmplitudeStepInputFragment;
import com.talnelia.ssa.menu.inputsFragments.AnalyzerCalibrationResetFragment;
import com.talnelia.ssa.menu.inputsFragments.BatteryCalibrationResetFragment;
import com.talnelia.ssa.menu.inputsFragments.ColorInputFragment;
import com.talnelia.ssa.menu.inputsFragments.DirectoryInputFragment;
import com.talnelia.ssa.menu.inputsFragments.DoubleInputFragment;
import com.talnelia.ssa.menu.inputsFragments.EMailInputFragment;
import com.talnelia.ssa.menu.inputsFragments.FeatureInfoFragment;
import com.talnelia.ssa.menu.inputsFragments.FileInfoFragment;
import com.talnelia.ssa.menu.inputsFragments.FrequencyInputFragment;
import com.talnelia.ssa.menu.inputsFragments.FrequencyKInputFragment;
import com.talnelia.ssa.menu.inputsFragments.FrequencyMergeInfoFragment;
import com.talnelia.ssa.menu.inputsFragments.FrequencyOffsetInputFragment;
import com.talnelia.ssa.menu.inputsFragments.GeneratorCalibrationResetFragment;
import com.talnelia.ssa.menu.inputsFragments.InputFragment;
import com.talnelia.ssa.menu.inputsFragments.PowerDecimalInputFragment;
import com.talnelia.ssa.menu.inputsFragments.PresetFileInfoFragment;
import com.talnelia.ssa.menu.inputsFragments.ReferenceClockCalibrationResetFragment;
import com.talnelia.ssa.menu.inputsFragments.RegionFileInfoFragment;
import com.talnelia.ssa.menu.inputsFragments.RegionInfoFragment;
import com.talnelia.ssa.menu.inputsFragments.RemoveFileFragment;
import com.talnelia.ssa.menu.inputsFragments.RemoveFragment;
import com.talnelia.ssa.menu.inputsFragments.RemoveMarkersFragment;
import com.talnelia.ssa.menu.inputsFragments.ResetFragment;
import com.talnelia.ssa.menu.inputsFragments.ServerMessageInfoFragment;
import com.talnelia.ssa.menu.inputsFragments.TextInputFragment;
import com.talnelia.ssa.menu.inputsFragments.TimeInputFragment;
import com.talnelia.ssa.menu.inputsFragments.UnsignedIntegerInputFragment;
import com.talnelia.ssa.menu.menuItems.ADCCalibrationClearButton;
import com.talnelia.ssa.menu.menuItems.AboutMenuItem;
import com.talnelia.ssa.menu.menuItems.AdvancedBooleanMenuItem;
import com.talnelia.ssa.menu.menuItems.AmplitudeLabelValueMenuItem;
import com.talnelia.ssa.menu.menuItems.AmplitudeMLabelValueMenuItem;
import com.talnelia.ssa.menu.menuItems.AnalyzerCalibrationClearButton;
import com.talnelia.ssa.menu.menuItems.AutoInputMenuItem;
import com.talnelia.ssa.menu.menuItems.BackMenuImageButton;
import com.talnelia.ssa.menu.menuItems.BatteryCalibrationClearButton;
import com.talnelia.ssa.menu.menuItems.BooleanMenuItem;
import com.talnelia.ssa.menu.menuItems.ColorInputMenuItem;
import com.talnelia.ssa.menu.menuItems.CopyMenuButton;
import com.talnelia.ssa.menu.menuItems.DeviceNumberMenuItem;
import com.talnelia.ssa.menu.menuItems.DiagnosticsTwoStatesFragmentMenuButton;
import com.talnelia.ssa.menu.menuItems.DirectoryInputMenuItem;
import com.talnelia.ssa.menu.menuItems.DoubleMenuItem;
import com.talnelia.ssa.menu.menuItems.EMailMenuItem;
import com.talnelia.ssa.menu.menuItems.EnumMenuItem;
import com.talnelia.ssa.menu.menuItems.FragmentMenuButton;
import com.talnelia.ssa.menu.menuItems.FrequencyKLabelValueMenuItem;
import com.talnelia.ssa.menu.menuItems.FrequencyLabelValueMenuItem;
import com.talnelia.ssa.menu.menuItems.GeneratorCalibrationClearButton;
import com.talnelia.ssa.menu.menuItems.LabelValueMenuItem;
import com.talnelia.ssa.menu.menuItems.MenuButton;
import com.talnelia.ssa.menu.menuItems.MenuItem;
import com.talnelia.ssa.menu.menuItems.PowerLabelValueMenuItem;
import com.talnelia.ssa.menu.menuItems.ReferenceClockCalibrationClearButton;
import com.talnelia.ssa.menu.menuItems.RegionsInputMenuItem;
import com.talnelia.ssa.menu.menuItems.RegionsLocationInputMenuItem;
import com.talnelia.ssa.menu.menuItems.RemoveMarkersMenuButton;
import com.talnelia.ssa.menu.menuItems.RemoveMenuButton;
import com.talnelia.ssa.menu.menuItems.ResetEnumMenuItem;
import com.talnelia.ssa.menu.menuItems.ResetMenuButton;
import com.talnelia.ssa.menu.menuItems.ShowRegionsBooleanMenuInput;
import com.talnelia.ssa.menu.menuItems.TextMenuItem;
import com.talnelia.ssa.menu.menuItems.ThreeStatesFragmentMenuButton;
import com.talnelia.ssa.menu.menuItems.TimeInputMenuItem;
import com.talnelia.ssa.menu.menuItems.TraceMenuItem;
import com.talnelia.ssa.menu.menuItems.TraceThreeStatesFragmentMenuButton;
import com.talnelia.ssa.menu.menuItems.TwoStatesFragmentMenuButton;
import com.talnelia.ssa.menu.menuItems.UnsignedIntegerMenuItem;
import com.talnelia.ssa.menu.menuItems.UpAndDownLabelValueMenuItem;
import com.talnelia.ssa.menu.menuItems.UpdateMenuItem;
import com.talnelia.ssa.menu.menuItems.VoltageMenuItem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

/**
 * Uses the inherited model, _menuPanel, _inputPanel, _inputContainerPanel, _messageHandler,
 * jumpTo, jumpBackTo and sendMessage without declaring them. Every button built here gets this
 * fragment as its ActionListener, so all button clicks on the page end up in actionPerformed.
 */
public class MenuFragment extends BaseMenuFragment {
    /**
     * Log tag for the exceptions that setNewValue and removeTempItems catch and log.
     */
    private static final String TAG = MenuFragment.class.getSimpleName();

    /**
     * Page states. NULL_STATE lasts until init. MAIN_STATE shows only the menu and INPUT_STATE has
     * an input fragment open. The two WAIT_ states mean the panel is closing and a jump to another
     * page should follow in onAnimationEnd. The same ints are also posted as message codes to
     * _messageHandler, so posting WAIT_MAIN_FOR_JUMP_STATE sends code 3.
     */
    static final int NULL_STATE = -1;
    static final int MAIN_STATE = 0;
    static final int INPUT_STATE = 1;
    static final int WAIT_MAIN_FOR_ROOT_STATE = 2;
    static final int WAIT_MAIN_FOR_JUMP_STATE = 3;
    /**
     * Message codes shared by menu items and fragments. In _setNewValueFragmentMessageHandler, 0
     * commits a value and closes the panel, 1 commits it and keeps the panel open, and 2 cancels.
     * _setInputModeHandler reads 0 as open or toggle and 1 as a file-removal request.
     */
    public static final int MESSAGE_SET_NEW_VALUE = 0;
    public static final int MESSAGE_UPDATE_VALUE = 1;
    public static final int MESSAGE_CANCEL = 2;

    /**
     * Bundle key for the new value, always sent as text; setNewValue parses it according to
     * PARAM_TYPE.
     */
    public static final String NEW_VALUE = "NewValue";

    /**
     * PARAM_NAME carries a PageItemModel id. That id is both matched by getParamModel and appended
     * to "set" to build the SettingsManager setter name. PARAM_TYPE carries one of the value-type
     * codes below.
     */
    public static final String PARAM_NAME = "ParamName";
    public static final String PARAM_TYPE = "ParamType";

    /**
     * Codes that choose the setter's parameter type in setNewValue: 0 float, 1 int, 2 boolean, 3
     * String, 4 double. Any other code makes setNewValue return at once, without changing settings
     * or closing the panel.
     */
    private static final int FLOAT_VALUE =  0;
    public static final int INT_VALUE =     1;
    public static final int BOOLEAN_VALUE =   2;
    public static final int STRING_VALUE =   3;
    public static final int DOUBLET_VALUE =    4;

    /**
     * Given to every menu item and fragment built here. init registers its listeners on it only
     * when it is non-null, but changeInputFragment, setInputFragment for type 9 and several
     * handlers call it with no check, so those paths need it set.
     */
    protected SettingsManager _settingsManager;

    /**
     * The fragment last placed in _inputPanel. Closing through setInputMode(null) removes it from
     * the panel but keeps this reference; only the in-place item path sets it to null. For that
     * reason the checks that read it also test _state.
     */
    protected InputFragment _currentFragment;

    /**
     * One instance per editing kind, made once in initInputs and reused. setInputFragment hands
     * the chosen instance the item's model before swapping it in, so at most one item of a given
     * kind is edited at a time.
     */
    FrequencyInputFragment _frequencyInputFragment;
    private FrequencyOffsetInputFragment _frequencyOffsetInputFragment;

    AmplitudeInputFragment _amplitudeInputFragment;
    private AmplitudeMInputFragment _amplitudeMInputFragment;

    AmplitudeStepInputFragment _amplitudeStepInputFragment;
    private AmplitudeDecimalInputFragment _amplitudeDecimalInputFragment;
    private PowerDecimalInputFragment _powerDecimalInputFragment;

    private ColorInputFragment _colorInputFragment;
    RemoveFragment _removeFragment;
    private RemoveMarkersFragment _removeMarkersFragment;
    private RemoveFileFragment _removeFileFragment;

    DirectoryInputFragment _directoryInputFragment;
    private FileInfoFragment _fileInfoFragment;
    private ServerMessageInfoFragment _serverMessageInfoFragment;
    RegionInfoFragment _regionInfoFragment;
    FrequencyMergeInfoFragment _frequencyMergeInfoFragment;
    RegionFileInfoFragment _regionFileInfoFragment;
    PresetFileInfoFragment _presetFileInfoFragment;
    ResetFragment _resetFragment;

    private UnsignedIntegerInputFragment _unsignedIntegerInputFragment;
    private FrequencyKInputFragment _frequencyKInputFragment;
    private TimeInputFragment _timeInputFragment;

    private AnalyzerCalibrationResetFragment _analyzerCalibrationResetFragment;
    private GeneratorCalibrationResetFragment _generatorCalibrationResetFragment;
    private DoubleInputFragment _doubleInputFragment;
    private ADCCalibrationResetFragment _adcCalibrationResetFragment;

    private ReferenceClockCalibrationResetFragment _referenceClockCalibrationResetFragment;
    private BatteryCalibrationResetFragment _batteryCalibrationResetFragment;
    private TextInputFragment _textInputFragment;

    private FeatureInfoFragment _featureInfoFragment;
    private EMailInputFragment _eMailInputFragment;

    /**
     * _components holds one row view per created item, in page order; button rows appear here as
     * their wrapper panels. _buttons holds the bare button objects, which update and
     * updateItemVisible inspect for button rows.
     */
    ArrayList<JComponent> _components;
    ArrayList<JComponent> _buttons;
    /**
     * selectMenuItem and removeTempItems synchronize on this object as a monitor rather than
     * calling lock(). That keeps selection changes and the rebuilding of _menuPanel from running
     * at the same time as each other.
     */
    final Lock _pageItemsLayoutLock = new ReentrantLock();

    /**
     * Holds one of the state constants above. While it is NULL_STATE, setInputMode only records
     * its argument.
     */
    protected int _state;
    /**
     * The onClick target of a MenuButton pressed while the panel was open. A non-null value makes
     * setInputMode(null) choose WAIT_MAIN_FOR_JUMP_STATE, and onAnimationEnd jumps there and then
     * clears it.
     */
    String _waitForJumpTo;
    /**
     * Item waiting to be opened or selected. Before init it keeps the last setInputMode request
     * for init to replay. Afterwards, setInputMode stores the item here when opening from
     * MAIN_STATE, so onAnimationEnd can select it and enter INPUT_STATE.
     */
    PageItemModel _waitForPageItemModel;
    /**
     * Id of the file waiting for confirmation in the remove-file fragment. It is reset to an empty
     * string after removal, so a repeated confirmation is stopped by removeFile's empty-id guard.
     */
    String _fileForRemoveId;
    /**
     * Message built by the region and preset cases of _fileLoadHandler. onAnimationEnd sends it
     * once the panel has closed and then clears it.
     */
    Message _message;

    /**
     * Optional receiver that is notified each time updateItemVisible() has recomputed row
     * visibility.
     */
    private Handler _itemsVisibleChangedHandler;
    /**
     * Count of visible rows and buttons found by the last visibility pass. getVisibleItemsCount
     * treats zero as "not counted yet" and recounts.
     */
    int _visibleComponentCount;

    /**
     * Root layout is GridBagLayout. _state stays NULL_STATE until init, so any setInputMode call
     * made before the page is built is only remembered.
     */
    public MenuFragment() {
        super(new GridBagLayout());

        _state = NULL_STATE;
    }

    /**
     * Order matters here. model must be set before createUI reads model.items. initInputs needs
     * _settingsManager. alignItemLabels runs once _components exists. _state becomes MAIN_STATE
     * only after the page is built, so the replay below runs the real setInputMode path instead of
     * being stored again.
     */
    public void init(PageModel model, FragmentManager fragmentManager, SettingsManager settingsManager) {
        this.model = model;
        _settingsManager = settingsManager;

        createUI();
        initInputs();
        alignItemLabels();

        _state = MAIN_STATE;

        // Replays a request made before init. setInputMode, now in MAIN_STATE, clears the
        // selection, opens the fragment, enters INPUT_STATE and stores the item in
        // _waitForPageItemModel again. selectMenuItem then marks the row selected. Clearing the
        // field stops onAnimationEnd from calling selectMenuItem a second time, which would toggle
        // the row off.
        if(_waitForPageItemModel != null){
            setInputMode(_waitForPageItemModel);
            selectMenuItem(_waitForPageItemModel);

            _waitForPageItemModel = null;
        }

        // Registered only after the page is built, because each of these handlers refreshes or
        // re-evaluates rows in _components. The three settings listeners are skipped when no
        // manager was passed.
        ProgramModeManager.getInstance().addProgramModeChangedHandler(_programModeChangedHandler);

        if(_settingsManager != null) {
            _settingsManager.addUpdateVoltageHandler(_getVoltageHandler);
            _settingsManager.addTrackingGeneratorStateChangeHandler(_trackingGeneratorStateChangeHandler);
            _settingsManager.addFeaturesListCommitEventHandler(_featuresListCommitHandler);
        }
    }

    /**
     * Adds one grid row per PageItemModel in model order, in column 0, filling horizontally. The
     * first row is anchored to PAGE_START and the rest to CENTER. insertIndex advances even when
     * createComponent returns null for an unknown type, so such an item uses up a grid row index
     * and is left out of _components.
     */
    @Override
    protected void createUI(){
        super.createUI();

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.weightx = 1;

        // Both lists are rebuilt on every call. createComponent appends bare buttons to _buttons,
        // and the loop appends the returned row view to _components.
        _components = new ArrayList<>();
        _buttons = new ArrayList<>();

        int insertIndex = 0;
        for(int i = 0; i < model.items.size(); i++) {
            PageItemModel itemModel = model.items.get(i);

            gridBagConstraints.anchor = insertIndex == 0 ? GridBagConstraints.PAGE_START : GridBagConstraints.CENTER;
            gridBagConstraints.gridy = insertIndex++;
            JComponent view = createComponent(itemModel, gridBagConstraints);
            if(view != null){
                _components.add(view);
            }
        }
    }

    /**
     * Creates every input fragment and wires its outgoing callbacks. Value editors share the
     * new-value handler. Remove, remove-markers, remove-file and calibration-reset confirmations
     * get their own handlers. The file, merge, region-file, preset and feature fragments share
     * _fileLoadHandler. Because the first handlers come through the getter methods, an override of
     * those getters changes what every fragment receives.
     */
    protected void initInputs() {
        Handler setNewValueFragmentMessageHandler = getNewValueFragmentMessageHandler();
        Handler removeButtonHandler = getRemoveButtonHandler();
        Handler removeMarkersButtonHandler = getRemoveMarkersButtonHandler();
        Handler removeFileButtonHandler = getRemoveFileButtonHandler();

        _frequencyInputFragment = new FrequencyInputFragment();
        _frequencyInputFragment.initSetNewValueFragmentMessageCallback(setNewValueFragmentMessageHandler);
        _frequencyInputFragment.setSettingsManager(_settingsManager);

        _frequencyOffsetInputFragment = new FrequencyOffsetInputFragment();
        _frequencyOffsetInputFragment.initSetNewValueFragmentMessageCallback(setNewValueFragmentMessageHandler);
        _frequencyOffsetInputFragment.setSettingsManager(_settingsManager);

        _amplitudeInputFragment = new AmplitudeInputFragment();
        _amplitudeInputFragment.initSetNewValueFragmentMessageCallback(setNewValueFragmentMessageHandler);
        _amplitudeInputFragment.setSettingsManager(_settingsManager);

        _amplitudeMInputFragment = new AmplitudeMInputFragment();
        _amplitudeMInputFragment.initSetNewValueFragmentMessageCallback(setNewValueFragmentMessageHandler);
        _amplitudeMInputFragment.setSettingsManager(_settingsManager);

        _amplitudeStepInputFragment = new AmplitudeStepInputFragment();
        _amplitudeStepInputFragment.initSetNewValueFragmentMessageCallback(setNewValueFragmentMessageHandler);
        _amplitudeStepInputFragment.setSettingsManager(_settingsManager);

        _amplitudeDecimalInputFragment = new AmplitudeDecimalInputFragment();
        _amplitudeDecimalInputFragment.initSetNewValueFragmentMessageCallback(setNewValueFragmentMessageHandler);
        _amplitudeDecimalInputFragment.setSettingsManager(_settingsManager);

        _powerDecimalInputFragment = new PowerDecimalInputFragment();
        _powerDecimalInputFragment.initSetNewValueFragmentMessageCallback(setNewValueFragmentMessageHandler);
        _powerDecimalInputFragment.setSettingsManager(_settingsManager);

        _colorInputFragment = new ColorInputFragment();
        _colorInputFragment.initSetNewValueFragmentMessageCallback(setNewValueFragmentMessageHandler);
        _colorInputFragment.setSettingsManager(_settingsManager);

        _removeFragment = new RemoveFragment();
        _removeFragment.setHandler(removeButtonHandler);

        _removeMarkersFragment = new RemoveMarkersFragment();
        _removeMarkersFragment.setHandler(removeMarkersButtonHandler);

        _removeFileFragment = new RemoveFileFragment();
        _removeFileFragment.setHandler(removeFileButtonHandler);

        _directoryInputFragment = new DirectoryInputFragment();
        _directoryInputFragment.initSetNewValueFragmentMessageCallback(setNewValueFragmentMessageHandler);
        _directoryInputFragment.setSettingsManager(_settingsManager);

        // File info replies through _fileLoadHandler. Its code 1 asks _messageHandler to load or
        // reopen the file, and it is also the fragment that a cancelled file removal returns to.
        _fileInfoFragment = new FileInfoFragment();
        _fileInfoFragment.setSettingsManager(_settingsManager);
        _fileInfoFragment.setHandler(_fileLoadHandler);

        _serverMessageInfoFragment = new ServerMessageInfoFragment();
        _serverMessageInfoFragment.setSettingsManager(_settingsManager);
        _serverMessageInfoFragment.setServerMessageInfoHandler(_infoFragmentHandler);

        _regionInfoFragment = new RegionInfoFragment();
        _regionInfoFragment.setSettingsManager(_settingsManager);

        _frequencyMergeInfoFragment = new FrequencyMergeInfoFragment();
        _frequencyMergeInfoFragment.setSettingsManager(_settingsManager);
        _frequencyMergeInfoFragment.setHandler(_fileLoadHandler);

        _regionFileInfoFragment = new RegionFileInfoFragment();
        _regionFileInfoFragment.setSettingsManager(_settingsManager);
        _regionFileInfoFragment.setHandler(_fileLoadHandler);

        _presetFileInfoFragment = new PresetFileInfoFragment();
        _presetFileInfoFragment.setSettingsManager(_settingsManager);
        _presetFileInfoFragment.setHandler(_fileLoadHandler);

        // The reset page reuses the remove handler, so confirming it runs removeItem: the panel
        // closes quickly and the page jumps back to model.root.
        _resetFragment = new ResetFragment();
        _resetFragment.setSettingsManager(_settingsManager);
        _resetFragment.setHandler(removeButtonHandler);

        _unsignedIntegerInputFragment = new UnsignedIntegerInputFragment();
        _unsignedIntegerInputFragment.initSetNewValueFragmentMessageCallback(setNewValueFragmentMessageHandler);
        _unsignedIntegerInputFragment.setSettingsManager(_settingsManager);

        _doubleInputFragment = new DoubleInputFragment();
        _doubleInputFragment.initSetNewValueFragmentMessageCallback(setNewValueFragmentMessageHandler);
        _doubleInputFragment.setSettingsManager(_settingsManager);

        _frequencyKInputFragment = new FrequencyKInputFragment();
        _frequencyKInputFragment.initSetNewValueFragmentMessageCallback(setNewValueFragmentMessageHandler);
        _frequencyKInputFragment.setSettingsManager(_settingsManager);

        _timeInputFragment = new TimeInputFragment();
        _timeInputFragment.initSetNewValueFragmentMessageCallback(setNewValueFragmentMessageHandler);
        _timeInputFragment.setSettingsManager(_settingsManager);

        // All calibration reset fragments share _resetHandler. That handler's codes 2 to 6 choose
        // which calibration is cleared, and each case closes the panel afterwards.
        _analyzerCalibrationResetFragment = new AnalyzerCalibrationResetFragment();
        _analyzerCalibrationResetFragment.setSettingsManager(_settingsManager);
        _analyzerCalibrationResetFragment.setHandler(_resetHandler);

        _generatorCalibrationResetFragment = new GeneratorCalibrationResetFragment();
        _generatorCalibrationResetFragment.setSettingsManager(_settingsManager);
        _generatorCalibrationResetFragment.setHandler(_resetHandler);

        _referenceClockCalibrationResetFragment = new ReferenceClockCalibrationResetFragment();
        _referenceClockCalibrationResetFragment.setSettingsManager(_settingsManager);
        _referenceClockCalibrationResetFragment.setHandler(_resetHandler);

        _adcCalibrationResetFragment = new ADCCalibrationResetFragment();
        _adcCalibrationResetFragment.setSettingsManager(_settingsManager);
        _adcCalibrationResetFragment.setHandler(_resetHandler);

        _batteryCalibrationResetFragment = new BatteryCalibrationResetFragment();
        _batteryCalibrationResetFragment.setSettingsManager(_settingsManager);
        _batteryCalibrationResetFragment.setHandler(_resetHandler);

        // Text and e-mail fragments are wired to both the shared new-value handler and
        // _textInputHandler. The latter's confirm code 1 stores the value and then always closes
        // the panel.
        _textInputFragment = new TextInputFragment();
        _textInputFragment.initSetNewValueFragmentMessageCallback(setNewValueFragmentMessageHandler);
        _textInputFragment.setSettingsManager(_settingsManager);
        _textInputFragment.setHandler(_textInputHandler);

        // The feature page is the only fragment with both a file handler and an info handler.
        // While it is the current fragment, changeInputFragment keeps the settings flag for
        // polling remaining trial uses switched on.
        _featureInfoFragment = new FeatureInfoFragment();
        _featureInfoFragment.setSettingsManager(_settingsManager);
        _featureInfoFragment.setHandler(_fileLoadHandler);
        _featureInfoFragment.setFeatureInfoHandler(_infoFragmentHandler);

        _eMailInputFragment = new EMailInputFragment();
        _eMailInputFragment.initSetNewValueFragmentMessageCallback(setNewValueFragmentMessageHandler);
        _eMailInputFragment.setSettingsManager(_settingsManager);
        _eMailInputFragment.setHandler(_textInputHandler);
    }

    /**
     * The protected getters let a subclass swap in its own handler for all fragments and menu
     * items built by this class, because initInputs and createComponent read them instead of the
     * fields.
     */
    protected Handler getNewValueFragmentMessageHandler() {
        return _setNewValueFragmentMessageHandler;
    }

    protected Handler getRemoveButtonHandler() {
        return _removeButtonHandler;
    }

    private Handler getRemoveMarkersButtonHandler() {
        return _removeMarkersButtonHandler;
    }

    private Handler getRemoveFileButtonHandler() {
        return _removeFileButtonHandler;
    }

    protected Handler getInputModeHandler() {
        return _setInputModeHandler;
    }

    /**
     * Builds the row for one item from its numeric type and adds it to _menuPanel with the
     * caller's constraints. Button types get a bare button with an 18-point font and this as
     * listener; it is wrapped in a white BorderLayout panel, the wrapper is returned and the
     * button goes into _buttons. Value types get a menu item that receives the settings manager,
     * model and callbacks, then is created and left unselected.
     */
    protected JComponent createComponent(PageItemModel itemModel, GridBagConstraints gridBagConstraints) {
        JComponent component;

        // Value rows take setInputModeHandler when they open a side panel and
        // setNewValueFragmentMessageHandler when they commit values themselves; some take both.
        Handler setNewValueFragmentMessageHandler = getNewValueFragmentMessageHandler();
        Handler setInputModeHandler = getInputModeHandler();

        // Type 0 is a plain navigation button. actionPerformed jumps to its model.onClick page,
        // first closing the panel if it is open.
        if(itemModel.type == 0) {
            MenuButton menuButton = new MenuButton();
            menuButton.model = itemModel;
            menuButton.setText(itemModel.title);
            menuButton.setFont(menuButton.getFont().deriveFont(18f));
            menuButton.addActionListener(this);

            JPanel menuPanel = new JPanel(new BorderLayout());
            menuPanel.setBackground(Color.WHITE);

            // Wrapping the panel's existing border in a CompoundBorder keeps that border and adds
            // EmptyBorder(top 0, left 15, bottom 15, right 15) inside it. The button therefore
            // sits 15 pixels in from the sides and above the next row.
            Border menuButtonBorder = menuPanel.getBorder();
            Border menuButtonMargin = new EmptyBorder(0,15,15,15);
            menuPanel.setBorder(new CompoundBorder(menuButtonBorder, menuButtonMargin));
            menuPanel.add(menuButton);
            _buttons.add(menuButton);
            component = menuPanel;

            _menuPanel.add(menuPanel, gridBagConstraints);
        }
        else if(itemModel.type == 1 || itemModel.type == 14) {
            // Types 1 and 14 share this row class. setInputFragment opens the frequency fragment
            // for type 1 and the frequency offset fragment for type 14.
            FrequencyLabelValueMenuItem frequencyLabelValueMenuItem = new FrequencyLabelValueMenuItem();
            frequencyLabelValueMenuItem.setSettingsManager(_settingsManager);
            frequencyLabelValueMenuItem.setModel(itemModel);
            frequencyLabelValueMenuItem.initInputModeCallback(setInputModeHandler);
            frequencyLabelValueMenuItem.create();
            frequencyLabelValueMenuItem.setSelected(false);
            component = frequencyLabelValueMenuItem;

            _menuPanel.add(component, gridBagConstraints);
        }
        else if(itemModel.type == 2
                || itemModel.type == 3
                || itemModel.type == 36) {
            // Types 2, 3 and 36 share this row class. They differ only in the fragment that
            // setInputFragment opens: amplitude, amplitude step or amplitude decimal.
            AmplitudeLabelValueMenuItem amplitudeLabelValueMenuItem = new AmplitudeLabelValueMenuItem();
            amplitudeLabelValueMenuItem.setSettingsManager(_settingsManager);
            amplitudeLabelValueMenuItem.setModel(itemModel);
            amplitudeLabelValueMenuItem.initInputModeCallback(setInputModeHandler);
            amplitudeLabelValueMenuItem.create();
            amplitudeLabelValueMenuItem.setSelected(false);
            component = amplitudeLabelValueMenuItem;

            _menuPanel.add(component, gridBagConstraints);
        }
        else if(itemModel.type == 46) {
            AmplitudeMLabelValueMenuItem amplitudeMLabelValueMenuItem = new AmplitudeMLabelValueMenuItem();
            amplitudeMLabelValueMenuItem.setSettingsManager(_settingsManager);
            amplitudeMLabelValueMenuItem.setModel(itemModel);
            amplitudeMLabelValueMenuItem.initInputModeCallback(setInputModeHandler);
            amplitudeMLabelValueMenuItem.create();
            amplitudeMLabelValueMenuItem.setSelected(false);
            component = amplitudeMLabelValueMenuItem;

            _menuPanel.add(component, gridBagConstraints);
        }
        else if(itemModel.type == 4) {
            // Boolean rows get no input-mode callback. They commit through the new-value handler
            // and never open a side panel.
            BooleanMenuItem booleanMenuItem = new BooleanMenuItem();
            booleanMenuItem.setSettingsManager(_settingsManager);
            booleanMenuItem.setModel(itemModel);
            booleanMenuItem.initSetNewValueFragmentMessageCallback(setNewValueFragmentMessageHandler);
            booleanMenuItem.create();
            booleanMenuItem.setSelected(false);
            component = booleanMenuItem;

            _menuPanel.add(component, gridBagConstraints);
        }
        else if(itemModel.type == 60) {
            // Type 60 is a boolean row variant wired like type 4, committing directly through the
            // new-value handler.
            ShowRegionsBooleanMenuInput showRegionsBooleanMenuInput = new ShowRegionsBooleanMenuInput();
            showRegionsBooleanMenuInput.setSettingsManager(_settingsManager);
            showRegionsBooleanMenuInput.setModel(itemModel);
            showRegionsBooleanMenuInput.initSetNewValueFragmentMessageCallback(setNewValueFragmentMessageHandler);
            showRegionsBooleanMenuInput.create();
            showRegionsBooleanMenuInput.setSelected(false);
            component = showRegionsBooleanMenuInput;

            _menuPanel.add(component, gridBagConstraints);
        }
        else if(itemModel.type == 6) {
            EnumMenuItem enumMenuItem = new EnumMenuItem();
            enumMenuItem.setSettingsManager(_settingsManager);
            enumMenuItem.setModel(itemModel);
            enumMenuItem.initSetNewValueFragmentMessageCallback(setNewValueFragmentMessageHandler);
            enumMenuItem.create();
            enumMenuItem.setSelected(false);
            component = enumMenuItem;

            _menuPanel.add(component, gridBagConstraints);
        }
        else if(itemModel.type == 5) {
            // Type 5 buttons call the inherited sendMessage with their onClick string instead of
            // jumping to a page.
            FragmentMenuButton fragmentMenuButton = new FragmentMenuButton();
            fragmentMenuButton.model = itemModel;
            fragmentMenuButton.setText(itemModel.title);
            fragmentMenuButton.setFont(fragmentMenuButton.getFont().deriveFont(18f));
            fragmentMenuButton.addActionListener(this);

            JPanel fragmentMenuButtonPanel = new JPanel(new BorderLayout());
            fragmentMenuButtonPanel.setBackground(Color.WHITE);

            Border fragmentMenuButtonBorder = fragmentMenuButtonPanel.getBorder();
            Border fragmentMenuButtonMargin = new EmptyBorder(0,15,15,15);
            fragmentMenuButtonPanel.setBorder(new CompoundBorder(fragmentMenuButtonBorder, fragmentMenuButtonMargin));
            fragmentMenuButtonPanel.add(fragmentMenuButton);
            _buttons.add(fragmentMenuButton);
            component = fragmentMenuButtonPanel;

            _menuPanel.add(fragmentMenuButtonPanel, gridBagConstraints);
        }
        else if(itemModel.type == 7) {
            // Type 7 is on setInputMode's in-place list, so an input-mode request from this row
            // only toggles its selection and never opens a fragment.
            UpAndDownLabelValueMenuItem upAndDownLabelValueMenuItem = new UpAndDownLabelValueMenuItem();
            upAndDownLabelValueMenuItem.setSettingsManager(_settingsManager);
            upAndDownLabelValueMenuItem.setModel(itemModel);
            upAndDownLabelValueMenuItem.initInputModeCallback(setInputModeHandler);
            upAndDownLabelValueMenuItem.create();
            upAndDownLabelValueMenuItem.setSelected(false);
            component = upAndDownLabelValueMenuItem;

            _menuPanel.add(component, gridBagConstraints);
        }
        else if(itemModel.type == 8) {
            // Type 8 is also in-place in setInputMode. It gets the new-value handler as well, so
            // it can commit values without a side panel.
            AutoInputMenuItem autoInputMenuItem = new AutoInputMenuItem();
            autoInputMenuItem.setSettingsManager(_settingsManager);
            autoInputMenuItem.setModel(itemModel);
            autoInputMenuItem.initInputModeCallback(setInputModeHandler);
            autoInputMenuItem.initSetNewValueFragmentMessageCallback(setNewValueFragmentMessageHandler);
            autoInputMenuItem.create();
            autoInputMenuItem.setSelected(false);
            component = autoInputMenuItem;

            _menuPanel.add(component, gridBagConstraints);
        }
        else if(itemModel.type == 10
                || itemModel.type == 53
                || itemModel.type == 54) {
            // Types 10, 53 and 54 build the same text row. In setInputFragment only type 10 is
            // mapped to the text fragment.
            TextMenuItem textMenuItem = new TextMenuItem();
            textMenuItem.setSettingsManager(_settingsManager);
            textMenuItem.setModel(itemModel);
            textMenuItem.initInputModeCallback(setInputModeHandler);
            textMenuItem.initSetNewValueFragmentMessageCallback(setNewValueFragmentMessageHandler);
            textMenuItem.create();
            textMenuItem.setSelected(false);
            component = textMenuItem;

            _menuPanel.add(component, gridBagConstraints);
        }
        else if(itemModel.type == 11) {
            // Type 11 opens the color fragment through setInputFragment; its committed value goes
            // through the shared new-value handler.
            ColorInputMenuItem colorInputMenuItem = new ColorInputMenuItem();
            colorInputMenuItem.setSettingsManager(_settingsManager);
            colorInputMenuItem.setModel(itemModel);
            colorInputMenuItem.initInputModeCallback(setInputModeHandler);
            colorInputMenuItem.initSetNewValueFragmentMessageCallback(setNewValueFragmentMessageHandler);
            colorInputMenuItem.create();
            colorInputMenuItem.setSelected(false);
            component = colorInputMenuItem;

            _menuPanel.add(component, gridBagConstraints);
        }
        else if(itemModel.type == 12) {
            // Type 12: actionPerformed sends it to setRemoveMode. The first click shows the remove
            // confirmation, and a second click while that confirmation is open performs the
            // removal.
            RemoveMenuButton removeButton = new RemoveMenuButton();
            removeButton.model = itemModel;
            removeButton.setText(itemModel.title);
            removeButton.setFont(removeButton.getFont().deriveFont(18f));
            removeButton.addActionListener(this);

            JPanel removeButtonPanel = new JPanel(new BorderLayout());
            removeButtonPanel.setBackground(Color.WHITE);

            Border removeButtonPanelBorder = removeButtonPanel.getBorder();
            Border removeButtonPanelMargin = new EmptyBorder(0,15,15,15);
            removeButtonPanel.setBorder(new CompoundBorder(removeButtonPanelBorder, removeButtonPanelMargin));
            removeButtonPanel.add(removeButton);
            _buttons.add(removeButton);
            component = removeButtonPanel;

            _menuPanel.add(removeButtonPanel, gridBagConstraints);
        }
        else if(itemModel.type == 48) {
            // Type 48 follows the same two-click pattern as type 12, ending in removeMarkersItem,
            // which clears the markers.
            RemoveMarkersMenuButton removeMarkersMenuButton = new RemoveMarkersMenuButton();
            removeMarkersMenuButton.model = itemModel;
            removeMarkersMenuButton.setText(itemModel.title);
            removeMarkersMenuButton.setFont(removeMarkersMenuButton.getFont().deriveFont(18f));
            removeMarkersMenuButton.addActionListener(this);

            JPanel removeMarkersMenuButtonPanel = new JPanel(new BorderLayout());
            removeMarkersMenuButtonPanel.setBackground(Color.WHITE);

            Border removeMarkersMenuButtonPanelBorder = removeMarkersMenuButtonPanel.getBorder();
            Border removeMarkersMenuButtonPanelMargin = new EmptyBorder(0,15,15,15);
            removeMarkersMenuButtonPanel.setBorder(new CompoundBorder(removeMarkersMenuButtonPanelBorder, removeMarkersMenuButtonPanelMargin));
            removeMarkersMenuButtonPanel.add(removeMarkersMenuButton);
            _buttons.add(removeMarkersMenuButton);
            component = removeMarkersMenuButtonPanel;

            _menuPanel.add(removeMarkersMenuButtonPanel, gridBagConstraints);
        }
        else if(itemModel.type == 47) {
            // Type 47 clicks go to copyItem, which does nothing in this class.
            CopyMenuButton copyMenuButton = new CopyMenuButton();
            copyMenuButton.model = itemModel;
            copyMenuButton.setText(itemModel.title);
            copyMenuButton.setFont(copyMenuButton.getFont().deriveFont(18f));
            copyMenuButton.addActionListener(this);

            JPanel copyMenuButtonPanel = new JPanel(new BorderLayout());
            copyMenuButtonPanel.setBackground(Color.WHITE);

            Border copyMenuButtonPanelBorder = copyMenuButtonPanel.getBorder();
            Border copyMenuButtonPanelMargin = new EmptyBorder(0,15,15,15);
            copyMenuButtonPanel.setBorder(new CompoundBorder(copyMenuButtonPanelBorder, copyMenuButtonPanelMargin));
            copyMenuButtonPanel.add(copyMenuButton);
            _buttons.add(copyMenuButton);
            component = copyMenuButtonPanel;

            _menuPanel.add(copyMenuButtonPanel, gridBagConstraints);
        }
        else if(itemModel.type == 13) {
            // Type 13 is in-place in setInputMode: it toggles selection and commits through the
            // new-value handler, with no fragment.
            TraceMenuItem traceMenuItem = new TraceMenuItem();
            traceMenuItem.setSettingsManager(_settingsManager);
            traceMenuItem.setModel(itemModel);
            traceMenuItem.initInputModeCallback(setInputModeHandler);
            traceMenuItem.initSetNewValueFragmentMessageCallback(setNewValueFragmentMessageHandler);
            traceMenuItem.create();
            traceMenuItem.setSelected(false);
            component = traceMenuItem;

            _menuPanel.add(component, gridBagConstraints);
        }
        else if(itemModel.type == 15) {
            // Type 15 opens the directory fragment, which sends the chosen value back through the
            // shared new-value handler.
            DirectoryInputMenuItem directoryInputMenuItem = new DirectoryInputMenuItem();
            directoryInputMenuItem.setSettingsManager(_settingsManager);
            directoryInputMenuItem.setModel(itemModel);
            directoryInputMenuItem.initInputModeCallback(setInputModeHandler);
            directoryInputMenuItem.create();
            directoryInputMenuItem.setSelected(false);
            component = directoryInputMenuItem;

            _menuPanel.add(component, gridBagConstraints);
        }
        else if(itemModel.type == 19) {
            // actionPerformed has no branch for ResetMenuButton, so its click reaches the final
            // else and calls setInputMode(null). setInputFragment maps type 19 to the reset
            // confirmation fragment.
            ResetMenuButton resetMenuButton = new ResetMenuButton();
            resetMenuButton.model = itemModel;
            resetMenuButton.setText(itemModel.title);
            resetMenuButton.setFont(resetMenuButton.getFont().deriveFont(18f));
            resetMenuButton.addActionListener(this);

            JPanel resetMenuButtonPanel = new JPanel(new BorderLayout());
            resetMenuButtonPanel.setBackground(Color.WHITE);

            Border resetMenuButtonPanelBorder = resetMenuButtonPanel.getBorder();
            Border resetMenuButtonPanelMargin = new EmptyBorder(0,15,15,15);
            resetMenuButtonPanel.setBorder(new CompoundBorder(resetMenuButtonPanelBorder, resetMenuButtonPanelMargin));
            resetMenuButtonPanel.add(resetMenuButton);
            _buttons.add(resetMenuButton);
            component = resetMenuButtonPanel;

            _menuPanel.add(resetMenuButtonPanel, gridBagConstraints);
        }
        else if(itemModel.type == 21) {
            // Type 21 is on the in-place list in setInputMode, so it toggles selection and commits
            // through the new-value handler.
            ResetEnumMenuItem resetEnumMenuItem = new ResetEnumMenuItem();
            resetEnumMenuItem.setSettingsManager(_settingsManager);
            resetEnumMenuItem.setModel(itemModel);
            resetEnumMenuItem.initInputModeCallback(setInputModeHandler);
            resetEnumMenuItem.initSetNewValueFragmentMessageCallback(setNewValueFragmentMessageHandler);
            resetEnumMenuItem.create();
            resetEnumMenuItem.setSelected(false);
            component = resetEnumMenuItem;

            _menuPanel.add(component, gridBagConstraints);
        }
        else if(itemModel.type == 22) {
            // Type 22 opens the unsigned-integer fragment; type 43 below opens the double
            // fragment.
            UnsignedIntegerMenuItem unsignedIntegerMenuItem = new UnsignedIntegerMenuItem();
            unsignedIntegerMenuItem.setSettingsManager(_settingsManager);
            unsignedIntegerMenuItem.setModel(itemModel);
            unsignedIntegerMenuItem.initInputModeCallback(setInputModeHandler);
            unsignedIntegerMenuItem.initSetNewValueFragmentMessageCallback(setNewValueFragmentMessageHandler);
            unsignedIntegerMenuItem.create();
            unsignedIntegerMenuItem.setSelected(false);
            component = unsignedIntegerMenuItem;

            _menuPanel.add(component, gridBagConstraints);
        }
        else if(itemModel.type == 43) {
            DoubleMenuItem doubleMenuItem = new DoubleMenuItem();
            doubleMenuItem.setSettingsManager(_settingsManager);
            doubleMenuItem.setModel(itemModel);
            doubleMenuItem.initInputModeCallback(setInputModeHandler);
            doubleMenuItem.initSetNewValueFragmentMessageCallback(setNewValueFragmentMessageHandler);
            doubleMenuItem.create();
            doubleMenuItem.setSelected(false);
            component = doubleMenuItem;

            _menuPanel.add(component, gridBagConstraints);
        }
        else if(itemModel.type == 23) {
            // Type 23 opens the FrequencyK fragment in setInputFragment.
            FrequencyKLabelValueMenuItem frequencyKLabelValueMenuItem = new FrequencyKLabelValueMenuItem();
            frequencyKLabelValueMenuItem.setSettingsManager(_settingsManager);
            frequencyKLabelValueMenuItem.setModel(itemModel);
            frequencyKLabelValueMenuItem.initInputModeCallback(setInputModeHandler);
            frequencyKLabelValueMenuItem.create();
            frequencyKLabelValueMenuItem.setSelected(false);
            component = frequencyKLabelValueMenuItem;

            _menuPanel.add(component, gridBagConstraints);
        }
        else if(itemModel.type == 24) {
            // setState(0) gives the button its starting state. TwoStatesFragmentMenuButton has no
            // branch in actionPerformed, so after super.actionPerformed its click ends in
            // setInputMode(null).
            TwoStatesFragmentMenuButton twoStatesFragmentMenuButton = new TwoStatesFragmentMenuButton();
            twoStatesFragmentMenuButton.setSettingsManager(_settingsManager);
            twoStatesFragmentMenuButton.model = itemModel;
            twoStatesFragmentMenuButton.setState(0);
            twoStatesFragmentMenuButton.setFont(twoStatesFragmentMenuButton.getFont().deriveFont(18f));
            twoStatesFragmentMenuButton.addActionListener(this);

            JPanel twoStatesFragmentMenuButtonPanel = new JPanel(new BorderLayout());
            twoStatesFragmentMenuButtonPanel.setBackground(Color.WHITE);

            Border twoStatesFragmentMenuButtonPanelBorder = twoStatesFragmentMenuButtonPanel.getBorder();
            Border twoStatesFragmentMenuButtonPanelMargin = new EmptyBorder(0,15,15,15);
            twoStatesFragmentMenuButtonPanel.setBorder(new CompoundBorder(twoStatesFragmentMenuButtonPanelBorder, twoStatesFragmentMenuButtonPanelMargin));
            twoStatesFragmentMenuButtonPanel.add(twoStatesFragmentMenuButton);
            _buttons.add(twoStatesFragmentMenuButton);
            component = twoStatesFragmentMenuButtonPanel;

            _menuPanel.add(twoStatesFragmentMenuButtonPanel, gridBagConstraints);
        }
        else if(itemModel.type == 25) {
            // The trace variant of the three-state button. Its click sends onClick together with
            // getState(), and update() refreshes it because it is listed in _buttons.
            TraceThreeStatesFragmentMenuButton threeStatesFragmentMenuButton = new TraceThreeStatesFragmentMenuButton();
            threeStatesFragmentMenuButton.setSettingsManager(_settingsManager);
            threeStatesFragmentMenuButton.model = itemModel;
            threeStatesFragmentMenuButton.setState(0);
            threeStatesFragmentMenuButton.setFont(threeStatesFragmentMenuButton.getFont().deriveFont(18f));
            threeStatesFragmentMenuButton.addActionListener(this);

            JPanel threeStatesFragmentMenuButtonPanel = new JPanel(new BorderLayout());
            threeStatesFragmentMenuButtonPanel.setBackground(Color.WHITE);

            Border threeStatesFragmentMenuButtonPanelBorder = threeStatesFragmentMenuButtonPanel.getBorder();
            Border threeStatesFragmentMenuButtonPanelMargin = new EmptyBorder(0,15,15,15);
            threeStatesFragmentMenuButtonPanel.setBorder(new CompoundBorder(threeStatesFragmentMenuButtonPanelBorder, threeStatesFragmentMenuButtonPanelMargin));
            threeStatesFragmentMenuButtonPanel.add(threeStatesFragmentMenuButton);
            _buttons.add(threeStatesFragmentMenuButton);
            component = threeStatesFragmentMenuButtonPanel;

            _menuPanel.add(threeStatesFragmentMenuButtonPanel, gridBagConstraints);
        }
        else if(itemModel.type == 27) {
            AboutMenuItem aboutMenuItem = new AboutMenuItem();
            aboutMenuItem.setSettingsManager(_settingsManager);
            aboutMenuItem.setModel(itemModel);
            aboutMenuItem.initInputModeCallback(setInputModeHandler);
            aboutMenuItem.create();
            aboutMenuItem.setSelected(false);
            component = aboutMenuItem;

            _menuPanel.add(component, gridBagConstraints);
        }
        else if(itemModel.type == 28) {
            UpdateMenuItem updateMenuItem = new UpdateMenuItem();
            updateMenuItem.setSettingsManager(_settingsManager);
            updateMenuItem.setModel(itemModel);
            updateMenuItem.initInputModeCallback(setInputModeHandler);
            updateMenuItem.create();
            updateMenuItem.setSelected(false);
            component = updateMenuItem;

            _menuPanel.add(component, gridBagConstraints);
        }
        else if(itemModel.type == 29) {
            VoltageMenuItem voltageMenuItem = new VoltageMenuItem();
            voltageMenuItem.setSettingsManager(_settingsManager);
            voltageMenuItem.setModel(itemModel);
            voltageMenuItem.initInputModeCallback(setInputModeHandler);
            voltageMenuItem.create();
            voltageMenuItem.setSelected(false);
            component = voltageMenuItem;

            _menuPanel.add(component, gridBagConstraints);
        }
        else if(itemModel.type == 30) {
            TimeInputMenuItem timeInputMenuItem = new TimeInputMenuItem();
            timeInputMenuItem.setSettingsManager(_settingsManager);
            timeInputMenuItem.setModel(itemModel);
            timeInputMenuItem.initInputModeCallback(setInputModeHandler);
            timeInputMenuItem.create();
            timeInputMenuItem.setSelected(false);
            component = timeInputMenuItem;

            _menuPanel.add(component, gridBagConstraints);
        }
        else if(itemModel.type == 33) {
            // The calibration clear buttons (types 33, 57, 40, 39 and 44) each open their matching
            // reset confirmation through setMode. The confirmation replies through _resetHandler.
            AnalyzerCalibrationClearButton analyzerCalibrationClearButton = new AnalyzerCalibrationClearButton();
            analyzerCalibrationClearButton.model = itemModel;
            analyzerCalibrationClearButton.setText(itemModel.title);
            analyzerCalibrationClearButton.setFont(analyzerCalibrationClearButton.getFont().deriveFont(18f));
            analyzerCalibrationClearButton.addActionListener(this);

            JPanel analyzerCalibrationClearButtonPanel = new JPanel(new BorderLayout());
            analyzerCalibrationClearButtonPanel.setBackground(Color.WHITE);

            Border calibrationClearButtonPanelBorder = analyzerCalibrationClearButtonPanel.getBorder();
            Border calibrationClearButtonPanelMargin = new EmptyBorder(0,15,15,15);
            analyzerCalibrationClearButtonPanel.setBorder(new CompoundBorder(calibrationClearButtonPanelBorder, calibrationClearButtonPanelMargin));
            analyzerCalibrationClearButtonPanel.add(analyzerCalibrationClearButton);
            _buttons.add(analyzerCalibrationClearButton);
            component = analyzerCalibrationClearButtonPanel;

            _menuPanel.add(analyzerCalibrationClearButtonPanel, gridBagConstraints);
        }
        else if(itemModel.type == 57) {
            GeneratorCalibrationClearButton generatorCalibrationClearButton = new GeneratorCalibrationClearButton();
            generatorCalibrationClearButton.model = itemModel;
            generatorCalibrationClearButton.setText(itemModel.title);
            generatorCalibrationClearButton.setFont(generatorCalibrationClearButton.getFont().deriveFont(18f));
            generatorCalibrationClearButton.addActionListener(this);

            JPanel generatorCalibrationClearButtonPanel = new JPanel(new BorderLayout());
            generatorCalibrationClearButtonPanel.setBackground(Color.WHITE);

            Border calibrationClearButtonPanelBorder = generatorCalibrationClearButtonPanel.getBorder();
            Border calibrationClearButtonPanelMargin = new EmptyBorder(0,15,15,15);
            generatorCalibrationClearButtonPanel.setBorder(new CompoundBorder(calibrationClearButtonPanelBorder, calibrationClearButtonPanelMargin));
            generatorCalibrationClearButtonPanel.add(generatorCalibrationClearButton);
            _buttons.add(generatorCalibrationClearButton);
            component = generatorCalibrationClearButtonPanel;
            _menuPanel.add(generatorCalibrationClearButtonPanel, gridBagConstraints);
        }
        else if(itemModel.type == 40) {
            ReferenceClockCalibrationClearButton referenceClockCalibrationClearButton = new ReferenceClockCalibrationClearButton();
            referenceClockCalibrationClearButton.model = itemModel;
            referenceClockCalibrationClearButton.setText(itemModel.title);
            referenceClockCalibrationClearButton.setFont(referenceClockCalibrationClearButton.getFont().deriveFont(18f));
            referenceClockCalibrationClearButton.addActionListener(this);

            JPanel referenceClockCalibrationClearButtonPanel = new JPanel(new BorderLayout());
            referenceClockCalibrationClearButtonPanel.setBackground(Color.WHITE);

            Border referenceClockCalibrationClearButtonPanelBorder = referenceClockCalibrationClearButtonPanel.getBorder();
            Border referenceClockCalibrationClearButtonPanelMargin = new EmptyBorder(0,15,15,15);
            referenceClockCalibrationClearButtonPanel.setBorder(new CompoundBorder(referenceClockCalibrationClearButtonPanelBorder, referenceClockCalibrationClearButtonPanelMargin));
            referenceClockCalibrationClearButtonPanel.add(referenceClockCalibrationClearButton);
            _buttons.add(referenceClockCalibrationClearButton);
            component = referenceClockCalibrationClearButtonPanel;

            _menuPanel.add(referenceClockCalibrationClearButtonPanel, gridBagConstraints);
        }
        else if(itemModel.type == 39) {
            ADCCalibrationClearButton adcCalibrationClearButton = new ADCCalibrationClearButton();
            adcCalibrationClearButton.model = itemModel;
            adcCalibrationClearButton.setText(itemModel.title);
            adcCalibrationClearButton.setFont(adcCalibrationClearButton.getFont().deriveFont(18f));
            adcCalibrationClearButton.addActionListener(this);

            JPanel adcCalibrationClearButtonPanel = new JPanel(new BorderLayout());
            adcCalibrationClearButtonPanel.setBackground(Color.WHITE);

            Border adcCalibrationClearButtonPanelBorder = adcCalibrationClearButtonPanel.getBorder();
            Border adcCalibrationClearButtonPanelMargin = new EmptyBorder(0,15,15,15);
            adcCalibrationClearButtonPanel.setBorder(new CompoundBorder(adcCalibrationClearButtonPanelBorder, adcCalibrationClearButtonPanelMargin));
            adcCalibrationClearButtonPanel.add(adcCalibrationClearButton);
            _buttons.add(adcCalibrationClearButton);
            component = adcCalibrationClearButtonPanel;

            _menuPanel.add(adcCalibrationClearButtonPanel, gridBagConstraints);
        }
        else if(itemModel.type == 44) {
            BatteryCalibrationClearButton batteryCalibrationClearButton = new BatteryCalibrationClearButton();
            batteryCalibrationClearButton.model = itemModel;
            batteryCalibrationClearButton.setText(itemModel.title);
            batteryCalibrationClearButton.setFont(batteryCalibrationClearButton.getFont().deriveFont(18f));
            batteryCalibrationClearButton.addActionListener(this);

            JPanel batteryCalibrationClearButtonPanel = new JPanel(new BorderLayout());
            batteryCalibrationClearButtonPanel.setBackground(Color.WHITE);

            Border batteryCalibrationClearButtonPanelBorder = batteryCalibrationClearButtonPanel.getBorder();
            Border batteryCalibrationClearButtonPanelMargin = new EmptyBorder(0,15,15,15);
            batteryCalibrationClearButtonPanel.setBorder(new CompoundBorder(batteryCalibrationClearButtonPanelBorder, batteryCalibrationClearButtonPanelMargin));
            batteryCalibrationClearButtonPanel.add(batteryCalibrationClearButton);
            _buttons.add(batteryCalibrationClearButton);
            component = batteryCalibrationClearButtonPanel;

            _menuPanel.add(batteryCalibrationClearButtonPanel, gridBagConstraints);
        }
        else if(itemModel.type == 42) {
            // A diagnostics button click calls startDiagnostics on the settings manager directly,
            // without opening a panel.
            DiagnosticsTwoStatesFragmentMenuButton diagnosticsTwoStatesFragmentMenuButton = new DiagnosticsTwoStatesFragmentMenuButton();
            diagnosticsTwoStatesFragmentMenuButton.setSettingsManager(_settingsManager);
            diagnosticsTwoStatesFragmentMenuButton.model = itemModel;
            diagnosticsTwoStatesFragmentMenuButton.setState(0);
            diagnosticsTwoStatesFragmentMenuButton.setFont(diagnosticsTwoStatesFragmentMenuButton.getFont().deriveFont(18f));
            diagnosticsTwoStatesFragmentMenuButton.addActionListener(this);

            JPanel diagnosticsTwoStatesFragmentMenuButtonPanel = new JPanel(new BorderLayout());
            diagnosticsTwoStatesFragmentMenuButtonPanel.setBackground(Color.WHITE);

            Border diagnosticsTwoStatesFragmentMenuButtonPanelBorder = diagnosticsTwoStatesFragmentMenuButtonPanel.getBorder();
            Border diagnosticsTwoStatesFragmentMenuButtonPanelMargin = new EmptyBorder(0,15,15,15);
            diagnosticsTwoStatesFragmentMenuButtonPanel.setBorder(new CompoundBorder(diagnosticsTwoStatesFragmentMenuButtonPanelBorder, diagnosticsTwoStatesFragmentMenuButtonPanelMargin));
            diagnosticsTwoStatesFragmentMenuButtonPanel.add(diagnosticsTwoStatesFragmentMenuButton);
            _buttons.add(diagnosticsTwoStatesFragmentMenuButton);
            component = diagnosticsTwoStatesFragmentMenuButtonPanel;

            _menuPanel.add(diagnosticsTwoStatesFragmentMenuButtonPanel, gridBagConstraints);
        }
        else if(itemModel.type == 45) {
            // Types 45, 51, 59, 61, 27, 28, 29 and 30 build label-value rows with the input-mode
            // callback. Of these, only 61 and 30 have a fragment branch in setInputFragment.
            DeviceNumberMenuItem deviceNumberMenuItem = new DeviceNumberMenuItem();
            deviceNumberMenuItem.setSettingsManager(_settingsManager);
            deviceNumberMenuItem.setModel(itemModel);
            deviceNumberMenuItem.initInputModeCallback(setInputModeHandler);
            deviceNumberMenuItem.create();
            deviceNumberMenuItem.setSelected(false);
            component = deviceNumberMenuItem;

            _menuPanel.add(component, gridBagConstraints);
        }
        else if(itemModel.type == 51) {
            RegionsInputMenuItem regionsInputMenuItem = new RegionsInputMenuItem();
            regionsInputMenuItem.setSettingsManager(_settingsManager);
            regionsInputMenuItem.setModel(itemModel);
            regionsInputMenuItem.initInputModeCallback(setInputModeHandler);
            regionsInputMenuItem.create();
            regionsInputMenuItem.setSelected(false);
            component = regionsInputMenuItem;

            _menuPanel.add(component, gridBagConstraints);
        }
        else if(itemModel.type == 55) {
            // Type 55 commits through the new-value handler, like the other boolean rows.
            AdvancedBooleanMenuItem advancedBooleanMenuItem = new AdvancedBooleanMenuItem();
            advancedBooleanMenuItem.setSettingsManager(_settingsManager);
            advancedBooleanMenuItem.setModel(itemModel);
            advancedBooleanMenuItem.initSetNewValueFragmentMessageCallback(setNewValueFragmentMessageHandler);
            advancedBooleanMenuItem.create();
            advancedBooleanMenuItem.setSelected(false);
            component = advancedBooleanMenuItem;

            _menuPanel.add(component, gridBagConstraints);
        }
        else if(itemModel.type == 61) {
            PowerLabelValueMenuItem powerLabelValueMenuItem = new PowerLabelValueMenuItem();
            powerLabelValueMenuItem.setSettingsManager(_settingsManager);
            powerLabelValueMenuItem.setModel(itemModel);
            powerLabelValueMenuItem.initInputModeCallback(setInputModeHandler);
            powerLabelValueMenuItem.create();
            powerLabelValueMenuItem.setSelected(false);
            component = powerLabelValueMenuItem;

            _menuPanel.add(component, gridBagConstraints);
        }
        else if(itemModel.type == 58) {
            EMailMenuItem eMailMenuItem = new EMailMenuItem();
            eMailMenuItem.setSettingsManager(_settingsManager);
            eMailMenuItem.setModel(itemModel);
            eMailMenuItem.initInputModeCallback(setInputModeHandler);
            eMailMenuItem.initSetNewValueFragmentMessageCallback(setNewValueFragmentMessageHandler);
            eMailMenuItem.create();
            eMailMenuItem.setSelected(false);
            component = eMailMenuItem;

            _menuPanel.add(component, gridBagConstraints);
        }
        else if(itemModel.type == 59) {
            RegionsLocationInputMenuItem regionsLocationInputMenuItem = new RegionsLocationInputMenuItem();
            regionsLocationInputMenuItem.setSettingsManager(_settingsManager);
            regionsLocationInputMenuItem.setModel(itemModel);
            regionsLocationInputMenuItem.initInputModeCallback(setInputModeHandler);
            regionsLocationInputMenuItem.create();
            regionsLocationInputMenuItem.setSelected(false);
            component = regionsLocationInputMenuItem;

            _menuPanel.add(component, gridBagConstraints);
        }
        else {
            // Unknown type: nothing is added to _menuPanel, and createUI leaves the item out of
            // _components.
            component = null;
        }

        return component;
    }

    /**
     * Matches on the source's exact runtime class with getClass().equals, so an instance of a
     * subclass never takes a parent class's branch. Each button class needs its own branch, and
     * unmatched sources reach the final else, which closes the panel. super.actionPerformed always
     * runs first.
     */
    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        super.actionPerformed(actionEvent);

        Object source = actionEvent.getSource();
        if(source.getClass().equals(MenuButton.class)){
            MenuButton button = ((MenuButton)source);
            // A navigation click while editing: the target is saved, and a quick close puts _state
            // in WAIT_MAIN_FOR_JUMP_STATE and posts code 2. When onAnimationEnd runs, it sets
            // MAIN_STATE and jumps to the saved target. Outside INPUT_STATE the jump happens at
            // once.
            if(_state == INPUT_STATE){
                _waitForJumpTo = button.model.onClick;
                setInputMode(null, true);
            }
            else {
                jumpTo(button.model.onClick);
            }
        }
        else if(source.getClass().equals(BackMenuImageButton.class)){
            BackMenuImageButton backButton = ((BackMenuImageButton)source);
            // Back first closes an open panel or clears a selected row. Only when neither applies
            // does it leave the page for backButton.model.root.
            if(_state == INPUT_STATE || hasSelectedMenuItems()) {
                setInputMode(null);
            }
            else {
                jumpBackTo(backButton.model.root);
            }
        }
        else if(source.getClass().equals(RemoveMenuButton.class)){
            setRemoveMode();
        }
        else if(source.getClass().equals(RemoveMarkersMenuButton.class)){
            setRemoveMarkersMode();
        }
        else if(source.getClass().equals(CopyMenuButton.class)) {
            copyItem();
        }
        else if(source.getClass().equals(FragmentMenuButton.class)) {
            FragmentMenuButton fragmentMenuButton = (FragmentMenuButton)source;
            sendMessage(fragmentMenuButton.model.onClick);
        }
        else if(source.getClass().equals(TraceThreeStatesFragmentMenuButton.class)) {
            TraceThreeStatesFragmentMenuButton traceThreeStatesFragmentMenuButton = (TraceThreeStatesFragmentMenuButton) source;
            sendMessage(traceThreeStatesFragmentMenuButton.model.onClick, traceThreeStatesFragmentMenuButton.getState());
        }
        else if(source.getClass().equals(AnalyzerCalibrationClearButton.class)) {
            setAnalyzerCalibrationResetMode();
        }
        else if(source.getClass().equals(GeneratorCalibrationClearButton.class)) {
            setGeneratorCalibrationResetMode();
        }
        else if(source.getClass().equals(ReferenceClockCalibrationClearButton.class)) {
            setReferenceClockCalibrationResetMode();
        }
        else if(source.getClass().equals(ADCCalibrationClearButton.class)) {
            setADCCalibrationResetMode();
        }
        else if(source.getClass().equals(BatteryCalibrationClearButton.class)) {
            setBatteryCalibrationResetMode();
        }
        else if(source.getClass().equals(DiagnosticsTwoStatesFragmentMenuButton.class)) {
            diagnosticsButtonClick();
        }
        else {
            setInputMode(null);
        }
    }

    /**
     * Each of these opens a calibration reset confirmation without giving it a model. The fragment
     * replies through _resetHandler.
     */
    private void setAnalyzerCalibrationResetMode() {
        setMode(_analyzerCalibrationResetFragment);
    }

    private void setGeneratorCalibrationResetMode() {
        setMode(_generatorCalibrationResetFragment);
    }

    private void setReferenceClockCalibrationResetMode() {
        setMode(_referenceClockCalibrationResetFragment);
    }

    private void setADCCalibrationResetMode() {
        setMode(_adcCalibrationResetFragment);
    }

    private void setBatteryCalibrationResetMode() {
        setMode(_batteryCalibrationResetFragment);
    }

    private void diagnosticsButtonClick() {
        _settingsManager.startDiagnostics();
    }

    /**
     * Opens a fragment that has no item model. If a fragment of the same class is already shown in
     * INPUT_STATE, it returns at once. Otherwise it clears the selection and swaps the fragment.
     * Only on the move from another state into INPUT_STATE does it post code 3 and hide the
     * container, which onAnimationEnd shows again.
     */
    void setMode(InputFragment inputFragment) {
        if(_currentFragment != null
                && _currentFragment.getClass().equals(inputFragment.getClass())
                && _state == INPUT_STATE) {

            return;
        }

        selectMenuItem((PageItemModel) null);

        changeInputFragment(inputFragment);

        // Already editing: swapping the fragment is enough. Posting the open code again would
        // repeat the transition.
        if(_state == INPUT_STATE) return;

        _state = INPUT_STATE;

        Message message = _messageHandler.obtainMessage(WAIT_MAIN_FOR_JUMP_STATE);
        Bundle bundle = new Bundle();
        message.setData(bundle);

        _inputContainerPanel.setVisible(false);

        _messageHandler.sendMessage(message);
    }

    /**
     * True if any LabelValueMenuItem row is selected. Button wrappers are not LabelValueMenuItem
     * instances, so they never count. The back button uses this to clear a selection before
     * leaving the page.
     */
    boolean hasSelectedMenuItems(){
        for (JComponent child : _components) {
            if (child instanceof LabelValueMenuItem) {
                LabelValueMenuItem input = (LabelValueMenuItem) child;
                boolean isSelected = input.getSelected();
                if(isSelected) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Receives requests from rows. PARAM_NAME must name an item of this page; otherwise the
     * message is ignored whatever its code. Code 0 opens the item or closes it again. Code 1 runs
     * the two-step file removal. Code 2 reopens the item. Code 3 forwards code 5 to
     * _messageHandler. Code 4 refreshes the rows, and code 5 closes the panel.
     */
    Handler _setInputModeHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            String paramName = message.getData().getString(PARAM_NAME);
            PageItemModel pageItemModel = getParamModel(paramName);

            if(pageItemModel != null){
                switch (message.what) {
                    case MESSAGE_SET_NEW_VALUE: {
                        // Toggle: if the shown fragment is already editing this same item id in
                        // INPUT_STATE, the request closes the panel; otherwise it opens the item.
                        if(_currentFragment != null){
                            setInputMode(_state == INPUT_STATE && _currentFragment.getModel() != null && _currentFragment.getModel().id.equals(pageItemModel.id)
                                    ? null
                                    : pageItemModel);
                        }
                        else {
                            setInputMode(pageItemModel);
                        }

                        break;
                    }
                    case MESSAGE_UPDATE_VALUE: {
                        // Two-step removal. The first request stores the id, gives the remove-file
                        // fragment this model and shows it. A second request while that fragment
                        // is current removes the file whose id the fragment holds. This reads
                        // _currentFragment without a null check, so it relies on a fragment having
                        // been shown before.
                        if(_currentFragment.getClass().equals(RemoveFileFragment.class)) {
                            removeFile(_removeFileFragment.getModel().id);
                        }
                        else {
                            _fileForRemoveId = paramName;
                            _removeFileFragment.setModel(pageItemModel);
                            changeInputFragment(_removeFileFragment);
                        }

                        break;
                    }
                    case MESSAGE_CANCEL: {
                        setInputMode(pageItemModel);

                        break;
                    }
                    // The row's code 3 is passed on as code 5 to _messageHandler rather than
                    // handled here. It is skipped if no message handler exists.
                    case WAIT_MAIN_FOR_JUMP_STATE: {
                        if(_messageHandler == null) return true;

                        Message msg = _messageHandler.obtainMessage(5);
                        Bundle bundle = new Bundle();
                        msg.setData(bundle);
                        _messageHandler.sendMessage(msg);

                        break;
                    }
                    case 4: {
                        update();

                        break;
                    }
                    case 5: {
                        setInputMode(null);

                        break;
                    }
                }
            }

            return true;
        }
    });

    /**
     * Linear search by id using contentEquals. The loop condition stops at the first match, so
     * duplicate ids resolve to the earliest item. Returns null when nothing matches, and callers
     * treat null as "ignore".
     */
    protected PageItemModel getParamModel(String paramName) {
        PageItemModel result = null;
        for(int i = 0; i < model.items.size() && result == null; i++) {
            PageItemModel currentItem = model.items.get(i);
            if(currentItem.id.contentEquals(paramName)) {
                result = currentItem;
            }
        }

        return result;
    }

    /**
     * Replies from the server-message and feature pages. 0 closes the panel. 1 and 2 read the int
     * FeatureModelId from the bundle and send a trial request or a buy request through
     * ServerRequestManager, leaving the panel open.
     */
    private Handler _infoFragmentHandler = new Handler(message -> {
        switch (message.what) {
            case 0:
                setInputMode(null);

                break;
            case 1:
                int trialFeatureModelId = message.getData().getInt("FeatureModelId");
                ServerRequestManager.instance().sendGetFeatureTrialRequest(trialFeatureModelId);

                break;
            case 2:
                int buyFeatureModelId = message.getData().getInt("FeatureModelId");
                ServerRequestManager.instance().sendBuyFeatureRequest(buyFeatureModelId);

                break;
        }
        
        return true;
    });

    /**
     * Replies from reset confirmations. Each case closes the panel at the end. 0 only cancels. 2
     * and 3 clear the analyzer or generator calibration list directly. 1, 4, 5 and 6 post codes
     * 11, 17, 18 or 19 to _messageHandler, each with an empty bundle.
     */
    private Handler _resetHandler = new Handler(message -> {
        switch (message.what) {
            case 0:
                setInputMode(null);

                break;

            case 1:
                Message resetMessage = _messageHandler.obtainMessage(11);
                Bundle bundle = new Bundle();

                resetMessage.setData(bundle);
                _messageHandler.sendMessage(resetMessage);

                setInputMode(null);

                break;

            case 2:
                _settingsManager.resetAnalyzerCalibrationList();
                setInputMode(null);

                break;

            case 3:
                _settingsManager.resetGeneratorCalibrationList();
                setInputMode(null);

                break;

            case 4:
                Message referenceClockCalibrationResetMessage = _messageHandler.obtainMessage(17);
                Bundle referenceClockCalibrationResetBundle = new Bundle();

                referenceClockCalibrationResetMessage.setData(referenceClockCalibrationResetBundle);
                _messageHandler.sendMessage(referenceClockCalibrationResetMessage);

                setInputMode(null);

                break;
            case 5:
                Message adcCalibrationResetMessage = _messageHandler.obtainMessage(18);
                Bundle adcCalibrationResetBundle = new Bundle();

                adcCalibrationResetMessage.setData(adcCalibrationResetBundle);
                _messageHandler.sendMessage(adcCalibrationResetMessage);

                setInputMode(null);

                break;
            case 6:
                Message batteryCalibrationResetMessage = _messageHandler.obtainMessage(19);
                Bundle batteryCalibrationResetBundle = new Bundle();

                batteryCalibrationResetMessage.setData(batteryCalibrationResetBundle);
                _messageHandler.sendMessage(batteryCalibrationResetMessage);

                setInputMode(null);

                break;
        }
        return true;
    });

    /**
     * Commits values from rows and fragments. Codes 0 and 1 both go to setNewValue; 1 passes
     * updateOnly, so the panel stays open. Both then refresh every row. Code 2 closes the panel
     * without writing anything.
     */
    private Handler _setNewValueFragmentMessageHandler = new Handler(message -> {
        switch (message.what) {
            case MESSAGE_SET_NEW_VALUE:
            case MESSAGE_UPDATE_VALUE: {

                String newValue = message.getData().getString(NEW_VALUE);
                String paramName = message.getData().getString(PARAM_NAME);
                int paramType = message.getData().getInt(PARAM_TYPE);

                // Both strings must be non-null and non-empty. An empty value never reaches
                // SettingsManager, but update() below still refreshes the rows.
                if(paramName != null && newValue != null && paramName.length() > 0 && newValue.length() > 0) {

                    PageItemModel pageItemModel = getParamModel(paramName);

                    // A name that is not an item of this page returns before update(), so no
                    // refresh happens for it.
                    if(pageItemModel == null){
                        return true;
                    }

                    setNewValue(paramName, newValue, paramType, message.what == MESSAGE_UPDATE_VALUE);
                }

                update();

                break;
            }
            case MESSAGE_CANCEL: {
                setInputMode(null);

                break;
            }
        }
        return true;
    });

    /**
     * Calls the SettingsManager setter named "set" + paramName whose single parameter matches
     * paramType. For example, paramName Foo with INT_VALUE and newValue "100" looks up setFoo(int)
     * and calls it with 100. Unless updateOnly is set, the panel then closes, even when the lookup
     * or the call failed.
     */
    void setNewValue(String paramName, String newValue, int paramType, boolean updateOnly) {
        Method methodToFind = null;
        try {
            if(paramType == DOUBLET_VALUE){
                methodToFind = SettingsManager.class.getMethod("set" + paramName, double.class);
            }
            else if(paramType == FLOAT_VALUE) {
                methodToFind = SettingsManager.class.getMethod("set" + paramName, float.class);
            }
            else if(paramType == INT_VALUE) {
                methodToFind = SettingsManager.class.getMethod("set" + paramName, int.class);
            }
            else if(paramType == BOOLEAN_VALUE) {
                methodToFind = SettingsManager.class.getMethod("set" + paramName, boolean.class);
            }
            else if(paramType == STRING_VALUE) {
                methodToFind = SettingsManager.class.getMethod("set" + paramName, String.class);
            }
            else {
                return;
            }
        } catch (Exception exception) {
            Log.e(TAG, exception);
        }

        if(methodToFind != null) {
            // Uses the standard parsers. A malformed number throws NumberFormatException, which is
            // caught and logged with no setter call. Boolean.parseBoolean never throws and gives
            // true only for "true" in any letter case, so "1" becomes false.
            try {
                if(paramType == DOUBLET_VALUE){
                    methodToFind.invoke(_settingsManager, Double.parseDouble(newValue));
                }
                else if(paramType == FLOAT_VALUE) {
                    methodToFind.invoke(_settingsManager, Float.parseFloat(newValue));
                }
                else if(paramType == INT_VALUE) {
                    methodToFind.invoke(_settingsManager, Integer.parseInt(newValue));
                }
                else if(paramType == BOOLEAN_VALUE) {
                    methodToFind.invoke(_settingsManager, Boolean.parseBoolean(newValue));
                }
                else {
                    methodToFind.invoke(_settingsManager, newValue);
                }
            } catch (Exception exception){
                Log.e(TAG, exception);
            }
        }

        // updateOnly keeps the panel open for live edits, such as message code 1.
        if(!updateOnly) {
            setInputMode(null);
        }
    }

    /**
     * Replies from file-related fragments. 0 closes the panel. 1 loads from the file root at once.
     * 2 and 3 build a load message for a region or preset path and defer it to onAnimationEnd.
     * Each path is the root directory plus File.separator plus the bundle's fileName.
     */
    private Handler _fileLoadHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case 0: {
                    setInputMode(null);

                    break;
                }
                case 1: {
                    if(_messageHandler == null) return true;

                    String fileName = message.getData().getString("fileName");

                    boolean isLoadedFile = _settingsManager.isLoadedFile(fileName);

                    // Code 9 when the settings manager reports the file as already loaded, 8
                    // otherwise. The bundle carries the full path instead of the bare name.
                    Message fileMessage = _messageHandler.obtainMessage(isLoadedFile ? 9 : 8);
                    Bundle bundle = new Bundle();

                    bundle.putString("fileName", _settingsManager.getFileRootDirectory() + File.separator + fileName);
                    fileMessage.setData(bundle);

                    // Closes first and then sends right away. It also discards any deferred
                    // _message from cases 2 or 3, so only this load goes out.
                    setInputMode(null);
                    _messageHandler.sendMessage(fileMessage);

                    _message = null;

                    break;
                }
                case 2: {
                    String fileName = message.getData().getString("fileName");

                    // Region and preset loads are not sent here. The message is kept in _message
                    // and sent by onAnimationEnd once the panel has closed.
                    _message = _messageHandler.obtainMessage(8);
                    Bundle bundle = new Bundle();

                    bundle.putString("fileName", _settingsManager.getRegionRootDirectory() + File.separator + fileName);
                    _message.setData(bundle);

                    setInputMode(null);

                    break;
                }
                case 3: {
                    String fileName = message.getData().getString("fileName");

                    _message = _messageHandler.obtainMessage(8);
                    Bundle bundle = new Bundle();

                    bundle.putString("fileName", _settingsManager.getPresetRootDirectory() + File.separator + fileName);
                    _message.setData(bundle);

                    setInputMode(null);

                    break;
                }
            }
            return true;
        }
    });

    /**
     * Replies from the text and e-mail fragments. Code 0 cancels. Code 1 stores a non-empty value
     * as a String setting, refreshes the rows and always closes the panel, even when the value was
     * empty or the name was valid but the write failed.
     */
    Handler _textInputHandler = new Handler(message -> {
        switch (message.what) {
            case 0: {
                setInputMode(null);

                break;
            }
            case 1: {
                String newValue = message.getData().getString(NEW_VALUE);
                String paramName = message.getData().getString(PARAM_NAME);

                if(paramName != null && newValue != null && paramName.length() > 0 && newValue.length() > 0) {
                    PageItemModel pageItemModel = getParamModel(paramName);

                    if(pageItemModel == null) {
                        return true;
                    }

                    // Inside case 1 the flag is always true, so setNewValue never closes the panel
                    // here; the explicit setInputMode(null) below does it.
                    setNewValue(paramName, newValue, STRING_VALUE, message.what == 1);
                }

                update();
                setInputMode(null);

                break;
            }
        }

        return true;
    });

    /**
     * Replies from the remove and reset confirmations. 0 closes the panel. 1 calls removeItem,
     * which closes quickly and jumps back to this page's root.
     */
    private Handler _removeButtonHandler = new Handler(message -> {
        switch (message.what) {
            case 0:
                setInputMode(null);

                break;
            case 1:
                removeItem();

                break;
        }
        return true;
    });

    /**
     * Same codes as the remove handler. The input container is hidden at once in both cases,
     * before any close message is posted.
     */
    private Handler _removeMarkersButtonHandler = new Handler(message -> {
        switch (message.what) {
            case 0:
                _inputContainerPanel.setVisible(false);
                setInputMode(null);

                break;
            case 1:
                _inputContainerPanel.setVisible(false);
                removeMarkersItem();

                break;
        }
        return true;
    });

    /**
     * Replies from the remove-file confirmation. Cancel goes back to the file info fragment
     * instead of closing the panel; confirm removes the stored file id.
     */
    private Handler _removeFileButtonHandler = new Handler(message -> {
        switch (message.what) {
            case 0:
                onCancelRemovingItemMessageReceived();

                break;
            case 1:
                onRemoveItemMessageReceived();

                break;
        }
        return true;
    });

    /**
     * Clears the stored id after use, so a second confirmation passes an empty id, which
     * removeFile ignores.
     */
    private void onRemoveItemMessageReceived() {
        removeFile(_fileForRemoveId);
        _fileForRemoveId = "";
    }

    /**
     * Goes back to the file info page. changeInputFragment keeps INPUT_STATE, so the panel stays
     * open.
     */
    protected void onCancelRemovingItemMessageReceived() {
        changeInputFragment(_fileInfoFragment);
    }

    /**
     * Returns early for a null or empty id. Otherwise it closes the panel and refreshes all rows;
     * no other step is taken here.
     */
    protected void removeFile(String fileId) {
        if(fileId == null || fileId.isEmpty()) return;

        setInputMode(null);
        update();
    }

    /**
     * Two-click removal. If the remove confirmation is already shown in INPUT_STATE, this click
     * performs the removal. Otherwise it clears the selection and shows the confirmation, and on
     * entry from another state it posts code 3 and hides the container until onAnimationEnd.
     */
    void setRemoveMode() {
        if(_currentFragment != null
                && _currentFragment.getClass().equals(_removeFragment.getClass())
                && _state == INPUT_STATE) {

            removeItem();

            return;
        }

        selectMenuItem((PageItemModel) null);

        changeInputFragment(_removeFragment);

        if(_state == INPUT_STATE) return;

        _state = INPUT_STATE;

        Message message = _messageHandler.obtainMessage(WAIT_MAIN_FOR_JUMP_STATE);
        Bundle bundle = new Bundle();
        message.setData(bundle);

        _inputContainerPanel.setVisible(false);

        _messageHandler.sendMessage(message);
    }

    /**
     * Same two-click pattern as setRemoveMode, confirming with removeMarkersItem. On entry the
     * container is not hidden here before code 3 is posted.
     */
    private void setRemoveMarkersMode() {
        if(_currentFragment != null
                && _currentFragment.getClass().equals(_removeMarkersFragment.getClass())
                && _state == INPUT_STATE) {

            removeMarkersItem();

            return;
        }

        selectMenuItem((PageItemModel) null);

        changeInputFragment(_removeMarkersFragment);

        if(_state == INPUT_STATE) return;

        _state = INPUT_STATE;

        Message message = _messageHandler.obtainMessage(WAIT_MAIN_FOR_JUMP_STATE);
        Bundle bundle = new Bundle();
        message.setData(bundle);

        _messageHandler.sendMessage(message);
    }

    /**
     * Default close and open path: not quick, so a close posts code 1 instead of 2.
     */
    void setInputMode(PageItemModel pageItemModel) {
        setInputMode(pageItemModel, false);
    }

    /**
     * Central open and close routine. A non-null item opens its fragment, or toggles it closed if
     * it is already shown. Null closes the panel. quickly only changes which close code is posted:
     * 2 instead of 1.
     */
    protected void setInputMode(PageItemModel pageItemModel, boolean quickly) {
        // Before init there are no rows or fragments, so only the latest request is kept; init
        // replays it.
        if(_state == NULL_STATE) {
            _waitForPageItemModel = pageItemModel;

            return;
        }

        // Item types that are edited in place and never open an input panel
        if(pageItemModel != null
                && (pageItemModel.type == 7
                    || pageItemModel.type == 8
                    || pageItemModel.type == 13
                    || pageItemModel.type == 31
                    || pageItemModel.type == 37
                    || pageItemModel.type == 32
                    || pageItemModel.type == 38
                    || pageItemModel.type == 21
                    || pageItemModel.type == 52)) {
            // State returns to MAIN_STATE, code 1 is posted and the current fragment is dropped
            // completely. selectMenuItem then toggles the row, so a second request from a selected
            // in-place row deselects it.
            _state = MAIN_STATE;

            Message message = _messageHandler.obtainMessage(MESSAGE_UPDATE_VALUE);
            Bundle bundle = new Bundle();
            message.setData(bundle);

            if(_currentFragment != null) {
                _inputPanel.remove(_currentFragment);
                _currentFragment = null;
            }

            _inputContainerPanel.setVisible(false);

            _messageHandler.sendMessage(message);
            selectMenuItem(pageItemModel);

            return;
        }

        if(_messageHandler == null) return;

        // Asking again for the item that is already being edited closes the panel, giving rows
        // toggle behaviour.
        if(pageItemModel != null && _currentFragment != null) {
            PageItemModel model = _currentFragment.getModel();
            if(model != null && _state == INPUT_STATE && model.id.contentEquals(pageItemModel.id)) {
                setInputMode(null);
                return;
            }
        }

        // Already editing: the new row is selected at once. From another state the selection is
        // cleared and the item is kept, so onAnimationEnd can select it after the panel appears.
        if(_state == INPUT_STATE) {
            selectMenuItem(pageItemModel);
            _waitForPageItemModel = null;
        }
        else {
            selectMenuItem((PageItemModel) null);
            _waitForPageItemModel = pageItemModel;
        }

        Message message;
        // Opening: the fragment is swapped even when already in INPUT_STATE, but only the move
        // into INPUT_STATE posts code 3 and hides the container.
        if(pageItemModel != null) {
            setInputFragment(pageItemModel);

            if(_state == INPUT_STATE) return;

            _state = INPUT_STATE;

            message = _messageHandler.obtainMessage(WAIT_MAIN_FOR_JUMP_STATE);
        }
        else {
            if (_state == MAIN_STATE) return;

            if(_waitForJumpTo == null) {
                _state = MAIN_STATE;
            }
            else {
                _state = WAIT_MAIN_FOR_JUMP_STATE;
            }

            message = quickly ? _messageHandler.obtainMessage(WAIT_MAIN_FOR_ROOT_STATE) : _messageHandler.obtainMessage(MESSAGE_UPDATE_VALUE);
        }
        Bundle bundle = new Bundle();
        message.setData(bundle);

        if(pageItemModel != null) {
            _inputContainerPanel.setVisible(false);
        }

        _messageHandler.sendMessage(message);

        // Closing detaches the fragment from _inputPanel but keeps _currentFragment. If it was the
        // feature page, trial polling is switched off, because changeInputFragment will not be
        // called to reset the flag.
        if(pageItemModel == null) {
            if(_currentFragment != null) {
                _inputPanel.remove(_currentFragment);
            }
            if(_currentFragment == _featureInfoFragment) {
                _settingsManager.setNeedUpdateFeaturesTrialLeft(false);
            }

            _inputContainerPanel.setVisible(false);
        }
    }

    /**
     * Maps an item type to its fragment, gives the fragment the item's model and swaps it in.
     * Types without a branch leave the current fragment unchanged. The mapping is separate from
     * createComponent, so two types sharing a row class, such as 2 and 3, can open different
     * fragments.
     */
    void setInputFragment(PageItemModel pageItemModel) {
        if(pageItemModel.type == 1) {
            _frequencyInputFragment.setModel(pageItemModel);
            changeInputFragment(_frequencyInputFragment);
        }
        else if(pageItemModel.type == 2) {
            _amplitudeInputFragment.setModel(pageItemModel);
            changeInputFragment(_amplitudeInputFragment);
        }
        else if(pageItemModel.type == 46) {
            _amplitudeMInputFragment.setModel(pageItemModel);
            changeInputFragment(_amplitudeMInputFragment);
        }
        else if(pageItemModel.type == 3) {
            _amplitudeStepInputFragment.setModel(pageItemModel);
            changeInputFragment(_amplitudeStepInputFragment);
        }
        else if(pageItemModel.type == 36) {
            _amplitudeDecimalInputFragment.setModel(pageItemModel);
            changeInputFragment(_amplitudeDecimalInputFragment);
        }
        else if(pageItemModel.type == 61) {
            _powerDecimalInputFragment.setModel(pageItemModel);
            changeInputFragment(_powerDecimalInputFragment);
        }
        else if(pageItemModel.type == 11) {
            _colorInputFragment.setModel(pageItemModel);
            changeInputFragment(_colorInputFragment);
        }
        else if(pageItemModel.type == 14) {
            _frequencyOffsetInputFragment.setModel(pageItemModel);
            changeInputFragment(_frequencyOffsetInputFragment);
        }
        else if(pageItemModel.type == 15) {
            _directoryInputFragment.setModel(pageItemModel);
            changeInputFragment(_directoryInputFragment);
        }
        else if(pageItemModel.type == 17) {
            _fileInfoFragment.setModel(pageItemModel);
            changeInputFragment(_fileInfoFragment);
        }
        else if(pageItemModel.type == 35) {
            _serverMessageInfoFragment.setModel(pageItemModel);
            changeInputFragment(_serverMessageInfoFragment);
        }
        else if(pageItemModel.type == 9) {
            _regionInfoFragment.setModel(pageItemModel);
            // Type 9 requires a numeric id: it is parsed with Integer.parseInt to look up the
            // frequency band, and a non-numeric id throws NumberFormatException here.
            _regionInfoFragment.setRegion(_settingsManager.getFrequencyBandById(Integer.parseInt(pageItemModel.id)));
            changeInputFragment(_regionInfoFragment);
        }
        else if(pageItemModel.type == 49) {
            _frequencyMergeInfoFragment.setModel(pageItemModel);
            changeInputFragment(_frequencyMergeInfoFragment);
        }
        else if(pageItemModel.type == 18) {
            _regionFileInfoFragment.setModel(pageItemModel);
            changeInputFragment(_regionFileInfoFragment);
        }
        else if(pageItemModel.type == 20) {
            _presetFileInfoFragment.setModel(pageItemModel);
            changeInputFragment(_presetFileInfoFragment);
        }
        else if(pageItemModel.type == 19) {
            _resetFragment.setModel(pageItemModel);
            changeInputFragment(_resetFragment);
        }
        else if(pageItemModel.type == 22) {
            _unsignedIntegerInputFragment.setModel(pageItemModel);
            changeInputFragment(_unsignedIntegerInputFragment);
        }
        else if(pageItemModel.type == 43) {
            _doubleInputFragment.setModel(pageItemModel);
            changeInputFragment(_doubleInputFragment);
        }
        else if(pageItemModel.type == 23) {
            _frequencyKInputFragment.setModel(pageItemModel);
            changeInputFragment(_frequencyKInputFragment);
        }
        else if(pageItemModel.type == 30) {
            _timeInputFragment.setModel(pageItemModel);
            changeInputFragment(_timeInputFragment);
        }
        else if(pageItemModel.type == 33) {
            _analyzerCalibrationResetFragment.setModel(pageItemModel);
            changeInputFragment(_analyzerCalibrationResetFragment);
        }
        else if(pageItemModel.type == 57) {
            _generatorCalibrationResetFragment.setModel(pageItemModel);
            changeInputFragment(_generatorCalibrationResetFragment);
        }
        else if(pageItemModel.type == 40) {
            _referenceClockCalibrationResetFragment.setModel(pageItemModel);
            changeInputFragment(_referenceClockCalibrationResetFragment);
        }
        else if(pageItemModel.type == 39) {
            _adcCalibrationResetFragment.setModel(pageItemModel);
            changeInputFragment(_adcCalibrationResetFragment);
        }
        else if(pageItemModel.type == 44) {
            _batteryCalibrationResetFragment.setModel(pageItemModel);
            changeInputFragment(_batteryCalibrationResetFragment);
        }
        else if(pageItemModel.type == 10) {
            _textInputFragment.setModel(pageItemModel);
            changeInputFragment(_textInputFragment);
        }
        else if(pageItemModel.type == 56) {
            _featureInfoFragment.setModel(pageItemModel);
            changeInputFragment(_featureInfoFragment);
        }
        else if(pageItemModel.type == 58) {
            _eMailInputFragment.setModel(pageItemModel);
            changeInputFragment(_eMailInputFragment);
        }
    }

    /**
     * Updates selection across all rows, then hides and shows this fragment around updateUI to
     * refresh it.
     */
    protected void selectMenuItem(PageItemModel pageItemModel) {
        selectMenuItem(_components, pageItemModel);

        setVisible(false);
        updateUI();
        setVisible(true);
    }

    /**
     * Toggle selection. With null, every LabelValueMenuItem is deselected. Otherwise only the row
     * with the same id flips, and every other row is deselected. For example, if row A is selected
     * and A is passed, A turns off; if B is passed, A turns off and B turns on. An empty or null
     * list returns at once.
     */
    protected void selectMenuItem(ArrayList<JComponent> components, PageItemModel pageItemModel) {
        synchronized(_pageItemsLayoutLock) {
            if(components == null || components.size() == 0) return;

            for (JComponent child : components) {
                if (child instanceof LabelValueMenuItem) {
                    LabelValueMenuItem input = (LabelValueMenuItem) child;
                    if (pageItemModel == null) {
                        input.setSelected(false);
                    } else {
                        PageItemModel inputModel = input.getModel();
                        boolean equalsId = inputModel.id.contentEquals(pageItemModel.id);
                        boolean isSelected = input.getSelected();
                        input.setSelected(equalsId && !isSelected);
                    }
                }
            }
        }
    }

    /**
     * Hook that onAnimationEnd calls after a delayed selection; it is empty in this class.
     */
    void onMenuItemSelected(PageItemModel pageItemModel) {

    }

    /**
     * Puts inputFragment into _inputPanel, filling the whole cell, and makes it current. If a
     * fragment of the same class is already current outside MAIN_STATE, nothing is swapped; the
     * caller's setModel has already updated that shared instance. In MAIN_STATE, a fragment kept
     * from an earlier close is always replaced.
     */
    void changeInputFragment(InputFragment inputFragment) {
        if(_state != MAIN_STATE && _currentFragment != null && _currentFragment.getClass() == inputFragment.getClass()) return;

        if(_currentFragment != null) {
            _inputPanel.remove(_currentFragment);
        }

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.weighty = 1;
        _inputPanel.add(inputFragment, gridBagConstraints);

        _currentFragment = inputFragment;
        // a feature's page has its trial uses left polled while it shows
        _settingsManager.setNeedUpdateFeaturesTrialLeft(inputFragment == _featureInfoFragment);
        // Toggling visibility around updateUI refreshes the fragment after it was added or given a
        // new model.
        _currentFragment.setVisible(false);
        _currentFragment.updateUI();
        _currentFragment.setVisible(true);
    }

    /**
     * Closes quickly and then jumps back to this page's root. invokeLater runs the jump after the
     * current event has finished, so the close state and message come first.
     */
    void removeItem() {
        setInputMode(null, true);
        Runnable runnable = () -> jumpBackTo(model.root);
        SwingUtilities.invokeLater(runnable);
    }

    /**
     * Closes quickly and then clears all markers through the settings manager.
     */
    protected void removeMarkersItem() {
        setInputMode(null, true);
        _settingsManager.clearMarkers();
    }

    public void openInputPanel() {
    }

    /**
     * True if the row whose id matches the given item is currently selected. Only
     * LabelValueMenuItem rows are checked.
     */
    boolean isSelectedMenuItems(PageItemModel pageItemModel){
        return isSelectedMenuItems(_components, pageItemModel);
    }

    boolean isSelectedMenuItems(ArrayList<JComponent> components, PageItemModel pageItemModel){
        for (JComponent child : components) {
            if (child instanceof LabelValueMenuItem) {
                LabelValueMenuItem input = (LabelValueMenuItem) child;
                PageItemModel inputModel = input.getModel();
                boolean equalsId = inputModel.id.contentEquals(pageItemModel.id);
                boolean isSelected = input.getSelected();
                if(equalsId && isSelected) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Runs after the panel transition. In INPUT_STATE, or when an item is waiting, it shows the
     * container; a waiting item is then selected, passed to onMenuItemSelected and enters
     * INPUT_STATE. A WAIT_ state defers setting MAIN_STATE and jumping to _waitForJumpTo. Any
     * deferred file-load message is sent last.
     */
    @Override
    public void onAnimationEnd() {
        super.onAnimationEnd();

        if(_state == INPUT_STATE || _waitForPageItemModel != null) {
            _inputContainerPanel.setVisible(true);

            if(_waitForPageItemModel != null) {
                selectMenuItem(_waitForPageItemModel);
                onMenuItemSelected(_waitForPageItemModel);

                _state = INPUT_STATE;

                _waitForPageItemModel = null;
            }
        }
        else if(_state == WAIT_MAIN_FOR_JUMP_STATE || _state == WAIT_MAIN_FOR_ROOT_STATE) {
            // The jump runs through invokeLater, after this callback returns. _waitForJumpTo is
            // cleared only after jumpTo has read it.
            Runnable runnable = () -> {
                _state = MAIN_STATE;

                jumpTo(_waitForJumpTo);
                _waitForJumpTo = null;
            };

            SwingUtilities.invokeLater(runnable);
        }

        if(_message != null) {
            _messageHandler.sendMessage(_message);
            _message = null;
        }
    }

    /**
     * Refreshes every value row and every trace three-state button from settings. Label alignment
     * is then deferred with invokeLater, so the labels are measured after the refreshed values.
     */
    @Override
    public void update(){
        super.update();

        for (JComponent child : _components) {
            if (child instanceof LabelValueMenuItem) {
                LabelValueMenuItem input = (LabelValueMenuItem) child;
                input.update();
            }
        }

        for (JComponent child : _buttons) {
            if(child instanceof TraceThreeStatesFragmentMenuButton){
                ThreeStatesFragmentMenuButton threeStatesFragmentMenuButton = (TraceThreeStatesFragmentMenuButton)child;
                threeStatesFragmentMenuButton.update();
            }
        }

        Runnable runnable = this::alignItemLabels;
        SwingUtilities.invokeLater(runnable);
    }

    /**
     * Aligns the value column: every row's value label is moved to the largest offset reported by
     * any row. For example, offsets 40, 65 and 52 all become 65. If some row has not measured
     * itself yet, they are measured with this component's Graphics when one is available; if not,
     * alignment is skipped. A maximum of 0 leaves the rows as they are.
     */
    void alignItemLabels() {
        int maxOffset = 0;
        int maxRightOffset = 0;

        boolean allLabelValueMenuItemsInit = isAllLabelValueMenuItemsInit();
        if(!allLabelValueMenuItemsInit) {
            Graphics graphics = getGraphics();
            if(graphics != null) {
                updateLongestLineWidth(graphics);

                allLabelValueMenuItemsInit = true;
            }
        }

        if(allLabelValueMenuItemsInit) {
            for (JComponent child : _components) {
                if (child instanceof LabelValueMenuItem) {
                    LabelValueMenuItem input = (LabelValueMenuItem) child;
                    int offset = input.getValueLabelOffset();
                    if (maxOffset < offset) {
                        maxOffset = offset;
                    }

                    int rightOffset = input.getRightValueLabelOffset();
                    if (maxRightOffset < rightOffset) {
                        maxRightOffset = rightOffset;
                    }
                }
            }

            if (maxOffset == 0) return;

            for (JComponent child : _components) {
                if (child instanceof LabelValueMenuItem) {
                    LabelValueMenuItem input = (LabelValueMenuItem) child;
                    input.setValueLabelOffset(maxOffset);
                }
            }
        }
    }

    /**
     * True when every LabelValueMenuItem row reports isInit; the loop stops at the first row that
     * does not. A page with no such rows counts as initialised.
     */
    private boolean isAllLabelValueMenuItemsInit() {
        boolean result = true;
        for (int i = 0; i < _components.size() && result; i++) {
            JComponent child = _components.get(i);
            if (child instanceof LabelValueMenuItem) {
                LabelValueMenuItem input = (LabelValueMenuItem) child;
                result = input.isInit();
            }
        }

        return result;
    }

    /**
     * Asks each value row to measure its longest line with the given Graphics, cast to Graphics2D.
     */
    private void updateLongestLineWidth(Graphics graphics) {
        for (JComponent child : _components) {
            if (child instanceof LabelValueMenuItem) {
                LabelValueMenuItem input = (LabelValueMenuItem) child;
                input.updateLongestLineWidth((Graphics2D) graphics);
            }
        }
    }

    /**
     * Empties _menuPanel and re-adds, in order, each stored row that has no parent after the
     * clear. Rows are renumbered from 0 with the first anchored to PAGE_START, and a failed add is
     * logged and skipped. Returns how many rows were re-added.
     */
    int removeTempItems() {
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.weightx = 1;

        int insertIndex = 0;
        synchronized(_pageItemsLayoutLock) {
            _menuPanel.removeAll();
            for (JComponent view : _components) {
                if (view != null && view.getParent() == null) {
                    try {
                        gridBagConstraints.anchor = insertIndex == 0 ? GridBagConstraints.PAGE_START : GridBagConstraints.CENTER;
                        gridBagConstraints.gridy = insertIndex++;
                        _menuPanel.add(view, gridBagConstraints);
                    } catch (Exception exception) {
                        Log.e(TAG, exception);
                    }
                }
            }
        }

        return insertIndex;
    }

    /**
     * Escape closes the panel. Any other key is passed to the open fragment. With no current
     * fragment, every key is ignored.
     */
    @Override
    public void onKeyPress(char keyChar) {
        if(_currentFragment != null) {
            if(keyChar == KeyEvent.VK_ESCAPE) {
                setInputMode(null);
            }
            else {
                _currentFragment.onKeyPress(keyChar);
            }
        }
    }

    /**
     * Target of CopyMenuButton clicks; it does nothing in this class.
     */
    protected void copyItem() {

    }

    /**
     * Refreshes the voltage rows only for message code 5; other codes are ignored.
     */
    private Handler _getVoltageHandler = new Handler(message -> {
        switch (message.what) {
            case 5:
                updateVoltage();
                break;
        }
        return true;
    });

    /**
     * These three handlers ignore the message content and simply re-evaluate visibility for every
     * row and button.
     */
    protected Handler _programModeChangedHandler = new Handler(message -> {
        updateItemVisible();

        return true;
    });

    private Handler _trackingGeneratorStateChangeHandler = new Handler(message -> {
        updateItemVisible();

        return true;
    });

    private Handler _featuresListCommitHandler = new Handler(message -> {
        updateItemVisible();

        return true;
    });

    /**
     * Refreshes only rows whose exact class is VoltageMenuItem. It returns early if the page has
     * not been built yet.
     */
    private void updateVoltage() {
        if(_components == null) return;

        for (JComponent child : _components) {
            if(child.getClass().equals(VoltageMenuItem.class)) {
                LabelValueMenuItem input = (LabelValueMenuItem) child;
                input.update();
            }
        }
    }

    /**
     * Resets the count, recomputes visibility for value rows and then for buttons, and notifies
     * the registered listener.
     */
    public void updateItemVisible() {
        _visibleComponentCount = 0;
        updateItemVisible(_components);
        updateItemVisible(_buttons);

        sendItemsVisibleChangedEvent();
    }

    /**
     * Reads the model from bare buttons and from MenuItem rows. Button wrapper panels in
     * _components have no model and are skipped; their buttons are handled through _buttons. Each
     * rule can only turn a row invisible, and each later rule is checked only while the row is
     * still visible.
     */
    private void updateItemVisible(ArrayList<JComponent> components) {
        for (JComponent component : components) {
            PageItemModel model = null;
            if (component instanceof MenuButton) {
                MenuButton menuButton = (MenuButton) component;
                model = menuButton.model;
            }
            if (component instanceof MenuItem) {
                MenuItem menuItem = (MenuItem) component;
                model = menuItem.getModel();
            }

            if (model == null) continue;

            boolean visible = true;
            // A hidden item stays invisible until the settings manager reports its openKey as
            // entered.
            if(model.hidden) {
                if(!_settingsManager.isEnteredSecretKey(model.openKey)) {
                    visible = false;
                }
            }
            // When the formula has text, MenuItemVisibleCalcUtil decides visibility from it.
            if(visible && !model.visibleFormula.contentEquals("")) {
                visible = MenuItemVisibleCalcUtil.calc(model.visibleFormula);
            }
            // The version range is inclusive at both ends: the row shows when the device version
            // equals or exceeds minDeviceVersion and equals or is below maxDeviceVersion. A device
            // version below the minimum hides the row. A null bound is not checked.
            Version version = _settingsManager.getVersion();
            if(visible && model.minDeviceVersion != null) {
                if(!version.greater(model.minDeviceVersion) && !version.equal(model.minDeviceVersion)) {
                    visible = false;
                }
            }
            if(visible && model.maxDeviceVersion != null) {
                if(!version.less(model.maxDeviceVersion) && !version.equal(model.maxDeviceVersion)) {
                    visible = false;
                }
            }

            if (visible) {
                component.setVisible(true);
                // Only plain MenuButton and FragmentMenuButton also toggle their wrapper panel.
                // The other button types change only the button, and their wrapper keeps its
                // visibility.
                if(component.getClass().equals(MenuButton.class)){
                    component.getParent().setVisible(true);
                }

                if(component.getClass().equals(FragmentMenuButton.class)){
                    component.getParent().setVisible(true);
                }

                _visibleComponentCount++;
            } else {
                component.setVisible(false);
                if(component.getClass().equals(MenuButton.class)){
                    component.getParent().setVisible(false);
                }

                if(component.getClass().equals(FragmentMenuButton.class)){
                    component.getParent().setVisible(false);
                }

                // Hiding the row that is being edited also closes the panel, so no fragment stays
                // open for an invisible item.
                if (_state == INPUT_STATE && _currentFragment != null && _currentFragment.getModel() != null && model.id.contentEquals(_currentFragment.getModel().id)) {
                    setInputMode(null);
                }
            }
        }
    }

    /**
     * Stores the receiver that sendItemsVisibleChangedEvent notifies.
     */
    public void initItemsVisibleChangedHandler(Handler handler) {
        _itemsVisibleChangedHandler = handler;
    }

    /**
     * Sends code 0 with both int arguments set to -1 and this fragment as the payload. Does
     * nothing if no receiver was set.
     */
    private void sendItemsVisibleChangedEvent() {
        if (_itemsVisibleChangedHandler != null) {
            _itemsVisibleChangedHandler.obtainMessage(0, -1, -1, this).sendToTarget();
        }
    }

    /**
     * A zero count triggers a recount of value rows only, without buttons and without notifying
     * the listener. A page whose rows are all hidden therefore recounts on every call.
     */
    public int getVisibleItemsCount() {
        if(_visibleComponentCount == 0) {
            updateItemVisible(_components);
        }

        return _visibleComponentCount;
    }

    /**
     * True only while an input fragment is open and settled in INPUT_STATE; the WAIT_ states
     * return false.
     */
    public boolean inInputMode() {
        return _state == INPUT_STATE;
    }

    /**
     * Quick close, posting code 2, and only while in INPUT_STATE. Calls in any other state do
     * nothing.
     */
    public void closeInputPanel() {
        if(_state == INPUT_STATE) {
            setInputMode(null, true);
        }
    }
}
