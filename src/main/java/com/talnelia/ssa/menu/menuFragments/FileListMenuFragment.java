package com.talnelia.ssa.menu.menuFragments;

import com.talnelia.ssa.lib.entries.FileBrowserItem;
import com.talnelia.ssa.lib.events.Bundle;
import com.talnelia.ssa.lib.menu.models.PageItemModel;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

/**
 * A page that lists the files of a root directory (trace files, region files, presets, frequency merges) by name,
 * with their dates. An entry's id is the file name; it opens the page's file info fragment, and a removable entry
 * asks first and then sends the page's remove message with FILE_NAME = the file name.
 */
abstract class FileListMenuFragment extends ListMenuFragment {
    private final HashMap<String, FileBrowserItem> _fileBrowserItems = new HashMap<>();

    /**
     * The item type of the entries (the type of the page's info fragment).
     */
    protected abstract int getFileItemType();

    protected abstract String getRootDirectory();

    /**
     * The message that removes a file (MESSAGE_REMOVE_*_FILE), or -1 if the files are not removed here.
     */
    protected abstract int getRemoveFileMessage();

    protected boolean acceptFile(File file) {
        return true;
    }

    @Override
    protected boolean isListItemType(int type) {
        return type == getFileItemType();
    }

    @Override
    protected ArrayList<PageItemModel> getListItemModels() {
        ArrayList<PageItemModel> models = new ArrayList<>();
        _fileBrowserItems.clear();

        String rootDirectory = _settingsManager != null ? getRootDirectory() : null;
        File[] files = rootDirectory == null || rootDirectory.isEmpty() ? null : new File(rootDirectory).listFiles();
        if (files == null) {
            return models;
        }

        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        ArrayList<FileBrowserItem> fileBrowserItems = new ArrayList<>();
        for (File file : files) {
            if (file.isFile() && !file.isHidden() && acceptFile(file)) {
                fileBrowserItems.add(new FileBrowserItem(file.getName(), String.valueOf(file.length()),
                        dateFormat.format(new Date(file.lastModified())), file.getPath(), null));
            }
        }
        Collections.sort(fileBrowserItems);

        for (FileBrowserItem fileBrowserItem : fileBrowserItems) {
            _fileBrowserItems.put(fileBrowserItem.getName(), fileBrowserItem);
            models.add(createItemModel(fileBrowserItem.getName(), getFileItemType(), fileBrowserItem.getName()));
        }

        return models;
    }

    @Override
    protected String getValueText(PageItemModel itemModel) {
        FileBrowserItem fileBrowserItem = _fileBrowserItems.get(itemModel.id);

        return fileBrowserItem != null ? fileBrowserItem.getDate() : "";
    }

    @Override
    protected boolean isRemovable(PageItemModel itemModel) {
        return getRemoveFileMessage() >= 0;
    }

    @Override
    protected void removeFile(String fileId) {
        if (fileId != null && !fileId.isEmpty() && getRemoveFileMessage() >= 0) {
            Bundle bundle = new Bundle();
            bundle.putString(FILE_NAME, fileId);
            sendMessage(getRemoveFileMessage(), bundle);
        }

        super.removeFile(fileId);
    }
}
