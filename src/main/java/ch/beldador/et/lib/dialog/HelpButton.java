/*
 * Pressing the button shows an info message naming the topic number helpId, and the button's own
 * text is passed along with it.
 */
package ch.beldador.et.lib.dialog;

import ch.beldador.ui.Messages;
import ch.beldador.ui.button.IconButton;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A button that names the help topic helpId.
 */
public class HelpButton extends IconButton {
    public int helpId;

    public HelpButton() {
        addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // helpId is read at click time, so it may be set after construction.
                Messages.showInfo("Hilfethema Nr. " + helpId, getText());
            }
        });
    }
}
