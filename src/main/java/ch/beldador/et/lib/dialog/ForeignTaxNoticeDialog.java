/*
 * Shows a modal notice that declared foreign earnings allow a claim for flat-rate tax credit, with
 * a bold, highlighted check box to waive that claim, an Info help button and an OK button. The
 * constructor builds and lays out the dialog and centres it on the main frame. The caller then
 * shows it, which blocks because the dialog is modal, and reads isWaived() once OK has hidden it.
 * The wording and the help topic depend on the settings flags isAlternative() and
 * createsClaimAutomatically().
 */
package ch.beldador.et.lib.dialog;

import ch.beldador.ui.ToolTipCheckBox;
import ch.beldador.ui.MainWindow;
import ch.beldador.ui.button.IconButton;
import ch.beldador.et.lib.Diagnostics;
import ch.beldador.et.lib.panel.BasePanel;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * A dialog that informs the user that there are foreign earnings for which a
 * flat-rate tax credit can be claimed.
 */
public class ForeignTaxNoticeDialog extends JDialog {
    final ToolTipCheckBox waiveBox = new ToolTipCheckBox();
    final HelpButton infoButton = new HelpButton();
    private final JTextArea noticeText;

    public ForeignTaxNoticeDialog() {
        try {
            setModal(true);
            setTitle("DA-1 Hinweis");
            setResizable(false);
            setSize(Diagnostics.scale(400), Diagnostics.scale(600));
        } catch (Exception e) {
            System.out.println("Fehler beim setzen einiger Parameter");
        }
        // The layout has three rows in one column: the notice panel in row 0 takes all spare
        // space, the waive box sits at the left in row 1, and OK sits at the right in row 2.
        getContentPane().setLayout(new GridBagLayout());
        JPanel infoPanel = new JPanel();
        infoPanel.setLayout(new BorderLayout());
        GridBagConstraints infoConstraints = new GridBagConstraints();
        infoConstraints.insets = new Insets(5, 5, 0, 5);
        infoConstraints.weighty = 1.0D;
        infoConstraints.weightx = 1.0D;
        infoConstraints.fill = GridBagConstraints.BOTH;
        infoConstraints.gridy = 0;
        infoConstraints.gridx = 0;
        getContentPane().add(infoPanel, infoConstraints);
        infoPanel.setBorder(BasePanel.createDefaultBorder());
        noticeText = new JTextArea();
        noticeText.setEditable(false);
        noticeText.setWrapStyleWord(true);
        noticeText.setLineWrap(true);
        // A null background makes the text area use its parent's background, so the read-only
        // notice looks like a label rather than an input field.
        noticeText.setBackground(null);
        // Giving the wrapping text area a width before pack() lets its preferred height be
        // computed from the wrapped lines.
        noticeText.setSize(Diagnostics.scale(400), Diagnostics.scale(600));
        // The sentence about an automatic claim is included only when the settings create claims
        // automatically; the waiver paragraph is always appended.
        noticeText.setText("Sie haben ausländische Erträge deklariert, für welche ein Antrag auf pauschale Steueranrechnung gestellt werden kann. Je nach persönlichen Faktoren kann daraus ein Rückerstattungsguthaben resultieren. "
                + (Diagnostics.getSettings().createsClaimAutomatically()
                ? "Durch Anwahl «OK» (ohne Anwahl «Verzicht») wird von EasyTax automatisch ein Antrag erstellt."
                : "")
                + "\n"
                + "\n"
                + "Falls Sie auf einen solchen Antrag verzichten wollen, können Sie dies unten markieren. In diesem Fall erfolgt die Nettobesteuerung, das heisst es wird der Bruttoertrag abzüglich die nicht rückforderbare ausländische Steuer in Rubrik B oder auf dem Ergänzungsblatt USA ausgegeben.\n");
        infoPanel.add(noticeText, BorderLayout.CENTER);
        JPanel buttonPanel = new JPanel();
        infoPanel.add(buttonPanel, BorderLayout.SOUTH);
        buttonPanel.setLayout(new BorderLayout());
        buttonPanel.add(infoButton, BorderLayout.EAST);
        infoButton.setText("Info");

        // The help topic shown by the Info button is chosen by the same isAlternative() flag that
        // selects the check box wording below.
        if (Diagnostics.getSettings().isAlternative())
            infoButton.helpId = 156;
        else
            infoButton.helpId = 141;
        if (Diagnostics.getSettings().isAlternative()) {
            waiveBox.setText("kein Antrag auf pauschale Steueranrechnung");
        } else {
            waiveBox.setText("Verzicht auf Antrag «pauschale Steueranrechnung»");
        }
        GridBagConstraints waiveConstraints = new GridBagConstraints();
        waiveConstraints.insets = new Insets(0, 5, 0, 0);
        waiveConstraints.anchor = GridBagConstraints.WEST;
        waiveConstraints.gridy = 1;
        waiveConstraints.gridx = 0;
        getContentPane().add(waiveBox, waiveConstraints);
        waiveBox.setFont(new Font(waiveBox.getFont().getFamily(), Font.BOLD, waiveBox.getFont().getSize()));
        waiveBox.setForeground(Diagnostics.getHighlightColor());
        IconButton.OkButton okButton = new IconButton.OkButton();
        GridBagConstraints okConstraints = new GridBagConstraints();
        okConstraints.insets = new Insets(0, 0, 5, 5);
        okConstraints.anchor = GridBagConstraints.EAST;
        okConstraints.gridy = 2;
        okConstraints.gridx = 0;
        getContentPane().add(okButton, okConstraints);
        // OK only hides the dialog, which ends the caller's blocking setVisible(true) call; the
        // dialog and its check box state remain available to read.
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ForeignTaxNoticeDialog.this.setVisible(false);
            }
        });
        // pack() must follow all add calls because it sizes the dialog from the components'
        // preferred sizes; centring comes after it so that the final size is used.
        pack();
        this.setLocationRelativeTo(MainWindow.mainFrame);
    }

    /**
     * This is meaningful after the modal dialog has been shown and closed. Closing through the
     * window frame also only hides a JDialog by default, so the box keeps the state the user set.
     */
    public boolean isWaived() {
        return this.waiveBox.isSelected();
    }
}
