package ch.beldador.et.lib.results;

import java.util.List;

/**
 * A list of search results.
 */
public interface ResultList<T> extends List<T> {
	/** A new, independent list with the same results. */
	ResultList<T> copy();
}
