package ch.beldador.et.lib.ews;

/**
 * A securities search failed or found nothing usable.
 */
public class LookupException extends Exception {
	public LookupException(String message) {
		super(message);
	}
}
