/*
 * A button that carries a page model for its click handler.
 */
package com.talnelia.ssa.menu.menuItems;

import com.talnelia.ssa.lib.menu.models.PageModel;

import javax.swing.JButton;

public class BackMenuImageButton extends JButton {
    public PageModel model;
}
