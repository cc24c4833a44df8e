/*
 * Turns the menu JSON into page fragments held by one FragmentManager, then links those pages,
 * SettingsManager and MainActivity's handler. Fragments report clicks and requests through
 * _fragmentMessageHandler, which changes settings directly, moves between pages with jumpTo, or
 * forwards a numeric code and a Bundle to MainActivity. Settings events come back through
 * _settingsEventHandler and refresh pages. _currentFragment decides which page gets updates,
 * input-mode queries and typed keys, and it switches at the start of each slide; _isJumpInProgress
 * and the pending fields let only one slide run at a time. initMenu must run first, and until
 * initHandler is called every message meant for MainActivity is dropped.
 */
package com.talnelia.ssa.managers;

import com.talnelia.ssa.lib.data.Version;
import com.talnelia.ssa.lib.events.Bundle;
import com.talnelia.ssa.lib.events.Handler;
import com.talnelia.ssa.lib.events.Message;
import com.talnelia.ssa.lib.managers.SettingsManager;
import com.talnelia.ssa.lib.menu.models.PageItemModel;
import com.talnelia.ssa.lib.menu.models.PageModel;
import com.talnelia.ssa.lib.renderers.data.FrequencyMerge;
import com.talnelia.ssa.lib.renderers.data.FrequencyMergeRange;
import com.talnelia.ssa.lib.utils.log.Log;
import com.talnelia.ssa.menu.FragmentManager;
import com.talnelia.ssa.menu.menuFragments.BaseMenuFragment;
import com.talnelia.ssa.menu.menuFragments.FeaturesMenuFragment;
import com.talnelia.ssa.menu.menuFragments.FilesMenuFragment;
import com.talnelia.ssa.menu.menuFragments.FrequencyMergesMenuFragment;
import com.talnelia.ssa.menu.menuFragments.MarkersMenuFragment;
import com.talnelia.ssa.menu.menuFragments.MenuFragment;
import com.talnelia.ssa.menu.menuFragments.MessagesMenuFragment;
import com.talnelia.ssa.menu.menuFragments.PresetsMenuFragment;
import com.talnelia.ssa.menu.menuFragments.RegionFilesMenuFragment;
import com.talnelia.ssa.menu.menuFragments.RegionMenuFragment;
import com.talnelia.ssa.menu.menuFragments.RegionsMenuFragment;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.text.JTextComponent;

/**
 * Builds the side menu from "menu_json" (an array of pages; the keys are the fields of PageModel and PageItemModel,
 * versions as "major.minor.build"), one MenuFragment per page, and passes the pages' messages on to MainActivity.
 */
public class MenuManager {
    private static final String TAG = MenuManager.class.getSimpleName();

    /**
     * Page ids must equal the "id" values in the menu JSON. Root is also the "root" given to a
     * page that names none, and the page made current by initMenu.
     */
    public static final String ROOT_PAGE_ID = "Root";
    public static final String MARKERS_PAGE_ID = "Markers";
    public static final String REGIONS_PAGE_ID = "Regions";
    public static final String REGION_PAGE_ID = "Region";
    public static final String FILES_PAGE_ID = "Files";
    public static final String REGION_FILES_PAGE_ID = "RegionFiles";
    public static final String PRESETS_PAGE_ID = "Presets";
    public static final String FREQUENCY_MERGES_PAGE_ID = "FrequencyMerges";
    public static final String FREQUENCY_MERGE_PAGE_ID = "FrequencyMerge";
    public static final String MESSAGES_PAGE_ID = "Messages";
    public static final String FEATURES_PAGE_ID = "Features";
    public static final String ABOUT_PAGE_ID = "About";

