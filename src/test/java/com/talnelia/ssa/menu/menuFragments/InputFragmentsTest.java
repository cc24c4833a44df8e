/*
 * Drives the input fragments of one menu page, built by MenuWindow from a small menu JSON, the way
 * a user would. Helpers click a value item or a menu button on the Event Dispatch Thread, type
 * keys one at a time through the page's onKeyPress, or click a KeyBoardButton found by its text
 * inside the current fragment. Each helper then calls flush before the test checks any state.
 * setUp gives every test a fresh DesktopSettingsManager and window, and messages sent toward the
 * main activity collect in a list that tests scan by their what code.
 */
package com.talnelia.ssa.menu.menuFragments;

import com.talnelia.ssa.lib.events.Message;
import com.talnelia.ssa.lib.managers.StringManager;
import com.talnelia.ssa.managers.DesktopSettingsManager;
import com.talnelia.ssa.menu.MenuWindow;
import com.talnelia.ssa.menu.components.KeyBoardButton;
import com.talnelia.ssa.menu.inputsFragments.FileInfoFragment;
import com.talnelia.ssa.menu.inputsFragments.FrequencyInputFragment;
import com.talnelia.ssa.menu.inputsFragments.RemoveMarkersFragment;
import com.talnelia.ssa.menu.menuItems.LabelValueMenuItem;
import com.talnelia.ssa.menu.menuItems.MenuButton;
import com.talnelia.ssa.menu.menuItems.MenuItem;
import com.talnelia.ssa.providers.StringManagerProvider;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import static com.talnelia.ssa.menu.MenuWindow.findOrNull;
import static com.talnelia.ssa.menu.MenuWindow.flush;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The input fragments on a page that MenuManager builds from menu JSON, driven as the user does:
 * an item or button is clicked, keys are typed, the fragment's buttons are clicked.
 */
class InputFragmentsTest {
    /**
     * One page, Root, whose items the tests look up by id; each item's type number picks which
     * item or button and which fragment the menu builds for it, and the trace.csv id matches the
     * file written by the file-info test.
     */
    private static final String MENU_JSON = "[{\"id\":\"Root\",\"title\":\"Menu\",\"items\":["
            + "{\"id\":\"Start\",\"type\":1,\"title\":\"Start\"},"
            + "{\"id\":\"GeneratorAttenuation\",\"type\":46,\"title\":\"Attenuation\"},"
            + "{\"id\":\"RemoveMarkers\",\"type\":48,\"title\":\"Remove markers\"},"
            + "{\"id\":\"ClearReferenceClock\",\"type\":40,\"title\":\"Clear reference clock calibration\"},"
            + "{\"id\":\"ClearADC\",\"type\":39,\"title\":\"Clear ADC calibration\"},"
            + "{\"id\":\"ClearBattery\",\"type\":44,\"title\":\"Clear battery calibration\"},"
            + "{\"id\":\"trace.csv\",\"type\":17,\"title\":\"trace\"}"
            + "]}]";

    // MainActivity's codes, as MenuManager sends them
    private static final int LOAD_FILE = 2;
    /**
     * Only these three codes are picked out of the collected messages, and the calibration test
     * expects them in the order its buttons are clicked.
     */
    private static final int RESET_REFERENCE_CLOCK_CALIBRATION = 21;
    private static final int RESET_ADC_CALIBRATION = 22;
    private static final int RESET_BATTERY_CALIBRATION = 24;

    private DesktopSettingsManager _settingsManager;
    private MenuWindow _window;
    private MenuFragment _page;
    /**
     * Filled by the MenuWindow callback as messages arrive; JUnit makes a new test instance for
     * each test by default, so the list starts empty every time.
     */
    private final List<Message> _mainActivityMessages = new ArrayList<>();

    @BeforeAll
    static void useTemporaryHome() throws Exception {
        // Sets user.home to a new temporary directory for the whole JVM before any settings
        // manager or window exists, and gives the shared StringManager its provider once for the
        // class.
        System.setProperty("user.home", Files.createTempDirectory("ssa-home").toString());
        StringManager.instance().initStringManagerProvider(new StringManagerProvider());
    }

