/*
 * Tree chooser over the local file system that shows directories only. A node's children are
 * loaded in a SwingWorker: folders are listed off the event thread, then published and added on
 * it, while the tree is disabled and a progress bar spins. selectPath rebuilds the tree from the
 * file system roots on the event thread, then walks a backslash-separated path down it, listing
 * each level's folders, expanding the matching node and finally selecting and scrolling to the
 * last match. _fileSystemView is assigned only in initTree, so selectPath must have run before
 * showChildren is used.
 */
package com.talnelia.ssa.menu.components.treeChooser;

import com.talnelia.ssa.menu.components.treeChooser.cellRenderer.FileTreeCellRenderer;
import com.talnelia.ssa.menu.components.treeChooser.cellRenderer.TreeCellRenderer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileSystemView;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class DirectoryChooser extends TreeChooser{
	private FileSystemView _fileSystemView;

	@Override
	TreeCellRenderer getCellRenderer(){
		return new FileTreeCellRenderer();
	}

	@Override
	protected void showChildren(final DefaultMutableTreeNode node) {
		_tree.setEnabled(false);
		_progressBar.setVisible(true);
		_progressBar.setIndeterminate(true);

		SwingWorker<Void,File> worker = new SwingWorker<Void,File>() {
			@Override
			public Void doInBackground() {
				File file = (File) node.getUserObject();
				// Only directories are listed, and only a node with no children yet is filled, so
				// reopening a loaded node adds nothing twice.
				if (file.isDirectory()) {
					File[] files = _fileSystemView.getFiles(file, true);
					if (node.isLeaf()) {
						for (File child : files) {
							if (child.isDirectory()) {
								publish(child);
							}
						}
					}
				}
				return null;
			}

			@Override
			protected void process(List<File> chunks) {
				for (File child : chunks) {
					node.add(new DefaultMutableTreeNode(child));
				}
			}

			@Override
			protected void done() {
				_progressBar.setIndeterminate(false);
				_progressBar.setVisible(false);
				_tree.setEnabled(true);
			}
		};
		worker.execute();
	}

	@Override
	public void selectPath(final String path) {
		Runnable selectPathRunnable = () -> {
            if(_tree == null) return;

            // Each call discards the previous tree and builds a fresh one.
            initTree();
            _tree.setModel(_treeModel);

            // Splits on backslashes, so a path like C:\Users\me gives C:, Users and me.
            String[] parts = path.split("\\\\");
            int pathIndex = 0;
            // The walk starts under the first child of the first file system root.
            DefaultMutableTreeNode rootTreeNode = (DefaultMutableTreeNode)(_root.getChildAt(0).getChildAt(0));
            File currentFile = (File)rootTreeNode.getUserObject();
            File[] fileSystemItems = _fileSystemView.getFiles(currentFile, true);
            for(File fileSystemItem : fileSystemItems){
                if(fileSystemItem.isDirectory()){
                    String directoryPath = fileSystemItem.getPath();
                    // If the path lies under a non-drive folder listed directly below the start
                    // node, that folder's full path becomes the first part and the rest follows,
                    // so the walk matches it in one step: folder X\Docs and path X\Docs\a\b give
                    // X\Docs, a, b. A later matching folder overrides an earlier one.
                    if(!directoryPath.endsWith(":\\") && path.startsWith(directoryPath)){
                        int beginIndex = directoryPath.length() + 1;
                        if(beginIndex < path.length()){
                            String reminder = path.substring(beginIndex);
                            String[] reminderPart = reminder.split("\\\\");
                            ArrayList<String> newParts = new ArrayList<>();
                            newParts.add(directoryPath);
                            Collections.addAll(newParts, reminderPart);
                            parts = new String[newParts.size()];
                            parts = newParts.toArray(parts);
                        }
                    }
                }
            }

            TreePath rootTreeNodePath = new TreePath(rootTreeNode.getPath());
            _tree.expandPath(rootTreeNodePath);
            _tree.scrollPathToVisible(rootTreeNodePath);

            while (pathIndex <= parts.length - 1 && rootTreeNode != null) {
                String pathPart = parts[pathIndex];

                // Drive parts such as C: get a separator appended so they equal a drive's path.
                if(pathPart.endsWith(":")){
                    pathPart += File.separator;
                }

                DefaultMutableTreeNode nextRootTreeNode = null;

                currentFile = (File)rootTreeNode.getUserObject();
                fileSystemItems = _fileSystemView.getFiles(currentFile, true);
                for(File fileSystemItem : fileSystemItems){
                    if(fileSystemItem.isDirectory()){
                        // Each level's folders are added as new children of the current node; the
                        // first level is matched by full path, later levels by name, and items
                        // with an empty name by path.
                        DefaultMutableTreeNode node = new DefaultMutableTreeNode(fileSystemItem);
                        rootTreeNode.add(node);
                        String name = fileSystemItem.getName();
                        if(name.contentEquals("") || pathIndex == 0){
                            name = fileSystemItem.getPath();
                        }

                        // If several folders match, the last one wins.
                        if(name.contentEquals(pathPart)){
                            nextRootTreeNode = node;
                        }
                    }
                }

                // A level with no match makes the node null, which ends the walk and leaves
                // nothing selected.
                rootTreeNode = nextRootTreeNode;

                if(rootTreeNode != null) {
                    TreePath treePath = new TreePath(rootTreeNode.getPath());
                    _tree.expandPath(treePath);
                }

                pathIndex++;
            }

            if(rootTreeNode != null) {
                TreePath treePath = new TreePath(rootTreeNode.getPath());
                _tree.setSelectionPath(treePath);
                _tree.scrollPathToVisible(treePath);
            }
        };
        SwingUtilities.invokeLater(selectPathRunnable);
	}

	/**
	 * Builds an unnamed root whose children are the file system roots, each filled with its
	 * immediate directories only; deeper levels come from showChildren or selectPath.
	 */
	private void initTree(){
        _fileSystemView = FileSystemView.getFileSystemView();
        _root = new DefaultMutableTreeNode();
        _treeModel = new DefaultTreeModel(_root);

        File[] roots = _fileSystemView.getRoots();
        for (File fileSystemRoot : roots) {
            DefaultMutableTreeNode node = new DefaultMutableTreeNode(fileSystemRoot);
            _root.add(node);
            File[] files = _fileSystemView.getFiles(fileSystemRoot, true);
            for (File file : files) {
                if (file.isDirectory()) {
                    node.add(new DefaultMutableTreeNode(file));
                }
            }

        }
    }
}
