package com.talnelia.ssa.menu.menuItems;

import com.talnelia.ssa.lib.managers.StringManager;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * An entry of a list that a page makes at run time (a region, a file, a server message, a feature): the model's
 * title and a value text that the page gives. A click opens the entry's info fragment. A removable entry shows a
 * remove key under it while it is selected, which asks the page to remove it (the file named by the id).
 */
public class InfoMenuItem extends LabelValueMenuItem {
    private static final int REMOVE_FILE_MESSAGE = 1;

    private String _valueText = "";
    private boolean _removable;
    private JPanel _controlsPanel;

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

        _controlsPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
        _controlsPanel.setOpaque(false);

        JButton removeButton = new JButton(StringManager.instance().getString("menu_item_remove_label"));
        removeButton.setFont(removeButton.getFont().deriveFont(16f));
        removeButton.setFocusable(false);
        removeButton.addActionListener(e -> sendInputModeMessage(REMOVE_FILE_MESSAGE));
        _controlsPanel.add(removeButton);

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.insets = new Insets(0, 15, 10, 15);
        _container.add(_controlsPanel, gridBagConstraints);

        _controlsPanel.setVisible(_isSelected);
    }

    @Override
    protected void updateValue() {
        if (_valueLabel != null) {
            _valueLabel.setText(_valueText);
        }
    }

    @Override
    protected void animationEnd() {
        if (_controlsPanel != null) {
            _controlsPanel.setVisible(_isSelected);
        }

        super.animationEnd();
    }
}
