/*
 * Info panel for one frequency merge file: it adds an Edit button to the file info layout and
 * lists the file's source ranges as its details. The Load button toggles. When the settings'
 * active merge file is this file, it asks the handler to unload it; otherwise it asks the handler
 * to load this file by path. Edit hands the model id to the handler for the merge editor, and
 * other buttons go to the parent.
 */
package com.talnelia.ssa.menu.inputsFragments;

import com.talnelia.ssa.lib.events.Bundle;
import com.talnelia.ssa.lib.events.Message;
import com.talnelia.ssa.lib.managers.StringManager;
import com.talnelia.ssa.lib.renderers.data.FrequencyMerge;
import com.talnelia.ssa.lib.renderers.data.FrequencyMergeRange;
import com.talnelia.ssa.menu.components.KeyBoardButton;
import com.talnelia.ssa.menu.components.RoundedPanel;
import com.talnelia.ssa.menu.menuFragments.BaseMenuFragment;
import com.talnelia.ssa.utils.GuiUtils;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.File;

/**
 * Shows a frequency merge file (the model's id: its name in the frequency merges root directory) with its ranges.
 * The handler gets MESSAGE_LOAD_FILE with FILE_NAME = the full path, or MESSAGE_UNLOAD_FREQUENCY_MERGE_FILE when it is
 * the active merge; Edit sends JUMP_TO_FREQUENCY_MERGE_EDIT_MESSAGE with FILE_NAME = the id; Close sends what 0.
 */
public class FrequencyMergeInfoFragment extends FileInfoFragment
{
    private KeyBoardButton _editButton;

    @Override
    protected void fillRoundedPanel(RoundedPanel roundedPanel)
    {
        super.fillRoundedPanel(roundedPanel);

        // Placed in column 1, row 2 of the panel the parent filled, anchored to the top with right
        // and bottom margins.
        _editButton = createButton(StringManager.instance().getString("frequency_merge_info_edit_button_label"));

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.PAGE_START;
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.weighty = 1;
        gridBagConstraints.insets = new Insets(0, 0, 15, 15);
        roundedPanel.add(_editButton, gridBagConstraints);
    }

    @Override
    protected String getRootDirectory()
    {
        return _settingsManager.getFrequencyMergesRootDirectory();
    }

    @Override
    protected boolean isLoaded()
    {
        File activeFile = _settingsManager.getActiveFrequencyMergeFile();

        // No active merge means not loaded. Absolute forms are compared because File.equals
        // compares path text, so a relative path and an absolute path to the same place still
        // match.
        return activeFile != null && activeFile.getAbsoluteFile().equals(getFile().getAbsoluteFile());
    }

    @Override
    protected String getDetailsText(File file)
    {
        StringBuilder ranges = new StringBuilder();

        // A merge with no ranges gives an empty details text.
        for (FrequencyMergeRange range : new FrequencyMerge(file).sourceRanges)
        {
            // A newline goes only between ranges: two ranges give two lines with no trailing
            // newline.
            if (ranges.length() > 0)
            {
                ranges.append('\n');
            }

            // The format string takes the start, then the stop, each turned into Hz text by
            // GuiUtils using the settings.
            ranges.append(String.format(StringManager.instance().getString("info_frequency_range_format"),
                    GuiUtils.longToHzValue(_settingsManager, range.getStart()),
                    GuiUtils.longToHzValue(_settingsManager, range.getStop())));
        }

        return ranges.toString();
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent)
    {
        // Only the Edit button is handled here; every other source, Close and Load included, goes
        // through the parent.
        if (actionEvent.getSource() != _editButton)
        {
            super.actionPerformed(actionEvent);

            return;
        }

        // Without a handler or a model, Edit does nothing.
        if (_handler == null || _pageItemModel == null)
        {
            return;
        }

        Message message = _handler.obtainMessage(BaseMenuFragment.JUMP_TO_FREQUENCY_MERGE_EDIT_MESSAGE);
        Bundle bundle = new Bundle();
        // The editor gets the model id, not the full path that loading sends.
        bundle.putString(BaseMenuFragment.FILE_NAME, _pageItemModel.id);
        message.setData(bundle);

        _handler.sendMessage(message);
    }

    @Override
    protected void onLoadButtonClick()
    {
        // Pressing Load on the merge that is already active unloads it rather than loading it
        // again.
        if (isLoaded())
        {
            _handler.sendEmptyMessage(BaseMenuFragment.MESSAGE_UNLOAD_FREQUENCY_MERGE_FILE);

            return;
        }

        Message message = _handler.obtainMessage(BaseMenuFragment.MESSAGE_LOAD_FILE);
        Bundle bundle = new Bundle();
        bundle.putString(BaseMenuFragment.FILE_NAME, getFile().getPath());
        message.setData(bundle);

        _handler.sendMessage(message);
    }
}
