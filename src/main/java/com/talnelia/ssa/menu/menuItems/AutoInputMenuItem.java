package com.talnelia.ssa.menu.menuItems;

import com.talnelia.ssa.lib.managers.StringManager;
import com.talnelia.ssa.menu.menuFragments.MenuFragment;

/**
 * A number with an automatic mode (type 8: SamplesCount with SamplesCountAutoMode). It shows "Auto" or the number;
 * selected, it shows an "Auto" box (set<id>AutoMode(boolean)) and "-" / "+", which set the number one lower or higher
 * within getMin<id>()..getMax<id>().
 */
public class AutoInputMenuItem extends UpAndDownLabelValueMenuItem {
    @Override
    protected String getValueText() {
        if (isChecked() && !_isSelected) {
            return StringManager.instance().getString("menu_item_auto_label");
        }

        return String.valueOf((long) getDoubleValue());
    }

    @Override
    protected boolean canDecrease() {
        return getDoubleValue() - 1 >= _settingsManager.getDoubleValue("Min" + _pageItemModel.id);
    }

    @Override
    protected boolean canIncrease() {
        return getDoubleValue() + 1 <= _settingsManager.getDoubleValue("Max" + _pageItemModel.id);
    }

    @Override
    protected void decrease() {
        sendNewValue(String.valueOf(getDoubleValue() - 1), MenuFragment.DOUBLET_VALUE);
    }

    @Override
    protected void increase() {
        sendNewValue(String.valueOf(getDoubleValue() + 1), MenuFragment.DOUBLET_VALUE);
    }

    @Override
    protected String getCheckBoxLabel() {
        return StringManager.instance().getString("menu_item_auto_label");
    }

    @Override
    protected boolean isChecked() {
        return SettingsMethods.getBoolean(_settingsManager, "get" + _pageItemModel.id + "AutoMode");
    }

    @Override
    protected void onCheckBoxClick(boolean isChecked) {
        SettingsMethods.invoke(_settingsManager, "set" + _pageItemModel.id + "AutoMode", isChecked);
    }
}
