package ch.beldador.et.lib.ews;

/**
 * The kinds of securities a search asks for.
 */
public enum InstrumentType {
	OBLIGATION, AKTIE, FOND, DERIVAT
}
