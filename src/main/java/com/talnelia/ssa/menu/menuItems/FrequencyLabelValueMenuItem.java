package com.talnelia.ssa.menu.menuItems;

import com.talnelia.ssa.utils.GuiUtils;

/**
 * A frequency property (types 1 and 14): shown from get<id>LongValue (Hz) in Hz, kHz, MHz or GHz.
 */
public class FrequencyLabelValueMenuItem extends LabelValueMenuItem {
    @Override
    protected void updateValue() {
        if (_valueLabel == null || _settingsManager == null) {
            return;
        }

        _valueLabel.setText(formatFrequency(_settingsManager.getLongValue(_pageItemModel.id)));
    }

    protected String formatFrequency(long value) {
        return GuiUtils.longToHzValue(_settingsManager, value);
    }
}
