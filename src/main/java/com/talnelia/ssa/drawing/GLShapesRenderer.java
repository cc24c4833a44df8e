/*
 * Draws the graph's line, marker and rectangle models with fixed-function GL2 client vertex
 * arrays. Every draw goes through begin, which loads the caller's projection, resets the
 * modelview, enables alpha blending and binds the model's vertex buffer; it then issues
 * glDrawArrays, and end disables the vertex array. A call draws nothing when the matrix, the model
 * or its buffer is null, no context is current on the thread, or the context is not GL2.
 */
package com.talnelia.ssa.drawing;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLContext;
import com.jogamp.opengl.fixedfunc.GLMatrixFunc;
import com.jogamp.opengl.fixedfunc.GLPointerFunc;
import com.talnelia.ssa.lib.drawing.graphComponent.managers.interfaces.IGLShapesRenderer;
import com.talnelia.ssa.lib.drawing.shapes.GraphPolygonLineModel;
import com.talnelia.ssa.lib.drawing.shapes.MarkerPolygonFigureModel;
import com.talnelia.ssa.lib.drawing.shapes.PolygonArrayModel;
import com.talnelia.ssa.lib.drawing.shapes.PolygonLineModel;

import java.nio.FloatBuffer;
import java.util.ArrayList;

/**
 * Draws the shape models from their vertex buffers with client vertex arrays (GL2 compatibility profile),
 * in the context that is current on the calling (drawing) thread. The models' unused vertices are zero,
 * so drawing a model's whole capacity adds only empty primitives.
 */
public class GLShapesRenderer implements IGLShapesRenderer {

    /**
     * Two triangles, which make one rectangle.
     */
    private static final int VERTICES_PER_FIGURE = 6;

    @Override
    public void drawPolygonLineModel(float[] uniformMatrix4x4Projection, PolygonLineModel polygonLineModel) {
        drawModel(uniformMatrix4x4Projection, polygonLineModel, GL.GL_LINES);
    }

    @Override
    public void drawGraphPolygonLineModel(float[] uniformMatrix4x4Projection, GraphPolygonLineModel polygonLineModel) {
        drawModel(uniformMatrix4x4Projection, polygonLineModel, GL.GL_LINES);
    }

    @Override
    public void drawMarkerPolygonFigureModel(float[] uniformMatrix4x4Projection, MarkerPolygonFigureModel polygonFigureModel) {
        drawModel(uniformMatrix4x4Projection, polygonFigureModel, GL.GL_TRIANGLES);
    }

    @Override
    public void drawPolygonArrayModel(float[] uniformMatrix4x4Projection, PolygonArrayModel polygonArrayModel) {
        GL2 gl = begin(uniformMatrix4x4Projection, polygonArrayModel);
        if (gl == null)
            return;

        // one colour a rectangle: figure i is vertices 6i..6i+5
        ArrayList<Integer> colors = polygonArrayModel.getColors();
        // Bounded by both lists, e.g. 3 colours and 24 vertices give min(3, 4) = 3, so the fourth
        // rectangle is not drawn.
        int figureCount = Math.min(colors.size(), polygonArrayModel.getVertexCount() / VERTICES_PER_FIGURE);
        for (int i = 0; i < figureCount; i++) {
            int color = colors.get(i);
            // Unpacks an ARGB int, e.g. 0x80FF0000 gives red 1, green 0, blue 0 and alpha 128/255,
            // about 0.5.
            gl.glColor4f(((color >> 16) & 0xFF) / 255f, ((color >> 8) & 0xFF) / 255f, (color & 0xFF) / 255f, ((color >> 24) & 0xFF) / 255f);
            gl.glDrawArrays(GL.GL_TRIANGLES, i * VERTICES_PER_FIGURE, VERTICES_PER_FIGURE);
        }

        end(gl);
    }

    private void drawModel(float[] matrix, PolygonLineModel model, int mode) {
        GL2 gl = begin(matrix, model);
        if (gl == null)
            return;

        float[] color = model.getFloatColor();
        gl.glColor4f(color[0], color[1], color[2], color[3]);
        gl.glLineWidth(model.getLineWidth());
        // In line mode each consecutive pair of vertices is one segment, so an odd last vertex
        // draws nothing.
        gl.glDrawArrays(mode, 0, model.getVertexCount());

        end(gl);
    }

    private GL2 begin(float[] matrix, PolygonLineModel model) {
        GLContext context = GLContext.getCurrent();
        if (matrix == null || model == null || model.getVertexBuffer() == null || context == null || !context.getGL().isGL2())
            return null;

        GL2 gl = context.getGL().getGL2();

        gl.glMatrixMode(GLMatrixFunc.GL_PROJECTION);
        gl.glLoadMatrixf(matrix, 0);
        gl.glMatrixMode(GLMatrixFunc.GL_MODELVIEW);
        // Identity modelview, so the vertices are transformed only by the given matrix.
        gl.glLoadIdentity();

        gl.glEnable(GL.GL_BLEND);
        gl.glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);

        // The duplicate shares the data but has its own position, so rewinding it to 0 leaves the
        // model's buffer position untouched.
        FloatBuffer vertices = model.getVertexBuffer().duplicate();
        vertices.position(0);
        gl.glEnableClientState(GLPointerFunc.GL_VERTEX_ARRAY);
        gl.glVertexPointer(PolygonLineModel.COORDINATES_PER_VERTEX, GL.GL_FLOAT, model.getVertexStride(), vertices);

        return gl;
    }

    private void end(GL2 gl) {
        // Blending stays enabled after the draw; only the vertex array state is undone.
        gl.glDisableClientState(GLPointerFunc.GL_VERTEX_ARRAY);
    }
}
