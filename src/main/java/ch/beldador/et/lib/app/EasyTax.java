package ch.beldador.et.lib.app;

import ch.beldador.et.lib.Diagnostics;
import ch.beldador.et.lib.dialog.Edition;

import java.io.File;
import java.io.InputStream;
import java.util.Properties;

/**
 * The running program: its name, version, build, canton and tax year, read from the resource
 * app.properties. The program's start creates the one instance and hands it to Diagnostics.init.
 */
public class EasyTax {
	private final Properties properties = new Properties();
	public final String canton;
	public final int year;

	public EasyTax() throws Exception {
		InputStream in = EasyTax.class.getResourceAsStream("app.properties");
		try {
			properties.load(in);
		} finally {
			in.close();
		}
		canton = properties.getProperty("canton");
		year = Integer.parseInt(properties.getProperty("year"));
	}

	/** The paid edition: only a licensed edition that is no trial. */
	public boolean isFullVersion() {
		return Edition.current != null && !Edition.current.trial;
	}

	public String getName() {
		return properties.getProperty("name");
	}

	public String getVersion() {
		return properties.getProperty("version");
	}

	public String getBuild() {
		return properties.getProperty("build");
	}

	public File getSettingsFile() {
		return new File(Diagnostics.dataDir(false) + "einstellungen" + canton + year + ".properties");
	}
}
