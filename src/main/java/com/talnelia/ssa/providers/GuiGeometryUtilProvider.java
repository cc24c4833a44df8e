package com.talnelia.ssa.providers;

import com.talnelia.ssa.lib.utils.geometry.IGuiGeometryUtilProvider;

import java.awt.Toolkit;

public class GuiGeometryUtilProvider implements IGuiGeometryUtilProvider
{
    // A dp is one pixel on a 160 dpi screen
    private static final float DP_DENSITY = 160f;

    @Override
    public int dpToPx(int dp)
    {
        return Math.round(dp * Toolkit.getDefaultToolkit().getScreenResolution() / DP_DENSITY);
    }
}
