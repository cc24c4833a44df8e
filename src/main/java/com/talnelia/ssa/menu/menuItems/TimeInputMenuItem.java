/*
 * Shows a seconds setting, read through getDoubleValue, as minutes and seconds, leaving out a zero
 * seconds part after whole minutes.
 */
package com.talnelia.ssa.menu.menuItems;

import com.talnelia.ssa.lib.managers.StringManager;

/**
 * A time property in seconds (type 30), shown in minutes and seconds; a negative value (not read yet) shows nothing.
 */
public class TimeInputMenuItem extends LabelValueMenuItem {
    @Override
    protected void updateValue() {
        if (_valueLabel == null || _settingsManager == null) {
            return;
        }

        // The cast truncates the double toward zero, so 59.9 seconds shows as 59.
        long seconds = (long) getDoubleValue();
        if (seconds < 0) {
            _valueLabel.setText("");
            return;
        }

        String minLabel = StringManager.instance().getString("min_label");
        String secLabel = StringManager.instance().getString("sec_label");

        StringBuilder builder = new StringBuilder();
        // 125 gives "2 min 5 sec", 120 gives "2 min", 45 gives "45 sec" and 0 gives "0 sec", using
        // the localized labels.
        if (seconds >= 60) {
            builder.append(seconds / 60).append(' ').append(minLabel);
        }
        if (seconds < 60 || seconds % 60 != 0) {
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(seconds % 60).append(' ').append(secLabel);
        }

        _valueLabel.setText(builder.toString());
    }
}
