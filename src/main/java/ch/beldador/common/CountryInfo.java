package ch.beldador.common;

/**
 * A country of a country catalog.
 */
public interface CountryInfo {
}
