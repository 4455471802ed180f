/*
 * Stand-in for the Amazon Appstore In-App Purchasing API v1 (package com.amazon.inapp.purchasing),
 * which no package registry serves. Only the members this application calls are here.
 */
package com.amazon.inapp.purchasing;

/**
 * A position in the user's purchase history; it round-trips through toString and fromString.
 */
public final class Offset {
	public static final Offset BEGINNING = new Offset("BEGINNING");

	private final String value;

	private Offset(String value) {
		this.value = value;
	}

	public static Offset fromString(String value) {
		return BEGINNING.value.equals(value) ? BEGINNING : new Offset(value);
	}

	@Override
	public String toString() {
		return value;
	}
}
