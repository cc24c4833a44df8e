/*
 * Restyles a Swing scroll bar as a flat track with a rounded thumb and no arrow buttons. Both
 * arrow-button factories return a button pinned to zero size, so the whole length goes to the
 * track. The thumb is drawn on a copy of the Graphics.
 */
package com.talnelia.ssa.menu.components;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicScrollBarUI;

public class AdvancedScrollBarUI extends BasicScrollBarUI {
    private final Color _thumbColor;
    private final Color _trackColor;

    public AdvancedScrollBarUI(Color thumbColor, Color trackColor) {
        _thumbColor = thumbColor;
        _trackColor = trackColor;
    }

    @Override
    protected JButton createDecreaseButton(int orientation) {
        return createZeroButton();
    }

    @Override
    protected JButton createIncreaseButton(int orientation) {
        return createZeroButton();
    }

    /**
     * Preferred, minimum and maximum sizes are all zero, so no layout manager can give the button
     * any space.
     */
    private JButton createZeroButton() {
        JButton button = new JButton();
        Dimension zero = new Dimension(0, 0);
        button.setPreferredSize(zero);
        button.setMinimumSize(zero);
        button.setMaximumSize(zero);
        return button;
    }

    @Override
    protected void paintTrack(Graphics graphics, JComponent component, Rectangle trackBounds) {
        graphics.setColor(_trackColor);
        graphics.fillRect(trackBounds.x, trackBounds.y, trackBounds.width, trackBounds.height);
    }

    @Override
    protected void paintThumb(Graphics graphics, JComponent component, Rectangle thumbBounds) {
        // An empty thumb rectangle or a disabled scroll bar paints no thumb, and only the track
        // shows.
        if (thumbBounds.isEmpty() || !scrollbar.isEnabled()) {
            return;
        }

        // Drawing on a copy keeps the antialias hint and color out of the caller's Graphics, and
        // the copy is disposed when done.
        Graphics2D graphics2D = (Graphics2D) graphics.create();
        graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        graphics2D.setColor(_thumbColor);
        // The arc equals the shorter side, so the ends become half-circles; for example, a 10 by
        // 80 thumb gets arc 10.
        int arc = Math.min(thumbBounds.width, thumbBounds.height);
        graphics2D.fillRoundRect(thumbBounds.x, thumbBounds.y, thumbBounds.width, thumbBounds.height, arc, arc);
        graphics2D.dispose();
    }
}
