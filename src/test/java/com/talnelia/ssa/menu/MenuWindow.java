package com.talnelia.ssa.menu;

import com.talnelia.ssa.lib.events.Handler;
import com.talnelia.ssa.lib.managers.ServerRequestManager;
import com.talnelia.ssa.lib.menu.MenuItemVisibleCalcUtil;
import com.talnelia.ssa.managers.DesktopSettingsManager;
import com.talnelia.ssa.managers.MenuManager;
import com.talnelia.ssa.menu.menuFragments.MenuFragment;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.assertNotNull;

/**
 * The side menu as MainActivity builds it: MenuManager on a panel of a shown window, with MainActivity's part of the
 * menu's messages given to the test; and the searches and waits the menu's tests use (run under a display, e.g. Xvfb).
 */
public final class MenuWindow {
    // MainActivity's codes, as MenuManager sends them
    private static final int OPEN_INPUT_PANEL = 56;
    private static final int CLOSE_INPUT_PANEL = 57;

    public final JFrame frame;
    public final JPanel menuPanel;
    public final MenuManager menuManager;

    /**
     * Shows the open menu of {@code menuJson} on {@code settingsManager}; {@code mainActivity} gets the menu's messages.
     * Called on the event thread.
     */
    public MenuWindow(String menuJson, DesktopSettingsManager settingsManager, Handler.Callback mainActivity) {
        // Both keep the settings manager statically, so every window points them at its own before
        // the menu is built.
        MenuItemVisibleCalcUtil.init(settingsManager);
        ServerRequestManager.instance().initSettingsManager(settingsManager);

        frame = new JFrame();
        menuPanel = new JPanel(new BorderLayout());
        frame.add(menuPanel);
        // A fixed size gives the pages a real width for the width checks.
        frame.setSize(600, 900);

        menuManager = new MenuManager();
        menuManager.initMenu(menuJson, menuPanel, settingsManager);
        menuManager.initHandler(new Handler(message -> {
            boolean handled = mainActivity.handleMessage(message);
            // MainActivity opens or closes the input panel and then reports the end of its animation
            if (message.what == OPEN_INPUT_PANEL || message.what == CLOSE_INPUT_PANEL) {
                // Called after the test's callback, so the callback has recorded the message
                // before the menu goes on.
                menuManager.onMenuActionComplete();
            }
            return handled;
        }));
        menuManager.setIsOpen(true);

        frame.setVisible(true);
    }

    public void close() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // The menu is closed before the frame is disposed, on the event thread like the rest
            // of the menu.
            menuManager.setIsOpen(false);
            frame.dispose();
        });
    }

    /**
     * The page is in place and no other is: while a page slides in, the menu's layout may put it in place for a moment.
     */
    public boolean isShown(String pageId) {
        MenuFragment fragment = page(pageId);
        // A showing page at x 0 is in place. A second page there means a slide is still running.
        return fragment != null && fragment.isShowing() && fragment.getX() == 0
                && findOrNull(menuPanel, MenuFragment.class, other -> other != fragment && other.isShowing() && other.getX() == 0) == null;
    }

    public MenuFragment page(String pageId) {
        return findOrNull(menuPanel, MenuFragment.class, fragment -> fragment.model.id.equals(pageId));
    }

    /**
     * Dispatches the click of a user on {@code component} (on the event thread).
     */
    public static void dispatchClick(Component component) {
        // A single click at (5, 5) in the component's own coordinates, sent straight to it, so its
        // place on screen does not matter.
        component.dispatchEvent(new MouseEvent(component, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false));
    }

    /**
     * Waits up to 5 s for {@code condition}, which is asked on the event thread.
     */
    public static void waitFor(BooleanSupplier condition) throws Exception {
        // Polls every 20 ms for up to 5 000 ms, about 250 tries. On timeout it fails with an
        // AssertionError where the wait was made.
        long end = System.currentTimeMillis() + 5_000;
        while (System.currentTimeMillis() < end) {
            // The array lets the lambda hand its result back from the event thread.
            boolean[] done = new boolean[1];
            SwingUtilities.invokeAndWait(() -> done[0] = condition.getAsBoolean());
            if (done[0]) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("condition not met");
    }

    // handler messages are delivered later on the event thread, and may send further ones
    public static void flush() throws Exception {
        // Ten empty round trips let a chain of up to ten messages, each posting the next, be
        // delivered. A longer chain is not waited for.
        for (int i = 0; i < 10; i++) {
            SwingUtilities.invokeAndWait(() -> { });
        }
    }

    public static <T> T find(Container root, Class<T> type, Predicate<T> predicate) {
        T result = findOrNull(root, type, predicate);
        assertNotNull(result, type.getSimpleName() + " not found");
        return result;
    }

    public static <T> T findOrNull(Container root, Class<T> type, Predicate<T> predicate) {
        // Searches depth first in component order. A matching component is returned before
        // anything inside it is searched.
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
