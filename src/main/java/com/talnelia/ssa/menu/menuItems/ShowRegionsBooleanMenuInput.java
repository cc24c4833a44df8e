package com.talnelia.ssa.menu.menuItems;

/**
 * Shows or hides the region bands on the graph (type 60, ShowRegions).
 */
public class ShowRegionsBooleanMenuInput extends BooleanMenuItem {
}
