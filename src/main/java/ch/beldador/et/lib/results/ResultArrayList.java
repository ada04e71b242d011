package ch.beldador.et.lib.results;

import java.util.ArrayList;

/**
 * Search results in an array list; a distinct list takes each result only once.
 */
public abstract class ResultArrayList<T> extends ArrayList<T> implements ResultList<T> {
	private final boolean distinct;

	protected ResultArrayList(boolean distinct) {
		this.distinct = distinct;
	}

	@Override
	public boolean add(T result) {
		if (distinct && contains(result))
			return false;
		return super.add(result);
	}

	@Override
	public ResultList<T> copy() {
		ResultArrayList<T> copy = new ResultArrayList<T>(distinct) {
			/* empty */};
		copy.addAll(this);
		return copy;
	}
}
