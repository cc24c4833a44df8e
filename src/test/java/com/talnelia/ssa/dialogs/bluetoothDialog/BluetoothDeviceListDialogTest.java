package com.talnelia.ssa.dialogs.bluetoothDialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.emu.EmuServer;
import com.talnelia.ssa.lib.managers.BatteryStateDetectManager;
import com.talnelia.ssa.lib.managers.ProgramModeManager;
import com.talnelia.ssa.lib.managers.ServerRequestManager;
import com.talnelia.ssa.lib.managers.SettingsManager;
import com.talnelia.ssa.lib.managers.StringManager;
import com.talnelia.ssa.lib.managers.interfaces.IStreamReceiver;
import com.talnelia.ssa.managers.DataManager;
import com.talnelia.ssa.providers.StringManagerProvider;
import com.talnelia.ssa.providers.dataProviders.bluetooth.BluetoothDataProvider;

import java.awt.Component;
import java.awt.Container;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.bluetooth.LocalDevice;
import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.device.DeviceSimulator;

/**
 * The Bluetooth dialog's scan and click on BlueCove's emulator: the emulator server and the device simulator
 * run as processes of their own.
 */
class BluetoothDeviceListDialogTest {
    private static final String[] EMULATOR_PROPERTIES = { "bluecove.stack", "bluecove.emu.rmiRegistryHost", "bluecove.emu.rmiRegistryPort" };

    private static final List<Process> _processes = new ArrayList<>();
    private static SettingsManager _settings;
    private static DataManager _dataManager;
    private static final AtomicInteger _sweepPoints = new AtomicInteger();

    @BeforeAll
    static void startEmulator() throws Exception {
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

        StringManager.instance().initStringManagerProvider(new StringManagerProvider());
        ProgramModeManager.getInstance().onDeviceDisconnect(3);
        _settings = new SettingsManager();
        _settings.initDefaultValues();
        _dataManager = new DataManager();
        _dataManager.init(_settings);
        _settings.initDataManager(_dataManager);
        ServerRequestManager.instance().initSettingsManager(_settings);
        ServerRequestManager.instance().initDataManager(_dataManager);
        BatteryStateDetectManager.getInstance().init(_settings);
        BluetoothDataProvider bluetoothDataProvider = new BluetoothDataProvider();
        bluetoothDataProvider.initSettingsManager(_settings);
        _dataManager.setBluetoothDataProvider(bluetoothDataProvider);
        _dataManager.initStreamReceiver(new IStreamReceiver() {
            @Override
            public void onStreamBegin() {
            }

            @Override
            public void onStreamEnd() {
            }

            @Override
            public void receiveStreamData(long frequency, long amplitude) {
                _sweepPoints.incrementAndGet();
            }
        });
        _dataManager.startStreamTack();
    }

    @AfterAll
    static void stopEmulator() {
        if (_dataManager != null) {
            _dataManager.disconnect();
        }
        for (Process process : _processes) {
            process.destroy();
        }
        BlueCoveImpl.shutdown();
        for (String property : EMULATOR_PROPERTIES) {
            System.clearProperty(property);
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

    private static int indexOfDevice(ListModel<?> devices, String name) {
        for (int i = 0; i < devices.getSize(); i++) {
            try {
                if (((BluetoothDeviceModel) devices.getElementAt(i)).getRemoteDevice().getFriendlyName(false).equals(name)) {
                    return i;
                }
            } catch (IOException ignored) {
            }
        }
        return -1;
    }

    @Test
    void scanFindsTheDeviceAndAClickConnectsIt() throws Exception {
        BluetoothDeviceListDialog[] dialog = new BluetoothDeviceListDialog[1];
        SwingUtilities.invokeAndWait(() -> dialog[0] = new BluetoothDeviceListDialog(_settings));
        try {
            List<JList> lists = find(dialog[0].getContentPane(), JList.class);
            JList otherDevicesList = lists.get(1);
            String scan = StringManager.instance().getString("button_scan");
            AbstractButton scanButton = find(dialog[0].getContentPane(), AbstractButton.class).stream()
                    .filter(button -> scan.equals(button.getText())).findFirst().orElseThrow();

            SwingUtilities.invokeAndWait(scanButton::doClick);
            waitFor("the simulator in the scan", () -> indexOfDevice(otherDevicesList.getModel(), "ARINST_SSA_0001") >= 0);

            int index = indexOfDevice(otherDevicesList.getModel(), "ARINST_SSA_0001");
            String address = ((BluetoothDeviceModel) otherDevicesList.getModel().getElementAt(index)).getRemoteDevice().getBluetoothAddress();
            SwingUtilities.invokeAndWait(() -> otherDevicesList.setSelectedIndex(index));

            waitFor("the connection", () -> _dataManager.isBluetoothDeviceConnected(address));
            waitFor("the device identity", () -> !_settings.getDeviceId().isEmpty() && _settings.getDeviceType(false) == 3);
            assertTrue((ProgramModeManager.getInstance().getProgramMode() & 2) != 0, "analyzer in the program mode");
            assertEquals(address, _settings.getBluetoothConnectedAddress());
            waitFor("sweeps", () -> _sweepPoints.get() > 100);
        } finally {
            SwingUtilities.invokeAndWait(dialog[0]::dispose);
        }
    }
}
