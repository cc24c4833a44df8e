/*
 * Int status codes for a connection outcome: success 0, failure 1, disconnected 2.
 */
package com.talnelia.ssa.lib.managers.dataManager.enums;

public class DataManagerConnectionStatusEnum {
    public static final int CONNECTION_SUCCESS = 0;
    public static final int CONNECTION_FAIL = 1;
    public static final int DISCONNECTED = 2;
}
