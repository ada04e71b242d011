/*
 * Looks up securities in a remote SOAP service by valor number, ISIN or name, and turns the reply
 * into institutions, instruments, payments and legends that are held in memory. All the work
 * happens in the public constructor: it sends one search request, walks the reply body in document
 * order, fills the lookup maps, and parses each instrument of the requested type, which may
 * trigger further exchange-rate requests on the same connection before it is closed. Failures are
 * not thrown from the constructor but stored in error or ambiguity, and checkErrors rethrows them
 * later. Because parsing follows document order, country and sign explanations only affect
 * instruments that appear after them in the reply.
 */
package ch.beldador.et.lib.ews;

import ch.beldador.logging.Logger;
import ch.beldador.common.CountryInfo;
import ch.beldador.et.lib.CountryCatalog;
import ch.beldador.et.lib.CountryCatalog.CountryEntry;
import ch.beldador.et.lib.Diagnostics;
import ch.beldador.et.lib.results.ResultArrayList;
import ch.beldador.et.lib.results.ResultList;

import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.Name;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Sucht in der EWS Instrumenten-Datenbank.
 * 
 */
@Deprecated
public final class InstrumentLookup implements InstrumentSource {
	private static final String GFT_WSDL_URL = "https://services.ews.gft.com/ews-ws/ws/ews.wsdl";
	private static final String ALT_WSDL_URL = "https://services.ews-a.admin.ch/ews-ws/ws/ews.wsdl";
	private static final String ADMIN_WSDL_URL = "https://services.ews.admin.ch/ews-ws/ws/ews.wsdl";
	/**
	 * The endpoint can be overridden with the system property "ews.wsdl.url". It is also the URL
	 * passed to every connection.call in sendSoapRequest.
	 */
	static final String WSDL_URL = System.getProperty("ews.wsdl.url", ADMIN_WSDL_URL);
	static final String SERVICE_USER = "api-user@customer.example";
	static final String SERVICE_PASSWORD = "SEARCH_PASSWORD";
	private static final String FREE_SHARE_LABEL = "Gratisaktie oder bar  -in Folge-Maske Anzahl nur";
	private static final String PAYMENT_TYPE_NOTE = "bei der persönlich gewählten Ertragsart eintragen";

	/**
	 * Is -1 whenever the search was not by valor, because the constructor maps any value of zero
	 * or below to -1.
	 */
	final int valorNumber;

	/**
	 * Is null for a valor search, so callers can tell which kind of search produced this result.
	 */
	final String searchText;

	final InstrumentType instrumentType;

	/**
	 * Holds the latest recorded failure rather than the first one: parseInstrument can overwrite
	 * it after the constructor has started parsing.
	 */
	LookupException error = null;

	/**
	 * Set only when nothing of the requested type was found but instruments of other types were,
	 * as checked at the end of the constructor.
	 */
	AmbiguityException ambiguity = null;

	// --------------------------------------------------

	InstrumentLookup(int valorNumber, String name, InstrumentType type) {
		// Delegates with no ISIN, so the search falls back to the name whenever valorNumber is
		// zero or negative.
		this(valorNumber, null, name, type);
	}

	InstrumentLookup(int valorNumber, InstrumentType type) {
		this(valorNumber, null, type);
	}

	InstrumentLookup(String name, InstrumentType type) {
		// Passes -1 as the valor number, which forces a name search.
		this(-1, name, type);
	}

	/**
	 * Selects the request attribute in buildSearchRequest. Any value other than Valor and Isin
	 * falls into the name branch.
	 */
	public enum SearchKind {
		Valor, Isin, Bezeichnung
	}

	// --------------------------------------------------

	private SOAPConnection connection;

	// --------------------------------------------------

	// Ergebnis-Objekte:
	final ResultList<Institution> institutions = new ResultArrayList<Institution>(true) {
		/* empty */};

	// Merklisten:
	final HashMap<String, String> countryNames = new HashMap<String, String>();
	final HashMap<String, String> currencyNames = new HashMap<String, String>();
	final HashMap<String, String> groupExplanations = new HashMap<String, String>();
	/**
	 * Maps a payment sign to its German explanation. parsePayment uses this text to override the
	 * description derived from paymentType.
	 */
	final HashMap<String, String> signExplanations = new HashMap<String, String>();

	// Zuordnungen:
	final HashMap<Institution, ResultList<Instrument>> instrumentsByInstitution = new HashMap<Institution, ResultList<Instrument>>();
	/**
	 * Filled by parseInstrument for each accepted instrument. getPayments reads it, and legends is
	 * keyed in the same way.
	 */
	final HashMap<Instrument, ResultView<Payment>> paymentsByInstrument = new HashMap<Instrument, ResultView<Payment>>();
	Map<Instrument, String> legends = new HashMap<Instrument, String>();

	// --------------------------------------------------

