package ch.beldador.ui.text;

import javax.swing.JTextField;

/**
 * A text field that holds a path.
 */
public class PathField extends JTextField {

    public boolean hasPath() {
        return getText().trim().length() > 0;
    }
}
