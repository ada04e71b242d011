/*
 * Reads through to the wrapped list, since get and size delegate to it. The AbstractList defaults
 * make add, set and remove throw UnsupportedOperationException, so the view shows the wrapped
 * list's later changes but cannot change it.
 */
package ch.beldador.et.lib.ews;

import ch.beldador.et.lib.results.ResultArrayList;
import ch.beldador.et.lib.results.ResultList;

import java.util.AbstractList;

/**
 * A read-only view of a result list.
 */
public class ResultView<T> extends AbstractList<T> implements ResultList<T> {
	private final ResultList<T> results;

	public ResultView(ResultList<T> results) {
		this.results = results;
	}

	@Override
	public T get(int index) {
		return results.get(index);
	}

	@Override
	public int size() {
		return results.size();
	}

	@Override
	public ResultList<T> copy() {
		// The copy is non-distinct, so it keeps duplicates. It is an anonymous subclass because
		// ResultArrayList is abstract.
		ResultArrayList<T> copy = new ResultArrayList<T>(false) {
			/* empty */};
		copy.addAll(results);
		return copy;
	}
}
