/*
 * Tree chooser over a region hierarchy parsed once from the region_menu_json string resource into
 * RegionsLocationModel pages. The constructor puts the top-level pages under an unnamed root, and
 * deeper items are added as needed by showChildren through a SwingWorker. selectPath runs on its
 * own thread: it collapses the tree, finds the model by id, then follows that model's
 * slash-separated path of ids one level at a time on the event thread, expanding and selecting
 * each match. sendSetMessage passes the selected model's id to the set handler under the key
 * Value.
 */
package com.talnelia.ssa.menu.components.treeChooser;

import com.talnelia.ssa.lib.events.Bundle;
import com.talnelia.ssa.lib.events.Message;
import com.talnelia.ssa.lib.managers.StringManager;
import com.talnelia.ssa.lib.menu.RegionsLocationMenuParser;
import com.talnelia.ssa.lib.menu.models.RegionsLocationModel;
import com.talnelia.ssa.menu.components.treeChooser.cellRenderer.RegionLocationTreeCellRenderer;
import com.talnelia.ssa.menu.components.treeChooser.cellRenderer.TreeCellRenderer;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class RegionLocationChooser extends TreeChooser {

	private ArrayList<RegionsLocationModel> _pages;

	public RegionLocationChooser() {
		initTree();
	}

	@Override
	TreeCellRenderer getCellRenderer(){
		return new RegionLocationTreeCellRenderer();
	}

	@Override
	protected void showChildren(final DefaultMutableTreeNode node) {
		_tree.setEnabled(false);
		_progressBar.setVisible(true);
		_progressBar.setIndeterminate(true);

		SwingWorker<Void,RegionsLocationModel> worker = new SwingWorker<Void,RegionsLocationModel>() {
			@Override
			public Void doInBackground() {
				RegionsLocationModel model = (RegionsLocationModel)node.getUserObject();
				// The children are already in memory; the worker only publishes them so that
				// process adds them on the event thread.
				for(RegionsLocationModel childModel : model.items){
					publish(childModel);
				}

				return null;
			}

			@Override
			protected void process(List<RegionsLocationModel> chunks) {
				for (RegionsLocationModel model : chunks) {
					node.add(new DefaultMutableTreeNode(model));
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
	public void selectPath(final String itemId) {
		// A separate thread is used because the walk waits on the event thread and sleeps between
		// levels.
		Thread thread = new Thread(() -> {
            if(_tree == null) return;
            try {
                // If collapsing fails or is interrupted, the selection is abandoned.
                SwingUtilities.invokeAndWait(() -> collapseAll(_tree));
            } catch (Exception ignored) {
                return;
            }
            RegionsLocationModel selectedItemModel = findById(itemId);
            if(selectedItemModel == null) return;
            String path = selectedItemModel.getPath();
            // A path such as a/b gives two parts: a is matched among the root's children, then b
            // among a's children.
            String[] parts = path.split("/");
            DefaultMutableTreeNode root = _root;
            for (int pathIndex = 0; pathIndex < parts.length; pathIndex++){
                String currentPart = parts[pathIndex];
                final DefaultMutableTreeNode parent = root;
                // The one-element array lets the event-thread lambda hand the found node back to
                // this thread.
                final DefaultMutableTreeNode[] found = {null};
                try {
                    SwingUtilities.invokeAndWait(() -> {
                        // Stops at the first child whose id equals the part, and expands, selects
                        // and scrolls to it.
                        for(int i = 0; i < parent.getChildCount() && found[0] == null; i++){
                            DefaultMutableTreeNode node  = (DefaultMutableTreeNode)parent.getChildAt(i);
                            RegionsLocationModel model = (RegionsLocationModel)node.getUserObject();
                            if (model.id.contentEquals(currentPart)) {
                                TreePath treePath = new TreePath(node.getPath());
                                _tree.expandPath(treePath);
                                _tree.setSelectionPath(treePath);
                                _tree.scrollPathToVisible(treePath);
                                found[0] = node;
                            }
                        }
                    });
                } catch (Exception ignored) {
                    return;
                }
                DefaultMutableTreeNode nextRoot = found[0];
                // If a part is not found, root stays the same and the next part is searched among
                // the same children; after a match the thread pauses 200 ms before the next level.
                if(nextRoot != null){
                    try {
                        Thread.sleep(200);
                    } catch (Exception ignored) {
                    }
                    root = nextRoot;
                }
            }
        });
        thread.start();
	}

	private void collapseAll(JTree tree) {
		// Collapses from the bottom row up, so collapsing a row never shifts the indexes still to
		// be visited; row 0 is left as it is.
		for (int i = tree.getRowCount() - 1; i > 0; i--) {
			tree.collapseRow(i);
		}
	}

	private void initTree() {
		// The JSON is parsed only on first use, and the root and its top-level nodes are built
		// only once.
		if (_pages == null) {
			String jsonString = StringManager.instance().getString("region_menu_json");
			RegionsLocationMenuParser parser = new RegionsLocationMenuParser();
			_pages = parser.parse(jsonString);
		}

		if (_root == null) {
			_root = new DefaultMutableTreeNode();
			_treeModel = new DefaultTreeModel(_root);
			_tree.setModel(_treeModel);

			for (RegionsLocationModel model : _pages) {
				final DefaultMutableTreeNode node = new DefaultMutableTreeNode(model);
				_root.add(node);
			}
		}
	}


	private RegionsLocationModel findById(String modelId) {
		for (RegionsLocationModel model : _pages) {
			RegionsLocationModel result = findById(model, modelId);
			if (result != null) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Depth-first search by id; an empty id matches the model whose id is global.
	 */
	private RegionsLocationModel findById(RegionsLocationModel root, String modelId) {
		if (root == null) {
			return null;
		}
		if (root.id.contentEquals(modelId) || (root.id.contentEquals("global") && modelId.isEmpty())) {
			return root;
		}

		for (RegionsLocationModel model : root.items) {
			RegionsLocationModel result = findById(model, modelId);
			if (result != null) {
				return result;
			}
		}

		return null;
	}

    @Override
    void sendSetMessage() {
        // Without a handler nothing is sent; without a selection the message is still sent,
        // carrying no data.
        if(_setHandler == null) return;
        Message message = _setHandler.obtainMessage(0);
		DefaultMutableTreeNode node = ( DefaultMutableTreeNode) _tree.getLastSelectedPathComponent();
		if(node != null){
			RegionsLocationModel model = (RegionsLocationModel) node.getUserObject();
			Bundle bundle = new Bundle();
			bundle.putString("Value", String.valueOf(model.id));
			message.setData(bundle);
		}
		_setHandler.sendMessage(message);
    }
}
