/*
 * Clicks items and buttons on a MenuWindow page built from MENU_JSON, the way a user would, and
 * checks the settings and controls that result: a boolean toggle, an enum combo box, a trace
 * item's count and switch, up/down stepping to its limit, and a three-state peak button. Every
 * Swing action runs on the event thread through onEdt and is followed by flush before anything is
 * asserted. Each test gets a fresh DesktopSettingsManager and window, and the window is closed
 * afterwards. The home directory is pointed at a temporary directory once for the whole class.
 */
package com.talnelia.ssa.menu.menuFragments;

import com.talnelia.ssa.lib.managers.StringManager;
import com.talnelia.ssa.managers.DesktopSettingsManager;
import com.talnelia.ssa.menu.MenuWindow;
import com.talnelia.ssa.menu.menuItems.MenuButton;
import com.talnelia.ssa.menu.menuItems.MenuItem;
import com.talnelia.ssa.providers.StringManagerProvider;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import static com.talnelia.ssa.menu.MenuWindow.dispatchClick;
import static com.talnelia.ssa.menu.MenuWindow.find;
import static com.talnelia.ssa.menu.MenuWindow.flush;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The menu items and buttons on a page that MenuManager builds from menu JSON, clicked as the user does.
 */
class MenuItemsTest {
    /**
     * The Peak title holds its three button texts separated by "|": off, single and auto, in the
     * order the clicks below go through them.
     */
    private static final String MENU_JSON = "[{\"id\":\"Root\",\"title\":\"Menu\",\"items\":["
            + "{\"id\":\"ShowHorizontalGridLines\",\"type\":4,\"title\":\"Horizontal grid lines\"},"
            + "{\"id\":\"RenderingType\",\"type\":6,\"title\":\"Rendering\"},"
            + "{\"id\":\"Average\",\"type\":13,\"title\":\"Average\"},"
            + "{\"id\":\"MultiPeakNumber\",\"type\":7,\"title\":\"Peaks\"},"
            + "{\"id\":\"Peak\",\"type\":25,\"title\":\"Peak|Peak: single|Peak: auto\",\"onClick\":\"Peak\"}"
            + "]}]";

    private DesktopSettingsManager _settingsManager;
    private MenuWindow _window;
    private MenuFragment _page;

    @BeforeAll
    static void useTemporaryHome() throws Exception {
        // Anything the desktop settings keep under the home directory goes to a new temporary
        // directory.
        System.setProperty("user.home", Files.createTempDirectory("ssa-home").toString());
        StringManager.instance().initStringManagerProvider(new StringManagerProvider());
    }

    @BeforeEach
    void setUp() throws Exception {
        onEdt(() -> {
            _settingsManager = new DesktopSettingsManager();
            // The window's message callback accepts every message it is given.
            _window = new MenuWindow(MENU_JSON, _settingsManager, message -> true);
            _page = _window.page("Root");
        });
    }

    @AfterEach
    void tearDown() throws Exception {
        _window.close();
    }

    @Test
    void booleanItemTogglesItsSetting() throws Exception {
        // The starting value is read first so the test holds for either default.
        boolean shown = _settingsManager.getShowHorizontalGridLines();

        clickItem("ShowHorizontalGridLines");
        assertEquals(!shown, _settingsManager.getShowHorizontalGridLines());

        // The check box should show the new value, and clicking the check box directly should
        // toggle the setting back.
        JCheckBox checkBox = find(item("ShowHorizontalGridLines"), JCheckBox.class, box -> true);
        assertEquals(!shown, checkBox.isSelected());

        onEdt(checkBox::doClick);
        flush();
        assertEquals(shown, _settingsManager.getShowHorizontalGridLines());
    }

    @Test
    void enumChoiceSetsItsKey() throws Exception {
        @SuppressWarnings("unchecked")
        JComboBox<String> comboBox = find(item("RenderingType"), JComboBox.class, box -> true);
        // The combo box should show the enum name found at the index of the current rendering
        // type. Choosing "Bars" should then store key 1.
        assertEquals(_settingsManager.getRenderingTypeEnum().get(_settingsManager.getRenderingType()), comboBox.getSelectedItem());

        onEdt(() -> comboBox.setSelectedItem("Bars"));
        flush();
        assertEquals(1, _settingsManager.getRenderingType());
    }

