/*
 * Shows the program's dialogs as Swing windows for BaseDialogManager. Button and diagnostics
 * dialogs close through closeQueuedDialog, which reports each close to onDialogClosed. Progress
 * dialogs sit outside that path: each kind has one field, which a show replaces and a hide
 * disposes. Public calls post their Swing work with SwingUtilities.invokeLater, so it runs on the
 * event thread whatever thread calls. The SettingsManager from initSettingsManager feeds the
 * diagnostics console and the install bar through handlers registered here, and the install and
 * reboot flow shares two handler fields between the show, hide, cancel and device-event paths.
 */
package com.talnelia.ssa.managers;

import com.talnelia.ssa.MainActivity;
import com.talnelia.ssa.lib.events.Handler;
import com.talnelia.ssa.lib.events.Message;
import com.talnelia.ssa.lib.managers.SettingsManager;
import com.talnelia.ssa.lib.managers.StringManager;
import com.talnelia.ssa.lib.managers.dialogManager.BaseDialogManager;
import com.talnelia.ssa.lib.managers.dialogManager.DialogModel;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public class DialogManager extends BaseDialogManager
{
    /**
     * The single shared instance, created on the first call to instance(); the private constructor
     * leaves no other way to get one.
     */
    private static DialogManager _instance;

    /**
     * Null until initSettingsManager is called; uses below check it first, except the device-event
     * handler, which is only registered while it is set.
     */
    private SettingsManager _settingsManager;

    /**
     * Each progress field holds the window showing for its kind, or null; a show disposes the old
     * one first, so at most one of each kind is open.
     */
    private JDialog _registerProgressDialog;

    private JDialog _waitProgramCheckProgressDialog;

    private JDialog _downloadProgramProgressDialog;

    private JDialog _installProgressDialog;

    /**
     * The bar of the current install dialog, which updateInstallProgress reads; null when no
     * install dialog exists.
     */
    private JProgressBar _installProgressBar;

    /**
     * Sent after a written part while the device is in reboot mode; cleared once sent, on cancel
     * and on hide, so it fires at most once per show.
     */
    private Handler _rebootAfterInstallHandler;

    /**
     * Sent when the user cancels the install dialog; cleared together with the reboot handler, so
     * a cancel after the reboot was sent does nothing.
     */
    private Handler _restartAfterInstallHandler;

    /**
     * Opened by showRebootProgressDialog and closed by the device's what 1 event, its own close
     * box or the next show.
     */
    private JDialog _rebootProgressDialog;

    /**
     * synchronized so two threads asking at the same moment still get one instance.
     */
    public static synchronized DialogManager instance()
    {
        if (_instance == null)
        {
            _instance = new DialogManager();
        }

        return _instance;
    }

    private DialogManager()
    {
    }

    @Override
    public void initSettingsManager(SettingsManager settingsManager)
    {
        _settingsManager = settingsManager;

        // SettingsManager.initDialogManager calls back here, so register only once
        if (_settingsManager != null && _settingsManager.getDialogManager() != this)
        {
            _settingsManager.initDialogManager(this);
        }
    }

    // Dialogs are asked for from worker threads: keep the queue on the Swing thread
    @Override
    protected void pushDialog(final DialogModel dialogModel)
    {
        if (SwingUtilities.isEventDispatchThread())
        {
            super.pushDialog(dialogModel);
        }
        else
        {
            SwingUtilities.invokeLater(() -> super.pushDialog(dialogModel));
        }
    }

    /*----------------------------------------------------------------
     *                     Queued dialogs
     *----------------------------------------------------------------*/

    @Override
    public void showOneWayDialog(DialogModel dialogModel)
    {
        // The single button and the close box both run the positive handler, so closing the window
        // counts as accepting.
        showButtonsDialog(dialogModel,
                new String[]{dialogModel.positiveButtonText},
                new Handler[]{dialogModel.positiveButtonClickHandler},
                dialogModel.positiveButtonClickHandler);
    }

    @Override
    public void showTwoWayDialog(DialogModel dialogModel)
    {
        // Negative on the left, positive on the right; the close box acts as the negative button.
        showButtonsDialog(dialogModel,
                new String[]{dialogModel.negativeButtonText, dialogModel.positiveButtonText},
                new Handler[]{dialogModel.negativeButtonClickHandler, dialogModel.positiveButtonClickHandler},
                dialogModel.negativeButtonClickHandler);
    }

    @Override
    public void showThreeWayDialog(DialogModel dialogModel)
    {
        // Neutral, negative and positive from left to right; as in the two-way dialog, the close
        // box acts as negative.
        showButtonsDialog(dialogModel,
                new String[]{dialogModel.neutralButtonText, dialogModel.negativeButtonText, dialogModel.positiveButtonText},
                new Handler[]{dialogModel.neutralButtonClickHandler, dialogModel.negativeButtonClickHandler, dialogModel.positiveButtonClickHandler},
                dialogModel.negativeButtonClickHandler);
    }

    @Override
    public void showErrorDialog(DialogModel dialogModel)
    {
        // Error, need-internet and plain dialogs all render as a one-button dialog with the
        // model's positive text and handler.
        showOneWayDialog(dialogModel);
    }

    @Override
    public void showNeedInternetDialog(DialogModel dialogModel)
    {
        showOneWayDialog(dialogModel);
    }

    @Override
    public void showDialog(DialogModel dialogModel)
    {
        showOneWayDialog(dialogModel);
    }

    /**
     * The console of the device's diagnostic lines. Opened with a button handler (the registration), it runs the
     * diagnostics itself and its button, enabled once they are done, runs the handler. Opened without one (the
     * menu, which starts the diagnostics on the same click), it only shows them and its button closes it. The
     * console listens at once (the queue runs on the event thread), so that it misses no line of diagnostics started
     * just after.
     */
    @Override
    public void showDiagnosticsDialog(final DialogModel dialogModel)
    {
        // A positive handler marks the registration case; without one, the dialog only shows lines
        // from diagnostics the menu starts.
        final boolean runsDiagnostics = dialogModel.positiveButtonClickHandler != null;

        final JTextArea consoleTextArea = new JTextArea(20, 60);
        consoleTextArea.setEditable(false);
        consoleTextArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));

        final JButton button = new JButton(dialogModel.positiveButtonText);
        // Disabled until the diagnostics report done (what 1). It stays enabled when there is no
        // SettingsManager, since then no handler could ever enable it.
        button.setEnabled(!runsDiagnostics || _settingsManager == null);

        if (_settingsManager != null)
        {
            // A line arrives as what 2 with its text in obj and is appended, with the caret moved
            // to the end so the view scrolls; what 3 empties the console; other values are
            // ignored.
            _settingsManager.initDiagnosticsMessagesHandler(new Handler((Message message) ->
            {
                switch (message.what)
                {
                    case 2:
                        consoleTextArea.append(message.obj + "\n");
                        consoleTextArea.setCaretPosition(consoleTextArea.getDocument().getLength());
                        break;

                    case 3:
                        consoleTextArea.setText("");
                        break;
                }

                return true;
            }));
            // what 1 means the diagnostics finished, and it unlocks the button.
            _settingsManager.initDiagnosticsHandler(new Handler((Message message) ->
            {
                if (message.what == 1)
                    button.setEnabled(true);

                return true;
            }));
        }

        SwingUtilities.invokeLater(() ->
        {
            final JDialog dialog = createDialog(dialogModel.title, Dialog.ModalityType.APPLICATION_MODAL);

            // In the registration case the button runs the registration handler; in the menu case
            // the handler is null, so the button only closes.
            button.addActionListener(e -> closeQueuedDialog(dialog, dialogModel.positiveButtonClickHandler));

            // Closing the window leaves the registration
            dialog.addWindowListener(new WindowAdapter()
            {
                @Override
                public void windowClosing(WindowEvent e)
                {
                    closeQueuedDialog(dialog, null);
                }
            });

            JPanel buttonsPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            buttonsPanel.add(button);
            dialog.getContentPane().add(new JScrollPane(consoleTextArea), BorderLayout.CENTER);
            dialog.getContentPane().add(buttonsPanel, BorderLayout.SOUTH);

            // Started before showWindow because setVisible on an application-modal dialog blocks
            // until the dialog closes, so a start placed after it would wait for the user.
            if (runsDiagnostics && _settingsManager != null)
                _settingsManager.startDiagnostics();

            showWindow(dialog);
        });
    }

    // buttonTexts and buttonHandlers from left to right; closeHandler answers the window's close box
    private void showButtonsDialog(final DialogModel dialogModel, final String[] buttonTexts, final Handler[] buttonHandlers, final Handler closeHandler)
    {
        SwingUtilities.invokeLater(() ->
        {
            final JDialog dialog = createDialog(dialogModel.title, Dialog.ModalityType.APPLICATION_MODAL);

            JPanel buttonsPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));

            for (int i = 0; i < buttonTexts.length; i++)
            {
                // Copied to a final local because the lambda cannot capture the changing index i.
                final Handler handler = buttonHandlers[i];

                JButton button = new JButton(buttonTexts[i]);
                button.addActionListener(e -> closeQueuedDialog(dialog, handler));
                buttonsPanel.add(button);
            }

            dialog.addWindowListener(new WindowAdapter()
            {
                @Override
                public void windowClosing(WindowEvent e)
                {
                    closeQueuedDialog(dialog, closeHandler);
                }
            });

            dialog.getContentPane().add(createMessageTextArea(dialogModel.message), BorderLayout.CENTER);
            dialog.getContentPane().add(buttonsPanel, BorderLayout.SOUTH);

            showWindow(dialog);
        });
    }

    private void closeQueuedDialog(JDialog dialog, Handler handler)
    {
        // Guards against a second close of the same dialog, such as a double click or a close box
        // after a button, so the handler and onDialogClosed run once per dialog.
        if (!dialog.isVisible())
            return;

        dialog.dispose();

        if (handler != null)
            handler.sendEmptyMessage(0);

        // Runs even when there is no handler, so the base class hears of every close, including
        // close-box exits from the diagnostics console.
        onDialogClosed();
    }

    /*----------------------------------------------------------------
     *                     Progress dialogs
     *----------------------------------------------------------------*/

    @Override
    public void showRegisterProgressDialog()
    {
        SwingUtilities.invokeLater(() ->
        {
            // Disposing any earlier register dialog first keeps repeated shows from stacking
            // windows; hideWindow ignores null.
            hideWindow(_registerProgressDialog);
            _registerProgressDialog = createProgressDialog("register_progress_dialog_text", new JProgressBar(), null);
            showWindow(_registerProgressDialog);
        });
    }

    @Override
    public void hideRegisterProgressDialog()
    {
        SwingUtilities.invokeLater(() ->
        {
            hideWindow(_registerProgressDialog);
            _registerProgressDialog = null;
        });
    }

    @Override
    public void showWaitProgramCheckProgressDialog(final Handler cancelProgress)
    {
        SwingUtilities.invokeLater(() ->
        {
            hideWindow(_waitProgramCheckProgressDialog);
            // cancelProgress gets what 0 when the user clicks cancel or closes the window.
            _waitProgramCheckProgressDialog = createProgressDialog("wait_program_check_progress_dialog_text", new JProgressBar(), cancelProgress);
            showWindow(_waitProgramCheckProgressDialog);
        });
    }

    @Override
    public void hideWaitProgramCheckProgressDialog()
    {
        SwingUtilities.invokeLater(() ->
        {
            hideWindow(_waitProgramCheckProgressDialog);
            _waitProgramCheckProgressDialog = null;
        });
    }

    @Override
    public void showDownloadProgramProgressDialog(final Handler cancelProgress)
    {
        SwingUtilities.invokeLater(() ->
        {
            hideWindow(_downloadProgramProgressDialog);
            _downloadProgramProgressDialog = createProgressDialog("download_program_progress_dialog_text", new JProgressBar(), cancelProgress);
            showWindow(_downloadProgramProgressDialog);
        });
    }

    @Override
    public void hideDownloadProgramProgressDialog()
    {
        SwingUtilities.invokeLater(() ->
        {
            hideWindow(_downloadProgramProgressDialog);
            _downloadProgramProgressDialog = null;
        });
    }

    // rebootAfterInstall is sent once every part is written, restartAfterInstall when the user cancels
    @Override
    public void showInstallProgressDialog(final Handler rebootAfterInstall, final Handler restartAfterInstall)
    {
        // Registered at once: the device's first update events may come before the dialog shows
        _rebootAfterInstallHandler = rebootAfterInstall;
        _restartAfterInstallHandler = restartAfterInstall;

        if (_settingsManager != null)
        {
            _settingsManager.initNewVersionUpdateEventHandler(_newVersionUpdateEventHandler);
        }

        SwingUtilities.invokeLater(() ->
        {
            hideWindow(_installProgressDialog);

            // Takes the restart handler and clears both before sending, so a part event after the
            // cancel cannot also send the reboot.
            Handler cancelHandler = new Handler((Message message) ->
            {
                Handler handler = _restartAfterInstallHandler;

                _rebootAfterInstallHandler = null;
                _restartAfterInstallHandler = null;

                if (handler != null)
                    handler.sendEmptyMessage(0);

                return true;
            });

            // Created before the dialog and stored, so that updateInstallProgress, called next,
            // has a bar to set.
            _installProgressBar = new JProgressBar();
            _installProgressDialog = createProgressDialog("install_progress_dialog_text", _installProgressBar, cancelHandler);

            // Applies the current part count at once; while the count is unknown, the bar stays
            // indeterminate as createProgressDialog left it.
            updateInstallProgress();

            showWindow(_installProgressDialog);
        });
    }

    @Override
    public void showRebootProgressDialog()
    {
        SwingUtilities.invokeLater(() ->
        {
            hideWindow(_rebootProgressDialog);
            _rebootProgressDialog = createProgressDialog("reboot_progress_dialog_text", new JProgressBar(), null);
            showWindow(_rebootProgressDialog);
        });
    }

    @Override
    public void hideInstallProgressDialog()
    {
        // Cleared at once, as showInstallProgressDialog sets them: a show that follows keeps its handlers
        _rebootAfterInstallHandler = null;
        _restartAfterInstallHandler = null;

        SwingUtilities.invokeLater(() ->
        {
            hideWindow(_installProgressDialog);

            // With the bar nulled, updateInstallProgress does nothing for part events that come
            // after the hide.
            _installProgressDialog = null;
            _installProgressBar = null;
        });
    }

    // what 0: a firmware part was written (or the reboot mode began); what 1: the device answers again after the reboot
    private final Handler _newVersionUpdateEventHandler = new Handler((Message message) ->
    {
        switch (message.what)
        {
            case 0:
                updateInstallProgress();

                // Example: what 0 arrives with reboot mode on while the install is shown. The
                // reboot handler is taken, both fields are cleared and what 0 is sent once. A
                // later what 0 finds the field null and only moves the bar.
                if (_settingsManager.getRebootMode() && _rebootAfterInstallHandler != null)
                {
                    Handler handler = _rebootAfterInstallHandler;

                    _rebootAfterInstallHandler = null;
                    _restartAfterInstallHandler = null;

                    handler.sendEmptyMessage(0);
                }
                break;

            case 1:
                // The device answering again ends the reboot wait, so its progress window is
                // disposed and forgotten.
                hideWindow(_rebootProgressDialog);
                _rebootProgressDialog = null;
                break;
        }

        return true;
    });

    private void updateInstallProgress()
    {
        // With no install dialog open, or no SettingsManager, there is no bar to set or no count
        // to read.
        if (_installProgressBar == null || _settingsManager == null)
            return;

        int partsCount = _settingsManager.getUpdatePartsCount();

        if (partsCount <= 0)
        {
            _installProgressBar.setIndeterminate(true);
            return;
        }

        // Example: 4 parts at index 3 give maximum 4 and value 3, a bar three quarters full; a
        // count of 0 or less means unknown and keeps the bar indeterminate.
        _installProgressBar.setIndeterminate(false);
        _installProgressBar.setMaximum(partsCount);
        _installProgressBar.setValue(_settingsManager.getCurrentUpdatePartsIndex());
    }

    // A progress dialog stays out of the queue; without a cancel handler it has no button and its close box only hides it
    private JDialog createProgressDialog(String textKey, JProgressBar progressBar, final Handler cancelProgress)
    {
        // Titled with the app name rather than a model title; MODELESS, so the progress window
        // does not block the rest of the program while the work goes on.
        final JDialog dialog = createDialog(StringManager.instance().getString("app_name"), Dialog.ModalityType.MODELESS);

        // Indeterminate at first; only the install bar is later switched to counts by
        // updateInstallProgress.
        progressBar.setIndeterminate(true);

        JPanel contentPanel = new JPanel(new BorderLayout(0, 10));
        contentPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        contentPanel.add(createMessageTextArea(StringManager.instance().getString(textKey)), BorderLayout.CENTER);
        contentPanel.add(progressBar, BorderLayout.SOUTH);
        dialog.getContentPane().add(contentPanel, BorderLayout.CENTER);

        if (cancelProgress != null)
        {
            JButton cancelButton = new JButton(StringManager.instance().getString("progress_dialog_cancel_button_text"));
            cancelButton.addActionListener(e -> cancelProgressDialog(dialog, cancelProgress));

            JPanel buttonsPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            buttonsPanel.add(cancelButton);
            dialog.getContentPane().add(buttonsPanel, BorderLayout.SOUTH);
        }

        dialog.addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent e)
            {
                if (cancelProgress != null)
                    cancelProgressDialog(dialog, cancelProgress);
                else
                    hideWindow(dialog);
            }
        });

        return dialog;
    }

    private void cancelProgressDialog(JDialog dialog, Handler cancelProgress)
    {
        // The same run-once guard as closeQueuedDialog, so a click followed by the close box
        // cancels once; unlike queued dialogs, no onDialogClosed follows.
        if (!dialog.isVisible())
            return;

        dialog.dispose();
        cancelProgress.sendEmptyMessage(0);
    }

    /*----------------------------------------------------------------
     *                     Windows
     *----------------------------------------------------------------*/

    private JDialog createDialog(String title, Dialog.ModalityType modalityType)
    {
        // Owned by the main frame when there is one, so the dialog stays above it and
        // application-modal dialogs block it.
        JDialog dialog = new JDialog(getOwnerFrame(), title, modalityType);
        // The close box does nothing by itself, leaving each dialog's windowClosing listener to
        // choose between a handler, a cancel and a plain hide; JDialog's default hide-on-close
        // would skip them.
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        dialog.getContentPane().setLayout(new BorderLayout());

        return dialog;
    }

    private JTextArea createMessageTextArea(String message)
    {
        // A null message shows an empty area instead of failing.
        JTextArea textArea = new JTextArea(message == null ? "" : message);
        textArea.setEditable(false);
        textArea.setOpaque(false);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        textArea.setFocusable(false);
        // 36 columns fix the wrapping width, and with it the width the dialog packs to.
        textArea.setColumns(36);
        textArea.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // A wrapping text area knows its height only once it has a width
        textArea.setSize(textArea.getPreferredSize().width, Short.MAX_VALUE);

        return textArea;
    }

    private void showWindow(JDialog dialog)
    {
        // pack sizes the dialog from its content, including the text height set in
        // createMessageTextArea, before it is centred over its owner.
        dialog.pack();
        dialog.setLocationRelativeTo(dialog.getOwner());
        dialog.setVisible(true);
    }

    private void hideWindow(JDialog dialog)
    {
        // Null-tolerant, so a hide before any show, or a repeated hide, does no harm.
        if (dialog != null)
            dialog.dispose();
    }

    private JFrame getOwnerFrame()
    {
        MainActivity mainActivity = MainActivity.instance();

        // Null while MainActivity has no instance, which gives an unowned dialog.
        return mainActivity == null ? null : mainActivity.getFrame();
    }
}
