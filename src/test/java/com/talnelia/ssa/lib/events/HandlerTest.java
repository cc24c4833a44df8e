/*
 * Checks that messages sent to a Handler from another thread reach its callback on the Swing event
 * thread, in send order and with their data. It also checks that removeCallbacks cancels every
 * pending post of a runnable but not a post made after the call.
 */
package com.talnelia.ssa.lib.events;

import org.junit.jupiter.api.Test;

import javax.swing.SwingUtilities;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HandlerTest {

    @Test
    void deliversMessagesInOrderOnTheEventThreadWithTheirData() throws Exception {
        // Synchronized because the callback adds on the event thread while the test thread reads
        // the list.
        List<String> received = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch done = new CountDownLatch(3);
        Handler handler = new Handler(message -> {
            // A message sent without data still yields a Bundle whose key reads as null, as the
            // expected "2:true:null" shows.
            received.add(message.what + ":" + SwingUtilities.isEventDispatchThread() + ":" + message.getData().getString("key"));
            done.countDown();
            return true;
        });

        Thread sender = new Thread(() -> {
            Message first = handler.obtainMessage(1, 0, 0, null);
            Bundle bundle = new Bundle();
            bundle.putString("key", "a");
            first.setData(bundle);
            first.sendToTarget();
            handler.sendEmptyMessage(2);
            handler.sendMessage(handler.obtainMessage(3));
        });
        sender.start();

        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(List.of("1:true:a", "2:true:null", "3:true:null"), received);
    }

    @Test
    void removeCallbacksCancelsEveryPendingPostOfThatRunnable() throws Exception {
        Handler handler = new Handler();
        List<String> runs = Collections.synchronizedList(new ArrayList<>());
        Runnable debounced = () -> runs.add("debounced");
        CountDownLatch other = new CountDownLatch(1);

        // The 50 ms and 80 ms posts are both cancelled by the one removeCallbacks call; the 100 ms
        // post comes after it and stays.
        handler.postDelayed(debounced, 50);
        handler.postDelayed(debounced, 80);
        handler.removeCallbacks(debounced);
        handler.postDelayed(debounced, 100);
        // The 200 ms post marks the point by which the 100 ms post should already have run.
        handler.postDelayed(other::countDown, 200);

        assertTrue(other.await(5, TimeUnit.SECONDS));
        // An empty task on the event thread makes sure anything queued there before it has
        // finished before runs is read.
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals(List.of("debounced"), runs);
    }
}
