package com.talnelia.ssa.menu.inputsFragments;

/**
 * Amplitude keyboard in dB with decimals and a sign key.
 */
public class AmplitudeDecimalInputFragment extends AmplitudeInputFragment
{
    public AmplitudeDecimalInputFragment()
    {
        super();

        _keys = new String[][]
                {
                { "7", "8", "9", "Del"},
                { "4", "5", "6", "-"},
                { "1", "2", "3", "Enter"},
                { "0", "."}
        };
    }
}
