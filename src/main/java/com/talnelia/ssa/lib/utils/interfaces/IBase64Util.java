/*
 * Contract for decoding a string into a byte array, left to implementers.
 */
package com.talnelia.ssa.lib.utils.interfaces;

public interface IBase64Util {
    byte[] decode(String value);
}
