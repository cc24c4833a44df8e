/*
 * Callbacks that bracket a stream, with each point passed as frequency and amplitude.
 */
package com.talnelia.ssa.lib.managers.interfaces;

public interface IStreamReceiver {
	void onStreamBegin();
	void onStreamEnd();

	void receiveStreamData(long frequency, long amplitude);
}