    // MainActivity._menuMessageHandler codes
    private static final int SAVE_FILE = 1;
    private static final int LOAD_FILE = 2;
    private static final int UNLOAD_FILE = 3;
    private static final int SAVE_REGIONS_FILE = 4;
    private static final int RESET_REGIONS = 5;
    private static final int REMOVE_ALL_REGIONS = 6;
    private static final int SAVE_PRESETS_FILE = 7;
    private static final int RESET_SETTINGS = 8;
    private static final int UPDATE_REGIONS = 10;
    private static final int SHOW_FREEZE_BUTTONS = 11;
    private static final int HIDE_FREEZE_BUTTONS = 12;
    private static final int CHECK_FOR_UPDATE = 13;
    private static final int CALIBRATE = 14;
    private static final int WRITE_ANALYZER_CALIBRATION = 15;
    private static final int AUTO_CALIBRATION = 17;
    private static final int CALIBRATE_ADC = 19;
    private static final int WRITE_ADC_CALIBRATION = 20;
    private static final int RESET_REFERENCE_CLOCK_CALIBRATION = 21;
    private static final int RESET_ADC_CALIBRATION = 22;
    private static final int CALIBRATE_BATTERY = 23;
    private static final int RESET_BATTERY_CALIBRATION = 24;
    private static final int UNLOAD_FREQUENCY_MERGE_FILE = 25;
    private static final int NORMALIZE_TRACKING_GENERATOR = 26;
    private static final int STOP_NORMALIZING_TRACKING_GENERATOR = 27;
    private static final int RESET_NORMALIZE_TRACKING_GENERATOR = 28;
    private static final int S11_START_SHORT_CALIBRATION = 37;
    private static final int S11_STOP_SHORT_CALIBRATION = 38;
    private static final int S11_RESET_SHORT_CALIBRATION = 39;
    private static final int S11_START_OPEN_CALIBRATION = 40;
    private static final int S11_STOP_OPEN_CALIBRATION = 41;
    private static final int S11_RESET_OPEN_CALIBRATION = 42;
    private static final int S11_START_LOAD_CALIBRATION = 43;
    private static final int S11_STOP_LOAD_CALIBRATION = 44;
    private static final int S11_RESET_LOAD_CALIBRATION = 45;
    /**
     * These two are sent for a fragment's SET_INPUT and SET_MAIN messages, not for button
     * commands.
     */
    private static final int OPEN_INPUT_PANEL = 56;
    private static final int CLOSE_INPUT_PANEL = 57;

    // SettingsManager event codes
    private static final int NEED_UPDATE_MENU_EVENT = 3;
    private static final int ENTER_SECRET_KEY_EVENT = 10;
    private static final int VERSION_CHANGED_EVENT = 12;
    private static final int NEED_UPDATE_MARKERS_EVENT = 13;
    private static final int REGIONS_LOCATION_UPDATED_EVENT = 19;

    // FragmentManager slides on a thread of its own, refuses a slide while one runs and tells nobody when it is done:
    // its last step moves the page left out of sight (SLID_OUT_X) and the new page to 0
    private static final int SLIDE_CHECK_INTERVAL = 20;
    /**
     * With checks every 20 ms, a jump ends after about 100 checks even if the end positions are
     * never seen, so a refused slide cannot block later jumps.
     */
    private static final int SLIDE_TIME_OUT = 2_000;
    private static final int SLID_OUT_X = -10_000;

    /**
     * Keyed by page id in the order pages were added, with Root first when present; a duplicate id
     * replaces the earlier entry here, though both fragments stay added to FragmentManager.
     */
    private final LinkedHashMap<String, MenuFragment> _fragments = new LinkedHashMap<>();
    private FragmentManager _fragmentManager;
    private SettingsManager _settingsManager;
    private JPanel _menuPanel;
    private Handler _mainActivityHandler;
    /**
     * Set when a slide starts, not when it ends, so updates and keys reach the new page while it
     * is still sliding in.
     */
    private MenuFragment _currentFragment;
    private boolean _isOpen;
    /**
     * True from the start of a slide until onJumpEnd; jumps asked for meanwhile go to the two
     * pending fields.
     */
    private boolean _isJumpInProgress;
    /**
     * Null means no jump is waiting; only one is kept.
     */
    private String _pendingJumpPageId;
    private boolean _pendingJumpBack;

    /**
     * All set-up is done by initMenu and initHandler.
     */
    public MenuManager() {
    }

