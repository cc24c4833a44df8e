/*
 * Declares an empty Swing panel subclass with no fields or behaviour.
 */
package com.talnelia.ssa;

import javax.swing.JPanel;

public class PanelSlider42 extends JPanel {
}
