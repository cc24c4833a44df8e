/*
 * Reset question for the generator calibration list: it shows its own question text and, on OK,
 * sends empty message 3 to the question handler.
 */
package com.talnelia.ssa.menu.inputsFragments;

import com.talnelia.ssa.lib.managers.StringManager;

/**
 * Asks before the generator calibration list is cleared (OK 3).
 */
public class GeneratorCalibrationResetFragment extends CalibrationResetFragment
{
    @Override
    protected String getQuestionText()
    {
        return StringManager.instance().getString("generator_calibration_reset_question");
    }

    @Override
    protected void onOkButtonClick()
    {
        if (_questionHandler != null)
        {
            _questionHandler.sendEmptyMessage(3);
        }
    }
}
