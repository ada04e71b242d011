/*
 * Tests InstrumentLookup end to end against a SOAP server run as a separate Java process from
 * stubs/EwsStub.java, which is fed stubs/ews-data.xml. startStub reads the server's first output
 * line and sets ews.wsdl.url before any test touches InstrumentLookup. Each test builds a lookup
 * by valor, ISIN or name for one instrument type and checks the institutions, instruments,
 * payments, legend or errors that come back. only() is the shared step that requires a single
 * institution with a single instrument.
 */
package ch.beldador.et.lib.ews;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.beldador.et.lib.results.ResultList;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.EnumSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Looks securities up through InstrumentLookup against the SOAP stand-in in stubs/. */
class InstrumentLookupTest {
	static Process stub;

	@BeforeAll
	static void startStub() throws Exception {
		// The source file is run with the current JDK's java launcher, and error output is merged
		// into standard output.
		stub = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "stubs/EwsStub.java",
				"0", "stubs/ews-data.xml").redirectErrorStream(true).start();
		// Blocks until the server prints its first line; text before "http" on that line is
		// dropped, and a line without it makes substring throw.
		String line = new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
		// InstrumentLookup reads the address once, when the class is loaded
		System.setProperty("ews.wsdl.url", line.substring(line.indexOf("http")));
	}

	@AfterAll
	static void stopStub() {
		// Ends the server process so that it does not outlive the test class.
		stub.destroy();
	}

	/**
	 * Checks that exactly one institution with the given identifier came back and that it has
	 * exactly one instrument, then returns that instrument.
	 */
	static Instrument only(InstrumentLookup lookup, String institution) throws Exception {
		ResultList<Institution> institutions = lookup.getInstitutions();
		assertEquals(1, institutions.size());
		assertEquals(institution, institutions.get(0).identifier);
		ResultList<Instrument> instruments = lookup.getInstrumentsOf(institutions.get(0));
		assertEquals(1, instruments.size());
		return instruments.get(0);
	}

	@Test
	void valorLookupGivesTheShareWithItsPaymentAndLegend() throws Exception {
		// Only the valor is given; the ISIN and the name stay null.
		InstrumentLookup lookup = new InstrumentLookup(1234567, null, null, InstrumentType.AKTIE);
		// Passes here; failedLookupsReportWhy shows it throwing LookupException for no results,
		// too many results or a malformed request.
		lookup.checkErrors();
		Instrument share = only(lookup, "Muster Bank AG");
		assertEquals("Namenaktie Muster Bank AG", share.instrumentIdentifier);
		assertEquals(1, share.instrumentType); // SHARE.NOMINAL
		assertTrue(share.schweizer && share.pieceQuotation);
		assertEquals(85.5, share.yearEndPrice);
		Payment payment = lookup.getPayments(share).get(0);
		assertEquals("14.04.", payment.paymentDate);
		assertEquals(2.5, payment.valueCHFWithHoldingTax);
		assertEquals("2025-04-10:\nDividende für das Geschäftsjahr 2024", lookup.getLegend(share));
	}

	@Test
	void nameLookupOfAForeignBondFetchesTheExchangeRate() throws Exception {
		// The lowercase name still finds the institution, so the name match ignores case.
		InstrumentLookup lookup = new InstrumentLookup(-1, null, "donau", InstrumentType.OBLIGATION);
		Instrument bond = only(lookup, "Donau Energie AG");
		assertEquals(0.9348, bond.exchangeRate);
		assertEquals(2, bond.country); // "Österreich" found as "Oesterreich" in the country catalog
		assertTrue(!bond.schweizer && !bond.inLastschrift);
		assertEquals("mit ausländischer Quellensteuer", lookup.getPayments(bond).get(0).description);
		// the service has no rate for USD
		assertTrue(assertThrows(LookupException.class, new InstrumentLookup(-1, null, "Rhein", InstrumentType.OBLIGATION)::checkErrors)
				.getMessage().contains("unerwartetem Format"));
	}

	@Test
	void isinLookupOfAFundWithoutPaymentsGivesThePlaceholder() throws Exception {
		InstrumentLookup lookup = new InstrumentLookup(-1, "CH0034567891", null, InstrumentType.FOND);
		Instrument fund = only(lookup, "Alpen Fonds Leitung AG");
		assertEquals("Alpen Fonds Schweiz - Anteile A", fund.instrumentIdentifier);
		Payment placeholder = lookup.getPayments(fund).get(0);
		assertEquals("steuerbarer Ertrag ist noch nicht ermittelt", placeholder.description);
		assertEquals(1, placeholder.undefined);
	}

	@Test
	void failedLookupsReportWhy() {
		// The next name contains an ampersand and quotes, yet it must reach the server intact and
		// just find nothing rather than cause a fault.
		assertEquals("Keine Resultate!", assertThrows(LookupException.class,
				new InstrumentLookup(-1, null, "Unbekannt", InstrumentType.AKTIE)::checkErrors).getMessage());
		assertEquals("Keine Resultate!", assertThrows(LookupException.class,
				new InstrumentLookup(-1, null, "Berg & Tal \"AG\"", InstrumentType.AKTIE)::checkErrors).getMessage());
		// A name that is too broad fails with the number of hits at the start of the message.
		assertTrue(assertThrows(LookupException.class, new InstrumentLookup(-1, null, "AG", InstrumentType.AKTIE)::checkErrors)
				.getMessage().startsWith("Zu viele Resultate: 6"));
		// A name whose matches are only of other types makes getInstitutions throw
		// AmbiguityException, and the exception lists the types that would match.
		AmbiguityException ambiguity = assertThrows(AmbiguityException.class,
				new InstrumentLookup(-1, null, "Donau", InstrumentType.FOND)::getInstitutions);
		assertEquals(EnumSet.of(InstrumentType.OBLIGATION, InstrumentType.AKTIE), ambiguity.types);
		// A malformed ISIN draws a SOAP client fault from the server, which becomes the exception
		// message.
		assertTrue(assertThrows(LookupException.class, new InstrumentLookup(-1, "CH12", null, InstrumentType.AKTIE)::checkErrors)
				.getMessage().startsWith("SOAP-ENV:Client"));
	}
}
