/*
 * Hides the value label and shows a check box in column 1 of the item's container instead. Both
 * the box and a click on the item send the value as BOOLEAN_VALUE text ("true" or "false"), and
 * updateValue reads get<id> back into the box.
 */
package com.talnelia.ssa.menu.menuItems;

import com.talnelia.ssa.menu.menuFragments.MenuFragment;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.MouseEvent;

import javax.swing.JCheckBox;

/**
 * A boolean property (type 4): a check box in the value column; a click on the item or the box sets the
 * other value through set<id>(boolean).
 */
public class BooleanMenuItem extends LabelValueMenuItem {
    protected JCheckBox _checkBox;

    @Override
    public void create() {
        super.create();

        _checkBox = new JCheckBox();
        _checkBox.setOpaque(false);
        _checkBox.setFocusable(false);
        // The box has already toggled when this listener runs, so its new state is the value to
        // send.
        _checkBox.addActionListener(e -> sendNewValue(String.valueOf(_checkBox.isSelected()), MenuFragment.BOOLEAN_VALUE));

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.insets = new Insets(10, 0, 10, 15);
        _container.add(_checkBox, gridBagConstraints);

        // The box shows the value, so the label is hidden.
        _valueLabel.setVisible(false);

        // updateValue returns early until _checkBox exists, so the value is first shown here.
        updateValue();
    }

    @Override
    protected void updateValue() {
        if (_checkBox == null || _settingsManager == null) {
            return;
        }

        _checkBox.setSelected(getBooleanValue());
    }

    protected boolean getBooleanValue() {
        return SettingsMethods.getBoolean(_settingsManager, "get" + _pageItemModel.id);
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        // The opposite of the stored value is sent, not of the box's state.
        sendNewValue(String.valueOf(!getBooleanValue()), MenuFragment.BOOLEAN_VALUE);
    }
}
