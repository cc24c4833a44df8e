/*
 * Runnable that carries spring parameters in public fields: orientation, stepped flag, algorithm
 * code, new minimum and new scale factor, each copied from the constructor arguments.
 */
package com.talnelia.ssa.lib.drawing.graphComponent.threads;

public class SpringParamThread implements Runnable {
	
	public SpringParamThread(int orientation, boolean stepped, int algorithm, long newMin, double newScaleFactor) {
		this.orientation = orientation;
		this.stepped = stepped;
		this.algorithm = algorithm;
		this.newMin = newMin;
		this.newScaleFactor = newScaleFactor;
	}
	
	public int algorithm;
	public boolean stepped;
	public int orientation;
	public long newMin;
	public double newScaleFactor;

	@Override
	public void run() {
	}
}
