/*
 * Shows modal information and error boxes over the main frame; before that frame exists they
 * appear with no parent.
 */
package ch.beldador.ui;

import javax.swing.JOptionPane;

/**
 * Messages to the user over the main window.
 */
public final class Messages {

    private Messages() {
    }

    public static void showInfo(String message, String title) {
        JOptionPane.showMessageDialog(MainWindow.mainFrame, message, title, JOptionPane.INFORMATION_MESSAGE);
    }

    public static void showError(String message) {
        JOptionPane.showMessageDialog(MainWindow.mainFrame, message, "Fehler", JOptionPane.ERROR_MESSAGE);
    }
}
