/*
 * Exposes the search listener's results vector as a Swing list model, reading it live by index.
 * The refresh methods fire change events for the newest rows or for all rows.
 */
package ch.beldador.et.lib.dialog;

import java.util.Vector;

import javax.swing.AbstractListModel;

class ResultListModel extends AbstractListModel<Object> {
    final Vector<?> results;
    final FileSearchDialog.FileSearchPanel owner;

    public ResultListModel(FileSearchDialog.FileSearchPanel owner, Vector<?> results) {
        this.owner = owner;
        this.results = results;
    }

    @Override
    public int getSize() {
        return results.size();
    }

    @Override
    public Object getElementAt(int index) {
        return results.get(index);
    }

    /**
     * Marks the last two rows as changed; with 5 results, that is rows 3 to 4.
     */
    public void refreshLast() {
        fireContentsChanged(this, getSize() - 2, getSize() - 1);
    }

    public void refreshAll() {
        fireContentsChanged(this, 0, getSize() - 1);
    }
}
