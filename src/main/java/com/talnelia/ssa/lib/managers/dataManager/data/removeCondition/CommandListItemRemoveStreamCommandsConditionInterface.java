/*
 * Condition that selects stream entries for removal, keeping any whose response is still being
 * received.
 */
package com.talnelia.ssa.lib.managers.dataManager.data.removeCondition;

import com.talnelia.ssa.lib.managers.dataManager.data.CommandListItem;
import com.talnelia.ssa.lib.managers.dataManager.data.StreamCommandListItem;

public class CommandListItemRemoveStreamCommandsConditionInterface implements ICommandListItemRemoveConditionInterface {
    @Override
    public boolean needRemove(CommandListItem commandListItem) {
        // Uses an exact class match, so plain entries, binary entries and any subclass of
        // StreamCommandListItem all return false.
        if (commandListItem.getClass() == StreamCommandListItem.class) {
            StreamCommandListItem streamCommandListItem = (StreamCommandListItem) commandListItem;
            return !streamCommandListItem.inResponseReceiving;
        }

        return false;
    }
}
