package com.talnelia.ssa.managers;

import com.talnelia.ssa.lib.events.Handler;
import com.talnelia.ssa.lib.managers.SettingsManager;
import com.talnelia.ssa.lib.managers.interfaces.IAccountManager;

public class AccountManager implements IAccountManager
{
    @Override
    public void initSettingsManager(SettingsManager settingsManager)
    {
        // The desktop reads no account from the settings
    }

    @Override
    public void getDeviceEMailAddress(Handler completeHandler, Handler errorHandler)
    {
        // A desktop has no device account to read an address from: report it as unavailable
        if (errorHandler != null)
            errorHandler.sendEmptyMessage(2);
    }
}
