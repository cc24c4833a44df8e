/*
 * Draws each JTree node as one label showing the system icon and display name of the File stored
 * in the node, with its path as tooltip. The same label is returned for every cell.
 */
package com.talnelia.ssa.menu.components.treeChooser.cellRenderer;

import com.talnelia.ssa.lib.utils.log.Log;

import java.awt.Component;
import java.io.File;

import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.filechooser.FileSystemView;
import javax.swing.tree.DefaultMutableTreeNode;

public class FileTreeCellRenderer extends TreeCellRenderer {
    private static final String TAG = FileTreeCellRenderer.class.getSimpleName();

    private JLabel _label;
    private FileSystemView _fileSystemView;

    public FileTreeCellRenderer() {
        _label = new JLabel();
        _label.setOpaque(true);
        _fileSystemView = FileSystemView.getFileSystemView();
    }

    public Component getTreeCellRendererComponent(JTree tree, Object value,
                                                  boolean selected, boolean expanded, boolean leaf,
                                                  int row, boolean hasFocus) {

        try {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
            File file = (File) node.getUserObject();

            // A null user object leaves the previous cell's icon, text and tooltip on the reused
            // label.
            if (file != null) {
                _label.setIcon(_fileSystemView.getSystemIcon(file));
                _label.setText(_fileSystemView.getSystemDisplayName(file));
                _label.setToolTipText(file.getPath());
            }
            setSelectionColors(_label, selected);
        } catch (Exception ignored) {
            Log.e(TAG, ignored);
        }
        return _label;
    }
}
