package com.talnelia.ssa.menu.menuItems;

import java.awt.event.MouseEvent;
import java.util.Collection;

/**
 * How many regions there are (type 51): the size of the list get<id>() (FrequencyBands); only shown.
 */
public class RegionsInputMenuItem extends LabelValueMenuItem {
    @Override
    protected void updateValue() {
        if (_valueLabel == null || _settingsManager == null) {
            return;
        }

        Object value = SettingsMethods.invoke(_settingsManager, "get" + _pageItemModel.id);

        _valueLabel.setText(value instanceof Collection ? String.valueOf(((Collection<?>) value).size()) : "");
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        //do nothing
    }
}
