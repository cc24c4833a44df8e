package com.talnelia.ssa.menu.menuItems;

import com.talnelia.ssa.lib.managers.StringManager;

/**
 * An amplitude property in dB (types 2, 3 and 36), read with getDoubleValue; type 36 is shown with two decimals.
 */
public class AmplitudeLabelValueMenuItem extends LabelValueMenuItem {
    @Override
    protected void updateValue() {
        if (_valueLabel == null || _settingsManager == null) {
            return;
        }

        String valueString = String.format(StringManager.instance().getString(getValueFormatKey()), getDoubleValue());

        _valueLabel.setText(valueString + " " + StringManager.instance().getString(getUnitKey()));
    }

    protected String getValueFormatKey() {
        return _pageItemModel.type == 36 ? "amplitude_value_format_2" : "amplitude_value_format_1";
    }

    protected String getUnitKey() {
        return "dB_label";
    }
}
