package com.talnelia.ssa.lib.managers.interfaces;

import com.talnelia.ssa.lib.events.Handler;
import com.talnelia.ssa.lib.managers.SettingsManager;

public interface IAccountManager
{
    void initSettingsManager(SettingsManager settingsManager);

    // complete gets a Bundle with the ArrayList<String> "email_address_array"; error gets an empty message
    void getDeviceEMailAddress(Handler completeHandler, Handler errorHandler);
}
