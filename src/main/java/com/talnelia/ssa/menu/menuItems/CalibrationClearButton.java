/*
 * Adds no members, so all behaviour is inherited from FragmentMenuButton.
 */
package com.talnelia.ssa.menu.menuItems;

@SuppressWarnings("unused")
public class CalibrationClearButton extends FragmentMenuButton {

}
