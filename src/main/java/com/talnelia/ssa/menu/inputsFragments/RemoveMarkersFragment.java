package com.talnelia.ssa.menu.inputsFragments;

import com.talnelia.ssa.lib.managers.StringManager;

/**
 * Asks before all markers are removed (OK 1, Cancel 0).
 */
public class RemoveMarkersFragment extends ResetFragment
{
    @Override
    protected String getQuestionText()
    {
        return StringManager.instance().getString("remove_markers_question");
    }
}
