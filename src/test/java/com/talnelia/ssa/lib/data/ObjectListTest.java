package com.talnelia.ssa.lib.data;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

class ObjectListTest {

    @Test
    void appendsAtTailInsertsAtHeadAndPopPeeksTheHead() {
        ObjectList list = new ObjectList();
        ObjectListItem first = new ObjectListItem();
        ObjectListItem second = new ObjectListItem();
        ObjectListItem priority = new ObjectListItem();

        list.push(first, 1);
        list.push(second, 1);
        list.push(priority, -1);

        assertSame(priority, list.pop());
        assertSame(priority, list.pop());
        assertSame(first, priority.next);
        assertSame(second, first.next);

        list.removeHead();
        assertSame(first, list.pop());
        assertNull(list.pop().prev);
        list.removeHead();
        list.removeHead();
        assertNull(list.pop());

        list.push(second, 1);
        assertSame(second, list.pop());
    }
}
