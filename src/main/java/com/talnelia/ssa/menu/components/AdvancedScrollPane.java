/*
 * Scroll pane with a flat look: no borders, a transparent viewport, faster vertical scrolling and
 * 10-pixel scroll bars drawn by AdvancedScrollBarUI in the given thumb and track colours. The
 * one-argument form uses the menu's selected-item and background colours. Horizontal scrolling
 * stays off unless the four-argument form asks for it.
 */
package com.talnelia.ssa.menu.components;

import com.talnelia.ssa.menu.enums.Colors;

import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

public class AdvancedScrollPane extends JScrollPane {

   public AdvancedScrollPane(Component view){
        this(view, Colors.MENU_ITEM_SELECTED_COLOR, Colors.MENU_BACKGROUND_COLOR);
   }

    public AdvancedScrollPane(Component view, Color thumpColor, Color trackColor) {
        this(view, thumpColor, trackColor, false);
    }

    public AdvancedScrollPane(Component view, Color thumpColor, Color trackColor, boolean horizintal) {
        super(view);
        // 16 pixels per unit step of the vertical bar.
        getVerticalScrollBar().setUnitIncrement(16);
        getViewport().setOpaque(false);

        setViewportBorder(null);
        setBorder(BorderFactory.createEmptyBorder());

        if(!horizintal) {
            // With horizontal scrolling off, the bar is removed as well as being set never to
            // show.
            this.setHorizontalScrollBar(null);
            setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        } else {
            setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        }

        setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        // Right-to-left orientation places the vertical bar on the left side of the pane.
        setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);

        getVerticalScrollBar().setUI(new AdvancedScrollBarUI(thumpColor, trackColor));
        // For a vertical bar only the width of 10 matters; the height comes from the layout.
        getVerticalScrollBar().setPreferredSize(new Dimension(10, 0));

        if(horizintal) {
            getHorizontalScrollBar().setUI(new AdvancedScrollBarUI(thumpColor, trackColor));
            getHorizontalScrollBar().setPreferredSize(new Dimension(0, 10));
        }
    }


}
