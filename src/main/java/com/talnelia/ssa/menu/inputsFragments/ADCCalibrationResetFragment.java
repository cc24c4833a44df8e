/*
 * Supplies the question text and the OK action for a CalibrationResetFragment.
 */
package com.talnelia.ssa.menu.inputsFragments;

import com.talnelia.ssa.lib.managers.StringManager;

/**
 * Asks before the ADC calibration is reset (OK 5).
 */
public class ADCCalibrationResetFragment extends CalibrationResetFragment
{
    @Override
    protected String getQuestionText()
    {
        return StringManager.instance().getString("adc_calibration_reset_question");
    }

    @Override
    protected void onOkButtonClick()
    {
        // With no question handler set, OK does nothing.
        if (_questionHandler != null)
        {
            _questionHandler.sendEmptyMessage(5);
        }
    }
}
