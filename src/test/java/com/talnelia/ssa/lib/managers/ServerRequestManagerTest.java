/*
 * Checks how the program shows the server's error replies, with a simulated analyzer and a local
 * update server. Each test gets a fresh server folder and port, with the address in a system
 * property, and ServerRequestManager gets its dialog manager and Base64 helper before any device
 * connects. Dialogs are found by polling the showing windows for a component the test can
 * recognise, and closed through a WINDOW_CLOSING event. Device connections are held in
 * try-with-resources so they close even when a wait fails.
 */
package com.talnelia.ssa.lib.managers;

import com.talnelia.ssa.RunningProgram;
import com.talnelia.ssa.managers.DialogManager;
import com.talnelia.ssa.providers.dataProviders.usb.SimulatedUsbDevices;
import com.talnelia.ssa.utils.Base64Util;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.device.SimulatedDevice;
import stubs.server.UpdateServer;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * The server's error replies on a simulated analyzer and the update server stand-in, shown in the program's dialogs
 * (needs socat and a display): a firmware file the server does not have and the refused registration.
 */
class ServerRequestManagerTest {

    @TempDir
    Path _folder;

    private UpdateServer _server;

    @BeforeEach
    void startServer() throws Exception {
        // Port 0 lets the system pick a free port; getPort returns the one chosen.
        _server = new UpdateServer(0, _folder);
        // The address ends in a slash; stopServer removes the property again after each test.
        System.setProperty("ssa.server.url", "http://localhost:" + _server.getPort() + "/");
        ServerRequestManager.instance().initDialogManager(DialogManager.instance());
        ServerRequestManager.instance().initBase64Util(new Base64Util());
    }

    @AfterEach
    void stopServer() {
        _server.stop();
        System.clearProperty("ssa.server.url");
    }

    @Test
    void aMissingFirmwareFileEndsTheDownloadWithItsErrorDialog() throws Exception {
        // The folder offers version 2.2.0 and an updater file but no firmware binary.
        Files.writeString(_folder.resolve("version.txt"), "2.2.0");
        Files.write(_folder.resolve("updater.bin"), new byte[] {1, 2, 3});
        try (SimulatedUsbDevices devices = connect(SimulatedDevice.Program.FULL)) {
            // the update offered on connecting is put off, then downloaded
            close(shown(JTextArea.class, text -> text.getText().equals(string("update_dialog_message"))));
            ServerRequestManager.instance().downloadNewVersion();

            // The download is expected to end in the not-found dialog, since the folder has no
            // firmware binary.
            close(shown(JTextArea.class, text -> text.getText().equals(string("error_dialog_bin_not_found_error_text"))));
        }
    }

    @Test
    void registrationOfABlankDeviceIsRefusedAndTheErrorDialogShows() throws Exception {
        try (SimulatedUsbDevices devices = connect(SimulatedDevice.Program.BLANK)) {
            JButton register = shown(JButton.class, button -> button.getText().equals(string("register_dialog_positive_button_text")));
            // The click runs on the event thread, as Swing requires, and invokeAndWait returns
            // once its handling has returned.
            SwingUtilities.invokeAndWait(register::doClick);

            close(shown(JTextArea.class, text -> text.getText().equals(string("error_dialog_empty_unknown_error_text"))));
            // Bit value 2 of the program mode is expected to clear, which the wait names as the
            // disconnection.
            SimulatedUsbDevices.waitFor("the disconnection", () -> (ProgramModeManager.getInstance().getProgramMode() & 2) == 0);
        }
    }

    private static SimulatedUsbDevices connect(SimulatedDevice.Program program) throws Exception {
        SimulatedUsbDevices devices = SimulatedUsbDevices.start(program, SimulatedDevice.Kind.ANALYZER);
        SettingsManager settings = new SettingsManager();
        settings.initDefaultValues();
        // Connects with freshly defaulted settings and null as the second argument.
        devices.connect(settings, null);
        return devices;
    }

    private static String string(String key) {
        return StringManager.instance().getString(key);
    }

    /** Waits for a shown dialog that holds a {@code type} that {@code predicate} accepts, and returns that. */
    private static <T extends Component> T shown(Class<T> type, Predicate<T> predicate) throws InterruptedException {
        List<T> found = new ArrayList<>();
        // Only showing JDialogs are searched; matches are gathered across all of them, and the
        // first match is returned once the list is non-empty.
        SimulatedUsbDevices.waitFor("a dialog's " + type.getSimpleName(), () -> {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing()) {
                    RunningProgram.find(window, type).stream().filter(predicate).forEach(found::add);
                }
            }
            return !found.isEmpty();
        });
        return found.get(0);
    }

    /** Closes the dialog of {@code component} as its close box does. */
    private static void close(Component component) throws Exception {
        Window dialog = SwingUtilities.getWindowAncestor(component);
        // Dispatching WINDOW_CLOSING on the event thread runs the dialog's own close handling
        // instead of disposing it directly.
        SwingUtilities.invokeAndWait(() -> dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING)));
    }
}
