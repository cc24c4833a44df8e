package com.talnelia.ssa.menu.menuItems;

import com.talnelia.ssa.lib.drawing.enums.OrientationEnum;
import com.talnelia.ssa.lib.managers.StringManager;
import com.talnelia.ssa.lib.utils.Util;

/**
 * A frequency property typed in kHz (type 23: RBW, metering steps), always shown in kHz.
 */
public class FrequencyKLabelValueMenuItem extends FrequencyLabelValueMenuItem {
    private static final int KHZ_FORMAT = 1;

    @Override
    protected String formatFrequency(long value) {
        String valueString = Util.getFrequencyStringValue(value, KHZ_FORMAT, _settingsManager.getDivider(OrientationEnum.HORIZONTAL));

        return valueString + " " + StringManager.instance().getString("kHz_label");
    }
}
