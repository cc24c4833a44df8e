/*
 * A yes/no confirmation dialog. createUI builds a rounded panel with a wrapping, read-only
 * question area and two buttons, and actionPerformed routes each button to its own overridable
 * reply method. The question comes from getQuestionText and is re-read both when the UI is built
 * and whenever a new model is set, so a subclass whose question depends on the model sees it
 * refreshed. Replies go to the handler given to setHandler, and with none set the clicks do
 * nothing.
 */
package com.talnelia.ssa.menu.inputsFragments;

import com.talnelia.ssa.lib.events.Handler;
import com.talnelia.ssa.lib.events.Message;
import com.talnelia.ssa.lib.managers.StringManager;
import com.talnelia.ssa.lib.menu.models.PageItemModel;
import com.talnelia.ssa.menu.components.KeyBoardButton;
import com.talnelia.ssa.menu.components.RoundedPanel;
import com.talnelia.ssa.menu.enums.Colors;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

/**
 * Asks a question with OK and Cancel. OK sends what 1 to the handler, Cancel what 0
 * (subclasses change the codes in onOkButtonClick / onCancelButtonClick and the text in getQuestionText).
 */
public class ResetFragment extends InputFragment {
    /**
     * The receiver of the replies, protected so subclasses can send their own codes. It is null
     * until setHandler is called.
     */
    protected Handler _questionHandler;

    private JTextArea _questionTextArea;
    private KeyBoardButton _okButton;
    private KeyBoardButton _cancelButton;

    public ResetFragment() {
        super();
    }

    public void setHandler(Handler handler) {
        _questionHandler = handler;
    }

    @Override
    protected void createUI() {
        super.createUI();

        setBackground(Colors.MENU_ITEM_SELECTED_COLOR);
        setOpaque(true);
        setBorder(new EmptyBorder(0, 15, 15, 15));

        RoundedPanel roundedPanel = new RoundedPanel(new GridBagLayout());
        roundedPanel.setForeground(Colors.MENU_ITEM_COLOR);

        _questionTextArea = new JTextArea();
        // The font is taken from a throwaway JLabel so the question matches the default label
        // font, enlarged to 18 points.
        _questionTextArea.setFont(new JLabel().getFont().deriveFont(Font.PLAIN, 18f));
        // Word wrapping breaks long questions across lines at word boundaries.
        _questionTextArea.setLineWrap(true);
        _questionTextArea.setWrapStyleWord(true);
        _questionTextArea.setEditable(false);
        _questionTextArea.setFocusable(false);
        _questionTextArea.setOpaque(false);

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.insets = new Insets(15, 15, 15, 15);
        roundedPanel.add(_questionTextArea, gridBagConstraints);

        _okButton = createButton(StringManager.instance().getString("question_ok_button_label"));
        _cancelButton = createButton(StringManager.instance().getString("question_cancel_button_label"));
        addPanelAndButtons(roundedPanel, _okButton, _cancelButton);

        // Fills the question now, because setModel may have run before the text area existed and
        // skipped it.
        updateQuestion();
    }

    @Override
    public void setModel(PageItemModel pageItemModel) {
        super.setModel(pageItemModel);

        // Refreshes after the model changes, since getQuestionText may read the model;
        // RemoveFileFragment uses its title.
        updateQuestion();
    }

    protected String getQuestionText() {
        return StringManager.instance().getString("reset_question");
    }

    private void updateQuestion() {
        // The text area is null before createUI, so calls from setModel ahead of the UI are
        // ignored.
        if (_questionTextArea != null) {
            _questionTextArea.setText(getQuestionText());
        }
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        Object source = actionEvent.getSource();

        // Any other event source is ignored.
        if (source == _okButton) {
            onOkButtonClick();
        } else if (source == _cancelButton) {
            onCancelButtonClick();
        }
    }

    protected void onOkButtonClick() {
        if (_questionHandler == null) {
            return;
        }

        // what 1 means confirmed, and no bundle is attached.
        Message message = _questionHandler.obtainMessage(1);
        _questionHandler.sendMessage(message);
    }

    protected void onCancelButtonClick() {
        if (_questionHandler == null) {
            return;
        }

        // what 0 means cancelled.
        Message message = _questionHandler.obtainMessage(0);
        _questionHandler.sendMessage(message);
    }
}
