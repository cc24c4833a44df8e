package com.talnelia.ssa.menu.inputsFragments;

import com.talnelia.ssa.lib.events.Handler;
import com.talnelia.ssa.lib.managers.StringManager;
import com.talnelia.ssa.lib.menu.models.PageItemModel;
import com.talnelia.ssa.menu.components.KeyBoardButton;
import com.talnelia.ssa.menu.components.RoundedPanel;
import com.talnelia.ssa.menu.enums.Colors;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.border.EmptyBorder;

/**
 * Shows information about the model (a file, a region, a message, a feature) on a rounded panel that the
 * subclass fills, with a Close button under it. Close sends what 0 to the handler.
 */
public abstract class InfoFragment extends InputFragment {
    public static final int CLOSE_MESSAGE = 0;

    protected boolean _coloredBackgrounds = false;
    protected Handler _handler;
    protected KeyBoardButton _closeButton;

    public InfoFragment() {
        super();
    }

    public void setHandler(Handler handler) {
        _handler = handler;
    }

    @Override
    protected void createUI() {
        super.createUI();

        setBackground(Colors.MENU_ITEM_SELECTED_COLOR);
        setOpaque(true);
        setBorder(new EmptyBorder(0, 15, 15, 15));

        RoundedPanel roundedPanel = new RoundedPanel(new GridBagLayout());
        roundedPanel.setForeground(Colors.MENU_ITEM_COLOR);
        fillRoundedPanel(roundedPanel);

        _closeButton = createButton(StringManager.instance().getString("info_close_button_label"));

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.gridx = 0;
        gridBagConstraints.weightx = 1;

        gridBagConstraints.gridy = 0;
        gridBagConstraints.weighty = 1;
        add(roundedPanel, gridBagConstraints);

        gridBagConstraints.gridy = 1;
        gridBagConstraints.weighty = 0;
        gridBagConstraints.insets = new Insets(15, 0, 0, 0);
        add(_closeButton, gridBagConstraints);
    }

    protected abstract void fillRoundedPanel(RoundedPanel roundedPanel);

    @Override
    public void setModel(PageItemModel pageItemModel) {
        super.setModel(pageItemModel);

        onModelUpdated();
        updateValues();
    }

    /**
     * Reads what the fragment shows for the new model (called before updateValues).
     */
    protected void onModelUpdated() {
    }

    /**
     * Shows the values on the panel.
     */
    protected void updateValues() {
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        if (actionEvent.getSource() == _closeButton && _handler != null) {
            _handler.sendEmptyMessage(CLOSE_MESSAGE);
        }
    }
}
