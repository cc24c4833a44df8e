/*
 * Displays one frequency band in a rounded panel and lets the user jump to that band's editor.
 * fillRoundedPanel builds the widgets, and setRegion stores the band and refreshes them.
 * updateValues returns early until both the band and the widgets exist, so a region set before the
 * panel is built stays unshown until updateValues runs again. actionPerformed handles only the
 * edit button and passes every other source to InfoFragment.
 */
package com.talnelia.ssa.menu.inputsFragments;

import com.talnelia.ssa.lib.events.Bundle;
import com.talnelia.ssa.lib.events.Message;
import com.talnelia.ssa.lib.managers.StringManager;
import com.talnelia.ssa.lib.renderers.data.FrequencyBand;
import com.talnelia.ssa.menu.components.KeyBoardButton;
import com.talnelia.ssa.menu.components.RoundedPanel;
import com.talnelia.ssa.menu.menuFragments.BaseMenuFragment;
import com.talnelia.ssa.utils.GuiUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * Shows a region (frequency band): title, color and range. Edit sends JUMP_TO_REGION_EDIT_MESSAGE with
 * ITEM_ID = the band's id to the handler; Close sends what 0.
 */
public class RegionInfoFragment extends InfoFragment
{
    /**
     * The band shown. It is null until setRegion, and while it is null the edit button sends
     * nothing.
     */
    private FrequencyBand _region;

    private JLabel _titleLabel;
    private JPanel _colorPanel;
    private JTextArea _rangeTextArea;
    private KeyBoardButton _editButton;

    /**
     * May be called before the UI exists, because updateValues then simply returns.
     */
    public void setRegion(FrequencyBand region)
    {
        _region = region;

        updateValues();
    }

    @Override
    protected void fillRoundedPanel(RoundedPanel roundedPanel)
    {
        _titleLabel = new JLabel();
        _titleLabel.setFont(_titleLabel.getFont().deriveFont(Font.BOLD, 16f));

        // A plain square whose background is set to the band's color in updateValues.
        _colorPanel = new JPanel();
        _colorPanel.setPreferredSize(new Dimension(20, 20));
        _colorPanel.setOpaque(true);

        _rangeTextArea = new JTextArea();
        // The range font is derived from the title label's font, but plain at 14 points instead of
        // bold at 16.
        _rangeTextArea.setFont(_titleLabel.getFont().deriveFont(Font.PLAIN, 14f));
        _rangeTextArea.setEditable(false);
        _rangeTextArea.setFocusable(false);
        _rangeTextArea.setOpaque(false);

        _editButton = createButton(StringManager.instance().getString("region_info_edit_button_label"));

        // One constraints object is reused for every cell, so a field set for one row carries over
        // to the next unless changed. Row 0 has the swatch in column 0 with no extra width and the
        // title in column 1 taking all extra width. Row 1 has the range across both columns.
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.PAGE_START;

        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.weightx = 0;
        gridBagConstraints.insets = new Insets(15, 15, 10, 10);
        roundedPanel.add(_colorPanel, gridBagConstraints);

        gridBagConstraints.gridx = 1;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.insets = new Insets(15, 0, 10, 15);
        roundedPanel.add(_titleLabel, gridBagConstraints);

        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.insets = new Insets(0, 15, 15, 15);
        roundedPanel.add(_rangeTextArea, gridBagConstraints);

        // gridwidth 2 and the insets carry over from the range row, and weighty 1 gives this last
        // row all leftover height.
        gridBagConstraints.gridy = 2;
        gridBagConstraints.weighty = 1;
        roundedPanel.add(_editButton, gridBagConstraints);
    }

    @Override
    protected void updateValues()
    {
        // _titleLabel stands for all widgets, since fillRoundedPanel creates them together.
        if (_region == null || _titleLabel == null || _settingsManager == null)
        {
            return;
        }

        _titleLabel.setText(_region.title);
        // Only the low 24 bits are kept, so any alpha byte is dropped and the swatch is opaque.
        // For example, 0x80FF0000 becomes 0xFF0000.
        _colorPanel.setBackground(new Color(_region.getColor() & 0xFFFFFF));
        // Start and stop frequencies are converted by GuiUtils.longToHzValue and fill the
        // localized format in that order.
        _rangeTextArea.setText(String.format(StringManager.instance().getString("info_frequency_range_format"),
                GuiUtils.longToHzValue(_settingsManager, _region.startFrequency),
                GuiUtils.longToHzValue(_settingsManager, _region.stopFrequency)));
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent)
    {
        // Clicks from any other source, such as Close, are left to InfoFragment.
        if (actionEvent.getSource() != _editButton)
        {
            super.actionPerformed(actionEvent);

            return;
        }

        if (_handler == null || _region == null)
        {
            return;
        }

        Message message = _handler.obtainMessage(BaseMenuFragment.JUMP_TO_REGION_EDIT_MESSAGE);
        Bundle bundle = new Bundle();
        // The band id goes into the bundle as a String under ITEM_ID.
        bundle.putString(BaseMenuFragment.ITEM_ID, String.valueOf(_region.id));
        message.setData(bundle);

        _handler.sendMessage(message);
    }
}
