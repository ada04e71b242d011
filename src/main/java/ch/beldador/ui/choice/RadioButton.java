package ch.beldador.ui.choice;

import javax.swing.JRadioButton;

/**
 * A radio button that stands for one scope of a ScopeSelector.
 */
public class RadioButton extends JRadioButton {
    private byte scope;

    public void setScope(byte scope) {
        this.scope = scope;
    }

    public byte getScope() {
        return scope;
    }
}
