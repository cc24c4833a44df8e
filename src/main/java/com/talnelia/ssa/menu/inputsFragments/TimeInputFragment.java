/*
 * Provides a numeric keypad for entering a time, with Min and Sec keys that switch the unit the
 * typed number is read in. The inherited keyboard handling runs first in actionPerformed, and this
 * class then handles only the two unit keys. The chosen unit is kept in the inherited _metricState
 * field, shown in _metricLabel, and reset to seconds whenever a new model is set.
 * prepareValueForSend turns a minutes value into seconds, so the unit only changes how the typed
 * number is scaled.
 */
package com.talnelia.ssa.menu.inputsFragments;

import com.talnelia.ssa.lib.managers.StringManager;
import com.talnelia.ssa.lib.menu.models.PageItemModel;
import com.talnelia.ssa.menu.components.KeyBoardButton;

import java.awt.event.ActionEvent;

import javax.swing.JComponent;

public class TimeInputFragment extends KeyBoardInputFragment
{
    /**
     * Values stored in the inherited _metricState; only the minutes state changes the value in
     * prepareValueForSend.
     */
    protected static final int _minMetricState = 1;
    protected static final int _secMetricState = 2;

    public TimeInputFragment()
    {
        super();

        // Seconds is the default unit, matching what setModel restores.
        _metricState = _secMetricState;

        // Del is two columns wide (getButtonWidth) and Enter two rows tall (getButtonHeight), so
        // the last row needs only "0" and "Del" to span four columns, with Enter filling the
        // fourth column of both lower rows.
        _keys = new String[][]
                {
                { "7", "8", "9", "Min"},
                { "4", "5", "6", "Sec"},
                { "1", "2", "3", "Enter"},
                { "0", "Del"}
        };
    }

    @Override
    public void setModel(PageItemModel pageItemModel)
    {
        _pageItemModel = pageItemModel;

        // Clears the typed digits so each new item starts empty; the value label shows "_" as the
        // empty placeholder.
        _stringValue = "";

        if (_valueLabel != null)
        {
            _valueLabel.setText("_");
        }

        // The unit returns to seconds only when the metric label exists; otherwise _metricState
        // keeps its previous value.
        if (_metricLabel != null)
        {
            _metricLabel.setText(StringManager.instance().getString("sec_label"));
            _metricState = _secMetricState;
        }
    }

    @Override
    protected int getButtonWidth(String buttonCode)
    {
        if (buttonCode.contentEquals("Del"))
        {
            return 2;
        }

        return 1;
    }

    @Override
    protected int getButtonHeight(String buttonCode)
    {
        if (buttonCode.contentEquals("Enter"))
        {
            return 2;
        }

        return 1;
    }

    @Override
    public void actionPerformed(ActionEvent event)
    {
        super.actionPerformed(event);

        JComponent button = (JComponent)event.getSource();

        // Only buttons whose class is exactly KeyBoardButton are handled, so subclasses of it are
        // ignored here.
        if (button != null && button.getClass().equals(KeyBoardButton.class))
        {
            if (button.getClass().equals(KeyBoardButton.class))
            {
                KeyBoardButton keyboardButton = (KeyBoardButton)button;

                switch (keyboardButton.keyCode)
                {
                    case "Min":
                    {
                        _metricState = _minMetricState;
                        _metricLabel.setText(StringManager.instance().getString("min_label"));

                        // With digits already typed, switching unit sends the value again at once,
                        // scaled for the new unit; with empty input only the label and state
                        // change.
                        if (!_stringValue.contentEquals(""))
                        {
                            sendNewValue();
                        }
                    }
                    break;

                    case "Sec":
                    {
                        _metricState = _secMetricState;
                        _metricLabel.setText(StringManager.instance().getString("sec_label"));

                        if (!_stringValue.contentEquals(""))
                        {
                            sendNewValue();
                        }
                    }
                    break;
                }
            }
        }
    }

    @Override
    protected double prepareValueForSend(double value)
    {
        // Example: typing 2 with Min selected sends 120, and with Sec selected it sends 2.
        if (_metricState == _minMetricState)
        {
            return value * 60;
        }

        return value;
    }
}
