/*
 * Starts the program and builds its main frame. main prepares diagnostics, the edition and the
 * database, checks the update connection when auto update is on, and then builds the frame on the
 * event thread, waiting until that is done. The static mainFrame and statusLabel are shared with
 * dialogs and message helpers; mainFrame stays null until createFrame runs, and beginWork and
 * endWork allow for that. openFile opens files with the desktop, or opens PDFs with a command the
 * user configured.
 */
package ch.beldador.ui;

import ch.beldador.et.lib.Diagnostics;
import ch.beldador.et.lib.UserSettings;
import ch.beldador.et.lib.app.EasyTax;
import ch.beldador.et.lib.db.Database;
import ch.beldador.et.lib.dialog.Application;
import ch.beldador.et.lib.dialog.BrowserDialog;
import ch.beldador.et.lib.dialog.Edition;
import ch.beldador.et.lib.dialog.FileSearchDialog;
import ch.beldador.et.lib.dialog.ForeignTaxNoticeDialog;
import ch.beldador.et.lib.dialog.SupportInfoDialog;
import ch.beldador.et.lib.update.Downloader;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Desktop;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

/**
 * The program's main window and its start.
 */
public class MainWindow {
    /**
     * Null until createFrame has run; Messages and FileChooserDialog use it as the parent of their
     * dialogs.
     */
    public static JFrame mainFrame;
    /** Where status messages go; a dialog may point it at its own label. */
    public static JLabel statusLabel;

    /**
     * Does nothing before the frame exists, as does endWork.
     */
    public static void beginWork() {
        if (mainFrame != null)
            mainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    }

    public static void endWork() {
        if (mainFrame != null)
            mainFrame.setCursor(Cursor.getDefaultCursor());
    }

    /** Opens the file with the desktop; a PDF with the stored browser command when the user chose so. */
    public static void openFile(File file) {
        try {
            // Only PDFs with the setting on go to a command; a null or empty stored command falls
            // back to the default one.
            if (file.getName().toLowerCase().endsWith(".pdf") && UserSettings.openPdfExternally) {
                String command = UserSettings.browserCommand == null || UserSettings.browserCommand.isEmpty()
                        ? UserSettings.getDefaultBrowserCommand() : UserSettings.browserCommand;
                // words are split at spaces; a word in quotes, such as "%s", keeps its spaces and loses the quotes
                List<String> words = new ArrayList<String>();
                // Example: viewer --page 1 "%s" becomes viewer, --page, 1 and the absolute file
                // path; viewer -a has no %s, so the path is appended as a last word.
                Matcher word = Pattern.compile("\"([^\"]*)\"|\\S+").matcher(command);
                while (word.find())
                    words.add((word.group(1) != null ? word.group(1) : word.group()).replace("%s", file.getAbsolutePath()));
                if (!command.contains("%s"))
                    words.add(file.getAbsolutePath());
                // The process is started and not waited for, and its output is never read.
                new ProcessBuilder(words).start();
            } else {
                Desktop.getDesktop().open(file);
            }
        } catch (Exception e) {
            // Any failure, such as an unsupported desktop or a process that cannot start, ends up
            // in an error box over the main frame.
            Messages.showError("Die Datei " + file.getPath() + " kann nicht geöffnet werden: " + e.getLocalizedMessage());
        }
    }

    public static void main(String[] args) throws Exception {
        Diagnostics.init(new EasyTax());
        Edition.current = new Edition(false, true);
        EasyTax app = Diagnostics.getApp();
        Database.openDatabase(app.canton, app.year);
        if (Application.preferences.isAutoUpdate())
            Downloader.checkConnection(false);
        // The database is opened and the connection is checked on the main thread; invokeAndWait
        // returns only after the frame has been built and shown.
        SwingUtilities.invokeAndWait(MainWindow::createFrame);
    }

    private static void createFrame() {
        EasyTax app = Diagnostics.getApp();
        mainFrame = new JFrame("EasyTax " + app.getName() + " " + app.getVersion());
        mainFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        JLabel label = new JLabel(" ");
        // The local label stays the frame's own label, so menu actions can write to it or restore
        // statusLabel after a dialog has redirected it.
        statusLabel = label;
        JMenu menu = new JMenu("Extras");
        menu.add(item("Browser wählen", () -> new BrowserDialog()));
        menu.add(item("Dateien suchen", () -> {
            // The field is cleared first so a file left over from an earlier search is not opened
            // again, since the result is read right after the constructor returns.
            FileSearchDialog.selectedFile = null;
            new FileSearchDialog(mainFrame, true);
            // Points status messages back at the frame's label, which the search dialog may have
            // redirected.
            statusLabel = label;
            if (FileSearchDialog.selectedFile != null)
                openFile(FileSearchDialog.selectedFile);
        }));
        menu.add(item("Ausländische Quellensteuer", () -> {
            ForeignTaxNoticeDialog notice = new ForeignTaxNoticeDialog();
            notice.setVisible(true);
            // Example: a dialog whose isWaived is true leaves the frame's status reading that the
            // request was waived.
            label.setText(notice.isWaived() ? "Auf den Antrag wurde verzichtet." : "Der Antrag wird gestellt.");
        }));
        menu.add(item("Support-Informationen", () -> new SupportInfoDialog()));
        JMenuBar menuBar = new JMenuBar();
        menuBar.add(menu);
        mainFrame.setJMenuBar(menuBar);
        mainFrame.getContentPane().add(label, BorderLayout.SOUTH);
        mainFrame.setSize(640, 480);
        mainFrame.setLocationRelativeTo(null);
        mainFrame.setVisible(true);
    }

    private static JMenuItem item(String text, Runnable action) {
        JMenuItem item = new JMenuItem(text);
        // The name equals the text, so a lookup by component name such as Gui.named finds the
        // item.
        item.setName(text);
        item.addActionListener(e -> action.run());
        return item;
    }
}
