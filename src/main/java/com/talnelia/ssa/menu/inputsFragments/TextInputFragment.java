/*
 * A single-line text editor for a settings value. createUI puts the model's title above the value
 * component and adds OK and Cancel, and updateText loads the current value whenever the UI is
 * built or a new model is set. OK, Enter in the field and Enter typed from elsewhere all lead to
 * onOkButtonClick, which trims the text and checks it with isValidText. A failed check turns the
 * field red; a passing one goes to sendText. onKeyPress lets keys edit the field without it being
 * focused.
 */
package com.talnelia.ssa.menu.inputsFragments;

import com.talnelia.ssa.lib.events.Bundle;
import com.talnelia.ssa.lib.events.Handler;
import com.talnelia.ssa.lib.events.Message;
import com.talnelia.ssa.lib.managers.StringManager;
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

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

/**
 * Edits a String property in a text field. OK (or Enter) sends what 1 with NewValue and ParamName to the
 * handler, Cancel sends what 0. Keys typed while the field has no focus are put into it.
 */
public class TextInputFragment extends InputFragment
{
    /**
     * The log tag for failed document edits in onKeyPress.
     */
    private static final String TAG = TextInputFragment.class.getSimpleName();

    public static final int CANCEL_MESSAGE = 0;
    public static final int SET_MESSAGE = 1;

    /**
     * Receives SET_MESSAGE and CANCEL_MESSAGE. While it is null, OK and Cancel send nothing.
     */
    protected Handler _textInputHandler;
    protected JTextField _textField;

    private JLabel _titleLabel;
    private KeyBoardButton _okButton;
    private KeyBoardButton _cancelButton;

    public void setHandler(Handler handler)
    {
        _textInputHandler = handler;
    }

    @Override
    protected void createUI()
    {
        super.createUI();

        setBackground(Colors.MENU_ITEM_SELECTED_COLOR);
        setOpaque(true);
        setBorder(new EmptyBorder(0, 15, 15, 15));

        RoundedPanel roundedPanel = new RoundedPanel(new GridBagLayout());
        roundedPanel.setForeground(Colors.MENU_ITEM_COLOR);

        // The model may be unset when the UI is built; setModel fills the title in later.
        _titleLabel = new JLabel(_pageItemModel != null ? _pageItemModel.title : "");
        _titleLabel.setFont(_titleLabel.getFont().deriveFont(Font.PLAIN, 16f));

        _textField = createTextField();
        _textField.setFont(_textField.getFont().deriveFont(18f));
        // Registering on the field makes Enter in it reach actionPerformed with the field as the
        // source.
        _textField.addActionListener(this);

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.gridx = 0;
        gridBagConstraints.weightx = 1;

        gridBagConstraints.gridy = 0;
        gridBagConstraints.insets = new Insets(10, 15, 5, 15);
        roundedPanel.add(_titleLabel, gridBagConstraints);

        gridBagConstraints.gridy = 1;
        gridBagConstraints.insets = new Insets(0, 15, 15, 15);
        // createValueComponent is called after _textField exists, so an override may wrap it.
        roundedPanel.add(createValueComponent(), gridBagConstraints);

        _okButton = createButton(StringManager.instance().getString("question_ok_button_label"));
        _cancelButton = createButton(StringManager.instance().getString("question_cancel_button_label"));
        addPanelAndButtons(roundedPanel, _okButton, _cancelButton);

        updateText();
    }

    /**
     * A hook for subclasses to supply their own field, called once from createUI.
     */
    protected JTextField createTextField()
    {
        return new JTextField();
    }

    /**
     * What stands under the title: the text field.
     */
    protected JComponent createValueComponent()
    {
        return _textField;
    }

    @Override
    public void setModel(PageItemModel pageItemModel)
    {
        super.setModel(pageItemModel);

        if (_titleLabel != null)
        {
            _titleLabel.setText(pageItemModel != null ? pageItemModel.title : "");
        }

        updateText();
    }

    private void updateText()
    {
        if (_textField == null || _pageItemModel == null || _settingsManager == null)
        {
            return;
        }

        // Black clears any red left by a rejected entry.
        _textField.setForeground(Color.BLACK);
        _textField.setText(getValueText());
    }

    /**
     * The property's value as it is edited.
     */
    protected String getValueText()
    {
        // The model id is the settings key, and a missing value shows as an empty field.
        String value = _settingsManager.getStringValue(_pageItemModel.id);

        return value != null ? value : "";
    }

    protected boolean isValidText(String text)
    {
        // The base rule accepts every text, including an empty one.
        return true;
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent)
    {
        Object source = actionEvent.getSource();

        if (source == _okButton)
        {
            onOkButtonClick();
        }
        else if (source == _cancelButton)
        {
            onCancelButtonClick();
        }
        else if (source == _textField)
        {
            onTextFieldAction();
        }
    }

    /**
     * Enter in the field.
     */
    protected void onTextFieldAction()
    {
        onOkButtonClick();
    }

    private void onOkButtonClick()
    {
        if (_pageItemModel == null)
        {
            return;
        }

        // Surrounding spaces are dropped before checking and sending, so "  abc " is sent as
        // "abc".
        String text = _textField.getText().trim();

        if (!isValidText(text))
        {
            // Red marks the rejected text, and nothing is sent.
            _textField.setForeground(Color.RED);

            return;
        }

        sendText(text);
    }

    protected void sendText(String text)
    {
        if (_textInputHandler == null)
        {
            return;
        }

        // The new value and the setting's name travel together so the receiver knows which setting
        // to change.
        Message message = _textInputHandler.obtainMessage(SET_MESSAGE);
        Bundle bundle = new Bundle();
        bundle.putString(MenuFragment.NEW_VALUE, text);
        bundle.putString(MenuFragment.PARAM_NAME, _pageItemModel.id);
        message.setData(bundle);

        _textInputHandler.sendMessage(message);
    }

    protected void onCancelButtonClick()
    {
        if (_textInputHandler != null)
        {
            // The empty CANCEL_MESSAGE carries no bundle.
            _textInputHandler.sendEmptyMessage(CANCEL_MESSAGE);
        }
    }

    @Override
    public void onKeyPress(char keyChar)
    {
        // Keys are mirrored only when the field lacks focus, because a focused field already
        // receives typed keys from Swing.
        if (_textField == null || _textField.isFocusOwner())
        {
            return;
        }

        // Enter confirms just as the OK button does, including the validity check.
        if (keyChar == KeyEvent.VK_ENTER)
        {
            onOkButtonClick();

            return;
        }

        Document document = _textField.getDocument();

        try
        {
            // Backspace removes the last character whatever the caret position, and does nothing
            // on an empty field.
            if (keyChar == KeyEvent.VK_BACK_SPACE)
            {
                if (document.getLength() > 0)
                {
                    document.remove(document.getLength() - 1, 1);
                }
            }
            else if (!Character.isISOControl(keyChar))
            {
                // Other control characters are dropped, and printable ones are appended at the end
                // rather than at the caret.
                document.insertString(document.getLength(), String.valueOf(keyChar), null);
            }
        }
        catch (BadLocationException exception)
        {
            // Offsets come from the document's own length, so a failure is only logged.
            Log.e(TAG, exception);
        }

        // Any edit clears the red of a rejected entry.
        _textField.setForeground(Color.BLACK);
    }
}
