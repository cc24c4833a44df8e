/*
 * Checks the USB dialog against a simulated analyzer and generator that are connected straight to
 * a data manager, with no program window. Each row's state is read by asking the list's renderer
 * for its component, whose second label holds the port path and whose first check box shows the
 * connection. Selecting the generator's row must disconnect only the generator, leave the row
 * listed, and connect it again on the next selection.
 */
package com.talnelia.ssa.dialogs.usbDialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnelia.ssa.RunningProgram;
import com.talnelia.ssa.lib.managers.ProgramModeManager;
import com.talnelia.ssa.lib.managers.SettingsManager;
import com.talnelia.ssa.managers.DataManager;
import com.talnelia.ssa.providers.dataProviders.usb.SimulatedUsbDevices;

import java.awt.Container;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import stubs.device.SimulatedDevice;

/**
 * The USB button's dialog with an analyzer and a generator connected (needs socat and a display).
 */
class UsbDeviceListDialogTest {
    // the renderer's row: the port's name and path, and a box ticked when the port is connected
    private static Container row(JList<Object> portsList, int index) {
        // Asks the renderer for the component of row index, drawn unselected and without focus, so
        // the row's contents can be read without painting.
        return (Container) portsList.getCellRenderer().getListCellRendererComponent(portsList, portsList.getModel().getElementAt(index), index, false, false);
    }

    private static String path(Container row) throws IOException {
        // The path is made canonical so that a path reached through a link matches the device path
        // it stands for.
        return new File(RunningProgram.find(row, JLabel.class).get(1).getText()).getCanonicalPath();
    }

    /**
     * Collects the paths of every row whose first check box is ticked, in list order.
     */
    private static List<String> connectedPaths(JList<Object> portsList) throws IOException {
        List<String> paths = new ArrayList<>();
        for (int i = 0; i < portsList.getModel().getSize(); i++) {
            if (RunningProgram.find(row(portsList, i), JCheckBox.class).get(0).isSelected()) {
                paths.add(path(row(portsList, i)));
            }
        }
        return paths;
    }

    @Test
    void marksEachConnectedPortAndAClickDisconnectsOnlyItsDeviceAndAnotherConnectsIt() throws Exception {
        try (SimulatedUsbDevices devices = SimulatedUsbDevices.start(SimulatedDevice.Program.FULL,
                SimulatedDevice.Kind.ANALYZER, SimulatedDevice.Kind.GENERATOR)) {
            SettingsManager settings = new SettingsManager();
            settings.initDefaultValues();
            // Only a settings manager is needed here; devices.connect returns the data manager
            // that holds both links.
            DataManager dataManager = devices.connect(settings, null);
            // Mask 6 is bits 2 and 4 together, so both devices must have set their bit.
            SimulatedUsbDevices.waitFor("both devices", () -> (ProgramModeManager.getInstance().getProgramMode() & 6) == 6);
            String analyzerPath = new File(devices.getPath(0)).getCanonicalPath();
            String generatorPath = new File(devices.getPath(1)).getCanonicalPath();

            AtomicReference<UsbDeviceListDialog> dialog = new AtomicReference<>();
            SwingUtilities.invokeAndWait(() -> dialog.set(new UsbDeviceListDialog(settings)));
            // The unchecked cast takes the dialog's first list as the port list.
            @SuppressWarnings("unchecked")
            JList<Object> portsList = RunningProgram.find(dialog.get().getContentPane(), JList.class).get(0);
            List<String> connected = connectedPaths(portsList);
            assertEquals(2, connected.size(), "ticked rows: " + connected);
            assertTrue(connected.contains(analyzerPath) && connected.contains(generatorPath), "ticked rows: " + connected);

            // a click on the generator's row
            int generatorRow = 0;
            // Walks the rows until one's canonical path is the generator's.
            while (!path(row(portsList, generatorRow)).equals(generatorPath)) {
                generatorRow++;
            }
            // An effectively final copy, so the lambdas can use it.
            int index = generatorRow;
            SwingUtilities.invokeAndWait(() -> portsList.setSelectedIndex(index));

            SimulatedUsbDevices.waitFor("the generator's disconnection", () -> (ProgramModeManager.getInstance().getProgramMode() & 4) == 0);
            // This compares raw port paths, not canonical ones: only the analyzer's path may
            // remain.
            assertEquals(List.of(devices.getPath(0)), dataManager.getConnectedUsbPortPaths());
            assertTrue((ProgramModeManager.getInstance().getProgramMode() & 2) != 0, "the analyzer stays connected");
            // After the disconnection, only the analyzer's row may remain ticked.
            assertEquals(List.of(analyzerPath), connectedPaths(portsList));

            // the port stays listed, as "ssa.usb.port" names it: another click connects the generator again
            assertEquals(generatorPath, path(row(portsList, index)));
            // Selecting the same row again connects the generator, which sets bit 4 again.
            SwingUtilities.invokeAndWait(() -> portsList.setSelectedIndex(index));
            SimulatedUsbDevices.waitFor("the generator's connection", () -> (ProgramModeManager.getInstance().getProgramMode() & 4) != 0);
            SwingUtilities.invokeAndWait(() -> dialog.get().dispose());
        }
    }
}
