/*
 * Shows a string setting beside the title and wraps it into HTML lines that fit the value label's
 * current width. updateValue stores the text from getText, which subclasses override to map the
 * stored value. showText lays out that stored text both on an update and on every resize of the
 * label, so the wrapping follows width changes without reading the setting again. A click opens
 * the input unless the item type is read-only.
 */
package com.talnelia.ssa.menu.menuItems;

import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;

/**
 * A String property (type 10, edited with TextInputFragment); types 53 and 54 only show it.
 */
public class TextMenuItem extends LabelValueMenuItem {
    private String _text = "";

    @Override
    public void create() {
        super.create();

        // The label's width is known only after layout, so every resize wraps the text again.
        _valueLabel.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                showText();
            }
        });
    }

    @Override
    protected void updateValue() {
        if (_valueLabel == null || _settingsManager == null) {
            return;
        }

        _text = getText();
        showText();
    }

    /**
     * Shows the text on as many lines as it needs beside the title (a folder's path, a device number),
     * a line ending after a "/", "-" or blank where it can.
     */
    private void showText() {
        Insets insets = _valueLabel.getInsets();
        int width = _valueLabel.getWidth() - insets.left - insets.right;
        FontMetrics fontMetrics = _valueLabel.getFontMetrics(_valueLabel.getFont());

        // Before the first layout the width is 0 or less, so the text is shown plainly; it is also
        // shown plainly when it fits.
        if (width <= 0 || fontMetrics.stringWidth(_text) <= width) {
            _valueLabel.setText(_text);
            return;
        }

        StringBuilder html = new StringBuilder("<html>");
        String rest = _text;
        while (!rest.isEmpty()) {
            // end starts at 1, so each line takes at least one character, even one wider than the
            // label, and the loop always moves on.
            int end = 1;
            while (end < rest.length() && fontMetrics.stringWidth(rest.substring(0, end + 1)) <= width) {
                end++;
            }

            if (end < rest.length()) {
                // A line breaks after the last "/", "-" or blank before the cut. For
                // "/a/very/long" cut at 6, the "/" at 2 gives the line "/a/". A separator at index
                // 0 is ignored.
                int separator = Math.max(rest.lastIndexOf('/', end - 1), Math.max(rest.lastIndexOf('-', end - 1), rest.lastIndexOf(' ', end - 1)));
                if (separator > 0) {
                    end = separator + 1;
                }
            }

            // Each piece is escaped after it is cut, so "<", ">" and "&" show literally and no
            // entity is split across lines.
            html.append(escape(rest.substring(0, end)));
            rest = rest.substring(end);
            if (!rest.isEmpty()) {
                html.append("<br>");
            }
        }

        _valueLabel.setText(html.append("</html>").toString());
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    protected String getText() {
        String value = _settingsManager.getStringValue(_pageItemModel.id);

        // A null value becomes "", which showText can measure and split.
        return value != null ? value : "";
    }

    protected boolean isReadOnly() {
        return _pageItemModel.type == 53 || _pageItemModel.type == 54;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        if (isReadOnly()) {
            return;
        }

        super.mouseClicked(e);
    }
}