    public void initMenu(String menuJson, JPanel menuPanel, SettingsManager settingsManager) {
        _settingsManager = settingsManager;
        _menuPanel = menuPanel;
        _fragmentManager = new FragmentManager(menuPanel);

        // On malformed JSON this holds only the pages read before the error, and may be empty.
        ArrayList<PageModel> pages = parsePages(menuJson);

        // FragmentManager shows the first page added
        for (int i = 0; i < pages.size(); i++) {
            // Only the first page with id Root is moved. Without one, FragmentManager shows the
            // JSON's first page but _currentFragment stays null, so update, input mode and keys do
            // nothing until a jump.
            if (pages.get(i).id.contentEquals(ROOT_PAGE_ID)) {
                pages.add(0, pages.remove(i));
                break;
            }
        }

        for (PageModel page : pages) {
            for (PageItemModel item : page.items) {
                // Each hidden item's openKey is handed to SettingsManager; the
                // ENTER_SECRET_KEY_EVENT makes every page re-check which items it shows.
                if (item.hidden) {
                    _settingsManager.addSecretKey(item.openKey);
                }
            }

            MenuFragment fragment = createFragment(page);
            // The handler is set before init so the fragment can already send messages from init
            // on.
            fragment.initMessageHandler(_fragmentMessageHandler);
            fragment.init(page, _fragmentManager, settingsManager);
            // Visibility is worked out once here and again on every secret key or version change
            // event.
            fragment.updateItemVisible();

            _fragmentManager.addComponent(fragment);
            _fragments.put(page.id, fragment);
        }

        _currentFragment = _fragments.get(ROOT_PAGE_ID);

        // One handler takes all five event kinds and tells them apart by message.what.
        _settingsManager.initNeedUpdateMenuHandler(_settingsEventHandler);
        _settingsManager.initEnterSecretKeyHandler(_settingsEventHandler);
        _settingsManager.initVersionChangedHandler(_settingsEventHandler);
        _settingsManager.initNeedUpdateMarkersHandler(_settingsEventHandler);
        _settingsManager.setRegionsLocationUpdatedEventHandler(_settingsEventHandler);

        // The dispatcher sees key events of every window in the application; it filters them
        // itself.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(_keyEventDispatcher);
    }

    /**
     * Ids without a case here, such as Root, FrequencyMerge, About or an unknown id, get a plain
     * MenuFragment.
     */
    private MenuFragment createFragment(PageModel page) {
        switch (page.id) {
            case MARKERS_PAGE_ID:
                return new MarkersMenuFragment();
            case REGIONS_PAGE_ID:
                return new RegionsMenuFragment();
            case REGION_PAGE_ID:
                return new RegionMenuFragment();
            case FILES_PAGE_ID:
                return new FilesMenuFragment();
            case REGION_FILES_PAGE_ID:
                return new RegionFilesMenuFragment();
            case PRESETS_PAGE_ID:
                return new PresetsMenuFragment();
            case FREQUENCY_MERGES_PAGE_ID:
                return new FrequencyMergesMenuFragment();
            case MESSAGES_PAGE_ID:
                return new MessagesMenuFragment();
            case FEATURES_PAGE_ID:
                return new FeaturesMenuFragment();
            default:
                return new MenuFragment();
        }
    }

    /**
     * One try covers every page, so the first bad entry stops the whole parse and later pages are
     * lost. Example: [{"id":"Root"},{"title":"x"},{"id":"Files"}] gives only Root, because the
     * second page has no id and getString throws.
     */
    private ArrayList<PageModel> parsePages(String menuJson) {
        ArrayList<PageModel> pages = new ArrayList<>();

        try {
            JSONArray jsonPages = new JSONArray(menuJson);
            for (int i = 0; i < jsonPages.length(); i++) {
                JSONObject jsonPage = jsonPages.getJSONObject(i);

                PageModel page = new PageModel();
                // "id" is required; every other page key has a default.
                page.id = jsonPage.getString("id");
                page.title = jsonPage.optString("title", "");
                page.root = jsonPage.optString("root", ROOT_PAGE_ID);

                // A page without "items" gets no items, not an error.
                JSONArray jsonItems = jsonPage.optJSONArray("items");
                if (jsonItems != null) {
                    for (int j = 0; j < jsonItems.length(); j++) {
                        page.items.add(parseItem(jsonItems.getJSONObject(j)));
                    }
                }

                pages.add(page);
            }
        } catch (Exception exception) {
            Log.e(TAG, exception);
        }

        return pages;
    }

    private PageItemModel parseItem(JSONObject jsonItem) {
        PageItemModel item = new PageItemModel();
        item.id = jsonItem.optString("id", "");
        // "type" is required: a missing or non-numeric value throws, and the throw ends the parse
        // in parsePages.
        item.type = jsonItem.getInt("type");
        item.title = jsonItem.optString("title", "");
        item.onClick = jsonItem.optString("onClick", "");
        item.hidden = jsonItem.optBoolean("hidden", false);
        item.openKey = jsonItem.optDouble("openKey", 0);
        item.visibleFormula = jsonItem.optString("visibleFormula", "");
        // A missing bound is left null instead of being parsed.
        item.minDeviceVersion = parseVersion(jsonItem.optString("minDeviceVersion", ""));
        item.maxDeviceVersion = parseVersion(jsonItem.optString("maxDeviceVersion", ""));
        return item;
    }

    private Version parseVersion(String value) {
        if (value.isEmpty()) {
            return null;
        }

        Version version = new Version();
        version.parseVersionString(value);
        return version;
    }

    /**
     * Until this is called, sendToMainActivity drops every message without a trace.
     */
    public void initHandler(Handler mainActivityHandler) {
        _mainActivityHandler = mainActivityHandler;
    }

