/*
 * Constant colors shared by menu components; the class cannot be instantiated.
 */
package com.talnelia.ssa.menu.enums;

import java.awt.Color;

public final class Colors {
    public static final Color MENU_BACKGROUND_COLOR = Color.WHITE;
    public static final Color MENU_ITEM_COLOR = new Color(0xEE, 0xEE, 0xEE);
    public static final Color MENU_ITEM_SELECTED_COLOR = new Color(0xC8, 0xDC, 0xF0);

    private Colors() {
    }
}
