package com.talnelia.ssa.dialogs.bluetoothDialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.emu.EmuServer;
import com.talnelia.ssa.MainActivity;
import com.talnelia.ssa.lib.managers.ProgramModeManager;
import com.talnelia.ssa.lib.managers.SettingsManager;
import com.talnelia.ssa.lib.managers.StringManager;
import com.talnelia.ssa.managers.DataManager;
import com.talnelia.ssa.providers.StringManagerProvider;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.bluetooth.LocalDevice;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.ListModel;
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
    private static final String[] EMULATOR_PROPERTIES = { "bluecove.stack", "bluecove.emu.rmiRegistryHost", "bluecove.emu.rmiRegistryPort" };
    private static final String DEVICE_NAME = "ARINST_SSA_0001";

    private static final List<Process> _processes = new ArrayList<>();

    @BeforeAll
    static void startEmulatorAndProgram() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String classPath = String.join(File.pathSeparator, codeSource(DeviceSimulator.class), codeSource(LocalDevice.class), codeSource(EmuServer.class));
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();

        start(new ProcessBuilder(java, "-Dbluecove.emulator.properties=stubs/java/stubs/device/bluecove.emulator.properties",
                "-cp", classPath, EmuServer.class.getName(), "--port", String.valueOf(port)), null);
        waitFor("the emulator server", () -> {
            try (Socket socket = new Socket("localhost", port)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        });
        String strings = Paths.get(StringManagerProvider.class.getResource("/com/talnelia/ssa/res/values/strings.xml").toURI()).toString();
        start(new ProcessBuilder(java, "-Dbluecove.emu.rmiRegistryPort=" + port, "-cp", classPath, DeviceSimulator.class.getName(),
                "--bluetooth", "--strings", strings), "Ready.");

        BlueCoveImpl.shutdown();
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistryHost", "localhost");
        System.setProperty("bluecove.emu.rmiRegistryPort", String.valueOf(port));
        System.setProperty("user.home", Files.createTempDirectory("ssa-home").toString());

        ProgramModeManager.getInstance().onDeviceDisconnect(3);
        MainActivity.main(new String[0]);
        waitFor("the program", () -> MainActivity.instance() != null);
        // the rest of the start runs in the same event
        SwingUtilities.invokeAndWait(() -> { });
    }

    @AfterAll
    static void stopEmulator() throws Exception {
        if (MainActivity.instance() != null) {
            ((DataManager) MainActivity.instance().getSettingManager().getDataManager()).disconnect();
            SwingUtilities.invokeAndWait(() -> MainActivity.instance().getFrame().dispose());
        }
        for (String property : EMULATOR_PROPERTIES) {
            System.clearProperty(property);
        }
        BlueCoveImpl.shutdown();
        // the emulated device is released in the background
        Thread.sleep(1000);
        // the simulator before the emulator server it is registered with
        for (int i = _processes.size() - 1; i >= 0; i--) {
            Process process = _processes.get(i);
            process.destroy();
            if (!process.waitFor(10, TimeUnit.SECONDS)) {
                process.destroyForcibly();
            }
        }
    }

    private static String codeSource(Class<?> type) throws Exception {
        return Paths.get(type.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
    }

    /** Starts a process; with {@code readyLine}, returns once the process printed it. */
    private static void start(ProcessBuilder processBuilder, String readyLine) throws Exception {
        Process process = processBuilder.redirectErrorStream(true).start();
        _processes.add(process);
        CountDownLatch ready = new CountDownLatch(1);
        Thread output = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    System.out.println(line);
                    if (line.equals(readyLine)) {
                        ready.countDown();
                    }
                }
            } catch (IOException ignored) {
            }
        });
        output.setDaemon(true);
        output.start();
        if (readyLine != null) {
            assertTrue(ready.await(30, TimeUnit.SECONDS), "not started: " + processBuilder.command());
        }
    }

    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30_000L;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out waiting for " + what);
            Thread.sleep(100);
        }
    }

    private static <T extends Component> List<T> find(Container container, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component component : container.getComponents()) {
            if (type.isInstance(component)) {
                found.add(type.cast(component));
            }
            if (component instanceof Container) {
                found.addAll(find((Container) component, type));
            }
        }
        return found;
    }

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
        waitFor("the Bluetooth button", bluetoothButton::isVisible);
        SwingUtilities.invokeLater(bluetoothButton::doClick);
        waitFor("the dialog", () -> Arrays.stream(Window.getWindows()).anyMatch(window -> window instanceof BluetoothDeviceListDialog && window.isShowing()));
        BluetoothDeviceListDialog dialog = (BluetoothDeviceListDialog) Arrays.stream(Window.getWindows())
                .filter(window -> window instanceof BluetoothDeviceListDialog && window.isShowing()).findFirst().orElseThrow();

        JList<?> otherDevicesList = find(dialog.getContentPane(), JList.class).get(1);
        String scan = StringManager.instance().getString("button_scan");
        AbstractButton scanButton = find(dialog.getContentPane(), AbstractButton.class).stream()
                .filter(button -> scan.equals(button.getText())).findFirst().orElseThrow();
        SwingUtilities.invokeAndWait(scanButton::doClick);
        waitFor("the simulator in the scan", () -> indexOfDevice(otherDevicesList.getModel()) >= 0);

        int index = indexOfDevice(otherDevicesList.getModel());
        String address = ((BluetoothDeviceModel) otherDevicesList.getModel().getElementAt(index)).getRemoteDevice().getBluetoothAddress();
        SwingUtilities.invokeAndWait(() -> otherDevicesList.setSelectedIndex(index));

        waitFor("the connection", () -> dataManager.isBluetoothDeviceConnected(address));
        waitFor("the device identity", () -> !settings.getDeviceId().isEmpty() && settings.getDeviceType(false) == 3);
        assertTrue((ProgramModeManager.getInstance().getProgramMode() & 2) != 0, "analyzer in the program mode");
        assertEquals(address, settings.getBluetoothConnectedAddress());
        waitFor("sweeps", () -> settings.getPts() > 100);

        SwingUtilities.invokeAndWait(() -> dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING)));
        assertTrue(!dialog.isDisplayable());
    }
}