    /**
     * _isOpen is read only by the key dispatcher; while it is false, no typed key goes to the
     * menu.
     */
    public void setIsOpen(boolean isOpen) {
        _isOpen = isOpen;
    }

    public boolean getIsOpen() {
        return _isOpen;
    }

    public boolean inInputMode() {
        return _currentFragment != null && _currentFragment.inInputMode();
    }

    /**
     * Only the current page is refreshed. Other pages get update when jumped to, or through
     * updateMarkers and updateFileList.
     */
    public void update() {
        if (_currentFragment != null) {
            _currentFragment.update();
        }
    }

    public void onUpdateViewInfo() {
        update();
    }

    /**
     * Refreshes the Markers page whether or not it is current.
     */
    public void updateMarkers() {
        MenuFragment fragment = _fragments.get(MARKERS_PAGE_ID);
        if (fragment != null) {
            fragment.update();
        }
    }

    /**
     * jumpTo only starts the slide, so editMarker runs on the page at once, before the slide ends.
     * It also runs when the jump is queued, or skipped because Markers is already current.
     */
    public void editMarker(int markerId) {
        MenuFragment fragment = _fragments.get(MARKERS_PAGE_ID);
        if (fragment instanceof MarkersMenuFragment) {
            jumpTo(MARKERS_PAGE_ID, false);
            ((MarkersMenuFragment) fragment).editMarker(markerId);
        }
    }

    public void openMarkerMenu() {
        jumpTo(MARKERS_PAGE_ID, false);
    }

    /**
     * Refreshes the four file-list pages whether or not they are current; ids not in the menu are
     * skipped.
     */
    public void updateFileList() {
        for (String pageId : new String[] { FILES_PAGE_ID, REGION_FILES_PAGE_ID, PRESETS_PAGE_ID, FREQUENCY_MERGES_PAGE_ID }) {
            MenuFragment fragment = _fragments.get(pageId);
            if (fragment != null) {
                fragment.update();
            }
        }
    }

    public void openAboutMenu() {
        jumpTo(ABOUT_PAGE_ID, false);
    }

    /**
     * Same callback that onJumpEnd gives the page after a slide.
     */
    public void onMenuActionComplete() {
        if (_currentFragment != null) {
            _currentFragment.onAnimationEnd();
        }
    }

    private void updateItemVisible() {
        for (MenuFragment fragment : _fragments.values()) {
            fragment.updateItemVisible();
        }
    }

    /**
     * A jump asked for while a page slides is made when the slide is over (the last one asked for).
     */
    private void jumpTo(String pageId, boolean back) {
        // Unknown ids are dropped at once, even during a slide, and so are never queued.
        MenuFragment target = _fragments.get(pageId);
        if (target == null) {
            return;
        }

        // A newer request overwrites an older one: asking for A and then B during one slide leads
        // only to B. This check comes before the same-page check, so a queued request for the page
        // already current is dropped later.
        if (_isJumpInProgress) {
            _pendingJumpPageId = pageId;
            _pendingJumpBack = back;
            return;
        }

        // Same page: no slide, no onAnimationEnd, and the flag stays clear.
        if (target == _currentFragment) {
            return;
        }

        MenuFragment previous = _currentFragment;
        if (previous != null) {
            // The page being left loses its input panel before it slides out.
            previous.closeInputPanel();
        }

        _isJumpInProgress = true;
        _currentFragment = target;
        // The new page is refreshed before it slides in.
        target.update();

        // Back slides to the right, forward to the left.
        if (back) {
            _fragmentManager.slideRightTo(target, false);
        } else {
            _fragmentManager.slideLeftTo(target, false);
        }

        long startTime = System.currentTimeMillis();
        // One-element array, because the lambda can only change a captured variable through an
        // object.
        boolean[] slideEndSeen = new boolean[1];
        // A Swing timer, so each check and onJumpEnd run on the event thread, like the rest of the
        // menu code.
        Timer timer = new Timer(SLIDE_CHECK_INTERVAL, null);
        timer.addActionListener(event -> {
            boolean timedOut = System.currentTimeMillis() - startTime > SLIDE_TIME_OUT;
            // one check more after the last step: the slide's thread ends just after it
            if (!slideEndSeen[0] && !timedOut) {
                // With no previous page there is nothing to watch, so the first tick marks the end
                // and the second finishes the jump after about 40 ms. Otherwise, if both positions
                // are seen at the fifth tick (about 100 ms), the jump ends at the sixth (about 120
                // ms).
                slideEndSeen[0] = previous == null || (previous.getX() == SLID_OUT_X && target.getX() == 0);
                return;
            }

            // Stopped before onJumpEnd, because a pending jump started there creates and starts a
            // timer of its own.
            timer.stop();
            onJumpEnd(target);
        });
        timer.start();
    }

