/*
 * Shows an int property as plain text in the value label. The value is fetched by the item's id
 * each time the value is updated.
 */
package com.talnelia.ssa.menu.menuItems;

/**
 * An int property (type 22), read with getIntegerValue.
 */
public class UnsignedIntegerMenuItem extends LabelValueMenuItem {
    @Override
    protected void updateValue() {
        if (_valueLabel == null || _settingsManager == null) {
            return;
        }

        _valueLabel.setText(String.valueOf(_settingsManager.getIntegerValue(_pageItemModel.id)));
    }
}
