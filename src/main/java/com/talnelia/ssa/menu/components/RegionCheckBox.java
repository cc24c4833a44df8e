/*
 * Plain check box that carries a public FrequencyBand field for callers to set and read.
 */
package com.talnelia.ssa.menu.components;

import com.talnelia.ssa.lib.renderers.data.FrequencyBand;

import javax.swing.JCheckBox;

public class RegionCheckBox extends JCheckBox {
    public FrequencyBand frequencyBand;

    public RegionCheckBox(){
        super();
    }
}
