package com.talnelia.ssa.menu.inputsFragments;

import com.talnelia.ssa.menu.components.treeChooser.RegionLocationChooser;

import java.awt.Component;

/**
 * Chooses the region location (a String property, RegionsLocation: an id of "region_menu_json") in the locations tree.
 */
public class RegionsLocationInputFragment extends TreeInputFragment
{
    private RegionLocationChooser _regionLocationChooser;

    @Override
    protected Component createComponent()
    {
        _regionLocationChooser = new RegionLocationChooser();
        _regionLocationChooser.setHandler(_setNewValueHandler);

        return _regionLocationChooser;
    }

    @Override
    protected void updateComponent()
    {
        if (_regionLocationChooser != null)
        {
            _regionLocationChooser.selectPath(getStringValue());
        }
    }
}
