/*
 * Lays out a scrolling JTree above a hidden progress bar and two buttons, all inside one container
 * that fills the panel. Subclasses supply the cell renderer, the tree contents and path selection.
 * Selecting a leaf calls showChildren, so children can be loaded when first reached. Button clicks
 * reach actionPerformed and go out through the Handler from setHandler; until one is set, clicks
 * send nothing.
 */
package com.talnelia.ssa.menu.components.treeChooser;

import com.talnelia.ssa.lib.events.Bundle;
import com.talnelia.ssa.lib.events.Handler;
import com.talnelia.ssa.lib.events.Message;
import com.talnelia.ssa.lib.managers.StringManager;
import com.talnelia.ssa.menu.components.AdvancedScrollPane;
import com.talnelia.ssa.menu.components.KeyBoardButton;
import com.talnelia.ssa.menu.components.treeChooser.cellRenderer.TreeCellRenderer;
import com.talnelia.ssa.menu.enums.Colors;

import java.awt.BorderLayout;
import java.awt.ComponentOrientation;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * A tree with Set and Cancel buttons. Set sends what 0 to the handler with the chosen value under "Value",
 * Cancel sends what 1. Subclasses fill the tree and load a node's children when it is selected.
 */
public abstract class TreeChooser extends JPanel implements ActionListener {
    /**
     * These are the what codes of messages the handler receives.
     */
    public static final int SET_MESSAGE = 0;
    public static final int CANCEL_MESSAGE = 1;

    /**
     * This is the Bundle key under which Set puts the selected node's user object as a string.
     */
    public static final String VALUE = "Value";

    protected JTree _tree;
    protected JProgressBar _progressBar;
    /**
     * Nothing in this class assigns _root or _treeModel, so both are still null when the
     * constructor builds the tree.
     */
    protected DefaultMutableTreeNode _root;
    protected DefaultTreeModel _treeModel;
    /**
     * Stays null until setHandler is called; while it is null, both buttons do nothing.
     */
    protected Handler _setHandler;

    private KeyBoardButton _setButton;
    private KeyBoardButton _cancelButton;

    /**
     * createUI creates the buttons, so it must run before their listeners are added.
     */
    public TreeChooser() {
        super(new GridBagLayout());
        setBackground(Colors.MENU_ITEM_COLOR);
        setOpaque(false);
        createUI();
        _setButton.addActionListener(this);
        _cancelButton.addActionListener(this);
    }

    /**
     * This is called from the constructor, before a subclass's field initializers and constructor
     * body run.
     */
    abstract TreeCellRenderer getCellRenderer();

    /**
     * This is called with each selected node that has no children.
     */
    protected abstract void showChildren(DefaultMutableTreeNode node);

    public abstract void selectPath(String path);

    public void setHandler(Handler handler) {
        _setHandler = handler;
    }

    private void createUI() {
        JPanel container = new JPanel(new BorderLayout());
        JPanel treePanel = new JPanel(new GridBagLayout());
        createTreePanel(treePanel);
        container.add(treePanel, BorderLayout.CENTER);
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
        add(container, gridBagConstraints);
    }

    private void createTreePanel(JPanel container) {
        // Wraps whatever border the panel already has with a zero margin.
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

        // The tree is built with _treeModel as it is at this point, which is null during
        // construction.
        _tree = new JTree(_treeModel);
        _tree.setRootVisible(false);
        // Only leaves trigger showChildren, so a node that already has children is not loaded
        // again when reselected.
        _tree.addTreeSelectionListener(event -> {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) event.getPath().getLastPathComponent();
            if (node.isLeaf()) {
                showChildren(node);
            }
        });
        _tree.setCellRenderer(getCellRenderer());
        // With the root hidden, row 0 is the first visible row.
        _tree.expandRow(0);
        _tree.setVisibleRowCount(15);
        JScrollPane scrollPane = new AdvancedScrollPane(_tree, Colors.MENU_ITEM_COLOR, Colors.MENU_BACKGROUND_COLOR);
        scrollPane.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
        temp.add(scrollPane, BorderLayout.CENTER);
        container.add(temp, gridBagConstraints);
    }

    private void createBottomPanel(JPanel container) {
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.weighty = 1;
        JPanel temp = new JPanel(new BorderLayout());
        // The progress bar starts hidden and sits above the buttons.
        _progressBar = new JProgressBar();
        _progressBar.setVisible(false);

        temp.add(_progressBar, BorderLayout.NORTH);
        temp.add(createButtonsPanel(), BorderLayout.CENTER);
        container.add(temp, gridBagConstraints);
    }

    private JPanel createButtonsPanel() {
        JPanel container = new JPanel(new GridBagLayout());
        container.setBackground(Colors.MENU_ITEM_SELECTED_COLOR);
        container.setOpaque(true);
        Border containerBorder = container.getBorder();
        // A 10 px top margin separates the buttons from the tree.
        Border containerMargin = new EmptyBorder(10, 0, 0, 0);
        container.setBorder(new CompoundBorder(containerBorder, containerMargin));

        _setButton = createButton(StringManager.instance().getString("directory_input_set_label"));
        _cancelButton = createButton(StringManager.instance().getString("directory_input_cancel_label"));

        GridBagConstraints containerGridBagConstraints = new GridBagConstraints();
        containerGridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        containerGridBagConstraints.gridy = 0;
        // With equal weights the buttons share the width. The 5 px inner insets leave a 10 px gap
        // between them.
        containerGridBagConstraints.weightx = 0.5;

        containerGridBagConstraints.gridx = 0;
        containerGridBagConstraints.insets = new Insets(0, 0, 0, 5);
        container.add(_setButton, containerGridBagConstraints);

        containerGridBagConstraints.gridx = 1;
        containerGridBagConstraints.insets = new Insets(0, 5, 0, 0);
        container.add(_cancelButton, containerGridBagConstraints);

        return container;
    }

    private KeyBoardButton createButton(String text) {
        KeyBoardButton button = new KeyBoardButton();
        button.setFont(button.getFont().deriveFont(18f));
        button.setText(text);

        Border buttonBorder = button.getBorder();
        Border buttonMargin = new EmptyBorder(5, 0, 5, 0);
        button.setBorder(new CompoundBorder(buttonBorder, buttonMargin));

        return button;
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        Object source = actionEvent.getSource();
        // With no handler set, clicks are dropped.
        if (source == null || _setHandler == null) {
            return;
        }

        if (source.equals(_setButton)) {
            sendSetMessage();
        } else if (source.equals(_cancelButton)) {
            // Cancel sends a bare message with no data.
            _setHandler.sendMessage(_setHandler.obtainMessage(CANCEL_MESSAGE));
        }
    }

    /**
     * The Set message is sent even with nothing selected, then without data. Otherwise Value holds
     * the toString of the selected node's user object.
     */
    void sendSetMessage() {
        if (_setHandler == null) {
            return;
        }

        Message message = _setHandler.obtainMessage(SET_MESSAGE);
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) _tree.getLastSelectedPathComponent();
        if (node != null && node.getUserObject() != null) {
            Bundle bundle = new Bundle();
            bundle.putString(VALUE, node.getUserObject().toString());
            message.setData(bundle);
        }
        _setHandler.sendMessage(message);
    }
}
