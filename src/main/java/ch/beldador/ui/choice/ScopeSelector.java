package ch.beldador.ui.choice;

import java.awt.event.ActionListener;
import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;

/**
 * A group of radio buttons (each a RadioButton) of which one scope is chosen.
 */
public class ScopeSelector extends ButtonGroup {

    /** The listener hears each click on a button of the group. */
    public void addListener(ActionListener listener) {
        for (AbstractButton button : buttons)
            button.addActionListener(listener);
    }

    /** The scope of the selected button, or 0 when none is selected. */
    public byte getSelectedScope() {
        for (AbstractButton button : buttons)
            if (button.isSelected())
                return ((RadioButton) button).getScope();
        return 0;
    }

    public RadioButton getButton(byte scope) {
        for (AbstractButton button : buttons)
            if (((RadioButton) button).getScope() == scope)
                return (RadioButton) button;
        return null;
    }
}
