/*
 * Plain data for one menu page item; an empty visibleFormula, the default, makes
 * MenuItemVisibleCalcUtil.calc return true.
 */
package com.talnelia.ssa.lib.menu.models;

import com.talnelia.ssa.lib.data.Version;

public class PageItemModel {
    public String id = "";
    public int type;
    public String title = "";
    public String onClick = "";
    public boolean hidden;
    public double openKey;
    public String visibleFormula = "";
    public Version minDeviceVersion;
    public Version maxDeviceVersion;
}
