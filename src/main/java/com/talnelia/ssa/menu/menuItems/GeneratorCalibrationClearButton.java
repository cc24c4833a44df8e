package com.talnelia.ssa.menu.menuItems;

/**
 * Asks (GeneratorCalibrationResetFragment) and then clears the generator's calibration list (type 57).
 */
public class GeneratorCalibrationClearButton extends CalibrationClearButton {
}
