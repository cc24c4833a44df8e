package com.talnelia.ssa.menu.menuItems;

/**
 * Asks (BatteryCalibrationResetFragment) and then clears the battery calibration (type 44).
 */
public class BatteryCalibrationClearButton extends CalibrationClearButton {
}
