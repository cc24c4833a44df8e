package com.talnelia.ssa.menu.menuItems;

import java.awt.GridBagConstraints;
import java.awt.Insets;

/**
 * An item whose value stands on its own lines under the title (the value label takes HTML for several lines).
 * It keeps out of the page's value-column alignment.
 */
public abstract class MultiLineLabelValueMenuItem extends LabelValueMenuItem {
    @Override
    protected void addTitleAndValue() {
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.gridx = 0;
        gridBagConstraints.weightx = 1;

        gridBagConstraints.gridy = 0;
        gridBagConstraints.insets = new Insets(10, 15, 5, 15);
        _container.add(_titleLabel, gridBagConstraints);

        gridBagConstraints.gridy = 1;
        gridBagConstraints.insets = new Insets(0, 15, 10, 15);
        _container.add(_valueLabel, gridBagConstraints);
    }

    @Override
    public int getValueLabelOffset() {
        return 0;
    }

    @Override
    public void setValueLabelOffset(int valueLabelOffset) {
    }

    @Override
    public int getRightValueLabelOffset() {
        return 0;
    }
}
