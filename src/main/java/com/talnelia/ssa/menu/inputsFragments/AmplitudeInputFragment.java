package com.talnelia.ssa.menu.inputsFragments;

import com.talnelia.ssa.lib.managers.StringManager;

/**
 * Keyboard for an amplitude property in whole dB, with a sign key.
 * Subclasses change the keys and the unit; Enter reaches down to the last row, and 0 fills the last row.
 */
public class AmplitudeInputFragment extends KeyBoardInputFragment
{
    public AmplitudeInputFragment()
    {
        super();

        _keys = new String[][]
                {
                { "7", "8", "9", "Del"},
                { "4", "5", "6", "-"},
                { "1", "2", "3", "Enter"},
                { "0"}
        };
    }

    protected String getMetricLabelName()
    {
        return "dB_label";
    }

    @Override
    protected void createUI()
    {
        super.createUI();

        _metricLabel.setText(StringManager.instance().getString(getMetricLabelName()));
    }

    @Override
    protected int getButtonWidth(String buttonCode)
    {
        if (buttonCode.contentEquals("0"))
        {
            return 4 - _keys[_keys.length - 1].length;
        }

        return 1;
    }

    @Override
    protected int getButtonHeight(String buttonCode)
    {
        if (buttonCode.contentEquals("Enter"))
        {
            for (int row = 0; row < _keys.length; row++)
            {
                for (String key : _keys[row])
                {
                    if (key.contentEquals(buttonCode))
                    {
                        return _keys.length - row;
                    }
                }
            }
        }

        return 1;
    }
}
