package ch.beldador.et.lib;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * The user's settings, read from a plain properties file; each value has its default when the
 * file or the key is missing.
 */
public class Settings {
	private final Properties values = new Properties();

	public Settings(File file) {
		try {
			InputStream in = new FileInputStream(file);
			try {
				values.load(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			// no settings file yet: defaults
		}
	}

	private boolean flag(String key, boolean defaultValue) {
		return Boolean.parseBoolean(values.getProperty(key, String.valueOf(defaultValue)));
	}

	public String getDocumentsPath() {
		return values.getProperty("Dokumente", System.getProperty("user.home"));
	}

	public boolean isAutoUpdate() {
		return flag("Autoupdate", true);
	}

	/** Whether a claim for flat-rate tax credit is created automatically. */
	public boolean createsClaimAutomatically() {
		return flag("AntragAutomatisch", true);
	}

	/** Whether the alternative wording of the foreign-tax notice is used. */
	public boolean isAlternative() {
		return flag("Alternativ", false);
	}
}
