package com.talnelia.ssa.menu.menuItems;

/**
 * A boolean property of the advanced settings (type 55).
 */
public class AdvancedBooleanMenuItem extends BooleanMenuItem {
}
