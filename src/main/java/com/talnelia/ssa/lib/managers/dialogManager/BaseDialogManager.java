/*
 * Queues dialog requests as DialogModel objects in an ObjectList and shows them one at a time
 * through abstract methods that subclasses implement. Each public show method fills a model and
 * calls pushDialog, which adds it and tries openNextDialog. openNextDialog looks at the model
 * returned by pop and does nothing if dialogs are locked, the list is empty or that model is
 * already in progress. Subclasses must call onDialogClosed when a dialog is dismissed, so that the
 * model is removed and the next one opened.
 */
package com.talnelia.ssa.lib.managers.dialogManager;

import com.talnelia.ssa.lib.data.ObjectList;
import com.talnelia.ssa.lib.drawing.graphComponent.managers.interfaces.IDialogManager;
import com.talnelia.ssa.lib.events.Handler;
import com.talnelia.ssa.lib.managers.StringManager;
import com.talnelia.ssa.lib.managers.dialogManager.enums.DialogModelTypeEnum;
import com.talnelia.ssa.lib.utils.JavaUtil;

public abstract class BaseDialogManager implements IDialogManager
{
    /**
     * Holds pending and shown dialogs; the model returned by pop is treated as the current one,
     * and removeHead discards it once it is closed.
     */
    private final ObjectList _dialogsList;

    public BaseDialogManager()
    {
        _dialogsList = new ObjectList();
    }

    @Override
    public void showDialog(String title, String message, String positiveButtonText, Handler positiveButtonClickHandler)
    {
        DialogModel dialogModel = new DialogModel();

        dialogModel.type = DialogModelTypeEnum.ONE_WAY_DIALOG;
        dialogModel.title = title;
        dialogModel.message = message;
        dialogModel.positiveButtonText = positiveButtonText;
        dialogModel.positiveButtonClickHandler = positiveButtonClickHandler;

        pushDialog(dialogModel);
    }

    @Override
    public void showDialog(String title, String message, String positiveButtonText, String negativeButtonText, Handler positiveButtonClickHandler, Handler negativeButtonClickHandler)
    {
        DialogModel dialogModel = new DialogModel();

        dialogModel.type = DialogModelTypeEnum.TWO_WAY_DIALOG;
        dialogModel.title = title;
        dialogModel.message = message;
        dialogModel.positiveButtonText = positiveButtonText;
        dialogModel.negativeButtonText = negativeButtonText;
        dialogModel.positiveButtonClickHandler = positiveButtonClickHandler;
        dialogModel.negativeButtonClickHandler = negativeButtonClickHandler;

        pushDialog(dialogModel);
    }

    @Override
    public void showDialog(String title, String message, String positiveButtonText, String neutralButtonText, String negativeButtonText, Handler positiveButtonClickHandler, Handler neutralButtonClickHandler, Handler negativeButtonClickHandler)
    {
        DialogModel dialogModel = new DialogModel();

        dialogModel.type = DialogModelTypeEnum.THREE_WAY_DIALOG;
        dialogModel.title = title;
        dialogModel.message = message;
        dialogModel.positiveButtonText = positiveButtonText;
        dialogModel.neutralButtonText = neutralButtonText;
        dialogModel.negativeButtonText = negativeButtonText;
        dialogModel.positiveButtonClickHandler = positiveButtonClickHandler;
        dialogModel.neutralButtonClickHandler = neutralButtonClickHandler;
        dialogModel.negativeButtonClickHandler = negativeButtonClickHandler;

        pushDialog(dialogModel);
    }

    @Override
    public void showDiagnosticsDialog(String title, String buttonText, Handler onButtonClickHandler)
    {
        DialogModel dialogModel = new DialogModel();

        // No message is set; the diagnostics dialog carries only a title and one button.
        dialogModel.type = DialogModelTypeEnum.DIAGNOSTIC_DIALOG;
        dialogModel.title = title;
        dialogModel.positiveButtonText = buttonText;
        dialogModel.positiveButtonClickHandler = onButtonClickHandler;

        pushDialog(dialogModel);
    }

    @Override
    public void showErrorDialog(String errorMessage)
    {
        DialogModel dialogModel = new DialogModel();

        dialogModel.type = DialogModelTypeEnum.ERROR_DIALOG;
        // Title and button text come from StringManager by key, so only the message varies per
        // call.
        dialogModel.title = StringManager.instance().getString("error_dialog_title");
        dialogModel.message = errorMessage;
        dialogModel.positiveButtonText = StringManager.instance().getString("error_dialog_button_text");

        pushDialog(dialogModel);
    }

