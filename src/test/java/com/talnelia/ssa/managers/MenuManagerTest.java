package com.talnelia.ssa.managers;

import com.talnelia.ssa.lib.events.Handler;
import com.talnelia.ssa.lib.managers.ServerRequestManager;
import com.talnelia.ssa.lib.managers.StringManager;
import com.talnelia.ssa.lib.menu.MenuItemVisibleCalcUtil;
import com.talnelia.ssa.menu.menuFragments.MenuFragment;
import com.talnelia.ssa.menu.menuItems.BackMenuImageButton;
import com.talnelia.ssa.menu.menuItems.LabelValueMenuItem;
import com.talnelia.ssa.menu.menuItems.MenuButton;
import com.talnelia.ssa.menu.menuItems.MenuItem;
import com.talnelia.ssa.providers.StringManagerProvider;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The side menu as MainActivity builds it: MenuManager on a panel of a window, from menu_json (run under a display, e.g. Xvfb).
 */
class MenuManagerTest {
    private static final int OPEN_INPUT_PANEL = 56;
    private static final int CLOSE_INPUT_PANEL = 57;
    private static final int SHOW_FREEZE_BUTTONS = 11;
    private static final int RESET_SETTINGS = 8;

    private final List<Integer> _mainActivityMessages = new CopyOnWriteArrayList<>();

    private DesktopSettingsManager _settingsManager;
    private MenuManager _menuManager;
    private JFrame _frame;
    private JPanel _menuPanel;

