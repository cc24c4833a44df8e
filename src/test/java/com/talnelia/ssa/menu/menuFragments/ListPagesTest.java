/*
 * Exercises the menu pages whose items are made at run time (markers, stored files, regions,
 * frequency merges, server messages and features) on a MenuWindow built from the app's menu_json
 * string resource. showMenu creates the settings manager and window on the EDT with a callback
 * that records the last Bundle for each message code and rebuilds the frequency bands on
 * RESET_REGIONS; with a device it also starts a simulated analyzer and waits for its features.
 * Tests reach pages through open, act with dispatchClick or doClick on the EDT, and use waitFor
 * for conditions that come true later. The server tests start a local UpdateServer, point
 * ssa.server.url at it, and read back the files it writes.
 */
package com.talnelia.ssa.menu.menuFragments;

import com.talnelia.ssa.lib.drawing.data.Marker;
import com.talnelia.ssa.lib.entries.FeatureModel;
import com.talnelia.ssa.lib.events.Bundle;
import com.talnelia.ssa.lib.managers.StringManager;
import com.talnelia.ssa.lib.menu.models.RegionsLocationModel;
import com.talnelia.ssa.lib.renderers.data.FrequencyBand;
import com.talnelia.ssa.lib.renderers.data.FrequencyMerge;
import com.talnelia.ssa.managers.DesktopSettingsManager;
import com.talnelia.ssa.menu.MenuWindow;
import com.talnelia.ssa.menu.components.KeyBoardButton;
import com.talnelia.ssa.menu.inputsFragments.FeatureInfoFragment;
import com.talnelia.ssa.menu.inputsFragments.FileInfoFragment;
import com.talnelia.ssa.menu.inputsFragments.FrequencyMergeInfoFragment;
import com.talnelia.ssa.menu.inputsFragments.RegionInfoFragment;
import com.talnelia.ssa.menu.inputsFragments.RegionsLocationInputFragment;
import com.talnelia.ssa.menu.inputsFragments.RemoveFileFragment;
import com.talnelia.ssa.menu.inputsFragments.RemoveFragment;
import com.talnelia.ssa.menu.inputsFragments.ResetFragment;
import com.talnelia.ssa.menu.inputsFragments.ServerMessageInfoFragment;
import com.talnelia.ssa.menu.menuItems.BackMenuImageButton;
import com.talnelia.ssa.menu.menuItems.CopyMenuButton;
import com.talnelia.ssa.menu.menuItems.FragmentMenuButton;
import com.talnelia.ssa.menu.menuItems.InfoMenuItem;
import com.talnelia.ssa.menu.menuItems.LabelValueMenuItem;
import com.talnelia.ssa.menu.menuItems.MarkerMenuItem;
import com.talnelia.ssa.menu.menuItems.MenuButton;
import com.talnelia.ssa.menu.menuItems.RemoveMenuButton;
import com.talnelia.ssa.providers.StringManagerProvider;
import com.talnelia.ssa.providers.dataProviders.usb.SimulatedUsbDevices;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.device.SimulatedDevice;
import stubs.server.UpdateServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import static com.talnelia.ssa.menu.MenuWindow.dispatchClick;
import static com.talnelia.ssa.menu.MenuWindow.find;
import static com.talnelia.ssa.menu.MenuWindow.findOrNull;
import static com.talnelia.ssa.menu.MenuWindow.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The pages whose items are made at run time (markers, regions, files), in the menu MenuManager builds from
 * menu_json on a shown window, with MainActivity's part done by its menu message handler (run under a display).
 */
class ListPagesTest {
    /**
     * The message codes compared with message.what in the callback and in the assertions.
     */
    private static final int LOAD_FILE = 2;
    private static final int RESET_REGIONS = 5;
    private static final int UPDATE_REGIONS = 10;

    /**
     * Keyed by message code, so a later message with the same code replaces the earlier Bundle;
     * tests check only that a code arrived and the data it last carried.
     */
    private final Map<Integer, Bundle> _mainActivityMessages = new ConcurrentHashMap<>();

