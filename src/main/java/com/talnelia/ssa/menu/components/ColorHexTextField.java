/*
 * Fixed 85 by 30 right-aligned field whose document is a JTextFieldLimit of 6 characters, with the
 * field registered as that document's listener.
 */
package com.talnelia.ssa.menu.components;

import java.awt.Dimension;

import javax.swing.JTextField;

public class ColorHexTextField extends HexTextField {
    public ColorHexTextField(){
        super();
        setDocument(new JTextFieldLimit(6, true));

        getDocument().addDocumentListener(this);
        setMinimumSize(new Dimension(85, 30));
        setMaximumSize(new Dimension(85, 30));
        setPreferredSize(new Dimension(85, 30));
        setHorizontalAlignment(JTextField.RIGHT);
    }
}
