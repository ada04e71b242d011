/*
 * Builds a modal dialog that gathers a snapshot of system, Java and application settings and shows
 * part of it as stacked header/value label pairs. A SystemInfo is computed once when the dialog is
 * created. updateLabels copies some of its fields into the labels. getInfoRows turns the full set
 * into label/value pairs that feed both the clipboard text and the PDF drawing. The constructor
 * builds the layout, wires the close button, keys, popup menu and PDF button, fills the labels,
 * then packs and shows the dialog; because it is modal, showing it blocks until the dialog is
 * disposed.
 */
package ch.beldador.et.lib.dialog;

import ch.beldador.et.lib.Diagnostics;
import ch.beldador.et.lib.UserSettings;
import ch.beldador.et.lib.app.EasyTax;
import ch.beldador.et.lib.db.Database;
import ch.beldador.et.lib.panel.BasePanel;
import ch.beldador.et.lib.pdf.PdfWriter;
import ch.beldador.et.lib.pdf.TextWrapper;
import ch.beldador.et.lib.update.Downloader;
import ch.beldador.et.lib.update.UpdateChecker;
import ch.beldador.ui.MainWindow;
import ch.beldador.ui.Messages;
import ch.beldador.ui.button.IconButton;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.File;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.DecimalFormat;
import java.util.Enumeration;
import java.util.Properties;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.UIManager;

/**
 * This dialog shows information about the installed operating system, Java settings and EasyTax settings that can
 * be referenced when asking for support.
 */
public class SupportInfoDialog extends JDialog {
	/**
	 * Created during field initialization, before the constructor body runs, so every value is
	 * gathered once at construction and never refreshed while the dialog is open.
	 */
	final SystemInfo info = new SystemInfo();
	private final JLabel versionHeader = new JLabel();
	private final JLabel modeHeader = new JLabel();
	private final JLabel courseHeader = new JLabel();
	private final JLabel osHeader = new JLabel();
	private final JLabel resolutionHeader = new JLabel();
	private final JLabel printerHeader = new JLabel();
	private final JLabel versionValue = new JLabel();
	private final JLabel modeValue = new JLabel();
	private final JLabel courseValue = new JLabel();
	private final JLabel osValue = new JLabel();
	private final JLabel resolutionValue = new JLabel();
	private final JLabel printerValue = new JLabel();
	private final JLabel javaHeader = new JLabel();
	private final JLabel javaValue = new JLabel();
	private final JLabel memoryHeader = new JLabel();
	private final JLabel memoryValue = new JLabel();
	final JPanel infoPanel = new JPanel();
	private final IconButton.OkButton closeButton = new IconButton.OkButton();
	/**
	 * The constructor replaces this instance with a button that has the PDF label and icon; this
	 * initial instance is never added to a panel.
	 */
	private IconButton savePdfButton = new IconButton();
	private final JPanel buttonPanel = new JPanel();
	private final JPopupMenu popupMenu = new JPopupMenu();
	private final JMenuItem copyMenuItem = new JMenuItem();