    @Test
    void traceItemStartsItsModeAndChangesItsCount() throws Exception {
        int count = _settingsManager.getAverageCount();

        JComponent item = item("Average");
        JButton plus = find(item, JButton.class, button -> "+".equals(button.getText()));
        // The trace item's controls stay hidden until the item is selected.
        assertFalse(plus.getParent().isVisible());

        clickItem("Average");
        assertTrue(plus.getParent().isVisible(), "the selected item shows its controls");

        onEdt(plus::doClick);
        flush();
        // One click on plus doubles the count, so a count of 4 becomes 8.
        assertEquals(count * 2, _settingsManager.getAverageCount());

        // The item's check box switches averaging on.
        onEdt(find(item, JCheckBox.class, box -> true)::doClick);
        flush();
        assertTrue(_settingsManager.getAverage());

        clickItem("Average");
        assertFalse(plus.getParent().isVisible(), "a second click hides the controls");
    }

    @Test
    void upAndDownItemStepsWithinItsLimits() throws Exception {
        clickItem("MultiPeakNumber");
        JComponent item = item("MultiPeakNumber");
        JButton plus = find(item, JButton.class, button -> "+".equals(button.getText()));
        JButton minus = find(item, JButton.class, button -> "-".equals(button.getText()));

        // Plus is clicked until it disables itself, which should happen exactly at
        // getMultiPeakNumberMax. One click on minus then gives max - 1 and enables plus again.
        while (plus.isEnabled()) {
            onEdt(plus::doClick);
            flush();
        }
        assertEquals(_settingsManager.getMultiPeakNumberMax(), _settingsManager.getMultiPeakNumber());

        onEdt(minus::doClick);
        flush();
        assertEquals(_settingsManager.getMultiPeakNumberMax() - 1, _settingsManager.getMultiPeakNumber());
        assertTrue(plus.isEnabled());
    }

    @Test
    void peakButtonGoesThroughSingleAutoAndOff() throws Exception {
        MenuButton button = null;
        // Looks through the page buttons for the model id "Peak". If several matched, the last one
        // would be used.
        for (JComponent component : _page._buttons) {
            if (((MenuButton) component).model.id.equals("Peak")) {
                button = (MenuButton) component;
            }
        }
        assertNotNull(button);

        clickButton(button);
        assertTrue(_settingsManager.getSinglePeak());
        assertEquals("Peak: single", button.getText());

        // the graph takes the single search with its next sweep; the next click still starts the auto search
        onEdt(() -> {
            _settingsManager.setSinglePeak(false);
            _page.update();
        });
        // The cleared flag does not change the text, so the next click still reads the button as
        // being in its single state.
        assertEquals("Peak: single", button.getText());

        clickButton(button);
        assertTrue(_settingsManager.getAutoPeak());
        assertFalse(_settingsManager.getSinglePeak());
        assertEquals("Peak: auto", button.getText());

        clickButton(button);
        // The third click clears both flags and brings back the first part of the title.
        assertFalse(_settingsManager.getAutoPeak() || _settingsManager.getSinglePeak());
        assertEquals("Peak", button.getText());
    }

    /**
     * Finds an item by its model id and fails with the id when it is missing. Buttons are skipped
     * because they are not MenuItems.
     */
    private JComponent item(String id) {
        for (JComponent component : _page._components) {
            if (component instanceof MenuItem && ((MenuItem) component).getModel().id.equals(id)) {
                return component;
            }
        }
        throw new AssertionError("no item " + id);
    }

    private void clickItem(String id) throws Exception {
        JComponent item = item(id);
        // dispatchClick delivers a click to the item component itself, as the mouse would, rather
        // than to a child button.
        onEdt(() -> dispatchClick(item));
        flush();
    }

    private static void clickButton(JButton button) throws Exception {
        onEdt(() -> button.doClick(0));
        flush();
    }

    /**
     * invokeAndWait blocks until the runnable has finished on the event thread. An exception
     * thrown there reaches the test wrapped in an InvocationTargetException.
     */
    private static void onEdt(Runnable runnable) throws Exception {
        SwingUtilities.invokeAndWait(runnable);
    }
}
