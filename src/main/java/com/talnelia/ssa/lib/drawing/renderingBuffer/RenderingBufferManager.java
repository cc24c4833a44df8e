/*
 * Rotates three RenderingBuffer objects between filling and drawing using each buffer's state: 0
 * free, 1 being filled, 2 ready, 3 being drawn. beginBufferUpdate and endBufferUpdate bracket
 * filling a free buffer, and beginBufferDraw and endBufferDraw bracket drawing the ready one.
 * Every search and state change happens under one lock, while buffer contents are handled outside
 * it. A buffer in state 3 is never handed out for filling.
 */
package com.talnelia.ssa.lib.drawing.renderingBuffer;

import com.talnelia.ssa.lib.managers.SettingsManager;

import java.util.ArrayList;

public class RenderingBufferManager {	
	private final Object _lock = new Object();
	
	private ArrayList<RenderingBuffer> _renderingBuffers;
	
	public RenderingBufferManager(SettingsManager settingsManager) {
		synchronized(_lock) {
			_renderingBuffers = new ArrayList<RenderingBuffer>();
		
			RenderingBuffer renderingBuffer1 = new RenderingBuffer(settingsManager);
			RenderingBuffer renderingBuffer2 = new RenderingBuffer(settingsManager);
			RenderingBuffer renderingBuffer3 = new RenderingBuffer(settingsManager);
			
			_renderingBuffers.add(renderingBuffer1);
			_renderingBuffers.add(renderingBuffer2);
			_renderingBuffers.add(renderingBuffer3);
		}
	}
	
	public void init() {
		synchronized(_lock) {
			for (int i = 0; i < _renderingBuffers.size(); i++) {
				RenderingBuffer renderingBuffer = (RenderingBuffer)_renderingBuffers.get(i);
				renderingBuffer.init();
			}
		}
	}
	
	/**
	 * Claims the first ready buffer (state 2) by setting it to 3. Returns null when none is ready,
	 * for example before the first endBufferUpdate.
	 */
	public RenderingBuffer beginBufferDraw() {
		synchronized(_lock) {
			if ((_renderingBuffers == null)
				||
				(_renderingBuffers.size() == 0)) return null;
			
			RenderingBuffer resultRenderingBuffer = null;
	
			for (int i = 0; i < _renderingBuffers.size() && resultRenderingBuffer == null; i++) {
				RenderingBuffer renderingBuffer = (RenderingBuffer)_renderingBuffers.get(i);
				if (renderingBuffer != null) {
					if (renderingBuffer.getState() == 2) {
						resultRenderingBuffer = renderingBuffer;
					}
				}
			}
			if (resultRenderingBuffer == null) return null;
			
			resultRenderingBuffer.setState(3);
			
			return resultRenderingBuffer;	
		}
	}
	
	/**
	 * Releases the buffer being drawn. If another buffer became ready in the meantime, this one is
	 * freed (0); otherwise it goes back to ready (2), so the next beginBufferDraw draws the same
	 * frame again. Example: A=3, B=0, C=2 leaves A=0.
	 */
	public void endBufferDraw() {
		synchronized(_lock) {
			if (_renderingBuffers.size() == 0) return;
			boolean haveBufferReadyToDraw = false;

			for (int i = 0; i < _renderingBuffers.size() && !haveBufferReadyToDraw; i++) {
				RenderingBuffer renderingBuffer = (RenderingBuffer)_renderingBuffers.get(i);
				haveBufferReadyToDraw = renderingBuffer.getState() == 2;
			}
			
			for (int i = 0; i < _renderingBuffers.size(); i++) {
				RenderingBuffer renderingBuffer = (RenderingBuffer)_renderingBuffers.get(i);
	    	    int state = renderingBuffer.getState();
				
				if (state == 3) {
					if (haveBufferReadyToDraw) {
						renderingBuffer.setState(0);
					}
					else {
						renderingBuffer.setState(2);
					}
					return;
				}			
			}
		}
	}	
	
	/**
	 * Claims the first free buffer by setting it to 1; returns null when no buffer is in state 0.
	 */
	public RenderingBuffer beginBufferUpdate() {
		synchronized(_lock) {
			if ((_renderingBuffers == null)
				||
				(_renderingBuffers.size() == 0)) return null;
			
			RenderingBuffer resultRenderingBuffer = null;
	
			for (int i = 0; i < _renderingBuffers.size() && resultRenderingBuffer == null; i++) {
				RenderingBuffer renderingBuffer = (RenderingBuffer)_renderingBuffers.get(i);				
				if (renderingBuffer.getState() == 0) {
					resultRenderingBuffer = renderingBuffer;
				}
			}
			if (resultRenderingBuffer == null) return null;
			
			resultRenderingBuffer.setState(1);
			
			return resultRenderingBuffer;
		}
	}
	
	/**
	 * Publishes the filled buffer. Any older ready buffer that was never drawn is freed first, and
	 * then every buffer in state 1 becomes 2. This order stops the new buffer from being freed at
	 * once. Example: A=3, B=2, C=1 becomes A=3, B=0, C=2.
	 */
	public void endBufferUpdate() {
		synchronized(_lock) {
			if (_renderingBuffers.size() == 0) return;
			
			for (int i = 0; i < _renderingBuffers.size(); i++) {
				RenderingBuffer renderingBuffer = (RenderingBuffer)_renderingBuffers.get(i);
				if (renderingBuffer.getState() == 2) renderingBuffer.setState(0);
			}
			
			for (int i = 0; i < _renderingBuffers.size(); i++) {
				RenderingBuffer renderingBuffer = (RenderingBuffer)_renderingBuffers.get(i);
				if (renderingBuffer.getState() == 1) {
					renderingBuffer.setState(2);
				}			
			}
		}
	}
}
