/*
 * Compares server messages by their sended value, with the arguments swapped so the larger value
 * sorts first.
 */
package com.talnelia.ssa.lib.utils.comparators;

import com.talnelia.ssa.lib.entries.ServerMessage;

import java.util.Comparator;

/** Newest message first; null entries last. */
public class ServerMessageComparator implements Comparator<ServerMessage> {
    @Override
    public int compare(ServerMessage message, ServerMessage otherMessage) {
        if (message == null || otherMessage == null) {
            // Two nulls compare equal; a null on either side sorts after the other message.
            return (message == null) ? ((otherMessage == null) ? 0 : 1) : -1;
        }
        return Long.compare(otherMessage.sended, message.sended);
    }
}
