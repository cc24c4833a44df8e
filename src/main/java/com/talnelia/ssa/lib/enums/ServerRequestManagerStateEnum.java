/*
 * Six constants naming states, such as waiting, update checks and device registration.
 */
package com.talnelia.ssa.lib.enums;

public enum ServerRequestManagerStateEnum
{
    WAIT,
    CHECK_DEVICE_STATE,
    CHECK_FOR_UPDATE,
    CHECK_FOR_UPDATE_ON_START,
    DEVICE_REGISTRATION,
    WAIT_PROGRAM
}
