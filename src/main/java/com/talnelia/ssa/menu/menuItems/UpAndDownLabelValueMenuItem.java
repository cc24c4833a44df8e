package com.talnelia.ssa.menu.menuItems;

import javax.swing.JButton;
import javax.swing.JCheckBox;

/**
 * An int property stepped in place (type 7: RBWDivider, MultiPeakNumber, CalibrationMeteringNumber). A click
 * selects the item and shows "-" and "+" under it, which call dec<id>() and inc<id>() within get<id>Min()..get<id>Max().
 * Subclasses change what is stepped and may add a check box beside the buttons.
 */
public class UpAndDownLabelValueMenuItem extends LabelValueMenuItem {
    private static final int UPDATE_PAGE_MESSAGE = 4;

    protected JCheckBox _checkBox;
    private JButton _downButton;
    private JButton _upButton;

    @Override
    public void create() {
        super.create();

        createControlsPanel();

        String checkBoxLabel = getCheckBoxLabel();
        if (checkBoxLabel != null) {
            _checkBox = new JCheckBox(checkBoxLabel);
            _checkBox.setOpaque(false);
            _checkBox.setFocusable(false);
            _checkBox.addActionListener(e -> {
                onCheckBoxClick(_checkBox.isSelected());
                onValueChanged();
            });
            _controlsPanel.add(_checkBox);
        }

        _downButton = createButton("-");
        _downButton.addActionListener(e -> {
            decrease();
            onValueChanged();
        });

        _upButton = createButton("+");
        _upButton.addActionListener(e -> {
            increase();
            onValueChanged();
        });

        updateValue();
    }

    private JButton createButton(String text) {
        JButton button = new JButton(text);
        button.setFont(button.getFont().deriveFont(18f));
        button.setFocusable(false);
        _controlsPanel.add(button);

        return button;
    }

    @Override
    protected void updateValue() {
        if (_valueLabel == null || _settingsManager == null) {
            return;
        }

        _valueLabel.setText(getValueText());

        if (_upButton != null) {
            _downButton.setEnabled(canDecrease());
            _upButton.setEnabled(canIncrease());
        }

        if (_checkBox != null) {
            _checkBox.setSelected(isChecked());
        }
    }

    @Override
    protected void animationEnd() {
        updateValue();

        super.animationEnd();
    }

    protected String getValueText() {
        return String.valueOf(_settingsManager.getIntegerValue(_pageItemModel.id));
    }

    protected boolean canDecrease() {
        int value = _settingsManager.getIntegerValue(_pageItemModel.id);

        return value > SettingsMethods.getInteger(_settingsManager, "get" + _pageItemModel.id + "Min", Integer.MIN_VALUE);
    }

    protected boolean canIncrease() {
        int value = _settingsManager.getIntegerValue(_pageItemModel.id);

        return value < SettingsMethods.getInteger(_settingsManager, "get" + _pageItemModel.id + "Max", Integer.MAX_VALUE);
    }

    protected void decrease() {
        SettingsMethods.invoke(_settingsManager, "dec" + _pageItemModel.id);
    }

    protected void increase() {
        SettingsMethods.invoke(_settingsManager, "inc" + _pageItemModel.id);
    }

    /**
     * @return the text of a check box beside the buttons, or null for none
     */
    protected String getCheckBoxLabel() {
        return null;
    }

    protected boolean isChecked() {
        return false;
    }

    protected void onCheckBoxClick(boolean isChecked) {
    }

    /**
     * Shows the new value and refreshes the page, whose other items may follow it.
     */
    protected void onValueChanged() {
        updateValue();
        sendInputModeMessage(UPDATE_PAGE_MESSAGE);
    }
}
