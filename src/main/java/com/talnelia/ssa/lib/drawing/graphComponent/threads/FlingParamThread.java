/*
 * Runnable that carries a fling orientation and velocity in public fields set by the constructor.
 */
package com.talnelia.ssa.lib.drawing.graphComponent.threads;

public class FlingParamThread implements Runnable {
	
	public FlingParamThread(int orientation, double	velocity) {
		this.orientation  = orientation;
		this.velocity = velocity;
	}
	
	public int orientation;
	public double velocity;

	@Override
	public void run() {
	}
}
