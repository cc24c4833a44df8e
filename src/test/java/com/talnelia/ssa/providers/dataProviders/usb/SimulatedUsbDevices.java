package com.talnelia.ssa.providers.dataProviders.usb;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnelia.ssa.lib.managers.BatteryStateDetectManager;
import com.talnelia.ssa.lib.managers.ProgramModeManager;
import com.talnelia.ssa.lib.managers.ServerRequestManager;
import com.talnelia.ssa.lib.managers.SettingsManager;
import com.talnelia.ssa.lib.managers.StringManager;
import com.talnelia.ssa.lib.managers.interfaces.IStreamReceiver;
import com.talnelia.ssa.managers.DataManager;
import com.talnelia.ssa.providers.StringManagerProvider;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import stubs.device.ProtocolTable;
import stubs.device.PtyLink;
import stubs.device.SimulatedDevice;
import stubs.device.SpectrumModel;

/**
 * Simulated devices on pseudo-terminals (needs socat), sharing one bench, and the program's device classes joined to
 * them as the program joins them.
 */
public final class SimulatedUsbDevices implements AutoCloseable {
    /**
     * start marks each of these types disconnected, so device state left in ProgramModeManager by
     * an earlier test does not carry over.
     */
    private static final int[] FULL_DEVICE_TYPES = { 3, 6, 9, 12, 15, 18, 21, 24 };
    // the providers of earlier tests keep looking for their ports: each run has paths of its own
    private static final AtomicInteger _runs = new AtomicInteger();

    public final List<SimulatedDevice> devices = new ArrayList<>();
    private final List<PtyLink> _ptyLinks = new ArrayList<>();
    private DataManager _dataManager;

    private SimulatedUsbDevices() {
    }

    /** Starts a device of each kind, holding {@code program}, each on a pseudo-terminal of its own. */
    public static SimulatedUsbDevices start(SimulatedDevice.Program program, SimulatedDevice.Kind... kinds) throws IOException {
        StringManager.instance().initStringManagerProvider(new StringManagerProvider());
        // no device is connected yet
        for (int deviceType : FULL_DEVICE_TYPES) {
            ProgramModeManager.getInstance().onDeviceDisconnect(deviceType);
        }

        SimulatedUsbDevices simulatedDevices = new SimulatedUsbDevices();
        ProtocolTable protocol = ProtocolTable.load(null);
        SpectrumModel bench = new SpectrumModel();
        SimulatedDevice.addAirTones(bench);
        int run = _runs.incrementAndGet();
        for (int i = 0; i < kinds.length; i++) {
            SimulatedDevice device = new SimulatedDevice(protocol, kinds[i], i + 1, program, bench);
            // The process id and run number keep the paths apart, e.g. "ssa-test-4242-2-analyzer"
            // in the second run of process 4242.
            String path = new File(System.getProperty("java.io.tmpdir"),
                    "ssa-test-" + ProcessHandle.current().pid() + "-" + run + "-" + kinds[i].optionName).getPath();
            PtyLink ptyLink = new PtyLink(device, path);
            ptyLink.start();
            simulatedDevices.devices.add(device);
            simulatedDevices._ptyLinks.add(ptyLink);
        }
        return simulatedDevices;
    }

    /**
     * index is the position of the device's kind in the arguments of start.
     */
    public String getPath(int index) {
        return _ptyLinks.get(index).getPath();
    }

    /**
     * Joins a DataManager to {@code settings}, the server request and battery managers and a USB provider that knows the
     * devices' ports, streams to {@code streamReceiver} and connects every device.
     */
    public DataManager connect(SettingsManager settings, IStreamReceiver streamReceiver) {
        // The DataManager and the settings are joined both ways before the provider is made.
        _dataManager = new DataManager();
        _dataManager.init(settings);
        settings.initDataManager(_dataManager);
        ServerRequestManager.instance().initSettingsManager(settings);
        ServerRequestManager.instance().initDataManager(_dataManager);
        BatteryStateDetectManager.getInstance().init(settings);

        // the ports are pseudo-terminals: their product ids are given, as a run of the program gives them
        System.setProperty("ssa.usb.port", _ptyLinks.stream().map(PtyLink::getPath).collect(Collectors.joining(",")));
        System.setProperty("ssa.usb.productId", devices.stream().map(device -> String.valueOf(device.getProductId())).collect(Collectors.joining(",")));
        // The port properties are cleared even when the provider cannot be made, so a later run
        // never sees this run's ports. Paths and product ids are joined in the same device order,
        // e.g. "/tmp/ssa-test-4242-1-analyzer" with "22336".
        try {
            _dataManager.setUsbDataProvider(new UsbDataProvider(_dataManager));
        } finally {
            System.clearProperty("ssa.usb.port");
            System.clearProperty("ssa.usb.productId");
        }
        _dataManager.initStreamReceiver(streamReceiver);
        _dataManager.startStreamTack();

        // Ports are connected in the order the devices were started.
        for (PtyLink ptyLink : _ptyLinks) {
            _dataManager.connectUsb(ptyLink.getPath());
        }
        return _dataManager;
    }

    @Override
    public void close() {
        // A port is disconnected only if connect ran; every link is stopped either way.
        for (PtyLink ptyLink : _ptyLinks) {
            if (_dataManager != null) {
                _dataManager.disconnectUsb(ptyLink.getPath());
            }
            ptyLink.stop();
        }
    }

    /**
     * Polls the condition on the calling thread every 50 ms and fails the test with "timed out
     * waiting for " + what once 20 s have passed.
     */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000L;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out waiting for " + what);
            Thread.sleep(50);
        }
    }
}
