/*
 * Swing panel that lets the user browse directories in a tree filled on demand and reports the
 * choice through a Handler. selectPath rebuilds the tree model on a background thread. It walks
 * the given backslash-separated path from the first root's first child, creating one level of
 * nodes per segment, then installs the model and selects the deepest match on the event thread.
 * Selecting a node starts a SwingWorker that appends the node's subdirectories while the tree is
 * disabled and the progress bar spins. Set sends SET_DIRECTORY_MESSAGE with the selected node's
 * text under DIRECTORY_NAME, and Cancel sends CANCEL_MESSAGE.
 */
package com.talnelia.ssa.menu.components.directoryChooser;

import com.talnelia.ssa.lib.events.Bundle;
import com.talnelia.ssa.lib.events.Handler;
import com.talnelia.ssa.lib.events.Message;
import com.talnelia.ssa.lib.managers.StringManager;
import com.talnelia.ssa.menu.components.AdvancedScrollPane;
import com.talnelia.ssa.menu.components.KeyBoardButton;
import com.talnelia.ssa.menu.enums.Colors;

import java.awt.BorderLayout;
import java.awt.ComponentOrientation;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.TreeSelectionListener;
import javax.swing.filechooser.FileSystemView;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class DirectoryChooser extends JPanel implements ActionListener {

    /**
     * Message codes passed to obtainMessage: the Set button uses 0 and the Cancel button uses 1.
     */
    public static final int SET_DIRECTORY_MESSAGE = 0;
    public static final int CANCEL_MESSAGE = 1;

    /**
     * Bundle key under which actionPerformed stores the selected node's user object as text.
     */
    public static final String DIRECTORY_NAME = "directoryName";

    private JTree _fileSystemTree;
    private JProgressBar _progressBar;
    private KeyBoardButton _setButton;
    private KeyBoardButton _cancelButton;

    /**
     * These three fields are set by initFileSystemTree, which is called only from selectPath;
     * showChildren reads _fileSystemView, and nodes to select exist only after that call.
     */
    private FileSystemView _fileSystemView;
    private DefaultTreeModel _treeModel;
    private DefaultMutableTreeNode _root;

    /**
     * Receives the Set and Cancel messages; while it is null, button clicks do nothing.
     */
    private Handler _setDirectoryHandler;

    public DirectoryChooser() {
        super(new GridBagLayout());
        setBackground(Colors.MENU_ITEM_COLOR);
        setOpaque(false);
        // createUI must run first because it creates both buttons, which get their listeners next,
        // and the progress bar that showChildren uses.
        createUI();
        _setButton.addActionListener(this);
        _cancelButton.addActionListener(this);
    }

    protected void createUI() {
        JPanel container = new JPanel(new BorderLayout());
        JPanel fileSystemTreePanel = new JPanel(new GridBagLayout());
        createFileSystemTreePanel(fileSystemTreePanel);
        container.add(fileSystemTreePanel, BorderLayout.CENTER);
        JPanel bottomPanel = new JPanel(new GridBagLayout());
        createBottomPanel(bottomPanel);
        container.add(bottomPanel, BorderLayout.SOUTH);

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.FIRST_LINE_START;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.weighty = 1;
        this.add(container, gridBagConstraints);
    }

    private void createFileSystemTreePanel(JPanel container) {
        Border containerBorder = container.getBorder();
        Border containerMargin = new EmptyBorder(0, 0, 0, 0);
        container.setBorder(new CompoundBorder(containerBorder, containerMargin));

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.weighty = 1;
        JPanel temp = new JPanel(new BorderLayout());

        // Fires on every selection, including the programmatic one at the end of selectPath, and
        // loads that node's subdirectories.
        TreeSelectionListener treeSelectionListener = tse -> {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) tse.getPath().getLastPathComponent();
            showChildren(node);
        };

        // _treeModel has not been built at this point, so the tree shows no nodes until selectPath
        // installs a model.
        _fileSystemTree = new JTree(_treeModel);
        // The root node holds no file, so it stays hidden and the file-system roots appear as the
        // top-level rows.
        _fileSystemTree.setRootVisible(false);
        _fileSystemTree.addTreeSelectionListener(treeSelectionListener);
        _fileSystemTree.setCellRenderer(new FileTreeCellRenderer());
        _fileSystemTree.expandRow(0);
        // Sets the preferred viewport height to fifteen rows.
        _fileSystemTree.setVisibleRowCount(15);
        JScrollPane scrollPane = new AdvancedScrollPane(_fileSystemTree, Colors.MENU_ITEM_COLOR, Colors.MENU_BACKGROUND_COLOR);
        scrollPane.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
        temp.add(scrollPane, BorderLayout.CENTER);
        container.add(temp, gridBagConstraints);
    }

    /**
     * Builds a fresh model whose hidden root holds one node per file-system root, each with its
     * immediate non-hidden subdirectories. Deeper levels are added later by selectPath or
     * showChildren.
     */
    private void initFileSystemTree() {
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

    private void showChildren(DefaultMutableTreeNode node) {
        // The tree stays disabled and the progress bar spins until done() runs on the event
        // thread.
        _fileSystemTree.setEnabled(false);
        _progressBar.setVisible(true);
        _progressBar.setIndeterminate(true);

        SwingWorker<Void, File> worker = new SwingWorker<Void, File>() {
            @Override
            public Void doInBackground() {
                // Runs off the event thread. A node that already has children is left unchanged,
                // so selecting a loaded directory again adds no duplicates.
                File file = (File) node.getUserObject();
                if (file.isDirectory()) {
                    File[] files = _fileSystemView.getFiles(file, true);
                    if (node.isLeaf()) {
                        for (File child : files) {
                            if (child.isDirectory()) {
                                // Each directory goes to process() on the event thread instead of
                                // being added here, because this model is attached to the live
                                // tree.
                                publish(child);
                            }
                        }
                    }
                }
                return null;
            }

            @Override
            protected void process(List<File> chunks) {
                DefaultTreeModel model = (DefaultTreeModel) _fileSystemTree.getModel();
                for (File child : chunks) {
                    // insertNodeInto appends at the end and fires the model event that the tree
                    // needs in order to show the new row.
                    model.insertNodeInto(new DefaultMutableTreeNode(child), node, node.getChildCount());
                }
            }

            @Override
            protected void done() {
                // Runs after doInBackground finishes, whether normally or by exception, so the
                // controls are always restored.
                _progressBar.setIndeterminate(false);
                _progressBar.setVisible(false);
                _fileSystemTree.setEnabled(true);
            }
        };
        worker.execute();
    }

    private void createBottomPanel(JPanel container) {
        Border containerBorder = container.getBorder();
        Border containerMargin = new EmptyBorder(0, 0, 0, 0);
        container.setBorder(new CompoundBorder(containerBorder, containerMargin));

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.weighty = 1;
        JPanel temp = new JPanel(new BorderLayout());
        _progressBar = new JProgressBar();
        // Stays hidden until showChildren needs it and sits above the buttons.
        _progressBar.setVisible(false);


        JPanel buttonPanel = createButtonsPanel();
        temp.add(_progressBar, BorderLayout.NORTH);

        temp.add(buttonPanel, BorderLayout.CENTER);
        container.add(temp, gridBagConstraints);
    }

    private JPanel createButtonsPanel() {
        JPanel container = new JPanel(new GridBagLayout());
        container.setBackground(Colors.MENU_ITEM_SELECTED_COLOR);
        container.setOpaque(true);
        Border containerBorder = container.getBorder();
        // Adds ten pixels of space above the buttons.
        Border containerMargin = new EmptyBorder(10, 0, 0, 0);
        container.setBorder(new CompoundBorder(containerBorder, containerMargin));

        _setButton = new KeyBoardButton();
        _setButton.setFont(_setButton.getFont().deriveFont(18f));
        _setButton.setText(StringManager.instance().getString("directory_input_set_label"));

        Border saveButtonBorder = _setButton.getBorder();
        Border saveButtonMargin = new EmptyBorder(5, 0, 5, 0);
        _setButton.setBorder(new CompoundBorder(saveButtonBorder, saveButtonMargin));

        _cancelButton = new KeyBoardButton();
        _cancelButton.setFont(_cancelButton.getFont().deriveFont(18f));
        _cancelButton.setText(StringManager.instance().getString("directory_input_cancel_label"));

        Border cancelButtonBorder = _cancelButton.getBorder();
        Border cancelButtonMargin = new EmptyBorder(5, 0, 5, 0);
        _cancelButton.setBorder(new CompoundBorder(cancelButtonBorder, cancelButtonMargin));

        GridBagConstraints containerGridBagConstraints = new GridBagConstraints();
        containerGridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        containerGridBagConstraints.gridy = 0;
        // Each button gets weight 0.5, so they share extra width equally; the 5-pixel insets on
        // their facing sides leave a 10-pixel gap between them.
        containerGridBagConstraints.weightx = 0.5;

        containerGridBagConstraints.gridx = 0;
        containerGridBagConstraints.insets = new Insets(0, 0, 0, 5);
        container.add(_setButton, containerGridBagConstraints);

        containerGridBagConstraints.gridx = 1;
        containerGridBagConstraints.insets = new Insets(0, 5, 0, 0);
        container.add(_cancelButton, containerGridBagConstraints);

        return container;
    }

    public void setDirectoryHandler(Handler handler) {
        _setDirectoryHandler = handler;
    }

    /**
     * Ignores sources other than the two buttons and does nothing without a handler; Set also
     * requires a selected node.
     */
    public void actionPerformed(ActionEvent actionEvent) {
        Object source = actionEvent.getSource();
        if (source == null) {
            return;
        }

        if (_setDirectoryHandler == null) {
            return;
        }

        Message message = null;

        if (source.equals(_setButton)) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) _fileSystemTree.getLastSelectedPathComponent();
            if (node == null) {
                return;
            }
            message = _setDirectoryHandler.obtainMessage(SET_DIRECTORY_MESSAGE);
            Object nodeInfo = node.getUserObject();

            Bundle bundle = new Bundle();
            // The user object is a File, whose toString returns its path, so the bundle carries
            // the directory path.
            bundle.putString(DIRECTORY_NAME, nodeInfo.toString());
            message.setData(bundle);
        } else if (source.equals(_cancelButton)) {
            message = _setDirectoryHandler.obtainMessage(CANCEL_MESSAGE);
        }

        if (message != null) {
            _setDirectoryHandler.sendMessage(message);
        }
    }

    /**
     * Requires a non-null, backslash-separated path, and the rebuilt model's first root must have
     * at least one child, or the thread fails. Directory listing runs on a new thread; only the
     * final model swap runs on the event thread.
     */
    public void selectPath(String path) {
        Thread thread = new Thread(() -> {
            if (_fileSystemTree == null) {
                return;
            }

            // Each call rebuilds the model and fills it with plain add calls before attaching it
            // to the tree, so no listeners need events yet.
            initFileSystemTree();
            final DefaultTreeModel treeModel = _treeModel;
            final List<TreePath> expandedPaths = new ArrayList<>();

            // Default segments: C:\Data\Docs gives C:, Data and Docs. The loop below may replace
            // them.
            String[] parts = path.split("\\\\");
            int pathIndex = 0;

            // The walk starts at the first child of the first file-system root, not at a root
            // itself.
            DefaultMutableTreeNode rootTreeNode = (DefaultMutableTreeNode) (_root.getChildAt(0)).getChildAt(0);

            File currentFile = (File) rootTreeNode.getUserObject();
            File[] fileSystemItems = _fileSystemView.getFiles(currentFile, true);

            for (File fileSystemItem : fileSystemItems) {
                if (fileSystemItem.isDirectory()) {
                    String directoryPath = fileSystemItem.getPath();
                    // Paths ending in a colon and backslash are skipped here; such a drive path is
                    // matched segment by segment instead.
                    if (directoryPath.endsWith(":\\")) {
                        continue;
                    }

                    // A listed directory that prefixes the path becomes the first segment, and the
                    // rest is split. For example, path C:\Home\Work\Docs with directory
                    // C:\Home\Work gives reminder Docs and parts [C:\Home\Work, Docs]. Math.min
                    // keeps substring in range when the path equals the directory, giving a single
                    // segment. If several directories match, the last one listed wins.
                    if (path.startsWith(directoryPath)) {
                        String reminder = path.substring(Math.min(path.length(), directoryPath.length() + 1));
                        String[] reminderPart = reminder.isEmpty() ? new String[0] : reminder.split("\\\\");
                        ArrayList<String> newParts = new ArrayList<>();
                        newParts.add(directoryPath);
                        Collections.addAll(newParts, reminderPart);

                        parts = new String[newParts.size()];
                        parts = newParts.toArray(parts);
                    }
                }
            }

            // The start node is always expanded, so expandedPaths is never empty when its first
            // entry is scrolled to later.
            TreePath treePath = new TreePath(rootTreeNode.getPath());
            expandedPaths.add(treePath);

            while (pathIndex <= parts.length - 1 && rootTreeNode != null) {
                String pathPart = parts[pathIndex];
                // A bare segment such as C: gets the separator appended so it can equal a path
                // such as C:\.
                if (pathPart.endsWith(":")) {
                    pathPart += File.separator;
                }

                DefaultMutableTreeNode nextRootTreeNode = null;
                currentFile = (File) rootTreeNode.getUserObject();
                fileSystemItems = _fileSystemView.getFiles(currentFile, true);
                for (File fileSystemItem : fileSystemItems) {
                    if (fileSystemItem.isDirectory()) {
                        // Every subdirectory of the current node is added, not only the match, so
                        // each expanded level also shows its siblings.
                        DefaultMutableTreeNode node = new DefaultMutableTreeNode(fileSystemItem);
                        rootTreeNode.add(node);

                        String name1 = fileSystemItem.getName();
                        // The first segment is compared with the full path, because it may hold a
                        // full directory path; items with an empty name are also compared by path.
                        if (name1.contentEquals("") || (pathIndex == 0)) {
                            name1 = fileSystemItem.getPath();
                        }
                        // If several items match, the last one is followed.
                        if (name1.contentEquals(pathPart)) {
                            nextRootTreeNode = node;
                        }
                    }
                }

                // A segment with no match ends the walk with a null node, so only the levels found
                // so far are expanded and nothing is selected.
                rootTreeNode = nextRootTreeNode;

                if (rootTreeNode != null) {
                    treePath = new TreePath(rootTreeNode.getPath());
                    expandedPaths.add(treePath);
                }

                pathIndex++;
            }

            final DefaultMutableTreeNode selectedNode = rootTreeNode;
            // The model swap, expansion and selection change the live tree, so they run on the
            // event thread.
            SwingUtilities.invokeLater(() -> {
                _fileSystemTree.setModel(treeModel);
                for (TreePath expandedPath : expandedPaths) {
                    _fileSystemTree.expandPath(expandedPath);
                }
                _fileSystemTree.scrollPathToVisible(expandedPaths.get(0));
                if (selectedNode != null) {
                    TreePath selectedPath = new TreePath(selectedNode.getPath());
                    // This selection fires the tree's selection listener, which loads the chosen
                    // directory's own subdirectories through showChildren.
                    _fileSystemTree.setSelectionPath(selectedPath);
                    _fileSystemTree.scrollPathToVisible(selectedPath);
                }
            });
        });

        thread.start();
    }
}
