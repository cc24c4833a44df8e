/*
 * Text label contract: size queries return float measures, and drawing is split into begin with a
 * color and a 4x4 projection matrix, draw at x and y, and end.
 */
package com.talnelia.ssa.lib.drawing.graphComponent.managers.interfaces;

public interface IFontLabelManager{
	float getHeight();
	float getCharHeight();
	float getLength(String text);
	float getTextWidth(String text);
	
	void begin(float color[], float uniformMatrix4x4Projection[]);
	void begin(float red, float green, float blue, float alpha, float uniformMatrix4x4Projection[]);
	
	void draw(String text, double x, double y);
	
	void end();
}
