/*
 * A doubly linked list of command entries, built on the inherited head, tail and lock fields, that
 * can unlink either every entry or only the stream entries that are not yet receiving a response.
 * Both public methods hand off to one private walk, which takes the lock and decides for each
 * entry through an optional condition object. A null condition means every entry is removed.
 */
package com.talnelia.ssa.lib.managers.dataManager.data;

import com.talnelia.ssa.lib.data.ObjectList;
import com.talnelia.ssa.lib.managers.dataManager.data.removeCondition.CommandListItemRemoveStreamCommandsConditionInterface;
import com.talnelia.ssa.lib.managers.dataManager.data.removeCondition.ICommandListItemRemoveConditionInterface;

public class CommandList extends ObjectList {
    /**
     * A single condition instance, created once and reused by every removeStreamCommands call.
     */
    private CommandListItemRemoveStreamCommandsConditionInterface _removeStreamCommandsInterface;

    public CommandList(){
        super();
        _removeStreamCommandsInterface = new CommandListItemRemoveStreamCommandsConditionInterface();
    }

    public void removeAllCommands(){
        removeCommands(null);
    }

    public void removeStreamCommands() { removeCommands(_removeStreamCommandsInterface);}

    /**
     * Walks from head to tail, unlinking the entries that match. Example: with A, B, C and only B
     * matching, A.next becomes C and C.prev becomes A. The walk then moves on to C through B.next,
     * which unlinking leaves set.
     */
    private void removeCommands(ICommandListItemRemoveConditionInterface conditionInterface) {
        if (_head == null) {
            return;
        }
        synchronized (_lock) {
            CommandListItem currentItem = null;
            // Uses exact class comparison. A head whose class is none of the three listed leaves
            // currentItem null, so the method returns without removing anything.
            if (_head.getClass() == StreamCommandListItem.class) {
                currentItem = (StreamCommandListItem) _head;
            } else if (_head.getClass() == CommandListItem.class) {
                currentItem = (CommandListItem) _head;
            } else if (_head.getClass() == BinCommandListItem.class) {
                currentItem = (BinCommandListItem) _head;
            }

            if (currentItem == null) return;

            while (currentItem != null) {

                if (conditionInterface == null || conditionInterface.needRemove(currentItem)) {
                    // Removing the first entry makes its successor the new head with no
                    // predecessor. Removing the only entry empties the list.
                    if (currentItem.prev == null) {
                        if (currentItem.next == null) {
                            _head = null;
                            _tail = null;
                        } else {
                            _head = currentItem.next;
                            _head.prev = null;
                        }
                    } else if (currentItem.next == null) {
                        currentItem.prev.next = null;
                        _tail = currentItem.prev;
                    } else {
                        currentItem.prev.next = currentItem.next;
                        currentItem.next.prev = currentItem.prev;
                    }
                }

                if (currentItem.next != null) {
                    if (currentItem.next.getClass() == StreamCommandListItem.class) {
                        currentItem = (StreamCommandListItem) currentItem.next;
                    } else if (currentItem.next.getClass() == CommandListItem.class) {
                        currentItem = (CommandListItem) currentItem.next;
                    } else if (currentItem.next.getClass() == BinCommandListItem.class) {
                        currentItem = (BinCommandListItem) currentItem.next;
                    }
                } else {
                    currentItem = null;
                }

            }
        }
    }
}
