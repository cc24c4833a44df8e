/*
 * Only insertString is overridden, and the limit is counted against the document's current length
 * at each insert.
 */
package com.talnelia.ssa.menu.components;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Document that keeps at most {@code limit} characters; with {@code hexOnly} it takes only hex digits, upper-cased.
 */
public class JTextFieldLimit extends PlainDocument {
    private final int _limit;
    private final boolean _hexOnly;

    public JTextFieldLimit(int limit, boolean hexOnly) {
        super();
        _limit = limit;
        _hexOnly = hexOnly;
    }

    @Override
    public void insertString(int offset, String text, AttributeSet attributeSet) throws BadLocationException {
        // A null insert changes nothing.
        if (text == null) {
            return;
        }

        StringBuilder accepted = new StringBuilder();
        // With hex on, "1g2f" keeps "12F"; with hex off, every character passes unchanged.
        for (char c : text.toCharArray()) {
            if (_hexOnly) {
                if (Character.digit(c, 16) < 0) {
                    continue;
                }
                c = Character.toUpperCase(c);
            }
            accepted.append(c);
        }

        // For example, with limit 6 and 4 characters present, room is 2, so a 5-character paste
        // keeps only its first 2. A full document or nothing accepted inserts nothing.
        int room = _limit - getLength();
        if (room <= 0 || accepted.length() == 0) {
            return;
        }
        if (accepted.length() > room) {
            accepted.setLength(room);
        }

        super.insertString(offset, accepted.toString(), attributeSet);
    }
}
