/*
 * Starts the main window once for every test in this class and drives each menu dialog as a user
 * would. The setup writes a small HSQLDB course list and starts a local HTTP server that stands in
 * for the update address. It then points the program at both through system properties before
 * MainWindow.main runs. open and press find menu items and buttons by name or label and click them
 * through Gui. The tests share that one window and the static settings. For that reason, the tests
 * that change UserSettings or Edition.current set them back at the end.
 */
package ch.beldador.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.beldador.Gui;
import ch.beldador.et.lib.UserSettings;
import ch.beldador.et.lib.dialog.Edition;
import ch.beldador.et.lib.dialog.FileSearchDialog;
import ch.beldador.et.lib.update.Downloader;
import ch.beldador.ui.input.PathTextField;

import com.sun.net.httpserver.HttpServer;

import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.KeyEvent;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Starts the program's main window and uses each dialog from its menu item. */
class MainWindowTest {
	@TempDir
	static Path dir;

	@BeforeAll
	static void start() throws Exception {
		// The database files take the base name kl2025 in install/KLAG, so this setup leaves a
		// course list in the install folder it names next.
		Path courseList = dir.resolve("install/KLAG/kl2025");
		try (Connection c = DriverManager.getConnection("jdbc:hsqldb:file:" + courseList, "SA", "")) {
			c.createStatement().execute("CREATE CACHED TABLE ADMIN (Datum VARCHAR(20))");
			PreparedStatement insert = c.prepareStatement("INSERT INTO ADMIN (Datum) VALUES (?)");
			insert.setString(1, "31.12.2025");
			insert.executeUpdate();
			// SHUTDOWN writes the database out and closes it, so the program can later open the
			// same files without a lock held by this connection.
			c.createStatement().execute("SHUTDOWN");
		}
		// The program looks for its install folder here, so it finds the course list just written.
		System.setProperty("et.installDir", dir.resolve("install") + File.separator);
		// the update address offers another program file than the (missing) installed one
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			// The declared length 3 matches the three bytes written next, and the server answers
			// every path the same way.
			exchange.sendResponseHeaders(200, 3);
			exchange.getResponseBody().write("neu".getBytes());
			exchange.close();
		});
		server.start();
		System.setProperty("et.update.url", "http://localhost:" + server.getAddress().getPort() + "/");
		Gui.closeMessageBoxes();
		MainWindow.main(new String[0]);
	}

	/**
	 * Finds the item by its component name in the first menu, clicks it, and waits for the window
	 * with the given title.
	 */
	static Window open(String menuItem, String title) throws InterruptedException {
		// the menu's items live in its popup, not below the bar
		JMenuItem item = Gui.named(MainWindow.mainFrame.getJMenuBar().getMenu(0).getPopupMenu(), JMenuItem.class, menuItem);
		Gui.click(item::doClick);
		return Gui.window(title);
	}

	/**
	 * Finds a button by its visible label rather than its name, so callers pass the text the user
	 * sees.
	 */
	static void press(Window window, String text) {
		JButton button = Gui.find(window, JButton.class, b -> text.equals(b.getText()));
		Gui.click(button::doClick);
	}

	@Test
	void browserDialogStoresOnOkAndKeepsOnCancel() throws Exception {
		// The first pass checks that OK stores both the command and the PDF box; the second pass
		// checks that Cancel leaves the stored values alone.
		Window dialog = open("Browser wählen", "Browser wählen");
		PathTextField<?> command = Gui.named(dialog, PathTextField.class, "Browser.Kommando");
		assertEquals(UserSettings.getDefaultBrowserCommand(), command.getText());
		command.getEditor().setItem("firefox %s");
		Gui.named(dialog, JCheckBox.class, "Browser.PDF").setSelected(true);
		press(dialog, "OK");
		Gui.waitClosed(dialog);
		assertEquals("firefox %s", UserSettings.browserCommand);
		assertTrue(UserSettings.openPdfExternally);

		dialog = open("Browser wählen", "Browser wählen");
		command = Gui.named(dialog, PathTextField.class, "Browser.Kommando");
		assertEquals("firefox %s", command.getText());
		command.getEditor().setItem("anderer %s");
		Gui.named(dialog, JCheckBox.class, "Browser.PDF").setSelected(false);
		press(dialog, "Abbrechen");
		Gui.waitClosed(dialog);
		assertEquals("firefox %s", UserSettings.browserCommand);
		assertTrue(UserSettings.openPdfExternally);
		// The settings are static and all tests share them, so they are reset for the tests that
		// run after this one.
		UserSettings.browserCommand = null;
		UserSettings.openPdfExternally = false;
	}

	@Test
	void fileSearchListsTheProgramsFilesInTheChosenFolder() throws Exception {
		// Two program files at two depths, plus a text file that must not be listed, so a result
		// count of 2 shows both the recursion and the filter.
		Path folder = Files.createDirectories(dir.resolve("daten/2025"));
		File one = Files.createFile(dir.resolve("daten/meier.ag25")).toFile();
		File two = Files.createFile(folder.resolve("huber.ag25w")).toFile();
		Files.createFile(folder.resolve("notizen.txt"));
		Window dialog = open("Dateien suchen", "Suche nach");
		JButton start = Gui.named(dialog, JButton.class, "Suchen.Suche.Starten");
		// the user types a folder into the chooser's name field; one that does not exist disables Start
		Gui.click(Gui.named(dialog, javax.swing.AbstractButton.class, "Suchen.Wo.Pfad")::doClick);
		FileChooserDialog chooser = (FileChooserDialog) Gui.window("Verzeichnis wählen");
		JTextField name = Gui.find(chooser.chooser, JTextField.class, f -> true);
		Gui.click(() -> {
			name.setText(dir.resolve("fehlt").toString());
			chooser.approveButton.doClick();
		});
		// A folder that does not exist closes the chooser but leaves Start disabled, which this
		// wait checks before a real folder is chosen.
		Gui.waitUntil(() -> !chooser.isShowing() && !start.isEnabled());
		Gui.click(Gui.named(dialog, JButton.class, "Suchen.Btn.Choose")::doClick);
		FileChooserDialog again = (FileChooserDialog) Gui.window("Verzeichnis wählen");
		JTextField typed = Gui.find(again.chooser, JTextField.class, f -> true);
		// This time the path is confirmed with Enter in the name field instead of the approve
		// button.
		Gui.click(() -> { // typed, then Enter
			typed.setText(dir.resolve("daten").toString());
			typed.dispatchEvent(new KeyEvent(typed, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
		});
		JList<?> results = Gui.find(dialog, JList.class, l -> true);
		// The list fills in the background, so the test waits for exactly two entries and an
		// enabled Start button before reading them.
		Gui.waitUntil(() -> results.getModel().getSize() == 2 && start.isEnabled());
		List<Object> found = new ArrayList<Object>();
		for (int i = 0; i < 2; i++)
			found.add(results.getModel().getElementAt(i));
		assertTrue(found.contains(one) && found.contains(two), found.toString());
		Gui.click(() -> { // the user clicks the row
			// The press, release and click land 2 pixels inside the row of the second file, the
			// way a real mouse click would select it.
			java.awt.Rectangle row = results.getCellBounds(found.indexOf(two), found.indexOf(two));
			for (int id : new int[] { java.awt.event.MouseEvent.MOUSE_PRESSED, java.awt.event.MouseEvent.MOUSE_RELEASED,
					java.awt.event.MouseEvent.MOUSE_CLICKED })
				results.dispatchEvent(new java.awt.event.MouseEvent(results, id, 0, java.awt.event.InputEvent.BUTTON1_DOWN_MASK,
						row.x + 2, row.y + 2, 1, false, java.awt.event.MouseEvent.BUTTON1));
		});
		press(dialog, "Öffnen");
		Gui.waitClosed(dialog);
		// Open must hand the selected row, not the first result, to FileSearchDialog.selectedFile.
		assertEquals(two, FileSearchDialog.selectedFile);
	}

	@Test
	void foreignTaxNoticeReportsTheWaiver() throws Exception {
		Window dialog = open("Ausländische Quellensteuer", "DA-1 Hinweis");
		// With the box checked, OK reports the waiver. In the second pass the box is left as the
		// dialog shows it, and OK reports that the request is made.
		Gui.find(dialog, JCheckBox.class, b -> true).setSelected(true);
		Gui.click(Gui.find(dialog, JButton.class, b -> b instanceof ch.beldador.ui.button.IconButton.OkButton)::doClick);
		Gui.waitUntil(() -> "Auf den Antrag wurde verzichtet.".equals(statusText()));

		dialog = open("Ausländische Quellensteuer", "DA-1 Hinweis");
		Gui.click(Gui.find(dialog, JButton.class, b -> b instanceof ch.beldador.ui.button.IconButton.OkButton)::doClick);
		Gui.waitUntil(() -> "Der Antrag wird gestellt.".equals(statusText()));
	}

	static String statusText() {
		// Takes a label of the main frame's content pane as the status line that the tax notice
		// writes to.
		return Gui.find(MainWindow.mainFrame.getContentPane(), JLabel.class, l -> true).getText();
	}

	@Test
	void supportInfoShowsTheCourseListAndCopiesAllRows() throws Exception {
		// The clipboard text later reports the connection and update state, so the test waits
		// until the startup probe has set connectionState from -1.
		Gui.waitUntil(() -> Downloader.connectionState != -1); // probed at the start
		Window dialog = open("Support-Informationen", "Support-Informationen");
		assertNotNull(Gui.find(dialog, JLabel.class, l -> "31.12.2025".equals(l.getText())));
		// The test runs in the current, trial edition, where the dialog offers no PDF button.
		assertNull(Gui.find(dialog, JButton.class, b -> "PDF".equals(b.getText())), "PDF nur in der Vollversion");
		Gui.click(() -> dialog.dispatchEvent(new KeyEvent(dialog, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, 'c')));
		Gui.waitUntil(() -> clipboard().contains("31.12.2025"));
		assertTrue(clipboard().contains("Java"), clipboard());
		assertTrue(clipboard().contains("Internet-Verbindung ist vorhanden"), clipboard());
		// Updates count as available because the local server offers a file where no program file
		// is installed.
		assertTrue(clipboard().contains("Autoupdate ist aktiviert und es wären Updates vorhanden"), clipboard());
		Gui.click(() -> dialog.dispatchEvent(new KeyEvent(dialog, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, 'o')));
		Gui.waitClosed(dialog);
	}

	/** Read on the event thread, where the dialog writes it: AWT's X11 clipboard can deadlock otherwise. */
	static String clipboard() {
		try {
			FutureTask<String> read = new FutureTask<String>(
					() -> (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
			SwingUtilities.invokeAndWait(read);
			return read.get();
		} catch (Exception e) {
			// Any failure gives an empty string, so Gui.waitUntil keeps polling instead of the
			// test stopping on a clipboard that is not ready.
			return "";
		}
	}

	@Test
	void supportInfoSavesAPdfInTheFullVersion() throws Exception {
		Edition trial = Edition.current;
		// The finally block puts the trial edition back, because the other tests expect no PDF
		// button.
		Edition.current = new Edition(false, false); // a bought edition, set by the test alone
		try {
			Window dialog = open("Support-Informationen", "Support-Informationen");
			press(dialog, "PDF");
			// A one-element array lets the lambda below store the chooser it finds.
			JFileChooser[] chooser = new JFileChooser[1];
			Gui.waitUntil(() -> {
				// The save chooser opens in its own dialog, so every showing JDialog other than
				// the support dialog is searched until one holds a JFileChooser.
				for (Window w : Window.getWindows())
					if (w.isShowing() && w != dialog && w instanceof javax.swing.JDialog)
						chooser[0] = Gui.find((javax.swing.JDialog) w, JFileChooser.class, c -> true);
				return chooser[0] != null;
			});
			File pdf = dir.resolve("info.pdf").toFile();
			Gui.click(() -> {
				chooser[0].setSelectedFile(pdf);
				chooser[0].approveSelection();
			});
			// The save runs after approval, so the test waits for the message before reading the
			// file.
			Gui.waitUntil(() -> Gui.messages.stream().anyMatch(m -> m.startsWith("Die Datei wurde gespeichert.")));
			byte[] bytes = Files.readAllBytes(pdf.toPath());
			// ISO-8859-1 turns each byte into one char, so the binary PDF body can be searched as
			// text without decoding errors.
			String text = new String(bytes, java.nio.charset.StandardCharsets.ISO_8859_1);
			assertTrue(text.startsWith("%PDF-") && text.trim().endsWith("%%EOF"));
			// A4 in PDF points is 595.28 by 841.89, that is 210 by 297 mm at 72 points per inch.
			assertTrue(text.contains("/MediaBox [0 0 595.28 841.89]") || text.contains("595.2"), "A4");
			// The dialog is disposed through Gui.click, like the other UI actions, so it does not
			// stay open for later tests.
			Gui.click(dialog::dispose);
		} finally {
			Edition.current = trial;
		}
	}
}
