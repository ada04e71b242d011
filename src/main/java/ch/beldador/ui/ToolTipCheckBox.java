package ch.beldador.ui;

import javax.swing.JCheckBox;

/**
 * A check box that explains itself in its tool tip.
 */
public class ToolTipCheckBox extends JCheckBox {
}
