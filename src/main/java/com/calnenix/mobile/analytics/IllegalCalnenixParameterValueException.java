package com.calnenix.mobile.analytics;

/**
 * Thrown when an analytics event misses a value it requires, such as its name or path.
 */
public class IllegalCalnenixParameterValueException extends Exception {

	private static final long serialVersionUID = 1L;

	public IllegalCalnenixParameterValueException(String message) {
		super(message);
	}
}
