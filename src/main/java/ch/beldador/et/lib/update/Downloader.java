package ch.beldador.et.lib.update;

import ch.beldador.logging.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads the update files and probes the update address, the system property et.update.url.
 */
public final class Downloader {

	/** -1 unknown, 0 failed, 1 connected. */
	public static volatile int connectionState = -1;

	private Downloader() {
	}

	/** The update address. */
	public static String getUpdateUrl() {
		return System.getProperty("et.update.url", "http://localhost:8000/");
	}

	/**
	 * Probes the update address and sets connectionState.
	 * @param wait true waits for the result, false probes in the background.
	 */
	public static void checkConnection(boolean wait) {
		Thread probe = new Thread(() -> {
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(getUpdateUrl()).openConnection();
				connection.setConnectTimeout(3000);
				connection.setReadTimeout(3000);
				connection.getResponseCode();
				connection.disconnect();
				connectionState = 1;
			} catch (IOException e) {
				Logger.warn("Keine Verbindung zu " + getUpdateUrl() + ": " + e, Downloader.class);
				connectionState = 0;
			}
		});
		probe.start();
		if (wait) {
			try {
				probe.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Copies the bytes of the URL to the path and shows the progress under the title.
	 * A failed download leaves no file at the path.
	 * @return whether the download succeeded.
	 */
	public static boolean download(String url, String path, String title) {
		File file = new File(path);
		try {
			URLConnection connection = new URL(url).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(30000);
			long length = connection.getContentLengthLong();
			long done = 0;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
					done += read;
					UpdateDialog.showProgress(title + ": " + file.getName(), length > 0 ? (int) (done * 100 / length) : -1);
				}
			}
			Logger.info("Heruntergeladen: " + url + " (" + done + " Bytes)", Downloader.class);
			return true;
		} catch (IOException e) {
			Logger.error("Download fehlgeschlagen: " + url + ": " + e, Downloader.class);
			file.delete();
			return false;
		}
	}
}