    private DesktopSettingsManager _settingsManager;
    private MenuWindow _window;
    /**
     * Stays null unless showMenu(true) ran, which is why closeMenu checks it before closing.
     */
    private SimulatedUsbDevices _devices;

    @BeforeAll
    static void useTemporaryHome() throws Exception {
        // Sets user.home to a new temporary directory for the whole JVM before any settings
        // manager exists, and gives the shared StringManager its provider once for the class.
        System.setProperty("user.home", Files.createTempDirectory("ssa-home").toString());
        StringManager.instance().initStringManagerProvider(new StringManagerProvider());
    }

    private void showMenu() throws Exception {
        // Shows the menu with no device connected.
        showMenu(false);
    }

    /**
     * withDevice: a simulated analyzer is connected, and has told its number and its features.
     */
    private void showMenu(boolean withDevice) throws Exception {
        // Construction happens on the EDT, and the fields are set before invokeAndWait returns, so
        // the device setup below can use _settingsManager.
        SwingUtilities.invokeAndWait(() -> {
            _settingsManager = new DesktopSettingsManager();
            _window = new MenuWindow(StringManager.instance().getString("menu_json"), _settingsManager, message -> {
                _mainActivityMessages.put(message.what, message.getData());
                if (message.what == RESET_REGIONS) {
                    // MainActivity has the graph make the bands of the location anew
                    _settingsManager.initFrequencyBands();
                }
                // Every message is reported as handled.
                return true;
            });
        });
        if (withDevice) {
            // Started only after the window exists, because connect needs the settings manager;
            // connect gets null as its second argument.
            _devices = SimulatedUsbDevices.start(SimulatedDevice.Program.FULL, SimulatedDevice.Kind.ANALYZER);
            _devices.connect(_settingsManager, null);
            // A non-empty feature list marks that the simulated device has answered.
            SimulatedUsbDevices.waitFor("the device's features", () -> !_settingsManager.getFeaturesList().isEmpty());
        }
    }

    @AfterEach
    void closeMenu() throws Exception {
        // The window is closed before any device is stopped.
        _window.close();
        if (_devices != null) {
            _devices.close();
        }
    }

    @Test
    void markersPageListsTheMarkersAndEditsTheOneClickedInTheGraph() throws Exception {
        showMenu();
        onEdt(() -> {
            // Both markers lie inside the shown range: with a start of 100 and a span of 40 they
            // go to 110 and 120.
            _settingsManager.addMarker(_settingsManager.getStartLongValue() + _settingsManager.getSpanLongValue() / 4);
            _settingsManager.addMarker(_settingsManager.getStartLongValue() + _settingsManager.getSpanLongValue() / 2);
        });
        // Read after onEdt has returned, so both addMarker calls are done; the frequency is kept
        // to check the + step and to add a marker back later.
        Marker marker = _settingsManager.getMarkerById(1);
        long frequency = marker.getFrequency();

        // editMarker(1) must bring up the Markers page and select the item with id 1.
        onEdt(() -> _window.menuManager.editMarker(1));
        waitFor(() -> _window.isShown("Markers"));
        // Two markers give the titles "M 1" and "M 2".
        assertEquals(List.of("M 1", "M 2"), markerTitles());

        MarkerMenuItem item = find(_window.page("Markers"), MarkerMenuItem.class, i -> i.getModel().id.equals("1"));
        // The + button is searched on the item only after the item is selected, and one press must
        // move the marker by exactly one metering step.
        waitFor(item::getSelected);
        onEdt(find(item, JButton.class, button -> "+".equals(button.getText()))::doClick);
        waitFor(() -> marker.getFrequency() == frequency + _settingsManager.getMeteringStepLongValue());

        // After setMarkerType(1) and updateMarkers, the two titles read "Base:" and "D 1".
        onEdt(() -> {
            _settingsManager.setMarkerType(1);
            _window.menuManager.updateMarkers();
        });
        assertEquals(List.of("Base:", "D 1"), markerTitles());

        // the shown page follows the markers removed and added
        onEdt(_settingsManager::clearMarkers);
        // Read right after the change without waitFor, so the page must already follow the
        // settings once onEdt's second invokeAndWait has run.
        assertEquals(List.of(), markerTitles());
        onEdt(() -> _settingsManager.addMarker(frequency));
        // With one marker added back under type 1, the only title is "Base:".
        assertEquals(List.of("Base:"), markerTitles());
    }

