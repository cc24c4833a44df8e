/*
 * Drives the menu_json menu from the string resources, or a small inline menu, in a MenuWindow and
 * checks page navigation, typed input, button commands, settings reset, page width and secret
 * keys. Clicks and typed keys are dispatched on the event thread through invokeAndWait, and each
 * effect is polled with waitFor rather than asserted at once. The callback given to MenuWindow
 * records each message code in a list and answers RESET_SETTINGS by restoring the defaults, the
 * one main-activity reply these tests need.
 */
package com.talnelia.ssa.managers;

import com.talnelia.ssa.lib.managers.StringManager;
import com.talnelia.ssa.menu.MenuWindow;
import com.talnelia.ssa.menu.menuItems.BackMenuImageButton;
import com.talnelia.ssa.menu.menuItems.LabelValueMenuItem;
import com.talnelia.ssa.menu.menuItems.MenuButton;
import com.talnelia.ssa.menu.menuItems.MenuItem;
import com.talnelia.ssa.providers.StringManagerProvider;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

import static com.talnelia.ssa.menu.MenuWindow.dispatchClick;
import static com.talnelia.ssa.menu.MenuWindow.find;
import static com.talnelia.ssa.menu.MenuWindow.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The side menu as MainActivity builds it: MenuManager on a panel of a window, from menu_json (run under a display, e.g. Xvfb).
 */
class MenuManagerTest {
    /**
     * Message codes as the menu sends them to the main activity; they must equal MenuManager's
     * values, or the waits for them time out.
     */
    private static final int OPEN_INPUT_PANEL = 56;
    private static final int CLOSE_INPUT_PANEL = 57;
    private static final int SHOW_FREEZE_BUTTONS = 11;
    private static final int RESET_SETTINGS = 8;

    /**
     * Filled by the callback and read by the waits' conditions, hence a copy-on-write list that
     * can be read while it is written.
     */
    private final List<Integer> _mainActivityMessages = new CopyOnWriteArrayList<>();

    private DesktopSettingsManager _settingsManager;
    private MenuWindow _window;

    @BeforeAll
    static void useTemporaryHome() throws Exception {
        // user.home points to a new temporary folder for the whole class, so anything the program
        // places under the home folder starts empty.
        System.setProperty("user.home", Files.createTempDirectory("ssa-home").toString());
        StringManager.instance().initStringManagerProvider(new StringManagerProvider());
    }

    private void showMenu(String menuJson) throws Exception {
        // The window is built on the event thread, as MenuWindow requires; the settings manager is
        // created there too and shared with the callback.
        SwingUtilities.invokeAndWait(() -> {
            _settingsManager = new DesktopSettingsManager();
            _window = new MenuWindow(menuJson, _settingsManager, message -> {
                _mainActivityMessages.add(message.what);
                // Restoring the defaults here is what the reset test later sees as the checkbox
                // turning on again.
                if (message.what == RESET_SETTINGS) {
                    _settingsManager.initDefaultValues();
                }
                return true;
            });
        });
    }

    @AfterEach
    void closeMenu() throws Exception {
        _window.close();
    }

    @Test
    void pagesOpenAndGoBack() throws Exception {
        showMenu(StringManager.instance().getString("menu_json"));

        assertTrue(_window.isShown("Root"));

        click(find(_window.menuPanel, MenuButton.class, button -> button.getText().equals("Frequency")));
        waitFor(() -> _window.isShown("Frequency"));

        // The first BackMenuImageButton found in the page is taken as its back button.
        click(find(_window.page("Frequency"), BackMenuImageButton.class, button -> true));
        waitFor(() -> _window.isShown("Root"));
        assertFalse(_window.isShown("Frequency"));
    }

    @Test
    void typedValueSetsTheSettingAndClosesTheInput() throws Exception {
        showMenu(StringManager.instance().getString("menu_json"));
        click(find(_window.menuPanel, MenuButton.class, button -> button.getText().equals("Frequency")));
        waitFor(() -> _window.isShown("Frequency"));

        LabelValueMenuItem item = find(_window.page("Frequency"), LabelValueMenuItem.class, i -> i.getModel().id.equals("FrequencySetTimeOut"));
        // LabelValueMenuItem gets a dispatched mouse click, as click() only takes a JButton.
        SwingUtilities.invokeAndWait(() -> dispatchClick(item));
        // Both the OPEN_INPUT_PANEL message and input mode are awaited; MenuWindow answers that
        // message with onMenuActionComplete.
        waitFor(() -> _mainActivityMessages.contains(OPEN_INPUT_PANEL) && _window.menuManager.inInputMode());

        // The newline ends the entry and applies 75.
        type("75\n");

        waitFor(() -> _settingsManager.getFrequencySetTimeOut() == 75);
        waitFor(() -> _mainActivityMessages.contains(CLOSE_INPUT_PANEL) && !_window.menuManager.inInputMode());
    }

    @Test
    void buttonCommandsReachTheSettingsAndMainActivity() throws Exception {
        showMenu(StringManager.instance().getString("menu_json"));

        click(find(_window.menuPanel, MenuButton.class, button -> "Freeze".equals(button.model.onClick)));
        waitFor(() -> _mainActivityMessages.contains(SHOW_FREEZE_BUTTONS));
        // The frozen flag is checked only after the wait, once the main activity has seen
        // SHOW_FREEZE_BUTTONS.
        assertTrue(_settingsManager.getSignalFrozen());

        click(find(_window.menuPanel, MenuButton.class, button -> button.getText().equals("Markers")));
        waitFor(() -> _window.isShown("Markers"));
        click(find(_window.page("Markers"), MenuButton.class, button -> "Peak".equals(button.model.onClick)));
        waitFor(() -> _settingsManager.getSinglePeak());
    }

