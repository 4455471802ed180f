/*
 * Pairs a log level with a message; ObservableLogger builds one for each message it sends to
 * observers.
 */
package com.calnenix.mobile.analytics.logging;

public class LogEvent {

	private LogLevel level = LogLevel.DEBUG_INFO;
	private String message;

	public LogEvent(LogLevel level, String message) {
		this.message = message;
		this.level = level;
	}

	public LogLevel getLevel() {
		return level;
	}

	public String getMessage() {
		return message;
	}
}
