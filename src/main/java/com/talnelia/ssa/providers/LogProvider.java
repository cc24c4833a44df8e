/*
 * Writes log lines to the console: info messages to standard output, and errors with their stack
 * traces to standard error.
 */
package com.talnelia.ssa.providers;

import com.talnelia.ssa.lib.utils.log.ILogProvider;

public class LogProvider implements ILogProvider
{
    @Override
    public void i(String tag, String msg)
    {
        System.out.println(tag + ": " + msg);
    }

    @Override
    public void e(String tag, Throwable t)
    {
        // Locking System.err keeps the header line and the stack trace together against other
        // writers that also lock it.
        synchronized (System.err)
        {
            System.err.println(tag + ": " + t);
            t.printStackTrace(System.err);
        }
    }
}
