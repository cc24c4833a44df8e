/*
 * Replaces the question text and the OK reply of the parent calibration-reset dialog. OK sends an
 * empty message instead of one obtained and filled, and the cancel path stays with the parent
 * class.
 */
package com.talnelia.ssa.menu.inputsFragments;

import com.talnelia.ssa.lib.managers.StringManager;

/**
 * Asks before the reference clock calibration is reset (OK 4).
 */
public class ReferenceClockCalibrationResetFragment extends CalibrationResetFragment
{
    @Override
    protected String getQuestionText()
    {
        return StringManager.instance().getString("reference_clock_calibration_reset_question");
    }

    @Override
    protected void onOkButtonClick()
    {
        // Without a handler the OK click is ignored.
        if (_questionHandler != null)
        {
            _questionHandler.sendEmptyMessage(4);
        }
    }
}
