/*
 * Hook that GuiGeometryUtil calls to turn dp into pixels.
 */
package com.talnelia.ssa.lib.utils.geometry;

public interface IGuiGeometryUtilProvider {
    int dpToPx(int dp);
}
