package com.talnelia.ssa.menu.components.treeChooser.cellRenderer;

import javax.swing.JLabel;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Cell renderer of a TreeChooser: a subclass renders the node's user object on a label of its own
 * and colors it here by the selection state.
 */
public abstract class TreeCellRenderer extends DefaultTreeCellRenderer {
    protected void setSelectionColors(JLabel label, boolean selected) {
        if (selected) {
            label.setBackground(backgroundSelectionColor);
            label.setForeground(textSelectionColor);
        } else {
            label.setBackground(backgroundNonSelectionColor);
            label.setForeground(textNonSelectionColor);
        }
    }
}
