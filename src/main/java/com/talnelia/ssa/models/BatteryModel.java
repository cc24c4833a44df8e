/*
 * Holds the battery indicator's state in public fields and has no behaviour of its own.
 */
package com.talnelia.ssa.models;

import javax.swing.JButton;

public class BatteryModel
{
    public JButton batteryIndicatorMenuItem;

    public int currentBatteryState;

    public long batteryLastUpdateTime;

    public boolean batteryCharge;

    public boolean emptyBatteryBlinkState;
}
