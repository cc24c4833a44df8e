package com.talnelia.ssa.menu.menuItems;

import com.talnelia.ssa.menu.components.AdvancedLabel;
import com.talnelia.ssa.menu.components.RoundedPanel;
import com.talnelia.ssa.menu.enums.Colors;
import com.talnelia.ssa.menu.menuFragments.MenuFragment;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * An item that shows its title on the left and the property's value on the right. The value column of all
 * items of a page is aligned by MenuFragment through getValueLabelOffset / setValueLabelOffset.
 * A click asks the page to open (or close) the item's input fragment.
 */
public abstract class LabelValueMenuItem extends MenuItem implements MouseListener {
    protected static final float FONT_SIZE = 16f;
    private static final int MAX_VALUE_WIDTH = 80;

    protected RoundedPanel _container;
    protected AdvancedLabel _titleLabel;
    protected JLabel _valueLabel;
    protected JPanel _controlsPanel;

    @Override
    public void create() {
        _container = new RoundedPanel(new GridBagLayout());
        _container.setForeground(Colors.MENU_ITEM_COLOR);

        createTitleLabel();
        createValueLabel();
        addTitleAndValue();

        add(_container, BorderLayout.CENTER);

        addMouseListener(this);

        updateValue();
    }

    /**
     * Puts the title and the value into the container: side by side, the value in the page's value column.
     */
    protected void addTitleAndValue() {
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.gridy = 0;

        gridBagConstraints.gridx = 0;
        gridBagConstraints.weightx = 0;
        gridBagConstraints.insets = new Insets(10, 15, 10, 10);
        _container.add(_titleLabel, gridBagConstraints);

        gridBagConstraints.gridx = 1;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.insets = new Insets(10, 0, 10, 15);
        _container.add(_valueLabel, gridBagConstraints);
    }

    void createTitleLabel() {
        _titleLabel = new AdvancedLabel();
        _titleLabel.setFont(createFont());
        _titleLabel.setLineWrap(true);
        _titleLabel.setWrapStyleWord(true);
        _titleLabel.setEditable(false);
        _titleLabel.setFocusable(false);
        _titleLabel.setOpaque(false);
        _titleLabel.setText(_pageItemModel != null ? _pageItemModel.title : "");
        _titleLabel.addMouseListener(this);
    }

    void createValueLabel() {
        _valueLabel = new JLabel() {
            @Override
            public Dimension getPreferredSize() {
                return narrow(super.getPreferredSize());
            }

            @Override
            public Dimension getMinimumSize() {
                return narrow(super.getMinimumSize());
            }
        };
        _valueLabel.setFont(createFont());
    }

    /**
     * The width a value component asks for at most: the page is as wide as the menu, and the item gives its value
     * the room left beside the title, so a longer value ends in "..." instead of widening the page.
     */
    static Dimension narrow(Dimension size) {
        return new Dimension(Math.min(size.width, MAX_VALUE_WIDTH), size.height);
    }

    private Font createFont() {
        return new JLabel().getFont().deriveFont(Font.PLAIN, FONT_SIZE);
    }

    @Override
    public void update() {
        updateValue();
    }

    /**
     * Shows the property's current value in _valueLabel.
     */
    protected abstract void updateValue();

    /**
     * Adds the row under the title and value that holds the item's keys at the right (_controlsPanel); it is shown
     * while the item is selected.
     */
    protected void createControlsPanel() {
        _controlsPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
        _controlsPanel.setOpaque(false);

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

    /**
     * Runs after the item has been selected or deselected; items that edit in place show or hide their
     * controls here by _isSelected.
     */
    protected void animationEnd() {
        if (_controlsPanel != null) {
            _controlsPanel.setVisible(_isSelected);
        }

        revalidate();
        repaint();
    }

    protected double getDoubleValue() {
        return _settingsManager.getDoubleValue(_pageItemModel.id);
    }

    @Override
    public void setSelected(boolean isSelected) {
        if (_isSelected == isSelected) {
            return;
        }

        _isSelected = isSelected;

        if (_container != null) {
            _container.setForeground(isSelected ? Colors.MENU_ITEM_SELECTED_COLOR : Colors.MENU_ITEM_COLOR);
        }

        animationEnd();
    }

    public int getValueLabelOffset() {
        if (_titleLabel == null) {
            return 0;
        }

        return (int) Math.ceil(_titleLabel.getStringDimensions()[0]);
    }

    public void setValueLabelOffset(int valueLabelOffset) {
        if (_titleLabel == null || valueLabelOffset <= 0) {
            return;
        }

        _titleLabel.setPreferredSize(null);
        _titleLabel.setSize(new Dimension(valueLabelOffset, Short.MAX_VALUE));
        int height = _titleLabel.getPreferredSize().height;
        _titleLabel.setPreferredSize(new Dimension(valueLabelOffset, height));
        _titleLabel.setMinimumSize(new Dimension(valueLabelOffset, height));

        revalidate();
    }

    public int getRightValueLabelOffset() {
        if (_valueLabel == null) {
            return 0;
        }

        return _valueLabel.getPreferredSize().width;
    }

    public boolean isInit() {
        return _titleLabel == null || _titleLabel.isInit();
    }

    public void updateLongestLineWidth(Graphics2D graphics) {
        if (_titleLabel != null) {
            _titleLabel.updateLongestLineWidth(graphics);
        }
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        sendInputModeMessage(MenuFragment.MESSAGE_SET_NEW_VALUE);
    }

    @Override
    public void mousePressed(MouseEvent e) {
    }

    @Override
    public void mouseReleased(MouseEvent e) {
    }

    @Override
    public void mouseEntered(MouseEvent e) {
    }

    @Override
    public void mouseExited(MouseEvent e) {
    }
}
