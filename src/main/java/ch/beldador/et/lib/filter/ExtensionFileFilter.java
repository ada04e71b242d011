/*
 * A file-chooser filter. Folders are always accepted so the user can still browse through them.
 */
package ch.beldador.et.lib.filter;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Lets folders and the files with one of the extensions pass; the extension "*" lets every file pass.
 */
public class ExtensionFileFilter extends FileFilter {
    private final String[] extensions;
    private final String description;

    public ExtensionFileFilter(String extension, String description) {
        this(new String[] { extension }, description);
    }

    public ExtensionFileFilter(String[] extensions, String description) {
        this.extensions = extensions;
        this.description = description;
    }

    @Override
    public boolean accept(File f) {
        if (f.isDirectory())
            return true;
        // Both sides are lowercased, so "Report.PDF" passes for "pdf". The extension is matched
        // with its leading dot, so "pdf" does not let "mypdf" through.
        String name = f.getName().toLowerCase();
        for (String extension : extensions)
            if ("*".equals(extension) || name.endsWith("." + extension.toLowerCase()))
                return true;
        return false;
    }

    @Override
    public String getDescription() {
        return description;
    }
}
