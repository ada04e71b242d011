/*
 * Holds icons shared across the program, each loaded once from a resource beside this class.
 */
package ch.beldador.gui.images;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * The program's shared icons.
 */
public final class Icons {
    public static final Icon DIALOG_ICON = new ImageIcon(Icons.class.getResource("dialog.gif"));

    private Icons() {
    }
}
