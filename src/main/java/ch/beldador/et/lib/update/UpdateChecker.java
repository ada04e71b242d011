package ch.beldador.et.lib.update;

import ch.beldador.et.lib.Diagnostics;
import ch.beldador.et.lib.app.EasyTax;
import ch.beldador.logging.Logger;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Looks whether the update address offers another program file than the installed one.
 */
public final class UpdateChecker {

	private UpdateChecker() {
	}

	/** Downloads the offered ET&lt;canton&gt;&lt;yy&gt;.jar and compares it with the installed one. */
	public static boolean hasUpdates() {
		EasyTax app = Diagnostics.getApp();
		String file = "ET" + app.canton + String.valueOf(app.year).substring(2) + ".jar";
		File installed = new File(Diagnostics.getInstallDir(), file);
		File offered = null;
		try {
			offered = File.createTempFile("update", ".jar");
			if (!Downloader.download(Downloader.getUpdateUrl() + file, offered.getPath(), "Update-Prüfung"))
				return false;
			return !installed.exists()
					|| !Arrays.equals(Files.readAllBytes(offered.toPath()), Files.readAllBytes(installed.toPath()));
		} catch (IOException e) {
			Logger.warn("Update-Prüfung fehlgeschlagen: " + e, UpdateChecker.class);
			return false;
		} finally {
			if (offered != null)
				offered.delete();
		}
	}
}
