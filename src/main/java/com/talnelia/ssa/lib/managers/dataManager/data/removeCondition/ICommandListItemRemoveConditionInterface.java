/*
 * Predicate that CommandList applies to each entry; true means unlink it.
 */
package com.talnelia.ssa.lib.managers.dataManager.data.removeCondition;

import com.talnelia.ssa.lib.managers.dataManager.data.CommandListItem;

public interface ICommandListItemRemoveConditionInterface {
    boolean needRemove(CommandListItem commandListItem);
}
