package ch.beldador.ui.choice;

import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ButtonGroup;

/**
 * A group of radio buttons of which one scope is chosen.
 */
public class ScopeSelector extends ButtonGroup {
    private final List<RadioButton> scopeButtons = new ArrayList<RadioButton>();

    public void add(RadioButton button) {
        super.add(button);
        scopeButtons.add(button);
    }

    /** The listener hears each click on a button of the group. */
    public void addListener(ActionListener listener) {
        for (RadioButton button : scopeButtons)
            button.addActionListener(listener);
    }

    /** The scope of the selected button, or 0 when none is selected. */
    public byte getSelectedScope() {
        for (RadioButton button : scopeButtons)
            if (button.isSelected())
                return button.getScope();
        return 0;
    }

    public RadioButton getButton(byte scope) {
        for (RadioButton button : scopeButtons)
            if (button.getScope() == scope)
                return button;
        return null;
    }
}
