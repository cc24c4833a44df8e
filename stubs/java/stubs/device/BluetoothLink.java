/*
 * Stand-in for the Bluetooth module of an SSA device: a serial port profile (RFCOMM) service of the local Bluetooth
 * device. Without Bluetooth hardware this runs in BlueCove's emulator, where the emulator server names the device
 * (see bluecove.emulator.properties next to this file); the name must be one the program knows, e.g. ARINST_SSA_0001.
 */
package stubs.device;

import java.io.IOException;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public class BluetoothLink {
    private static final String SERIAL_PORT_UUID = "0000110100001000800000805F9B34FB";

    private final SimulatedDevice _device;
    private StreamConnectionNotifier _notifier;

    public BluetoothLink(SimulatedDevice device) {
        _device = device;
    }

    /** Offers the service; returns once connections are accepted. */
    public void start() throws IOException {
        LocalDevice localDevice = LocalDevice.getLocalDevice();
        localDevice.setDiscoverable(DiscoveryAgent.GIAC);
        _notifier = (StreamConnectionNotifier) Connector.open("btspp://localhost:" + SERIAL_PORT_UUID + ";name=" + _device.getName()
                + ";authenticate=false;encrypt=false");

        String friendlyName = localDevice.getFriendlyName();
        System.out.println("Bluetooth: " + friendlyName + " " + localDevice.getBluetoothAddress());
        if (!_device.getName().equals(friendlyName)) {
            System.out.println("Bluetooth: the device is named " + friendlyName + ", not " + _device.getName() + ": the program will not know it");
        }

        Thread thread = new Thread(this::accept, "bluetooth " + _device.getName());
        thread.setDaemon(true);
        thread.start();
    }

    private void accept() {
        while (true) {
            StreamConnection connection;
            try {
                connection = _notifier.acceptAndOpen();
            } catch (IOException e) {
                System.out.println("Bluetooth: " + e.getMessage());
                return;
            }
            Thread connectionThread = new Thread(() -> serve(connection), "bluetooth connection");
            connectionThread.setDaemon(true);
            connectionThread.start();
        }
    }

    private void serve(StreamConnection connection) {
        System.out.println("Bluetooth: connected");
        try {
            // a restart ends the connection; the program connects again
            _device.serve(connection.openInputStream(), connection.openOutputStream(), false);
        } catch (IOException e) {
            System.out.println("Bluetooth: " + e.getMessage());
        } finally {
            try {
                connection.close();
            } catch (IOException ignored) {
            }
        }
        System.out.println("Bluetooth: disconnected");
    }
}
