package ch.beldador.ui.button;

import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;

/**
 * A button with text and an optional icon.
 */
public class IconButton extends JButton {

    public IconButton() {
    }

    public IconButton(String text, Icon icon) {
        super(text, icon);
    }

    /** The icon of a class-path resource, or null when it is missing. */
    public static Icon loadIcon(String resource) {
        URL url = IconButton.class.getResource(resource);
        return url == null ? null : new ImageIcon(url);
    }

    /** The button that confirms a dialog. */
    public static class OkButton extends IconButton {
        public OkButton() {
            super("OK", null);
            setMnemonic('O');
        }
    }
}
