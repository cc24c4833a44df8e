package com.talnelia.ssa.menu.inputsFragments;

import com.talnelia.ssa.lib.managers.StringManager;

/**
 * Asks before the page's item is removed (OK 1, Cancel 0).
 */
public class RemoveFragment extends ResetFragment
{
    @Override
    protected String getQuestionText()
    {
        return StringManager.instance().getString("remove_question");
    }
}
