/*
 * Bluetooth data provider: adds connecting and disconnecting by address, a connection-complete
 * handler, connection-state handlers and a stream data manager to the shared write and isConnected
 * contract.
 */
package com.talnelia.ssa.lib.managers.interfaces;

import com.talnelia.ssa.lib.events.Handler;

public interface IBluetoothDataProvider extends IDataProvider {
	void setConnectionStatusChangedHandler(Handler connectionStatusChangedHandler);
	void initConnectionStateHandler(Handler connectionStateHandler);
	void initStreamDataManager(IStreamDataManager streamDataManager);

	void connect(String address, Handler connectionCompleteHandler);
	void disconnect(String address);
	void disconnect();

	boolean isEnabled();
	boolean isBluetoothDeviceConnected(String address);
}
