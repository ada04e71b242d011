package ch.beldador.et.lib;

/**
 * The user's choices that hold for the running program.
 */
public class UserSettings {
	/** The command that starts the external browser, %s standing for the URL; null for the default. */
	public static String browserCommand = null;
	/** Whether PDF files open in the external browser too. */
	public static boolean openPdfExternally = false;

	/** The platform's usual command for opening a URL. */
	public static String getDefaultBrowserCommand() {
		if (Diagnostics.isWindows())
			return "rundll32 url.dll,FileProtocolHandler \"%s\"";
		if (Diagnostics.isMac())
			return "open %s";
		return "xdg-open %s";
	}
}
