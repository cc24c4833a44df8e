/*
 * A JButton carrying a public key code string, empty by default.
 */
package com.talnelia.ssa.menu.components;

import javax.swing.JButton;

public class KeyBoardButton extends JButton {
    public String keyCode = "";

    public KeyBoardButton() {
        super();
    }
}
