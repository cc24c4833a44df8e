/*
 * Renders every tree row on one shared opaque label that shows the node's RegionsLocationModel
 * through toString, colored by selection state.
 */
package com.talnelia.ssa.menu.components.treeChooser.cellRenderer;

import com.talnelia.ssa.lib.menu.models.RegionsLocationModel;
import com.talnelia.ssa.lib.utils.log.Log;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

public class RegionLocationTreeCellRenderer extends TreeCellRenderer {
    private static final String TAG = RegionLocationTreeCellRenderer.class.getSimpleName();

    /**
     * The label is reused for each row, so every call overwrites its text and colors.
     */
    private final JLabel _label;

    public RegionLocationTreeCellRenderer() {
        _label = new JLabel();
        _label.setOpaque(true);
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value,
                                                  boolean selected, boolean expanded, boolean leaf,
                                                  int row, boolean hasFocus) {
        try {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
            RegionsLocationModel model = (RegionsLocationModel) node.getUserObject();

            // A node without a user object keeps the text left by the previously rendered row.
            if (model != null) {
                _label.setText(model.toString());
            }
            setSelectionColors(_label, selected);
        } catch (Exception exception) {
            Log.e(TAG, exception);
        }
        return _label;
    }
}
