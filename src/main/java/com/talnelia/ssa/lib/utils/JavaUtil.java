package com.talnelia.ssa.lib.utils;

import javax.swing.Timer;

public class JavaUtil {
    private JavaUtil() {
    }

    /** Runs the runnable once on the Swing event thread after the delay. */
    public static void postDelayed(Runnable runnable, long delayMillis) {
        Timer timer = new Timer((int) Math.max(0, Math.min(delayMillis, Integer.MAX_VALUE)), e -> runnable.run());
        timer.setRepeats(false);
        timer.start();
    }
}
