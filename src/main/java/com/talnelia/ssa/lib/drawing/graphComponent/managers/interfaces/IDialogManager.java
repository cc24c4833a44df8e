/*
 * Declares the dialogs the graph component can open: paired show and hide calls for registration,
 * program check, download and install progress, plus message, diagnostics, error and
 * internet-required dialogs. Button and cancel reactions are passed in as Handler callbacks rather
 * than returned as results. The three showDialog overloads differ only in which captions, help
 * link and callbacks they accept.
 */
package com.talnelia.ssa.lib.drawing.graphComponent.managers.interfaces;

import com.talnelia.ssa.lib.events.Handler;
import com.talnelia.ssa.lib.managers.SettingsManager;

public interface IDialogManager {
	void initSettingsManager(SettingsManager settingsManager);
	
	void showRegisterProgressDialog();
	void hideRegisterProgressDialog();

	void showWaitProgramCheckProgressDialog(Handler cancelProgress);
	void hideWaitProgramCheckProgressDialog();

	void showDownloadProgramProgressDialog(Handler cancelProgress);
	void hideDownloadProgramProgressDialog();

	void showInstallProgressDialog(Handler rebootAfterInstall, Handler restartAfterInstall);
	void showRebootProgressDialog();
	void hideInstallProgressDialog();

	void showDialog(String title, String message, String deviceCaption, Handler yesPressedAction);
	void showDialog(String title, String message, String deviceCaption, String helpURL, Handler helpPressedAction, Handler yesPressedAction);
	void showDialog(String title, String message, String deviceCaption, String yesCaption, String noCaption, Handler yesPressedAction, Handler noPressedAction, Handler helpPressedAction);

	void showDiagnosticsDialog(String message, String fullMessage, Handler nextStep);
	
	void showErrorDialog(String message);
	
	void showNeedInternetDialog();	
}
