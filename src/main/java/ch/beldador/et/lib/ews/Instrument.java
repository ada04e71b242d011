/*
 * An immutable record of one security as a search returned it. The constructor copies its
 * twenty-one arguments into final fields, in order and without checks.
 */
package ch.beldador.et.lib.ews;

/**
 * A security as the search found it.
 */
public final class Instrument {
	/**
	 * instrumentType is a plain int, not an InstrumentType value.
	 */
	public final int valorNumber, id, instrumentType;
	public final boolean schweizer;
	public final String identifierAppendix, currency;
	public final int country;
	public final double nominalAmount, yearEndPrice, interestRate;
	/**
	 * Dates are kept as unparsed strings, so no format is enforced here.
	 */
	public final String issueDate, redemptionDate, instrumentIdentifier;
	public final boolean inLastschrift;
	public final double exchangeRate;
	public final int denomination;
	public final boolean pieceQuotation;
	public final byte iup, bfp;
	public final boolean maturityUnlimited;
	public final byte undefinedTaxValue;

	/**
	 * Callers must pass arguments in exactly this order. Neighbouring parameters often share a
	 * type (three ints, three doubles, three Strings), so a swapped pair still compiles.
	 */
	public Instrument(int valorNumber, int id, int instrumentType, boolean schweizer, String identifierAppendix,
			String currency, int country, double nominalAmount, double yearEndPrice, double interestRate,
			String issueDate, String redemptionDate, String instrumentIdentifier, boolean inLastschrift,
			double exchangeRate, int denomination, boolean pieceQuotation, byte iup, byte bfp,
			boolean maturityUnlimited, byte undefinedTaxValue) {
		this.valorNumber = valorNumber;
		this.id = id;
		this.instrumentType = instrumentType;
		this.schweizer = schweizer;
		this.identifierAppendix = identifierAppendix;
		this.currency = currency;
		this.country = country;
		this.nominalAmount = nominalAmount;
		this.yearEndPrice = yearEndPrice;
		this.interestRate = interestRate;
		this.issueDate = issueDate;
		this.redemptionDate = redemptionDate;
		this.instrumentIdentifier = instrumentIdentifier;
		this.inLastschrift = inLastschrift;
		this.exchangeRate = exchangeRate;
		this.denomination = denomination;
		this.pieceQuotation = pieceQuotation;
		this.iup = iup;
		this.bfp = bfp;
		this.maturityUnlimited = maturityUnlimited;
		this.undefinedTaxValue = undefinedTaxValue;
	}

	@Override
	public String toString() {
		// For example, valor 1234, identifier "Bond", currency "CHF", yearEndPrice 101.5 and
		// exchangeRate 1.0 give "1234 Bond CHF Kurs 101.5". Any rate other than exactly 1.0
		// appends " Wechselkurs" and the rate.
		return valorNumber + " " + instrumentIdentifier + " " + currency + " Kurs " + yearEndPrice
				+ (exchangeRate != 1.0 ? " Wechselkurs " + exchangeRate : "");
	}
}
