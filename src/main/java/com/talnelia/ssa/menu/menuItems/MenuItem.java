package com.talnelia.ssa.menu.menuItems;

import com.talnelia.ssa.lib.events.Bundle;
import com.talnelia.ssa.lib.events.Handler;
import com.talnelia.ssa.lib.events.Message;
import com.talnelia.ssa.lib.managers.SettingsManager;
import com.talnelia.ssa.lib.menu.models.PageItemModel;
import com.talnelia.ssa.menu.enums.Colors;
import com.talnelia.ssa.menu.menuFragments.MenuFragment;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * One item of a menu page, bound to the SettingsManager property named by its model's id.
 * Messages to the input-mode handler carry the id under MenuFragment.PARAM_NAME;
 * new values go to the set-new-value handler, which sets them through MenuFragment.setNewValue.
 */
public abstract class MenuItem extends JPanel {
    protected SettingsManager _settingsManager;
    protected PageItemModel _pageItemModel;
    protected Handler _inputModeHandler;
    protected Handler _setNewValueFragmentMessageHandler;
    protected boolean _isSelected;

    public MenuItem() {
        super(new BorderLayout());

        setBackground(Colors.MENU_BACKGROUND_COLOR);
        setBorder(new EmptyBorder(0, 15, 15, 15));
    }

    public void setSettingsManager(SettingsManager settingsManager) {
        _settingsManager = settingsManager;
    }

    public void setModel(PageItemModel pageItemModel) {
        _pageItemModel = pageItemModel;
    }

    public PageItemModel getModel() {
        return _pageItemModel;
    }

    public void initInputModeCallback(Handler handler) {
        _inputModeHandler = handler;
    }

    public void initSetNewValueFragmentMessageCallback(Handler handler) {
        _setNewValueFragmentMessageHandler = handler;
    }

    public abstract void create();

    public void update() {
    }

    public void setSelected(boolean isSelected) {
        _isSelected = isSelected;
    }

    public boolean getSelected() {
        return _isSelected;
    }

    /**
     * what: MenuFragment.MESSAGE_SET_NEW_VALUE (0) opens or closes this item's input,
     * 1 asks to remove the file named by the id, 2 opens the input again, 3 closes the menu,
     * 4 refreshes the page, 5 closes the input.
     */
    protected void sendInputModeMessage(int what) {
        if (_inputModeHandler == null || _pageItemModel == null) {
            return;
        }

        Message message = _inputModeHandler.obtainMessage(what);
        Bundle bundle = new Bundle();
        bundle.putString(MenuFragment.PARAM_NAME, _pageItemModel.id);
        message.setData(bundle);

        _inputModeHandler.sendMessage(message);
    }

    /**
     * Sets the property named by the id to newValue (paramType: MenuFragment.INT_VALUE, BOOLEAN_VALUE,
     * STRING_VALUE, DOUBLET_VALUE) and leaves an open input panel as it is.
     */
    protected void sendNewValue(String newValue, int paramType) {
        if (_setNewValueFragmentMessageHandler == null || _pageItemModel == null) {
            return;
        }

        Message message = _setNewValueFragmentMessageHandler.obtainMessage(MenuFragment.MESSAGE_UPDATE_VALUE);
        Bundle bundle = new Bundle();
        bundle.putString(MenuFragment.NEW_VALUE, newValue);
        bundle.putString(MenuFragment.PARAM_NAME, _pageItemModel.id);
        bundle.putInt(MenuFragment.PARAM_TYPE, paramType);
        message.setData(bundle);

        _setNewValueFragmentMessageHandler.sendMessage(message);
    }
}
