/*
 * An immutable income payment of an instrument. The constructor copies its ten arguments into
 * final fields without checks, and toString gives a one-line summary.
 */
package ch.beldador.et.lib.ews;

/**
 * A payment (income) of an instrument.
 */
public final class Payment {
	public final String exDate, paymentDate;
	public final double valueCurrency, valueCHF;
	public final byte undefined;
	public final boolean capitalGain;
	public final String description;
	public final int paymentType;
	public final double valueCHFWithHoldingTax;
	public final String quotation;

	/**
	 * Both dates stay unparsed strings, and the order of the doubles (currency value, CHF value)
	 * must match the callers.
	 */
	public Payment(String exDate, String paymentDate, double valueCurrency, double valueCHF, byte undefined,
			boolean capitalGain, String description, int paymentType, double valueCHFWithHoldingTax, String quotation) {
		this.exDate = exDate;
		this.paymentDate = paymentDate;
		this.valueCurrency = valueCurrency;
		this.valueCHF = valueCHF;
		this.undefined = undefined;
		this.capitalGain = capitalGain;
		this.description = description;
		this.paymentType = paymentType;
		this.valueCHFWithHoldingTax = valueCHFWithHoldingTax;
		this.quotation = quotation;
	}

	@Override
	public String toString() {
		// For example, valueCurrency 2.5 and valueCHF 2.3 end in ": 2.5 (CHF 2.3)". A null date or
		// description prints as "null".
		return paymentDate + " " + description + ": " + valueCurrency + " (CHF " + valueCHF + ")";
	}
}
