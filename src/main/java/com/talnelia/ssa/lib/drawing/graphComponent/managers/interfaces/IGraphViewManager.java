/*
 * One method that receives a filled RenderingBuffer to refresh the view.
 */
package com.talnelia.ssa.lib.drawing.graphComponent.managers.interfaces;

import com.talnelia.ssa.lib.drawing.renderingBuffer.RenderingBuffer;

public interface IGraphViewManager {
	void update(RenderingBuffer renderingBuffer);
}
