/*
 * Shows a voltage as a read-only menu value: clicks do nothing, and updateValue() formats
 * getDoubleValue() with the localized format and unit strings, prefixed with "+ ".
 */
package com.talnelia.ssa.menu.menuItems;

import com.talnelia.ssa.lib.managers.StringManager;

import java.awt.event.MouseEvent;

public class VoltageMenuItem extends LabelValueMenuItem {

	@Override
	public void mouseClicked(MouseEvent e) {
        //do nothing
	}
	
	@Override
	protected void updateValue() {
		if (_valueLabel == null || _settingsManager == null)
			return;
		double value = getDoubleValue();
		String stringValue = String.format(StringManager.instance().getString("voltage_value_format"), value);
		String metric = StringManager.instance().getString("V_label");
		_valueLabel.setText("+ " + stringValue + " " + metric);
	}
}
