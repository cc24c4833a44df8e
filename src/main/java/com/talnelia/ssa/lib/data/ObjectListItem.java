/*
 * Node links that ObjectList rewrites on each push and head removal.
 */
package com.talnelia.ssa.lib.data;

public class ObjectListItem {
    public ObjectListItem prev;

    public ObjectListItem next;

    public boolean inProgress;
}
