/*
 * An issuer identified by its numeric id alone. Two instances with the same id are equal and hash
 * alike even when their identifiers differ.
 */
package ch.beldador.et.lib.ews;

/**
 * A financial institution that issues instruments.
 */
public final class Institution {
	public final int id;
	public final String identifier;

	public Institution(int id, String identifier) {
		this.id = id;
		this.identifier = identifier;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Institution && ((Institution) o).id == id;
	}

	@Override
	public int hashCode() {
		return id;
	}

	@Override
	public String toString() {
		return identifier;
	}
}
