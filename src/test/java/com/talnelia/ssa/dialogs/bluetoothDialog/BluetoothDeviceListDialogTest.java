/*
 * Drives the Bluetooth dialog of a running program against BlueCove's emulator. Setup finds a free
 * port, starts the emulator server on it, waits until it accepts connections, and then starts the
 * device simulator registered with that server. It then switches this JVM's BlueCove stack to the
 * emulator and starts the program. The test opens the dialog, scans, finds the simulator by its
 * friendly name, and connects it by selecting its row. It then checks that the row is redrawn as
 * connected, the device identity and sweeps, and that reselecting the row disconnects and then
 * reconnects it. Teardown undoes the properties and stops the processes, the simulator first.
 */
package com.talnelia.ssa.dialogs.bluetoothDialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.emu.EmuServer;
import com.talnelia.ssa.MainActivity;
import com.talnelia.ssa.RunningProgram;
import com.talnelia.ssa.lib.managers.ProgramModeManager;
import com.talnelia.ssa.lib.managers.SettingsManager;
import com.talnelia.ssa.lib.managers.StringManager;
import com.talnelia.ssa.managers.DataManager;
import com.talnelia.ssa.providers.StringManagerProvider;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.device.DeviceSimulator;

/**
 * The Bluetooth button's dialog in the running program, on BlueCove's emulator: the emulator server and the device
 * simulator run as processes of their own (run under a display, e.g. Xvfb).
 */
class BluetoothDeviceListDialogTest {
    /**
     * The properties set in setup for the emulator stack; teardown clears each one.
     */
    private static final String[] EMULATOR_PROPERTIES = { "bluecove.stack", "bluecove.emu.rmiRegistryHost", "bluecove.emu.rmiRegistryPort" };
    /**
     * The friendly name the scan results are searched for.
     */
    private static final String DEVICE_NAME = "ARINST_SSA_0001";

