/*
 * Runs UpdateApp in a child JVM against an in-process HTTP server that serves files from a
 * temporary server folder, with a temporary install folder as the target. Afterwards it checks the
 * console output, the installed jar and the course-list database. The child starts through Run, so
 * every message box is closed and recorded instead of blocking, and -Det.installDir and
 * -Det.update.url point it at the test folders. makeCourseList builds the served course-list files
 * with a helper script, and courseDate reads the date stored in the installed HSQLDB database. One
 * test runs UpdateDialog in the test JVM to check that a dispose during showing ends the modal
 * wait.
 */
package ch.beldador.et.lib.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.beldador.Gui;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the updater as its users start it, against an HTTP server in the test. */
public class UpdateAppTest {
	/** The updater's start, with its message boxes answered. */
	public static class Run {
		/**
		 * The hook is installed before UpdateApp.main so that even the first box is caught.
		 */
		public static void main(String[] args) {
			Gui.closeMessageBoxes();
			UpdateApp.main(args);
		}
	}

	@TempDir
	Path dir;
	Path served, install;
	HttpServer server;
	String url;

	@BeforeEach
	void serve() throws Exception {
		served = Files.createDirectories(dir.resolve("server"));
		install = Files.createDirectories(dir.resolve("install"));
		// Port 0 lets the system choose a free port, which is read back into url; a backlog of 0
		// means the default.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			// The request path without its leading slash names a file in the served folder, so
			// /ETAG25.jar maps to server/ETAG25.jar.
			File file = served.resolve(exchange.getRequestURI().getPath().substring(1)).toFile();
			// A missing file gets a 404 response with length -1, which means no body.
			exchange.sendResponseHeaders(file.isFile() ? 200 : 404, file.isFile() ? file.length() : -1);
			if (file.isFile())
				try (OutputStream out = exchange.getResponseBody()) {
					Files.copy(file.toPath(), out);
				}
			// Also ends a 404 exchange, which never opened the body stream.
			exchange.close();
		});
		server.start();
		url = "http://localhost:" + server.getAddress().getPort() + "/";
	}

	@AfterEach
	void stop() {
		server.stop(0);
	}

	String update(String... args) throws Exception {
		// The child gets the build's classes, test classes and libraries; the install folder is
		// passed with a trailing separator.
		List<String> command = new ArrayList<String>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", "target/classes:target/test-classes:target/lib/*", "-Det.installDir=" + install + File.separator,
				"-Det.update.url=" + url, Run.class.getName()));
		command.addAll(List.of(args));
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		// All output is read to its end before waitFor, so a child that writes a lot cannot block
		// on a full pipe.
		String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// A non-zero exit fails the test and shows the child's output.
		assertEquals(0, p.waitFor(), output);
		return output;
	}

	void makeCourseList(String date) throws Exception {
		// Writes the course-list files into the served folder and stores the given date in them.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				"target/lib/*", "stubs/MakeUpdateFiles.java", served.toString(), "2025", date).inheritIO().start();
		assertEquals(0, p.waitFor());
	}

	String courseDate() throws Exception {
		// ifexists=true makes the connection fail instead of creating an empty database, and
		// shutdown=true closes the database with the connection, which frees its files for the
		// next update.
		try (Connection c = DriverManager.getConnection(
				"jdbc:hsqldb:file:" + install.resolve("KLAG/kl2025") + ";ifexists=true;shutdown=true", "SA", "");
				PreparedStatement s = c.prepareStatement("SELECT Datum FROM ADMIN");
				ResultSet rs = s.executeQuery()) {
			// Reads the first row of ADMIN; an empty table would make getString throw.
			rs.next();
			return rs.getString(1);
		}
	}

	void installCourseList(String date) throws Exception {
		makeCourseList(date);
		// The arguments are the update address, install folder, canton, year and a last number: 2
		// here and in the course-list tests, 1 in the jar test and 3 in the test that updates
		// both.
		update(url, install + File.separator, "AG", "2025", "2");
		assertEquals(date, courseDate());
	}

	@Test
	void courseListUpdateReplacesTheDatabase() throws Exception {
		installCourseList("30.06.2024");
		makeCourseList("31.12.2025");
		String output = update(url, install + File.separator, "AG", "2025", "2");
		assertTrue(output.contains("Update der Kursliste erfolgreich abgeschlossen."), output);
		assertEquals("31.12.2025", courseDate());
		// A successful update leaves no backup of the data file behind.
		assertFalse(install.resolve("KLAG/kl2025.data.bak").toFile().exists());
	}

	@Test
	void courseListUpdateRollsBackWhenAFileIsMissingOrCut() throws Exception {
		installCourseList("30.06.2024");
		makeCourseList("31.12.2025");
		byte[] data = Files.readAllBytes(served.resolve("kl2025.data.hwi"));
		// First the data file is missing; below it is served cut in half, and both cases must keep
		// the old list.
		Files.delete(served.resolve("kl2025.data.hwi"));
		String output = update(url, install + File.separator, "AG", "2025", "2");
		assertTrue(output.contains("Download der Kursliste abgebrochen."), output);
		assertEquals("30.06.2024", courseDate());

		Files.write(served.resolve("kl2025.data.hwi"), Arrays.copyOf(data, data.length / 2));
		output = update(url, install + File.separator, "AG", "2025", "2");
		assertFalse(output.contains("Update der Kursliste erfolgreich"), output);
		assertEquals("30.06.2024", courseDate());
	}

	@Test
	void updateOfBothKeepsTheOldCourseListWhenItsDownloadFails() throws Exception {
		installCourseList("30.06.2024");
		makeCourseList("31.12.2025");
		// Only the script file is missing, so the course-list part fails while the jar part can
		// succeed.
		Files.delete(served.resolve("kl2025.script.hwi"));
		Files.writeString(install.resolve("ETAG25.jar"), "alt");
		Files.writeString(served.resolve("ETAG25.jar"), "neu");
		String output = update(url, install + File.separator, "AG", "2025", "3");
		assertFalse(output.contains("Download erfolgreich abgeschlossen."), output);
		int failure = output.indexOf("Download der Kursliste fehlgeschlagen.");
		// The course-list failure has to be reported before the overall failure message.
		assertTrue(failure >= 0 && failure < output.indexOf("Der Download ist fehlgeschlagen."), output);
		assertFalse(output.contains("Die ursprüngliche Datei wurde wiederhergestellt!"), output); // the new jar is in place
		assertEquals("neu", Files.readString(install.resolve("ETAG25.jar")));
		assertEquals("30.06.2024", courseDate());
	}

	@Test
	void progressDialogEndsWhenTheDownloadEndsAsItAppears() {
		// Runs in the test JVM; the constructor also makes this dialog the current one.
		UpdateDialog dialog = new UpdateDialog();
		// The listener fires on the event thread while the dialog becomes showing, so dispose
		// happens during the show and before the modal wait would end on its own.
		dialog.addHierarchyListener(e -> { // the download ends while the dialog is being shown
			if (dialog.isShowing()) {
				dialog.dispose();
				if (!SwingUtilities.isEventDispatchThread())
					try { // the event thread disposes it before the modal wait begins
						SwingUtilities.invokeAndWait(() -> {});
					} catch (Exception x) {
						throw new AssertionError(x);
					}
			}
		});
		// The assertion runs setVisible on another thread and abandons it after ten seconds, so a
		// hang fails this test instead of stopping the run.
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> dialog.setVisible(true));
	}

	@Test
	void jarUpdateRestoresTheOldJarWhenTheDownloadFails() throws Exception {
		Files.writeString(install.resolve("ETAG25.jar"), "alt");
		// Nothing is served yet, so the download fails, and the old jar must come back without a
		// leftover .bak file.
		String output = update(url, install + File.separator, "AG", "2025", "1");
		assertTrue(output.contains("Die ursprüngliche Datei wurde wiederhergestellt!"), output);
		assertEquals("alt", Files.readString(install.resolve("ETAG25.jar")));
		assertFalse(install.resolve("ETAG25.jar.bak").toFile().exists());

		// Once the file is served, the same call replaces the jar.
		Files.writeString(served.resolve("ETAG25.jar"), "neu");
		output = update(url, install + File.separator, "AG", "2025", "1");
		assertTrue(output.contains("Download erfolgreich abgeschlossen."), output);
		assertEquals("neu", Files.readString(install.resolve("ETAG25.jar")));
	}
}
