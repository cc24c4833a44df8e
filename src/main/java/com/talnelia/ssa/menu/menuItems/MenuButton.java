/*
 * A Swing button that carries the page item model it stands for.
 */
package com.talnelia.ssa.menu.menuItems;

import com.talnelia.ssa.lib.menu.models.PageItemModel;

import javax.swing.JButton;

public class MenuButton extends JButton {
    public PageItemModel model;
}
