package ch.beldador.et.lib;

import ch.beldador.et.lib.app.EasyTax;

import java.awt.Color;
import java.awt.Font;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

/**
 * Facts about the system and the running program: platform, folders, flags, scaling, and the file
 * search of the search dialog.
 */
public final class Diagnostics {

	/** Factor for font and dialog sizes; 1.0 is normal. */
	public static double fontScale = 1.0;

	private static EasyTax app;
	private static Settings settings;

	private Diagnostics() {
	}

	/**
	 * Sets the running program up; the updater passes null, as it has no program instance.
	 */
	public static void init(Object application) {
		app = (EasyTax) application;
		settings = null;
	}

	public static EasyTax getApp() {
		return app;
	}

	/** The settings of the program, read from its settings file. */
	public static synchronized Settings getSettings() {
		if (settings == null)
			settings = new Settings(app.getSettingsFile());
		return settings;
	}

	// ----- platform -----

	private static String osName() {
		return System.getProperty("os.name", "").toLowerCase();
	}

	public static boolean isWindows() {
		return osName().startsWith("windows");
	}

	public static boolean isMac() {
		return osName().startsWith("mac");
	}

	public static boolean isLinux() {
		return osName().startsWith("linux");
	}

	/** Every system that is neither Windows nor Mac. */
	public static boolean isUnix() {
		return !isWindows() && !isMac();
	}

	public static boolean isDebug() {
		return Boolean.getBoolean("et.debug");
	}

	public static boolean isVerbose() {
		return Boolean.getBoolean("et.verbose");
	}

	public static boolean isTestRun() {
		return Boolean.getBoolean("et.test");
	}

	// ----- folders -----

	/** The user's data folder, ending in a separator. */
	public static String dataDir(boolean create) {
		File dir = new File(System.getProperty("user.home"), ".beldador");
		if (create)
			dir.mkdirs();
		return dir.getPath() + File.separator;
	}

	/**
	 * The installation folder, ending in a separator: the property et.installDir, else the folder
	 * of the program's jar (or its class folder).
	 */
	public static String getInstallDir() {
		String dir = System.getProperty("et.installDir");
		if (dir == null) {
			try {
				File code = new File(Diagnostics.class.getProtectionDomain().getCodeSource().getLocation().toURI());
				dir = (code.isFile() ? code.getParentFile() : code).getPath();
			} catch (Exception e) {
				dir = System.getProperty("user.dir");
			}
		}
		return dir.endsWith(File.separator) ? dir : dir + File.separator;
	}

	public static boolean isWritable() {
		return Files.isWritable(new File(getInstallDir()).toPath());
	}

	/** On Windows, a folder that the user may not write needs administrator rights. */
	public static boolean needsAdminRights() {
		return isWindows() && !isWritable();
	}

	/** The path with the system's separators, ending in a separator. */
	public static String toDisplayPath(String path) {
		String p = path.replace('/', File.separatorChar).replace('\\', File.separatorChar);
		return p.endsWith(File.separator) ? p : p + File.separator;
	}

	public static boolean useSystemFileChooser() {
		return isWindows() || isMac();
	}

	/** The places to search on systems without drives: the root, the home folder and mount points. */
	public static File[] getFileSystemRoots() {
		List<File> roots = new ArrayList<File>();
		roots.add(new File("/"));
		roots.add(new File(System.getProperty("user.home")));
		for (String mount : new String[] { "/media", "/mnt", "/Volumes" })
			if (new File(mount).isDirectory())
				roots.add(new File(mount));
		return roots.toArray(new File[0]);
	}

	// ----- version and display -----

	public static int getMajorVersion() {
		String version = app.getVersion();
		int dot = version.indexOf('.');
		return Integer.parseInt(dot < 0 ? version : version.substring(0, dot));
	}

	public static int scale(int size) {
		return (int) Math.round(size * fontScale);
	}

	/** Makes the font the default of every Swing component. */
	public static void setDefaultFont(Font font) {
		FontUIResource resource = new FontUIResource(font);
		Enumeration<Object> keys = UIManager.getDefaults().keys();
		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			if (UIManager.get(key) instanceof FontUIResource)
				UIManager.put(key, resource);
		}
	}

	public static Color getHighlightColor() {
		return new Color(0xB0, 0x00, 0x00);
	}

	public static double round(double value, int decimals) {
		double factor = Math.pow(10, decimals);
		return Math.round(value * factor) / factor;
	}

	/**
	 * Runs a command (on Unix through the shell) and returns the first line it prints, or "" when
	 * it prints nothing or cannot run. "cmd /U" prints UTF-16.
	 */
	public static String runCommand(String command) {
		try {
			Process process = isWindows() ? Runtime.getRuntime().exec(command)
					: new ProcessBuilder("sh", "-c", command).start();
			Charset charset = command.contains(" /U ") ? Charset.forName("UTF-16LE") : Charset.defaultCharset();
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), charset));
			String line = reader.readLine();
			reader.close();
			process.waitFor();
			return line == null ? "" : line.trim();
		} catch (Exception e) {
			return "";
		}
	}

	// ----- file search -----

	/** Follows a file search: collects the files found and can stop it. */
	public static class SearchListener {
		public final Vector<File> results = new Vector<File>();
		private volatile boolean cancelled;
		private volatile String currentPath = "";

		/** Called after each file found, which is then the last of results. */
		public void onFileFound() {
		}

		public int getCount() {
			return results.size();
		}

		public String getCurrentPath() {
			return currentPath;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}
	}

	/**
	 * Searches the folders and all their subfolders for files whose name matches the pattern,
	 * until the listener is cancelled. Symbolic links are not followed.
	 */
	public static void search(File[] targets, String pattern, boolean caseSensitive, SearchListener listener) {
		Pattern p = Pattern.compile(pattern, caseSensitive ? 0 : Pattern.CASE_INSENSITIVE);
		for (File target : targets)
			searchIn(target, p, listener);
	}

	public static void searchAllDrives(String pattern, boolean caseSensitive, SearchListener listener) {
		search(File.listRoots(), pattern, caseSensitive, listener);
	}

	private static void searchIn(File dir, Pattern pattern, SearchListener listener) {
		listener.currentPath = dir.getPath();
		File[] files = dir.listFiles();
		if (files == null)
			return;
		for (File f : files) {
			if (listener.isCancelled())
				return;
			if (Files.isSymbolicLink(f.toPath()))
				continue;
			if (f.isDirectory()) {
				searchIn(f, pattern, listener);
			} else if (pattern.matcher(f.getName()).matches()) {
				listener.results.add(f);
				listener.onFileFound();
			}
		}
	}
}
