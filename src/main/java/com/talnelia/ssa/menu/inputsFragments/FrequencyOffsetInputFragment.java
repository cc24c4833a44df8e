/*
 * Frequency keyboard that adds a "-" key for negative offsets and puts Del alone on a fifth row.
 */
package com.talnelia.ssa.menu.inputsFragments;

/**
 * Frequency keyboard with a sign key, for offsets that may be negative.
 */
public class FrequencyOffsetInputFragment extends FrequencyInputFragment
{
    public FrequencyOffsetInputFragment()
    {
        super();

        _keys = new String[][]
                {
                { "7", "8", "9", "GHz"},
                { "4", "5", "6", "MHz"},
                { "1", "2", "3", "kHz"},
                { "-", "0", ".", "Hz"},
                { "Del"}
        };
    }

    @Override
    protected int getButtonWidth(String buttonCode)
    {
        // Del spans all four columns of its row; every other key takes one column.
        if (buttonCode.contentEquals("Del"))
        {
            return 4;
        }

        return 1;
    }
}
