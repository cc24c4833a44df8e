package com.talnelia.ssa.menu.inputsFragments;

import com.talnelia.ssa.lib.events.Handler;
import com.talnelia.ssa.lib.managers.SettingsManager;
import com.talnelia.ssa.lib.menu.models.PageItemModel;
import com.talnelia.ssa.menu.components.KeyBoardButton;
import com.talnelia.ssa.menu.components.RoundedPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

/**
 * Panel shown beside the menu page to edit one item (the model). Its UI is built by createUI when the fragment is
 * first shown (addNotify), not in a constructor, so subclass fields exist by then and the pages do not build the UI
 * of every fragment at start; the model set before is then set again, so the new UI shows it.
 */
public class InputFragment extends JPanel implements ActionListener {
    protected PageItemModel _pageItemModel;
    protected SettingsManager _settingsManager;
    protected Handler _setNewValueFragmentMessageCallback;

    private boolean _isUICreated;

    public InputFragment() {
        this(new GridBagLayout());
    }

    protected InputFragment(LayoutManager layoutManager) {
        super(layoutManager);
    }

    protected void createUI() {
    }

    /**
     * A button of the fragment's keys; its clicks come to actionPerformed.
     */
    protected KeyBoardButton createButton(String text) {
        KeyBoardButton button = new KeyBoardButton();
        button.setText(text);
        button.setFont(button.getFont().deriveFont(18f));
        button.setFocusable(false);
        button.addActionListener(this);

        return button;
    }

    /**
     * Lays the fragment out as a question or a text input: the rounded panel, under it the two buttons side by side,
     * and the space left below them.
     */
    protected void addPanelAndButtons(RoundedPanel roundedPanel, KeyBoardButton leftButton, KeyBoardButton rightButton) {
        JPanel buttonsPanel = new JPanel(new GridBagLayout());
        buttonsPanel.setOpaque(false);

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.weightx = 0.5;
        gridBagConstraints.insets = new Insets(0, 0, 0, 5);
        buttonsPanel.add(leftButton, gridBagConstraints);

        gridBagConstraints.gridx = 1;
        gridBagConstraints.insets = new Insets(0, 5, 0, 0);
        buttonsPanel.add(rightButton, gridBagConstraints);

        gridBagConstraints.gridx = 0;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.insets = new Insets(0, 0, 15, 0);
        add(roundedPanel, gridBagConstraints);

        gridBagConstraints.gridy = 1;
        gridBagConstraints.insets = new Insets(0, 0, 0, 0);
        add(buttonsPanel, gridBagConstraints);

        JPanel fillerPanel = new JPanel();
        fillerPanel.setOpaque(false);

        gridBagConstraints.gridy = 2;
        gridBagConstraints.weighty = 1;
        add(fillerPanel, gridBagConstraints);
    }

    /**
     * Builds the UI once; called when the fragment is first shown.
     */
    protected final void ensureUI() {
        if (_isUICreated) {
            return;
        }

        _isUICreated = true;
        createUI();

        if (_pageItemModel != null) {
            setModel(_pageItemModel);
        }
    }

    @Override
    public void addNotify() {
        ensureUI();
        super.addNotify();
    }

    public void setSettingsManager(SettingsManager settingsManager) {
        _settingsManager = settingsManager;
    }

    public void initSetNewValueFragmentMessageCallback(Handler handler) {
        _setNewValueFragmentMessageCallback = handler;
    }

    public void setModel(PageItemModel pageItemModel) {
        _pageItemModel = pageItemModel;
    }

    public PageItemModel getModel() {
        return _pageItemModel;
    }

    public void onKeyPress(char keyChar) {
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
    }
}
