/*
 * Writes log lines to standard error, each starting with a timestamp and a level word, plus the
 * source class name when one is given. The public methods only choose the level and pass it on to
 * one synchronized writer, so two log calls cannot mix their text within a line.
 */
package ch.beldador.logging;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The program's log: each message goes to standard error with its time, level and source class.
 */
public final class Logger {

	private Logger() {
	}

	public static void error(String message, Class<?> source) {
		error(message, source, null);
	}

	public static void error(String message, Class<?> source, Throwable cause) {
		write("FEHLER", message, source);
		// The stack trace is printed outside the lock, so another thread's line may land between a
		// message and its trace.
		if (cause != null)
			cause.printStackTrace();
	}

	public static void warn(String message, Class<?> source) {
		write("WARNUNG", message, source);
	}

	public static void info(String message, Class<?> source) {
		write("INFO", message, source);
	}

	public static void log(String message) {
		write("LOG", message, null);
	}

	private static synchronized void write(String level, String message, Class<?> source) {
		System.err.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + level
				+ (source == null ? "" : " [" + source.getName() + "]") + " " + message);
	}
}
