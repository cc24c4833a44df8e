/*
 * Builds a modal dialog that lists the serial ports the data manager reports and marks which ones
 * are connected; clicking a row connects or disconnects that port. updatePortsList asks the data
 * manager again on every rebuild: first the ports it enumerates, then connected or configured
 * paths that exist on disk but match no listed port. valueChanged acts on the clicked row and then
 * rebuilds the list, so the dialog keeps no connection state of its own. Closing through the
 * window button or Escape goes through onClose, which unlocks the main activity's dialogs before
 * disposing.
 */
package com.talnelia.ssa.dialogs.usbDialog;

import com.fazecast.jSerialComm.SerialPort;
import com.talnelia.ssa.MainActivity;
import com.talnelia.ssa.lib.managers.SettingsManager;
import com.talnelia.ssa.lib.managers.StringManager;
import com.talnelia.ssa.managers.DataManager;
import com.talnelia.ssa.providers.dataProviders.usb.UsbDataProvider;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Lists the serial ports, and the ports that the system property "ssa.usb.port" names (e.g. pseudo-terminals) where
 * the system does not list them; a click connects or disconnects the device on a port.
 */
public class UsbDeviceListDialog extends JDialog implements ListSelectionListener {
    private JPanel contentPane;
    /**
     * Rows are replaced as a whole by updatePortsList; single selection is used only to detect a
     * click, and the selection is cleared at once in valueChanged.
     */
    private JList<UsbPortModel> portsList;
    private JButton searchButton;
    /**
     * Read on every rebuild and click, so a data manager set after the dialog is built is still
     * picked up.
     */
    private SettingsManager _settingsManager;

