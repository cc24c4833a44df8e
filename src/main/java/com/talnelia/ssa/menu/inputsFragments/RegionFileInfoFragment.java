package com.talnelia.ssa.menu.inputsFragments;

/**
 * Shows a region file of the region root directory; loading it sends what 2 with "fileName".
 */
public class RegionFileInfoFragment extends FileInfoFragment
{
    public static final int LOAD_REGION_FILE_MESSAGE = 2;

    @Override
    protected String getRootDirectory()
    {
        return _settingsManager.getRegionRootDirectory();
    }

    @Override
    protected int getLoadMessage()
    {
        return LOAD_REGION_FILE_MESSAGE;
    }

    @Override
    protected boolean isLoaded()
    {
        return false;
    }
}