    @Test
    void thePageShowsTheDefaultsOnceTheSettingsAreReset() throws Exception {
        showMenu(StringManager.instance().getString("menu_json"));
        // Turned off first so the reset has a visible change to make: the checkbox must go from
        // unchecked to checked.
        SwingUtilities.invokeAndWait(() -> _settingsManager.setBluetoothAutoReconnect(false));
        click(find(_window.menuPanel, MenuButton.class, button -> button.getText().equals("Settings")));
        waitFor(() -> _window.isShown("Settings"));
        // The checkbox is searched inside the BluetoothAutoReconnect item, so it is that item's
        // box and not another one on the page.
        JCheckBox checkBox = find(find(_window.page("Settings"), MenuItem.class, i -> i.getModel().id.equals("BluetoothAutoReconnect")),
                JCheckBox.class, box -> true);
        assertFalse(checkBox.isSelected());

        click(find(_window.page("Settings"), MenuButton.class, button -> "ResetSettings".equals(button.model.onClick)));

        // The box is checked again once the callback's initDefaultValues has restored the default.
        waitFor(() -> _mainActivityMessages.contains(RESET_SETTINGS) && checkBox.isSelected());
    }

    @Test
    void anAmplitudeStepTypedKeepsTheAttenuationOfTheRefLevel() throws Exception {
        showMenu(StringManager.instance().getString("menu_json"));
        // Ref level 0 is a known starting point; the attenuation it implies is read next, and
        // typing a step of 2 must leave both unchanged.
        SwingUtilities.invokeAndWait(() -> _settingsManager.setAmplitudeRefLevel(0));
        long attenuation = _settingsManager.getAttenuationLongValue();
        click(find(_window.menuPanel, MenuButton.class, button -> button.getText().equals("Amplitude")));
        waitFor(() -> _window.isShown("Amplitude"));

        LabelValueMenuItem item = find(_window.page("Amplitude"), LabelValueMenuItem.class, i -> i.getModel().id.equals("AmplitudeStep"));
        SwingUtilities.invokeAndWait(() -> dispatchClick(item));
        waitFor(() -> _window.menuManager.inInputMode());
        type("2\n");

        waitFor(() -> _settingsManager.getAmplitudeStep() == 2);
        assertEquals(0, _settingsManager.getAmplitudeRefLevel());
        assertEquals(attenuation, _settingsManager.getAttenuationLongValue());
    }

    @Test
    void theItemsOfAPageFitInTheMenuWidth() throws Exception {
        showMenu(StringManager.instance().getString("menu_json"));

        // long choices (marker type) and long values (the folders)
        for (String[] buttonAndPage : new String[][] { { "Markers", "Markers" }, { "Files", "Storage" } }) {
            // Each pass opens the page from Root, compares its scroll view with the viewport and
            // goes back, so the next pass again starts at Root.
            click(find(_window.page("Root"), MenuButton.class, button -> button.getText().equals(buttonAndPage[0])));
            waitFor(() -> _window.isShown(buttonAndPage[1]));

            JViewport viewport = find(_window.page(buttonAndPage[1]), JViewport.class, v -> true);
            // Widths are read on the event thread; the page id is given as the failure message.
            SwingUtilities.invokeAndWait(() -> assertTrue(viewport.getView().getWidth() <= viewport.getWidth(), buttonAndPage[1]));

            click(find(_window.page(buttonAndPage[1]), BackMenuImageButton.class, button -> true));
            waitFor(() -> _window.isShown("Root"));
        }
    }

    @Test
    void aSecretKeyTypedOnTheKeyboardShowsItsHiddenItems() throws Exception {
        // An inline menu with a keyboard item and a ShowMarkers item that starts hidden and
        // carries openKey 4711.
        showMenu("[{\"id\":\"Root\",\"items\":["
                + "{\"id\":\"FrequencySetTimeOut\",\"type\":43,\"title\":\"Time-out\"},"
                + "{\"id\":\"ShowMarkers\",\"type\":4,\"title\":\"Markers\",\"hidden\":true,\"openKey\":4711}]}]");
        MenuItem hiddenItem = find(_window.menuPanel, MenuItem.class, i -> i.getModel().id.equals("ShowMarkers"));
        assertFalse(hiddenItem.isVisible());

        LabelValueMenuItem keyboardItem = find(_window.menuPanel, LabelValueMenuItem.class, i -> i.getModel().id.equals("FrequencySetTimeOut"));
        SwingUtilities.invokeAndWait(() -> dispatchClick(keyboardItem));
        waitFor(() -> _window.menuManager.inInputMode());

        // Typing the openKey into the time-out's entry reveals the hidden item instead of setting
        // the time-out, which stays at 200.
        type("4711\n");

        waitFor(hiddenItem::isVisible);
        assertTrue(_settingsManager.isEnteredSecretKey(4711));
        assertEquals(200, _settingsManager.getFrequencySetTimeOut());
    }

    /**
     * Each character goes to the focus manager as a KEY_TYPED event, one invokeAndWait per key so
     * the keys arrive in order.
     */
    private void type(String keys) throws Exception {
        for (char key : keys.toCharArray()) {
            SwingUtilities.invokeAndWait(() -> KeyboardFocusManager.getCurrentKeyboardFocusManager().dispatchEvent(
                    new KeyEvent(_window.frame, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, key)));
        }
    }

    /**
     * doClick runs on the event thread and fires the button's actions as a user press would.
     */
    private static void click(JButton button) throws Exception {
        SwingUtilities.invokeAndWait(button::doClick);
    }
}
