package ch.beldador.gui;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JOptionPane;

/**
 * Modal message boxes; each message is also written to standard output.
 */
public class MessageBox {
    public static final int INFO = 3;
    public static final int ERROR = 4;

    /** Shows the message with the title and icon; type is INFO or ERROR. */
    public MessageBox(Component parent, String message, String title, int type, Icon icon) {
        System.out.println(title + ": " + message);
        JOptionPane.showMessageDialog(parent, message, title,
            type == ERROR ? JOptionPane.ERROR_MESSAGE : JOptionPane.INFORMATION_MESSAGE, icon);
    }

    /** Asks a yes/no question; true for yes. */
    public static boolean confirm(Component parent, String question) {
        System.out.println("Frage: " + question);
        return JOptionPane.showConfirmDialog(parent, question, "Frage", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
    }

    public static void error(String message) {
        new MessageBox(null, message, "Fehler", ERROR, null);
    }

    public static void info(String message) {
        new MessageBox(null, message, "Information", INFO, null);
    }
}
