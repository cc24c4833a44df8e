/*
 * Displays a server message's title and body and marks the message read the first time it is
 * opened. onModelUpdated looks the message up in ServerRequestManager by the model's id. If its
 * readed stamp is 0, it reports the message read, stamps it with the current time in seconds and
 * calls sendUpdateServerMessages. updateValues then copies title and text into the widgets built
 * by fillRoundedPanel.
 */
package com.talnelia.ssa.menu.inputsFragments;

import com.talnelia.ssa.lib.entries.ServerMessage;
import com.talnelia.ssa.lib.events.Handler;
import com.talnelia.ssa.lib.managers.ServerRequestManager;
import com.talnelia.ssa.menu.components.RoundedPanel;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JTextArea;

/**
 * Shows a server message (the model's id is the message id) and tells the server it has been read.
 * Close sends what 0 to the handler.
 */
public class ServerMessageInfoFragment extends InfoFragment
{
    private ServerMessage _serverMessage;

    private JLabel _titleLabel;
    private JTextArea _textArea;

    /**
     * Identical to setHandler, under a name specific to this fragment.
     */
    public void setServerMessageInfoHandler(Handler handler)
    {
        setHandler(handler);
    }

    @Override
    protected void fillRoundedPanel(RoundedPanel roundedPanel)
    {
        _titleLabel = new JLabel();
        _titleLabel.setFont(_titleLabel.getFont().deriveFont(Font.BOLD, 16f));

        _textArea = new JTextArea();
        _textArea.setFont(_titleLabel.getFont().deriveFont(Font.PLAIN, 14f));
        // Wraps at word boundaries so long message text stays within the panel width.
        _textArea.setLineWrap(true);
        _textArea.setWrapStyleWord(true);
        _textArea.setEditable(false);
        _textArea.setFocusable(false);
        _textArea.setOpaque(false);

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.PAGE_START;
        gridBagConstraints.gridx = 0;
        gridBagConstraints.weightx = 1;

        gridBagConstraints.gridy = 0;
        gridBagConstraints.insets = new Insets(15, 15, 10, 15);
        roundedPanel.add(_titleLabel, gridBagConstraints);

        gridBagConstraints.gridy = 1;
        gridBagConstraints.weighty = 1;
        gridBagConstraints.insets = new Insets(0, 15, 15, 15);
        roundedPanel.add(_textArea, gridBagConstraints);
    }

    @Override
    protected void onModelUpdated()
    {
        ServerRequestManager serverRequestManager = ServerRequestManager.instance();

        // The model id must be a decimal integer string. Anything else makes parseInt throw
        // NumberFormatException, and a null model throws NullPointerException.
        _serverMessage = serverRequestManager.getServerMessageById(Integer.parseInt(_pageItemModel.id));

        // readed 0 means unread. Afterwards it holds seconds, for example 5000 ms becomes 5, so
        // reopening the message does not report it again.
        if (_serverMessage != null && _serverMessage.readed == 0)
        {
            serverRequestManager.sendServerMessagesReaded(_serverMessage);
            _serverMessage.readed = System.currentTimeMillis() / 1000;
            serverRequestManager.sendUpdateServerMessages();
        }
    }

    @Override
    protected void updateValues()
    {
        // An unknown id or widgets not yet built leave the previous text in place.
        if (_serverMessage == null || _titleLabel == null)
        {
            return;
        }

        _titleLabel.setText(_serverMessage.title);
        _textArea.setText(_serverMessage.text);
    }
}
