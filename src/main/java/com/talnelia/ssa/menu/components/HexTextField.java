package com.talnelia.ssa.menu.components;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Text field for hex values. Every edit of its document is passed on to the field's ActionListeners,
 * so a listener sees the value while it is being typed, not only on Enter.
 */
public class HexTextField extends JTextField implements DocumentListener {
    public HexTextField() {
        super();
    }

    @Override
    public void insertUpdate(DocumentEvent event) {
        postActionEvent();
    }

    @Override
    public void removeUpdate(DocumentEvent event) {
        postActionEvent();
    }

    @Override
    public void changedUpdate(DocumentEvent event) {
        postActionEvent();
    }
}
