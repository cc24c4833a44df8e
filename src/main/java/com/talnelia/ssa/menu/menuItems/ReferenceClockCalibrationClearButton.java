package com.talnelia.ssa.menu.menuItems;

/**
 * Asks (ReferenceClockCalibrationResetFragment) and then clears the reference clock calibration (type 40).
 */
public class ReferenceClockCalibrationClearButton extends CalibrationClearButton {
}
