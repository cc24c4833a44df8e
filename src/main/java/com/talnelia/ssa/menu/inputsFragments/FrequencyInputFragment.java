/*
 * Frequency keyboard that adds unit keys to the number keyboard. Digits and the sign go through
 * the parent's typing. A unit key, a typed h, k, m or g, or Enter sets _metricState and sends the
 * typed value. _metricState indexes the parallel unit arrays, so the value is turned into MHz by
 * moving its decimal point before the parent checks the range and sends it. The unit falls back to
 * the default each time a new model is set.
 */
package com.talnelia.ssa.menu.inputsFragments;

import com.talnelia.ssa.lib.managers.StringManager;
import com.talnelia.ssa.lib.menu.models.PageItemModel;
import com.talnelia.ssa.menu.components.KeyBoardButton;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;

/**
 * Keyboard for a frequency property in MHz. The unit keys (Hz, kHz, MHz, GHz) choose the unit of the typed
 * value and send it; typed, the unit is its first letter (h, k, m, g) and Enter sends in the unit shown.
 */
public class FrequencyInputFragment extends KeyBoardInputFragment
{
    /**
     * Indices 0 to 3 into UNIT_KEYS, UNIT_LABELS and UNIT_POINT_SHIFTS, so the three arrays must
     * keep this same order.
     */
    protected static final int _hzMetricState = 0;
    protected static final int _kHzMetricState = 1;
    protected static final int _mHzMetricState = 2;
    protected static final int _gHzMetricState = 3;

    /**
     * Key codes of the unit buttons; their first letters, lowercased, are also the typed
     * shortcuts.
     */
    private static final String[] UNIT_KEYS = { "Hz", "kHz", "MHz", "GHz" };
    private static final String[] UNIT_LABELS = { "Hz_label", "kHz_label", "MHz_label", "GHz_label" };
    // decimal places from the unit to MHz
    private static final int[] UNIT_POINT_SHIFTS = { 6, 3, 0, -3 };

    public FrequencyInputFragment()
    {
        super();

        _metricState = getDefaultMetricState();

        _keys = new String[][]
                {
                { "7", "8", "9", "GHz"},
                { "4", "5", "6", "MHz"},
                { "1", "2", "3", "kHz"},
                { "0", ".", "Del", "Hz"}
        };
    }

    protected int getDefaultMetricState()
    {
        return _mHzMetricState;
    }

    @Override
    protected void createUI()
    {
        super.createUI();

        updateMetricLabel();
    }

    @Override
    public void setModel(PageItemModel pageItemModel)
    {
        super.setModel(pageItemModel);

        // A newly set model starts again in the default unit, not the unit last used.
        _metricState = getDefaultMetricState();
        updateMetricLabel();
    }

    @Override
    public void actionPerformed(ActionEvent event)
    {
        // The parent runs first. A unit code changes no text there but shows the value again in
        // black, so a refusal made by the send below stays red.
        super.actionPerformed(event);

        Object source = event.getSource();

        if (source instanceof KeyBoardButton)
        {
            int metricState = getMetricState(((KeyBoardButton)source).keyCode);

            if (metricState >= 0)
            {
                onUnitKey(metricState);
            }
        }
    }

    @Override
    public void onKeyPress(char keyChar)
    {
        if (keyChar == KeyEvent.VK_ENTER)
        {
            onUnitKey(_metricState);

            return;
        }

        // A typed h, k, m or g picks that unit; if this keyboard has no such key, the letter is
        // still swallowed and not passed on.
        for (int metricState = 0; metricState < UNIT_KEYS.length; metricState++)
        {
            if (Character.toLowerCase(keyChar) == Character.toLowerCase(UNIT_KEYS[metricState].charAt(0)))
            {
                if (hasKey(UNIT_KEYS[metricState]))
                {
                    onUnitKey(metricState);
                }

                return;
            }
        }

        super.onKeyPress(keyChar);
    }

    @Override
    protected double prepareValueForSend(double value)
    {
        // BigDecimal.valueOf works from the decimal text of the double, so moving the point turns
        // 1500 kHz (shift 3) into 1.5 MHz and 2.4 GHz (shift -3) into 2400 MHz without binary
        // rounding.
        return BigDecimal.valueOf(value).movePointLeft(UNIT_POINT_SHIFTS[_metricState]).doubleValue();
    }

    private void onUnitKey(int metricState)
    {
        _metricState = metricState;
        updateMetricLabel();

        // The unit is switched and shown even when nothing is typed; only a typed value is sent.
        if (!_stringValue.contentEquals(""))
        {
            sendNewValue();
        }
    }

    private int getMetricState(String keyCode)
    {
        for (int metricState = 0; metricState < UNIT_KEYS.length; metricState++)
        {
            if (UNIT_KEYS[metricState].contentEquals(keyCode))
            {
                return metricState;
            }
        }

        // Returns -1 for any code that is not a unit, so actionPerformed leaves digits and other
        // keys to the parent.
        return -1;
    }

    private boolean hasKey(String keyCode)
    {
        for (String[] row : _keys)
        {
            for (String key : row)
            {
                if (key.contentEquals(keyCode))
                {
                    return true;
                }
            }
        }

        return false;
    }

    private void updateMetricLabel()
    {
        if (_metricLabel != null)
        {
            _metricLabel.setText(StringManager.instance().getString(UNIT_LABELS[_metricState]));
        }
    }
}
