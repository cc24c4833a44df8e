/*
 * Shows the colour as a square swatch icon beside its six hex digits, and makes a new icon on each
 * update.
 */
package com.talnelia.ssa.menu.menuItems;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * A colour property (type 11, int RGB), shown as a swatch and its hex digits; edited with ColorInputFragment.
 */
public class ColorInputMenuItem extends LabelValueMenuItem {
    private static final int SWATCH_SIZE = 16;

    @Override
    protected void updateValue() {
        if (_valueLabel == null || _settingsManager == null) {
            return;
        }

        // Only the low 24 bits are kept, so a top byte is dropped: 0xFF3366CC becomes 0x3366CC,
        // shown as #3366CC.
        int rgb = _settingsManager.getIntegerValue(_pageItemModel.id) & 0xFFFFFF;

        _valueLabel.setIcon(new SwatchIcon(new Color(rgb)));
        _valueLabel.setText(String.format("#%06X", rgb));
    }

    private static class SwatchIcon implements Icon {
        private final Color _color;

        SwatchIcon(Color color) {
            _color = color;
        }

        @Override
        public void paintIcon(Component component, Graphics graphics, int x, int y) {
            graphics.setColor(_color);
            // The fill covers 16 by 16 pixels; drawRect spans one pixel more than its size, so the
            // outline uses 15 to stay inside it.
            graphics.fillRect(x, y, SWATCH_SIZE, SWATCH_SIZE);
            graphics.setColor(Color.DARK_GRAY);
            graphics.drawRect(x, y, SWATCH_SIZE - 1, SWATCH_SIZE - 1);
        }

        @Override
        public int getIconWidth() {
            return SWATCH_SIZE;
        }

        @Override
        public int getIconHeight() {
            return SWATCH_SIZE;
        }
    }
}
