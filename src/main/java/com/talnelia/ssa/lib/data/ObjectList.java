/*
 * Keeps ObjectListItem nodes in a doubly linked queue whose head and tail change only under one
 * lock. push links a node at either end, pop reads the head without unlinking it, and removeHead
 * drops it.
 */
package com.talnelia.ssa.lib.data;

public class ObjectList {
    /**
     * Any other insertType value appends at the tail.
     */
    private static final int INSERT_AT_HEAD = -1;

    protected ObjectListItem _head;

    protected ObjectListItem _tail;

    protected final Object _lock = new Object();

    public void push(ObjectListItem item, int insertType) {
        if (item == null) {
            return;
        }
        synchronized (_lock) {
            // An empty list makes the item both head and tail, whatever insertType says.
            if (_head == null) {
                item.prev = null;
                item.next = null;
                _head = item;
                _tail = item;
            } else if (insertType == INSERT_AT_HEAD) {
                item.prev = null;
                item.next = _head;
                _head.prev = item;
                _head = item;
            } else {
                item.prev = _tail;
                item.next = null;
                _tail.next = item;
                _tail = item;
            }
        }
    }

    public ObjectListItem pop() {
        synchronized (_lock) {
            return _head;
        }
    }

    public void removeHead() {
        synchronized (_lock) {
            if (_head == null) {
                return;
            }
            _head = _head.next;
            // Removing the last node also clears _tail, so the next push sees an empty list.
            if (_head == null) {
                _tail = null;
            } else {
                _head.prev = null;
            }
        }
    }
}
