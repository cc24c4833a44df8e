package com.talnelia.ssa.managers;

import com.talnelia.ssa.lib.managers.SettingsManager;
import com.talnelia.ssa.providers.dataProviders.usb.SimulatedUsbDevices;

import org.junit.jupiter.api.Test;

import stubs.device.SimulatedDevice;

/**
 * The device page reads the stand-by time and the reference clock from the device and writes them to it
 * (needs socat).
 */
class DeviceSettingsJobTest {

    @Test
    void standByTimeAndReferenceClockAreReadAndWritten() throws Exception {
        try (SimulatedUsbDevices devices = SimulatedUsbDevices.start(SimulatedDevice.Program.FULL, SimulatedDevice.Kind.ANALYZER)) {
            SimulatedDevice device = devices.devices.get(0);
            SettingsManager settings = new SettingsManager();
            settings.initDefaultValues();
            devices.connect(settings, null);
            // The device type reads 3 only once the identity has been read from the device, so the
            // waits below come after it.
            SimulatedUsbDevices.waitFor("the device's identity", () -> settings.getDeviceType(false) == 3);

            // the items ask the device for the values they show
            SimulatedUsbDevices.waitFor("the stand-by time", () -> settings.getDeviceStandByTimeOut() == 600.0);
            // 600.0 and 40_000_000 are the values the simulated analyzer starts with.
            SimulatedUsbDevices.waitFor("the reference clock", () -> settings.getReferenceClockValueLongValue() == 40_000_000L);
            SimulatedUsbDevices.waitFor("the stand-by use", () -> settings.getUseDeviceStandBy() == 0);

            // On the device, 120.0 arrives as 120_000 (×1000) and 40.001 as 40_001_000
            // (×1_000_000).
            settings.setDeviceStandByTimeOut(120.0);
            settings.setReferenceClockValue(40.001);
            SimulatedUsbDevices.waitFor("the written values", () -> device.getValue("set_stand_by_time_out") == 120_000L
                    && device.getReferenceClock() == 40_001_000L);
        }
    }
}
