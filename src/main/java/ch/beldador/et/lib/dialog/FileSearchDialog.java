/*
 * Searches a chosen part of the file system for EasyTax files and lets the user open one of the
 * hits. Start builds a regular expression from the known file extensions, creates a fresh
 * Diagnostics.SearchListener and runs the search on a background thread. A ResultListModel over
 * the listener's results vector shows the hits, and the status label reports progress. Dialog and
 * panel share the static openButton, which a list selection enables, and save() leaves the chosen
 * file in the static selectedFile. The dialog's and the panel's cancel buttons both stop the
 * running search.
 */
package ch.beldador.et.lib.dialog;

import ch.beldador.ui.MainWindow;
import ch.beldador.ui.FileChooserDialog;
import ch.beldador.ui.choice.RadioButton;
import ch.beldador.ui.choice.ScopeSelector;
import ch.beldador.ui.button.IconButton;
import ch.beldador.ui.input.PathTextField;
import ch.beldador.ui.text.PathField;
import ch.beldador.et.lib.filter.ExtensionFileFilter;
import ch.beldador.et.lib.Diagnostics;
import ch.beldador.et.lib.file.FileTypes;
import ch.beldador.et.lib.panel.BasePanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.filechooser.FileSystemView;

/**
 * Dialog that searches drives or directories for EasyTax files.
 */
public class FileSearchDialog extends OptionDialog {
    /**
     * Points at the confirm button of the most recently constructed dialog; the panel's list and
     * Start listeners enable, disable and click it.
     */
    static JButton openButton;
    /**
     * Set by FileSearchPanel.save() to the selected result, or to null when nothing is selected;
     * callers read it after the dialog closes.
     */
    public static File selectedFile = null;

