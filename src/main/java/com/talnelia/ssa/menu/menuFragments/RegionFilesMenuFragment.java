package com.talnelia.ssa.menu.menuFragments;

/**
 * The region files of the region root directory (type 18, RegionFileInfoFragment: load); a file is removed with
 * MESSAGE_REMOVE_REGION_FILE. update() lists them again.
 */
public class RegionFilesMenuFragment extends FileListMenuFragment {
    static final int REGION_FILE_ITEM_TYPE = 18;

    @Override
    protected int getFileItemType() {
        return REGION_FILE_ITEM_TYPE;
    }

    @Override
    protected String getRootDirectory() {
        return _settingsManager.getRegionRootDirectory();
    }

    @Override
    protected int getRemoveFileMessage() {
        return MESSAGE_REMOVE_REGION_FILE;
    }

    @Override
    protected void onCancelRemovingItemMessageReceived() {
        changeInputFragment(_regionFileInfoFragment);
    }
}
