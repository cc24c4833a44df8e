package com.talnelia.ssa.menu.inputsFragments;

import com.talnelia.ssa.menu.components.treeChooser.DirectoryChooser;

import java.awt.Component;

/**
 * Chooses a directory for a String property (a root directory) in a directory tree.
 */
public class DirectoryInputFragment extends TreeInputFragment
{
    private DirectoryChooser _directoryChooser;

    @Override
    protected Component createComponent()
    {
        _directoryChooser = new DirectoryChooser();
        _directoryChooser.setHandler(_setNewValueHandler);

        return _directoryChooser;
    }

    @Override
    protected void updateComponent()
    {
        if (_directoryChooser != null)
        {
            _directoryChooser.selectPath(getStringValue());
        }
    }
}
