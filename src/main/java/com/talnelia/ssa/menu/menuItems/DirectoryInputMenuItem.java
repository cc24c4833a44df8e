package com.talnelia.ssa.menu.menuItems;

/**
 * A directory path property (type 15), chosen with DirectoryInputFragment.
 */
public class DirectoryInputMenuItem extends TextMenuItem {
}
