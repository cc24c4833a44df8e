/*
 * kHz-only frequency keyboard: kHz is the default unit and its one unit key sends, standing three
 * rows tall at the right, with a double-width 0.
 */
package com.talnelia.ssa.menu.inputsFragments;

/**
 * Frequency keyboard in kHz only (RBW, metering steps); the kHz key sends the value.
 */
public class FrequencyKInputFragment extends FrequencyInputFragment
{
    public FrequencyKInputFragment()
    {
        super();

        _keys = new String[][]
                {
                { "7", "8", "9", "Del"},
                { "4", "5", "6", "kHz"},
                { "1", "2", "3"},
                { "0", "."}
        };
    }

    @Override
    protected int getDefaultMetricState()
    {
        return _kHzMetricState;
    }

    @Override
    protected int getButtonWidth(String buttonCode)
    {
        // With these spans each row fills four columns: kHz covers column 3 of rows 1 to 3, and 0
        // takes columns 0 and 1 of the last row.
        if (buttonCode.contentEquals("0"))
        {
            return 2;
        }

        return 1;
    }

    @Override
    protected int getButtonHeight(String buttonCode)
    {
        if (buttonCode.contentEquals("kHz"))
        {
            return 3;
        }

        return 1;
    }
}
