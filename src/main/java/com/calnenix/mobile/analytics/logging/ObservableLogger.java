/*
 * Implements Logger by routing every level's call, with or without a throwable, through one
 * private log method. The tag name is read from the shared LogTag on each call, so a later setName
 * on that tag changes where the following messages appear. Observers registered through
 * java.util.Observable replace logcat output completely.
 */
package com.calnenix.mobile.analytics.logging;

import android.util.Log;

import com.calnenix.mobile.analytics.Logger;
import com.calnenix.mobile.analytics.CalnenixAnalytics;

import java.util.Observable;

/**
 * Each message goes either to registered observers as a LogEvent or, when there are none, to the
 * Android log. Nothing happens while CalnenixAnalytics logging is disabled.
 */
public class ObservableLogger extends Observable implements Logger {

	private final LogTag tag;

	public ObservableLogger(LogTag tag) {
		this.tag = tag;
	}

	protected ObservableLogger(String tag) {
		this.tag = new LogTag(tag);
	}

	/**
	 * setChanged must come just before notifyObservers, because Observable skips delivery
	 * otherwise. For observers, the throwable is reduced to its getMessage() text appended
	 * straight after the message with no separator. Logcat calls receive the throwable object
	 * itself.
	 */
	private void log(final String tag, final String message, Throwable t, LogLevel level) {

		if (CalnenixAnalytics.isLoggingEnabled()) {

			if (this.countObservers() > 0) {
				setChanged();
				if (t != null) {
					notifyObservers(new LogEvent(level, message + t.getMessage()));
				} else {
					notifyObservers(new LogEvent(level, message));
				}
			} else {
				// ALWAYS_LOG goes to Log.v, the verbose priority. None of the five current levels
				// reaches the default branch, and that branch logs without the throwable.
				switch (level) {
				case ALWAYS_LOG:
					if (t != null) {
						Log.v(tag, message, t);
					} else {
						Log.v(tag, message);
					}
					break;
				case DEBUG_INFO:
					if (t != null) {
						Log.d(tag, message, t);
					} else {
						Log.d(tag, message);
					}
					break;
				case ERROR:
					if (t != null) {
						Log.e(tag, message, t);
					} else {
						Log.e(tag, message);
					}
					break;
				case INFORMATION:
					if (t != null) {
						Log.i(tag, message, t);
					} else {
						Log.i(tag, message);
					}
					break;
				case WARNING:
					if (t != null) {
						Log.w(tag, message, t);
					} else {
						Log.w(tag, message);
					}
					break;
				default:
					Log.d(tag, message);
					break;
				}
			}
		}
	}

	/**
	 * Each public method passes the LogLevel that matches its name; the one-argument forms pass a
	 * null throwable.
	 */
	@Override
	public void information(String message) {
		log(tag.getName(), message, null, LogLevel.INFORMATION);
	}

	@Override
	public void information(String message, Throwable throwable) {
		log(tag.getName(), message, throwable, LogLevel.INFORMATION);
	}

	@Override
	public void debugInfo(String message) {
		log(tag.getName(), message, null, LogLevel.DEBUG_INFO);
	}

	@Override
	public void debugInfo(String message, Throwable throwable) {
		log(tag.getName(), message, throwable, LogLevel.DEBUG_INFO);
	}

	@Override
	public void error(String message) {
		log(tag.getName(), message, null, LogLevel.ERROR);
	}

	@Override
	public void error(String message, Throwable throwable) {
		log(tag.getName(), message, throwable, LogLevel.ERROR);
	}

	@Override
	public void warning(String message) {
		log(tag.getName(), message, null, LogLevel.WARNING);
	}

	@Override
	public void warning(String message, Throwable throwable) {
		log(tag.getName(), message, throwable, LogLevel.WARNING);
	}

	@Override
	public void alwaysLog(String message) {
		log(tag.getName(), message, null, LogLevel.ALWAYS_LOG);
	}

	@Override
	public void alwaysLog(String message, Throwable throwable) {
		log(tag.getName(), message, throwable, LogLevel.ALWAYS_LOG);
	}
}
