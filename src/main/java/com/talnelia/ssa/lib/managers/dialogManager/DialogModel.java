/*
 * Holds one queued dialog request for BaseDialogManager; button fields that its type does not use
 * stay null.
 */
package com.talnelia.ssa.lib.managers.dialogManager;

import com.talnelia.ssa.lib.data.ObjectListItem;
import com.talnelia.ssa.lib.events.Handler;

public class DialogModel extends ObjectListItem
{
    public String title;

    public String message;

    public String positiveButtonText;

    public String neutralButtonText;

    public String negativeButtonText;

    public Handler positiveButtonClickHandler;

    public Handler neutralButtonClickHandler;

    public Handler negativeButtonClickHandler;

    /**
     * One of the DialogModelTypeEnum constants.
     */
    public int type;
}
