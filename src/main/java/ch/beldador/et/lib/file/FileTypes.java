/*
 * Reads filetypes.properties once into a lazily built singleton and answers name, version, mode
 * and extensions from it. getInstance builds the instance under its lock and turns any read
 * failure into an IllegalStateException; instance then stays null, so a later call tries again.
 */
package ch.beldador.et.lib.file;

import java.io.InputStream;
import java.util.Properties;

/**
 * The program's own file types, read from the resource filetypes.properties: their name, version,
 * mode and extensions.
 */
public final class FileTypes {
    private static FileTypes instance;
    private final Properties properties = new Properties();
    private final String[] extensions;

    private FileTypes() throws Exception {
        InputStream in = FileTypes.class.getResourceAsStream("filetypes.properties");
        try {
            properties.load(in);
        } finally {
            in.close();
        }
        // The list is split at commas without trimming, so "a, b" yields " b" with a leading
        // blank. A missing property makes the constructor throw.
        extensions = properties.getProperty("extensions").split(",");
    }

    public static synchronized FileTypes getInstance() {
        if (instance == null) {
            try {
                instance = new FileTypes();
            } catch (Exception e) {
                throw new IllegalStateException("Dateitypen nicht lesbar", e);
            }
        }
        return instance;
    }

    public String[] getExtensions() {
        // Returns a clone, so callers cannot alter the shared array.
        return extensions.clone();
    }

    public static String getExtension(int index) {
        // Any index outside 0 to length-1 throws ArrayIndexOutOfBoundsException.
        return getInstance().extensions[index];
    }

    public String getName() {
        return properties.getProperty("name");
    }

    public String getVersion() {
        return properties.getProperty("version");
    }

    public String getMode() {
        return properties.getProperty("mode");
    }
}
