/*
 * Common device-link contract: write bytes for a device type, report connection.
 */
package com.talnelia.ssa.lib.managers.interfaces;

public interface IDataProvider {
	void write(int deviceType, boolean streamCommand, byte[] message);

	boolean isConnected();
}