    @BeforeAll
    static void startEmulatorAndProgram() throws Exception {
        // Binding port 0 lets the system pick a free port; the socket is closed at once so the
        // emulator server can take the port.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }

        // No ready line is passed; readiness is found by connecting to the port instead.
        RunningProgram.startJava(null, "-Dbluecove.emulator.properties=stubs/java/stubs/device/bluecove.emulator.properties",
                EmuServer.class.getName(), "--port", String.valueOf(port));
        // Polls every 100 ms until a connection succeeds; each probe socket is closed by the try.
        RunningProgram.waitFor("the emulator server", () -> {
            try (Socket socket = new Socket("localhost", port)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        });
        // The strings resource is turned from a class-path URL into a file path, so the simulator
        // process can be given it as an argument.
        String strings = Paths.get(StringManagerProvider.class.getResource("/com/talnelia/ssa/res/values/strings.xml").toURI()).toString();
        RunningProgram.startJava("Ready.", "-Dbluecove.emu.rmiRegistryPort=" + port, DeviceSimulator.class.getName(),
                "--bluetooth", "--strings", strings);

        // Shuts the current BlueCove stack down so that the next use picks up the emulator
        // properties set below.
        BlueCoveImpl.shutdown();
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistryHost", "localhost");
        System.setProperty("bluecove.emu.rmiRegistryPort", String.valueOf(port));
        System.setProperty("user.home", Files.createTempDirectory("ssa-home").toString());

        // Started only after all properties are set, so the program sees the emulator stack and
        // the temporary home.
        RunningProgram.start();
    }

    @AfterAll
    static void stopEmulator() throws Exception {
        RunningProgram.stop();
        for (String property : EMULATOR_PROPERTIES) {
            System.clearProperty(property);
        }
        // The stack is shut down only after the program's links are ended and the properties are
        // cleared.
        BlueCoveImpl.shutdown();
        // the emulated device is released in the background
        Thread.sleep(1000);
        // the simulator before the emulator server it is registered with
        RunningProgram.stopProcesses();
    }

    /**
     * Returns the first row whose device reports DEVICE_NAME, or -1 when none does. With false,
     * getFriendlyName need not ask the device again. A row whose name lookup throws is skipped.
     */
    private static int indexOfDevice(ListModel<?> devices) {
        for (int i = 0; i < devices.getSize(); i++) {
            try {
                if (((BluetoothDeviceModel) devices.getElementAt(i)).getRemoteDevice().getFriendlyName(false).equals(DEVICE_NAME)) {
                    return i;
                }
            } catch (IOException ignored) {
            }
        }
        return -1;
    }

    @Test
    void scanFindsTheDeviceAndAClickConnectsIt() throws Exception {
        SettingsManager settings = MainActivity.instance().getSettingManager();
        DataManager dataManager = (DataManager) settings.getDataManager();

        // the button shows once the program sees a Bluetooth stack
        Field buttonField = MainActivity.class.getDeclaredField("_bluetoothButton");
        buttonField.setAccessible(true);
        JButton bluetoothButton = (JButton) buttonField.get(MainActivity.instance());
        RunningProgram.waitFor("the Bluetooth button", bluetoothButton::isVisible);
        // Queued without waiting; the dialog is then looked up among the showing windows.
        SwingUtilities.invokeLater(bluetoothButton::doClick);
        RunningProgram.waitFor("the dialog", () -> Arrays.stream(Window.getWindows()).anyMatch(window -> window instanceof BluetoothDeviceListDialog && window.isShowing()));
        BluetoothDeviceListDialog dialog = (BluetoothDeviceListDialog) Arrays.stream(Window.getWindows())
                .filter(window -> window instanceof BluetoothDeviceListDialog && window.isShowing()).findFirst().orElseThrow();

        // The second list found in the depth-first search of the content pane is taken as the list
        // of other devices.
        JList<?> otherDevicesList = RunningProgram.find(dialog.getContentPane(), JList.class).get(1);
        // The scan button is matched by its text from the string resources, so the test follows
        // the program's language.
        String scan = StringManager.instance().getString("button_scan");
        AbstractButton scanButton = RunningProgram.find(dialog.getContentPane(), AbstractButton.class).stream()
                .filter(button -> scan.equals(button.getText())).findFirst().orElseThrow();
        // The scan is started by the click and runs on; the next wait polls the list until the
        // simulator shows.
        SwingUtilities.invokeAndWait(scanButton::doClick);
        RunningProgram.waitFor("the simulator in the scan", () -> indexOfDevice(otherDevicesList.getModel()) >= 0);

        int index = indexOfDevice(otherDevicesList.getModel());
        String address = ((BluetoothDeviceModel) otherDevicesList.getModel().getElementAt(index)).getRemoteDevice().getBluetoothAddress();
        // the row's box shows the connection: the list must be drawn again once the device is connected
        AtomicBoolean redrawnConnected = new AtomicBoolean();
        // The current repaint manager is saved so the finally block can put it back.
        RepaintManager repaintManager = RepaintManager.currentManager(otherDevicesList);
        // Selecting the row and installing the spy happen in one event-thread task, so no repaint
        // after the selection is missed.
        SwingUtilities.invokeAndWait(() -> {
            otherDevicesList.setSelectedIndex(index);
            RepaintManager.setCurrentManager(new RepaintManager() {
                @Override
                public void addDirtyRegion(JComponent component, int x, int y, int width, int height) {
                    // Only repaints of the list made after the address counts as connected are
                    // recorded, so the repaint caused by the selection itself does not count.
                    if (component == otherDevicesList && dataManager.isBluetoothDeviceConnected(address)) {
                        redrawnConnected.set(true);
                    }
                    // The request is passed on, so painting goes on as usual.
                    super.addDirtyRegion(component, x, y, width, height);
                }
            });
        });

        try {
            RunningProgram.waitFor("the connection", () -> dataManager.isBluetoothDeviceConnected(address));
            RunningProgram.waitFor("the row drawn as connected", redrawnConnected::get);
        } finally {
            // Restored even when a wait fails, so later code does not run with the spy installed.
            SwingUtilities.invokeAndWait(() -> RepaintManager.setCurrentManager(repaintManager));
        }
        RunningProgram.waitFor("the device identity", () -> !settings.getDeviceId().isEmpty() && settings.getDeviceType(false) == 3);
        // Bit 2 of the program mode is checked as the analyzer, as the message says.
        assertTrue((ProgramModeManager.getInstance().getProgramMode() & 2) != 0, "analyzer in the program mode");
        // The address kept in the settings must be the one whose row was selected.
        assertEquals(address, settings.getBluetoothConnectedAddress());
        RunningProgram.waitFor("sweeps", () -> settings.getPts() > 100);

        // a click disconnects the device, the next connects it again
        SwingUtilities.invokeAndWait(() -> otherDevicesList.setSelectedIndex(index));
        RunningProgram.waitFor("the disconnection", () -> !dataManager.isBluetoothDeviceConnected(address));
        SwingUtilities.invokeAndWait(() -> otherDevicesList.setSelectedIndex(index));
        RunningProgram.waitFor("the connection again", () -> dataManager.isBluetoothDeviceConnected(address));

        // Sent on the event thread and waited for, so the dialog has been disposed by the time of
        // the assertion.
        SwingUtilities.invokeAndWait(() -> dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING)));
        assertTrue(!dialog.isDisplayable());
    }
}
