package com.talnelia.ssa.menu.menuItems;

/**
 * An e-mail address property (type 58), edited with EMailInputFragment.
 */
public class EMailMenuItem extends TextMenuItem {
}