    @Test
    void aSavedFileIsListedLoadedFromItsInfoAndRemovedAfterAsking() throws Exception {
        showMenu();
        // A file named like a timestamp in the file root; mkdirs returns false when the directory
        // already exists, which the isDirectory check covers.
        File file = new File(_settingsManager.getFileRootDirectory(), "20260101_120000");
        assertTrue(file.getParentFile().mkdirs() || file.getParentFile().isDirectory());
        Files.write(file.toPath(), List.of("#ssa trace"));

        open("Storage", "Files");
        // updateFileList is run explicitly after the page is open, so the new file is listed
        // before the item is searched.
        onEdt(_window.menuManager::updateFileList);
        InfoMenuItem item = find(_window.page("Files"), InfoMenuItem.class, i -> i.getModel().id.equals(file.getName()));
        // The item's id and title are both the file name.
        assertEquals(file.getName(), item.getModel().title);

        onEdt(() -> dispatchClick(item));
        waitFor(() -> _window.page("Files")._currentFragment instanceof FileInfoFragment && _window.page("Files")._currentFragment.isShowing());

        // Load must send LOAD_FILE whose fileName is the file's full path.
        onEdt(find(_window.page("Files")._currentFragment, KeyBoardButton.class, button -> "Load".equals(button.getText()))::doClick);
        waitFor(() -> _mainActivityMessages.containsKey(LOAD_FILE));
        assertEquals(file.getPath(), _mainActivityMessages.get(LOAD_FILE).getString("fileName"));

        // A second click selects the item and shows its fragment again; the Remove button is then
        // found on the item itself, not in the fragment.
        onEdt(() -> dispatchClick(item));
        waitFor(() -> item.getSelected() && _window.page("Files")._currentFragment.isShowing());
        onEdt(find(item, JButton.class, button -> "Remove".equals(button.getText()))::doClick);
        waitFor(() -> _window.page("Files")._currentFragment instanceof RemoveFileFragment);
        assertTrue(file.exists(), "the removal asks first");

        // OK in the RemoveFileFragment deletes the file, and the page then drops its item.
        onEdt(find(_window.page("Files")._currentFragment, KeyBoardButton.class, button -> "OK".equals(button.getText()))::doClick);
        waitFor(() -> !file.exists());
        waitFor(() -> findOrNull(_window.page("Files"), InfoMenuItem.class, i -> i.getModel().id.equals(file.getName())) == null);
    }

    @Test
    void resetRegionsAsksFirstAndThenResetsThem() throws Exception {
        showMenu();
        open("Regions");
        MenuFragment regions = _window.page("Regions");
        // Found by its model id among the page's MenuButtons.
        MenuButton resetButton = find(regions, MenuButton.class, button -> "ResetRegions".equals(button.model.id));

        onEdt(resetButton::doClick);
        waitFor(() -> regions._currentFragment instanceof ResetFragment && regions._currentFragment.isShowing());
        // While the ResetFragment shows, no RESET_REGIONS has been sent.
        assertFalse(_mainActivityMessages.containsKey(RESET_REGIONS));

        onEdt(find(regions._currentFragment, KeyBoardButton.class, button -> "OK".equals(button.getText()))::doClick);
        // The callback rebuilds the bands when this code arrives, and the fragment then closes.
        waitFor(() -> _mainActivityMessages.containsKey(RESET_REGIONS));
        waitFor(() -> !regions.inInputMode());
    }

