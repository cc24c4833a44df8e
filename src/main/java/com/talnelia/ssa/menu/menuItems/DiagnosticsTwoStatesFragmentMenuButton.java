package com.talnelia.ssa.menu.menuItems;

import com.talnelia.ssa.lib.drawing.graphComponent.managers.interfaces.IDialogManager;
import com.talnelia.ssa.lib.managers.StringManager;

import java.awt.event.ActionEvent;

/**
 * Runs the device's diagnostics (type 42): MenuFragment starts them, the button opens the console that shows
 * the device's diagnostic lines. The console is opened before the click reaches MenuFragment, so that it listens
 * when the diagnostics start; opened without a button handler, it does not start them a second time.
 */
public class DiagnosticsTwoStatesFragmentMenuButton extends TwoStatesFragmentMenuButton {
    @Override
    protected void updateState() {
    }

    @Override
    protected void fireActionPerformed(ActionEvent event) {
        openConsole();

        super.fireActionPerformed(event);
    }

    @Override
    protected void onClick() {
        // the console is opened in fireActionPerformed, before the listeners
    }

    private void openConsole() {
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
