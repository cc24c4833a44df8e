package com.talnelia.ssa.menu.menuItems;

import com.talnelia.ssa.lib.managers.StringManager;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.plaf.basic.BasicHTML;
import javax.swing.text.View;

/**
 * An entry of a list that a page makes at run time (a region, a file, a server message, a feature): the model's
 * title and a value text that the page gives. A click opens the entry's info fragment. A removable entry shows a
 * remove key under it while it is selected, which asks the page to remove it (the file named by the id).
 */
public class InfoMenuItem extends LabelValueMenuItem {
    private static final int REMOVE_FILE_MESSAGE = 1;

    private String _valueText = "";
    private boolean _removable;

    public void setValueText(String valueText) {
        _valueText = valueText != null ? valueText : "";

        updateValue();
    }

    public void setRemovable(boolean removable) {
        _removable = removable;
    }

    @Override
    public void create() {
        super.create();

        if (!_removable) {
            return;
        }

        createControlsPanel();

        JButton removeButton = new JButton(StringManager.instance().getString("menu_item_remove_label"));
        removeButton.setFont(removeButton.getFont().deriveFont(16f));
        removeButton.setFocusable(false);
        removeButton.addActionListener(e -> sendInputModeMessage(REMOVE_FILE_MESSAGE));
        _controlsPanel.add(removeButton);
    }

    @Override
    void createValueLabel() {
        super.createValueLabel();

        Font font = _valueLabel.getFont();
        _valueLabel = new WrappingLabel();
        _valueLabel.setFont(font);
    }

    @Override
    protected void updateValue() {
        if (_valueLabel != null) {
            _valueLabel.setText(_valueText);
        }
    }

    /**
     * The value of an entry (a range, a date) is as long as the entry makes it: the label asks for no width of its
     * own, takes the width its row leaves beside the title and wraps its text in it, so that the page stays as wide
     * as the menu.
     */
    private static class WrappingLabel extends JLabel {
        private int _wrapWidth;

        WrappingLabel() {
            addComponentListener(new ComponentAdapter() {
                @Override
                public void componentResized(ComponentEvent e) {
                    if (getWidth() != _wrapWidth) {
                        _wrapWidth = getWidth();
                        revalidate();
                    }
                }
            });
        }

        @Override
        public void setText(String text) {
            if (text == null || text.isEmpty()) {
                super.setText(text);
                return;
            }

            super.setText("<html>" + text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</html>");
        }

        @Override
        public Dimension getPreferredSize() {
            Dimension size = super.getPreferredSize();
            View view = (View) getClientProperty(BasicHTML.propertyKey);
            Insets insets = getInsets();
            int width = getWidth() - insets.left - insets.right;
            if (view != null && width > 0) {
                view.setSize(width, 0);
                size.height = (int) Math.ceil(view.getPreferredSpan(View.Y_AXIS)) + insets.top + insets.bottom;
            }
            size.width = 0;

            return size;
        }

        @Override
        public Dimension getMinimumSize() {
            return getPreferredSize();
        }
    }
}