    @BeforeAll
    static void useTemporaryHome() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("ssa-home").toString());
        StringManager.instance().initStringManagerProvider(new StringManagerProvider());
    }

    private void showMenu(String menuJson) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            _settingsManager = new DesktopSettingsManager();
            MenuItemVisibleCalcUtil.init(_settingsManager);
            ServerRequestManager.instance().initSettingsManager(_settingsManager);

            _frame = new JFrame();
            _menuPanel = new JPanel(new BorderLayout());
            _frame.add(_menuPanel);
            _frame.setSize(600, 900);

            _menuManager = new MenuManager();
            _menuManager.initMenu(menuJson, _menuPanel, _settingsManager);
            _menuManager.initHandler(new Handler(message -> {
                _mainActivityMessages.add(message.what);
                if (message.what == OPEN_INPUT_PANEL || message.what == CLOSE_INPUT_PANEL) {
                    _menuManager.onMenuActionComplete();
                }
                if (message.what == RESET_SETTINGS) {
                    _settingsManager.initDefaultValues();
                }
                return true;
            }));
            _menuManager.setIsOpen(true);

            _frame.setVisible(true);
        });
    }

    @AfterEach
    void closeMenu() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            _menuManager.setIsOpen(false);
            _frame.dispose();
        });
    }

    @Test
    void pagesOpenAndGoBack() throws Exception {
        showMenu(StringManager.instance().getString("menu_json"));

        assertTrue(isShown("Root"));

        click(find(_menuPanel, MenuButton.class, button -> button.getText().equals("Frequency")));
        waitFor(() -> isShown("Frequency"));

        click(find(page("Frequency"), BackMenuImageButton.class, button -> true));
        waitFor(() -> isShown("Root"));
        assertFalse(isShown("Frequency"));
    }

    @Test
    void typedValueSetsTheSettingAndClosesTheInput() throws Exception {
        showMenu(StringManager.instance().getString("menu_json"));
        click(find(_menuPanel, MenuButton.class, button -> button.getText().equals("Frequency")));
        waitFor(() -> isShown("Frequency"));

        LabelValueMenuItem item = find(page("Frequency"), LabelValueMenuItem.class, i -> i.getModel().id.equals("FrequencySetTimeOut"));
        SwingUtilities.invokeAndWait(() -> item.dispatchEvent(
                new MouseEvent(item, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false)));
        waitFor(() -> _mainActivityMessages.contains(OPEN_INPUT_PANEL) && _menuManager.inInputMode());

        type("75\n");

        waitFor(() -> _settingsManager.getFrequencySetTimeOut() == 75);
        waitFor(() -> _mainActivityMessages.contains(CLOSE_INPUT_PANEL) && !_menuManager.inInputMode());
    }

    @Test
    void buttonCommandsReachTheSettingsAndMainActivity() throws Exception {
        showMenu(StringManager.instance().getString("menu_json"));

        click(find(_menuPanel, MenuButton.class, button -> "Freeze".equals(button.model.onClick)));
        waitFor(() -> _mainActivityMessages.contains(SHOW_FREEZE_BUTTONS));
        assertTrue(_settingsManager.getSignalFrozen());

        click(find(_menuPanel, MenuButton.class, button -> button.getText().equals("Markers")));
        waitFor(() -> isShown("Markers"));
        click(find(page("Markers"), MenuButton.class, button -> "Peak".equals(button.model.onClick)));
        waitFor(() -> _settingsManager.getSinglePeak());
    }

    @Test
    void thePageShowsTheDefaultsOnceTheSettingsAreReset() throws Exception {
        showMenu(StringManager.instance().getString("menu_json"));
        SwingUtilities.invokeAndWait(() -> _settingsManager.setBluetoothAutoReconnect(false));
        click(find(_menuPanel, MenuButton.class, button -> button.getText().equals("Settings")));
        waitFor(() -> isShown("Settings"));
        JCheckBox checkBox = find(find(page("Settings"), MenuItem.class, i -> i.getModel().id.equals("BluetoothAutoReconnect")),
                JCheckBox.class, box -> true);
        assertFalse(checkBox.isSelected());

        click(find(page("Settings"), MenuButton.class, button -> "ResetSettings".equals(button.model.onClick)));

        waitFor(() -> _mainActivityMessages.contains(RESET_SETTINGS) && checkBox.isSelected());
    }

    @Test
    void anAmplitudeStepTypedKeepsTheAttenuationOfTheRefLevel() throws Exception {
        showMenu(StringManager.instance().getString("menu_json"));
        SwingUtilities.invokeAndWait(() -> _settingsManager.setAmplitudeRefLevel(0));
        long attenuation = _settingsManager.getAttenuationLongValue();
        click(find(_menuPanel, MenuButton.class, button -> button.getText().equals("Amplitude")));
        waitFor(() -> isShown("Amplitude"));

        LabelValueMenuItem item = find(page("Amplitude"), LabelValueMenuItem.class, i -> i.getModel().id.equals("AmplitudeStep"));
        SwingUtilities.invokeAndWait(() -> item.dispatchEvent(
                new MouseEvent(item, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false)));
        waitFor(() -> _menuManager.inInputMode());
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
            click(find(page("Root"), MenuButton.class, button -> button.getText().equals(buttonAndPage[0])));
            waitFor(() -> isShown(buttonAndPage[1]));

            JViewport viewport = find(page(buttonAndPage[1]), JViewport.class, v -> true);
            SwingUtilities.invokeAndWait(() -> assertTrue(viewport.getView().getWidth() <= viewport.getWidth(), buttonAndPage[1]));

            click(find(page(buttonAndPage[1]), BackMenuImageButton.class, button -> true));
            waitFor(() -> isShown("Root"));
        }
    }

    @Test
    void aSecretKeyTypedOnTheKeyboardShowsItsHiddenItems() throws Exception {
        showMenu("[{\"id\":\"Root\",\"items\":["
                + "{\"id\":\"FrequencySetTimeOut\",\"type\":43,\"title\":\"Time-out\"},"
                + "{\"id\":\"ShowMarkers\",\"type\":4,\"title\":\"Markers\",\"hidden\":true,\"openKey\":4711}]}]");
        MenuItem hiddenItem = find(_menuPanel, MenuItem.class, i -> i.getModel().id.equals("ShowMarkers"));
        assertFalse(hiddenItem.isVisible());

        LabelValueMenuItem keyboardItem = find(_menuPanel, LabelValueMenuItem.class, i -> i.getModel().id.equals("FrequencySetTimeOut"));
        SwingUtilities.invokeAndWait(() -> keyboardItem.dispatchEvent(
                new MouseEvent(keyboardItem, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false)));
        waitFor(() -> _menuManager.inInputMode());

        type("4711\n");

        waitFor(hiddenItem::isVisible);
        assertTrue(_settingsManager.isEnteredSecretKey(4711));
        assertEquals(200, _settingsManager.getFrequencySetTimeOut());
    }

    private void type(String keys) throws Exception {
        for (char key : keys.toCharArray()) {
            SwingUtilities.invokeAndWait(() -> KeyboardFocusManager.getCurrentKeyboardFocusManager().dispatchEvent(
                    new KeyEvent(_frame, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, key)));
        }
    }

    /**
     * The page is in place and no other is: while a page slides in, the menu's layout may put it in place for a moment.
     */
    private boolean isShown(String pageId) {
        MenuFragment fragment = page(pageId);
        return fragment != null && fragment.isShowing() && fragment.getX() == 0
                && findOrNull(_menuPanel, MenuFragment.class, other -> other != fragment && other.isShowing() && other.getX() == 0) == null;
    }

    private MenuFragment page(String pageId) {
        return findOrNull(_menuPanel, MenuFragment.class, fragment -> fragment.model.id.equals(pageId));
    }

    private static void click(JButton button) throws Exception {
        SwingUtilities.invokeAndWait(button::doClick);
    }

    private static void waitFor(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 5_000;
        while (System.currentTimeMillis() < end) {
            boolean[] done = new boolean[1];
            SwingUtilities.invokeAndWait(() -> done[0] = condition.getAsBoolean());
            if (done[0]) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("condition not met");
    }

    private static <T> T find(Container root, Class<T> type, Predicate<T> predicate) {
        T result = findOrNull(root, type, predicate);
        assertNotNull(result, type.getSimpleName() + " not found");
        return result;
    }

    private static <T> T findOrNull(Container root, Class<T> type, Predicate<T> predicate) {
        for (Component child : root.getComponents()) {
            if (type.isInstance(child) && predicate.test(type.cast(child))) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T result = findOrNull((Container) child, type, predicate);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }
}
