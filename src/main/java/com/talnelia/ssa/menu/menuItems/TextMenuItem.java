package com.talnelia.ssa.menu.menuItems;

import java.awt.event.MouseEvent;

/**
 * A String property (type 10, edited with TextInputFragment); types 53 and 54 only show it.
 */
public class TextMenuItem extends LabelValueMenuItem {
    @Override
    protected void updateValue() {
        if (_valueLabel == null || _settingsManager == null) {
            return;
        }

        _valueLabel.setText(getText());
    }

    protected String getText() {
        String value = _settingsManager.getStringValue(_pageItemModel.id);

        return value != null ? value : "";
    }

    protected boolean isReadOnly() {
        return _pageItemModel.type == 53 || _pageItemModel.type == 54;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        if (isReadOnly()) {
            return;
        }

        super.mouseClicked(e);
    }
}
