package com.talnelia.ssa.menu.menuItems;

import com.talnelia.ssa.lib.managers.SettingsManager;

/**
 * A button that switches the boolean property named by its id (type 24, e.g. GeneratorIsOn): state 0 = false,
 * 1 = true. The title holds one text per state, separated by "|" (a title without "|" stands for every state).
 */
public class TwoStatesFragmentMenuButton extends FragmentMenuButton {
    protected SettingsManager _settingsManager;
    protected int _state;

    public TwoStatesFragmentMenuButton() {
        addActionListener(e -> onClick());
    }

    public void setSettingsManager(SettingsManager settingsManager) {
        _settingsManager = settingsManager;
    }

    public void setState(int state) {
        _state = state;

        if (model != null) {
            String[] titles = model.title.split("\\|");
            setText(titles[Math.min(state, titles.length - 1)]);
        }
    }

    public int getState() {
        return _state;
    }

    @Override
    public void addNotify() {
        super.addNotify();

        updateState();
    }

    /**
     * Takes the state from the property when the button is shown.
     */
    protected void updateState() {
        if (model != null && _settingsManager != null) {
            setState(SettingsMethods.getBoolean(_settingsManager, "get" + model.id) ? 1 : 0);
        }
    }

    protected void onClick() {
        if (model == null || _settingsManager == null) {
            return;
        }

        boolean value = _state == 0;
        SettingsMethods.invoke(_settingsManager, "set" + model.id, value);
        setState(value ? 1 : 0);
    }
}
