package com.talnelia.ssa.menu.inputsFragments;

/**
 * Shows a preset file of the preset root directory; loading it sends what 3 with "fileName".
 */
public class PresetFileInfoFragment extends FileInfoFragment
{
    public static final int LOAD_PRESET_FILE_MESSAGE = 3;

    @Override
    protected String getRootDirectory()
    {
        return _settingsManager.getPresetRootDirectory();
    }

    @Override
    protected int getLoadMessage()
    {
        return LOAD_PRESET_FILE_MESSAGE;
    }

    @Override
    protected boolean isLoaded()
    {
        return false;
    }
}