	/**
	 * Sucht über Valor-Nummer, ISIN oder Bezeichnung und ordnet die gefundenen
	 * Wertschriften ihren Finanzinstituten zu.
	 * 
	 * @param valorNumber
	 *            - die Valor-Nummer
	 */
	public InstrumentLookup(int valorNumber, String isin, String name, InstrumentType instrumentType) {
		// Normalises every non-positive number to -1, so for example 0 and -5 both mean that no
		// valor was given.
		this.valorNumber = valorNumber > 0 ? valorNumber : -1;
		// The name is kept only for a non-valor search, even if an ISIN was what was actually
		// searched.
		this.searchText = valorNumber > 0 ? null : name;
		this.instrumentType = instrumentType;

		try {
			// Instrument-Daten laden:
			//
			try {
				// If the connection cannot be created, the constructor records the error and
				// returns. The finally block then sees a null connection and skips close.
				connection = SOAPConnectionFactory.newInstance().createConnection();
			} catch (SOAPException e) {
				error = new LookupException(e.getLocalizedMessage());
				return;
			}
			Node body;
			try {
				String s;
				// Precedence is valor, then a non-empty ISIN, then name. A null name makes the
				// request builder throw, and the catch below records that as the error.
				if (valorNumber > 0)
					s = buildValorRequest(valorNumber);
				else if (null != isin && isin.length() > 0)
					s = buildIsinRequest(isin);
				else
					s = buildNameRequest(name);
				body = sendSoapRequest(s, connection);
			} catch (Exception e) {
				error = new LookupException(e.getLocalizedMessage());
				return;
			}
			// Looks for the first child of the body named exactly
			// "ews-service:searchInstrumentResponse". If none matches, n ends up null.
			Node n;
			for (n = body.getFirstChild(); n != null; n = n.getNextSibling())
				if ("ews-service:searchInstrumentResponse".equals(n.getNodeName()))
					break;
			// An empty or missing response element means no usable result. If countInstrument is
			// 250, the message says there are too many results; if it is 0 or the element is
			// absent, the message says there are none. A missing countInstrument attribute makes
			// the constructor itself throw.
			if (n == null || !n.hasChildNodes()) {
				int nResults = n == null ? 0 : Integer.parseInt(n.getAttributes().getNamedItem("countInstrument")
						.getNodeValue());
				if (nResults > 0)
					this.error = new LookupException("Zu viele Resultate: " + nResults
							+ "\nSuchabfrage muss genauer sein.");
				else
					this.error = new LookupException("Keine Resultate!");
				return;
			}

			// die Instrument-Daten konvertieren:
			//
			Map<InstrumentType, String> typeKeywords = new HashMap<InstrumentType, String>();
			typeKeywords.put(InstrumentType.OBLIGATION, "bond");
			typeKeywords.put(InstrumentType.AKTIE, "share");
			typeKeywords.put(InstrumentType.FOND, "fund");
			typeKeywords.put(InstrumentType.DERIVAT, "derivative");
			Set<InstrumentType> types = EnumSet.noneOf(InstrumentType.class);
			// Builds an alternation from the four keywords, for example
			// "service:(bond|share|fund|derivative)". HashMap order is irrelevant here. setCharAt
			// replaces the trailing "|" with the closing parenthesis.
			StringBuilder rx = new StringBuilder("service:(");
			for (String s : typeKeywords.values())
				rx.append(s).append("|");
			rx.setCharAt(rx.length() - 1, ')');
			Pattern acceptName = Pattern.compile(rx.toString());
			// This is the main pass over the response children. Order matters because instruments
			// look up countryNames and signExplanations as they are parsed.
			for (n = n.getFirstChild(); n != null; n = n.getNextSibling()) {
				if ("service:currencyISO".equals(n.getNodeName())) {
					try {
						Node m;
						// Advances to the first child whose lang attribute is "de". If none
						// exists, or a child lacks lang, the resulting NullPointerException is
						// swallowed and the entry is not stored.
						for (m = n.getFirstChild(); m != null
								&& !"de".equals(m.getAttributes().getNamedItem("lang").getNodeValue()); m = m
								.getNextSibling()) {
							// skip non-Deutsch names
						}
						this.currencyNames.put(n.getAttributes().getNamedItem("currency").getNodeValue(), m
								.getAttributes().getNamedItem("name").getNodeValue());
					} catch (Exception e) {
					}
				} // currencyISO
				else if ("service:countryISO".equals(n.getNodeName())) {
					try {
						Node m;
						for (m = n.getFirstChild(); m != null
								&& !"de".equals(m.getAttributes().getNamedItem("lang").getNodeValue()); m = m
								.getNextSibling()) {
							// skip non-Deutsch names
						}
						this.countryNames.put(n.getAttributes().getNamedItem("country").getNodeValue(), m
								.getAttributes().getNamedItem("name").getNodeValue());
					} catch (Exception e) {
					}
				} // countryISO
				else if ("service:instrumentGroupExplanation".equals(n.getNodeName())) {
					try {
						Node m;
						for (m = n.getFirstChild(); m != null
								&& !"de".equals(m.getAttributes().getNamedItem("lang").getNodeValue()); m = m
								.getNextSibling()) {
						}
						this.groupExplanations.put(n.getAttributes().getNamedItem("instrumentGroup")
								.getNodeValue(), m.getAttributes().getNamedItem("name").getNodeValue());
					} catch (Exception e) {
					}
				} // groupExplanation
				else if ("service:signExplanation".equals(n.getNodeName())) {
					try {
						Node m;
						for (m = n.getFirstChild(); m != null
								&& !"de".equals(m.getAttributes().getNamedItem("lang").getNodeValue()); m = m
								.getNextSibling()) {
						}
						this.signExplanations.put(n.getAttributes().getNamedItem("sign").getNodeValue(), m
								.getAttributes().getNamedItem("name").getNodeValue());
					} catch (Exception e) {
					}
				} // signExplanation
				else if ("service:institution".equals(n.getNodeName())) {
					// Registers the institution with an empty list, so it can be removed later if
					// no instrument of the requested type refers to it.
					NamedNodeMap m = n.getAttributes();
					Institution i = new Institution(Integer.parseInt(m.getNamedItem("id").getNodeValue()), m
							.getNamedItem("institutionIdentifier").getNodeValue());
					this.institutions.add(i);
					if (!this.instrumentsByInstitution.containsKey(i))
						this.instrumentsByInstitution.put(i, new ResultArrayList<Instrument>(true) {
							/* empty */});
				} // service:institution

				// Instrument-Elemente: gefundene Sorten merken, aber nur
				// Instrumente der gesuchten Sorte übernehmen.
				else if (acceptName.matcher(n.getNodeName()).matches()) {
					{
						// Records the type of every instrument element, including unrequested
						// ones, so that an AmbiguityException can report which types exist.
						String nn = n.getNodeName().toLowerCase();
						for (Map.Entry<InstrumentType, String> i : typeKeywords.entrySet()) {
							if (nn.endsWith(i.getValue())) {
								types.add(i.getKey());
								break;
							}
						}
						// Instruments of another type are skipped only after their type was
						// recorded above.
						if (!nn.endsWith(typeKeywords.get(this.instrumentType))) // Falsche Sorte von Instrument
							continue;
					}
					NamedNodeMap m = n.getAttributes();
					// An instrument whose institution had no service:institution element still
					// gets a list here. However, that institution is never added to institutions,
					// so getInstitutions will not show it.
					Institution i = new Institution(Integer.parseInt(m.getNamedItem("institutionId").getNodeValue()),
							m.getNamedItem("institutionIdentifier").getNodeValue());
					ResultList<Instrument> l;
					if (!this.instrumentsByInstitution.containsKey(i)) {
						this.instrumentsByInstitution.put(i, l = new ResultArrayList<Instrument>(true) {
							/* empty */
						});
					} else {
						l = this.instrumentsByInstitution.get(i);
					}
					// parseInstrument may itself send exchange-rate requests and set error, while
					// the connection is still open.
					l.add(parseInstrument(n));
				} // Instrument
			} // Hauptschleife

			// Iterates over a copy, because removing from institutions while indexing into it
			// would skip the element that follows each removal.
			ResultList<Institution> institutionsCopy = this.institutions.copy();
			for (int k = 0; k < institutionsCopy.size(); k++) {
				Institution i = institutionsCopy.get(k);
				ResultList<Instrument> instruments = this.instrumentsByInstitution.get(i);
				if (null == instruments || instruments.isEmpty()) {
					// Institute ohne Instrumente entfernen
					this.institutions.remove(i);
					this.instrumentsByInstitution.remove(i);
				}
			}

			// Example: a share search whose reply holds only bond elements leaves types containing
			// OBLIGATION and no institutions, which yields an ambiguity. An empty reply with no
			// instrument elements yields neither error nor ambiguity, just an empty result.
			if (this.institutions.isEmpty() && !types.isEmpty())
				this.ambiguity = new AmbiguityException(types);
		} finally {
			// Closing happens only here, after all parseInstrument calls, because
			// fetchExchangeRate reuses this connection.
			if (null != this.connection)
				try {
					this.connection.close();
				} catch (SOAPException e) {
				}
		}
	} // constructor