    @Test
    void aLocationChosenInTheTreeBringsItsBands() throws Exception {
        showMenu();
        open("Regions");
        MenuFragment regions = _window.page("Regions");
        LabelValueMenuItem locationItem = find(regions, LabelValueMenuItem.class, i -> i.getModel().id.equals("RegionsLocation"));

        // Clicking the location item opens the RegionsLocationInputFragment with its tree.
        onEdt(() -> dispatchClick(locationItem));
        waitFor(() -> regions._currentFragment instanceof RegionsLocationInputFragment && regions._currentFragment.isShowing());

        JTree tree = find(regions._currentFragment, JTree.class, t -> true);
        // itu_region_1 is selected first so that its children, among them europe, are added to the
        // tree.
        selectLocation(tree, "itu_region_1");
        selectLocation(tree, "europe");
        // Set stores the chosen location, and the bands of europe, PMR446 among them, must follow
        // in the settings and on the page.
        onEdt(find(regions._currentFragment, KeyBoardButton.class, button -> "Set".equals(button.getText()))::doClick);

        waitFor(() -> "europe".equals(_settingsManager.getRegionsLocation()));
        waitFor(() -> _settingsManager.getFrequencyBands().stream().anyMatch(band -> band.title.equals("PMR446")));
        waitFor(() -> findOrNull(regions, InfoMenuItem.class, i -> i.getModel().title.equals("PMR446")) != null);
        waitFor(() -> !regions.inInputMode());
        // Each band in the settings must have an InfoMenuItem whose id is the band's id as text.
        for (FrequencyBand band : _settingsManager.getFrequencyBands()) {
            assertNotNull(findOrNull(regions, InfoMenuItem.class, i -> i.getModel().id.equals(String.valueOf(band.id))));
        }
        // the ranges of the bands do not make the page wider than the menu
        JViewport viewport = regions._scrollPane.getViewport();
        onEdt(() -> assertTrue(viewport.getView().getPreferredSize().width <= viewport.getWidth()));
    }

    @Test
    void aRegionEditedFromItsInfoIsCopiedAndRemoved() throws Exception {
        showMenu();
        // The bands are built so that the first one can be taken below.
        onEdt(() -> _settingsManager.initFrequencyBands());
        FrequencyBand band = _settingsManager.getFrequencyBands().get(0);
        int bandCount = _settingsManager.getFrequencyBands().size();
        open("Regions");
        MenuFragment regions = _window.page("Regions");

        InfoMenuItem item = find(regions, InfoMenuItem.class, i -> i.getModel().id.equals(String.valueOf(band.id)));
        onEdt(() -> dispatchClick(item));
        // A click on the band's item opens its RegionInfoFragment, whose Edit button opens the
        // Region page loaded with that band.
        waitFor(() -> regions._currentFragment instanceof RegionInfoFragment && regions._currentFragment.isShowing());
        onEdt(find(regions._currentFragment, KeyBoardButton.class, button -> "Edit".equals(button.getText()))::doClick);
        waitFor(() -> _window.isShown("Region"));
        assertEquals(band.title, _settingsManager.getRegionTitle());

        // Copy adds one band at once and switches the page to the copy, titled with " (copy)"
        // after the band's title.
        onEdt(find(_window.page("Region"), MenuButton.class, button -> button instanceof CopyMenuButton)::doClick);
        assertEquals(bandCount + 1, _settingsManager.getFrequencyBands().size());
        assertEquals(band.title + " (copy)", _settingsManager.getRegionTitle(), "the page goes on with the copy");

        // Remove asks first, so the count still includes the copy until OK is pressed.
        onEdt(find(_window.page("Region"), MenuButton.class, button -> button instanceof RemoveMenuButton)::doClick);
        waitFor(() -> _window.page("Region")._currentFragment instanceof RemoveFragment && _window.page("Region")._currentFragment.isShowing());
        assertEquals(bandCount + 1, _settingsManager.getFrequencyBands().size());
        onEdt(find(_window.page("Region")._currentFragment, KeyBoardButton.class, button -> "OK".equals(button.getText()))::doClick);

        // After OK the Regions page shows again with the first count, and the band still exists by
        // id, so it was the copy that was removed.
        waitFor(() -> _window.isShown("Regions"));
        assertEquals(bandCount, _settingsManager.getFrequencyBands().size());
        assertNotNull(_settingsManager.getFrequencyBandById(band.id));
        // The map keeps only that UPDATE_REGIONS arrived at some point in the flow.
        assertTrue(_mainActivityMessages.containsKey(UPDATE_REGIONS), "the graph draws the bands again");
    }

