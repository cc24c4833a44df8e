package com.talnelia.ssa.menu.inputsFragments;

import com.talnelia.ssa.lib.managers.StringManager;

/**
 * Asks before the file of the model (its title is the file's name) is removed (OK 1, Cancel 0).
 */
public class RemoveFileFragment extends ResetFragment
{
    @Override
    protected String getQuestionText()
    {
        String fileName = _pageItemModel != null ? _pageItemModel.title : "";

        return String.format(StringManager.instance().getString("remove_file_question"), fileName);
    }
}
