/*
 * Abstract base for input panels that show a single component made by a subclass inside a rounded
 * panel and report a string value for the current page item. createUI styles the outer panel and
 * calls createComponent to build the content, and setModel then calls updateComponent so the
 * content can refresh from the new item. getStringValue reads the current setting by reflection,
 * calling a SettingsManager getter named "get" plus the item id. _setNewValueHandler receives a
 * value from the component and forwards it, with the item id, to
 * _setNewValueFragmentMessageCallback.
 */
package com.talnelia.ssa.menu.inputsFragments;

import com.talnelia.ssa.lib.events.Bundle;
import com.talnelia.ssa.lib.events.Handler;
import com.talnelia.ssa.lib.events.Message;
import com.talnelia.ssa.lib.managers.SettingsManager;
import com.talnelia.ssa.lib.menu.models.PageItemModel;
import com.talnelia.ssa.lib.utils.log.Log;
import com.talnelia.ssa.menu.components.RoundedPanel;
import com.talnelia.ssa.menu.enums.Colors;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.lang.reflect.Method;

import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

public abstract class TreeInputFragment extends InputFragment 
{
    private static final String TAG = TreeInputFragment.class.getSimpleName();

    TreeInputFragment()
    {
        // GridBagLayout lets the content panel stretch over the whole fragment through the fill
        // and weights set in createdContentPanel.
        super(new GridBagLayout());
    }

    @Override
    protected void createUI()
    {
        super.createUI();

        Border border = getBorder();
        // Adds 15 px on the left, right and bottom but none at the top, around whatever border the
        // panel already has.
        Border margin = new EmptyBorder(0, 15,15,15);
        setBorder(new CompoundBorder(border, margin));

        setBackground(Colors.MENU_ITEM_SELECTED_COLOR);
        setOpaque(true);

        // createComponent is called from here, so a subclass's component exists only once createUI
        // has run.
        createdContentPanel();
    }

    private void createdContentPanel()
    {
        RoundedPanel contentPanel = new RoundedPanel(new GridBagLayout());

        contentPanel.setForeground(Colors.MENU_ITEM_COLOR);
        contentPanel.setBackground(Colors.MENU_ITEM_COLOR);

        GridBagConstraints gridBagConstraints = new GridBagConstraints();

        // One constraints object is used for both the inner component and the content panel, so
        // each fills cell (0,0) and takes all extra space in its parent.
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.weighty = 1;

        Component component = createComponent();

        // A null component leaves the rounded panel empty, but it is still added.
        if (component != null)
        {
            contentPanel.add(component, gridBagConstraints);
        }

        add(contentPanel, gridBagConstraints);
    }

    @Override
    public void setModel(PageItemModel pageItemModel)
    {
        super.setModel(pageItemModel);

        // Runs after the base class has handled the new model, so subclasses refresh their
        // component from the new item.
        updateComponent();
    }

    protected abstract Component createComponent();
    protected abstract void updateComponent();

    protected String getStringValue()
    {
        Method method = null;

        try
        {
            // The getter is found by name: an item id of "Gain" looks up a public no-argument
            // "getGain"; if none exists the error is logged and an empty string is returned.
            method = SettingsManager.class.getMethod("get" + _pageItemModel.id);
        }
        catch (Exception exception)
        {
            Log.e(TAG, exception);
        }

        String value = "";

        if (method != null)
        {
            try
            {
                // The result is cast to String, so a getter of another return type throws inside
                // this try, gets logged, and leaves value as the empty string.
                value = (String)method.invoke(_settingsManager);
            }
            catch (Exception exception)
            {
                Log.e(TAG, exception);
            }
        }

        return value;
    }

    /**
     * What 0 carries the edited value under "Value" and forwards it as message 1 with NewValue,
     * ParamName set to the item id and ParamType 3, then sends message 2; what 1 sends only
     * message 2.
     */
    Handler _setNewValueHandler = new Handler(msg ->
    {
        switch (msg.what)
        {
            case 0:
            {
                String value = msg.getData().getString("Value");

                // Without a callback the value is silently dropped.
                if (_setNewValueFragmentMessageCallback != null)
                {
                    Message newMessage = _setNewValueFragmentMessageCallback.obtainMessage(1);

                    Bundle bundle = new Bundle();

                    bundle.putString("NewValue", value);
                    bundle.putString("ParamName", _pageItemModel.id);
                    bundle.putInt("ParamType", 3);

                    newMessage.setData(bundle);

                    _setNewValueFragmentMessageCallback.sendMessage(newMessage);

                    Message fragmentNewMessage = _setNewValueFragmentMessageCallback.obtainMessage(2);
                    _setNewValueFragmentMessageCallback.sendMessage(fragmentNewMessage);
                }
            }
            break;

            case 1:
            {
                if (_setNewValueFragmentMessageCallback != null)
                {
                    Message fragmentNewMessage = _setNewValueFragmentMessageCallback.obtainMessage(2);
                    _setNewValueFragmentMessageCallback.sendMessage(fragmentNewMessage);
                }
            }
            break;
        }

        // Returns true for every message, including what values that no case handles.
        return true;
    });
}
