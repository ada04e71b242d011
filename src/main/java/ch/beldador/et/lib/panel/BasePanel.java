package ch.beldador.et.lib.panel;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.border.Border;

/**
 * A panel of a dialog: load() fills it, save() takes its values and says whether they may be kept.
 */
public abstract class BasePanel extends JPanel {

    public abstract void load();

    public abstract boolean save();

    /** Names the panel and its controls. */
    public abstract void setComponentNames();

    public static Border createDefaultBorder() {
        return BorderFactory.createEmptyBorder(5, 5, 5, 5);
    }

    public static Border createBorder() {
        return BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(), createDefaultBorder());
    }

    public static Border createTitledBorder(String title) {
        return BorderFactory.createTitledBorder(title);
    }
}
