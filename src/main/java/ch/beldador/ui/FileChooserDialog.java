/*
 * Wraps a folders-only JFileChooser in an application-modal dialog whose own approve and cancel
 * buttons stand in for the chooser's hidden controls. Both buttons end in the chooser's action
 * event, and its command sets approved before the dialog is disposed. Callers show the dialog,
 * then read isApproved and getSelectedFile once it has closed.
 */
package ch.beldador.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicFileChooserUI;

/**
 * The program's own modal folder chooser, opened at a path.
 */
public class FileChooserDialog extends JDialog {
    public final JButton approveButton = new JButton("Öffnen");
    private final JButton cancelButton = new JButton("Abbrechen");
    final JFileChooser chooser;
    private boolean approved;

    public FileChooserDialog(Component owner, String path) {
        // With no owner component the main frame becomes the parent, and that frame is null until
        // the main window is built.
        super(owner == null ? MainWindow.mainFrame : SwingUtilities.getWindowAncestor(owner), "Verzeichnis wählen",
            ModalityType.APPLICATION_MODAL);
        // A null or empty path opens the chooser at its default directory.
        chooser = new JFileChooser(path == null || path.length() == 0 ? null : path);
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setControlButtonsAreShown(false);
        getContentPane().add(chooser, BorderLayout.CENTER);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(approveButton);
        buttons.add(cancelButton);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        // the buttons act as the chooser's own would: approve takes the typed or selected folder
        approveButton.addActionListener(((BasicFileChooserUI) chooser.getUI()).getApproveSelectionAction());
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                chooser.cancelSelection();
            }
        });
        chooser.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Any other command, such as cancel, sets approved to false, and each event
                // overwrites the value left by an earlier close.
                approved = JFileChooser.APPROVE_SELECTION.equals(e.getActionCommand());
                dispose();
            }
        });
        // Enter anywhere in the dialog triggers approve.
        getRootPane().setDefaultButton(approveButton);
        pack();
    }

    public boolean isApproved() {
        return approved;
    }

    /** The typed or selected folder that was approved. */
    public File getSelectedFile() {
        return chooser.getSelectedFile();
    }
}
