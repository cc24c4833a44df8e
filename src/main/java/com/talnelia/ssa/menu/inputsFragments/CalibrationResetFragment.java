/*
 * Answers a reset question by sending a message to _questionHandler: OK and Cancel each obtain a
 * message carrying their code and send it, and both do nothing when no handler is set.
 */
package com.talnelia.ssa.menu.inputsFragments;

import com.talnelia.ssa.lib.events.Message;

public class CalibrationResetFragment extends ResetFragment {
    @Override
    protected void onOkButtonClick() {
        if (_questionHandler == null)
            return;
        // 2 confirms the calibration reset
        Message resetMessage=_questionHandler.obtainMessage(2);
        _questionHandler.sendMessage(resetMessage);
    }

    @Override
    protected void onCancelButtonClick() {
        if (_questionHandler == null)
            return;
        // 0 cancels the calibration reset
        Message resetMessage=_questionHandler.obtainMessage(0);
        _questionHandler.sendMessage(resetMessage);
    }
}