    private void onJumpEnd(MenuFragment target) {
        // Cleared before the pending jump is made; otherwise jumpTo would queue it again.
        _isJumpInProgress = false;
        target.onAnimationEnd();

        if (_pendingJumpPageId != null) {
            String pageId = _pendingJumpPageId;
            // Cleared before the call, so the new slide can queue a jump of its own.
            _pendingJumpPageId = null;

            jumpTo(pageId, _pendingJumpBack);
        }
    }

    private void sendToMainActivity(int what) {
        // Commands that carry no data still get an empty Bundle.
        sendToMainActivity(what, new Bundle());
    }

    private void sendToMainActivity(int what, Bundle bundle) {
        if (_mainActivityHandler == null) {
            return;
        }

        Message message = _mainActivityHandler.obtainMessage(what);
        message.setData(bundle);
        _mainActivityHandler.sendMessage(message);
    }

    /**
     * Translates fragment messages into page jumps, settings changes or MainActivity codes;
     * unknown codes are ignored, and every message returns true.
     */
    private final Handler _fragmentMessageHandler = new Handler(message -> {
        Bundle data = message.getData();

        switch (message.what) {
            case BaseMenuFragment.JUMP_TO_FRAGMENT_MESSAGE:
                // A missing page name gives a null key, which _fragments does not hold, so the
                // jump is dropped.
                jumpTo(data.getString(BaseMenuFragment.NEW_FRAGMENT_NAME), false);
                break;
            case BaseMenuFragment.JUMP_BACK_TO_FRAGMENT_MESSAGE:
                jumpTo(data.getString(BaseMenuFragment.NEW_FRAGMENT_NAME), true);
                break;
            case BaseMenuFragment.SET_INPUT_MESSAGE:
                sendToMainActivity(OPEN_INPUT_PANEL);
                break;
            case BaseMenuFragment.SET_MAIN_MESSAGE:
            case BaseMenuFragment.SET_MAIN_QUICKLY_MESSAGE:
                sendToMainActivity(CLOSE_INPUT_PANEL);
                break;
            case BaseMenuFragment.BUTTON_MESSAGE:
                onButtonMessage(data.getString(BaseMenuFragment.MESSAGE), data.getInt(BaseMenuFragment.STATE));
                break;
            // Only the current page's input panel closes; nothing is sent to MainActivity.
            case BaseMenuFragment.CLOSE_MENU_MESSAGE:
                if (_currentFragment != null) {
                    _currentFragment.closeInputPanel();
                }
                break;
            case BaseMenuFragment.JUMP_TO_REGION_EDIT_MESSAGE:
                onJumpToRegionEdit(data.getString(BaseMenuFragment.ITEM_ID));
                break;
            // The fragment's own bundle carries the file name and type, unlike the SaveFile
            // button, which sends an empty one and so always gets a time-based name.
            case BaseMenuFragment.SAVE_FILE_MESSAGE:
                sendSaveMessage(SAVE_FILE, _settingsManager.getFileRootDirectory(), data);
                break;
            case BaseMenuFragment.MESSAGE_LOAD_FILE:
                sendToMainActivity(LOAD_FILE, data);
                break;
            case BaseMenuFragment.MESSAGE_UNLOAD_FILE:
                sendToMainActivity(UNLOAD_FILE, data);
                break;
            case BaseMenuFragment.SAVE_REGIONS_FILE_MESSAGE:
                sendSaveMessage(SAVE_REGIONS_FILE, _settingsManager.getRegionRootDirectory(), data);
                break;
            case BaseMenuFragment.RESET_REGIONS_MESSAGE:
                resetRegions();
                break;
            case BaseMenuFragment.REMOVE_ALL_REGIONS_MESSAGE:
                sendToMainActivity(REMOVE_ALL_REGIONS);
                break;
            case BaseMenuFragment.SAVE_PRESETS_FILE_MESSAGE:
                sendSaveMessage(SAVE_PRESETS_FILE, _settingsManager.getPresetRootDirectory(), data);
                break;
            case BaseMenuFragment.RESET_SETTINGS_MESSAGE:
                sendToMainActivity(RESET_SETTINGS);
                // The refresh is queued to run after MainActivity has handled the reset sent just
                // before it.
                SwingUtilities.invokeLater(this::update);
                break;
            case BaseMenuFragment.UPDATE_REGIONS_MESSAGE:
                sendToMainActivity(UPDATE_REGIONS);
                break;
            case BaseMenuFragment.REFERENCE_CLOCK_CALIBRATION_RESET_MESSAGE:
                sendToMainActivity(RESET_REFERENCE_CLOCK_CALIBRATION);
                break;
            case BaseMenuFragment.ADC_CALIBRATION_RESET_MESSAGE:
                sendToMainActivity(RESET_ADC_CALIBRATION);
                break;
            case BaseMenuFragment.BATTERY_CALIBRATION_RESET_MESSAGE:
                sendToMainActivity(RESET_BATTERY_CALIBRATION);
                break;
            case BaseMenuFragment.MESSAGE_REMOVE_DATA_FILE:
                removeFile(_settingsManager.getFileRootDirectory(), data.getString(BaseMenuFragment.FILE_NAME));
                break;
            case BaseMenuFragment.MESSAGE_REMOVE_REGION_FILE:
                removeFile(_settingsManager.getRegionRootDirectory(), data.getString(BaseMenuFragment.FILE_NAME));
                break;
            case BaseMenuFragment.MESSAGE_REMOVE_PRESET_FILE:
                removeFile(_settingsManager.getPresetRootDirectory(), data.getString(BaseMenuFragment.FILE_NAME));
                break;
            case BaseMenuFragment.JUMP_TO_FREQUENCY_MERGE_EDIT_MESSAGE:
                onJumpToFrequencyMergeEdit(data.getString(BaseMenuFragment.FILE_NAME));
                break;
            case BaseMenuFragment.MESSAGE_UNLOAD_FREQUENCY_MERGE_FILE:
                // The fragment's data is not forwarded; MainActivity gets an empty bundle.
                sendToMainActivity(UNLOAD_FREQUENCY_MERGE_FILE);
                break;
        }

        return true;
    });

