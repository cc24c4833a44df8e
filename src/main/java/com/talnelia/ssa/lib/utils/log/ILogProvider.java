/*
 * Sink that Log forwards info messages and throwables to.
 */
package com.talnelia.ssa.lib.utils.log;

public interface ILogProvider {
    void i(String tag, String msg);

    void e(String tag, Throwable t);
}
