package com.talnelia.ssa.menu.menuItems;

/**
 * A power property in dBm with decimals (type 61).
 */
public class PowerLabelValueMenuItem extends AmplitudeLabelValueMenuItem {
    @Override
    protected String getValueFormatKey() {
        return "amplitude_value_format_2";
    }

    @Override
    protected String getUnitKey() {
        return "dBm_label";
    }
}