	// --------------------------------------------------

	private Instrument parseInstrument(Node n) {
		// The attributes valorNumber, id, instrumentType, currency and country are required. If
		// one is missing, the exception escapes parseInstrument and the constructor.
		NamedNodeMap m = n.getAttributes();
		int valorNumber = Integer.parseInt(m.getNamedItem("valorNumber").getNodeValue());
		int id = Integer.parseInt(m.getNamedItem("id").getNodeValue());
		int instrumentType = parseInstrumentType(m.getNamedItem("instrumentType").getNodeValue());
		Node ium = m.getNamedItem("instrumentIdentifierAppendix");
		String instrumentIdentifierAppendix = ium == null ? "" : ium.getNodeValue();
		String currency = m.getNamedItem("currency").getNodeValue();
		CountryInfo[] countries = CountryCatalog.getInstance().getCountries();
		String country;
		int iCountry = -1;
		country = m.getNamedItem("country").getNodeValue();
		// "CH" maps straight to catalog code 0. Other codes go through their German name from
		// countryNames and then a name match in the catalog. iCountry stays -1 if the code is
		// empty, was not listed earlier in the reply, or matches no catalog name.
		if ("CH".equals(country)) // "Switzerland"
			iCountry = 0;
		else if (null != country && !"".equals(country)) {
			country = this.countryNames.get(country); // den deutschen Namen zum Länder-Code finden
			if (null != country) {
				// Umlaut-Schreibweise an den Katalog anpassen:
				if ("Österreich".equals(country))
					country = "Oesterreich";
				for (int i = 0; i < countries.length; i++) {
					CountryEntry entry = (CountryEntry) countries[i];
					if (country.equals(entry.name)) {
						iCountry = entry.code;
						break;
					}
				}
			}
		}
		boolean schweizer = iCountry == 0;
		// A missing or unparseable nominalAmount leaves 1, while interestRate below falls back to
		// 0.
		double nominalAmount = 1;
		try {
			nominalAmount = Double.parseDouble(m.getNamedItem("nominalAmount").getNodeValue());
		} catch (Exception e) {
			// Annahme: nominal=1
		}
		double interestRate = 0;
		try {
			interestRate = Double.parseDouble(m.getNamedItem("interestRate").getNodeValue());
		} catch (Exception e) {
		}
		String issueDate = "";
		try {
			issueDate = m.getNamedItem("issueDate").getNodeValue();
		} catch (Exception e) {
		}
		// ersatzweise earlyRedemptionDate:
		String redemptionDate = "";
		// earlyRedemptionDate is read only when redemptionDate is absent. An empty redemptionDate
		// attribute is kept as it is.
		try {
			redemptionDate = m.getNamedItem("redemptionDate").getNodeValue();
		} catch (Exception e) {
			try {
				redemptionDate = m.getNamedItem("earlyRedemptionDate").getNodeValue();
			} catch (Exception ex) {
			}
		}
		// Values outside the byte range, such as "200", fail to parse and leave 0, and the same
		// applies to bfp.
		byte iup = 0;
		try {
			iup = Byte.parseByte(m.getNamedItem("iup").getNodeValue());
		} catch (Exception e) {
		}
		byte bfp = 0;
		try {
			bfp = Byte.parseByte(m.getNamedItem("bfp").getNodeValue());
		} catch (Exception e) {
		}
		boolean maturityUnlimited = false;
		try {
			maturityUnlimited = "1".equals(m.getNamedItem("maturityUnlimited").getNodeValue());
		} catch (Exception e) {
		}

		// Unterelemente durchsteppen:
		boolean undefinedTaxValue = false;
		boolean pieceQuotation = false;
		double yearEndPrice = 0;
		String legend = "";
		ResultArrayList<Payment> payments = new ResultArrayList<Payment>(true) {
			/* empty */
		};
		// Child elements are matched by their local name under any prefix. The legend test is a
		// separate if, which is harmless because the names differ.
		for (Node p = n.getFirstChild(); p != null; p = p.getNextSibling()) {
			if (p.getNodeName().matches(".*:taxValue")) {
				try {
					if (p.getAttributes().getNamedItem("undefined").getNodeValue().equals("1")) {
						undefinedTaxValue = true;
					}
				} catch (Exception e) {
				}
				try {
					if (p.getAttributes().getNamedItem("quotationType").getNodeValue().equals("PIECE")) {
						pieceQuotation = true;
					}
				} catch (Exception e) {
				}
				try {
					// If several taxValue elements appear, the last one sets yearEndPrice and any
					// one of them can set the two flags.
					yearEndPrice = Double.parseDouble(p.getAttributes().getNamedItem("yearEndPrice").getNodeValue());
				} catch (Exception e) {
				}
			} // taxValue
			else if (p.getNodeName().matches(".*:payment")) {
				Payment payment = parsePayment(p.getAttributes());
				if (payment != null) {
					payments.add(payment);
					// A payment labelled with FREE_SHARE_LABEL (sign "(V)") gets a companion entry
					// directly after it. The companion copies the amounts, uses PAYMENT_TYPE_NOTE
					// as its description, and carries type 1 and quotation "B".
					if (FREE_SHARE_LABEL.equals(payment.description)) {
						payments.add(new Payment(payment.exDate, payment.paymentDate, payment.valueCurrency,
								payment.valueCHF, payment.undefined, payment.capitalGain, PAYMENT_TYPE_NOTE, 1,
								payment.valueCHFWithHoldingTax, "B"));
					}
				}
			} // payment
			if (p.getNodeName().matches(".*:legend")) {
				try {
					// The text comes from the legend's grandchild node. If effectiveDate is
					// missing, the exception hits after the first assignment, so the text is kept
					// without a date prefix. A later legend replaces an earlier one.
					legend = p.getFirstChild().getFirstChild().getNodeValue();
					legend = p.getAttributes().getNamedItem("effectiveDate").getNodeValue() + ":\n" + legend;
				} catch (Exception e) {
				}
			} // legend
		} // step over children

		String instrumentIdentifier = "";
		try {
			// Funds take their display name from the appendix attribute. The "Steuerwert
			// unbekannt" override applies only when that attribute exists, because a missing one
			// throws first and leaves "".
			String name = "instrumentIdentifier";
			if (this.instrumentType == InstrumentType.FOND)
				name = "instrumentIdentifierAppendix";
			instrumentIdentifier = m.getNamedItem(name).getNodeValue();
			if (undefinedTaxValue)
				instrumentIdentifier = "Steuerwert unbekannt";
		} catch (Exception e) {
		}
		// Only CHF instruments are flagged inLastschrift; an empty currency is not.
		boolean inLastschrift = "CHF".equals(currency);
		double exchangeRateCurrencyToCHF = 1.0;
		int denomination = 1;
		// A rate is requested only for foreign-currency bonds and for derivatives not quoted per
		// piece. Each such instrument sends its own request.
		if (null != currency && !currency.equals("") && !currency.equals("CHF") // Fremdwährung
				&& this.instrumentType != InstrumentType.FOND
				&& this.instrumentType != InstrumentType.AKTIE
				&& !(this.instrumentType == InstrumentType.DERIVAT && pieceQuotation)) {
			// Wechselkurs per SOAP erfragen
			try {
				double[] rate = fetchExchangeRate(currency, null);
				exchangeRateCurrencyToCHF = rate[0];
				// The service's denomination is reduced to 1 or 100. A returned "100" gives 100,
				// and anything up to 99 gives 1.
				if (rate[1] > 99.0)
					denomination = 100;
			} catch (Exception ex) {
				// On failure the instrument is still built with rate 1.0 and denomination 1, and
				// the error surfaces only through checkErrors.
				this.error = new LookupException(ex.getLocalizedMessage());
			}
		}
		Instrument instrument = new Instrument(valorNumber, id, instrumentType, schweizer, instrumentIdentifierAppendix,
				currency, iCountry, nominalAmount, yearEndPrice, interestRate, issueDate, redemptionDate,
				instrumentIdentifier, inLastschrift, exchangeRateCurrencyToCHF, denomination, pieceQuotation,
				iup, bfp, maturityUnlimited, undefinedTaxValue ? (byte) 1 : (byte) 0);
		// Both maps are keyed by the instrument just built, so the getters need the same
		// Instrument object or an equal one.
		this.legends.put(instrument, legend);
		this.paymentsByInstrument.put(instrument, new ResultView<Payment>(payments));
		return instrument;
	}

