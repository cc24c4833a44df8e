/*
 * USB data provider: connect and disconnect take no address, plus a stream data manager and a
 * connection-state handler.
 */
package com.talnelia.ssa.lib.managers.interfaces;

import com.talnelia.ssa.lib.events.Handler;

public interface IUsbDataProvider extends IDataProvider {
	void initStreamDataManager(IStreamDataManager streamDataManager);
	void initUsbConnectionStateHandler(Handler connectionStateHandler);

	void connect();
	void disconnect();

	boolean isEnabled();
}
