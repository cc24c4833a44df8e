/*
 * Process-wide singleton that turns dp into pixels through a pluggable provider; until a provider
 * is set, dp values pass through unchanged.
 */
package com.talnelia.ssa.lib.utils.geometry;

public class GuiGeometryUtil {
    private static final GuiGeometryUtil _instance = new GuiGeometryUtil();

    private volatile IGuiGeometryUtilProvider _provider;

    public static GuiGeometryUtil getInstance() {
        return _instance;
    }

    private GuiGeometryUtil() {
    }

    public void setProvider(IGuiGeometryUtilProvider provider) {
        _provider = provider;
    }

    public int dpToPx(int dp) {
        // Reads the volatile field once, so the null check and the call use the same provider.
        IGuiGeometryUtilProvider provider = _provider;
        if (provider == null) {
            return dp;
        }
        return provider.dpToPx(dp);
    }
}