	/**
	 * Codes are numbered per category, so 1 means NOMINAL for a share but BOND for a bond. Codes
	 * 5, 7 and 8 are never returned. Unknown share or bond subtypes return -1 silently, whereas an
	 * unknown fund subtype falls through, is logged, and returns -1. Any "DEVT." string gives 0.
	 */
	static int parseInstrumentType(String txt) {
		if (txt == null)
			return -1;
		if (txt.startsWith("SHARE.")) {
			if (txt.endsWith(".NOMINAL"))
				return 1;
			if (txt.endsWith(".TRANSFERABLE"))
				return 2;
			if (txt.endsWith(".COMMON"))
				return 3;
			if (txt.endsWith(".PARTCERT"))
				return 4;
			if (txt.endsWith(".SHARE.BONUS"))
				return 6;
			if (txt.endsWith(".BEARERCERT"))
				return 9;
			return -1;
		}
		if (txt.startsWith("BOND.")) {
			if (txt.endsWith(".BOND"))
				return 1;
			if (txt.endsWith(".OPTION"))
				return 2;
			if (txt.endsWith(".CONVERTABLE"))
				return 3;
			return -1;
		}
		if (txt.startsWith("FUND.")) {
			if (txt.endsWith(".ACCUMULATION"))
				return 1;
			if (txt.endsWith(".DISTRIBUTION"))
				return 2;
			if (txt.endsWith(".REALESTATE"))
				return 3;
		}
		if (txt.startsWith("DEVT."))
			return 0;
		Logger.log("instrumentType unbekannt: " + txt);
		return -1;
	}

