package com.talnelia.ssa.menu.menuFragments;

/**
 * The preset files of the preset root directory (type 20, PresetFileInfoFragment: load); a file is removed with
 * MESSAGE_REMOVE_PRESET_FILE. update() lists them again.
 */
public class PresetsMenuFragment extends FileListMenuFragment {
    static final int PRESET_FILE_ITEM_TYPE = 20;

    @Override
    protected int getFileItemType() {
        return PRESET_FILE_ITEM_TYPE;
    }

    @Override
    protected String getRootDirectory() {
        return _settingsManager.getPresetRootDirectory();
    }

    @Override
    protected int getRemoveFileMessage() {
        return MESSAGE_REMOVE_PRESET_FILE;
    }

    @Override
    protected void onCancelRemovingItemMessageReceived() {
        changeInputFragment(_presetFileInfoFragment);
    }
}