    @Test
    void anEditedFrequencyMergeIsWrittenBackAndLoadedAgainWhenItsListShowsAgain() throws Exception {
        showMenu();
        // The file holds one range line, and its name without .fmf gives the title "bands" checked
        // after Edit.
        File file = new File(_settingsManager.getFrequencyMergesRootDirectory(), "bands.fmf");
        assertTrue(file.getParentFile().mkdirs() || file.getParentFile().isDirectory());
        Files.write(file.toPath(), List.of("88000000 108000000"));
        // Made the active merge so that the check at the end can see the added range in the loaded
        // merge.
        onEdt(() -> _settingsManager.setActiveFrequencyMergeFile(file));
        open("Storage", "FrequencyMerges");
        MenuFragment merges = _window.page("FrequencyMerges");

        InfoMenuItem item = find(merges, InfoMenuItem.class, i -> i.getModel().id.equals(file.getName()));
        onEdt(() -> dispatchClick(item));
        waitFor(() -> merges._currentFragment instanceof FrequencyMergeInfoFragment && merges._currentFragment.isShowing());
        onEdt(find(merges._currentFragment, KeyBoardButton.class, button -> "Edit".equals(button.getText()))::doClick);
        waitFor(() -> _window.isShown("FrequencyMerge"));
        assertEquals("bands", _settingsManager.getFrequencyMergeTitle());

        FragmentMenuButton addRangeButton = find(_window.page("FrequencyMerge"), FragmentMenuButton.class, button -> "Add range".equals(button.getText()));
        // a range that does not end above its start is not added
        onEdt(() -> _settingsManager.setFrequencyMergeRangeStop(0));
        // With a stop of 0 the range does not end above its start and is not added.
        onEdt(addRangeButton::doClick);
        onEdt(() -> {
            // 430 to 440 ends above its start, so this range is added next to the file's one.
            _settingsManager.setFrequencyMergeRangeStart(430);
            _settingsManager.setFrequencyMergeRangeStop(440);
        });
        onEdt(addRangeButton::doClick);
        // Leaving the page with its back button writes the merge to the file and clears the
        // changed flag.
        onEdt(find(_window.page("FrequencyMerge"), BackMenuImageButton.class, button -> true)::doClick);

        waitFor(() -> _window.isShown("FrequencyMerges"));
        // Reading the file anew finds two source ranges: the original line and 430 to 440.
        assertEquals(2, new FrequencyMerge(file).sourceRanges.size());
        assertFalse(_settingsManager.getIsEditableFrequencyMergeChanged());
        // the loaded merge scans the added range at once
        assertEquals(2, _settingsManager.getActiveFrequencyMerge().ranges.size());
    }

