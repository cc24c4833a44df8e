/*
 * Shows the low 24 bits of the stored int as hex in a text field, with a color swatch beside it.
 * The swatch is repainted on each field action. Sending keeps the stored top byte and replaces
 * only the lower 24 bits.
 */
package com.talnelia.ssa.menu.inputsFragments;

import com.talnelia.ssa.lib.events.Bundle;
import com.talnelia.ssa.lib.events.Message;
import com.talnelia.ssa.menu.components.ColorHexTextField;
import com.talnelia.ssa.menu.menuFragments.MenuFragment;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * Edits a color property (an ARGB int) as six hex digits RRGGBB, shown beside the field as it is typed.
 * OK sends the color with the property's alpha (set and close), Cancel closes.
 */
public class ColorInputFragment extends TextInputFragment
{
    /**
     * This is the hex digit count, two for each of red, green and blue.
     */
    private static final int HEX_DIGITS = 6;

    private JPanel _colorPanel;

    @Override
    protected JTextField createTextField()
    {
        return new ColorHexTextField();
    }

    @Override
    protected JComponent createValueComponent()
    {
        // The swatch is a 30 by 30 opaque panel on the left of the field.
        _colorPanel = new JPanel();
        _colorPanel.setPreferredSize(new Dimension(30, 30));
        _colorPanel.setOpaque(true);

        JPanel panel = new JPanel(new BorderLayout());
        panel.setOpaque(false);
        panel.add(_colorPanel, BorderLayout.WEST);
        panel.add(_textField, BorderLayout.EAST);
        panel.setBorder(new EmptyBorder(0, 0, 0, 0));

        return panel;
    }

    @Override
    protected String getValueText()
    {
        // For example, a stored 0x80FF8000 is masked to 0xFF8000 and shown as "FF8000"; the mask
        // also drops the sign of negative values.
        return String.format("%06X", _settingsManager.getIntegerValue(_pageItemModel.id) & 0xFFFFFF);
    }

    @Override
    protected boolean isValidText(String text)
    {
        // Validity checks only the length: exactly six characters.
        return text.length() == HEX_DIGITS;
    }

    /**
     * The field reports every edit: show the color typed so far.
     */
    @Override
    protected void onTextFieldAction()
    {
        String text = _textField.getText();

        _textField.setForeground(Color.BLACK);
        // Until six characters are typed, the swatch takes the fragment's background. A full value
        // such as "FF8000" becomes Color(0xFF8000), opaque because the one-int constructor ignores
        // the top byte.
        _colorPanel.setBackground(isValidText(text) ? new Color(Integer.parseInt(text, 16)) : getBackground());
    }

    @Override
    protected void sendText(String text)
    {
        // Without a callback nothing is sent.
        if (_setNewValueFragmentMessageCallback == null)
        {
            return;
        }

        // For example, a stored 0x80123456 keeps 0x80000000, and text "FF8000" then yields
        // 0x80FF8000.
        int alpha = _settingsManager.getIntegerValue(_pageItemModel.id) & 0xFF000000;

        Message message = _setNewValueFragmentMessageCallback.obtainMessage(MenuFragment.MESSAGE_SET_NEW_VALUE);
        Bundle bundle = new Bundle();
        // The value goes out as a signed decimal string, so 0x80FF8000 is sent as "-2130739200".
        bundle.putString(MenuFragment.NEW_VALUE, String.valueOf(alpha | Integer.parseInt(text, 16)));
        bundle.putString(MenuFragment.PARAM_NAME, _pageItemModel.id);
        bundle.putInt(MenuFragment.PARAM_TYPE, MenuFragment.INT_VALUE);
        message.setData(bundle);

        _setNewValueFragmentMessageCallback.sendMessage(message);
    }

    @Override
    protected void onCancelButtonClick()
    {
        // Cancel sends MESSAGE_CANCEL with no data.
        if (_setNewValueFragmentMessageCallback != null)
        {
            _setNewValueFragmentMessageCallback.sendEmptyMessage(MenuFragment.MESSAGE_CANCEL);
        }
    }
}
