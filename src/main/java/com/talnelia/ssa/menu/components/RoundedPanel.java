/*
 * Paints itself as a rounded rectangle filled with its foreground color. It is not opaque, so the
 * corners outside the arc show what lies behind it.
 */
package com.talnelia.ssa.menu.components;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.RenderingHints;

import javax.swing.JPanel;

public class RoundedPanel extends JPanel {
    private static final int ARC = 20;

    public RoundedPanel(LayoutManager layoutManager) {
        super(layoutManager);
        setOpaque(false);
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        Graphics2D graphics2D = (Graphics2D) graphics.create();
        graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        graphics2D.setColor(getForeground());
        // Width and height minus one keep the shape inside the bounds, and ARC is the corner
        // diameter.
        graphics2D.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, ARC, ARC);
        graphics2D.dispose();
    }
}
