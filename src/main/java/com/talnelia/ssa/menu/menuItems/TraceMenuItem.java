package com.talnelia.ssa.menu.menuItems;

import com.talnelia.ssa.lib.managers.StringManager;

/**
 * A trace mode (type 13: Average, MaxHold, MinHold, SpreadingPower). It shows the mode's count, or "Off" when the
 * mode is not running; selected, it shows an "On" box (start<id>() / stop<id>()) and "-" / "+" for the count
 * (dec<id>Base() / inc<id>Base() within get<id>MinCount()..get<id>MaxCount()).
 */
public class TraceMenuItem extends UpAndDownLabelValueMenuItem {
    @Override
    protected String getValueText() {
        if (!isChecked() && !_isSelected) {
            return StringManager.instance().getString("menu_item_off_label");
        }

        return String.valueOf(getCount());
    }

    private int getCount() {
        return SettingsMethods.getInteger(_settingsManager, "get" + _pageItemModel.id + "Count", 0);
    }

    @Override
    protected boolean canDecrease() {
        return getCount() > SettingsMethods.getInteger(_settingsManager, "get" + _pageItemModel.id + "MinCount", Integer.MIN_VALUE);
    }

    @Override
    protected boolean canIncrease() {
        return getCount() < SettingsMethods.getInteger(_settingsManager, "get" + _pageItemModel.id + "MaxCount", Integer.MAX_VALUE);
    }

    @Override
    protected void decrease() {
        SettingsMethods.invoke(_settingsManager, "dec" + _pageItemModel.id + "Base");
    }

    @Override
    protected void increase() {
        SettingsMethods.invoke(_settingsManager, "inc" + _pageItemModel.id + "Base");
    }

    @Override
    protected String getCheckBoxLabel() {
        return StringManager.instance().getString("menu_item_on_label");
    }

    @Override
    protected boolean isChecked() {
        return SettingsMethods.getBoolean(_settingsManager, "get" + _pageItemModel.id);
    }

    @Override
    protected void onCheckBoxClick(boolean isChecked) {
        SettingsMethods.invoke(_settingsManager, (isChecked ? "start" : "stop") + _pageItemModel.id);
    }
}
