package com.talnelia.ssa.menu.menuItems;

/**
 * Off / single / auto for the property pair named by onClick (type 25: Peak, MultiPeak, SignalTrack):
 * state 0 = off, 1 = getSingle<onClick>(), 2 = getAuto<onClick>(). MenuManager moves to the next state on a click.
 */
public class TraceThreeStatesFragmentMenuButton extends ThreeStatesFragmentMenuButton {
    @Override
    public void update() {
        if (model == null || _settingsManager == null) {
            return;
        }

        if (SettingsMethods.getBoolean(_settingsManager, "getAuto" + model.onClick)) {
            setState(2);
        }
        else if (SettingsMethods.getBoolean(_settingsManager, "getSingle" + model.onClick)) {
            setState(1);
        }
        else {
            setState(0);
        }
    }
}
