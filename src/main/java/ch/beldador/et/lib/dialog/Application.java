package ch.beldador.et.lib.dialog;

import ch.beldador.et.lib.Diagnostics;
import ch.beldador.et.lib.Settings;

import java.io.File;

/**
 * The state of the open application: its preferences and the file being worked on.
 */
public class Application {
    public static Settings preferences = Diagnostics.getSettings();
    /** The file the current data were last saved to; null while unsaved. */
    public static File currentFile = null;
}