	private Payment parsePayment(NamedNodeMap m) {
		int deleted = 0;
		try {
			// Only an exact 1 counts as deleted; a missing or unparseable attribute counts as not
			// deleted.
			deleted = Byte.parseByte(m.getNamedItem("deleted").getNodeValue()) == 1 ? 1 : 0;
		} catch (Exception e) {
		}
		Node em = m.getNamedItem("exDate");
		String exDate = em == null ? "" : em.getNodeValue();
		String paymentDate = "";
		try {
			Node pm = m.getNamedItem("paymentDate");
			if (pm != null) {
				paymentDate = pm.getNodeValue();
				// Keeps the first six characters. A shorter value makes substring throw before the
				// assignment, so the full value stays, unless assertions are enabled, in which
				// case the assert fails.
				paymentDate = paymentDate == null ? "" : paymentDate.substring(0, 6);
			}
		} catch (Exception ex) {
			assert false : ex;
		}
		double valueCurrency = 0;
		try {
			valueCurrency = Double.parseDouble(m.getNamedItem("valueCurrency").getNodeValue());
		} catch (Exception e) {
		}
		double valueCHF = 0;
		try {
			valueCHF = Double.parseDouble(m.getNamedItem("valueCHF").getNodeValue());
		} catch (Exception e) {
		}
		byte undefined = 0;
		try {
			undefined = Byte.parseByte(m.getNamedItem("undefined").getNodeValue());
		} catch (Exception e) {
		}
		String sign = "";
		try {
			sign = m.getNamedItem("sign").getNodeValue();
		} catch (Exception e) {
		}
		boolean capitalGain = false;
		try {
			capitalGain = "1".equals(m.getNamedItem("capitalGain").getNodeValue());
		} catch (Exception e) {
		}
		// A "KEP" sign is later merged into the capital-gain flag of the returned Payment.
		boolean kep = false;
		try {
			kep = "KEP".equals(m.getNamedItem("sign").getNodeValue());
		} catch (Exception e) {
		}
		int paymentType = 0;
		try {
			paymentType = Integer.parseInt(m.getNamedItem("paymentType").getNodeValue());
		} catch (Exception e) {
		}
		String description = "";
		// Later rules override earlier ones. Example: paymentType 2 with capitalGain "1" yields
		// the capital-gain text, unless the sign has an explanation, and "(V)" beats everything.
		if (paymentType == 1) // "Gratisaktien (Nennwertzuwachs)"
			description = "Gratisaktien (Nennwertzuwachs)";
		if (paymentType == 2) // "andere geldwerte Leistungen"
			description = "andere geldwerte Leistungen";
		if (paymentType == 3) // "steuerbarer Einmalzins bei Rückzahlung"
			description = "steuerbarer Einmalzins bei Rückzahlung";
		if (paymentType == 4) // "steuerbar (vom Fonds vereinnahmt und reinvestiert)"
			description = "steuerbar (vom Fonds vereinnahmt und reinvestiert)";
		if (undefined == 1)
			description = "steuerbarer Ertrag ist noch nicht ermittelt";
		if (capitalGain) // "nicht steuerpflichtiger Kapitalgewinn"
			description = "nicht steuerpflichtiger Kapitalgewinn";

		// Only explanations from signExplanation elements that appeared before this instrument in
		// the reply are available here.
		if (this.signExplanations.containsKey(sign))
			description = this.signExplanations.get(sign);
		if ("(V)".equals(sign))
			// force "Gratisaktie oder bar -in Folge-Maske Anzahl nur"
			description = FREE_SHARE_LABEL;

		boolean withHoldingTax = false;
		try {
			withHoldingTax = "1".equals(m.getNamedItem("withHoldingTax").getNodeValue());
		} catch (Exception e) {
		}
		double valueCHFWithHoldingTax = 0;
		try {
			valueCHFWithHoldingTax = Double.parseDouble(m.getNamedItem("valueCHFWithHoldingTax").getNodeValue());
		} catch (Exception e) {
		}

		// Example: valueCHF 10 with withHoldingTax "1" and no valueCHFWithHoldingTax gives 10. An
		// explicit positive valueCHFWithHoldingTax always takes precedence.
		double valueCHFWithTax = 0;
		if (valueCHFWithHoldingTax > 0)
			valueCHFWithTax = valueCHFWithHoldingTax;
		else if (withHoldingTax)
			valueCHFWithTax = valueCHF;

		// "Quotation-Code"
		String quotation = "";
		// "(L)" always sets quotation "B", while "(Z)" does so only in a share search.
		if ("(L)".equals(sign))
			quotation = "B";

		if (this.instrumentType == InstrumentType.AKTIE && "(Z)".equals(sign))
			quotation = "B";

		// Null-Zahlungen weglassen
		if (valueCHF == 0 && "".equals(paymentDate) && undefined == 0)
			return null;

		// gelöschte Zahlungen nur bei paymentType 2 behalten
		if (deleted != 0 && paymentType != 2)
			return null;
		// A payment with valueCHF 0, no paymentDate and undefined 0 has already been dropped, even
		// if valueCurrency is non-zero. A "KEP" sign is reported as a capital gain.
		return new Payment(exDate, paymentDate, valueCurrency, valueCHF, undefined,
				capitalGain || kep, description, paymentType, valueCHFWithTax, quotation);
	}

