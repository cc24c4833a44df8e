package com.talnelia.ssa.menu.menuItems;

import com.talnelia.ssa.menu.menuFragments.MenuFragment;

/**
 * An enum item edited in place (type 21): it shows the chosen value's name; a click selects the item and shows
 * the choices, and a choice sets the property and deselects the item again.
 */
public class ResetEnumMenuItem extends EnumMenuItem {
    @Override
    public void create() {
        super.create();

        showChoices(false);
    }

    @Override
    protected void animationEnd() {
        if (_comboBox != null) {
            showChoices(_isSelected);
        }

        super.animationEnd();
    }

    @Override
    protected void onChoice(int key) {
        super.onChoice(key);

        if (_isSelected) {
            sendInputModeMessage(MenuFragment.MESSAGE_SET_NEW_VALUE);
        }
    }
}
