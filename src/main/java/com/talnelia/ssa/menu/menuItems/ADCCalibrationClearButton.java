package com.talnelia.ssa.menu.menuItems;

/**
 * Asks (ADCCalibrationResetFragment) and then clears the ADC calibration (type 39).
 */
public class ADCCalibrationClearButton extends CalibrationClearButton {
}
