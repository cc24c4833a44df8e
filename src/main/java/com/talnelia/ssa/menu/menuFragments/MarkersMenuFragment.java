package com.talnelia.ssa.menu.menuFragments;

import com.talnelia.ssa.lib.drawing.data.Marker;
import com.talnelia.ssa.lib.menu.models.PageItemModel;
import com.talnelia.ssa.menu.menuItems.MarkerMenuItem;

import java.util.ArrayList;

import javax.swing.JComponent;

/**
 * The markers page: after its settings (marker type, view, peaks, remove all) it lists the graph's markers
 * (type 31, edited in place: MarkerMenuItem), named as in the graph's marker table. update() lists them again;
 * editMarker selects one for editing.
 */
public class MarkersMenuFragment extends ListMenuFragment {
    static final int MARKER_ITEM_TYPE = 31;

    @Override
    protected boolean isListItemType(int type) {
        return type == MARKER_ITEM_TYPE;
    }

    @Override
    protected ArrayList<PageItemModel> getListItemModels() {
        ArrayList<PageItemModel> models = new ArrayList<>();
        if (_settingsManager == null) {
            return models;
        }

        ArrayList<Marker> markers = new ArrayList<>(_settingsManager.getMarkers());
        _settingsManager.sortMarkersById(markers);

        for (Marker marker : markers) {
            models.add(createItemModel(String.valueOf(marker.id), MARKER_ITEM_TYPE, MarkerMenuItem.getTitle(_settingsManager, marker)));
        }

        return models;
    }

    @Override
    protected JComponent createListComponent(PageItemModel itemModel) {
        MarkerMenuItem markerMenuItem = new MarkerMenuItem();
        markerMenuItem.setSettingsManager(_settingsManager);
        markerMenuItem.setModel(itemModel);
        markerMenuItem.initInputModeCallback(getInputModeHandler());
        markerMenuItem.create();
        markerMenuItem.setSelected(false);

        return markerMenuItem;
    }

    /**
     * Lists the markers and selects the marker with this id, so that its keys are shown (a marker clicked in the graph).
     */
    public void editMarker(int markerId) {
        updateList();

        PageItemModel itemModel = getListItemModel(String.valueOf(markerId));
        if (itemModel != null && !isSelectedMenuItems(itemModel)) {
            setInputMode(itemModel);
        }
    }
}
