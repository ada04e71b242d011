package ch.beldador.et.lib.ews;

import ch.beldador.et.lib.results.ResultList;

/**
 * The result of a securities search: institutions, their instruments, and each instrument's payments and legend.
 */
public interface InstrumentSource {
	int getValorNumber();

	String getSearchText();

	void checkErrors() throws AmbiguityException, LookupException;

	ResultList<Institution> getInstitutions() throws AmbiguityException, LookupException;

	ResultList<Instrument> getInstrumentsOf(Institution institution);

	String getLegend(Instrument instrument);

	ResultList<Payment> getPayments(Instrument instrument);
}