    @BeforeEach
    void setUp() throws Exception {
        // Building the settings, window and page inside invokeAndWait keeps Swing construction on
        // the Event Dispatch Thread and ensures all three fields are set before the test body
        // runs.
        onEdt(() -> {
            _settingsManager = new DesktopSettingsManager();
            _window = new MenuWindow(MENU_JSON, _settingsManager, _mainActivityMessages::add);
            _page = _window.page("Root");
        });
    }

    @AfterEach
    void tearDown() throws Exception {
        // Runs after a failed assertion too, so each test's window is closed before the next setUp
        // builds another.
        _window.close();
    }

    @Test
    void frequencyTypedInKiloHertzSetsTheStartWhileEmptyAndOutOfRangeValuesAreRefused() throws Exception {
        // Read first so that the refused inputs below can be shown to leave the start unchanged.
        long start = _settingsManager.getStartLongValue();
        clickItem("Start");
        assertInstanceOf(FrequencyInputFragment.class, _page._currentFragment);

        // Enter on an empty entry keeps the fragment open and sets nothing.
        type("\n");
        assertTrue(_page.inInputMode());
        assertEquals(start, _settingsManager.getStartLongValue());

        // 10 MHz lies under the lowest start (25 MHz)
        type("10000k");
        assertTrue(_page.inInputMode());
        assertEquals(start, _settingsManager.getStartLongValue());

        // The backspaces clear the refused entry; no Enter follows 30000k, so the k itself
        // completes the entry, and 30000 kHz is stored as 30_000_000 Hz.
        type("\b\b\b\b\b30000k");
        assertFalse(_page.inInputMode());
        assertEquals(30_000_000L, _settingsManager.getStartLongValue());

        // an attenuation that cannot be positive takes the typed magnitude as minus
        clickItem("GeneratorAttenuation");
        type("30\n");
        assertEquals(-30.0, _settingsManager.getGeneratorAttenuation());

        // refused on Enter (the lowest is -60 dB): the typed value stays, in red
        clickItem("GeneratorAttenuation");
        type("99\n");
        assertTrue(_page.inInputMode());
        assertEquals(-30.0, _settingsManager.getGeneratorAttenuation());
        // The refused text is found as a JLabel reading exactly "99" inside the open fragment, and
        // it must be painted Color.RED.
        JLabel valueLabel = findOrNull(_page._currentFragment, JLabel.class, label -> "99".equals(label.getText()));
        assertTrue(valueLabel != null && valueLabel.getForeground().equals(Color.RED));
    }

    @Test
    void removingMarkersAsksFirstAndRemovesThemOnOk() throws Exception {
        // Added on the EDT before the fragment opens, so the count of one after the click shows
        // that opening the fragment removes nothing.
        onEdt(() -> _settingsManager.addMarker(100_000_000L));

        clickButton("RemoveMarkers");
        assertInstanceOf(RemoveMarkersFragment.class, _page._currentFragment);
        assertEquals(1, _settingsManager.getMarkers().size());

        // OK both clears every marker and closes the fragment.
        clickFragmentButton("OK");
        assertEquals(0, _settingsManager.getMarkers().size());
        assertFalse(_page.inInputMode());
    }

    @Test
    void calibrationClearButtonsAskAndThenSendTheirOwnReset() throws Exception {
        // Cancel must close the fragment without a reset: the final check expects exactly three
        // codes for the three OK clicks, so a fourth from Cancel would fail it.
        clickButton("ClearADC");
        clickFragmentButton("Cancel");
        assertFalse(_page.inInputMode());

        clickButton("ClearReferenceClock");
        clickFragmentButton("OK");
        clickButton("ClearADC");
        clickFragmentButton("OK");
        clickButton("ClearBattery");
        clickFragmentButton("OK");

        // Other messages the menu sends are dropped; the reset codes keep the order in which they
        // arrived.
        List<Integer> resets = new ArrayList<>();
        for (Message message : _mainActivityMessages) {
            if (message.what == RESET_REFERENCE_CLOCK_CALIBRATION || message.what == RESET_ADC_CALIBRATION
                    || message.what == RESET_BATTERY_CALIBRATION) {
                resets.add(message.what);
            }
        }
        assertEquals(List.of(RESET_REFERENCE_CLOCK_CALIBRATION, RESET_ADC_CALIBRATION, RESET_BATTERY_CALIBRATION), resets);
    }

