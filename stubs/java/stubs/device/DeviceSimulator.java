/*
 * Stand-in for the SSA hardware: a simulated ARINST SSA spectrum analyzer the program can connect to without a device.
 * Over USB it is a pseudo-terminal (made by socat, which must be installed) that the program opens as the device's
 * serial port; over Bluetooth it is a serial port profile service in BlueCove's emulator.
 *
 *   java -cp <classes> stubs.device.DeviceSimulator [--pty <path>] [--bluetooth] [--strings <strings.xml>]
 *
 * --pty        the path of the pseudo-terminal (default: ssa-analyzer in the temporary directory); printed once ready
 * --bluetooth  offer the device in the Bluetooth emulator (com.intel.bluetooth.emu.EmuServer must run); without --pty
 *              only over Bluetooth. The JVM takes the emulator (bluecove.stack=emulator, emulator server on localhost)
 *              and the device address BLUETOOTH_ADDRESS unless set otherwise.
 * --strings    the program's strings file (default: the one on the classpath), which holds the command codes
 */
package stubs.device;

import java.io.File;

public class DeviceSimulator {
    /** The emulated device's address; bluecove.emulator.properties names the device at this address. */
    public static final String BLUETOOTH_ADDRESS = "0B10000A0001";

    public static void main(String[] args) throws Exception {
        String ptyPath = null;
        boolean bluetooth = false;
        String stringsFile = null;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--pty":
                    ptyPath = args[++i];
                    break;
                case "--bluetooth":
                    bluetooth = true;
                    break;
                case "--strings":
                    stringsFile = args[++i];
                    break;
                default:
                    System.out.println("usage: DeviceSimulator [--pty <path>] [--bluetooth] [--strings <strings.xml>]");
                    System.exit(2);
            }
        }

        SimulatedDevice analyzer = SimulatedDevice.analyzer(ProtocolTable.load(stringsFile), 1);

        if (ptyPath != null || !bluetooth) {
            if (ptyPath == null) {
                ptyPath = new File(System.getProperty("java.io.tmpdir"), "ssa-analyzer").getPath();
            }
            PtyLink ptyLink = new PtyLink(analyzer, ptyPath);
            ptyLink.start();
            System.out.println("USB: " + analyzer.getName() + " (product " + analyzer.getProductId() + ") on " + ptyLink.getPath());
        }

        if (bluetooth) {
            setPropertyIfAbsent("bluecove.stack", "emulator");
            setPropertyIfAbsent("bluecove.emu.rmiRegistryHost", "localhost");
            setPropertyIfAbsent("bluecove.deviceAddress", BLUETOOTH_ADDRESS);
            new BluetoothLink(analyzer).start();
        }

        System.out.println("Ready.");
        Thread.currentThread().join();
    }

    private static void setPropertyIfAbsent(String key, String value) {
        if (System.getProperty(key) == null) {
            System.setProperty(key, value);
        }
    }
}
