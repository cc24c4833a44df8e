package com.talnelia.ssa.menu.menuFragments;

/**
 * The trace files of the file root directory (type 17, FileInfoFragment: load / unload); a file is removed with
 * MESSAGE_REMOVE_DATA_FILE. update() lists them again.
 */
public class FilesMenuFragment extends FileListMenuFragment {
    static final int FILE_ITEM_TYPE = 17;

    @Override
    protected int getFileItemType() {
        return FILE_ITEM_TYPE;
    }

    @Override
    protected String getRootDirectory() {
        return _settingsManager.getFileRootDirectory();
    }

    @Override
    protected int getRemoveFileMessage() {
        return MESSAGE_REMOVE_DATA_FILE;
    }
}
