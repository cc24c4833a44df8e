package com.talnelia.ssa.drawing;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GLContext;
import com.jogamp.opengl.util.awt.TextRenderer;
import com.talnelia.ssa.lib.drawing.graphComponent.managers.interfaces.IFontLabelManager;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;

/**
 * Text of one font. The metrics come from the AWT font, so they can be asked on any thread and before the GL
 * surface exists; the text is drawn with JOGL's TextRenderer in the GL context it was made for.
 * A label's position (x, y) is the lower-left corner of a box getHeight() tall, in pixels with y up.
 */
public class FontLabelManager implements IFontLabelManager {

    private final Font _font;
    private final FontRenderContext _fontRenderContext = new FontRenderContext(null, true, true);
    private final float _height;
    private final float _descent;

    private TextRenderer _textRenderer;
    private boolean _rendering;

    public FontLabelManager(Font font) {
        _font = font;

        LineMetrics lineMetrics = font.getLineMetrics("0", _fontRenderContext);
        _height = lineMetrics.getAscent() + lineMetrics.getDescent();
        _descent = lineMetrics.getDescent();
    }

    /**
     * Makes the text renderer for the GL context current on this thread, dropping one made for an earlier context.
     */
    public void initGL() {
        disposeGL();
        _textRenderer = new TextRenderer(_font, true, true);
    }

    public void disposeGL() {
        if (_textRenderer != null) {
            _textRenderer.dispose();
            _textRenderer = null;
        }
    }

    @Override
    public float getHeight() {
        return _height;
    }

    /**
     * A character cell is a line tall.
     */
    @Override
    public float getCharHeight() {
        return _height;
    }

    @Override
    public float getLength(String text) {
        if (text == null || text.isEmpty())
            return 0;

        return (float) _font.getStringBounds(text, _fontRenderContext).getWidth();
    }

    @Override
    public float getTextWidth(String text) {
        return getLength(text);
    }

    @Override
    public void begin(float[] color, float[] uniformMatrix4x4Projection) {
        begin(color[0], color[1], color[2], color[3], uniformMatrix4x4Projection);
    }

    /**
     * TextRenderer sets its own pixel projection over the viewport, which is the one the matrix describes.
     */
    @Override
    public void begin(float red, float green, float blue, float alpha, float[] uniformMatrix4x4Projection) {
        GLContext context = GLContext.getCurrent();
        if (_textRenderer == null || context == null || _rendering)
            return;

        int[] viewport = new int[4];
        context.getGL().glGetIntegerv(GL.GL_VIEWPORT, viewport, 0);

        _textRenderer.beginRendering(viewport[2], viewport[3]);
        _textRenderer.setColor(red, green, blue, alpha);
        _rendering = true;
    }

    @Override
    public void draw(String text, double x, double y) {
        if (!_rendering || text == null || text.isEmpty())
            return;

        _textRenderer.draw(text, (int) Math.round(x), (int) Math.round(y + _descent));
    }

    @Override
    public void end() {
        if (!_rendering)
            return;

        _textRenderer.endRendering();
        _rendering = false;
    }
}
