/*
 * Turns a frequency into display text: a number formatted by Util with the horizontal-axis
 * divider, followed by a localized unit label chosen from the same format index.
 */
package com.talnelia.ssa.utils;

import com.talnelia.ssa.lib.drawing.enums.OrientationEnum;
import com.talnelia.ssa.lib.managers.SettingsManager;
import com.talnelia.ssa.lib.managers.StringManager;
import com.talnelia.ssa.lib.utils.Util;

public class GuiUtils
{
    public static String longToHzValue(SettingsManager settingsManager, long value)
    {
        long divider = settingsManager.getDivider(OrientationEnum.HORIZONTAL);
        // The same divider feeds both the format choice and the number string, so the value and
        // its unit stay matched.
        int format = Util.getFrequencyShortFormat(value, divider);

        String valueString = Util.getFrequencyStringValue(value, format, divider);

        String valueType;

        // Indices 0 to 2 give Hz, kHz and MHz; any other index falls through to GHz.
        if (format == 0)
            valueType = StringManager.instance().getString("Hz_label");
        else if (format == 1)
            valueType = StringManager.instance().getString("kHz_label");
        else if (format == 2)
            valueType = StringManager.instance().getString("MHz_label");
        else
            valueType = StringManager.instance().getString("GHz_label");

        return valueString + " " + valueType;
    }
}
