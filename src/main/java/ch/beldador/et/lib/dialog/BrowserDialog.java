/*
 * Lets the user set the command that launches an external browser and, where the version allows,
 * whether PDF files open in it too. The dialog wraps a BrowserSettingsPanel in an OptionDialog and
 * shows itself from its constructor. The panel's load() fills its fields from static UserSettings
 * values and save() writes them back. A browse button fills the command field from a file chooser.
 */
package ch.beldador.et.lib.dialog;

import ch.beldador.ui.ToolTipCheckBox;
import ch.beldador.ui.button.IconButton;
import ch.beldador.ui.input.PathTextField;
import ch.beldador.et.lib.filter.ExtensionFileFilter;
import ch.beldador.et.lib.Diagnostics;
import ch.beldador.et.lib.file.SearchTarget;
import ch.beldador.et.lib.UserSettings;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JFileChooser;

/**
 * Dialog for choosing the command of the external browser.
 */
public class BrowserDialog extends OptionDialog {
    public BrowserDialog() {
        // Frame.getFrames()[0] serves as the parent, so at least one frame must already exist; the
        // panel argument is built before the superclass constructor runs.
        super(Frame.getFrames()[0], " Browser wählen\0", new BrowserSettingsPanel(null), false, true);
        contentPanel.setVisible(false);
        setResizable(false);
        // The dialog shows itself from the constructor, so creating the object is enough to
        // display it.
        setVisible(true);
    }

    static class BrowserSettingsPanel extends SettingsPanel<SearchTarget> {
        final PathTextField<String> pathField = new PathTextField<String>();
        final IconButton browseButton = new IconButton();
        final ToolTipCheckBox openPdfCheckBox = new ToolTipCheckBox();

        public BrowserSettingsPanel(Object owner) {
            super(owner);
            setLayout(new BorderLayout());
            Dimension dimension = pathField.getPreferredSize();
            // Only the preferred width is doubled, which makes the command field wider than its
            // default while its height stays the same.
            dimension.width *= 2;
            pathField.setPreferredSize(dimension);
            add(pathField, BorderLayout.CENTER);
            // The tooltip names the %s placeholder for the URL; on Windows it is shown in quotes.
            if (Diagnostics.isWindows())
                pathField.setToolTipText("Platzhalter für URL: \"%s\"");
            else
                pathField.setToolTipText("Platzhalter für URL: %s");
            browseButton.setText("...");
            int height = pathField.getPreferredSize().height;
            // The button is as tall as the field and 1.4 times as wide; a 20-pixel field gives a
            // 28 by 20 button.
            browseButton.setPreferredSize(new Dimension((int) (height * 1.4), height));
            browseButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Picks the folder the chooser opens in: the typed command if it exists,
                    // otherwise a platform default (Program Files as echoed by cmd on Windows,
                    // /usr/bin/ on Unix, /Applications/ on Mac). If that is missing too, the
                    // folder is null and JFileChooser starts in its default directory.
                    File file = new File(pathField.getText());
                    if (Diagnostics.isWindows() && !file.exists()) {
                        file = new File(Diagnostics.runCommand("cmd /U /C echo %ProgramFiles%"));
                    }
                    if (Diagnostics.isUnix() && !file.exists())
                        file = new File("/usr/bin/");
                    if (Diagnostics.isMac() && !file.exists())
                        file = new File("/Applications/");
                    if (!file.exists())
                        file = null;
                    JFileChooser folderChooser = new JFileChooser(file);
                    if (Diagnostics.isWindows())
                        folderChooser.setFileFilter(new ExtensionFileFilter("exe", "Ausführbare Datei"));
                    if (folderChooser.showOpenDialog(Frame.getFrames()[0]) == JFileChooser.APPROVE_OPTION) {
                        pathField.setPath(folderChooser.getSelectedFile().getAbsolutePath());
                    }
                }
            });
            add(browseButton, BorderLayout.EAST);
            openPdfCheckBox.setText("Auch PDF-Dateien in externem Browser öffnen.");
            openPdfCheckBox.setToolTipText("Öffnet PDF-Dateien in externem Browser, statt in EasyTax.");
            // The PDF option is added only from major version 6 on, but save() stores its state in
            // every case.
            if (Diagnostics.getMajorVersion() >= 6)
                add(openPdfCheckBox, BorderLayout.SOUTH);
        }

        @Override
        public boolean save() {
            // Writes both values into the static UserSettings fields and returns true in every
            // case.
            UserSettings.browserCommand = pathField.getText();
            UserSettings.openPdfExternally = openPdfCheckBox.isSelected();
            return true;
        }

        @Override
        public void load() {
            pathField.setEditable(true);
            // Loading re-enables editing, gives the field the platform default command from
            // UserSettings and then shows the stored command.
            pathField.setDefaultValue(UserSettings.getDefaultBrowserCommand());
            pathField.setPath(UserSettings.browserCommand);
            openPdfCheckBox.setSelected(UserSettings.openPdfExternally);
        }

        @Override
        public void setComponentNames() {
            this.setName("Browser");
            this.pathField.setName("Browser.Kommando");
            this.browseButton.setName("Browser.Suchen");
            this.openPdfCheckBox.setName("Browser.PDF");
        }
    }
}
