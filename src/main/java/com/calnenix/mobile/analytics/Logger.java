package com.calnenix.mobile.analytics;

/**
 * Logging calls of the analytics library, one pair (with and without a throwable) per level.
 */
public interface Logger {

	public void information(String message);

	public void information(String message, Throwable throwable);

	public void debugInfo(String message);

	public void debugInfo(String message, Throwable throwable);

	public void error(String message);

	public void error(String message, Throwable throwable);

	public void warning(String message);

	public void warning(String message, Throwable throwable);

	public void alwaysLog(String message);

	public void alwaysLog(String message, Throwable throwable);
}
