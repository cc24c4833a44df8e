package com.talnelia.ssa.menu.menuItems;

/**
 * A button with three states (0, 1, 2), each with its part of the title. It does not act on a click itself:
 * MenuFragment sends its onClick command with the state shown when clicked, and update() takes the new state from the settings.
 */
public abstract class ThreeStatesFragmentMenuButton extends TwoStatesFragmentMenuButton {
    @Override
    protected void onClick() {
    }

    @Override
    protected void updateState() {
        update();
    }

    public abstract void update();
}
