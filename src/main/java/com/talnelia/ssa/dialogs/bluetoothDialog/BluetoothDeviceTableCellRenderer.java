/*
 * Draws each BluetoothDeviceModel in a Bluetooth device list as a bordered row, with the device
 * name and colon-separated address on the left and a checkbox on the right showing whether
 * DataManager reports that address as connected. The constructor builds the layout once, and the
 * same panel is returned for every cell, with only its label texts and checkbox state overwritten
 * on each call. Name and address lookup failures are logged and leave the previous text in place.
 */
package com.talnelia.ssa.dialogs.bluetoothDialog;

import com.talnelia.ssa.MainActivity;
import com.talnelia.ssa.lib.utils.log.Log;
import com.talnelia.ssa.managers.DataManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;

import javax.bluetooth.RemoteDevice;
import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

/**
 * One instance paints many cells, so all per-row state lives in the three components below and is
 * rewritten on every call.
 */
class BluetoothDeviceTableCellRenderer extends JPanel implements ListCellRenderer<BluetoothDeviceModel> {
    private static final String TAG = BluetoothDeviceTableCellRenderer.class.getSimpleName();

    private JLabel _deviceNameLabel;
    private JLabel _deviceAddressLabel;
    /**
     * Only displays connection state; clicks are handled by the list's selection listener, not by
     * this checkbox.
     */
    private JCheckBox _steelCheckBox;

    BluetoothDeviceTableCellRenderer() {
        // organize everything
        setLayout(new BorderLayout());
        setBorder(BorderFactory.createLineBorder(Color.black));

        JPanel textValuesPanel = new JPanel();
        JPanel switchPanel = new JPanel();

        textValuesPanel.setLayout(new BorderLayout());
        switchPanel.setLayout(new BorderLayout());

        add(textValuesPanel, BorderLayout.CENTER);
        add(switchPanel, BorderLayout.EAST);

        // setup the labels
        _deviceNameLabel = new JLabel();
        _deviceAddressLabel = new JLabel();

        textValuesPanel.add(_deviceNameLabel, BorderLayout.NORTH);
        textValuesPanel.add(_deviceAddressLabel, BorderLayout.SOUTH);

        Border deviceNameLabelBorder = _deviceNameLabel.getBorder();
        Border deviceNameLabelMargin = new EmptyBorder(10, 10, 0, 0);
        _deviceNameLabel.setBorder(new CompoundBorder(deviceNameLabelBorder, deviceNameLabelMargin));

        Border deviceAddressLabelBorder = _deviceNameLabel.getBorder();
        Border deviceAddressLabelMargin = new EmptyBorder(-10, 0, 15, 0);
        _deviceAddressLabel.setBorder(new CompoundBorder(deviceAddressLabelBorder, deviceAddressLabelMargin));

        _deviceNameLabel.setFont(_deviceNameLabel.getFont().deriveFont(18.0f));
        _deviceAddressLabel.setFont(_deviceAddressLabel.getFont().deriveFont(16.f));

        // setup the checkbox
        _steelCheckBox = new JCheckBox();
        // A single space as text keeps the checkbox's label area from being empty.
        _steelCheckBox.setText(" ");
        _steelCheckBox.setSelected(false);
        _steelCheckBox.setVerticalAlignment(SwingConstants.CENTER);

        switchPanel.add(_steelCheckBox, BorderLayout.CENTER);
    }

    @Override
    public Component getListCellRendererComponent(JList<? extends BluetoothDeviceModel> list, BluetoothDeviceModel value, int index, boolean isSelected, boolean cellHasFocus) {
        // A null value returns the panel unchanged, still showing whatever the previous cell set.
        if (value == null) {
            return this;
        }

        RemoteDevice remoteDevice = value.getRemoteDevice();
        try {
            // getFriendlyName(false) asks for the name without forcing the device to be queried
            // again; if it fails, the error is logged and the old name stays.
            _deviceNameLabel.setText( remoteDevice.getFriendlyName(false) );
        } catch (Exception e) {
            Log.e(TAG, e);
        }

        try {
            String address = remoteDevice.getBluetoothAddress();
            _deviceAddressLabel.setText( prepareDeviceAddress(address) );
        } catch (Exception e) {
            Log.e(TAG, e);
        }

        // DataManager is fetched from the application singleton on each paint, and the checkbox
        // reflects its live state, which is why repainting the lists after a connection update
        // refreshes the checkboxes.
        DataManager dataManager = (DataManager) MainActivity.instance().getSettingManager().getDataManager();
        boolean isConnected = dataManager.isBluetoothDeviceConnected( remoteDevice.getBluetoothAddress() );
        _steelCheckBox.setVisible(true);
        _steelCheckBox.setSelected(isConnected);

        return this;
    }

    // inserts a colon between every pair of characters of the address
    private String prepareDeviceAddress(String address) {
        StringBuilder stringBuilder  = new StringBuilder();

        // Walks the string two characters at a time, adding a colon before each pair but the
        // first. For example, "001A7DDA7113" becomes "00:1A:7D:DA:71:13". An odd length leaves a
        // single last character, so "ABC" becomes "AB:C", and an empty string gives "".
        for(int i = 0; i < address.length(); i += 2) {
            if (i != 0) {
                stringBuilder.append(":");
            }
            stringBuilder.append(address.charAt(i));
            if (i + 1 < address.length()) {
                stringBuilder.append(address.charAt(i + 1));
            }
        }

        return stringBuilder.toString();
    }
}