    public UsbDeviceListDialog(SettingsManager settingsManager) {
        // Must come first: it creates contentPane, portsList and searchButton, which every
        // following line uses.
        setupUI();

        setContentPane(contentPane);
        setModal(true);
        setTitle(StringManager.instance().getString("select_device"));

        // Assigned before the first updatePortsList call at the end of the constructor, which
        // reads it through getDataManager.
        _settingsManager = settingsManager;
        // The default close is disabled so that the window button goes through onClose, which also
        // unlocks the dialog manager.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                onClose();
            }
        });

        // Replaces the placeholder text that setupUI gives the button.
        searchButton.setText(StringManager.instance().getString("button_scan"));
        searchButton.setFocusable(false);
        // A scan only rebuilds the list from the data manager's current ports; it connects
        // nothing.
        searchButton.addActionListener(e -> updatePortsList());

        portsList.setCellRenderer(new UsbPortCellRenderer());
        portsList.setLayoutOrientation(JList.VERTICAL);
        portsList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Selection changes land in valueChanged, which turns a click into a connect or
        // disconnect.
        portsList.getSelectionModel().addListSelectionListener(this);

        // call onClose() on ESCAPE
        contentPane.registerKeyboardAction(
                e -> onClose(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);

        // With no data manager yet, the list stays empty until the scan button is pressed.
        updatePortsList();
    }

    /**
     * Callers must handle null: updatePortsList and valueChanged both return early when no data
     * manager is set.
     */
    private DataManager getDataManager() {
        return (DataManager) _settingsManager.getDataManager();
    }

    private void updatePortsList() {
        DataManager dataManager = getDataManager();
        if (dataManager == null) {
            return;
        }

        // A copy, because each listed port removes the path it matched; what remains are connected
        // paths that no enumerated port claimed.
        List<String> connectedPortPaths = new ArrayList<>(dataManager.getConnectedUsbPortPaths());

        ArrayList<UsbPortModel> portModels = new ArrayList<>();
        for (SerialPort port : dataManager.getUsbPorts()) {
            UsbPortModel portModel = new UsbPortModel();
            portModel.path = port.getSystemPortPath();
            portModel.name = port.getDescriptivePortName();
            portModel.isDevice = UsbDataProvider.isDevicePort(port);
            if (portModel.isDevice) {
                // Appends the IDs as four hex digits each, e.g. vendor 0x12 and product 0xAB give
                // " (0012:00AB)".
                portModel.name += String.format(" (%04X:%04X)", port.getVendorID(), port.getProductID());
            }
            // If more than one connected path resolves to this port, the last match wins.
            for (String connectedPortPath : connectedPortPaths) {
                if (isSamePort(portModel.path, connectedPortPath)) {
                    // the device is disconnected by the path it was opened with
                    portModel.connectedPath = connectedPortPath;
                }
            }
            // Removing null for an unconnected port changes nothing; only the first equal entry is
            // removed.
            connectedPortPaths.remove(portModel.connectedPath);
            portModels.add(portModel);
        }

        // the connected ports and the ports "ssa.usb.port" names that are there, where the system does not list them
        List<String> otherPortPaths = new ArrayList<>(connectedPortPaths);
        // The combined list may hold a path twice; the second occurrence is skipped by the check
        // below, because the first was already added to portModels.
        otherPortPaths.addAll(dataManager.getConfiguredUsbPortPaths());
        for (String portPath : otherPortPaths) {
            // Skips paths missing on disk and paths that resolve to a port already in the list,
            // including one added earlier in this loop.
            if (!new File(portPath).exists() || portModels.stream().anyMatch(listedPortModel -> isSamePort(listedPortModel.path, portPath))) {
                continue;
            }
            UsbPortModel portModel = new UsbPortModel();
            portModel.path = portPath;
            portModel.name = portPath;
            // A configured path counts as connected only if it equals, as a string, one of the
            // leftover connected paths.
            portModel.connectedPath = connectedPortPaths.contains(portPath) ? portPath : null;
            portModels.add(portModel);
        }

        // Enumerated ports come first, then the extra paths in the order they were collected.
        portsList.setListData(portModels.toArray(new UsbPortModel[0]));
    }

    // a port may be named through a link (e.g. a pseudo-terminal)
    private static boolean isSamePort(String path, String otherPath) {
        if (path == null || otherPath == null) {
            return false;
        }
        try {
            return new File(path).getCanonicalPath().equals(new File(otherPath).getCanonicalPath());
        } catch (IOException e) {
            return path.equals(otherPath);
        }
    }

    private void onClose() {
        MainActivity.instance().getDialogManager().unLockDialogs();
        dispose();
    }

    @Override
    public void valueChanged(ListSelectionEvent listSelectionEvent) {
        // Skips intermediate events, so a single click acts only once.
        if (listSelectionEvent.getValueIsAdjusting()) {
            return;
        }

        UsbPortModel portModel = portsList.getSelectedValue();
        if (portModel == null) {
            return;
        }
        // Clearing fires another valueChanged with no selected value, which returns at the null
        // check; it also lets a later click on the same row select it again.
        portsList.clearSelection();

        DataManager dataManager = getDataManager();
        if (dataManager == null) {
            return;
        }

        // Disconnects by the path the port was opened with, which may differ from the listed path
        // when the port was opened through a link.
        if (portModel.connectedPath != null) {
            dataManager.disconnectUsb(portModel.connectedPath);
        } else {
            dataManager.connectUsb(portModel.path);
        }

        // Rebuilds so that the row's checkbox shows the new connection state.
        updatePortsList();
    }

    private void setupUI() {
        contentPane = new JPanel();
        contentPane.setLayout(new BorderLayout(0, 0));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new BorderLayout(0, 0));
        contentPane.add(panel1, BorderLayout.CENTER);
        portsList = new JList<>();
        panel1.add(portsList, BorderLayout.CENTER);
        final JTextPane portsTextPane = new JTextPane();
        portsTextPane.setBackground(new Color(-6184543));
        portsTextPane.setEditable(false);
        portsTextPane.setFocusable(false);
        portsTextPane.setMargin(new Insets(4, 10, 4, 4));
        portsTextPane.setText("Serial ports");
        panel1.add(portsTextPane, BorderLayout.NORTH);
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new BorderLayout(0, 0));
        contentPane.add(panel2, BorderLayout.SOUTH);
        searchButton = new JButton();
        searchButton.setFont(searchButton.getFont().deriveFont(Font.PLAIN, 16f));
        searchButton.setText("Search");
        panel2.add(searchButton, BorderLayout.SOUTH);
    }

    /**
     * One row of the list; name may carry the appended vendor and product IDs, and isDevice only
     * changes how the renderer draws it.
     */
    private static class UsbPortModel {
        String path;
        String name;
        boolean isDevice;
        // the path the port was opened with, null when it is not connected
        String connectedPath;
    }

    /**
     * A single panel reused to paint every row, so each call must set every label and the
     * checkbox; the checkbox only shows the state, since clicks reach the list's selection.
     */
    private static class UsbPortCellRenderer extends JPanel implements ListCellRenderer<UsbPortModel> {
        private final JLabel _portNameLabel;
        private final JLabel _portPathLabel;
        private final JCheckBox _connectedCheckBox;

        UsbPortCellRenderer() {
            setLayout(new BorderLayout());
            setBorder(BorderFactory.createLineBorder(Color.black));

            JPanel textValuesPanel = new JPanel();
            textValuesPanel.setLayout(new BorderLayout());
            textValuesPanel.setBorder(new EmptyBorder(10, 10, 10, 0));
            add(textValuesPanel, BorderLayout.CENTER);

            _portNameLabel = new JLabel();
            _portPathLabel = new JLabel();
            _portNameLabel.setFont(_portNameLabel.getFont().deriveFont(18.0f));
            _portPathLabel.setFont(_portPathLabel.getFont().deriveFont(16.f));
            textValuesPanel.add(_portNameLabel, BorderLayout.NORTH);
            textValuesPanel.add(_portPathLabel, BorderLayout.SOUTH);

            _connectedCheckBox = new JCheckBox();
            _connectedCheckBox.setText(" ");
            _connectedCheckBox.setVerticalAlignment(SwingConstants.CENTER);
            add(_connectedCheckBox, BorderLayout.EAST);
        }

        @Override
        public Component getListCellRendererComponent(JList<? extends UsbPortModel> list, UsbPortModel value, int index, boolean isSelected, boolean cellHasFocus) {
            if (value == null) {
                // A null value returns the panel still holding the previous row's texts.
                return this;
            }

            _portNameLabel.setText(value.name);
            // Derives from the label's current font, bold for device ports and plain otherwise, so
            // the style never carries over from the previous row.
            _portNameLabel.setFont(_portNameLabel.getFont().deriveFont(value.isDevice ? Font.BOLD : Font.PLAIN));
            _portPathLabel.setText(value.path);
            _connectedCheckBox.setSelected(value.connectedPath != null);

            return this;
        }
    }
}
