package com.talnelia.ssa.menu.inputsFragments;

/**
 * Keyboard for an amplitude that is never above 0 dB (attenuations, generator amplitudes):
 * the magnitude is typed in whole dB and sent negative.
 */
public class AmplitudeMInputFragment extends AmplitudeInputFragment
{
    public AmplitudeMInputFragment()
    {
        super();

        _keys = new String[][]
                {
                { "7", "8", "9", "Del"},
                { "4", "5", "6", "Enter"},
                { "1", "2", "3"},
                { "0"}
        };
    }

    @Override
    protected double prepareValueForSend(double value)
    {
        return -Math.abs(value);
    }
}
