package ch.beldador.et.lib.db;

import ch.beldador.et.lib.Diagnostics;
import ch.beldador.logging.Logger;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * The course-list database: the HSQLDB files &lt;install dir&gt;KL&lt;canton&gt;/kl&lt;year&gt;.
 */
public final class Database {

	private static Connection connection;

	private Database() {
	}

	/** Closes the open database, so that its files may be replaced. */
	public static synchronized void init() {
		if (connection != null) {
			try {
				connection.close();
			} catch (SQLException e) {
				Logger.warn("Datenbank schliessen: " + e, Database.class);
			}
			connection = null;
		}
	}

	/** Opens the course list of the canton and year; returns its connection, or null when it cannot be opened. */
	public static synchronized Connection openDatabase(String canton, int year) {
		init();
		String path = Diagnostics.getInstallDir() + "KL" + canton + File.separator + "kl" + year;
		try {
			connection = DriverManager.getConnection("jdbc:hsqldb:file:" + path + ";ifexists=true;shutdown=true", "SA", "");
		} catch (SQLException e) {
			Logger.warn("Kursliste " + path + " nicht geöffnet: " + e.getMessage(), Database.class);
		}
		return connection;
	}

	/** The open database's connection, or null. */
	public static synchronized Connection getConnection() {
		return connection;
	}
}
