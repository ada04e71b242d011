package ch.beldador.et.lib.dialog;

import ch.beldador.et.lib.panel.BasePanel;

/**
 * A panel that shows and stores settings of the given kind.
 */
public abstract class SettingsPanel<T> extends BasePanel {
    protected final Object owner;

    public SettingsPanel(Object owner) {
        this.owner = owner;
    }
}
