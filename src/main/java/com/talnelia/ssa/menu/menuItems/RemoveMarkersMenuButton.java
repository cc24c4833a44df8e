package com.talnelia.ssa.menu.menuItems;

/**
 * Asks (RemoveMarkersFragment) and then removes all markers (type 48). MenuFragment tells the buttons apart by class.
 */
public class RemoveMarkersMenuButton extends MenuButton {
}
