package com.talnelia.ssa.menu.menuItems;

/**
 * An amplitude property in dB edited with AmplitudeMInputFragment (type 46).
 */
public class AmplitudeMLabelValueMenuItem extends AmplitudeLabelValueMenuItem {
}
