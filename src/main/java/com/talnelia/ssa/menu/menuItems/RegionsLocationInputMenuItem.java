package com.talnelia.ssa.menu.menuItems;

import com.talnelia.ssa.lib.managers.StringManager;
import com.talnelia.ssa.lib.menu.RegionsLocationMenuParser;
import com.talnelia.ssa.lib.menu.models.RegionsLocationModel;

import java.util.ArrayList;

/**
 * The region location whose bands are drawn (type 59, RegionsLocation: an id of "region_menu_json"),
 * shown by its title.
 */
public class RegionsLocationInputMenuItem extends TextMenuItem {
    private ArrayList<RegionsLocationModel> _locations;

    @Override
    protected String getText() {
        if (_locations == null) {
            _locations = new RegionsLocationMenuParser().parse(StringManager.instance().getString("region_menu_json"));
        }

        String id = super.getText();
        RegionsLocationModel location = RegionsLocationMenuParser.findById(_locations, id);

        return location != null ? location.title : id;
    }
}
