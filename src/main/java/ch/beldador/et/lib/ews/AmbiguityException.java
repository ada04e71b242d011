package ch.beldador.et.lib.ews;

import java.util.Set;

/**
 * The search found securities, but none of the asked type: it names the types that were found.
 */
public class AmbiguityException extends Exception {
	public final Set<InstrumentType> types;

	public AmbiguityException(Set<InstrumentType> types) {
		super("Gefunden wurden nur Wertschriften der Sorte " + types);
		this.types = types;
	}
}
