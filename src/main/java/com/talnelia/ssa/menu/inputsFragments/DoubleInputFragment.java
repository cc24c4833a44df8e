package com.talnelia.ssa.menu.inputsFragments;

/**
 * Keyboard for a double property without unit (the keyboard's default keys).
 */
public class DoubleInputFragment extends KeyBoardInputFragment
{
}
