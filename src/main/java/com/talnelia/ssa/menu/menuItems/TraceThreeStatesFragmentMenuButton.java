package com.talnelia.ssa.menu.menuItems;

/**
 * Off / single / auto for the property pair named by onClick (type 25: Peak, MultiPeak, SignalTrack):
 * state 0 = off, 1 = getSingle<onClick>(), 2 = getAuto<onClick>(). MenuManager moves to the next state on a click.
 */
public class TraceThreeStatesFragmentMenuButton extends ThreeStatesFragmentMenuButton {
    private static final String[] SEARCHES = { "Peak", "MultiPeak", "SignalTrack" };

    /**
     * MenuFragment has sent the command with the state clicked on: the button shows the state the click moves to.
     */
    @Override
    protected void onClick() {
        setState((_state + 1) % 3);
    }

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
        // a single search is over with the next sweep: the button stays on single (its next click starts the
        // auto search) until the auto search is stopped or another search starts
        else if (_state != 1 || isOtherSearchOn()) {
            setState(0);
        }
    }

    private boolean isOtherSearchOn() {
        for (String property : SEARCHES) {
            if (!property.equals(model.onClick)
                    && (SettingsMethods.getBoolean(_settingsManager, "getAuto" + property) || SettingsMethods.getBoolean(_settingsManager, "getSingle" + property))) {
                return true;
            }
        }
        return false;
    }
}
