/*
 * Shows a modal dialog that lists paired Bluetooth devices and, after a scan, nearby untrusted
 * devices, and toggles a connection when a row is clicked. Background threads load the paired list
 * from DataManager and run the blocking discovery, then pass results to the Swing event thread
 * with invokeLater. Both lists share one selection listener, which hands the chosen model to
 * onItemClick so DataManager can connect or disconnect by address. When a connection attempt
 * completes, the handler repaints both lists. Closing by window button or Escape unlocks the
 * application's dialogs before disposing.
 */
package com.talnelia.ssa.dialogs.bluetoothDialog;

import com.talnelia.ssa.MainActivity;
import com.talnelia.ssa.lib.events.Handler;
import com.talnelia.ssa.lib.managers.SettingsManager;
import com.talnelia.ssa.lib.managers.StringManager;
import com.talnelia.ssa.lib.utils.log.Log;
import com.talnelia.ssa.managers.DataManager;
import com.talnelia.ssa.providers.dataProviders.bluetooth.BluetoothDiscoveryListener;
import com.talnelia.ssa.providers.dataProviders.bluetooth.data.BluetoothConnectionParams;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class BluetoothDeviceListDialog extends JDialog implements ListSelectionListener {
    /**
     * Tag passed to Log so errors from this dialog can be told apart.
     */
    private static final String TAG = BluetoothDeviceListDialog.class.getSimpleName();
    private JPanel contentPane;
    private JButton searchButton;
    private JList pairedDevicesList;
    private JTextPane otherDevicesTextPane;
    private JList otherDevicesList;
    private JTextPane pairedDevicesTextPane;
    private JPanel otherDevicesPanel;
    private JProgressBar searchProgressBar;
    private SettingsManager _settingsManager;
    /**
     * Passed to every connectBluetooth call so the lists are repainted once a connection attempt
     * finishes.
     */
    private Handler _connectionCompleteHandler;

    public BluetoothDeviceListDialog(SettingsManager settingsManager) {
        // The switch has only a default branch, so every message, whatever its what code, repaints
        // both lists and is reported as handled by returning true.
        Handler.Callback connectionCompleteCallback = message -> {
            switch (message.what) {
                default:
                    break;
            }
            // updateUI makes the renderers run again, and each renderer asks DataManager for the
            // current connection state of its row.
            pairedDevicesList.updateUI();
            otherDevicesList.updateUI();
            return true;
        };

        // Must run before any other line here, because it creates every component field and the
        // lines below would otherwise dereference null.
        $$$setupUI$$$();

        _connectionCompleteHandler = new Handler(connectionCompleteCallback);

        setContentPane(contentPane);
        // Being modal, showing this dialog blocks its caller until onClose disposes it.
        setModal(true);
        setTitle(StringManager.instance().getString("select_device"));

        _settingsManager = settingsManager;
        // Closing does nothing by default, so the window listener's onClose is the only path that
        // both unlocks dialogs and disposes.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                onClose();
            }
        });

        // Replaces the designer's fixed "Search" text with the localized scan label.
        searchButton.setText(StringManager.instance().getString("button_scan"));
        searchButton.setFocusable(false);

        // Each list gets its own renderer, since a renderer is one panel whose labels are
        // overwritten for every cell it paints.
        BluetoothDeviceTableCellRenderer cellRenderer = new BluetoothDeviceTableCellRenderer();
        pairedDevicesList.setCellRenderer(cellRenderer);
        pairedDevicesList.setLayoutOrientation(JList.VERTICAL);
        BluetoothDeviceTableCellRenderer otherDevicesCellRenderer = new BluetoothDeviceTableCellRenderer();
        otherDevicesList.setCellRenderer(otherDevicesCellRenderer);
        otherDevicesList.setLayoutOrientation(JList.VERTICAL);

        // call onClose() on ESCAPE
        contentPane.registerKeyboardAction(
                e -> onClose(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_FOCUSED);

        // Loads paired devices off the event thread; if DataManager or its paired list is null,
        // the thread returns and the paired list stays empty.
        Thread initListThread = new Thread(() -> {
            DataManager dataManager = (DataManager) _settingsManager.getDataManager();
            if (dataManager == null) {
                return;
            }

            ArrayList<RemoteDevice> pairedDevices = dataManager.getPairedBluetoothDevices();
            if (pairedDevices == null) {
                return;
            }

            ArrayList<BluetoothDeviceModel> devicesModels = new ArrayList<>();
            for (RemoteDevice pairedDevice : pairedDevices) {
                BluetoothDeviceModel deviceModel = new BluetoothDeviceModel();
                deviceModel.setRemoteDevice(pairedDevice);
                deviceModel.setIsSelected(false);

                devicesModels.add(deviceModel);
            }

            // setListData runs on the event thread because Swing components must be changed there;
            // devicesModels is not touched again after this point.
            SwingUtilities.invokeLater(() -> pairedDevicesList.setListData(devicesModels.toArray()));
        });
        initListThread.start();

        // While discovery runs, the other devices section and the button are hidden and the
        // indeterminate progress bar is shown; the event-thread block below reverses this.
        searchButton.addActionListener(e -> {
            otherDevicesPanel.setVisible(false);
            searchButton.setVisible(false);
            searchProgressBar.setVisible(true);

            // getUnpairedDevices blocks until the inquiry ends, so it runs on its own thread to
            // keep the dialog responsive.
            Thread thread = new Thread(() -> {
                ArrayList<RemoteDevice> unpairedDevices = getUnpairedDevices();

                SwingUtilities.invokeLater(() -> {
                searchProgressBar.setVisible(false);
                searchButton.setVisible(true);

                if (unpairedDevices == null) {
                    return;
                }

                // An empty result leaves the other devices panel hidden, though the list data is
                // still reset below.
                if (unpairedDevices.size() > 0) {
                    otherDevicesPanel.setVisible(true);
                }

                ArrayList<BluetoothDeviceModel> devicesModels = new ArrayList<>();
                for (RemoteDevice unpairedDevice : unpairedDevices) {
                    BluetoothDeviceModel deviceModel = new BluetoothDeviceModel();
                    deviceModel.setRemoteDevice(unpairedDevice);
                    deviceModel.setIsSelected(false);

                    devicesModels.add(deviceModel);
                }

                otherDevicesList.setListData(devicesModels.toArray());
                });
            });
            thread.start();
        });

        // Single selection ensures getSelectedValue in valueChanged refers to exactly one clicked
        // row.
        pairedDevicesList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        otherDevicesList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        ListSelectionModel listSelectionModel = pairedDevicesList.getSelectionModel();
        // The dialog itself listens to both lists, so valueChanged has to work out which list the
        // event came from.
        listSelectionModel.addListSelectionListener(this);

        ListSelectionModel otherDevicesListSelectionModel = otherDevicesList.getSelectionModel();
        otherDevicesListSelectionModel.addListSelectionListener(this);
    }

    /**
     * Runs a general inquiry and returns the found devices that are not trusted. It never returns
     * null: a missing local device, a failed start or an interrupted wait all give an empty list.
     */
    private ArrayList<RemoteDevice> getUnpairedDevices() {
        ArrayList<RemoteDevice> unpairedDevices = new ArrayList<>();

        BluetoothDiscoveryListener listener = new BluetoothDiscoveryListener();
        LocalDevice localDevice = null;

        try {
            localDevice = LocalDevice.getLocalDevice();
        } catch (BluetoothStateException e) {
            Log.e(TAG, e);
        }

        if (localDevice == null) {
            return unpairedDevices;
        }

        DiscoveryAgent agent = localDevice.getDiscoveryAgent();

        try {
            // startInquiry returns at once; results arrive through the listener's callbacks.
            agent.startInquiry(DiscoveryAgent.GIAC, listener);
        } catch (Exception e) {
            Log.e(TAG, e);
            return unpairedDevices;
        }
        // wait until the discovery listener signals the end of the inquiry
        try {
            // Waits on the static lock that BluetoothDiscoveryListener exposes; the wait ends once
            // another thread notifies on that lock, and only then is listener.devices read.
            synchronized(BluetoothDiscoveryListener._lock){
                BluetoothDiscoveryListener._lock.wait();
            }
        } catch (InterruptedException e) {
            Log.e(TAG, e);
            return unpairedDevices;
        }

        for (int i = 0; i < listener.devices.size(); i++) {
            RemoteDevice remoteDevice = listener.devices.get(i);
            // Devices with isTrustedDevice true are left out here; they are the kind shown in the
            // paired list.
            if (!remoteDevice.isTrustedDevice()) {
                unpairedDevices.add(remoteDevice);
            }
        }

        return unpairedDevices;
    }

    /**
     * Runs for both the window close button and Escape; dialogs are unlocked before dispose so the
     * application can open dialogs again after this one closes.
     */
    private void onClose() {
        MainActivity.instance().getDialogManager().unLockDialogs();
        dispose();
    }

    @Override
    public void valueChanged(ListSelectionEvent listSelectionEvent) {
        // Adjusting events from an ongoing mouse drag are skipped so a click is handled once.
        if (!listSelectionEvent.getValueIsAdjusting()) {
            // The paired list is checked first; the other list is read only when nothing is
            // selected in the paired list.
            BluetoothDeviceModel bluetoothDeviceModel = (BluetoothDeviceModel) pairedDevicesList.getSelectedValue();
            if (bluetoothDeviceModel != null) {
                onItemClick(bluetoothDeviceModel);
                // Clearing the selection lets the same row be clicked again to toggle it a second
                // time.
                pairedDevicesList.clearSelection();
            } else {
                bluetoothDeviceModel = (BluetoothDeviceModel) otherDevicesList.getSelectedValue();
                onItemClick(bluetoothDeviceModel);
                otherDevicesList.clearSelection();
            }
        }
    }

    /**
     * Flips the model's selection flag, then uses DataManager's current state to choose an action:
     * a connected address is disconnected, and any other address gets a connection request. If
     * DataManager is null, only the flag changes.
     */
    private void onItemClick(BluetoothDeviceModel bluetoothDeviceModel) {
        if (bluetoothDeviceModel == null) {
            return;
        }

        bluetoothDeviceModel.setIsSelected(!bluetoothDeviceModel.getIsSelected());

        DataManager dataManager = (DataManager) _settingsManager.getDataManager();
        if (dataManager == null) {
            return;
        }

        String address = bluetoothDeviceModel.getRemoteDevice().getBluetoothAddress();
        boolean isConnected = dataManager.isBluetoothDeviceConnected(address);
        if (isConnected) {
            dataManager.disconnectBluetooth(address);
        } else {
            BluetoothConnectionParams connectionParams = new BluetoothConnectionParams();
            connectionParams.setAddress(address);
            connectionParams.setRemoteDevice(bluetoothDeviceModel.getRemoteDevice());

            // The outcome arrives later through _connectionCompleteHandler, which repaints the
            // lists.
            dataManager.connectBluetooth(connectionParams, _connectionCompleteHandler);
        }
    }

    /**
     * Method generated by IntelliJ IDEA GUI Designer
     */
    private void $$$setupUI$$$() {
        // Layout: the content pane holds a two-row grid in its center, with paired devices in row
        // 0 and the initially hidden other devices panel in row 1. The south panel holds the
        // hidden progress bar above the search button.
        contentPane = new JPanel();
        contentPane.setLayout(new BorderLayout(0, 0));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new BorderLayout(0, 0));
        contentPane.add(panel1, BorderLayout.CENTER);
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        panel1.add(panel2, BorderLayout.CENTER);
        final JPanel panel3 = new JPanel();
        panel3.setLayout(new BorderLayout(0, 0));
        panel2.add(panel3, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        pairedDevicesList = new JList();
        panel3.add(pairedDevicesList, BorderLayout.CENTER);
        pairedDevicesTextPane = new JTextPane();
        pairedDevicesTextPane.setBackground(new Color(-6184543));
        pairedDevicesTextPane.setEditable(false);
        pairedDevicesTextPane.setFocusable(false);
        pairedDevicesTextPane.setMargin(new Insets(4, 10, 4, 4));
        pairedDevicesTextPane.setText("Paired devices");
        panel3.add(pairedDevicesTextPane, BorderLayout.NORTH);
        otherDevicesPanel = new JPanel();
        otherDevicesPanel.setLayout(new BorderLayout(0, 0));
        otherDevicesPanel.setVisible(false);
        // Unlike row 0, this row may also grow, so discovered devices take any extra height.
        panel2.add(otherDevicesPanel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        otherDevicesList = new JList();
        otherDevicesPanel.add(otherDevicesList, BorderLayout.CENTER);
        otherDevicesTextPane = new JTextPane();
        otherDevicesTextPane.setBackground(new Color(-6184543));
        otherDevicesTextPane.setEditable(false);
        otherDevicesTextPane.setFocusable(false);
        otherDevicesTextPane.setMargin(new Insets(4, 10, 4, 4));
        otherDevicesTextPane.setText("Other available devices");
        otherDevicesPanel.add(otherDevicesTextPane, BorderLayout.NORTH);
        final JPanel panel4 = new JPanel();
        panel4.setLayout(new BorderLayout(0, 0));
        contentPane.add(panel4, BorderLayout.SOUTH);
        searchProgressBar = new JProgressBar();
        searchProgressBar.setFocusable(true);
        // Keeps the component's current font name and style and sets the size to 16.
        Font searchProgressBarFont = this.$$$getFont$$$(null, -1, 16, searchProgressBar.getFont());
        if (searchProgressBarFont != null) searchProgressBar.setFont(searchProgressBarFont);
        searchProgressBar.setIndeterminate(true);
        searchProgressBar.setPreferredSize(new Dimension(183, 20));
        searchProgressBar.setRequestFocusEnabled(true);
        searchProgressBar.setVisible(false);
        panel4.add(searchProgressBar, BorderLayout.NORTH);
        searchButton = new JButton();
        Font searchButtonFont = this.$$$getFont$$$(null, -1, 16, searchButton.getFont());
        if (searchButtonFont != null) searchButton.setFont(searchButtonFont);
        searchButton.setText("Search");
        panel4.add(searchButton, BorderLayout.SOUTH);
    }

    /**
     * Returns the designer's root panel, the same one set as this dialog's content pane.
     */
    public JComponent $$$getRootComponent$$$() {
        return contentPane;
    }

    /**
     * Returns null when currentFont is null. fontName is used only if a test font of that name can
     * display 'a' and '1'; otherwise the current name is kept. A negative style or size keeps the
     * current value, so (null, -1, 16, f) gives f's name and style at size 16.
     */
    private Font $$$getFont$$$(String fontName, int style, int size, Font currentFont) {
        if (currentFont == null) return null;
        String resultName;
        if (fontName == null) {
            resultName = currentFont.getName();
        } else {
            Font testFont = new Font(fontName, Font.PLAIN, 10);
            if (testFont.canDisplay('a') && testFont.canDisplay('1')) {
                resultName = fontName;
            } else {
                resultName = currentFont.getName();
            }
        }
        return new Font(resultName, style >= 0 ? style : currentFont.getStyle(), size >= 0 ? size : currentFont.getSize());
    }

}