    @Test
    void theMessagesPageListsTheServersMessagesAndTellsItWhichWasRead() throws Exception {
        Path folder = Files.createTempDirectory("ssa-server");
        // The message time is in Unix seconds, set 60 seconds in the past; "sended" is the key as
        // the JSON spells it.
        long now = System.currentTimeMillis() / 1000;
        Files.writeString(folder.resolve("messages.json"),
                "[{\"id\":\"7\",\"title\":\"Welcome\",\"text\":\"A new scan mode\",\"sended\":\"" + (now - 60) + "\"}]");
        UpdateServer server = new UpdateServer(0, folder);
        // The URL uses the port the server reports and is set before showMenu builds the window;
        // finally clears it so later tests do not reach a stopped server.
        System.setProperty("ssa.server.url", "http://localhost:" + server.getPort() + "/");
        try {
            showMenu(true);
            open("Messages");
            MenuFragment messages = _window.page("Messages");

            // The list comes from the server, so the test waits until the "Welcome" item appears.
            waitFor(() -> findOrNull(messages, InfoMenuItem.class, i -> i.getModel().title.equals("Welcome")) != null);
            InfoMenuItem item = find(messages, InfoMenuItem.class, i -> i.getModel().title.equals("Welcome"));
            onEdt(() -> dispatchClick(item));
            waitFor(() -> messages._currentFragment instanceof ServerMessageInfoFragment && messages._currentFragment.isShowing());
            assertNotNull(find(messages._currentFragment, JTextArea.class, text -> text.getText().equals("A new scan mode")));

            Path readMessages = folder.resolve("read_messages.properties");
            // Opening the message makes the server write read_messages.properties with a key made
            // of the device id and the message id 7.
            waitFor(() -> Files.exists(readMessages));
            assertTrue(Files.readString(readMessages).contains(_settingsManager.getDeviceId() + ".7="));
        } finally {
            server.stop();
            System.clearProperty("ssa.server.url");
        }
    }

    @Test
    void aFeatureShowsTheButtonsOfItsFlagsPollsItsTrialUsesLeftAndATrialIsAskedForAtTheServer() throws Exception {
        Path folder = Files.createTempDirectory("ssa-server");
        UpdateServer server = new UpdateServer(0, folder);
        System.setProperty("ssa.server.url", "http://localhost:" + server.getPort() + "/");
        try {
            showMenu(true);
            // the device's feature list: 0 may be bought or tried, 1 is on
            onEdt(() -> {
                // The list is cleared first so only the two features added here are listed, and
                // commitFeatureList finishes the change.
                _settingsManager.clearFeaturesList();
                _settingsManager.addFeature(new FeatureModel(0, "1010"));
                _settingsManager.addFeature(new FeatureModel(1, "1100"));
                _settingsManager.commitFeatureList();
            });
            open("Features");
            MenuFragment features = _window.page("Features");

            AtomicInteger trialLeftRequests = new AtomicInteger();
            SimulatedDevice.CommandHandler[] trialLeft = new SimulatedDevice.CommandHandler[1];
            // trialLeft[0] holds what register returns, and the wrapper counts each request before
            // passing it on to that handler.
            trialLeft[0] = _devices.devices.get(0).register("get_feature_trial_left", (request, reply) -> {
                trialLeftRequests.incrementAndGet();
                trialLeft[0].handle(request, reply);
            });
            _settingsManager.setIsMenuOpened(true);

            InfoMenuItem enabled = find(features, InfoMenuItem.class, i -> i.getModel().id.equals("1"));
            onEdt(() -> dispatchClick(enabled));
            waitFor(() -> features._currentFragment instanceof FeatureInfoFragment && features._currentFragment.isShowing());
            // the trial uses left are asked for while a feature's page shows, and no longer once it is left
            waitFor(() -> trialLeftRequests.get() > 0);
            // For the enabled feature the available button shows and the buy button does not.
            assertTrue(featureButton(features, "feature_available_button_label").isShowing());
            assertFalse(featureButton(features, "feature_buy_button_label").isShowing());

            InfoMenuItem offered = find(features, InfoMenuItem.class, i -> i.getModel().id.equals("0"));
            onEdt(() -> dispatchClick(offered));
            // For the offered feature the buy and trial buttons show and the available button does
            // not.
            waitFor(() -> featureButton(features, "feature_buy_button_label").isShowing());
            assertFalse(featureButton(features, "feature_available_button_label").isShowing());
            JButton trialButton = featureButton(features, "feature_get_trial_button_label");
            assertTrue(trialButton.isShowing());

            onEdt(trialButton::doClick);
            Path trialRequests = folder.resolve("trial_requests.properties");
            // The trial request is written by the server under a key made of the device id and
            // feature 0, and the feature stays disabled.
            waitFor(() -> Files.exists(trialRequests));
            assertTrue(Files.readString(trialRequests).contains(_settingsManager.getDeviceId() + ".0="));
            assertFalse(_settingsManager.getFeatureModelById(0).featureEnabled, "the server grants nothing");
            onEdt(() -> dispatchClick(offered));
            // After the offered item is clicked again, the flag asking for the trial uses left
            // must be false.
            assertFalse(_settingsManager.getNeedUpdateFeaturesTrialLeft());
        } finally {
            server.stop();
            System.clearProperty("ssa.server.url");
        }
    }

