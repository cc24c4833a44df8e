package com.talnelia.ssa.menu.inputsFragments;

/**
 * Power keyboard in dBm with decimals and a sign key.
 */
public class PowerDecimalInputFragment extends AmplitudeDecimalInputFragment
{
    @Override
    protected String getMetricLabelName()
    {
        return "dBm_label";
    }
}
