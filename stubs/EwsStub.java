/*
 * Stand-in for the tax administration's SOAP service for securities (EWS), which this
 * project cannot reach: a small HTTP server that answers the two requests InstrumentLookup
 * sends, searchInstrumentRequest (by valorNumber, isin, or institutionIdentifier with *
 * wildcards) and searchExchangeRateYearEndRequest (by currency), by searching the XML data
 * file stubs/ews-data.xml. More than MAX_RESULTS matches give only the count; a request it
 * cannot read, or an ISIN in the wrong form, gives a SOAP fault.
 *
 * Start (single-file program): java stubs/EwsStub.java [port] [data file]
 * then run the program with -Dews.wsdl.url=http://localhost:<port>/ews
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EwsStub {
	static final int MAX_RESULTS = 5;
	static final String[] INSTRUMENT_ELEMENTS = { "service:bond", "service:share", "service:fund", "service:derivative" };
	static final String[] CATALOG_ELEMENTS = { "service:currencyISO", "service:countryISO",
			"service:instrumentGroupExplanation", "service:signExplanation" };

	final Element data;

	EwsStub(File dataFile) throws Exception {
		data = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(dataFile).getDocumentElement();
		stripBlanks(data);
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		File dataFile = new File(args.length > 1 ? args[1] : "stubs/ews-data.xml");
		EwsStub stub = new EwsStub(dataFile);
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", stub::handle);
		server.start();
		System.out.println("EWS-Ersatz auf http://localhost:" + server.getAddress().getPort() + "/ews");
	}

	void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		String body;
		try {
			Document request = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(exchange.getRequestBody());
			body = answer(request);
		} catch (IllegalArgumentException e) {
			status = 500;
			body = "<SOAP-ENV:Fault><faultcode>SOAP-ENV:Client</faultcode><faultstring>" + escape(e.getMessage())
					+ "</faultstring></SOAP-ENV:Fault>";
		} catch (Exception e) {
			status = 500;
			body = "<SOAP-ENV:Fault><faultcode>SOAP-ENV:Server</faultcode><faultstring>" + escape(String.valueOf(e))
					+ "</faultstring></SOAP-ENV:Fault>";
		}
		byte[] reply = ("<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<SOAP-ENV:Header/><SOAP-ENV:Body>" + body + "</SOAP-ENV:Body></SOAP-ENV:Envelope>")
				.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(status, reply.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(reply);
		}
	}

	/** The content of the response's Body for the request. */
	String answer(Document request) throws Exception {
		Element item = findItem(request.getDocumentElement());
		if (item == null)
			throw new IllegalArgumentException("Unbekannte Anfrage");
		String kind = localName(item);
		String response = "ews-service:" + kind.replace("RequestItem", "Response");
		String open = "<" + response
				+ " xmlns:ews-service=\"http://xmlns.estv.admin.ch/ews/1.0.0/ews-service\""
				+ " xmlns:service=\"http://xmlns.estv.admin.ch/ictax/1.2.0/kursliste-service\"";
		String close = "</" + response + ">";
		StringBuilder b = new StringBuilder();
		if ("searchExchangeRateYearEndRequestItem".equals(kind)) {
			for (Element e : children("service:exchangeRate"))
				if (e.getAttribute("currency").equals(item.getAttribute("currency")))
					b.append(toXml(e));
			return open + ">" + b + close;
		}
		if (!"searchInstrumentRequestItem".equals(kind))
			throw new IllegalArgumentException("Unbekannte Anfrage: " + kind);
		List<Element> found = new ArrayList<Element>();
		for (String name : INSTRUMENT_ELEMENTS)
			for (Element e : children(name))
				if (matches(item, e))
					found.add(e);
		if (found.size() > MAX_RESULTS || found.isEmpty())
			return open + " countInstrument=\"" + found.size() + "\"/>";
		for (String name : CATALOG_ELEMENTS)
			for (Element e : children(name))
				b.append(toXml(e));
		Set<String> institutions = new LinkedHashSet<String>();
		for (Element e : found)
			institutions.add(e.getAttribute("institutionId"));
		for (Element e : children("service:institution"))
			if (institutions.contains(e.getAttribute("id")))
				b.append(toXml(e));
		for (Element e : found)
			b.append(toXml(e));
		return open + " countInstrument=\"" + found.size() + "\">" + b + close;
	}

	static boolean matches(Element item, Element instrument) {
		if (item.hasAttribute("valorNumber")) {
			if (!item.getAttribute("valorNumber").matches("[0-9]+"))
				throw new IllegalArgumentException("Ungültige Valorennummer: " + item.getAttribute("valorNumber"));
			return Long.parseLong(item.getAttribute("valorNumber")) == Long.parseLong(instrument.getAttribute("valorNumber"));
		}
		if (item.hasAttribute("isin")) {
			if (!item.getAttribute("isin").matches("[A-Z]{2}[A-Z0-9]{9}[0-9]"))
				throw new IllegalArgumentException("Ungültige ISIN: " + item.getAttribute("isin"));
			return item.getAttribute("isin").equals(instrument.getAttribute("isin"));
		}
		if (item.hasAttribute("institutionIdentifier")) {
			List<String> parts = new ArrayList<String>();
			for (String part : item.getAttribute("institutionIdentifier").split("\\*", -1))
				parts.add(Pattern.quote(part));
			return instrument.getAttribute("institutionIdentifier").matches("(?iu)" + String.join(".*", parts));
		}
		throw new IllegalArgumentException("Kein Suchkriterium");
	}

	static Element findItem(Element e) {
		if (localName(e).endsWith("RequestItem"))
			return e;
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element) {
				Element found = findItem((Element) n);
				if (found != null)
					return found;
			}
		return null;
	}

	static String localName(Element e) {
		return e.getTagName().substring(e.getTagName().indexOf(':') + 1);
	}

	List<Element> children(String name) {
		List<Element> list = new ArrayList<Element>();
		NodeList nodes = data.getElementsByTagName(name);
		for (int i = 0; i < nodes.getLength(); i++)
			list.add((Element) nodes.item(i));
		return list;
	}

	static String toXml(Element e) throws Exception {
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter w = new StringWriter();
		t.transform(new DOMSource(e), new StreamResult(w));
		return w.toString();
	}

	/** Removes the blank text between elements, which the lookup would read as children. */
	static void stripBlanks(Node n) {
		for (Node c = n.getFirstChild(); c != null;) {
			Node next = c.getNextSibling();
			if (c.getNodeType() == Node.TEXT_NODE && c.getNodeValue().trim().isEmpty())
				n.removeChild(c);
			else
				stripBlanks(c);
			c = next;
		}
	}

	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
