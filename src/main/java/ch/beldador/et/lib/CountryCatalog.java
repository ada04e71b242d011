/*
 * Loads the country list once from a bundled UTF-8 resource of "code;name" lines and returns the
 * same array on every call. getInstance builds the single instance lazily under its lock and turns
 * any read or parse failure into an IllegalStateException.
 */
package ch.beldador.et.lib;

import ch.beldador.common.CountryInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * The countries with their German names and codes, read from the resource countries.txt
 * (one "code;name" a line; code 0 is Schweiz).
 */
public final class CountryCatalog {
	private static CountryCatalog instance;
	private final CountryInfo[] countries;

	public static class CountryEntry implements CountryInfo {
		public final String name;
		public final int code;

		CountryEntry(int code, String name) {
			this.code = code;
			this.name = name;
		}
	}

	private CountryCatalog() throws Exception {
		List<CountryInfo> list = new ArrayList<CountryInfo>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				CountryCatalog.class.getResourceAsStream("countries.txt"), "UTF-8"));
		try {
			for (String line; (line = reader.readLine()) != null;) {
				int sep = line.indexOf(';');
				// A line with no separator, or with the separator first (sep <= 0), is skipped;
				// for example, "41; Italien " gives code 41 and name "Italien". A non-numeric code
				// makes parseInt throw, which aborts the whole load.
				if (sep > 0)
					list.add(new CountryEntry(Integer.parseInt(line.substring(0, sep).trim()), line.substring(sep + 1).trim()));
			}
		} finally {
			// Runs even when a line fails to parse, so the resource stream is always released.
			reader.close();
		}
		countries = list.toArray(new CountryInfo[0]);
	}

	public static synchronized CountryCatalog getInstance() {
		// A failed load leaves instance null, so the next call tries again.
		if (instance == null) {
			try {
				instance = new CountryCatalog();
			} catch (Exception e) {
				throw new IllegalStateException("Länderkatalog nicht lesbar", e);
			}
		}
		return instance;
	}

	public CountryInfo[] getCountries() {
		// Returns the shared array itself, so any change by a caller is seen by every other
		// caller.
		return countries;
	}
}