    /**
     * Commands of FragmentMenuButton (type 5, "onClick") and TraceThreeStatesFragmentMenuButton (type 25).
     * For type 25 the command names the Single/Auto property pair (Peak, MultiPeak, SignalTrack) and state is the
     * button's state when clicked (0 off, 1 single, 2 auto): a click moves on to the next state.
     */
    private void onButtonMessage(String command, int state) {
        // A null command returns early, without the refresh queued at the end.
        if (command == null) {
            return;
        }

        switch (command) {
            case "Freeze":
                // Toggles the frozen flag, then tells MainActivity which buttons to show for the
                // new state.
                boolean frozen = !_settingsManager.getSignalFrozen();
                _settingsManager.setSignalFrozen(frozen);
                sendToMainActivity(frozen ? SHOW_FREEZE_BUTTONS : HIDE_FREEZE_BUTTONS);
                break;
            case "SaveFile":
                sendSaveMessage(SAVE_FILE, _settingsManager.getFileRootDirectory(), new Bundle());
                break;
            case "UnloadFile":
                sendToMainActivity(UNLOAD_FILE);
                break;
            case "SaveRegionsFile":
                sendSaveMessage(SAVE_REGIONS_FILE, _settingsManager.getRegionRootDirectory(), new Bundle());
                break;
            case "ResetRegions":
                resetRegions();
                break;
            case "RemoveAllRegions":
                sendToMainActivity(REMOVE_ALL_REGIONS);
                break;
            case "SavePresetsFile":
                sendSaveMessage(SAVE_PRESETS_FILE, _settingsManager.getPresetRootDirectory(), new Bundle());
                break;
            case "ResetSettings":
                sendToMainActivity(RESET_SETTINGS);
                break;
            case "UnloadFrequencyMergeFile":
                sendToMainActivity(UNLOAD_FREQUENCY_MERGE_FILE);
                break;
            case "AddFrequencyMergeRange":
                FrequencyMergeRange range = new FrequencyMergeRange();
                // Both ends come from values already stored in settings. Example: start 100 and
                // stop 100 add nothing, while stop 101 adds the range.
                range.setStart(_settingsManager.getFrequencyMergeRangeStartLongValue());
                range.setStop(_settingsManager.getFrequencyMergeRangeStopLongValue());
                // a merge file with a range that does not end above its start is not read back
                if (range.getStop() > range.getStart()) {
                    _settingsManager.addRangeToEditableFrequencyMerge(range);
                }
                break;
            case "CheckForUpdate":
                sendToMainActivity(CHECK_FOR_UPDATE);
                break;
            case "Calibrate":
                sendToMainActivity(CALIBRATE);
                break;
            case "WriteAnalyzerCalibration":
                sendToMainActivity(WRITE_ANALYZER_CALIBRATION);
                break;
            case "AutoCalibration":
                sendToMainActivity(AUTO_CALIBRATION);
                break;
            case "CalibrateADC":
                sendToMainActivity(CALIBRATE_ADC);
                break;
            case "WriteADCCalibration":
                sendToMainActivity(WRITE_ADC_CALIBRATION);
                break;
            case "CalibrateBattery":
                sendToMainActivity(CALIBRATE_BATTERY);
                break;
            case "NormalizeTrackingGenerator":
                sendToMainActivity(NORMALIZE_TRACKING_GENERATOR);
                break;
            case "StopNormalizingTrackingGenerator":
                sendToMainActivity(STOP_NORMALIZING_TRACKING_GENERATOR);
                break;
            case "ResetNormalizeTrackingGenerator":
                sendToMainActivity(RESET_NORMALIZE_TRACKING_GENERATOR);
                break;
            case "S11StartShortCalibration":
                sendToMainActivity(S11_START_SHORT_CALIBRATION);
                break;
            case "S11StopShortCalibration":
                sendToMainActivity(S11_STOP_SHORT_CALIBRATION);
                break;
            case "S11ResetShortCalibration":
                sendToMainActivity(S11_RESET_SHORT_CALIBRATION);
                break;
            case "S11StartOpenCalibration":
                sendToMainActivity(S11_START_OPEN_CALIBRATION);
                break;
            case "S11StopOpenCalibration":
                sendToMainActivity(S11_STOP_OPEN_CALIBRATION);
                break;
            case "S11ResetOpenCalibration":
                sendToMainActivity(S11_RESET_OPEN_CALIBRATION);
                break;
            case "S11StartLoadCalibration":
                sendToMainActivity(S11_START_LOAD_CALIBRATION);
                break;
            case "S11StopLoadCalibration":
                sendToMainActivity(S11_STOP_LOAD_CALIBRATION);
                break;
            case "S11ResetLoadCalibration":
                sendToMainActivity(S11_RESET_LOAD_CALIBRATION);
                break;
            case "Peak":
            case "MultiPeak":
            case "SignalTrack":
                // Worked cycle: 0 becomes 1, 1 becomes 2, 2 becomes 0; an unexpected 3 also
                // becomes 1.
                setTraceState(command, (state + 1) % 3);
                break;
            default:
                // An unknown command is only logged, but the page refresh below still runs.
                Log.i(TAG, "Unknown menu command: " + command);
                break;
        }

        // after MainActivity has handled the message sent above (a reset, a file unloaded...)
        SwingUtilities.invokeLater(this::update);
    }

