package com.talnelia.ssa.menu.menuItems;

/**
 * Asks (RemoveFragment) and then removes the page's item (type 12). MenuFragment tells the buttons apart by class.
 */
public class RemoveMenuButton extends MenuButton {
}