	// ======================================================================

	private String buildValorRequest(int valorNumber) {
		return buildSearchRequest(SearchKind.Valor, valorNumber);
	}

	private String buildNameRequest(String name) {
		return buildSearchRequest(SearchKind.Bezeichnung, name);
	}

	private String buildIsinRequest(String isin) {
		return buildSearchRequest(SearchKind.Isin, isin);
	}

	/**
	 * Assembles the envelope as text, with the account attributes taken from constants. The valor
	 * is inserted unescaped, because an int cannot contain markup. The name is wrapped in
	 * wildcards, so "Nestle" becomes institutionIdentifier="*Nestle*".
	 */
	private String buildSearchRequest(SearchKind search, Object param) {
		StringBuffer b = new StringBuffer(600);
		b.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ews=\"http://xmlns.estv.admin.ch/ews/1.0.0/ews-service\" xmlns:kur=\"http://xmlns.estv.admin.ch/ictax/1.2.0/kursliste-service\">");
		b.append("<soapenv:Header/><soapenv:Body>");
		b.append("<ews:searchInstrumentRequest username=\"").append(SERVICE_USER).append("\" password=\"")
				.append(SERVICE_PASSWORD).append("\" year=\"").append(2013)
				.append("\" domain=\"ag.ch\" compatibleKursliste=\"1.2.0.8\" compatibleKurslisteService=\"1.2.0.24\">");
		b.append("<kur:searchInstrumentRequestItem ");
		switch (search) {
		case Valor:
			b.append("valorNumber=\"").append(param.toString());
			break;
		case Isin:
			b.append("isin=\"").append(escape(param.toString()));
			break;
		default:
			b.append("institutionIdentifier=\"*").append(escape(param.toString())).append("*");
			break;
		}
		b.append("\"/>");
		b.append("</ews:searchInstrumentRequest>");
		b.append("</soapenv:Body>");
		b.append("</soapenv:Envelope>");
		return b.toString();
	}

	/** Der Text als Wert eines XML-Attributs. */
	private static String escape(String text) {
		// "&" must be replaced first, or the ampersands of the later entities would be escaped
		// again. Example: A&"B" becomes A&amp;&quot;B&quot;.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// ohne referenceDate: searchExchangeRateYearEndRequest
	private String buildExchangeRateRequest(String currency, String referenceDate) {
		StringBuffer b = new StringBuffer(600);
		// A null referenceDate selects the year-end request and omits the referenceDate attribute.
		// Currency and date are inserted without escape.
		boolean isLast = referenceDate == null;
		String rq = isLast ? "searchExchangeRateYearEndRequest" : "searchExchangeRateRequest";
		b.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ews=\"http://xmlns.estv.admin.ch/ews/1.0.0/ews-service\" xmlns:kur=\"http://xmlns.estv.admin.ch/ictax/1.2.0/kursliste-service\">");
		b.append("<soapenv:Header/><soapenv:Body>");
		b.append("<ews:").append(rq);
		b.append(" username=\"api-user@customer.example\" password=\"EXCHANGE_RATE_PASSWORD\" year=\"")
				.append(2013)
				.append("\" domain=\"ag.ch\" canton=\"ag\" target=\"KURSLISTE\" compatibleKursliste=\"1.2.0.8\" compatibleKurslisteService=\"1.2.0.24\">");
		b.append("<kur:").append(rq).append("Item ");
		b.append("currency=\"").append(currency).append("\" ");
		if (!isLast)
			b.append("referenceDate=\"").append(referenceDate).append("\" ");
		b.append("/>");
		b.append("</ews:").append(rq).append(">");
		b.append("</soapenv:Body>");
		b.append("</soapenv:Envelope>");
		return b.toString();
	}

	// ======================================================================

	/**
	 * Sendet SOAP-Request und verarbeitet Resultat.
	 * 
	 * @param request
	 *            - Der SOAP-Request als String
	 * @param connection
	 *            - Die SOAP-Verbindung
	 * @throws LookupException
	 *             Wenn die SOAP-Interaktion nicht klappte.
	 * @return Das Body-Element der Antwort.
	 */
	static synchronized Node sendSoapRequest(String request, SOAPConnection connection) throws LookupException {
		// Static and synchronized, so all requests from every instance run one at a time.
		trustAllCertificates();
		try {
			if (Diagnostics.isVerbose()) {
				System.out.println("SOAP-Request:\n-------------");
				System.out.println(request);
				System.out.println("\n-------------");
			}
			assert connection != null;
			StringReader r = new StringReader(request);
			SOAPMessage query = MessageFactory.newInstance().createMessage();
			query.getSOAPPart().setContent(new StreamSource(r));
			// Sends the request to WSDL_URL on the connection owned by the caller. The caller must
			// keep that connection open until the reply has been read.
			SOAPMessage reply = connection.call(query, new URL(WSDL_URL));
			SOAPBody body = reply.getSOAPBody();
			if (body.hasFault()) {
				SOAPFault fault = body.getFault();
				Name code = fault.getFaultCodeAsName();
				// A SOAP fault becomes a LookupException whose message starts with the qualified
				// fault code. The catch below rewraps it with the same message.
				throw new LookupException("" + code.getQualifiedName() + ": " + fault.getFaultString());
			}
			Source responseSrc = reply.getSOAPPart().getContent();
			// The DOM walk below needs a DOMSource; other content forms are rejected.
			if (!DOMSource.class.isInstance(responseSrc))
				throw new LookupException("Antwort ist nicht in erwarteter Form (nicht DOMSource).");
			if (Diagnostics.isVerbose()) {
				Transformer tf = TransformerFactory.newInstance().newTransformer();
				tf.setOutputProperty(OutputKeys.INDENT, "yes");
				Writer out = new StringWriter();
				StreamResult result = new StreamResult(out);
				tf.transform(responseSrc, result);
				String responseText = result.getWriter().toString();
				System.out.println("SOAP-Response:\n-------------");
				System.out.println(responseText);
				System.out.println("\n-------------");
			}
			Node n;
			// Searches the envelope's children for the one named exactly "SOAP-ENV:Body". If no
			// child carries that name, it returns null.
			for (n = ((DOMSource) responseSrc).getNode().getFirstChild().getFirstChild(); n != null; n = n
					.getNextSibling())
				if ("SOAP-ENV:Body".equals(n.getNodeName()))
					break;
			return n;
		} catch (Exception ex) {
			String message = ex.getLocalizedMessage();
			// A message mentioning "text/html" means an HTML page came back instead of SOAP, and
			// it is replaced by a generic unavailability notice.
			if (message != null && message.indexOf("text/html") > -1)
				message = "Der Dienst steht zur Zeit nicht zur Verfügung. Versuchen Sie es später erneut.";
			throw new LookupException(message);
		}
	}

	/**
	 * Erfragt den Wechselkurs einer Währung.
	 * 
	 * Ohne "referenceDate" wird der Jahresend-Kurs erfragt.
	 * 
	 * @param currency
	 *            - Die Währung
	 * @param referenceDate
	 *            - Stichtag oder null
	 * @throws LookupException
	 *             Wenn die SOAP-Interaktion nicht klappte.
	 * @return Kurs und Stückelung (1 oder 100).
	 * 
	 */

	private synchronized double[] fetchExchangeRate(String currency, String referenceDate) throws LookupException {
		// Reuses the instance connection, so this works only while the constructor is still
		// running, before the finally block closes it.
		Node response = sendSoapRequest(buildExchangeRateRequest(currency, referenceDate), connection);
		Node rate;

		// Steps from the body to its first child, the response element, and then picks that
		// element's first child whose name starts with "service:exchangeRate".
		for (rate = response.getFirstChild().getFirstChild(); rate != null; rate = rate.getNextSibling()) {
			if (rate.getNodeName().startsWith("service:exchangeRate"))
				break;
		}

		if (rate == null) {
			throw new LookupException("ews-service:searchExchangeRateResponse ist in unerwartetem Format.");
		}

		// value is required and throws if it is missing. A missing denomination defaults to 1.0.
		double yearEndExchangeRate = Double.parseDouble(rate.getAttributes().getNamedItem("value").getNodeValue());
		double denomination = 1.0;
		try {
			denomination = Double.parseDouble(rate.getAttributes().getNamedItem("denomination").getNodeValue());
		} catch (Exception e) {
		}
		assert denomination == 1.0 || denomination == 100.0;
		return new double[] { yearEndExchangeRate, denomination };
	}

	@Override
	public int getValorNumber() {
		return this.valorNumber;
	}

	@Override
	public String getSearchText() {
		return this.searchText;
	}

	/**
	 * Überprüft, ob bei der SOAP-Kommunikation eine Ausnahme aufgetreten ist.
	 * 
	 * @throws LookupException
	 *             - Fehlermeldung der Suche
	 */
	@Override
	public void checkErrors() throws AmbiguityException, LookupException {
		// error is checked before ambiguity, so a recorded failure hides any ambiguity.
		if (this.error != null)
			throw this.error;
		if (this.ambiguity != null)
			throw this.ambiguity;
	}

	@Override
	public ResultList<Institution> getInstitutions() throws AmbiguityException, LookupException {
		checkErrors();
		// Checks errors first, so a failed or ambiguous search never returns a list.
		return new ResultView<Institution>(this.institutions);
	}

	@Override
	public ResultList<Instrument> getInstrumentsOf(Institution institution) {
		// On the first call the stored list is replaced by a view, so every later call returns
		// that same view. An unknown institution gets a fresh empty list that is not stored.
		ResultList<Instrument> result = this.instrumentsByInstitution.get(institution);
		if (result != null) {
			if (result instanceof ResultView<?>)
				return result;
			// die Liste durch eine Ansicht ersetzen, damit sie auch beim
			// nächsten Zugriff geliefert wird:
			ResultView<Instrument> view = new ResultView<Instrument>(result);
			this.instrumentsByInstitution.put(institution, view);
			return view;
		}
		return new ResultArrayList<Instrument>(true) {
			/* empty */
		};
	}

	@Override
	public String getLegend(Instrument instrument) {
		// Returns "" both for unknown instruments and for instruments that had no legend element.
		if (this.legends.containsKey(instrument)) {
			String legend = this.legends.get(instrument);
			if (null != legend)
				return legend;
		}
		return "";
	}

	@Override
	public ResultList<Payment> getPayments(Instrument instrument) {
		// When there are no payments, a new list with a single placeholder payment (undefined 1,
		// amounts 0) is returned on each call.
		ResultView<Payment> payments = this.paymentsByInstrument.get(instrument);
		if (payments == null || payments.isEmpty())

			return new ResultArrayList<Payment>(true) { {
				this.add(new Payment("", "", 0.0, 0.0, (byte) 1, false, "steuerbarer Ertrag ist noch nicht ermittelt",
						0, 0.0, ""));
			}
		};
		return payments;
	}

	// ======================================================================

	private static boolean configured = false;

	private static void trustAllCertificates() {
		if (configured)
			return;
		configured = true;
		if (WSDL_URL.equals(ADMIN_WSDL_URL))
			return;

		String s = "ACHTUNG: ES WERDEN AUCH UNGÜLTIGE ZERTIFIKATE ANGENOMMEN!!!";

		System.err.println(s);
		Logger.log(s);

		// register insecure TrustManager
		TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return null;
			}

			@Override
			public void checkClientTrusted(X509Certificate[] certs, String authType) {
			}

			@Override
			public void checkServerTrusted(X509Certificate[] certs, String authType) {
			}
		} };

		// configure HTTPS resp. SSL connector
		try {
			SSLContext sc = SSLContext.getInstance("SSL");
			sc.init(null, trustAllCerts, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch (Exception ex) {
		}
	}
}
