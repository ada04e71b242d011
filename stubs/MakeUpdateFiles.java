/*
 * Stand-in for the publisher's update server content: writes the course-list files that
 * UpdateApp mode 2 downloads, kl<year>.properties.hwi, kl<year>.script.hwi and the
 * deflate-compressed kl<year>.data.hwi, as a real HSQLDB database whose ADMIN table holds
 * the course list's date in Datum. Serve the folder over HTTP together with any
 * ET<canton><yy>.jar for mode 1.
 *
 * Start: java -cp "target/lib/*" stubs/MakeUpdateFiles.java <folder> <year> <date>
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.zip.DeflaterOutputStream;

public class MakeUpdateFiles {
	public static void main(String[] args) throws Exception {
		File folder = new File(args[0]);
		String name = "kl" + args[1];
		File work = Files.createTempDirectory("kl").toFile();
		try (Connection c = DriverManager.getConnection("jdbc:hsqldb:file:" + new File(work, name), "SA", "")) {
			Statement s = c.createStatement();
			s.execute("CREATE CACHED TABLE ADMIN (Datum VARCHAR(20))");
			PreparedStatement insert = c.prepareStatement("INSERT INTO ADMIN (Datum) VALUES (?)");
			insert.setString(1, args[2]);
			insert.executeUpdate();
			s.execute("SHUTDOWN");
		}
		folder.mkdirs();
		for (String extension : new String[] { ".properties", ".script", ".data" }) {
			try (InputStream in = new FileInputStream(new File(work, name + extension));
					OutputStream file = new FileOutputStream(new File(folder, name + extension + ".hwi"));
					OutputStream out = ".data".equals(extension) ? new DeflaterOutputStream(file) : file) {
				in.transferTo(out);
			}
			System.out.println(new File(folder, name + extension + ".hwi"));
		}
	}
}
