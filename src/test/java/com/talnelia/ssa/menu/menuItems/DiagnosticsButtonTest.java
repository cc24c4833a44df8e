/*
 * Runs one simulated analyzer on a pseudo-terminal and connects the program to it through
 * SimulatedUsbDevices. It then builds the full menu from the "menu_json" string in a visible
 * frame, opens the device page, and clicks the diagnostics button. The device's start_diagnostics
 * answer is counted, so the test can check that one click causes exactly one run and that the
 * console dialog shows exactly those lines. The dialog is closed with its back button. The
 * try-with-resources closes the devices, and the frame is disposed in finally even when a step
 * fails.
 */
package com.talnelia.ssa.menu.menuItems;

import com.talnelia.ssa.lib.events.Handler;
import com.talnelia.ssa.lib.managers.StringManager;
import com.talnelia.ssa.lib.managers.interfaces.IStreamReceiver;
import com.talnelia.ssa.lib.menu.MenuItemVisibleCalcUtil;
import com.talnelia.ssa.managers.DesktopSettingsManager;
import com.talnelia.ssa.managers.DialogManager;
import com.talnelia.ssa.managers.MenuManager;
import com.talnelia.ssa.providers.StringManagerProvider;
import com.talnelia.ssa.providers.dataProviders.usb.SimulatedUsbDevices;

import org.junit.jupiter.api.Test;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Window;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import stubs.device.SimulatedDevice;

import static com.talnelia.ssa.menu.MenuWindow.find;
import static com.talnelia.ssa.menu.MenuWindow.findOrNull;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The Diagnostics button of the menu's device page runs the device's diagnostics once, and the console it opens
 * shows the lines the device answers (needs socat and a display).
 */
class DiagnosticsButtonTest {
    /**
     * The console should show each line followed by a newline: "3V3 ok\nPLL locked\n".
     */
    private static final List<String> DIAGNOSTICS_LINES = List.of("3V3 ok", "PLL locked");

    /**
     * Stream data is discarded, because this test looks only at the menu and the console.
     */
    private static final IStreamReceiver NO_GRAPH = new IStreamReceiver() {
        @Override
        public void onStreamBegin() {
        }

        @Override
        public void onStreamEnd() {
        }

        @Override
        public void receiveStreamData(long frequency, long amplitude) {
        }
    };

    @Test
    void theConsoleShowsTheLinesOfOneRunOfTheDiagnostics() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("ssa-home").toString());
        StringManager.instance().initStringManagerProvider(new StringManagerProvider());

        JFrame frame = new JFrame();
        JPanel menuPanel = new JPanel(new BorderLayout());
        DesktopSettingsManager settingsManager = new DesktopSettingsManager();
        // A single analyzer holding the FULL program. It is devices.devices.get(0) below.
        try (SimulatedUsbDevices devices = SimulatedUsbDevices.start(SimulatedDevice.Program.FULL, SimulatedDevice.Kind.ANALYZER)) {
            // the device's diagnostics answer, counted
            AtomicInteger runs = new AtomicInteger();
            // Each diagnostics request raises the counter and answers with the two lines.
            devices.devices.get(0).register("start_diagnostics", (request, reply) -> {
                runs.incrementAndGet();
                reply.lines(DIAGNOSTICS_LINES);
            });
            // DialogManager gets the settings before the device connects.
            DialogManager.instance().initSettingsManager(settingsManager);
            devices.connect(settingsManager, NO_GRAPH);
            // Polls every 50 ms, for up to 20 seconds, until the settings report device type 3.
            SimulatedUsbDevices.waitFor("the analyzer", () -> settingsManager.getDeviceType(false) == 3);

            MenuManager menuManager = new MenuManager();
            // The frame is made visible because the waits below look for buttons that are actually
            // showing.
            SwingUtilities.invokeAndWait(() -> {
                MenuItemVisibleCalcUtil.init(settingsManager);
                frame.add(menuPanel);
                frame.setSize(600, 900);
                menuManager.initMenu(StringManager.instance().getString("menu_json"), menuPanel, settingsManager);
                menuManager.initHandler(new Handler(message -> true));
                frame.setVisible(true);
            });

            // Opens the device page through the menu button whose onClick target is "Device".
            SwingUtilities.invokeAndWait(find(menuPanel, MenuButton.class, button -> "Device".equals(button.model.onClick))::doClick);
            // The page switch is waited for, so the diagnostics button is clicked only once it is
            // on screen.
            SimulatedUsbDevices.waitFor("the device page", () -> findOrNull(menuPanel, DiagnosticsTwoStatesFragmentMenuButton.class, Component::isShowing) != null);
            SwingUtilities.invokeAndWait(find(menuPanel, DiagnosticsTwoStatesFragmentMenuButton.class, button -> true)::doClick);

            // Waits until the console dialog exists and its text equals the joined lines plus a
            // final newline.
            SimulatedUsbDevices.waitFor("the console's lines", () -> console() != null && console().getText().equals(String.join("\n", DIAGNOSTICS_LINES) + "\n"));
            // a second run would follow the first at once
            Thread.sleep(1_000);
            assertEquals(1, runs.get());
            // The text still holds one copy of the lines, so no second run has been appended to
            // it.
            assertEquals(String.join("\n", DIAGNOSTICS_LINES) + "\n", console().getText());

            String backText = StringManager.instance().getString("diagnostic_console_dialog_positive_button_text");
            // The back button is found by its localized text inside the console's own window.
            SwingUtilities.invokeAndWait(find(SwingUtilities.getWindowAncestor(console()), JButton.class, button -> backText.equals(button.getText()))::doClick);
            SimulatedUsbDevices.waitFor("the console closed", () -> console() == null);
        } finally {
            SwingUtilities.invokeAndWait(frame::dispose);
        }
    }

    /**
     * Looks for a showing dialog whose title is the localized console title and returns its first
     * text area. It returns null while no such dialog is open, and the waits above rely on that.
     */
    private static JTextArea console() {
        for (Window window : Window.getWindows()) {
            if (window instanceof JDialog && window.isShowing()
                    && StringManager.instance().getString("diagnostic_console_dialog_title").equals(((JDialog) window).getTitle())) {
                return findOrNull(window, JTextArea.class, textArea -> true);
            }
        }
        return null;
    }
}
