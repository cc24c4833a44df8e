/*
 * Builds the text as one HTML label, so that the name and the version stand on separate lines.
 */
package com.talnelia.ssa.menu.menuItems;

import com.talnelia.ssa.lib.data.Version;
import com.talnelia.ssa.lib.managers.StringManager;

import java.awt.event.MouseEvent;

/**
 * The about page's text (type 27): the program's name and the connected device's firmware version.
 */
public class AboutMenuItem extends MultiLineLabelValueMenuItem {
    /**
     * A click does nothing, so the item never opens an input.
     */
    @Override
    public void mouseClicked(MouseEvent e) {
        //do nothing
    }

    @Override
    protected void updateValue() {
        if (_valueLabel == null || _settingsManager == null) {
            return;
        }

        StringBuilder builder = new StringBuilder("<html>");
        builder.append(StringManager.instance().getString("app_name"));

        Version version = _settingsManager.getVersion();
        // The version line is left out when there is no version or its major is -1.
        if (version != null && version.getMajor() != -1) {
            builder.append("<br>").append(StringManager.instance().getString("Version")).append(": ").append(version.getStringValue());
        }

        builder.append("</html>");

        _valueLabel.setText(builder.toString());
    }
}
