package com.talnelia.ssa.menu.menuItems;

/**
 * Asks (AnalyzerCalibrationResetFragment) and then clears the analyzer's calibration list (type 33).
 */
public class AnalyzerCalibrationClearButton extends CalibrationClearButton {
}
