/*
 * Adds band-specific wiring to the list page. initInputs attaches this page's handlers to the
 * base's region info and reset fragments and builds a location input fragment, which
 * setInputFragment picks for type 59 items in place of the base choice. Listed bands come from
 * SettingsManager in its order, keyed by the band id as text, and getValueText parses that id back
 * to find the band. Both handlers leave input mode with setInputMode(null) before anything is
 * passed on.
 */
package com.talnelia.ssa.menu.menuFragments;

import com.talnelia.ssa.lib.events.Bundle;
import com.talnelia.ssa.lib.events.Handler;
import com.talnelia.ssa.lib.managers.StringManager;
import com.talnelia.ssa.lib.menu.models.PageItemModel;
import com.talnelia.ssa.lib.renderers.data.FrequencyBand;
import com.talnelia.ssa.menu.inputsFragments.InfoFragment;
import com.talnelia.ssa.menu.inputsFragments.RegionsLocationInputFragment;
import com.talnelia.ssa.menu.menuItems.ResetMenuButton;
import com.talnelia.ssa.utils.GuiUtils;

import java.awt.event.ActionEvent;
import java.util.ArrayList;

/**
 * The regions page: after its settings it lists the frequency bands (type 9); a band opens RegionInfoFragment,
 * whose Edit jumps to the band's edit page. The location item (type 59) opens the locations tree. Reset regions
 * (type 19) asks first, then sends RESET_REGIONS_MESSAGE.
 */
public class RegionsMenuFragment extends ListMenuFragment {
    static final int REGION_ITEM_TYPE = 9;
    private static final int REGIONS_LOCATION_ITEM_TYPE = 59;

    private static final int OK_MESSAGE = 1;

    private RegionsLocationInputFragment _regionsLocationInputFragment;

    @Override
    protected void initInputs() {
        super.initInputs();

        _regionInfoFragment.setHandler(_regionInfoHandler);
        _resetFragment.setHandler(_resetRegionsHandler);

        // The location fragment reports chosen values through the page's new-value message handler
        // and reads from the same SettingsManager.
        _regionsLocationInputFragment = new RegionsLocationInputFragment();
        _regionsLocationInputFragment.initSetNewValueFragmentMessageCallback(getNewValueFragmentMessageHandler());
        _regionsLocationInputFragment.setSettingsManager(_settingsManager);
    }

    @Override
    protected boolean isListItemType(int type) {
        return type == REGION_ITEM_TYPE;
    }

    @Override
    protected ArrayList<PageItemModel> getListItemModels() {
        ArrayList<PageItemModel> models = new ArrayList<>();
        // Without a SettingsManager the page lists no bands.
        if (_settingsManager == null) {
            return models;
        }

        for (FrequencyBand frequencyBand : _settingsManager.getFrequencyBands()) {
            // The item id is the band id as text, e.g. band 3 becomes "3", which getValueText
            // parses back.
            models.add(createItemModel(String.valueOf(frequencyBand.id), REGION_ITEM_TYPE, frequencyBand.title));
        }

        return models;
    }

    @Override
    protected String getValueText(PageItemModel itemModel) {
        // A band removed since it was listed gives null here, and its value text is then empty.
        FrequencyBand frequencyBand = _settingsManager.getFrequencyBandById(Integer.parseInt(itemModel.id));
        if (frequencyBand == null) {
            return "";
        }

        // The format string takes the start and stop frequency, each turned into Hz text by
        // GuiUtils.
        return String.format(StringManager.instance().getString("info_frequency_range_format"),
                GuiUtils.longToHzValue(_settingsManager, frequencyBand.startFrequency),
                GuiUtils.longToHzValue(_settingsManager, frequencyBand.stopFrequency));
    }

    @Override
    void setInputFragment(PageItemModel pageItemModel) {
        // Only the location item gets this page's fragment; every other type keeps the base's
        // choice.
        if (pageItemModel.type == REGIONS_LOCATION_ITEM_TYPE) {
            _regionsLocationInputFragment.setModel(pageItemModel);
            changeInputFragment(_regionsLocationInputFragment);
        }
        else {
            super.setInputFragment(pageItemModel);
        }
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        Object source = actionEvent.getSource();
        // The class must match exactly, so a subclass of ResetMenuButton goes to the base handler;
        // a reset button opens its model's input, the question, and the event stops here.
        if (source.getClass().equals(ResetMenuButton.class)) {
            setInputMode(((ResetMenuButton) source).model);

            return;
        }

        super.actionPerformed(actionEvent);
    }

    private final Handler _regionInfoHandler = new Handler(message -> {
        switch (message.what) {
            case InfoFragment.CLOSE_MESSAGE:
                setInputMode(null);

                break;
            // Input is closed first, then the band data of the message is passed on unchanged.
            case JUMP_TO_REGION_EDIT_MESSAGE:
                setInputMode(null);
                sendMessage(JUMP_TO_REGION_EDIT_MESSAGE, message.getData());

                break;
        }

        return true;
    });

    private final Handler _resetRegionsHandler = new Handler(message -> {
        // Any answer closes the question; only OK_MESSAGE sends the reset.
        setInputMode(null);

        if (message.what == OK_MESSAGE) {
            sendMessage(RESET_REGIONS_MESSAGE, new Bundle());
        }

        return true;
    });
}
