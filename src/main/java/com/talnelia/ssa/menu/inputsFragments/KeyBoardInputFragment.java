/*
 * Number keyboard panel: a value panel (title, typed text, unit label) sits over a grid of buttons
 * built from _keys. Button clicks and typed keys both end in actionPerformed, which edits the
 * typed text _stringValue or, on Enter, calls sendNewValue. sendNewValue parses the text and
 * passes a secret key to the settings. Otherwise it converts the value with prepareValueForSend,
 * checks the property's limits found by reflection, posts MESSAGE_SET_NEW_VALUE to the callback
 * handler and clears the text. Subclasses change the keys, the spans, the conversion and the value
 * type.
 */
package com.talnelia.ssa.menu.inputsFragments;

import com.talnelia.ssa.lib.events.Bundle;
import com.talnelia.ssa.lib.events.Message;
import com.talnelia.ssa.lib.managers.SettingsManager;
import com.talnelia.ssa.lib.menu.models.PageItemModel;
import com.talnelia.ssa.lib.utils.log.Log;
import com.talnelia.ssa.menu.components.KeyBoardButton;
import com.talnelia.ssa.menu.components.RoundedPanel;
import com.talnelia.ssa.menu.enums.Colors;
import com.talnelia.ssa.menu.menuFragments.MenuFragment;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * Number keyboard. _keys holds the key codes row by row (getButtonWidth / getButtonHeight give a key's span);
 * digits, ".", "-", "Del" and "Enter" are handled here, other codes (units) by subclasses.
 * sendNewValue refuses an empty value and one outside the property's getMin<id> / getMax<id>; a value that is
 * one of the menu's secret keys is entered as such instead of being set.
 */
public class KeyBoardInputFragment extends InputFragment {
    private static final String TAG = KeyBoardInputFragment.class.getSimpleName();

    /**
     * Cap on characters for digits and "."; the "-" toggle is not checked against it, so the text
     * can reach 13 characters with the sign.
     */
    private static final int MAX_VALUE_LENGTH = 12;

    /**
     * Rows may differ in length; subclasses replace the array in their constructors, which run
     * before createUI builds the buttons from it.
     */
    protected String[][] _keys;
    /**
     * Not read here; subclasses keep the chosen unit in it.
     */
    protected int _metricState;
    /**
     * Never null; empty means nothing is typed and shows as "_".
     */
    protected String _stringValue = "";

    protected JLabel _titleLabel;
    protected JLabel _valueLabel;
    protected JLabel _metricLabel;

    /**
     * Maps each key code to its button so typed keys can find it. It is rebuilt with the keys
     * panel, and a repeated code keeps only the last button.
     */
    private final Map<String, KeyBoardButton> _buttons = new HashMap<>();

    public KeyBoardInputFragment() {
        super();

        _keys = new String[][]
                {
                { "7", "8", "9", "Del" },
                { "4", "5", "6", "-" },
                { "1", "2", "3", "Enter" },
                { "0", "." }
        };
    }

    @Override
    protected void createUI() {
        super.createUI();

        setBackground(Colors.MENU_ITEM_SELECTED_COLOR);
        setOpaque(true);
        setBorder(new EmptyBorder(0, 15, 15, 15));

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.gridx = 0;
        gridBagConstraints.weightx = 1;

        // The value panel keeps its height, while the keys panel, with weighty 1, takes all the
        // remaining height.
        gridBagConstraints.gridy = 0;
        gridBagConstraints.weighty = 0;
        gridBagConstraints.insets = new Insets(0, 0, 15, 0);
        add(createValuePanel(), gridBagConstraints);

        gridBagConstraints.gridy = 1;
        gridBagConstraints.weighty = 1;
        gridBagConstraints.insets = new Insets(0, 0, 0, 0);
        add(createKeysPanel(), gridBagConstraints);

        updateValueLabel();
    }

    private JPanel createValuePanel() {
        RoundedPanel panel = new RoundedPanel(new GridBagLayout());
        panel.setForeground(Colors.MENU_ITEM_COLOR);

        // A model set before the UI exists gives the title here; later models update it in
        // setModel.
        _titleLabel = new JLabel(_pageItemModel != null ? _pageItemModel.title : "");
        _titleLabel.setFont(_titleLabel.getFont().deriveFont(Font.PLAIN, 16f));

        _valueLabel = new JLabel();
        _valueLabel.setFont(_valueLabel.getFont().deriveFont(Font.BOLD, 24f));
        _valueLabel.setHorizontalAlignment(SwingConstants.RIGHT);

        _metricLabel = new JLabel();
        _metricLabel.setFont(_metricLabel.getFont().deriveFont(Font.PLAIN, 18f));

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;

        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.insets = new Insets(10, 15, 5, 15);
        panel.add(_titleLabel, gridBagConstraints);

        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 1;
        gridBagConstraints.insets = new Insets(0, 15, 10, 5);
        panel.add(_valueLabel, gridBagConstraints);

        gridBagConstraints.gridx = 1;
        gridBagConstraints.weightx = 0;
        gridBagConstraints.insets = new Insets(0, 0, 10, 15);
        panel.add(_metricLabel, gridBagConstraints);

        return panel;
    }

    private JPanel createKeysPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setOpaque(false);

        _buttons.clear();

        // With no keys, the panel is left empty.
        if (_keys == null) {
            return panel;
        }

        // Columns come from the widest row, summing each row's spans: the kHz keyboard's rows sum
        // to 4, 4, 3 and 3, so it has 4 columns.
        int columns = 0;
        for (String[] row : _keys) {
            int width = 0;
            for (String keyCode : row) {
                width += getButtonWidth(keyCode);
            }
            columns = Math.max(columns, width);
        }

        // The tallest key, at least 1; used only to give the occupied grid room below the last
        // row.
        int maxHeight = 1;
        for (String[] row : _keys) {
            for (String keyCode : row) {
                maxHeight = Math.max(maxHeight, getButtonHeight(keyCode));
            }
        }

        // cells taken by keys that span several rows
        boolean[][] occupied = new boolean[_keys.length + maxHeight][columns];

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.weighty = 1;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);

        for (int rowIndex = 0; rowIndex < _keys.length; rowIndex++) {
            int column = 0;
            for (String keyCode : _keys[rowIndex]) {
                // Skips cells already covered from a row above. In the kHz keyboard, rows 2 and 3
                // have column 3 taken by the three-row kHz key, so their keys fill columns 0 to 2.
                while (column < columns && occupied[rowIndex][column]) {
                    column++;
                }

                int width = getButtonWidth(keyCode);
                int height = getButtonHeight(keyCode);

                for (int y = rowIndex; y < rowIndex + height && y < occupied.length; y++) {
                    for (int x = column; x < column + width && x < occupied[y].length; x++) {
                        occupied[y][x] = true;
                    }
                }

                KeyBoardButton button = createButton(keyCode);
                // The key code, not the button text, identifies the key in actionPerformed.
                button.keyCode = keyCode;
                _buttons.put(keyCode, button);

                gridBagConstraints.gridx = column;
                gridBagConstraints.gridy = rowIndex;
                gridBagConstraints.gridwidth = width;
                gridBagConstraints.gridheight = height;
                panel.add(button, gridBagConstraints);

                column += width;
            }
        }

        return panel;
    }

    protected int getButtonWidth(String buttonCode) {
        return 1;
    }

    protected int getButtonHeight(String buttonCode) {
        return 1;
    }

    @Override
    public void setModel(PageItemModel pageItemModel) {
        super.setModel(pageItemModel);

        // Text typed for the previous model is dropped.
        _stringValue = "";

        if (_titleLabel != null) {
            _titleLabel.setText(pageItemModel != null ? pageItemModel.title : "");
        }

        updateValueLabel();
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        JComponent source = (JComponent) event.getSource();

        // Only button clicks are handled; any other source is ignored.
        if (!(source instanceof KeyBoardButton)) {
            return;
        }

        String keyCode = ((KeyBoardButton) source).keyCode;

        switch (keyCode) {
            case "Del":
                // Del on empty text does nothing.
                if (!_stringValue.isEmpty()) {
                    _stringValue = _stringValue.substring(0, _stringValue.length() - 1);
                }
                break;

            case "-":
                // Toggles a leading sign: "12" becomes "-12" and back again.
                _stringValue = _stringValue.startsWith("-") ? _stringValue.substring(1) : "-" + _stringValue;
                break;

            case ".":
                if (!_stringValue.contains(".") && _stringValue.length() < MAX_VALUE_LENGTH) {
                    // A dot with no digit before it gets a 0: "" gives "0." and "-" gives "-0."; a
                    // second dot is ignored.
                    _stringValue += _stringValue.isEmpty() || _stringValue.equals("-") ? "0." : ".";
                }
                break;

            case "Enter":
                // sendNewValue shows the value anew, in red when refused
                sendNewValue();
                // Returns so that updateValueLabel below does not undo the red colour of a
                // refusal.
                return;

            default:
                // Only single digits are typed. Longer codes, such as units, change nothing here
                // but still refresh the label.
                if (keyCode.length() == 1 && Character.isDigit(keyCode.charAt(0)) && _stringValue.length() < MAX_VALUE_LENGTH) {
                    _stringValue += keyCode;
                }
                break;
        }

        // Also resets the colour to black, so a refusal is cleared as soon as the text is edited.
        updateValueLabel();
    }

    /**
     * A typed key works as a click on the keyboard's key with the same code; keys the keyboard lacks are ignored.
     */
    @Override
    public void onKeyPress(char keyChar) {
        String keyCode;

        // VK_ENTER, VK_BACK_SPACE and VK_DELETE equal the chars newline, backspace and delete, so
        // they compare directly with keyChar.
        if (keyChar == KeyEvent.VK_ENTER) {
            keyCode = "Enter";
        } else if (keyChar == KeyEvent.VK_BACK_SPACE || keyChar == KeyEvent.VK_DELETE) {
            keyCode = "Del";
        } else if (keyChar == ',') {
            keyCode = ".";
        } else {
            keyCode = String.valueOf(keyChar);
        }

        KeyBoardButton button = _buttons.get(keyCode);

        if (button != null) {
            // doClick goes through actionPerformed like a mouse click, so subclass unit handling
            // also applies to typed keys.
            button.doClick(0);
        }
    }

    private void updateValueLabel() {
        if (_valueLabel != null) {
            _valueLabel.setForeground(Color.BLACK);
            _valueLabel.setText(_stringValue.isEmpty() ? "_" : _stringValue);
        }
    }

    /**
     * Converts the typed value to the property's unit (e.g. kHz to MHz).
     */
    protected double prepareValueForSend(double value) {
        return value;
    }

    /**
     * MenuFragment.DOUBLET_VALUE, or MenuFragment.INT_VALUE for properties with an int setter.
     */
    protected int getParamType() {
        return MenuFragment.DOUBLET_VALUE;
    }

    protected void sendNewValue() {
        // With empty text or no model, nothing is sent and nothing turns red.
        if (_stringValue.isEmpty() || _pageItemModel == null) {
            return;
        }

        double value;
        try {
            value = Double.parseDouble(_stringValue);
        } catch (NumberFormatException exception) {
            refuseValue();
            return;
        }

        // Checked on the number as typed, before unit conversion, and it skips the limits; the
        // text is then cleared as after a send.
        if (_settingsManager != null && _settingsManager.isSecretKey(value)) {
            _settingsManager.enterSecretKey(value);
            _stringValue = "";
            updateValueLabel();
            return;
        }

        value = prepareValueForSend(value);

        // Limits apply to the converted value, in the property's own unit.
        if (!isInRange(value)) {
            refuseValue();
            return;
        }

        // With no callback, the text stays as typed and is not shown as refused.
        if (_setNewValueFragmentMessageCallback == null) {
            return;
        }

        Message message = _setNewValueFragmentMessageCallback.obtainMessage(MenuFragment.MESSAGE_SET_NEW_VALUE);
        Bundle bundle = new Bundle();
        // Int properties get the value rounded by Math.round: 2.5 sends "3" and -2.5 sends "-2".
        bundle.putString(MenuFragment.NEW_VALUE, getParamType() == MenuFragment.INT_VALUE
                ? String.valueOf(Math.round(value))
                : String.valueOf(value));
        bundle.putString(MenuFragment.PARAM_NAME, _pageItemModel.id);
        bundle.putInt(MenuFragment.PARAM_TYPE, getParamType());
        message.setData(bundle);

        _setNewValueFragmentMessageCallback.sendMessage(message);

        // Cleared only after posting, so a refused value stays on screen to be corrected.
        _stringValue = "";
        updateValueLabel();
    }

    private void refuseValue() {
        if (_valueLabel != null) {
            _valueLabel.setForeground(Color.RED);
        }
    }

    private boolean isInRange(double value) {
        Double min = getLimit("getMin");
        Double max = getLimit("getMax");

        // A missing limit leaves that side open, and bounds are inclusive: with min 1 and max 100,
        // the value 100 passes and 100.5 is refused.
        return (min == null || value >= min) && (max == null || value <= max);
    }

    private Double getLimit(String prefix) {
        if (_settingsManager == null) {
            return null;
        }

        Method method;
        try {
            // Looks up a public no-argument SettingsManager method named by the prefix plus the
            // model id, for example getMinFoo for id Foo. The model is non-null here because
            // sendNewValue checks it first.
            method = SettingsManager.class.getMethod(prefix + _pageItemModel.id);
        } catch (NoSuchMethodException exception) {
            // No such method means the property has no limit on that side.
            return null;
        }

        try {
            // invoke returns a primitive result boxed. A result that is not a Number, a null
            // result or a failing call lands in the catch, is logged and counts as no limit.
            return ((Number) method.invoke(_settingsManager)).doubleValue();
        } catch (Exception exception) {
            Log.e(TAG, exception);
            return null;
        }
    }
}
