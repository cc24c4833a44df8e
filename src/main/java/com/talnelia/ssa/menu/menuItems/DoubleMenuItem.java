package com.talnelia.ssa.menu.menuItems;

import java.math.BigDecimal;

/**
 * A double property without unit (type 43), shown without trailing zeros.
 */
public class DoubleMenuItem extends LabelValueMenuItem {
    @Override
    protected void updateValue() {
        if (_valueLabel == null || _settingsManager == null) {
            return;
        }

        _valueLabel.setText(BigDecimal.valueOf(getDoubleValue()).stripTrailingZeros().toPlainString());
    }
}
