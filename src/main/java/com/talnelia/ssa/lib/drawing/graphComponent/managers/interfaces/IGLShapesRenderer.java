/*
 * Draws the shape model types that RenderingBuffer holds: plain polygon lines, graph curves,
 * marker figures and polygon arrays. Each call takes a 4x4 projection matrix, and there is one
 * method per model type.
 */
package com.talnelia.ssa.lib.drawing.graphComponent.managers.interfaces;

import com.talnelia.ssa.lib.drawing.shapes.GraphPolygonLineModel;
import com.talnelia.ssa.lib.drawing.shapes.MarkerPolygonFigureModel;
import com.talnelia.ssa.lib.drawing.shapes.PolygonArrayModel;
import com.talnelia.ssa.lib.drawing.shapes.PolygonLineModel;

public interface IGLShapesRenderer {
	void drawPolygonLineModel(float uniformMatrix4x4Projection[], PolygonLineModel polygonLineModel);
	void drawGraphPolygonLineModel(float uniformMatrix4x4Projection[], GraphPolygonLineModel polygonLineModel);
	void drawMarkerPolygonFigureModel(float uniformMatrix4x4Projection[], MarkerPolygonFigureModel polygonFigureModel);	
	void drawPolygonArrayModel(float uniformMatrix4x4Projection[], PolygonArrayModel polygonArrayModel);
}
