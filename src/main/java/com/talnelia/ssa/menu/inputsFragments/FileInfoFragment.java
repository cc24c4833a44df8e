/*
 * Builds a name label, a wrapped details area and one button inside the rounded panel.
 * updateValues fills them from the File found by resolving the model's id against
 * getRootDirectory. Clicks on that button go to onLoadButtonClick, and every other source goes to
 * the superclass. Subclasses swap the directory, message code, loaded check or details text
 * through the protected hooks. The button reads load or unload depending on isLoaded when
 * updateValues last ran.
 */
package com.talnelia.ssa.menu.inputsFragments;

import com.talnelia.ssa.lib.events.Bundle;
import com.talnelia.ssa.lib.events.Message;
import com.talnelia.ssa.lib.managers.StringManager;
import com.talnelia.ssa.menu.components.KeyBoardButton;
import com.talnelia.ssa.menu.components.RoundedPanel;
import com.talnelia.ssa.menu.menuFragments.BaseMenuFragment;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.File;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JTextArea;

/**
 * Shows a trace file (the model's id: its name in the file root directory) with its date and size, and loads it
 * or, when it is the loaded file, unloads it: what 1 with "fileName" = the id. Close sends what 0.
 * Subclasses show the files of other directories.
 */
public class FileInfoFragment extends InfoFragment
{
    /**
     * The same code is sent whether the button reads load or unload.
     */
    public static final int LOAD_FILE_MESSAGE = 1;

    private JLabel _fileNameLabel;
    private JTextArea _fileDetailsTextArea;
    private KeyBoardButton _loadButton;

    @Override
    protected void fillRoundedPanel(RoundedPanel roundedPanel)
    {
        _fileNameLabel = new JLabel();
        _fileNameLabel.setFont(_fileNameLabel.getFont().deriveFont(Font.BOLD, 16f));

        _fileDetailsTextArea = new JTextArea();
        // The details font derives from the label's font, so it keeps the family but is plain 14
        // pt.
        _fileDetailsTextArea.setFont(_fileNameLabel.getFont().deriveFont(Font.PLAIN, 14f));
        _fileDetailsTextArea.setLineWrap(true);
        _fileDetailsTextArea.setWrapStyleWord(true);
        _fileDetailsTextArea.setEditable(false);
        _fileDetailsTextArea.setFocusable(false);
        _fileDetailsTextArea.setOpaque(false);

        // updateValues gives it its text (load or unload)
        _loadButton = createButton("");

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.PAGE_START;
        gridBagConstraints.gridx = 0;
        gridBagConstraints.weightx = 1;
        // The label and details span the full row. The button row resets gridwidth to 1 and takes
        // all extra height with weighty 1, and PAGE_START keeps the button at the top of that
        // space.
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;

        gridBagConstraints.gridy = 0;
        gridBagConstraints.insets = new Insets(15, 15, 10, 15);
        roundedPanel.add(_fileNameLabel, gridBagConstraints);

        gridBagConstraints.gridy = 1;
        gridBagConstraints.insets = new Insets(0, 15, 15, 15);
        roundedPanel.add(_fileDetailsTextArea, gridBagConstraints);

        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 1;
        gridBagConstraints.weighty = 1;
        roundedPanel.add(_loadButton, gridBagConstraints);
    }

    protected String getRootDirectory()
    {
        return _settingsManager.getFileRootDirectory();
    }

    protected File getFile()
    {
        // The id is a name relative to the root, so root "/data" with id "a.trc" gives
        // /data/a.trc.
        return new File(getRootDirectory(), _pageItemModel.id);
    }

    protected int getLoadMessage()
    {
        return LOAD_FILE_MESSAGE;
    }

    protected boolean isLoaded()
    {
        return _settingsManager.isLoadedFile(_pageItemModel.id);
    }

    protected String getDetailsText(File file)
    {
        // For a file that does not exist, lastModified and length return 0, so the details show
        // the epoch date and size 0.
        return String.format(StringManager.instance().getString("file_info_details_format"),
                DateFormat.getDateTimeInstance().format(new Date(file.lastModified())),
                file.length());
    }

    @Override
    protected void updateValues()
    {
        // Nothing is updated before fillRoundedPanel has built the label or while there is no
        // model.
        if (_pageItemModel == null || _fileNameLabel == null)
        {
            return;
        }

        File file = getFile();

        _fileNameLabel.setText(file.getName());
        _fileDetailsTextArea.setText(getDetailsText(file));
        _loadButton.setText(StringManager.instance().getString(isLoaded() ? "file_info_unload_button_label" : "file_info_load_button_label"));
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent)
    {
        // Any source other than the load button falls through to the superclass's handling.
        if (actionEvent.getSource() != _loadButton)
        {
            super.actionPerformed(actionEvent);

            return;
        }

        // This guard ensures onLoadButtonClick can use the handler and model without checking them
        // for null.
        if (_handler != null && _pageItemModel != null)
        {
            onLoadButtonClick();
        }
    }

    protected void onLoadButtonClick()
    {
        Message message = _handler.obtainMessage(getLoadMessage());
        Bundle bundle = new Bundle();
        // Only the id is sent, not the resolved path.
        bundle.putString(BaseMenuFragment.FILE_NAME, _pageItemModel.id);
        message.setData(bundle);

        _handler.sendMessage(message);
    }
}
