package com.talnelia.ssa.menu.menuItems;

/**
 * A reset button (type 19); its page asks with ResetFragment before it resets. MenuFragment tells the buttons apart by class.
 */
public class ResetMenuButton extends MenuButton {
}
