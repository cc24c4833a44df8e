/*
 * Static logging front that forwards each call to the one provider set by initLogProvider; before
 * that, every message is dropped without error.
 */
package com.talnelia.ssa.lib.utils.log;

public class Log {
    private static volatile ILogProvider _logProvider;

    private Log() {
    }

    public static void initLogProvider(ILogProvider logProvider) {
        _logProvider = logProvider;
    }

    public static void i(String tag, String msg) {
        // A local copy of the volatile field keeps the check and the call on one provider.
        ILogProvider logProvider = _logProvider;
        if (logProvider != null) {
            logProvider.i(tag, msg);
        }
    }

    public static void e(String tag, Throwable t) {
        ILogProvider logProvider = _logProvider;
        if (logProvider != null) {
            logProvider.e(tag, t);
        }
    }
}
