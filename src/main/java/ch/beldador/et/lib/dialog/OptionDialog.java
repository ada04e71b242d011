package ch.beldador.et.lib.dialog;

import ch.beldador.et.lib.panel.BasePanel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A dialog around a panel: above it an optional content panel, below it a status label with the
 * confirm and cancel buttons. Showing the dialog loads the panel; confirm saves it and closes the
 * dialog when the panel accepts, cancel closes it without saving.
 */
public class OptionDialog extends JDialog {
    protected final BasePanel panel;
    protected final JPanel contentPanel = new JPanel();
    protected final JButton confirmButton = new JButton("OK");
    protected final JButton cancelButton = new JButton("Abbrechen");
    protected final JLabel statusLabel = new JLabel(" ");

    public OptionDialog(Frame owner, String title, BasePanel panel, boolean resizable, boolean modal) {
        super(owner, title, modal);
        this.panel = panel;
        setResizable(resizable);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        panel.setComponentNames();
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(contentPanel, BorderLayout.NORTH);
        getContentPane().add(panel, BorderLayout.CENTER);
        JPanel bottom = new JPanel(new BorderLayout());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(confirmButton);
        buttons.add(cancelButton);
        bottom.add(statusLabel, BorderLayout.CENTER);
        bottom.add(buttons, BorderLayout.EAST);
        getContentPane().add(bottom, BorderLayout.SOUTH);
        confirmButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (OptionDialog.this.panel.save())
                    dispose();
            }
        });
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        getRootPane().setDefaultButton(confirmButton);
        pack();
        setLocationRelativeTo(owner);
    }

    @Override
    public void setVisible(boolean visible) {
        if (visible)
            panel.load();
        super.setVisible(visible);
    }
}
