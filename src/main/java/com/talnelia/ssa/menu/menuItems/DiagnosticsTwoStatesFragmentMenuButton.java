package com.talnelia.ssa.menu.menuItems;

import com.talnelia.ssa.lib.drawing.graphComponent.managers.interfaces.IDialogManager;
import com.talnelia.ssa.lib.managers.StringManager;

/**
 * Runs the device's diagnostics (type 42): MenuFragment starts them, the button opens the console that shows
 * the device's diagnostic lines.
 */
public class DiagnosticsTwoStatesFragmentMenuButton extends TwoStatesFragmentMenuButton {
    @Override
    protected void updateState() {
    }

    @Override
    protected void onClick() {
        if (_settingsManager == null) {
            return;
        }

        IDialogManager dialogManager = _settingsManager.getDialogManager();
        if (dialogManager != null) {
            dialogManager.showDiagnosticsDialog(StringManager.instance().getString("diagnostic_console_dialog_title"),
                    StringManager.instance().getString("diagnostic_console_dialog_positive_button_text"), null);
        }
    }
}
