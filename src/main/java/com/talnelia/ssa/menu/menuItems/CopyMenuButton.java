package com.talnelia.ssa.menu.menuItems;

/**
 * Copies the page's item (type 47, MenuFragment.copyItem()). MenuFragment tells the buttons apart by class.
 */
public class CopyMenuButton extends MenuButton {
}
