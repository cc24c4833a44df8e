/*
 * Stand-in for the SSA hardware: simulated SSA devices the program can connect to without hardware (see
 * SimulatedDevice). Over USB each device is a pseudo-terminal (made by socat, which must be installed) that the program
 * opens as the device's serial port; over Bluetooth the first device is a serial port profile service in BlueCove's
 * emulator. The devices of one simulator share one bench: the tones in the air, and the generators whose outputs are
 * cabled to the analyzers (a generator that is on shows in the analyzers' sweeps and is their tracking source).
 *
 *   java -cp <classes> stubs.device.DeviceSimulator [--device <kind>[:<pty path>]]... [--pty <path>]
 *                                                   [--blank | --wait-program] [--bluetooth] [--strings <strings.xml>]
 *
 * --device        a device to simulate: analyzer (USB product 22336), generator (22337), tracking-generator (22338)
 *                 or universal (22342), on the pseudo-terminal <pty path> (default: ssa-<kind> in the temporary
 *                 directory); may be given several times. Without --device and --pty one analyzer is simulated.
 * --pty           the same as --device analyzer:<path>
 * --blank         the devices are not registered yet (blank type: 1 for the analyzer, 4 for the generator, ...)
 * --wait-program  the devices are registered and wait for their firmware (type 2, 5, ...); a firmware update makes
 *                 them full devices
 * --bluetooth     offer the first device in the Bluetooth emulator (com.intel.bluetooth.emu.EmuServer must run); with
 *                 no --device or --pty only over Bluetooth. The JVM takes the emulator (bluecove.stack=emulator,
 *                 emulator server on localhost) and the device address BLUETOOTH_ADDRESS unless set otherwise.
 * --strings       the program's strings file (default: the one on the classpath), which holds the command codes
 * Each pseudo-terminal is printed once ready.
 */
package stubs.device;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DeviceSimulator {
    /** The emulated device's address; bluecove.emulator.properties names the device at this address. */
    public static final String BLUETOOTH_ADDRESS = "0B10000A0001";

    private static final String USAGE = "usage: DeviceSimulator [--device analyzer|generator|tracking-generator|universal[:<pty path>]]... "
            + "[--pty <path>] [--blank | --wait-program] [--bluetooth] [--strings <strings.xml>]";

    public static void main(String[] args) throws Exception {
        List<SimulatedDevice.Kind> kinds = new ArrayList<>();
        List<String> ptyPaths = new ArrayList<>();
        SimulatedDevice.Program program = SimulatedDevice.Program.FULL;
        boolean bluetooth = false;
        String stringsFile = null;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--device": {
                    String value = argument(args, ++i);
                    int separator = value.indexOf(':');
                    SimulatedDevice.Kind kind = SimulatedDevice.Kind.byOptionName(separator < 0 ? value : value.substring(0, separator));
                    if (kind == null) {
                        exitWithUsage();
                    }
                    kinds.add(kind);
                    ptyPaths.add(separator < 0 ? null : value.substring(separator + 1));
                    break;
                }
                case "--pty":
                    kinds.add(SimulatedDevice.Kind.ANALYZER);
                    ptyPaths.add(argument(args, ++i));
                    break;
                case "--blank":
                    program = SimulatedDevice.Program.BLANK;
                    break;
                case "--wait-program":
                    program = SimulatedDevice.Program.WAITING;
                    break;
                case "--bluetooth":
                    bluetooth = true;
                    break;
                case "--strings":
                    stringsFile = argument(args, ++i);
                    break;
                default:
                    exitWithUsage();
            }
        }

        boolean usb = !kinds.isEmpty() || !bluetooth;
        if (kinds.isEmpty()) {
            kinds.add(SimulatedDevice.Kind.ANALYZER);
            ptyPaths.add(null);
        }

        ProtocolTable protocol = ProtocolTable.load(stringsFile);
        SpectrumModel bench = new SpectrumModel();
        SimulatedDevice.addAirTones(bench);
        List<SimulatedDevice> devices = new ArrayList<>();
        for (int i = 0; i < kinds.size(); i++) {
            devices.add(new SimulatedDevice(protocol, kinds.get(i), i + 1, program, bench));
        }

        if (usb) {
            for (int i = 0; i < devices.size(); i++) {
                SimulatedDevice device = devices.get(i);
                String ptyPath = ptyPaths.get(i);
                if (ptyPath == null) {
                    ptyPath = new File(System.getProperty("java.io.tmpdir"), "ssa-" + device.getKind().optionName).getPath();
                }
                PtyLink ptyLink = new PtyLink(device, ptyPath);
                ptyLink.start();
                System.out.println("USB: " + device.getName() + " (product " + device.getProductId() + ", type " + device.getDeviceType() + ") on "
                        + ptyLink.getPath());
            }
        }

        if (bluetooth) {
            setPropertyIfAbsent("bluecove.stack", "emulator");
            setPropertyIfAbsent("bluecove.emu.rmiRegistryHost", "localhost");
            setPropertyIfAbsent("bluecove.deviceAddress", BLUETOOTH_ADDRESS);
            new BluetoothLink(devices.get(0)).start();
        }

        System.out.println("Ready.");
        Thread.currentThread().join();
    }

    private static String argument(String[] args, int index) {
        if (index >= args.length) {
            exitWithUsage();
        }
        return args[index];
    }

    private static void exitWithUsage() {
        System.out.println(USAGE);
        System.exit(2);
    }

    private static void setPropertyIfAbsent(String key, String value) {
        if (System.getProperty(key) == null) {
            System.setProperty(key, value);
        }
    }
}
