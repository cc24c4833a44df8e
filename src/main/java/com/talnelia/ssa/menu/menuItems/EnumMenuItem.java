/*
 * The choices come from get<id>Enum() by reflection, sorted by key through a TreeMap, and _keys
 * holds each key at the index of its item in the box; this is how a selection maps back to a value
 * and a stored value to a selection. updateValue selects with _isUpdating raised, so the action
 * listener sends nothing for a change made by code. The popup is widened after it opens, on a
 * later pass of the event queue, once its own sizing is done.
 */
package com.talnelia.ssa.menu.menuItems;

import com.talnelia.ssa.menu.menuFragments.MenuFragment;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JComboBox;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.basic.BasicComboPopup;

/**
 * An int property with named values (type 6): the choices of get<id>Enum() in a combo box; a choice sets
 * set<id>(int) to its key.
 */
public class EnumMenuItem extends LabelValueMenuItem {
    protected JComboBox<String> _comboBox;
    /**
     * _keys.get(i) is the key of item i of the combo box.
     */
    private final ArrayList<Integer> _keys = new ArrayList<>();
    /**
     * True while updateValue changes the selection, so the action listener ignores that change.
     */
    private boolean _isUpdating;

    @Override
    public void create() {
        super.create();

        // Preferred and minimum sizes both pass through narrow, so the layout sees the adjusted
        // sizes.
        _comboBox = new JComboBox<>() {
            @Override
            public Dimension getPreferredSize() {
                return narrow(super.getPreferredSize());
            }

            @Override
            public Dimension getMinimumSize() {
                return narrow(super.getMinimumSize());
            }
        };
        _comboBox.setFont(_valueLabel.getFont());
        _comboBox.setFocusable(false);
        _comboBox.addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                // the popup takes its size from the box after this event
                SwingUtilities.invokeLater(() -> widenPopup());
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {
            }
        });

        // A result that is not a Map, null included, leaves the box without choices.
        Object choices = SettingsMethods.invoke(_settingsManager, "get" + _pageItemModel.id + "Enum");
        if (choices instanceof Map) {
            // Sorted by key: {2="B", 0="A"} lists A then B, with _keys [0, 2]; the keys must be
            // Integers and comparable, or the cast or the TreeMap throws.
            for (Map.Entry<?, ?> entry : new TreeMap<>((Map<?, ?>) choices).entrySet()) {
                _keys.add((Integer) entry.getKey());
                _comboBox.addItem(String.valueOf(entry.getValue()));
            }
        }

        _comboBox.addActionListener(e -> {
            int index = _comboBox.getSelectedIndex();
            // The index is -1 when nothing is selected, and then nothing is sent.
            if (!_isUpdating && index >= 0) {
                onChoice(_keys.get(index));
            }
        });

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.insets = new Insets(10, 0, 10, 15);
        _container.add(_comboBox, gridBagConstraints);

        showChoices(true);

        updateValue();
    }

    @Override
    protected void updateValue() {
        if (_comboBox == null || _settingsManager == null) {
            return;
        }

        // A stored value that is not among the keys gives -1: the box shows no selection and the
        // label is empty.
        int index = _keys.indexOf(_settingsManager.getIntegerValue(_pageItemModel.id));

        _isUpdating = true;
        _comboBox.setSelectedIndex(index);
        _isUpdating = false;

        // The label mirrors the selection for when it is shown in place of the box.
        _valueLabel.setText(index >= 0 ? _comboBox.getItemAt(index) : "");
    }

    /**
     * Makes the open list as wide as its longest choice: the box is only as wide as the room beside the title.
     */
    private void widenPopup() {
        // The popup is looked up as the box's first accessible child; any other child, or a popup
        // that is not showing, is left as it is.
        Object child = _comboBox.getAccessibleContext().getAccessibleChild(0);
        if (!(child instanceof BasicComboPopup) || !((BasicComboPopup) child).isVisible()) {
            return;
        }

        BasicComboPopup popup = (BasicComboPopup) child;
        JScrollPane scrollPane = (JScrollPane) SwingUtilities.getAncestorOfClass(JScrollPane.class, popup.getList());
        if (scrollPane == null) {
            return;
        }

        Insets insets = scrollPane.getInsets();
        Insets popupInsets = popup.getInsets();
        // The list's preferred width plus the insets of scroll pane and popup, plus the scroll bar
        // when shown; e.g. a 180 list, insets 1+1 and 1+1 and a 12 bar give 196.
        int width = popup.getList().getPreferredSize().width + insets.left + insets.right + popupInsets.left + popupInsets.right
                + (scrollPane.getVerticalScrollBar().isVisible() ? scrollPane.getVerticalScrollBar().getPreferredSize().width : 0);
        // The popup is only ever widened, never made narrower than it is now.
        if (width <= scrollPane.getWidth()) {
            return;
        }

        Dimension size = new Dimension(width, scrollPane.getHeight());
        scrollPane.setPreferredSize(size);
        scrollPane.setMaximumSize(size);
        // pack resizes the popup window to the new preferred size of the scroll pane.
        popup.invalidate();
        popup.pack();
    }

    /**
     * Shows the combo box, or the chosen value's name in its place.
     */
    protected void showChoices(boolean show) {
        // Box and label are shown alternately, never both.
        _comboBox.setVisible(show);
        _valueLabel.setVisible(!show);
    }

    protected void onChoice(int key) {
        // The key, not the item's name, is sent as INT_VALUE text.
        sendNewValue(String.valueOf(key), MenuFragment.INT_VALUE);
    }
}
