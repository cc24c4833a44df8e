/*
 * A MenuButton subclass that adds no state or behavior of its own.
 */
package com.talnelia.ssa.menu.menuItems;

public class FragmentMenuButton extends MenuButton {
}
