/*
 * Delivers messages and delayed runnables on the Swing event thread. sendMessage queues the
 * Callback with invokeLater; without a Callback the message is dropped and false is returned.
 * postDelayed arms a one-shot Swing Timer per call and records it under its runnable, so
 * removeCallbacks can stop every pending timer of that runnable. A fired timer runs its runnable
 * only if it can still remove itself from that record.
 */
package com.talnelia.ssa.lib.events;

import javax.swing.SwingUtilities;
import javax.swing.Timer;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Handler implements Serializable {
    public interface Callback {
        boolean handleMessage(Message message);
    }

    private final transient Callback _callback;
    /**
     * Transient, so both are left null after deserialization and are created lazily by
     * getTimersLock.
     */
    private transient Map<Runnable, List<Timer>> _timers;
    private transient Object _timersLock;

    public Handler() {
        this(null);
    }

    public Handler(Callback callback) {
        _callback = callback;
    }

    public Message obtainMessage(int what) {
        Message message = new Message();
        message.what = what;
        message.setTarget(this);
        return message;
    }

    public Message obtainMessage(int what, int arg1, int arg2, Object obj) {
        Message message = obtainMessage(what);
        message.arg1 = arg1;
        message.arg2 = arg2;
        message.obj = obj;
        return message;
    }

    public boolean sendMessage(Message message) {
        if (_callback == null) {
            return false;
        }
        SwingUtilities.invokeLater(() -> _callback.handleMessage(message));
        return true;
    }

    public boolean sendEmptyMessage(int what) {
        return sendMessage(obtainMessage(what));
    }

    public boolean postDelayed(Runnable runnable, long delayMillis) {
        // Timer takes an int delay, so the long is clamped to 0..Integer.MAX_VALUE ms; e.g. -5
        // becomes 0.
        Timer timer = new Timer((int) Math.max(0, Math.min(delayMillis, Integer.MAX_VALUE)), null);
        timer.setRepeats(false);
        timer.addActionListener(e -> {
            // A timer that removeCallbacks already took out fails removeTimer, so its runnable is
            // skipped even if its event was already queued.
            if (removeTimer(runnable, timer)) {
                runnable.run();
            }
        });
        synchronized (getTimersLock()) {
            _timers.computeIfAbsent(runnable, r -> new ArrayList<>()).add(timer);
        }
        timer.start();
        return true;
    }

    public void removeCallbacks(Runnable runnable) {
        List<Timer> timers;
        synchronized (getTimersLock()) {
            // Timers are stopped outside the lock; removing the list first is what makes any of
            // their already-queued events skip the runnable.
            timers = _timers.remove(runnable);
        }
        if (timers != null) {
            for (Timer timer : timers) {
                timer.stop();
            }
        }
    }

    private boolean removeTimer(Runnable runnable, Timer timer) {
        synchronized (getTimersLock()) {
            List<Timer> timers = _timers.get(runnable);
            if (timers == null || !timers.remove(timer)) {
                return false;
            }
            if (timers.isEmpty()) {
                _timers.remove(runnable);
            }
            return true;
        }
    }

    /**
     * Synchronized on the Handler so the lock and the map are created only once per instance.
     */
    private synchronized Object getTimersLock() {
        if (_timersLock == null) {
            _timersLock = new Object();
            _timers = new HashMap<>();
        }
        return _timersLock;
    }
}