    private static JButton featureButton(MenuFragment features, String labelKey) {
        // Button texts use <br/> in place of line breaks, so the label from the resources is
        // changed the same way before the contains match.
        String label = StringManager.instance().getString(labelKey).replaceAll("\n", "<br/>");
        return find(features._currentFragment, KeyBoardButton.class, button -> button.getText().contains(label));
    }

    /**
     * Selects the node of a location once it is in the tree (a node's children come when it is selected).
     */
    private static void selectLocation(JTree tree, String locationId) throws Exception {
        // A one-element array lets the waitFor lambda keep the node it found for the selection
        // below.
        DefaultMutableTreeNode[] node = new DefaultMutableTreeNode[1];
        waitFor(() -> (node[0] = findNode((DefaultMutableTreeNode) tree.getModel().getRoot(), locationId)) != null);
        onEdt(() -> tree.setSelectionPath(new TreePath(node[0].getPath())));
    }

    /**
     * Depth-first: each child is checked before its own subtree, and the first match is returned;
     * the root itself is never compared, every node under it must hold a RegionsLocationModel, and
     * null means no match yet.
     */
    private static DefaultMutableTreeNode findNode(DefaultMutableTreeNode parent, String locationId) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            DefaultMutableTreeNode child = (DefaultMutableTreeNode) parent.getChildAt(i);
            if (((RegionsLocationModel) child.getUserObject()).id.equals(locationId)) {
                return child;
            }
            DefaultMutableTreeNode result = findNode(child, locationId);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    private List<String> markerTitles() throws Exception {
        // The titles are gathered on the EDT; invokeAndWait returns only after the list is filled,
        // so the caller sees every title.
        List<String> titles = new ArrayList<>();
        onEdt(() -> {
            for (JComponent component : _window.page("Markers")._components) {
                if (component instanceof MarkerMenuItem) {
                    titles.add(((MarkerMenuItem) component).getModel().title);
                }
            }
        });
        return titles;
    }

    /**
     * Goes through the pages as the user does, with their menu buttons.
     */
    private void open(String... pageIds) throws Exception {
        // Starts from Root; each step finds a button of exactly class MenuButton, so subclasses
        // such as CopyMenuButton are skipped, whose onClick names the next page, clicks it, and
        // waits until that page shows.
        String shownPageId = "Root";
        for (String pageId : pageIds) {
            MenuButton button = find(_window.page(shownPageId), MenuButton.class, b -> b.getClass() == MenuButton.class && pageId.equals(b.model.onClick));
            onEdt(button::doClick);
            waitFor(() -> _window.isShown(pageId));
            shownPageId = pageId;
        }
    }

    private static void onEdt(Runnable runnable) throws Exception {
        SwingUtilities.invokeAndWait(runnable);
        // The second, empty invokeAndWait runs only after tasks the first runnable queued with
        // invokeLater, since the EDT handles its queue in order, so work posted by a click has run
        // when this returns.
        SwingUtilities.invokeAndWait(() -> { });
    }
}
