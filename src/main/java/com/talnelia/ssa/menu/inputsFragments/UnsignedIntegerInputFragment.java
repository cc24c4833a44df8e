/*
 * A keypad with digits only and no sign or decimal key, so only non-negative whole numbers can be
 * typed; the value is handled as an int.
 */
package com.talnelia.ssa.menu.inputsFragments;

import com.talnelia.ssa.menu.menuFragments.MenuFragment;

/**
 * Keyboard for an int property that is never negative: digits only.
 */
public class UnsignedIntegerInputFragment extends KeyBoardInputFragment
{
    public UnsignedIntegerInputFragment()
    {
        super();

        // Rows run top to bottom like a calculator keypad, with Del, 0 and Enter on the bottom
        // row.
        _keys = new String[][]
                {
                { "7", "8", "9"},
                { "4", "5", "6"},
                { "1", "2", "3"},
                { "Del", "0", "Enter"}
        };
    }

    @Override
    protected int getParamType()
    {
        return MenuFragment.INT_VALUE;
    }
}
