package com.talnelia.ssa.menu.inputsFragments;

import java.util.regex.Pattern;

/**
 * Edits an e-mail address; OK refuses text that is not an address (name@domain.tld).
 */
public class EMailInputFragment extends TextInputFragment
{
    private static final Pattern E_MAIL_PATTERN = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s.]+");

    @Override
    protected boolean isValidText(String text)
    {
        // matches() needs the whole text to fit, not just a part of it.
        return E_MAIL_PATTERN.matcher(text).matches();
    }
}