	public SupportInfoDialog() {
		super();

		setTitle("Support-Informationen");

		Container contentPane = getContentPane();
		contentPane.setLayout(new java.awt.BorderLayout());

		infoPanel.setLayout(new java.awt.GridBagLayout());
		contentPane.add(infoPanel, java.awt.BorderLayout.CENTER);
		contentPane.add(buttonPanel, java.awt.BorderLayout.SOUTH);

		buttonPanel.add(closeButton);
		closeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});

		//PDF-Speichern-Button
		savePdfButton = new IconButton("PDF", IconButton.loadIcon("/ch/beldador/compos/reso/pdf.gif"));
		savePdfButton.setMnemonic('P');
		savePdfButton.setToolTipText("Speichert System-Infos als PDF-Datei. (Taste C kopiert diese in die Zwischenablage)");
		// Gives the PDF button the OK button's preferred size so the two buttons in the bottom
		// panel match.
		savePdfButton.setPreferredSize(closeButton.getPreferredSize());

		savePdfButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				savePdf();
			}
		});

		// Only the full version gets the PDF button, so other versions can reach savePdf through
		// no control in this dialog; copying with the c key or the popup menu still works.
		if (Diagnostics.getApp().isFullVersion()) {
			buttonPanel.add(savePdfButton);
		}


		addKeyListener(new KeyAdapter() {
			public void keyTyped(KeyEvent e) {
				// Enter closes the dialog whether it arrives as carriage return or line feed, as
				// does a lowercase o. Uppercase letters do nothing.
				if (e.getKeyChar() == 'o' || e.getKeyChar() == '\r' || e.getKeyChar() == '\n') {
					dispose();
				}
				
				if (e.getKeyChar() == 'c') {
					copyToClipboard();
				}
			}
		});

		copyMenuItem.setText("in Zwischenablage kopieren");
		copyMenuItem.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent e) { copyToClipboard(); }
				}
		);
		popupMenu.add(copyMenuItem);

		// The copy menu opens on every mouse press over the info panel, whatever the button;
		// releases are ignored.
		infoPanel.addMouseListener(new MouseAdapter() {
			public void mouseReleased(MouseEvent e) {
			}

			public void mousePressed(MouseEvent e) {
				showPopup(e);
			}

			void showPopup(MouseEvent e) {
				popupMenu.show(e.getComponent(), e.getX(), e.getY());
			}
		});

		infoPanel.setBorder(BasePanel.createBorder());

		GridBagConstraints c;

		// All rows share column 0 and are stacked by gridy: headers on even rows, values on odd
		// rows. Each value has a 10-pixel bottom inset that separates one pair from the next. The
		// weightx of 1.0 on the first headers lets the column take the extra width, and the WEST
		// anchors keep the text left-aligned.
		c = new GridBagConstraints();
		c.weightx = 1.0;
		c.anchor = GridBagConstraints.WEST;
		c.gridy = 0;
		c.gridx = 0;
		infoPanel.add(versionHeader, c);
		versionHeader.setText("<html><b>Programmversion</b></html>");

		c = new GridBagConstraints();
		c.insets = new Insets(0,0,10,0);
		c.anchor = GridBagConstraints.NORTHWEST;
		c.gridy = 1;
		c.gridx = 0;
		infoPanel.add(versionValue, c);
		// Placeholder text; updateLabels overwrites every value label before pack, so the dialog
		// is sized from the real values.
		versionValue.setText("Programmversion");

		c = new GridBagConstraints();
		c.weightx = 1.0;
		c.anchor = GridBagConstraints.WEST;
		c.gridy = 2;
		c.gridx = 0;
		infoPanel.add(modeHeader, c);
		modeHeader.setText("<html><b>Modus</b></html>");

		c = new GridBagConstraints();
		c.insets = new Insets(0,0,10,0);
		c.anchor = GridBagConstraints.WEST;
		c.gridy = 3;
		c.gridx = 0;
		infoPanel.add(modeValue, c);
		modeValue.setText("Modus");

		c = new GridBagConstraints();
		c.anchor = GridBagConstraints.WEST;
		c.gridy = 4;
		c.gridx = 0;
		infoPanel.add(courseHeader, c);
		courseHeader.setText("<html><b>Kursliste</b></html>");

		c = new GridBagConstraints();
		c.insets = new Insets(0,0,10,0);
		c.anchor = GridBagConstraints.WEST;
		c.gridy = 5;
		c.gridx = 0;
		infoPanel.add(courseValue, c);
		courseValue.setText("Kursliste");

		c = new GridBagConstraints();
		c.anchor = GridBagConstraints.WEST;
		c.gridy = 6;
		c.gridx = 0;
		infoPanel.add(osHeader, c);
		osHeader.setText("<html><b>Betriebssystem</b></html>");

		c = new GridBagConstraints();
		c.insets = new Insets(0,0,10,0);
		c.anchor = GridBagConstraints.WEST;
		c.gridy = 7;
		c.gridx = 0;
		infoPanel.add(osValue, c);
		osValue.setText("Betriebssystem");

		c = new GridBagConstraints();
		c.anchor = GridBagConstraints.WEST;
		c.gridy = 8;
		c.gridx = 0;
		infoPanel.add(memoryHeader,c);
		memoryHeader.setText("<html><b>Arbeitsspeicher (Java Virtual Machine)</b></html>");

		c = new GridBagConstraints();
		c.insets = new Insets(0,0,10,0);
		c.anchor = GridBagConstraints.NORTHWEST;
		c.gridy = 9;
		c.gridx = 0;
		infoPanel.add(memoryValue,c);
		memoryValue.setText("dispArbeitsspeicher");

		c = new GridBagConstraints();
		c.anchor = GridBagConstraints.WEST;
		c.gridy = 10;
		c.gridx = 0;
		infoPanel.add(javaHeader,c);
		javaHeader.setText("<html><b>Java Version</b></html>");

		c = new GridBagConstraints();
		c.anchor = GridBagConstraints.NORTHWEST;
		c.insets = new Insets(0,0,10,0);
		c.gridy = 11;
		c.gridx = 0;
		infoPanel.add(javaValue, c);
		javaValue.setText("Java");

		c = new GridBagConstraints();
		c.anchor = GridBagConstraints.WEST;
		c.gridy = 12;
		c.gridx = 0;
		infoPanel.add(resolutionHeader, c);
		resolutionHeader.setText("<html><b>Monitoraufl\u00f6sung</b></html>");

		c = new GridBagConstraints();
		c.insets = new Insets(0,0,10,0);
		c.anchor = GridBagConstraints.WEST;
		c.gridy = 13;
		c.gridx = 0;
		infoPanel.add(resolutionValue, c);
		resolutionValue.setText("Aufloesung");

		c = new GridBagConstraints();
		c.anchor = GridBagConstraints.WEST;
		c.gridy = 14;
		c.gridx = 0;
		infoPanel.add(printerHeader, c);
		printerHeader.setText("<html><b>Standarddrucker</b></html>");

		c = new GridBagConstraints();
		c.insets = new Insets(0,0,10,0);
		c.anchor = GridBagConstraints.WEST;
		c.gridy = 15;
		c.gridx = 0;
		infoPanel.add(printerValue, c);
		printerValue.setText("Standarddrucker");

		// Must run before pack so the preferred sizes come from the real strings; in non-full
		// versions it also hides the mode row, which pack then leaves out.
		updateLabels();

		pack();
		// Set before setVisible so that showing the dialog blocks the calling thread until
		// dispose.
		setModal(true);

		setResizable(false);

		// Centers on the first known frame; if there is none, frames[0] throws
		// ArrayIndexOutOfBoundsException, which is swallowed, and the dialog keeps its default
		// location.
		try {
			Frame[] frames = Frame.getFrames();
			setLocationRelativeTo(frames[0]);
		}
		catch (Exception e) {
			// do nothing
		}

		// Constructing the dialog also shows it; because it is modal, the constructor returns only
		// after the dialog is closed.
		setVisible(true);
	}

	/**
	 * Writes each row as its label with a colon, a line separator, the value and a blank line,
	 * e.g. Modus: then the mode text, then an empty line. A null value appears as the text null.
	 * The text is also echoed to standard output.
	 */
	public void copyToClipboard() {
		StringBuffer contents = new StringBuffer();
		String[][] lines = getInfoRows();
		String nl = System.getProperty("line.separator");

		for (int i = 0; i < lines.length; i++) {
			contents.append(lines[i][0]).append(":").append(nl);
			contents.append(lines[i][1]).append(nl).append(nl);
		}

		String text = contents.toString();
		System.out.println(text);
		StringSelection sel = new StringSelection(text);

		// Passing a null owner means no callback fires when another program later replaces the
		// clipboard content.
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(sel, null);
	}

	/**
	 * Shows only the version, mode, course list, OS, memory, Java, resolution and printer values;
	 * paths, update, browser and the remaining rows appear only in the clipboard text and the PDF.
	 */
	void updateLabels() {
		versionValue.setText(info.programVersion);

		if (Diagnostics.getApp().isFullVersion()) {
			modeValue.setText(info.mode);
		}
		else {
			modeHeader.setVisible(false);
			modeValue.setVisible(false);
		}

		courseValue.setText(info.courseList);
		osValue.setText(info.operatingSystem);
		memoryValue.setText(info.memoryUsage);
		javaValue.setText(info.javaVersion);
		resolutionValue.setText(info.screenResolution);
		printerValue.setText(info.defaultPrinter);

		infoPanel.requestFocusInWindow();
	}

	/**
	 * Asks for a target file and, on confirmation, writes one A4 page. Failures during the write
	 * show a message to the user; failures before it, such as building the default path or opening
	 * the file dialog, reach the outer catch and only print a stack trace.
	 */
	void savePdf() {
		try {
			//Datei auswählen lassen
			final String filetype = "pdf"; //Welcher Filefilter?
			final String fileTypeName = "PDF-Dateien"; //Wie nennt sich der Filty?

			// The suggested file name is the documents path followed by the file-type name, its
			// version and " Systeminfos.pdf".
			ch.beldador.et.lib.file.FileTypes ft = ch.beldador.et.lib.file.FileTypes.getInstance();

			//Dateiname bestimmen
			File f = new File(Diagnostics.toDisplayPath(Application.preferences.getDocumentsPath())+ft.getName()+" "+ft.getVersion()+" Systeminfos."+filetype);

			javax.swing.JFileChooser fsd = new javax.swing.JFileChooser();
			fsd.setSelectedFile(f);
			fsd.setFileFilter(new ch.beldador.et.lib.filter.ExtensionFileFilter(filetype, fileTypeName));
			int returnValue = fsd.showSaveDialog(MainWindow.mainFrame);

			if (returnValue == javax.swing.JFileChooser.APPROVE_OPTION) {


				//A4-Papierformat vorbereiten
				PageFormat pf = new PageFormat();
				Paper p = new Paper();
				// 595.28 x 841.89 points is A4 (210 x 297 mm at 72 points per inch). The imageable
				// origin is 33/57 points; the 2000-point width and height exceed the page, and
				// InfoPrinter reads only the imageable X and Y.
				p.setSize(595.275590551181, 841.8897637795275);
				p.setImageableArea(33, 57, 2000, 2000);
				pf.setPaper(p);

				try {

					//PDF-Writer instanzieren
					new PdfWriter(fsd.getSelectedFile().getAbsolutePath(),  pf, new InfoPrinter());

					//Benutzer-Feedback
					Messages.showInfo("Die Datei wurde gespeichert.\nBitte senden Sie die PDF-Datei als Anhang (Attachement) an den Support.", "PDF gespeichert");

					// The saved file is opened afterwards only when an edition is set and it is
					// not a trial.
					if ((Edition.current != null) && (!Edition.current.trial)) {
						MainWindow.openFile(fsd.getSelectedFile());
					}
				}
				catch (java.io.FileNotFoundException fnf) {
					Messages.showError("Die gewählte Datei konnte nicht geschrieben werden. Stellen Sie sicher, dass kein anderes Programm darauf zugreift und wiederholen Sie den Vorgang. ");
					System.out.println("Beim PDF-Speichern ist ein Fehler aufgetreten.");
					System.out.println(fnf.getLocalizedMessage());
					System.err.println("Beim PDF-Speichern ist ein Fehler aufgetreten.");
					System.err.println(fnf.getLocalizedMessage());
				}
				catch (Throwable t) {
					Messages.showError("Beim PDF-Speichern ist ein Fehler aufgetreten.");
					System.err.println("Beim PDF-Speichern ist ein Fehler aufgetreten.");
					System.err.println(t.getLocalizedMessage());
					System.out.println("Beim PDF-Speichern ist ein Fehler aufgetreten.");
					System.out.println(t.getLocalizedMessage());
				}
			}
		}
		catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Single source of the labelled rows for both the clipboard text and the PDF; the array order
	 * is the output order. There are 21 rows, and a row added here appears in both outputs.
	 */
	String[][] getInfoRows() {
		return new String[][] {
				{"Programmversion", info.programVersion},
				{"Revision / Build-Nummer", info.revision},
				{"Modus", info.mode},
				{"Kursliste", info.courseList},

				{"User-Home", info.userHome},
				{"Datei für Einstellungen", info.settingsFile},
				{"Speicherpfad", info.storagePath},

				{"Betriebssystem", info.operatingSystem},
				{"Java Version", info.javaVersion},
				{"Look And Feel", info.lookAndFeel},
				{"Java Installationsverzeichnis", info.javaHome},

				{"Arbeitsspeicher (Java Virtual Machine)", info.memoryUsage},
				{"Monitoraufl\u00f6sung", info.screenResolution},
				{"Standarddrucker", info.defaultPrinter},

				{"EasyTax-Installationsverzeichnis", info.installDir},
				{"Schreibrechte im Installationsverzeichnis", info.writeAccess},
				{"Freier Speicherplatz im Installationsverzeichnis", info.freeSpace},

				{"Autoupdate", info.autoUpdate},
				{"Internet-Verbindung", info.internetConnection},
				{"Schriftgr\u00f6sse", info.fontSize},

				{"Web-Browser", info.browser}
		};
	}

	class InfoPrinter implements Printable {
		public int print(Graphics g, PageFormat pf, int pageIndex) throws PrinterException {
			if (pageIndex != 0) {
				return NO_SUCH_PAGE;
			}

			// With no graphics, page 0 is reported as existing without drawing anything.
			if (g == null) {
				return Printable.PAGE_EXISTS;
			}

			Graphics2D g2 = (Graphics2D) g;
			// Moves the origin to the imageable corner set in savePdf, so the coordinates below
			// are relative to it.
			g2.translate(pf.getImageableX(), pf.getImageableY());
			g2.setColor(Color.black);
			Font normal = new Font("Times", Font.PLAIN, 8);
			Font bold = new Font("Times", Font.BOLD, 8);

			g2.setFont(normal);

			// Added to the imageable X, so text starts 53 points from the page's left edge.
			int left = 20;
			int i = 0; //Offset bei der Blockhöhe

			String[][] infoRows = getInfoRows();
			for (int k = 0; k < infoRows.length; k++) {
				g2.setFont(bold);
				//Titel-Zeile
				g2.drawString(infoRows[k][0] + ":", left, lineY(i++));

				g2.setFont(normal);
				//Inhalt
				String[] s = TextWrapper.wrap(g2, infoRows[k][1], 455, "");
				for (int j = 0; j < s.length; j++) {
					g2.drawString(s[j], left, lineY(i++));
				}
				// Skips one line so each row is separated from the next by a blank line.
				i++; //Abstand
			}

			return Printable.PAGE_EXISTS;
		}

		int lineY(int line) {
			return line * 10; //Zeilenhöhe
		}
	}

	/**
	 * This inner class contains (mostly) information about the system that is stored in Strings. */
	static class SystemInfo {
		/**
		 * Groups thousands with the default locale's separator and shows no decimals, e.g. 1536.4
		 * becomes 1,536 in an English locale.
		 */
		private final DecimalFormat formatter = new DecimalFormat(",###");

		final String programVersion;
		final String mode;
		final String courseList;

		final String storagePath;

		final String operatingSystem;
		final String settingsFile;
		final String lookAndFeel;
		final String internetConnection;

		final String defaultPrinter;
		final String javaVersion;
		final String javaHome;
		final String userHome;
		final String memoryUsage;
		final String fontSize;

		final String installDir;
		final String writeAccess;
		final String freeSpace;

		final String browser;
		final String autoUpdate;

		final String screenResolution;
		final String revision;

		public SystemInfo() {
			// In debug mode, dumps every system property to standard output.
			if (Diagnostics.isDebug()) {
				Properties props = System.getProperties();
				Enumeration enumerator = props.keys();

				while (enumerator.hasMoreElements()) {
					String key = (String) enumerator.nextElement();
					String value = (String) props.get(key);

					System.out.println(key + ": " + value);
				}
			}

			EasyTax instance = Diagnostics.getApp();
			programVersion = "EasyTax "+instance.getName()+" "+instance.getVersion()+" "+instance.getBuild()+(Edition.current.pro ? " Pro" : "");

			mode = ch.beldador.et.lib.file.FileTypes.getInstance().getMode();

			String course;
			try {
				// Reads Datum from the first row of ADMIN. Any failure, including no connection or
				// an empty table (rs.next() returns false and getString then throws), yields Keine
				// Datenbank.
				Connection connection = Database.getConnection();

				try (PreparedStatement pstmt = connection.prepareStatement("SELECT Datum FROM ADMIN");
						ResultSet rs = pstmt.executeQuery()) {
				rs.next();
				course = rs.getString("Datum");
				}
			}
			catch (Exception e) {
				course = "Keine Datenbank";
			}
			courseList = course;

			StringBuffer os = new StringBuffer();

			// On Windows os.version is left out; other systems show name, version and
			// architecture.
			if (Diagnostics.isWindows()) {
				os.append(System.getProperty("os.name")).append(" (").append(System.getProperty("os.arch"))
						.append(")");
			}
			else { //Mac and Linux
				os.append(System.getProperty("os.name")).append(" " + System.getProperty("os.version")).append(" (").append(System.getProperty("os.arch"))
						.append(")");
			}

			operatingSystem = os.toString();


			lookAndFeel = UIManager.getLookAndFeel().getClass().getName();

			settingsFile = instance.getSettingsFile().getAbsolutePath();

			// A double divisor keeps fractional megabytes, e.g. 268435456 bytes gives 256.0. The
			// used figure is totalMemory, the heap the JVM currently holds, and the available
			// figure is maxMemory.
			double oneMeg = 1024 * 1024;

			Runtime runtime = Runtime.getRuntime();
			String usedMem = formatter.format(Diagnostics.round(runtime.totalMemory() / oneMeg, 1));
			String maxMem = formatter.format(Diagnostics.round(runtime.maxMemory() / oneMeg, 1));
			memoryUsage = "Verwendet: " + usedMem + " MB / Verfügbar: " + maxMem + " MB";

			Toolkit tk = Toolkit.getDefaultToolkit();
			Dimension size = tk.getScreenSize();
			int ppi = tk.getScreenResolution(); //Bildpunkte pro Inch
			boolean sRGB = tk.getColorModel().getColorSpace().isCS_sRGB();

			// Gives e.g. 1920×1080 96dpi sRGB; when the color space is not sRGB the suffix is
			// empty and a trailing space remains.
			screenResolution = "" + size.width + "\u00d7" + size.height + " " + ppi + "dpi " + (sRGB ? "sRGB" : "");

			String printer;

			try {
				// lookupDefaultPrintService returns null when no default printer exists, so
				// getName throws and the catch stores Nicht verfügbar with the exception message.
				printer = javax.print.PrintServiceLookup.lookupDefaultPrintService().getName();
			}
			catch (Exception e) {
				printer = "Nicht verf\u00fcgbar (" + e.getLocalizedMessage() + ")";
			}

			defaultPrinter = printer;
			javaVersion = System.getProperty("java.version") + " (" + System.getProperty("java.vm.name") + ")";
			javaHome = System.getProperty("java.home");

			//Check if user.home is right.
			String uh = System.getProperty("user.home");
			try {
				File f = new File(uh);
				File userHome = null;
				String uh2 = null;

				if (Diagnostics.isWindows()) {
					uh2 = "%USERPROFILE%";
					userHome = new File(Diagnostics.runCommand("cmd /U /C echo " + uh2));
				}
				else if (Diagnostics.isMac() || Diagnostics.isLinux()) {
					uh2 = "$HOME";
					userHome = new File(Diagnostics.runCommand("echo " + uh2));
				}

				if (!f.exists()) uh += " (existiert nicht)";
				if (userHome != null && userHome.exists() && !f.equals(userHome))
					uh += " != " + uh2 + "=" + userHome.getPath();
			}
			catch (Exception e) {
			}
			userHome = uh;

			//Font-Skalierung
			String fs = "\u00d7" + Diagnostics.fontScale;
			if (Diagnostics.fontScale == 0.75) {
				fs = "klein (\u00d7" + Diagnostics.fontScale + ")";
			}
			else if (Diagnostics.fontScale == 1.0) {
				fs = "normal (\u00d7" + Diagnostics.fontScale + ")";
			}
			else if (Diagnostics.fontScale == 1.3) {
				fs = "gross (\u00d7" + Diagnostics.fontScale + ")";
			}
			else if (Diagnostics.fontScale == 1.6) {
				fs = "sehr gross (\u00d7" + Diagnostics.fontScale + ")";
			}

			fontSize = fs;

			installDir = Diagnostics.getInstallDir();
			writeAccess = Diagnostics.isWritable() ? "Schreibrechte sind vorhanden" : "Keine Schreibrechte";

			//Freier Speicherplatz
			//Wegen Kompatibilitätsproblem mit Java 5. dynamisch!!!
			String fsStr = "?";
			try {
				File fileObject = new File(installDir);
				Method m = fileObject.getClass().getMethod("getFreeSpace");
				Long ld = (Long) m.invoke(fileObject);
				fsStr = formatter.format(ld.longValue() / (1024.0 * 1024.0)) + " MB";
			}

			catch (java.lang.NoSuchMethodException nsme) {
				fsStr = "Methode getFreeSpace() benötigt JRE 6.";
			}

			catch (Throwable t) {
				//ggf. Exception beim Reflection-Call
				fsStr = t.getLocalizedMessage();
			}

			freeSpace = fsStr;
			//Speicherpfad
			String currentStoragePath = "noch nicht gespeichert";
			try {
				// With no current file, the call fails, the exception is ignored and noch nicht
				// gespeichert remains.
				currentStoragePath = Application.currentFile.getCanonicalPath();
			}
			catch (Exception e) {
				//nicht kritisch
			}
			storagePath = currentStoragePath;

			// Shows NULL when no browser is configured; the PDF flag appends (auch PDF) in either
			// case.
			String usedBrowser = "NULL";
			if (UserSettings.browserCommand != null) {
				usedBrowser = UserSettings.browserCommand;
			}
			if (UserSettings.openPdfExternally) {
				usedBrowser += " (auch PDF)";
			}


			browser = usedBrowser;


			String updateString;

			// The Pro edition takes precedence over the auto-update preference. Otherwise an
			// enabled auto-update is qualified by the downloader status, where only 1 counts as
			// online.
			if (Edition.current.pro) {
				updateString = "Wird von Pro-Version ausgeführt!";
			}
			else if (Application.preferences.isAutoUpdate()) {
				String au = "Autoupdate ist aktiviert";
				if (Downloader.connectionState == 1) {
					if (UpdateChecker.hasUpdates()) {
						au += " und es wären Updates vorhanden";
					}
					else {
						au += ", es wurden keine Updates gefunden";
					}
				}
				else {
					au += " (ist aber offline)";
				}

				updateString = au;
			}
			else {
				updateString = "Autoupdate ist nicht aktiviert";
			}

			autoUpdate = updateString;

			String connectionString;
			// Maps the downloader status to text: 0 failed, 1 connected, -1 unknown, and anything
			// else ???.
			switch (Downloader.connectionState) {
				case 0:
					connectionString = "Internet-Verbindung fehlgeschlagen";
					break;
				case 1:
					connectionString = "Internet-Verbindung ist vorhanden";
					break;
				case -1:
					connectionString = "unbekannt";
					break;
				default:
					connectionString = "???";
			}

			internetConnection = connectionString;

			//Revision / Build-Nummer
			String r = "Keine Angaben vorhanden.";
			try {
				// Takes the implementation version from the package's manifest; a null package
				// throws before the assignment, so the default text stays. Null, empty and ? / ?
				// values also fall back to that text.
				r = getClass().getPackage().getImplementationVersion();
				if (r == null || r.length() <= 0 || "? / ?".equals(r)) {
					//Angaben nicht brauchbar?
					r = "Keine Angaben vorhanden.";
				}
			}
			catch (Throwable t) {
			}
			revision = r;
		}
	}
}
