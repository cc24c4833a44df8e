/*
 * Lists the device's available features as menu items, each showing whether it is enabled.
 * getListItemModels builds one item per available feature, with the feature id as the item id.
 * getValueText looks each feature up again by that id to show on or off. A handler registered in
 * init reruns update whenever the settings manager signals that the feature list has been
 * committed.
 */
package com.talnelia.ssa.menu.menuFragments;

import com.talnelia.ssa.lib.entries.FeatureModel;
import com.talnelia.ssa.lib.events.Handler;
import com.talnelia.ssa.lib.managers.SettingsManager;
import com.talnelia.ssa.lib.managers.StringManager;
import com.talnelia.ssa.lib.menu.models.PageItemModel;
import com.talnelia.ssa.lib.menu.models.PageModel;
import com.talnelia.ssa.menu.FragmentManager;

import java.util.ArrayList;

/**
 * The device's features (type 56, FeatureInfoFragment: available, buy, trial), each shown on or off. The page
 * lists them again when the device's feature list has been read.
 */
public class FeaturesMenuFragment extends ListMenuFragment {
    /**
     * The item type of every feature entry; only this type counts as a list item.
     */
    static final int FEATURE_ITEM_TYPE = 56;

    @Override
    public void init(PageModel model, FragmentManager fragmentManager, SettingsManager settingsManager) {
        super.init(model, fragmentManager, settingsManager);

        if (_settingsManager != null) {
            _settingsManager.addFeaturesListCommitEventHandler(_featuresListCommitHandler);
        }
    }

    @Override
    protected boolean isListItemType(int type) {
        return type == FEATURE_ITEM_TYPE;
    }

    @Override
    protected ArrayList<PageItemModel> getListItemModels() {
        ArrayList<PageItemModel> models = new ArrayList<>();
        // Without a settings manager or a feature list, the page is empty.
        ArrayList<FeatureModel> features = _settingsManager != null ? _settingsManager.getFeaturesList() : null;
        if (features == null) {
            return models;
        }

        for (FeatureModel feature : features) {
            // Features that are not available are left out entirely.
            if (feature.featureAvailable) {
                models.add(createItemModel(String.valueOf(feature.id), FEATURE_ITEM_TYPE, feature.getTitle()));
            }
        }

        return models;
    }

    @Override
    protected String getValueText(PageItemModel itemModel) {
        // Ids were written with String.valueOf, so parsing them back gives the same number. An id
        // with no feature shows an empty value.
        FeatureModel feature = _settingsManager.getFeatureModelById(Integer.parseInt(itemModel.id));
        if (feature == null) {
            return "";
        }

        return StringManager.instance().getString(feature.featureEnabled ? "menu_item_on_label" : "menu_item_off_label");
    }

    /**
     * Rebuilds the whole list on each commit event.
     */
    private final Handler _featuresListCommitHandler = new Handler(message -> {
        update();

        return true;
    });
}