    @Override
    public void showNeedInternetDialog()
    {
        DialogModel dialogModel = new DialogModel();

        dialogModel.type = DialogModelTypeEnum.NEED_INTERNET_DIALOG;
        // Every text is looked up by key; the caller supplies none.
        dialogModel.title = StringManager.instance().getString("error_dialog_title");
        dialogModel.message = StringManager.instance().getString("error_dialog_need_internet_error_text");
        dialogModel.positiveButtonText = StringManager.instance().getString("error_dialog_button_text");

        pushDialog(dialogModel);
    }

    protected void pushDialog(DialogModel dialogModel)
    {
        // The model is added before openNextDialog runs, so a request made while another dialog is
        // open or while dialogs are locked waits in the list.
        _dialogsList.push(dialogModel, 1);

        openNextDialog();
    }

    /**
     * Subclasses display the given model; openNextDialog has already marked it inProgress before
     * calling any of these.
     */
    public abstract void showOneWayDialog(DialogModel dialogModel);

    public abstract void showTwoWayDialog(DialogModel dialogModel);

    public abstract void showThreeWayDialog(DialogModel dialogModel);

    public abstract void showDiagnosticsDialog(DialogModel dialogModel);

    public abstract void showErrorDialog(DialogModel dialogModel);

    public abstract void showNeedInternetDialog(DialogModel dialogModel);

    public abstract void showDialog(DialogModel dialogModel);

    /**
     * While true, openNextDialog returns at once and new dialogs only accumulate in the list.
     */
    private boolean _dialogsLocked;

    public void lockDialogs()
    {
        _dialogsLocked = true;
    }

    public void unLockDialogs()
    {
        _dialogsLocked = false;

        // Reopening is deferred through JavaUtil.postDelayed with a 1000L delay, so dialogs pushed
        // while locked appear only when that callback runs.
        JavaUtil.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                openNextDialog();
            }
        }, 1000L);
    }

    private void openNextDialog()
    {
        if (_dialogsLocked)
        {
            return;
        }

        DialogModel dialogModel = (DialogModel) _dialogsList.pop();

        if (dialogModel == null)
        {
            return;
        }

        // Keeps the dialog that is already open from being shown again when another request
        // arrives.
        if (dialogModel.inProgress)
        {
            return;
        }

        // Marked before dispatch, so any openNextDialog call made during display sees it as in
        // progress.
        dialogModel.inProgress = true;

        switch (dialogModel.type)
        {
            case DialogModelTypeEnum.ONE_WAY_DIALOG:
                showOneWayDialog(dialogModel);
                break;

            case DialogModelTypeEnum.TWO_WAY_DIALOG:
                showTwoWayDialog(dialogModel);
                break;

            case DialogModelTypeEnum.THREE_WAY_DIALOG:
                showThreeWayDialog(dialogModel);
                break;

            case DialogModelTypeEnum.DIAGNOSTIC_DIALOG:
                showDiagnosticsDialog(dialogModel);
                break;

            case DialogModelTypeEnum.ERROR_DIALOG:
                showErrorDialog(dialogModel);
                break;

            case DialogModelTypeEnum.NEED_INTERNET_DIALOG:
                showNeedInternetDialog(dialogModel);
                break;

            // Types without a case here, such as the progress types 6 to 9, go to the generic
            // showDialog(DialogModel).
            default:
                showDialog(dialogModel);
                break;
        }
    }

    /**
     * Expects the closed dialog to be the one pop returns: it clears that model's flag, removes it
     * with removeHead and opens the next one. An empty list makes this a no-op.
     */
    protected void onDialogClosed()
    {
        DialogModel dialogModel = (DialogModel) _dialogsList.pop();

        if (dialogModel == null)
        {
            return;
        }
        dialogModel.inProgress = false;

        _dialogsList.removeHead();

        openNextDialog();
    }

    /**
     * Empties the list by clearing and removing the model pop returns until it yields null, then
     * unlocks; no dialog is opened or scheduled afterwards.
     */
    protected void closeAllDialogs()
    {
        DialogModel dialogModel = (DialogModel) _dialogsList.pop();

        while (dialogModel != null)
        {
            dialogModel.inProgress = false;
            _dialogsList.removeHead();

            dialogModel = (DialogModel) _dialogsList.pop();
        }

        _dialogsLocked = false;
    }
}