    /**
     * The setters are found by name, e.g. setSinglePeak and setAutoPeak. Both are looked up before
     * either is called, so if one is missing, nothing changes and the error is logged. State 2
     * turns on auto only, 1 turns on single only, 0 turns both off; at most one of the pair ends
     * up on. Example: MultiPeak with state 1 calls setAutoMultiPeak(false), then
     * setSingleMultiPeak(true).
     */
    private void setTraceState(String property, int state) {
        try {
            Method setSingle = SettingsManager.class.getMethod("setSingle" + property, boolean.class);
            Method setAuto = SettingsManager.class.getMethod("setAuto" + property, boolean.class);

            if (state == 2) {
                setSingle.invoke(_settingsManager, false);
                setAuto.invoke(_settingsManager, true);
            } else {
                setAuto.invoke(_settingsManager, false);
                setSingle.invoke(_settingsManager, state == 1);
            }
        } catch (Exception exception) {
            Log.e(TAG, exception);
        }
    }

    /**
     * A relative or missing file name is put into the root directory; a missing one is made from the time.
     */
    private void sendSaveMessage(int what, String rootDirectory, Bundle data) {
        String fileName = data.getString(BaseMenuFragment.FILE_NAME);
        if (fileName == null || fileName.isEmpty()) {
            // The fallback name is year, month, day, an underscore, then hours, minutes and
            // seconds, with no extension; two saves within one second get the same name.
            fileName = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        }
        // An absolute name is kept as is; a relative one such as scan1 becomes
        // rootDirectory/scan1.
        if (!new File(fileName).isAbsolute()) {
            fileName = new File(rootDirectory, fileName).getPath();
        }

        // Only the file name and the file type are passed on; any other key in the fragment's
        // bundle is dropped.
        Bundle bundle = new Bundle();
        bundle.putString(BaseMenuFragment.FILE_NAME, fileName);
        bundle.putInt(BaseMenuFragment.FILE_TYPE, data.getInt(BaseMenuFragment.FILE_TYPE));

        sendToMainActivity(what, bundle);
    }

