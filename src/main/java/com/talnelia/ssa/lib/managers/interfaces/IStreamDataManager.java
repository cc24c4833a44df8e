/*
 * Takes raw device response bytes; providers get one through initStreamDataManager.
 */
package com.talnelia.ssa.lib.managers.interfaces;

public interface IStreamDataManager {
	void processDeviceResponse(byte[] data);
}
