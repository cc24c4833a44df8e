package com.talnelia.ssa.lib.utils;

public class MathUtil {
    private MathUtil() {
    }

    /** Rounds half-up to the given number of decimal places. */
    public static double round(double value, int places) {
        double factor = Math.pow(10, places);
        return Math.round(value * factor) / factor;
    }
}
