package ch.beldador.ui.input;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

/**
 * An editable field for a path, with a list of items to pick from and a default value that it
 * shows when no path is set.
 */
public class PathTextField<T> extends JComboBox<T> {
    private String defaultValue = "";

    public PathTextField() {
        setEditable(true);
    }

    public void setDefaultValue(String value) {
        defaultValue = value;
    }

    /** Shows the path, or the default value when the path is null or empty. */
    public void setPath(String path) {
        setSelectedItem(path == null || path.length() == 0 ? defaultValue : path);
    }

    public void setItems(T[] items) {
        setModel(new DefaultComboBoxModel<T>(items));
    }

    /** The path typed or chosen. */
    public String getText() {
        Object item = isEditable() ? getEditor().getItem() : getSelectedItem();
        return item == null ? "" : item.toString();
    }
}