    /**
     * Uses the same path rule as saving. A null or empty name returns before any refresh. A failed
     * delete is only logged, and the file lists are refreshed either way.
     */
    private void removeFile(String rootDirectory, String fileName) {
        if (fileName == null || fileName.isEmpty()) {
            return;
        }

        File file = new File(fileName).isAbsolute() ? new File(fileName) : new File(rootDirectory, fileName);
        if (!file.delete()) {
            Log.i(TAG, "Cannot remove " + file.getPath());
        }

        updateFileList();
    }

    /**
     * MainActivity makes the bands of the location anew; the page shows them once it has (its message comes first).
     */
    private void resetRegions() {
        sendToMainActivity(RESET_REGIONS);
        SwingUtilities.invokeLater(this::update);
    }

    /**
     * The item id must be a decimal band number. "12" selects band 12; null or "abc" throws
     * NumberFormatException, which is logged, and the page does not change.
     */
    private void onJumpToRegionEdit(String itemId) {
        int frequencyBandId;
        try {
            frequencyBandId = Integer.parseInt(itemId);
        } catch (NumberFormatException exception) {
            Log.e(TAG, exception);
            return;
        }

        // The band is stored in settings and given to the Region page before the jump, so the
        // update made in jumpTo already shows that band.
        _settingsManager.setActiveFrequencyBand(frequencyBandId);

        MenuFragment fragment = _fragments.get(REGION_PAGE_ID);
        if (fragment instanceof RegionMenuFragment) {
            ((RegionMenuFragment) fragment).setFrequencyBandId(frequencyBandId);
        }

        jumpTo(REGION_PAGE_ID, false);
    }

    /**
     * A relative file name resolves against the frequency merges directory. The file, a
     * FrequencyMerge built from it and a cleared changed flag are all stored before the jump, so
     * the merge page sees them when it is refreshed.
     */
    private void onJumpToFrequencyMergeEdit(String fileName) {
        if (fileName == null || fileName.isEmpty()) {
            return;
        }

        File file = new File(fileName).isAbsolute() ? new File(fileName) : new File(_settingsManager.getFrequencyMergesRootDirectory(), fileName);
        _settingsManager.setEditableFrequencyMergeFile(file);
        _settingsManager.setEditableFrequencyMerge(new FrequencyMerge(file));
        _settingsManager.setIsEditableFrequencyMergeChanged(false);

        jumpTo(FREQUENCY_MERGE_PAGE_ID, false);
    }

    /**
     * Event codes not listed are ignored; every event returns true.
     */
    private final Handler _settingsEventHandler = new Handler(message -> {
        switch (message.what) {
            case NEED_UPDATE_MENU_EVENT:
                update();
                break;
            case ENTER_SECRET_KEY_EVENT:
            case VERSION_CHANGED_EVENT:
                // A secret key or a new version can change which items every page shows, not just
                // the current one.
                updateItemVisible();
                break;
            case REGIONS_LOCATION_UPDATED_EVENT:
                // A new regions location goes through the same reset as the Reset Regions command.
                resetRegions();
                break;
            case NEED_UPDATE_MARKERS_EVENT:
                updateMarkers();
                break;
        }

        return true;
    });

    /**
     * MainActivity passes no keys to the menu: typed keys of the main window go to the open input fragment,
     * unless a text field has them.
     */
    private final KeyEventDispatcher _keyEventDispatcher = event -> {
        // Only KEY_TYPED events carry the character the input page needs; pressed and released
        // events, and every key while the menu is closed or not in input mode, continue as usual.
        if (event.getID() != KeyEvent.KEY_TYPED || !_isOpen || !inInputMode()) {
            return false;
        }
        // A focused text field keeps its own characters.
        if (event.getComponent() instanceof JTextComponent) {
            return false;
        }

        // Only keys from the window that holds the menu panel are taken. Keys in other windows and
        // dialogs pass on, as do all keys while the panel is in no window.
        Window menuWindow = SwingUtilities.getWindowAncestor(_menuPanel);
        Window eventWindow = event.getComponent() instanceof Window
                ? (Window) event.getComponent()
                : SwingUtilities.getWindowAncestor(event.getComponent());
        if (menuWindow == null || menuWindow != eventWindow) {
            return false;
        }

        // inInputMode has already shown that _currentFragment is not null. Returning true ends
        // dispatch, so no component also gets the character.
        _currentFragment.onKeyPress(event.getKeyChar());
        return true;
    };
}
