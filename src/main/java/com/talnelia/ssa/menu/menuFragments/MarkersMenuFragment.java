package com.talnelia.ssa.menu.menuFragments;

import com.talnelia.ssa.lib.drawing.data.Marker;
import com.talnelia.ssa.lib.managers.StringManager;
import com.talnelia.ssa.lib.menu.models.PageItemModel;
import com.talnelia.ssa.menu.menuItems.MarkerMenuItem;

import java.util.ArrayList;

import javax.swing.JComponent;

/**
 * The markers page: after its settings (marker type, view, peaks, remove all) it lists the graph's markers
 * (type 31, edited in place: MarkerMenuItem). They are named as in the graph's marker table: "M n" for absolute
 * markers, "Base" and "D n" in the delta types. update() lists them again; editMarker selects one for editing.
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
            models.add(createItemModel(String.valueOf(marker.id), MARKER_ITEM_TYPE, getMarkerTitle(marker)));
        }

        return models;
    }

    private String getMarkerTitle(Marker marker) {
        boolean autoMode = _settingsManager.getAutoPeak() || _settingsManager.getAutoSignalTrack() || _settingsManager.getAutoMultiPeak();

        if (_settingsManager.getMarkerType() == 0 || autoMode) {
            return StringManager.instance().getString("marker_table_short_prefix") + " " + (marker.id + 1);
        }

        if (marker.id == 0) {
            return StringManager.instance().getString("marker_table_base_short_prefix");
        }

        return StringManager.instance().getString("marker_table_delta_short_prefix") + " " + marker.id;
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
