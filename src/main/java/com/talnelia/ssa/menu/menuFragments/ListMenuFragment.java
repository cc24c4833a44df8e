package com.talnelia.ssa.menu.menuFragments;

import com.talnelia.ssa.lib.managers.SettingsManager;
import com.talnelia.ssa.lib.menu.models.PageItemModel;
import com.talnelia.ssa.lib.menu.models.PageModel;
import com.talnelia.ssa.menu.FragmentManager;
import com.talnelia.ssa.menu.menuItems.InfoMenuItem;
import com.talnelia.ssa.menu.menuItems.LabelValueMenuItem;

import java.awt.GridBagConstraints;
import java.util.ArrayList;

import javax.swing.JComponent;

/**
 * A page that lists entries made at run time (markers, regions, files, messages, features) after the items of its
 * JSON. update() lists them again: the items are made anew only when the entries (ids and titles) changed,
 * otherwise their values are refreshed. A listed entry is a model of the page like the others, so the page's
 * handlers find it by its id.
 */
abstract class ListMenuFragment extends MenuFragment {
    private final ArrayList<PageItemModel> _listModels = new ArrayList<>();
    private final ArrayList<JComponent> _listComponents = new ArrayList<>();

    /**
     * The entries to show now, in order; the ids are unique on the page.
     */
    protected abstract ArrayList<PageItemModel> getListItemModels();

    /**
     * True for the item types this page lists.
     */
    protected abstract boolean isListItemType(int type);

    /**
     * The value text of an entry shown by an InfoMenuItem.
     */
    protected String getValueText(PageItemModel itemModel) {
        return "";
    }

    /**
     * True if an entry shows a remove key while it is selected.
     */
    protected boolean isRemovable(PageItemModel itemModel) {
        return false;
    }

    /**
     * Makes the item of a listed entry; an InfoMenuItem unless a page makes another one.
     */
    protected JComponent createListComponent(PageItemModel itemModel) {
        InfoMenuItem infoMenuItem = new InfoMenuItem();
        infoMenuItem.setSettingsManager(_settingsManager);
        infoMenuItem.setModel(itemModel);
        infoMenuItem.initInputModeCallback(getInputModeHandler());
        infoMenuItem.setRemovable(isRemovable(itemModel));
        infoMenuItem.setValueText(getValueText(itemModel));
        infoMenuItem.create();
        infoMenuItem.setSelected(false);

        return infoMenuItem;
    }

    @Override
    public void init(PageModel model, FragmentManager fragmentManager, SettingsManager settingsManager) {
        super.init(model, fragmentManager, settingsManager);

        updateList();
    }

    @Override
    protected JComponent createComponent(PageItemModel itemModel, GridBagConstraints gridBagConstraints) {
        if (!isListItemType(itemModel.type)) {
            return super.createComponent(itemModel, gridBagConstraints);
        }

        JComponent component = createListComponent(itemModel);
        _menuPanel.add(component, gridBagConstraints);

        return component;
    }

    @Override
    public void update() {
        updateList();

        super.update();
    }

    void updateList() {
        if (_components == null) {
            return;
        }

        ArrayList<PageItemModel> models = getListItemModels();

        if (isSameList(models)) {
            for (JComponent component : _listComponents) {
                if (component instanceof InfoMenuItem) {
                    InfoMenuItem infoMenuItem = (InfoMenuItem) component;
                    infoMenuItem.setValueText(getValueText(infoMenuItem.getModel()));
                }
            }

            return;
        }

        String selectedId = null;
        for (JComponent component : _listComponents) {
            if (component instanceof LabelValueMenuItem && ((LabelValueMenuItem) component).getSelected()) {
                selectedId = ((LabelValueMenuItem) component).getModel().id;
            }
        }

        PageItemModel currentModel = _currentFragment != null ? _currentFragment.getModel() : null;
        boolean currentModelListed = _listModels.contains(currentModel);

        synchronized (_pageItemsLayoutLock) {
            _components.removeAll(_listComponents);
            model.items.removeAll(_listModels);
        }
        _listComponents.clear();
        _listModels.clear();

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.gridx = 0;
        gridBagConstraints.weightx = 1;

        int insertIndex = removeTempItems();
        boolean selectedIdListed = false;
        for (PageItemModel itemModel : models) {
            gridBagConstraints.anchor = insertIndex == 0 ? GridBagConstraints.PAGE_START : GridBagConstraints.CENTER;
            gridBagConstraints.gridy = insertIndex++;

            JComponent component = createComponent(itemModel, gridBagConstraints);

            synchronized (_pageItemsLayoutLock) {
                model.items.add(itemModel);
                _components.add(component);
            }
            _listModels.add(itemModel);
            _listComponents.add(component);

            if (itemModel.id.contentEquals(selectedId != null ? selectedId : "") && component instanceof LabelValueMenuItem) {
                ((LabelValueMenuItem) component).setSelected(true);
                selectedIdListed = true;
            }
        }

        // the entry whose input is open is gone
        if (currentModelListed && inInputMode() && !selectedIdListed) {
            setInputMode(null);
        }

        _menuPanel.revalidate();
        _menuPanel.repaint();
    }

    private boolean isSameList(ArrayList<PageItemModel> models) {
        if (models.size() != _listModels.size()) {
            return false;
        }

        for (int i = 0; i < models.size(); i++) {
            PageItemModel listModel = _listModels.get(i);
            if (!models.get(i).id.contentEquals(listModel.id) || !models.get(i).title.contentEquals(listModel.title)) {
                return false;
            }
        }

        return true;
    }

    /**
     * The listed entry with this id, or null.
     */
    PageItemModel getListItemModel(String id) {
        for (PageItemModel listModel : _listModels) {
            if (listModel.id.contentEquals(id)) {
                return listModel;
            }
        }

        return null;
    }

    static PageItemModel createItemModel(String id, int type, String title) {
        PageItemModel itemModel = new PageItemModel();
        itemModel.id = id;
        itemModel.type = type;
        itemModel.title = title != null ? title : "";

        return itemModel;
    }
}
