package com.talnelia.ssa.menu.inputsFragments;

import com.talnelia.ssa.lib.managers.StringManager;

/**
 * Asks before the analyzer calibration list is cleared (OK 2).
 */
public class AnalyzerCalibrationResetFragment extends CalibrationResetFragment
{
    @Override
    protected String getQuestionText()
    {
        return StringManager.instance().getString("analyzer_calibration_reset_question");
    }
}