    @Test
    void fileInfoLoadButtonAsksTheProgramToLoadTheFile(@TempDir Path directory) throws Exception {
        // A real file is written and its directory made the file root, so the name sent below
        // resolves to that directory, the separator and trace.csv.
        Files.writeString(directory.resolve("trace.csv"), "1,2\n");
        onEdt(() -> _settingsManager.setFileRootDirectory(directory.toString()));

        // what a file item of the list sends when clicked
        onEdt(() -> {
            // Posts MESSAGE_SET_NEW_VALUE with PARAM_NAME to the page's input-mode handler instead
            // of clicking an item; flush then lets the handler open the FileInfoFragment.
            Message message = _page.getInputModeHandler().obtainMessage(MenuFragment.MESSAGE_SET_NEW_VALUE);
            message.getData().putString(MenuFragment.PARAM_NAME, "trace.csv");
            _page.getInputModeHandler().sendMessage(message);
        });
        flush();
        assertInstanceOf(FileInfoFragment.class, _page._currentFragment);

        clickFragmentButton("Load");

        // If several LOAD_FILE messages arrived, the last one is the one checked.
        Message load = null;
        for (Message message : _mainActivityMessages) {
            if (message.what == LOAD_FILE) {
                load = message;
            }
        }
        assertTrue(load != null, "no load message");
        assertEquals(directory + File.separator + "trace.csv", load.getData().getString("fileName"));
        assertFalse(_page.inInputMode());
    }

    /**
     * Sends a synthetic single click at (5,5) straight to mouseClicked of each LabelValueMenuItem
     * whose model id matches, bypassing the event queue; flush then runs whatever the click
     * posted.
     */
    private void clickItem(String id) throws Exception {
        onEdt(() -> {
            for (JComponent component : _page._components) {
                if (component instanceof LabelValueMenuItem && ((MenuItem) component).getModel().id.equals(id)) {
                    ((LabelValueMenuItem) component).mouseClicked(new MouseEvent(component, MouseEvent.MOUSE_CLICKED,
                            System.currentTimeMillis(), 0, 5, 5, 1, false));
                }
            }
        });
        flush();
    }

    /**
     * Calls doClick(0) on each entry of _buttons whose model id matches; the cast expects every
     * entry there to be a MenuButton.
     */
    private void clickButton(String id) throws Exception {
        onEdt(() -> {
            for (JComponent component : _page._buttons) {
                if (((MenuButton) component).model.id.equals(id)) {
                    ((MenuButton) component).doClick(0);
                }
            }
        });
        flush();
    }

    /**
     * Fails with the button's text when the current fragment holds no KeyBoardButton with exactly
     * that text.
     */
    private void clickFragmentButton(String text) throws Exception {
        onEdt(() -> {
            KeyBoardButton button = findOrNull(_page._currentFragment, KeyBoardButton.class, keyBoardButton -> text.equals(keyBoardButton.getText()));
            assertTrue(button != null, "no button " + text);
            button.doClick(0);
        });
        flush();
    }

    /**
     * Each key gets its own EDT call and flush, so the effect of one key, such as leaving input
     * mode, has settled before the next arrives.
     */
    private void type(String keys) throws Exception {
        for (char key : keys.toCharArray()) {
            onEdt(() -> _page.onKeyPress(key));
            flush();
        }
    }

    /**
     * invokeAndWait blocks the test thread until the runnable has run, and an exception thrown on
     * the EDT comes back wrapped in InvocationTargetException, so a failed assertion there still
     * fails the test.
     */
    private static void onEdt(Runnable runnable) throws Exception {
        SwingUtilities.invokeAndWait(runnable);
    }
}