    public FileSearchDialog(Frame parent, boolean useDefaultTypes) {
        // The panel is handed to the OptionDialog constructor. The confirm button is relabelled
        // Open and stays disabled until a result is selected.
        super(parent, "Suche nach EasyTax Dateien\0", new FileSearchPanel(null, useDefaultTypes), false, true);
        contentPanel.setVisible(false);
        confirmButton.setText("Öffnen");
        confirmButton.setMnemonic('Ö');
        confirmButton.setEnabled(false);
        // The dialog's own cancel button also stops any running search. Before the first search,
        // searchListener is null, and the resulting exception is ignored.
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                // Stop the search process.
                try {
                    ((FileSearchPanel) panel).searchListener.cancel();
                } catch (Exception ae) {/*Dont care*/}
            }
        });
        // This is assigned only after super() returns, which the panel tolerates because its
        // listeners read openButton only when the user clicks.
        openButton = confirmButton;
        // Each time the dialog gains focus, MainWindow.statusLabel is pointed at this dialog's
        // label, so search progress appears here; losing focus leaves it pointing here.
        addWindowFocusListener(new WindowFocusListener() {
            public void windowGainedFocus(WindowEvent e) {
                // route status messages to this dialog
                MainWindow.statusLabel = statusLabel;
            }
            public void windowLostFocus(WindowEvent e) {/*no action*/}
        });
        setVisible(true);
    }

    public static class FileSearchPanel extends BasePanel {
        IconButton cancelButton = new IconButton();
        private final JPanel topPanel = new JPanel();
        JList<Object> resultList = new JList<Object>();
        private final JScrollPane resultScroll = new JScrollPane();
        private final JPanel resultPanel = new JPanel();
        RadioButton allDrivesButton = new RadioButton();
        RadioButton specificDriveButton = new RadioButton();
        RadioButton specificDirButton = new RadioButton();
        PathField pathField = new PathField();
        PathTextField<File> driveCombo = new PathTextField<File>();
        IconButton chooseButton = new IconButton();
        private final JPanel driveSelectPanel = new JPanel();
        private final JPanel locationPanel = new JPanel();
        ScopeSelector scopeGroup = new ScopeSelector();
        IconButton startButton = new IconButton();
        /**
         * Chooses between all extensions from FileTypes and only those at indexes 0 and 2 when the
         * search pattern is built.
         */
        final boolean useDefaultExtensions;

        /**
         * These scope values are given to the three radio buttons and returned by
         * scopeGroup.getSelectedScope(). They decide both which fields are visible and which
         * targets are searched.
         */
        static final byte SCOPE_ALL = 1;
        static final byte SCOPE_DRIVE = 2;
        static final byte SCOPE_PATH = 3;

        /**
         * Each Start replaces this listener; the cancel actions and save() act on the latest one,
         * and ResultListModel reads its results vector.
         */
        Diagnostics.SearchListener searchListener;

        public FileSearchPanel(Object parent, boolean useDefaultTypes) {
            useDefaultExtensions = useDefaultTypes;
            setLayout(new BorderLayout());
            // The top panel holds the location choices in row 0 across two columns, with Start and
            // Cancel in row 1; the result list fills the centre.
            topPanel.setLayout(new GridBagLayout());
            add(topPanel, BorderLayout.NORTH);
            topPanel.setBorder(createTitledBorder(""));
            // In the location grid, the radio buttons sit in column 0 at rows 0, 1 and 3. The
            // drive field sits beside the second button, and the directory field with its choose
            // button sits beside the third, the field taking the spare width.
            locationPanel.setLayout(new GridBagLayout());
            GridBagConstraints locationConstraints = new GridBagConstraints();
            locationConstraints.gridwidth = 2;
            locationConstraints.anchor = GridBagConstraints.WEST;
            locationConstraints.fill = GridBagConstraints.BOTH;
            locationConstraints.weightx = 1.0D;
            locationConstraints.gridx = 0;
            locationConstraints.gridy = 0;
            topPanel.add(locationPanel, locationConstraints);
            locationPanel.setBorder(createTitledBorder((Diagnostics.isWindows() ? "Laufwerk" : "Suchpfad")));
            GridBagConstraints allDrivesConstraints = new GridBagConstraints();
            allDrivesConstraints.anchor = GridBagConstraints.WEST;
            allDrivesConstraints.gridy = 0;
            allDrivesConstraints.gridx = 0;
            locationPanel.add(allDrivesButton, allDrivesConstraints);
            allDrivesButton.setText("Alle Laufwerke");
            GridBagConstraints specificDriveConstraints = new GridBagConstraints();
            specificDriveConstraints.anchor = GridBagConstraints.WEST;
            specificDriveConstraints.gridy = 1;
            specificDriveConstraints.gridx = 0;
            GridBagConstraints driveSelectConstraints = new GridBagConstraints();
            driveSelectConstraints.weightx = 1.0D;
            driveSelectConstraints.gridy = 0;
            driveSelectConstraints.gridx = 1;
            locationPanel.add(driveSelectPanel, driveSelectConstraints);
            driveSelectPanel.setLayout(new GridBagLayout());
            locationPanel.add(specificDriveButton, specificDriveConstraints);
            specificDriveButton.setText(Diagnostics.isWindows() ? "Bestimmtes Laufwerk  " : "Bestimmter Ort  ");
            GridBagConstraints specificDirConstraints = new GridBagConstraints();
            specificDirConstraints.ipadx = 12;
            specificDirConstraints.anchor = GridBagConstraints.WEST;
            specificDirConstraints.gridy = 3;
            specificDirConstraints.gridx = 0;
            GridBagConstraints driveComboConstraints = new GridBagConstraints();
            driveComboConstraints.anchor = GridBagConstraints.WEST;
            driveComboConstraints.gridy = 1;
            driveComboConstraints.gridx = 1;
            locationPanel.add(driveCombo, driveComboConstraints);
            // This is placeholder text until setupListeners() fills the field with root entries
            // and preselects one.
            driveCombo.setPath("Ort");
            locationPanel.add(specificDirButton, specificDirConstraints);
            specificDirButton.setText("Bestimmtes Verzeichnis");
            GridBagConstraints pathConstraints = new GridBagConstraints();
            pathConstraints.weightx = 10.0D;
            pathConstraints.fill = GridBagConstraints.BOTH;
            pathConstraints.gridy = 3;
            pathConstraints.gridx = 1;
            locationPanel.add(pathField, pathConstraints);
            // The field is not editable, so the directory can only be set through the chooser that
            // pathListener opens.
            pathField.setEditable(false);
            GridBagConstraints chooseConstraints = new GridBagConstraints();
            chooseConstraints.gridy = 3;
            chooseConstraints.gridx = 2;
            locationPanel.add(chooseButton, chooseConstraints);
            chooseButton.setMnemonic('u');
            chooseButton.setIcon(IconButton.loadIcon("/ch/beldador/compos/reso/open.gif"));
            chooseButton.setText("Auswählen");
            GridBagConstraints startConstraints = new GridBagConstraints();
            startConstraints.insets = new Insets(5, 0, 5, 5);
            startConstraints.anchor = GridBagConstraints.EAST;
            startConstraints.weightx = 1.0D;
            startConstraints.gridy = 1;
            startConstraints.gridx = 0;
            topPanel.add(startButton, startConstraints);
            startButton.setText("Suche starten");
            startButton.setIcon(IconButton.loadIcon("/ch/beldador/compos/reso/suche.gif"));
            GridBagConstraints cancelConstraints = new GridBagConstraints();
            cancelConstraints.insets = new Insets(5, 5, 5, 0);
            cancelConstraints.gridy = 1;
            cancelConstraints.gridx = 1;
            topPanel.add(cancelButton, cancelConstraints);
            cancelButton.setText("Suche abbrechen");
            cancelButton.setIcon(IconButton.loadIcon("/ch/beldador/compos/reso/cancel.gif"));
            add(resultPanel, BorderLayout.CENTER);
            resultPanel.setLayout(new BorderLayout());
            resultPanel.setBorder(createTitledBorder("Resultat"));
            resultPanel.add(resultScroll);
            resultList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            // Any click enables Open when a row is selected; a double click also presses Open as
            // if the user had clicked it.
            resultList.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent event) {
                    openButton.setEnabled(resultList.getSelectedIndex() > -1);
                    if (event.getClickCount() >= 2)
                        openButton.doClick();
                }
            });
            resultScroll.setViewportView(resultList);
            // Listeners and the visibility of the scope-specific fields are set up only after all
            // components exist.
            setupListeners();
            setPreferredSize(new Dimension(Diagnostics.scale(740), Diagnostics.scale(500)));
        }

        /**
         * Wires up the scope radio buttons, the directory chooser, the drive list and the Start
         * and Cancel buttons. The drive field, the directory field and the choose button start
         * hidden until their scope is picked.
         */
        void setupListeners() {
            allDrivesButton.setScope(SCOPE_ALL);
            scopeGroup.add(allDrivesButton);
            specificDriveButton.setScope(SCOPE_DRIVE);
            scopeGroup.add(specificDriveButton);
            specificDirButton.setScope(SCOPE_PATH);
            scopeGroup.add(specificDirButton);
            driveCombo.setVisible(false);
            pathField.setVisible(false);
            chooseButton.setVisible(false);
            // This listener is shared by the choose button and the directory radio button, so
            // picking the directory scope opens a chooser at once. A chosen directory is written
            // to pathField, and Start is clicked for the user.
            final ActionListener pathListener = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // With the application's own chooser, only an approved choice of an existing
                    // directory clears old results and starts the search. Any other approved
                    // choice disables Start, and a cancelled choice changes nothing.
                    if (!Diagnostics.useSystemFileChooser()) {
                        FileChooserDialog fileChooser = new FileChooserDialog(null, pathField.getText());
                        fileChooser.approveButton.setText("Suchen");
                        fileChooser.setLocationRelativeTo(FileSearchPanel.this);
                        fileChooser.setVisible(true);
                        File selFile = fileChooser.getSelectedFile();
                        if (selFile != null && fileChooser.isApproved()) {
                            resultList.setListData(new Object[0]);
                            boolean directoryExists = selFile.exists() && selFile.isDirectory();
                            startButton.setEnabled(directoryExists);
                            if (directoryExists) {
                                pathField.setText(selFile.getAbsolutePath());
                                startButton.doClick();
                            }
                        }
                    } else {
                        // The system chooser is limited to directories and opens in the current
                        // directory field when that field has a path.
                        JFileChooser fileChooser;
                        if (pathField.hasPath()) {
                            fileChooser = new JFileChooser(pathField.getText());
                        } else {
                            fileChooser = new JFileChooser();
                        }

                        fileChooser.setApproveButtonText("Suchen");
                        fileChooser.setApproveButtonToolTipText("Ausgewähltes Verzeichnis jetzt durchsuchen.");
                        fileChooser.setAcceptAllFileFilterUsed(false);
                        fileChooser.setFileFilter(new ExtensionFileFilter(new String[]{"*"},
                            "Wählen Sie das Verzeichnis, das durchsucht werden soll."));
                        fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                        if (fileChooser.showOpenDialog(FileSearchPanel.this) == JFileChooser.APPROVE_OPTION) {
                            File selectedFile = fileChooser.getSelectedFile();
                            pathField.setText(selectedFile.getAbsolutePath());
                            resultList.setListData(new Object[0]);
                        }

                        // perform the search in the chosen directory
                        boolean pathFound = (new File(pathField.getText())).isDirectory();
                        // This runs after the chooser whether or not the choice was approved. The
                        // search therefore starts whenever the field holds a directory, including
                        // one chosen earlier; otherwise Start is disabled.
                        startButton.setEnabled(pathFound);
                        if (pathFound)
                            startButton.doClick();

                        // default directory stuff; the result is not used
                        File defaultDir;
                        if (pathField.hasPath()) {
                            defaultDir = new File(pathField.getText());
                        } else {
                            String homePath = System.getProperty("user.home");
                            defaultDir = new File(homePath);
                            File documentsDir = FileSystemView.getFileSystemView().getDefaultDirectory();
                            if (documentsDir.exists()) {
                                defaultDir = documentsDir;
                            }
                        }
                    }
                }
            };
            chooseButton.addActionListener(pathListener);
            specificDirButton.addActionListener(pathListener);
            // Any scope change shows only the controls for that scope and re-enables Start, which
            // a directory choice may have disabled.
            scopeGroup.addListener(new ActionListener() {
                public void actionPerformed(ActionEvent actionEvent) {
                    driveCombo.setVisible(scopeGroup.getSelectedScope() == SCOPE_DRIVE);
                    pathField.setVisible(scopeGroup.getSelectedScope() == SCOPE_PATH);
                    chooseButton.setVisible(scopeGroup.getSelectedScope() == SCOPE_PATH);
                    startButton.setEnabled(true);
                }
            });
            // On Windows the list holds the drive roots; on other systems it holds the roots that
            // Diagnostics reports.
            if (Diagnostics.isWindows())
                driveCombo.setItems(File.listRoots());
            else
                driveCombo.setItems(Diagnostics.getFileSystemRoots());
            // Preselects the second entry of the root list.
            driveCombo.setSelectedIndex(1);
            startButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent actionEvent) {
                    // A new listener is created for each search, so the cancel buttons and save()
                    // then act on this run only.
                    searchListener = new Diagnostics.SearchListener() {
                        @Override
                        public void onFileFound() {
                            // show the progress in the status bar
                            if (MainWindow.statusLabel != null) {
                                StringBuffer sb = new StringBuffer();
                                sb.append(" ");
                                // The word is singular for one hit and plural otherwise: 1 gives "
                                // 1 Datei gefunden" and 3 gives " 3 Dateien gefunden", followed by
                                // the path being searched.
                                sb.append(getCount());
                                sb.append(" Datei");
                                sb.append(getCount() == 1 ? "" : "en");
                                sb.append(" gefunden. Suche: ");
                                sb.append(getCurrentPath());
                                MainWindow.statusLabel.setText(sb.toString());
                            }
                            ((ResultListModel) resultList.getModel()).refreshLast();
                        }
                    };
                    // The list model reads the listener's results vector directly. The refresh
                    // calls from onFileFound and after the search make the list repaint the new
                    // rows.
                    resultList.setModel(new ResultListModel(FileSearchPanel.this, searchListener.results));
                    // The previous selection is lost with the old model, so Open is disabled until
                    // a new row is picked.
                    openButton.setEnabled(false);
                    // build the search string
                    final StringBuffer pattern = new StringBuffer(".*(");
                    String[] extensions;
                    if (useDefaultExtensions)
                        extensions = FileTypes.getInstance().getExtensions();
                    else
                        extensions = new String[]{FileTypes.getExtension(0), FileTypes.getExtension(2)};
                    // Example with the extensions abc and xyz: each one appends \.ext| to give
                    // .*(\.abc|\.xyz|. The last bar is then dropped and )$ closes the group, so
                    // .*(\.abc|\.xyz)$ matches names ending in either extension.
                    for (int counter = 0; counter < extensions.length; counter++)
                        pattern.append("\\.").append(extensions[counter]).append("|");
                    pattern.deleteCharAt(pattern.length() - 1);
                    pattern.append(")$");
                    // set the directories that we will search
                    final File[] targets;
                    // Targets are final so the search thread can capture them, and they matter
                    // only for the drive and directory scopes. All drives go through
                    // searchAllDrives, and any other scope value falls back to every file system
                    // root.
                    switch (scopeGroup.getSelectedScope()) {
                        case SCOPE_ALL:
                            targets = new File[0];
                            break;
                        case SCOPE_DRIVE:
                            targets = new File[1];
                            targets[0] = new File(driveCombo.getText());
                            break;
                        case SCOPE_PATH:
                            targets = new File[1];
                            targets[0] = new File(pathField.getText());
                            break;
                        default:
                            targets = File.listRoots();
                    }
                    // Begin the actual search
                    new Thread() {
                        public void run() {
                            // beginWork() and endWork() are paired through finally, so the main
                            // window's work state is released even if the search throws.
                            MainWindow.beginWork();
                            try {
                                MainWindow.statusLabel.setText("Suche gestartet!");
                                // While a search runs, Cancel is the only search control left
                                // enabled, so a second search cannot be started from this panel at
                                // the same time.
                                cancelButton.setEnabled(true);
                                allDrivesButton.setEnabled(false);
                                specificDriveButton.setEnabled(false);
                                specificDirButton.setEnabled(false);
                                chooseButton.setEnabled(false);
                                driveCombo.setEnabled(false);
                                startButton.setEnabled(false);
                                // The code after this call reads the final count and the cancelled
                                // flag, so the search is treated as finished when the call
                                // returns.
                                if (scopeGroup.getSelectedScope() == SCOPE_ALL)
                                    Diagnostics.searchAllDrives(pattern.toString(), false, searchListener);
                                else {
                                    Diagnostics.search(targets, pattern.toString(), false, searchListener);
                                }
                                ((ResultListModel) resultList.getModel()).refreshAll();
                                // refreshAll() above repaints every row. The summary then reads,
                                // for example, " 5 Dateien gefunden. Suche abgeschlossen.", or
                                // ends with "abgebrochen." when the search was cancelled.
                                MainWindow.statusLabel.setText(" " + searchListener.getCount() + " Datei"
                                    + (searchListener.getCount() == 1 ? "" : "en")
                                    + " gefunden. Suche "
                                    + (searchListener.isCancelled() ? "abgebrochen." : "abgeschlossen."));
                                // Restores the controls that were disabled at the start of the
                                // run.
                                cancelButton.setEnabled(false);
                                allDrivesButton.setEnabled(true);
                                specificDriveButton.setEnabled(true);
                                specificDirButton.setEnabled(true);
                                chooseButton.setEnabled(true);
                                driveCombo.setEnabled(true);
                                startButton.setEnabled(true);
                            } finally {
                                MainWindow.endWork();
                            }
                        }
                    }
                        .start();
                }
            });
            // The panel's Cancel button starts disabled and is enabled only while a search thread
            // runs.
            cancelButton.setEnabled(false);
            cancelButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent actionEvent) {
                    // stop the scan
                    if (searchListener != null)
                        searchListener.cancel();
                }
            });
        }

        @Override
        public void load() {
            // Each load resets the scope to all drives.
            scopeGroup.getButton(SCOPE_ALL).setSelected(true);
        }

        @Override
        public boolean save() {
            // Stores the selection in the static selectedFile even when it is null or unreadable.
            // The method returns true only for a readable file, and in that case it also stops a
            // running search.
            selectedFile = (File) resultList.getSelectedValue();
            boolean readable = selectedFile != null && selectedFile.canRead();
            if (readable && searchListener != null)
                searchListener.cancel();
            return readable;
        }

        @Override
        public void setComponentNames() {
            // Gives the panel and its controls fixed names under the Suchen prefix.
            this.setName("Suchen");
            this.cancelButton.setName("Suchen.Suche.Abbrechen");
            this.allDrivesButton.setName("Suchen.Wo.Alle");
            this.specificDriveButton.setName("Suchen.Wo.Ort");
            this.specificDirButton.setName("Suchen.Wo.Pfad");
            this.pathField.setName("Suchen.Pfad.Text");
            this.driveCombo.setName("Suchen.Cbo.Ort");
            this.chooseButton.setName("Suchen.Btn.Choose");
            this.startButton.setName("Suchen.Suche.Starten");
        }
    }
}
