package com.talnelia.ssa.menu.inputsFragments;

/**
 * Keyboard for the amplitude step: dB with decimals, never negative.
 */
public class AmplitudeStepInputFragment extends AmplitudeInputFragment
{
    public AmplitudeStepInputFragment()
    {
        super();

        _keys = new String[][]
                {
                { "7", "8", "9", "Del"},
                { "4", "5", "6", "Enter"},
                { "1", "2", "3"},
                { "0", "."}
        };
    }
}
