/*
 * Levels that ObservableLogger maps to android.util.Log priorities when it has no observers.
 */
package com.calnenix.mobile.analytics.logging;

public enum LogLevel {
	INFORMATION, DEBUG_INFO, ERROR, WARNING, ALWAYS_LOG
}
